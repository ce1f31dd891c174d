/*
 * Handles joint date-time values stored as a date and a time joined by '_', such as
 * "YYYYMMDD_hhmmss". parseDateTime splits a value at the first '_' and normalises separated input.
 * Most other methods pass the two halves to IMTypeDA and IMTypeTM and join the results again.
 * Around this it builds display text, HTML inputs whose "_d" and "_t" subfields convertNewValue
 * reads back, SQL update clauses for a "date,time" column pair, modification entries and MySQL
 * conversion expressions.
 */
package mellevex.types.date;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.util.Helper;
import mellevex.util.ValTokenizer;

import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * Class to handle "joint" date and time type fields.
 * 
 * 
 */
public class IMTypeDA_TM extends IMTypeDate {

	public IMTypeDA_TM() {
	}

	/**
	 * Subclasses override this to swap the time formatter; displayText calls it for the two
	 * halves.
	 */
	public String displayTextFromTypes(String datePart, String timePart){
		IMTypeDA type_da = new IMTypeDA();
		IMTypeTM type_tm = new IMTypeTM();
		return type_da.displayText(datePart) + " " + type_tm.displayText(timePart);
	}
	
	public String displayText(String dicomValue) {
		if (dicomValue == null || dicomValue == "" || "null".equals(dicomValue) || "NULL".equals(dicomValue)) {
			return "";
		}
		int underline = -1;
		// Removes every '.' and ':' one at a time, so "YYYY.MM.DD_hh:mm" becomes "YYYYMMDD_hhmm";
		// a fractional-second dot in the time disappears as well.
		while ((underline = dicomValue.indexOf(".")) != -1 || (underline = dicomValue.indexOf(":")) != -1)
			dicomValue = dicomValue.substring(0, underline) + dicomValue.substring(underline + 1);

		if (dicomValue.equals("_")) {
			return "";
		}

		underline = dicomValue.indexOf("_");
		if (underline == -1) {
			// A plain date without time part gets an empty time part.
			if (dicomValue.length() == 8) {
				dicomValue += "_";
				underline = 8;
			}
		}
		// Only an 8-character date before the '_' is split and formatted. Any other shape, such as
		// a 12-digit value without '_', is returned as it stands after stripping.
		if (underline == 8) {
			return displayTextFromTypes(dicomValue.substring(0, 8), dicomValue.substring(9));
		}
		return dicomValue;
	}

	/**
	 * Returns the smallest non-empty value of a backslash-separated list by string order, which
	 * for equal-width digit values is also the earliest; an empty list gives "".
	 */
	public String collapse(String dicomValues) {
		String min = "";
		ValTokenizer st = new ValTokenizer(dicomValues, '\\');
		while (st.hasMoreTokens()) {
			String next = st.nextToken();
			if (next.length() > 0 && (min.length() == 0 || next.compareTo(min) < 0)) {
				min = next;
			}
		}
		return min;
	}

