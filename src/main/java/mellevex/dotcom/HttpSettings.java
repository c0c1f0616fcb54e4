/*
 * Works out the scheme, host and port for reaching a device over HTTP, either from the device's
 * row in the table named by the TARGETTBL setting or from values passed in directly. Once
 * constructed, the fields are only read, through the getters and createURL.
 */
package mellevex.dotcom;

import mellevex.exception.DeviceDownException;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMNetScript;

import java.io.IOException;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class HttpSettings
{
  private String        m_host;

  private String        m_scheme;

  private int           m_port;

  public HttpSettings(String deviceId) throws SQLException, IMException,
    IOException
  {
    m_scheme = "";
    m_host = "";
    // Starting at 0 matters. If the port setting is missing or not numeric, parseInt throws,
    // m_port keeps 0, and the <= 0 check supplies 443 or 80.
    m_port = 0;
    if (IMNetScript.isPeerDown(deviceId))
    {
      throw new DeviceDownException(deviceId);
    }
    PreparedStatement stmt = IMEnv.getDB().prepareStatement(
      "select HOST, PROTOCOL from " + IMEnvBase.getEnv("TARGETTBL")
        + " where ID=?");
    stmt.setString(1, deviceId);
    ResultSet rs = stmt.executeQuery();
    if (rs.next())
    {
      // Only PROTOCOL "S" selects https. Any other value, including null, falls through to http,
      // e.g. HTTP_PORT "8080" gives 8080.
      if ("S".equals(rs.getString("PROTOCOL")))
      {
        try
        {
          m_scheme = "https";
          m_port = Integer.parseInt(IMEnvBase.getEnv("HTTPS_PORT"));
        }
        catch (Throwable t)
        {
        }
        if (m_port <= 0)
        {
          m_port = 443;
        }
      }
      else
      {
        try
        {
          m_scheme = "http";
          m_port = Integer.parseInt(IMEnvBase.getEnv("HTTP_PORT"));
        }
        catch (Throwable t)
        {
        }
        if (m_port <= 0)
        {
          m_port = 80;
        }
      }
      m_host = rs.getString("HOST");
      rs.close();
      stmt.close();
    }
    else
    {
      stmt.close();
      throw new IMException("No Target table entry for device: " + deviceId);
    }
  }

  public HttpSettings(String scheme, String host, int port)
  {
    m_scheme = scheme;
    m_host = host;
    // -1 means the scheme's default: 443 for "https" and 80 for anything else. Every other value,
    // including 0, is stored as given.
    if (port == -1)
    {
      if ("https".equals(m_scheme))
      {
        m_port = 443;
      }
      else
      {
        m_port = 80;
      }
    }
    else
    {
      m_port = port;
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

  /**
   * The path becomes the URL's file part as given. A scheme that java.net.URL does not know raises
   * MalformedURLException.
   */
  public URL createURL(String path) throws IOException
  {
    return new URL(m_scheme,m_host, m_port, path);
  }
}
