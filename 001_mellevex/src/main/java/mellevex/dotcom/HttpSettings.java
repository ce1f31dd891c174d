/*
 * Looks up the host and protocol for a destination device in the table named by the TARGETTBL
 * environment setting and exposes them as host, scheme and default port.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class HttpSettings 
{
	private String m_host="";
	private String m_scheme="";
	private int m_port=0;

	public HttpSettings(String destinationDevice) throws SQLException, IMException
	{
		PreparedStatement ps = IMEnv.getDB().prepareStatement("select HOST, PROTOCOL from "+IMEnvBase.getEnv("TARGETTBL")+" where ID=?");
		try
		{
		ps.setString(1, destinationDevice);
		ResultSet rs = ps.executeQuery();
		if (rs.next())
		{
			// Protocol S gives https on 443; any other value, null included, gives http on 80.
			if ("S".equals(rs.getString("PROTOCOL")))
			{
				m_scheme="https";
				m_port=443;
			}
			else
			{
				m_scheme="http";
				m_port=80;
			}
			m_host=rs.getString("HOST");
		}
		else
			throw new IMException("No Target table entry for device: "+destinationDevice);
		rs.close();
		}
		finally
		{
			ps.close();
		}
	}

	public String getHost()
	{
		return m_host;
	}
	
	public String getScheme()
	{
		return m_scheme;
	}
	
	public int getPort()
	{
		return m_port;
	}
}