	/**
	 * Splits a date/time value into its date and time parts.
	 * 
	 * @param dicomValue
	 *            DICOM value to split.
	 * @return array holding the date part and the time part.
	 */
	public static String[] parseDateTime(String dicomValue) {
	    String result[] = new String[2];
	    result[0] = "";
	    result[1] = "";
		if (dicomValue == null || "".equals(dicomValue) || "_".equals(dicomValue) 
		        || "NULL".equals(dicomValue) || "null".equals(dicomValue)) {
			return result;
		}
		String datePart = "", timePart = "";
		// Only the first '_' separates date and time; without one, the whole value is the date.
		int uscoreIndex = dicomValue.indexOf('_');
		if (-1 == uscoreIndex) {
			datePart = dicomValue;
		} else {
			datePart = dicomValue.substring(0, uscoreIndex);
			timePart = dicomValue.substring(uscoreIndex + 1);
		}
		// A separated date is rebuilt from up to three tokens: the first goes through
		// IMTypeDA.yearCheckAndFill, the next two through IMTypeTM.checkAndFill with "01". With a
		// single token, its characters after the fourth are appended after the filled year.
		if (!Helper.containsOnly(datePart, "0..9")) {
			StringBuffer sb = new StringBuffer();
			StringTokenizer st = new StringTokenizer(datePart, "_/-: .\r\n\t");
			if (st.hasMoreTokens()) {
				String token = st.nextToken();
				sb.append(IMTypeDA.yearCheckAndFill(token, true));
				if (st.hasMoreTokens()) {
					token = st.nextToken();
					sb.append(IMTypeTM.checkAndFill(token, "01", true));
					if (st.hasMoreTokens()) {
						token = st.nextToken();
						sb.append(IMTypeTM.checkAndFill(token, "01", true));
					}
				} else {
					if (4 < token.length()) {
						sb.append(token.substring(4));
					}
				}
			}
			datePart = sb.toString();
		}
		// A time with separators other than '.' is rebuilt the same way from hour, minute and
		// second tokens with "00". Because '.' is also a delimiter, "hh:mm:ss.fff" loses its
		// fourth token. Pure digit-and-dot times pass through unchanged.
		if (!Helper.containsOnly(timePart, ".0..9")) {
			StringBuffer sb = new StringBuffer();
			StringTokenizer st = new StringTokenizer(timePart, "_/-: .\r\n\t");
			if (st.hasMoreTokens()) {
				String token = st.nextToken();
				sb.append(IMTypeTM.checkAndFill(token, "00", true));
				if (st.hasMoreTokens()) {
					token = st.nextToken();
					sb.append(IMTypeTM.checkAndFill(token, "00", true));
					if (st.hasMoreTokens()) {
						token = st.nextToken();
						sb.append(IMTypeTM.checkAndFill(token, "00", true));
					}
				} else {
					if (2 < token.length()) {
						sb.append(token.substring(2));
					}
				}
			}
			timePart = sb.toString();
		}
		result[0] = datePart;
		result[1] = timePart;
		return result;
	}

	/**
	 * Method for canonizing a string value.
	 * 
	 * @param dicomValue
	 *            DICOM value for canonization.
	 * @return canonized string value.
	 */
	public String canonize(String dicomValue) {
		// The result always contains '_', even when one half is empty, because the two canonized
		// halves are joined unconditionally.
		if (dicomValue == null || "".equals(dicomValue) || "_".equals(dicomValue)) {
			return "";
		}
		String dicomValues[] = parseDateTime(dicomValue);
		IMTypeDA da = new IMTypeDA();
		IMTypeTM tm = new IMTypeTM();
		return da.canonize(dicomValues[0]) + "_" + tm.canonize(dicomValues[1]);
	}

	public String inputField(String fieldname, String currentValue, Properties prop, IMBaseFieldManager fieldManager, boolean readOnly, IMSession session) throws IOException {
		IMTypeDA da = new IMTypeDA();
		IMTypeTM tm = new IMTypeTM();
		String dicomValues[] = parseDateTime(currentValue);
		String result = "";
		if (!readOnly)
			result = inputOldValue(fieldname, currentValue, prop.containsKey("EmptyInit")) + "\n";
		// The date and time subfields carry the suffixes "_d" and "_t", which convertNewValue and
		// getInputFocusID rely on.
		return result 
		    + da.inputShort("qi_" + fieldname + "_d", dicomValues[0], readOnly, null) + "\n"
		    + tm.inputField(fieldname + "_t", dicomValues[1], null, fieldManager, readOnly, session);
	}

	public String getInputFocusID(String fieldname) {
		IMTypeDA da = new IMTypeDA();
		return da.getInputFocusID(fieldname + "_d");
	}

	/**
	 * This type offers no search input; the cell gets only a non-breaking space.
	 */
	public String selectField(String fieldname, String currentValue, String searchCondition, IMBaseFieldManager fieldManager) throws IOException {
		return "&nbsp;";
	}

