package mellevex.checkintegrity;

import mellevex.util.ConfigReader;
import mellevex.util.Configuration;

import java.util.Properties;

/**
 * Config reader for the integrity check that
 * can include additional custom settings 
 */
public class CheckIntegrityConfigReader extends ConfigReader
{
	Properties m_customConfigs;

	public CheckIntegrityConfigReader(String inputIDC, 
	                                  Properties customConfigs)
	{
		super(inputIDC);
		// The custom settings may be null. Every configuration this reader creates receives the
		// same object.
		m_customConfigs = customConfigs;
	}

	@Override
	protected Configuration createNewConfiguration()
	{
		return new CheckIntegrityConfiguration(m_customConfigs);
	}
}
