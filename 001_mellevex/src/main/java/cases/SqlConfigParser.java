/*
 * Reads a text file of comma-separated rows and inserts each row into a database table. The
 * constructor reads the whole file and splits it on newlines. Each getNextLine call finds the next
 * row, splits it into words and stores them, in order, under the field names in the current-row
 * properties. checkIfNotExists and executeInsertCommand build their SQL from that current row, so
 * they are meant to follow a getNextLine that returned OK. Words go into the SQL exactly as
 * written, so quoted text keeps its quotes.
 */
package cases;

import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

public class SqlConfigParser
{
	/**
	 * Stays null when the file could not be read; getNextLine then returns CANNOT_OPEN on every
	 * call.
	 */
	private StringTokenizer m_lines = null;
	private String m_tableName;
	private String[] m_fieldNames;
	/**
	 * Holds the current row, mapping field name to raw word; it is cleared at the start of each
	 * getNextLine and filled only when that call returns OK.
	 */
	private Properties m_actProps = new Properties();
	private String m_fileName;

	public static final int OK = 0;
	public static final int CANNOT_OPEN = 1;
    public static final int SYNTAX_ERROR = 2;
    public static final int END_OF_FILE = 3;

	SqlConfigParser(String tableName, String fileName, String[] fieldNames)
	{
		m_tableName = tableName;
		m_fieldNames = fieldNames;
		m_fileName = fileName;

		String content = Helper.readTextFile(m_fileName);
		if (content != null) {
			m_lines = new StringTokenizer(content, "\n");
			Helper.DEBUG("Start parsing: " + m_fileName);
		} else {
			Helper.ERRORLOG("SqlUserFields", "Couldn't open: " + m_fileName);
		}
    }

	public int getNextLine()
	{
		if (m_lines == null) return CANNOT_OPEN;
		
		boolean noLine = true;
		ArrayList<String> words = new ArrayList<String>();
		String leftLine = "";
		m_actProps.clear();

		// Reads until the first line that is neither blank nor starts with '#'; noLine stays true
		// only when the lines run out.
		while (m_lines.hasMoreTokens() && noLine) {
			String line = m_lines.nextToken();
			leftLine = line.trim();

			if ("".equals(leftLine) || leftLine.startsWith("#"))
				continue;

			noLine = false;
			// getting words from line
				
			boolean insideQuote = false;
			String actWord = "";
			// A comma outside quotes ends a word, while a quoted part is copied with its quotes,
			// commas included; for example 1,'a,b',x gives the words 1, 'a,b' and x. A trailing
			// comma adds no empty word.
			while (!"".equals(leftLine)) {
				int comma = leftLine.indexOf(",");
				int firstQuote = leftLine.indexOf("'");

				if (insideQuote) {
					if (firstQuote == -1) {
						Helper.ERRORLOG("SqlUserFields", "Syntax error - quote doesn't end - in file: " + m_fileName + " , line: " + line);
						return SYNTAX_ERROR;
					} else {
						actWord += leftLine.substring(0, firstQuote+1);
						leftLine = leftLine.substring(firstQuote+1);
						insideQuote = false;

						if ("".equals(leftLine)) {
							words.add(actWord.trim());
							actWord = "";
						}
					}
				} else {
					if (firstQuote != -1 && (comma == -1 || firstQuote < comma)) {
						actWord += leftLine.substring(0, firstQuote+1);
						leftLine = leftLine.substring(firstQuote+1);
						// Quotes cannot span lines, so a quote that is the last character of the
						// line is a syntax error.
						insideQuote = true;
						
						if ("".equals(leftLine)) {
							Helper.ERRORLOG("SqlUserFields", "Syntax error - quote doesn't end at the end of line - in file: " + m_fileName + " , line: " + line);
							return SYNTAX_ERROR;
						}
					} else {
						if (comma == -1) {
							actWord += leftLine;
							leftLine = "";
						} else {
							actWord += leftLine.substring(0, comma);
							leftLine = leftLine.substring(comma+1);
						}

						words.add(actWord.trim());
						actWord = "";
					}
				}
			}
		}

		
		if (noLine) {
			return END_OF_FILE;
		} else {
			// The word count must equal the field count; otherwise the row is left empty, so a
			// later insert does nothing.
			if (words.size() != m_fieldNames.length) {
				Helper.ERRORLOG("SqlUserFields", "Syntax error - number of words is " + words.size() + " instead of " + m_fieldNames.length + " - in file: " + m_fileName + " , at: " + leftLine);
				return SYNTAX_ERROR;
			}

			for (int i=0; i<words.size(); i++) {
				m_actProps.setProperty(m_fieldNames[i], words.get(i));
			}
			return OK;
		}
	}

	public String getValue(String name)
	{
		if (m_actProps == null) {
			return null;
		} else {
			return m_actProps.getProperty(name);
		}
	}

	/**
	 * Joins key=value pairs with OR and returns true when no table row matches. Keys with a
	 * missing, empty or '' value are skipped, so values 5 and '' for keys id and name give WHERE
	 * id=5. A match or an SQL error returns false.
	 */
	public boolean checkIfNotExists(String[] primaryKeys)
	{
		String checkCommand = "SELECT * FROM " + m_tableName + " WHERE ";

		boolean firstPass = true;

		for (int i=0; i<primaryKeys.length; i++) {
			String value = m_actProps.getProperty(primaryKeys[i]);
			if (value == null || "".equals(value) || "''".equals(value)) {
				continue;
			}

			if (firstPass) {
				firstPass = false;
			} else {
				checkCommand += " OR ";
			}

			checkCommand += primaryKeys[i] + "=" + value;
		}
		// Without a key value no row can clash.
		if (firstPass) {
			return true;
		}

		Statement st = null;
		try {
			st = IMEnv.getDB().createStatement();
			ResultSet rs = st.executeQuery(checkCommand);

			if (rs.next()) {
				Helper.ERRORLOG("SqlUserFields", "Duplication found in file: " + m_fileName + " , in query '" + checkCommand + "'");
				return false;
			} else {
				return true;
			}
		} catch (SQLException sqle) {
			Helper.ERRORLOG("SqlUserFields", "EXCEPTION in file: " + m_fileName + " , in query '" + checkCommand + "' :" + Helper.throwable2String(sqle));
			return false;
		} finally {
			if (st != null) try { st.close(); } catch (SQLException e) {}
		}
	}


	public boolean executeInsertCommand()
	{
		if (m_actProps.isEmpty()) return false;

		String insertCommand;
	    insertCommand = "INSERT INTO " + m_tableName + " (";

		String values = ") values( ";

		// Column names and values are appended in the same pass, so they stay in the same order
		// even though the order of the properties is not fixed.
		for (Enumeration i = m_actProps.keys(); i.hasMoreElements(); ) {
			String key = (String)i.nextElement();
			String value = m_actProps.getProperty(key);

			insertCommand += "`" + key + "`,";
			values += value + ",";
		}

		insertCommand = insertCommand.substring(0, insertCommand.length()-1);

		// Drops the trailing comma and closes the values list.
		values = values.substring(0, values.length()-1) + ")";
		insertCommand += values;

		Statement st = null;
		try {
			st = IMEnv.getDB().createStatement();
			st.executeUpdate(insertCommand);
		} catch (SQLException sqle) {
			Helper.ERRORLOG("SqlUserFields", "EXCEPTION in SQL command: '" + insertCommand + "' : " + Helper.throwable2String(sqle));
			return false;
		} finally {
			if (st != null) try { st.close(); } catch (SQLException e) {}
		}
		return true;
	}
};

/* eof "SqlConfigParser.java" */
