package mellevex.types.string;

import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.IOException;
import java.util.Properties;

/**                                          
*       Implements field type "iS" (integer value shown in hexadecimal)
*	@see IMBaseFieldManager
*	@see IMType
*/

public class IMTypeiS extends IMTypeString {

	/**
	*	@see IMType#displayText
	*/
	public String displayText(String val) {
		String sign = "";
		String value = (val == null) ? "" : val.trim();
		
		// Blank or null input shows "0", as does anything Double cannot parse.
		if (null == val || value.length() == 0) return "0";

		// look behind negative marker
		if (value.startsWith("-")) {
			sign = "-";
			value = value.substring(1);
		}

		// produce hexadecimal representation
		String result = "0";
		try {
			// Fractions are truncated and values beyond int range clamp, so "255.7" shows "FF" and
			// "1e12" shows "7FFFFFFF".
			int a = Double.valueOf(value).intValue();
			result = sign+Long.toHexString(a).toUpperCase();	
		} catch (Throwable e) {
		}
		return result;
	}

	/**
	*	@see IMType#convertSQL
	*/
	public String convertSQL(String v) {
		if (null == v || v.trim().length() == 0) return "0";
		String result = "0";
		try {
			long l = Long.valueOf(v.trim(),16).longValue();
			// The result always lies in 0..2147483647: "100000001" gives "1". Blank input, non-hex
			// input or input beyond long range gives "0".
			int a = (int)(l & 0x7fffffff); // Keep only the lower 31 bits
			result = (new Integer(a)).toString();
		} catch (Throwable e) {}
		return result;
	}
		
	/**
	*	@see IMType#createModFileTag
	*/
	protected String createModFileTag(String fieldId, String fieldXPath, String val) {
		if (fieldId == null || val == null) return "";
		return "-t \""+"("+fieldId+")"+"\" -r IS -v "+"\""+val+"\""+"\n"; // Numerical VR
	}

	/**
	*	Hidden data
	*	@see IMType#inputOldValue
	*/
	public String inputOldValue(String fieldName, String fieldValue, boolean readOnly) throws IOException
	{
		if (readOnly) return "";
		// Carries the same hex form that the visible input shows.
		String value = Helper.htmlEncode(displayText(fieldValue));
		return "<INPUT type=hidden name=\"qo_"+fieldName+"\" value=\""+value+"\">";
	}

	/**
	*	Hexadecimal input field
	*	@see IMType#input
	*/
	public String input(String fieldName, String fieldValue, boolean readOnly, IMSession sess, Properties imtfmProperties) throws IOException
	{
		String value = Helper.htmlEncode(displayText(fieldValue));
		return  "<INPUT type=text name=\""+Helper.replace(fieldName, "qi_", "qe_")+"\" size=12 maxlen=12 value=\""+value+"\">";
	}

	/**
	*	Just the value for edit
	*	@see IMType#displayFieldText
	*/
	public String displayFieldText(String valueText, String key, Result results, Properties imtfmProperties) {
		// When editing, the raw stored value is returned undisplayed, with "0" for empty.
		if (imtfmProperties!=null && "true".equals(imtfmProperties.getProperty("FROM_EDIT","false"))) {
			return (null == valueText || valueText.length()==0) ? "0" : valueText;
		}
		else
			return displayText(valueText);
	 }

	/**
	*	Finds next hexadecimal UID
	*/
	public static String getNextValue(String value) {
		// The input is decimal. If its hex form has only decimal digits it is incremented as
		// decimal: "16" → "10" → "11". Otherwise hex+1 is used: "26" → "1b". Unparseable input
		// gives "0".
		String number = "0";
		try {
			Integer i    = Integer.valueOf(value);
			String iNext = Integer.toHexString(i.intValue()); // Get hex string first
			try {    // if the hex string has only decimal digits, increment it as a decimal number
				number = "" + (Integer.parseInt(iNext) + 1);
			} catch (Throwable t) {	
				iNext = Integer.toHexString(i.intValue()+1);
				number = iNext;
			}
		} catch (Throwable t) {
			Helper.ERRORLOG("IMTypeiS.getNextValue","Number generation error: "+Helper.throwable2String(t));
		}
		return number;
	}
}
