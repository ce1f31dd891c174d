/*
 * Represents a STUDYDB reference-counter entry whose name starts with "link_" and that is broken
 * in the way its ERROR_TYPE describes. checkReference rejects any other reference by throwing
 * IMException. calcRecoveryMethod offers "removeReference" as the only repair, under a setting
 * named from the error type's config name.
 */
package mellevex.checkintegrity;

import mellevex.exception.IMException;

import java.io.IOException;

public class ShortcutReferenceError extends ReferenceError{
    ERROR_TYPE m_errorType;
    
	public ShortcutReferenceError(String study, Reference reference, ERROR_TYPE errorType)
	throws IMException
	{
		super(study, reference);
		m_errorType = errorType;
	}
	
	void checkReference( ) throws IMException {
		// A null reference name also fails, because the startsWith test needs a non-null name.
		if( !"STUDYDB".equals( m_reference.getType() ) ) {
			throw new IMException( "Invalid reference counter type was passed to Shortcut Reference Error: " + m_reference.getType() );
		}
		String refName = m_reference.getReference();
		if( refName != null && refName.startsWith( "link_" ) ) {
			return;
		}
		throw new IMException( "Invalid reference was passed to Shortcut Reference Error: " + m_reference.getReference() );
	}
	
	public String toString() {
		return "Shortcut reference error: "+m_reference+" on "+m_study+"["+m_errorType.getMessage()+"]";
	}

	public int calcRecoveryMethod( ErrorList errorList ) throws IOException{
		// For example, MISSING reads the setting "Reference.STUDYDB.Link.MissingStudy".
		m_settingName = "Reference.STUDYDB.Link."+m_errorType.getConfigName();
		m_validSettings.add("removeReference");
		
		m_settingValue = errorList.getSetting(m_settingName, m_validSettings);
		m_recoveryMethod = m_settingValue;
		return RECOVER_OK;
	}
	
	/**
	 * Each constant pairs the setting-name part used by calcRecoveryMethod with the text shown by
	 * toString.
	 */
	enum ERROR_TYPE{
		MISSING("MissingStudy", "Shortcut reference to non existing shortcut"),
		NOT_SHORTCUT("NotShortcut", "Shortcut reference to regular study or copy"),
		BAD_SHORTCUT("BadShortcut", "Shortcut Reference to Shortcut pointing to other study");
		
		String m_configName;
		String m_message;
		
		private ERROR_TYPE(String configName, String message)
		{ m_configName=configName; m_message = message; }
		
		String getConfigName(){ return m_configName; }
		String getMessage(){ return m_message; }
	}
}
