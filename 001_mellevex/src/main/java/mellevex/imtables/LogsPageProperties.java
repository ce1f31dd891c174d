package mellevex.imtables;

import mellevex.tables.TableDescriptor;
import mellevex.tables.TableProperties;

import java.util.Properties;

/**
 *  Properties for the logs page
 *
 *
 */
public class LogsPageProperties extends TableProperties {

	private void iniLogsPagetProperties() {
		m_properties.setProperty("colorErrorRow", "#ffa29a");
	}
	
	public LogsPageProperties() {
        super();
		iniLogsPagetProperties();
    }


    public LogsPageProperties(Properties props) {
        super(props);
		iniLogsPagetProperties();
    }
    
    
    public LogsPageProperties(Properties props, Properties defaults) {
        super(props, defaults);
		iniLogsPagetProperties();
    }

	
	/**
     *  Background style for the current row: error entries get the
     *  error row style, all others the default
     *
     *@param  td             TableDescriptor holding the current result
     *@return                the style class name, or null for the default
     */
    public String getRowBgColorStyle(TableDescriptor td) {
		String type = td.getResult().getValue("TTYP");
		if ("ERROR".equals(type)) {
            return "BgErrorRow";
        } else {
            return null;
        }
    }
     
}
