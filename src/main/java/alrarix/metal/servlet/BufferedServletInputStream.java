/*
 * Adapts a plain InputStream to the servlet input stream type, passing every read straight to the
 * wrapped stream with no buffering of its own.
 */
package alrarix.metal.servlet;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

public class BufferedServletInputStream extends ServletInputStream
{
	private InputStream m_IS;
	public BufferedServletInputStream( InputStream is )
	{
		m_IS = is;
	}
	public int read() throws IOException
	{
		return m_IS.read();
	}
	public int read( byte b[] ) throws IOException
	{
		return m_IS.read( b, 0, b.length );
	}
	public int read( byte b[], int off, int len ) throws IOException
	{
		return m_IS.read( b, off, len );
	}
}
