package mellevex.checkintegrity;

import mellevex.util.Configuration;
import mellevex.util.IMProperties;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Properties;

public class CheckIntegrityConfiguration extends CIObject implements Configuration 
{
	/**
	 * Attribute containing the current configuration entries
	 */
	IMProperties m_prop = new IMProperties();

	/**
	 * Optional list of custom configuration options
	 */
	Properties m_customConfigs;


	public CheckIntegrityConfiguration(Properties customConfigs)
	{
		m_customConfigs = customConfigs;
	}
	
	/**
	 * (non-Javadoc)
	 * @see mellevex.util.Configuration#load(java.io.File)
	 */
	public boolean load(File configFile)
	{
		// Custom entries are merged after the file is read, so they override file entries with the
		// same name.
		m_prop.recRead(configFile.getAbsolutePath(), 2);
		if (null != m_customConfigs)
			m_prop.putAll(m_customConfigs);
		return true;
	}


	/**
	 * Returns the value of the most specific configured entry for the
	 * given dotted setting name, or null if none is configured.
	 */
	public String getSetting(String settingName) throws IOException
 	{
 		// Dotted names expand to prefixes, so "A.B.C" gives "A", "A.B" and "A.B.C". The longest
 		// configured one wins, and null is returned if none is set.
 		String[] tags = settingName.split("\\.");
 		DEBUG( "checkSetting: " + settingName);
 		for ( int i=1; i<tags.length; i++)
 		{
 			tags[i] = tags[i-1].concat("." ).concat(tags[i]);
 		}
   		
 		// search for entries beginning from the most special one:
 		for( int i=tags.length-1; i>=0; i--)
 		{
 			DEBUG( "Testing string: " + tags[i]);
 			if( null != m_prop.getProperty(tags[i]) ) 
 				return m_prop.getProperty(tags[i]);
 		}
 		
 		return null;
 	}
   
	
	/**
	 * (non-Javadoc)
	 * @see mellevex.util.Configuration#printSettings(java.io.Writer)
	 */
	public void printSettings(Writer out) throws IOException
	{
		// Settings print in the order Properties enumerates them, which is not sorted.
		Enumeration<?> en = m_prop.propertyNames();
		while (en.hasMoreElements())
		{
			String name = (String)en.nextElement();
			String value = m_prop.getProperty(name);
			out.write("Setting:: [" + name + "] := [" + value + "]\n");
		}        
	}    
}
