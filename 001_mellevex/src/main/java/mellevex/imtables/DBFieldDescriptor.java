/*
 * Holds a database field's names, type, DICOM tag, custom field, default sort, modification flag,
 * owning tables, length text and maximum length. The constructor fills the inherited
 * FieldDescriptor members plus its own, which package-private getters expose.
 */
package mellevex.imtables;

import java.util.Set;

class DBFieldDescriptor extends FieldDescriptor{

	String m_dicomtag;
	String m_customfield;
	String m_length;
	String m_modflag;
	int m_maxlen;

	protected DBFieldDescriptor(String dbname, String dbtype, String uiname, String vr, String dicomtag, String customfield, String defsort, String modflag, Set<String> tableNames, String length, int maxlen){

		m_dbname = dbname;
		m_dbtype = dbtype;
		m_uiname = uiname;
		m_vr = vr;
		m_dicomtag = dicomtag;
		m_customfield = customfield;
		m_defsort = defsort;
		m_modflag = modflag;
		m_tableNames = tableNames;
		m_length = length;
		m_maxlen = maxlen;
	}

	String getDicomTag(){
		return m_dicomtag;
	}

	String getCustomField(){
		// Null, empty and "_" all read as no custom field, so callers test only for null.
		if (m_customfield != null && ! "".equals(m_customfield) && ! "_".equals(m_customfield))
			return m_customfield;
		else
			return null;
	}

	String getModFlag(){
		return m_modflag;
	}

	String getLength(){
		return m_length;
	}

	int getMaxLen(){
		return m_maxlen;
	}

	public String toString(){
		return "(dbName=\""+m_dbname+"\", uiName=\""+m_uiname+"\")";
	}
}