	public String createUpdateClause(String fieldname, String newValue, IMBaseFieldManager fieldManager) {
		String add = "";
		try {
			String dicomValues[] = parseDateTime(newValue);
			String sqlName = fieldManager.getDbName(fieldname);
			// The database name must list the date column and the time column separated by a
			// comma, such as "d_col,t_col"; without a comma, no clause is made. Any exception
			// thrown before the final append leaves the result empty.
			int comma = sqlName.indexOf(",");
			if (comma == -1)
				return "";
			String name = sqlName.substring(0, comma);
			String timeName = sqlName.substring(comma + 1);
			String upd1 = createSQLFieldUpdateClause(name, dicomValues[0], "'");
			String upd2 = createSQLFieldUpdateClause(timeName, dicomValues[1], "'");
			// The comma is inserted only when both parts produced a clause, so an empty half never
			// leaves a dangling comma.
			if ("".equals(upd1) || "".equals(upd2)) {
				add += upd1 + upd2;
			} else {
				add += upd1 + "," + upd2;
			}
		} catch (Throwable th) {
		}
		return add;
	}

	public String createModFileEntry(String fieldname, String newValue, IMBaseFieldManager fieldManager) {
		String add = "";
		try {
			String dicomValues[] = parseDateTime(newValue);
			String dicomTag = fieldManager.getDicomTag(fieldname);
			// The DICOM tag holds the date tag and the time tag joined by the first '_'. The date
			// half is written as DA and the time half as TM.
			int underline = dicomTag.indexOf("_");
			if (underline == -1)
				return "";
			String datePart = dicomTag.substring(0, underline);
			String timePart = dicomTag.substring(underline + 1);
			add = createModFileTag(datePart, "DA", dicomValues[0]) + createModFileTag(timePart, "TM", dicomValues[1]);
		} catch (Throwable th) {
		}
		return add;
	}

	public String createCustomFieldModEntry(String fieldname, String value, IMBaseFieldManager fieldManager) {
		String add = "";
		if (fieldname == null)
			return add;
		try {
			String dicomValues[] = parseDateTime(value);
			String customFieldName = fieldManager.getCustomField(fieldname);
			// As with the DICOM tag, the custom field name is split at its first '_' into the
			// field for the date and the field for the time.
			int underline = customFieldName.indexOf("_");
			if (underline == -1)
				return "";
			String datePart = customFieldName.substring(0, underline);
			String timePart = customFieldName.substring(underline + 1);
			add = createModEntryForCustomField(datePart, dicomValues[0]) + createModEntryForCustomField(timePart, dicomValues[1]);
		} catch (Throwable th) {
		}
		return add;
	}

	public String convertNewValue(HttpServletRequest req, String fieldname) throws IMException {
		IMTypeDA da = new IMTypeDA();
		IMTypeTM tm = new IMTypeTM();
		String dicomValueDate = da.convertNewValue(req, fieldname+"_d");
		String dicomValueTime = tm.convertNewValue(req, fieldname+"_t");

		// A date with no time yields just the date, such as "YYYYMMDD", which displayText later
		// pads with an empty time because it is 8 characters long.
		if (dicomValueDate.length() > 0 && dicomValueTime.length() > 0) {
			return dicomValueDate + "_" + dicomValueTime;
		} else {
			return dicomValueDate + dicomValueTime;
		}
	}

	/**
	 * The value of the parts "d" (date) and "t" (time), joined as in convertNewValue.
	 */
	public String convertInput(Properties prop) {
		Properties date = new Properties(), time = new Properties();
		// Each half is handed to its part type under the key "value"; a missing "d" or "t" counts
		// as empty.
		date.setProperty("value", prop.getProperty("d", ""));
		time.setProperty("value", prop.getProperty("t", ""));
		String d = new IMTypeDA().convertInput(date), t = new IMTypeTM().convertInput(time);
		return d.length() > 0 && t.length() > 0 ? d + "_" + t : d + t;
	}

