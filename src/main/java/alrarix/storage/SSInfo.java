/*
 * Describes one storage server as a serializable record: an ID, host name, host port and servlet
 * port, plus a public master flag that callers read and write directly. The defaults are ID -1,
 * host port 6500, servlet port 6501 and not master. The three-argument constructor replaces only
 * the ID, host and host port, so the servlet port stays 6501 until setServletPort is called.
 */
package alrarix.storage;

import java.io.Serializable;

public class SSInfo implements Serializable
{
	private static final long serialVersionUID = 60100L;
	private static final long serialDataVersionUID = 60100L;

	/**
	 * Stays -1 when the no-argument constructor is used and setID is never called.
	 */
	private int m_nID = -1;
	private String m_szHostName;
	/**
	 * Same value as StorageConstants.STORAGE_SERVER_DEFAULT_PORT.
	 */
	private int m_nHostPort = 6500;
	private int m_nServletPort = 6501;

	public boolean m_bIsMaster = false;

	public SSInfo()
	{
	}

	public SSInfo (
					int m_nID,
					String szHostName,
					int m_nHostPort
				)
	{
		this.m_nID = m_nID;
		this.m_szHostName = szHostName;
		this.m_nHostPort = m_nHostPort;
	}

	public int getID()
	{
		return m_nID;
	}

	public String getHostName()
	{
		return m_szHostName;
	}

	public int getHostPort()
	{
		return m_nHostPort;
	}

	public int getServletPort()
	{
		return m_nServletPort;
	}

	public void setID(int m_nID)
	{
		this.m_nID = m_nID;
	}

	public void setHostName(String szHostName)
	{
		m_szHostName = szHostName;
	}

	public void setHostPort(int m_nHostPort)
	{
		this.m_nHostPort = m_nHostPort;
	}

	public void setServletPort(int m_nServletPort)
	{
		this.m_nServletPort = m_nServletPort;
	}

	@Override
	public String toString() {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(encodedStrings[2] + m_nID 
				+ encodedStrings[0] + m_szHostName
				+ encodedStrings[1] + m_nHostPort);
		return sbuf.toString();
	}

	private static final String encodedStrings[] = {
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars(""))
	};

	private static char[] toXorChars( String str ) {
		char[] xorchars = str.toCharArray();
		if( xorchars.length != 1 ) return xorchars;
		else {
			xorchars[0] = (char)(xorchars[0] ^ 32);
		}
		return xorchars;
	}

	/**
	 * Same scheme as toXorChars followed by this method elsewhere in the package, but with its own
	 * five keys chosen by index mod 5. It edits the array in place and interns the result.
	 */
	private static String xorToString( char[] xorchars ) {
		char[] chars = xorchars;
		for( int i=0, len=chars.length; i < len; i++ )
		{
			switch (i % 5) {
			case 0:
				chars[i] = (char)(chars[i] ^ 37);
				break;
			case 1:
				chars[i] = (char)(chars[i] ^ 28);
				break;
			case 2:
				chars[i] = (char)(chars[i] ^ 127);
				break;
			case 3:
				chars[i] = (char)(chars[i] ^ 57);
				break;
			default:
				chars[i] = (char)(chars[i] ^ 32);
				break;
			}
		}
		return (new String(chars)).intern();
	}

}
