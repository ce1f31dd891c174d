/*
 * Holds the local DICOM network settings on top of DeviceConfig's Properties handling. It reads
 * them with defaults in getSettingsFromWithDefault and writes them back in fillSettings. The plain
 * port defaults come from the DICOM_PORT and DICOM_TLS_PORT environment values and fall back to
 * 104 and 2762. Promiscuous mode is forced to 2 whenever devices are configured or the device
 * itself is database-only.
 */
package mellevex.util;

import mellevex.dotcom.DotcomConfig;
import mellevex.http.tabs.TabBean;
import mellevex.imsession.IMEnvBase;

import java.util.Properties;

public class SystemConfig extends DeviceConfig
{
    /**
     * Maps four-character codes to numeric strings; the nonzero values 1, 2, 4, 16, 32, 64 and 128
     * are distinct powers of two.
     */
    private static Properties m_serviceCodes = new Properties();

    int m_portTCP;
    int m_portTLS;
    int m_maxPDUSize;
    int m_maxAssociations;
    String m_aeTitle;
    String m_archiveAE;
    int m_promiscuousMode;


    boolean m_isArchiveServer=true;

    static
    {
        m_serviceCodes.setProperty("StrP", "0");
        m_serviceCodes.setProperty("StrU", "1");
        m_serviceCodes.setProperty("QR_P", "0");
        m_serviceCodes.setProperty("QR_U", "2");
        m_serviceCodes.setProperty("MWLP", "0");
        m_serviceCodes.setProperty("MWLU", "4");
        m_serviceCodes.setProperty("RM_P", "16");
        m_serviceCodes.setProperty("RM_U", "32");
        m_serviceCodes.setProperty("ComU", "64");
        m_serviceCodes.setProperty("ComP", "128");
    }

    /**
     * Returns true when any device is counted or the device itself is database-only. Any Throwable
     * from these checks is swallowed and counts as not disabled.
     */
    public static boolean isPromiscuousModeDisabled(){
	try{
            if(TabBean.getDeviceCount()!=0 || DotcomConfig.selfDevice().isDbOnly()){
                return true;
                }
            }
	catch(Throwable t){}
        return false;
        }

    protected void getSettingsFromWithDefault(Properties settings)
    {
        super.getSettingsFromWithDefault(settings);
	int defaultPort=104;
	int defaultTLSPort=2762;
	try{
		// A missing or non-numeric environment value makes parseInt throw, which leaves the
		// built-in default in place.
		defaultPort=Integer.parseInt(IMEnvBase.getEnv("DICOM_PORT"));
		}
	catch(Throwable t){}

	try{
		defaultTLSPort=Integer.parseInt(IMEnvBase.getEnv("DICOM_TLS_PORT"));
		}
	catch(Throwable t){}

        m_portTCP = getIntValue(settings, "PORT",defaultPort);
        m_portTLS = getIntValue(settings, "TLS_PORT",defaultTLSPort);
        m_maxPDUSize = getIntValue(settings, "PDU_SIZE", 65536);
        m_maxAssociations = getIntValue(settings, "MAX_ASSOCIATIONS", 16);
        m_aeTitle = getStringValue(settings, "AE_TITLE",IMEnvBase.getEnv("DICOM_AE_TITLE"));
        m_archiveAE = getStringValue(settings, "ARCHIVE_AETITLE", "");
        // Read first with default 1, then overwritten with 2 when disabled, so fillSettings writes
        // 2 back even if the stored value differed.
        m_promiscuousMode=getDcBoolValue(settings,"PROMISCUOUS_MODE", 1);
	if(isPromiscuousModeDisabled()){
		m_promiscuousMode=2;
		}
    }

    public SystemConfig()
    {
        super(null, false);
    }

    protected void fillSettings(Properties settings)
    {
        super.fillSettings(settings);
        // VERSION is written as "2" on every save, whatever was read.
        setStringValue(settings, "VERSION", "2");
        setIntValue(settings, "PORT", m_portTCP);
        setIntValue(settings, "TLS_PORT", m_portTLS);
        setIntValue(settings, "PDU_SIZE", m_maxPDUSize);
        setIntValue(settings, "MAX_ASSOCIATIONS", m_maxAssociations);
        setStringValue(settings, "AE_TITLE", m_aeTitle);
        setStringValue(settings, "ARCHIVE_AETITLE", m_archiveAE);
        setDcBoolValue(settings, "PROMISCUOUS_MODE", m_promiscuousMode);
    }

    public int getPortTCP()
    {
        return m_portTCP;
    }
    public int getPortTLS()
    {
        return m_portTLS;
    }
    public int getMaxPDU()
    {
        return m_maxPDUSize;
    }
    public int getMaxAssociations()
    {
        return m_maxAssociations;
    }
    public String getAETitle()
    {
        return m_aeTitle;
    }
    public  String getArchiveAETitle(){
        // Returns null only when m_isArchiveServer is false; it starts true.
        if (!m_isArchiveServer){
            return null;
        }
        else{
            return m_archiveAE;
        }
    }

    public int getPromiscuousMode(){
	return m_promiscuousMode;
	}

    /**
     * Stored as given; the disabled check is applied again only when settings are next read.
     */
    public void setPromiscuousMode(int promiscuousMode){
	m_promiscuousMode=promiscuousMode;
	}

    public void setPortTCP(int i)
    {
        m_portTCP=i;
    }
    public void setPortTLS(int i)
    {
        m_portTLS=i;
    }
    public void setMaxPDU(int i)
    {
        m_maxPDUSize=i;
    }
    public void setMaxAssociations(int i)
    {
        m_maxAssociations=i;
    }
    public void setAETitle(String s)
    {
        m_aeTitle=s;
    }

    public void setArchiveAETitle(String s){
        m_archiveAE=s;
    }
}