	public String inputOldValue(String fieldname, String currentValue, boolean emptyInit) throws IOException {
		if (emptyInit) {
			return "";
		}
		String dicomValues[] = parseDateTime(currentValue);
		// The halves are always joined with '_', so an empty or null current value is sent as "_",
		// which displayText, canonize and parseDateTime treat as empty.
		String curValue = Helper.htmlEncode(dicomValues[0] +"_"+ dicomValues[1]);

		return "<INPUT type=hidden name=\"qo_" + fieldname + "\" value=\"" + curValue + "\">";
	}

	public static String getReportDateTimeFormat() throws IOException {
		// The parts are joined with "&nbsp;", so the combined format is meant for HTML output.
		return (IMTypeDA.getReportDateFormat() + "&nbsp;" + IMTypeTM.getReportTimeFormat());
	}

	public String displayReport( String datetimeVal ) {
		if ( datetimeVal == null )
			return "";
		String result = display( datetimeVal );

		int uscore = datetimeVal.indexOf('_');
		String format = IMTypeTM.getFormat();
		// When a time follows the '_' and the time format ends in ":ss", the last three
		// characters, the length of ":ss", are cut from the displayed text.
		if ( uscore != ( -1 ) && uscore + 1 < datetimeVal.length() && format != null && format.endsWith( ":ss" ) )
			result = result.substring( 0, result.length() - 3 );
		return result;
	}
	
	public static int compare( String date1, String time1, String date2, String time2 ) {
		// The times are compared only when the dates are equal.
		int comp = IMTypeDA.compare( date1, date2 );
		if ( comp == 0 )
			comp = IMTypeTM.compare( time1, time2 );
		return comp;
	}
	
	public static String getMySQLClause( String name ) {
		// Builds "YYYY-MM-DD hh:mm:ss" from a stored "YYYYMMDD_hhmmss" (or "YYYYMMDDhhmmss") value.
		int tmOff = 9;
		// Any '_' is removed from the stored value, so the hour starts at position 9, since SQL
		// SUBSTRING is 1-based.
		name = " REPLACE( "+name+", '_', '' ) ";
		String da = ""; 
		
		da = " SUBSTRING( "+name+", 1, 4 ) ";
		da += ","+"'-'";
		
		da += ","+ " SUBSTRING( "+name+", 5, 2 ) ";
		da += ","+"'-'";
		
		da += ","+ " SUBSTRING( "+name+", 7, 2 ) ";
		da += ","+"' '";
		
		da += ","+ " SUBSTRING( "+name+", "+tmOff+", 2 ) ";
		da += ","+"':'";
		
		da += ","+ " SUBSTRING( "+name+", "+(tmOff+2)+", 2 ) ";
		da += ","+"':'";
		
		da += ","+ " SUBSTRING( "+name+", "+(tmOff+4)+", 2 ) ";
		// For "YYYYMMDD_hhmmss", the REPLACE gives "YYYYMMDDhhmmss". The six SUBSTRING calls then
		// take positions 1-4, 5-6, 7-8, 9-10, 11-12 and 13-14, joined by '-', ' ' and ':'. The
		// name is inserted into the SQL text as is.
		da = " CONCAT("+da+") ";
		return da;
	}
	
	
	public static String convertFromMySQL( String name ) {
		String da = ""; 
		
		// Reverses getMySQLClause: DATE_FORMAT with %Y%m%d_%H%i%s gives the stored form, since %i
		// means minutes in MySQL.
		da = "DATE_FORMAT( "+name+" , '%Y%m%d_%H%i%s')";

		return da;
	}
	
	public static  String getDatePart(String dicomValue) { 
		if (dicomValue == null || "".equals(dicomValue) || "_".equals(dicomValue)) { 
			return ""; 
		} 
		// Returns the normalised date half, so separated input is rebuilt as in parseDateTime.
		String dicomValues[] = parseDateTime(dicomValue); 
		return dicomValues[0]; 
	} 
		

}
