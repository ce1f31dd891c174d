/*
 * Compares rows by an ordered list of sort keys, either String[] rows by column position or Result
 * rows by field name. The constructor reads each sort spec, strips its two-character prefix, and
 * takes "d_" to mean descending. It picks integer, float or case-insensitive text comparison from
 * the field manager's db type and finds the field's index in m_fields. Both compare methods check
 * keys in order and stop at the first non-zero result. m_debug gathers trace text until getDebug
 * drains it.
 */
package mellevex.imtables;

import mellevex.tables.Result;

public class IMComparator {

	int m_sortDepth;
	int[]m_sortType;
	int[]m_sortIndex;
	String[] m_sortField;
	boolean[] m_isDescending;
	String[] m_fields;

	private static final int ST_INT = 1;
	private static final int ST_FLOAT = 2;
	private static final int ST_CHAR = 3;
	StringBuffer m_debug;

	protected IMComparator(String[] sorts, IMBaseFieldManager fm, String[]fields) {
		m_fields = fields;
		// Stays -1 when sorts is null, so the compare loops run zero times and every pair compares
		// equal.
		m_sortDepth = -1;
		m_debug = new StringBuffer(256);
		if(sorts != null) {
			m_sortDepth = sorts.length;
			m_sortType = new int[m_sortDepth];
			m_sortField = new String[m_sortDepth];
			m_sortIndex = new int[m_sortDepth];
			m_isDescending = new boolean[m_sortDepth];
			
			for(int i=0;i<m_sortDepth;i++) {
				// sort entries carry a two-character direction prefix ("d_" for descending)
				String cid = sorts[i].substring(2);
				String dbType = fm.getDbType(cid);	
				// Any prefix other than "d_" means ascending.
				m_isDescending[i] = sorts[i].startsWith("d_"); 
				m_sortField[i] = cid;
				// Is -1 when the field is missing or m_fields is null; compareFieldArrays then
				// catches the failed index and compares null values.
				m_sortIndex[i] = getIndex(cid);
				// "INT" selects integer compare, "FLOAT" selects double compare, and any other
				// type, including null, selects text.
				m_sortType[i] = "INT".equals(dbType) ? ST_INT :
					"FLOAT".equals(dbType) ? ST_FLOAT : ST_CHAR;
				m_debug.append(""+i+".: "+m_sortField[i]+" "+ m_sortIndex[i]+" "+
				m_sortType[i]+" "+m_isDescending[i]+"\n");
			}
		}
	}

	private int getIndex(String c) {
		if(m_fields == null) return -1;
		for(int i=0;i<m_fields.length;i++) {
			if(c.equals(m_fields[i])) return i;
		}
		return -1;
	}

	private int compareValues(String val1, String val2, int level) {
		int res = 0;
		if(m_sortType[level] == ST_INT) {
			int v1, v2;
			v1 = v2 = 0;
			try {
				// Null or unparsable values count as 0.
				v1 = Integer.parseInt(val1);
			}catch(Throwable t) {}
			try {
				v2 = Integer.parseInt(val2);
			}catch(Throwable t) {}
			// Descending swaps the operands; for example, 3 vs 5 ascending gives -2, and
			// descending gives 2.
			res = m_isDescending[level] ? v2-v1 : v1-v2;
		}
		else if(m_sortType[level] == ST_FLOAT) {
			double v1, v2;
			v1 = v2 = 0;
			try {
				v1 = Double.parseDouble(val1);
			}catch(Throwable t) {}
			try {
				v2 = Double.parseDouble(val2);
			}catch(Throwable t) {}
			res = m_isDescending[level] ? Double.compare(v2, v1) : Double.compare(v1, v2);
		}
		else {
			// In text mode, when ascending, a null value sorts before any non-null value.
			if(val1 != null && val2 != null) {
				res = m_isDescending[level] ? val2.compareToIgnoreCase(val1) :
					val1.compareToIgnoreCase(val2);
			}
			else if(val1 != null) {
				res = m_isDescending[level] ? -1 : 1;
			}
			else if(val2 != null) {
				res = m_isDescending[level] ? 1 : -1;
			}
			else {
				res = 0;
			}
		}
		return res;
	}
	
	protected int compareFieldArrays(String[] r1, String[] r2)
	{
		int res=0;
		for(int i=0;i<m_sortDepth;i++) {
			String val1, val2;
			val1 = val2 = null;
			try {
				// A null row or an out-of-range index gives a null value rather than an exception.
				val1 = r1[m_sortIndex[i]];
			} catch(Throwable tt1) {}
			try {
				val2 = r2[m_sortIndex[i]];
			} catch(Throwable tt2) {}
			res = compareValues(val1, val2, i);
			if(res!=0)
				break;
		}
		return res;
	}

	protected int compareResults(Result r1, Result r2) {
		int res=0;
		for(int i=0;i<m_sortDepth;i++) {
			String val1 = r1.getValue(m_sortField[i]);
			String val2 = r2.getValue(m_sortField[i]);
			res = compareValues(val1, val2, i);
			// One line is appended per key checked, so the buffer grows until getDebug is called.
			m_debug.append("Compare("+i+") ["+val1+"] <==> ["+val2+"] == "+res+"\n");
			if(res!=0)
				break;			
		}
		return res;
	}

	/**
	 * @return the collected debug text; the buffer is cleared afterwards
	 */
	public String getDebug() {
		String retval = m_debug.toString();
		m_debug.setLength(0);
		return retval;
	}

}
