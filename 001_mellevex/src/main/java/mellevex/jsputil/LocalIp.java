/*
 * Decides whether a client IP counts as local by matching it against IP mask lists read from
 * config files: either the server's own localIPs.cfg or one file per device.
 */
package mellevex.jsputil;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.IMProperties;

import java.sql.ResultSet;
import java.sql.PreparedStatement;
import java.util.Vector;

public class LocalIp {
    @Deprecated
    public static boolean isDbOnly() {
        IMProperties imp = new IMProperties();
        imp.recRead(IMEnvBase.getEnv("CONF") + "/self.rec");
        // True when self.rec sets ProcessMode to Database; a missing key defaults to Process and
        // gives false.
        return "Database".equals(imp.getProperty("ProcessMode", "Process"));
    }

    /**
     * An unparsable ip or null file text both give false. Otherwise IPMaskList parses the text and
     * checks whether it contains the ip.
     */
    public static boolean isLocalCore(String ip, String fileContents) {
        IPMask ipm;
        try {
            ipm = new IPMask(ip);
        } catch (IMException e) {
            Helper.DEBUG("LocalIp.isLocalCore", Helper.throwable2String(e));
            return false;
        }
        if (null == fileContents) {
            return false;
        } else {
            return new IPMaskList(fileContents).contains(ipm);
        }
    }

    public static boolean isLocal(String ip, String localIPs) {
        String fileContents = Helper.readTextFile(localIPs);
        if (null == fileContents) {
            return false;
        } else {
            return isLocalCore(ip, fileContents);
        }
    }

    public static boolean isLocal(String ip) {

        boolean local = "127.0.0.1".equals(ip) || isLocal(ip,
                IMEnvBase.getEnv("CONF") + "/localIPs.cfg");

        return local;
    }

    /**
     * Returns the HOST of every TYPE C target whose DICOM_VAR/devices/<ID>_localIPs.cfg lists ip.
     * No match and any error both give null, never an empty array.
     */
    public static String[] getLocalChildren(String ip) {
        PreparedStatement st = null;
        try {
            Vector<String> ret = new Vector<String>();
            st = IMEnv.getDB().prepareStatement("select ID, HOST from " + IMEnvBase.getEnv("TARGETTBL") +
                    " where TYPE='C'");
            ResultSet rs = st.executeQuery();
            String dbOnlyBridge, devID;
            while (rs.next()) {
                devID = rs.getString("ID");
                dbOnlyBridge = IMEnvBase.getEnv("DICOM_VAR") + "/devices/" + devID + "_localIPs.cfg";
                if (isLocal(ip, dbOnlyBridge)) {
                    ret.add(rs.getString("HOST"));
                }
            }
            if (ret.size() > 0) {
                return ret.toArray(new String[0]);
            } else {
                return null;
            }
        } catch (Throwable t) {
            return null;
        } finally {
            Helper.closeStatement(st);
        }
    }
}
