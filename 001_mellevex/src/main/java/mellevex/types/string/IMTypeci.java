/*
 * Turns a stored device-category ID into its name for display, and offers every category in a
 * select list for input. Both methods read the table named by the DEVICECATTBL environment setting
 * through IMEnv.getDB(). They resolve the ID and name columns with staticGetDbName. The value "-1"
 * stands for "None".
 */
package mellevex.types.string;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Properties;

/**
*	Field type: Implements field type "ci" <p>
*	Contains a device category ID (from the table DEVICECATTBL)<br>
*	Displays the name of that device category
*	@see IMBaseFieldManager
*	@see IMType
*/

public class IMTypeci extends IMTypeString {
	
	//**********************************************************************
	// PUBLIC INTERFACE

	/**
	*	@see IMType#displayField
	*   	Display the field based on the type		*/
	public String displayField(String valueText, String dbFieldName, Result results, Properties imtfmProperties, IMSession sess)
	{
		// A null value shows "None" without querying the database.
		if (valueText == null) return "None";
		String table = IMEnvBase.getEnv("DEVICECATTBL");
		String device_category_id = IMBaseFieldManager.staticGetDbName("DCID");
		String device_category_name = IMBaseFieldManager.staticGetDbName("DCNA");

		String result = "None";
		PreparedStatement ps = null;
		try	{
			ps = IMEnv.getDB().prepareStatement("select * from "+table+" where "+device_category_id+"=?");
			ps.setString(1, valueText);
			ResultSet rs = ps.executeQuery();
			// If several rows match, the last one's name wins; if no row matches, "None" is kept.
			while (rs.next()) {
				result = rs.getString(device_category_name);
			}
			// A stored name of "-1" is shown as "None", matching the placeholder choice in
			// inputField.
			if ("-1".equals(result))
				result = "None";

		} catch (Exception ex) {
			// On any failure the result stays as set before the error, usually "None".
			Helper.ERRORLOG("IMTypeci.displayField", "EXCEPTION: "+Helper.toString(ex));
		} finally {
			// Under JDBC, closing the statement also closes its result set.
			try { if (ps != null) ps.close(); } catch (Exception ex) { }
		}
		return result;
	}

	/**
	*	@see IMType#inputField
	*	Return the property valueText. This is an input so there are input fields to be made	*/
	public String inputField(String dbFieldName, String valueText, Properties imtfmProperties, IMBaseFieldManager imbfm, boolean doesDisplayAlias, IMSession sess) throws IOException
	{
		String table = IMEnvBase.getEnv("DEVICECATTBL");

		String device_category_id = IMBaseFieldManager.staticGetDbName("DCID");
		String device_category_name = IMBaseFieldManager.staticGetDbName("DCNA");

		ArrayList value = new ArrayList();
		ArrayList display = new ArrayList();
		// A null value preselects the "-1" entry, which is added first at index 0.
		if (valueText == null) valueText = "-1";
		value.add("-1");
		display.add("None");

		Statement st = null;
		try	{
			st = IMEnv.getDB().createStatement();
			ResultSet rs = st.executeQuery("select * from "+table);
			while (rs.next()) {
				String name = rs.getString(device_category_name);
				String desc = rs.getString(device_category_id);
				// Rows missing either column are skipped, so value and display stay the same
				// length and pair up by index.
				if (name != null && desc != null) {
					value.add(desc);
					display.add(name);
				}
			}
		} catch (Exception ex) {
                        Helper.ERRORLOG("IMTypeci.displayField", "EXCEPTION: "+Helper.toString(ex));
                } finally {
			try { if (st != null) st.close(); } catch (Exception ex) { }
                }

		String ret = "";
		// Entry i of the value array is submitted for the label at entry i of the display array.
		ret += inputSelect(dbFieldName,valueText,  (String [])value.toArray(new String[0]) , (String [])display.toArray(new String[0]),  null, false, false).toString();
		return ret;
	}
}
