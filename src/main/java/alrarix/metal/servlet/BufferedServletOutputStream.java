/*
 * Collects response body bytes in an 8192-byte buffer and writes them to the wrapped stream when
 * the buffer fills or when flushBuffer is called. Before writing, flushBuffer asks the
 * HttpResponse for its status line and headers if the response is not yet committed, so those come
 * ahead of the body. A running total of accepted bytes survives flushes, and after close any
 * further writes are dropped without error.
 */
package alrarix.metal.servlet;

import alrarix.metal.HttpResponse;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

public class BufferedServletOutputStream extends ServletOutputStream
{
	private OutputStream m_OS;
	private byte m_Buffer[]; //8KByte
	/**
	 * m_nBufferCount is the number of pending bytes in m_Buffer; m_nTotalCount counts every byte
	 * accepted since construction or initialize, whether flushed or not.
	 */
	private int m_nBufferCount, m_nTotalCount;
	HttpResponse m_Res;
	boolean m_bClosed=false;

	public BufferedServletOutputStream( OutputStream os, HttpResponse res )
	{
		m_Buffer=new byte[8192];
		m_nBufferCount=0;
		m_nTotalCount=0;
		m_OS = os;
		m_Res = res;
	}

	public void write( int b ) throws IOException
	{
		if( m_bClosed ) return ; 
		m_Buffer[m_nBufferCount]=(byte)b;
		m_nBufferCount++;
		m_nTotalCount++;
		if( m_nBufferCount >= m_Buffer.length ) flushBuffer();
	}
	public void write( byte b[] ) throws IOException
	{
		write( b, 0, b.length );
	}
	public void write( byte b[], int off, int len ) throws IOException
	{
		if( m_bClosed ) return ; 
		// A write that fits strictly inside the free space is copied into the buffer; otherwise
		// the pending bytes are flushed and the array goes straight out. With an empty buffer, a
		// 100-byte write is buffered, but an 8192-byte write bypasses it.
		if( len < m_Buffer.length - m_nBufferCount )
		{
			System.arraycopy( b, off, m_Buffer, m_nBufferCount, len );
			m_nBufferCount += len;
		}
		else
		{
			flushBuffer();
			m_OS.write( b, off, len);
			m_OS.flush();
		}
		m_nTotalCount += len;
	}
	public int getBufferSize() { return m_Buffer.length; }
	public void setBufferSize(int size) {
		
		byte oldBuffer[]=m_Buffer;
		m_Buffer=new byte[size];
		if( oldBuffer.length<=size )
		{
			System.arraycopy(oldBuffer,0,m_Buffer,0,oldBuffer.length);
		}
	}
	public void reset()
	{
		m_nBufferCount=0;
	}
	/**
	 * Clears both counts and the closed flag so the same stream can serve another response.
	 */
	public void initialize()
	{
		m_nBufferCount=0;
		m_nTotalCount=0;
		m_bClosed=false;
	}
	public void flushBuffer() throws IOException
	{
		if( !m_Res.isCommitted() )
		{
			m_Res.writeRequestLine();
			m_Res.writeHeaders();
		}
		if( m_nBufferCount > 0 )
		{
			m_OS.write( m_Buffer, 0, m_nBufferCount );
			m_OS.flush();
		}
		m_nBufferCount=0;
	}
	public void close() throws IOException
	{
		m_bClosed=true;
	}
	public int getBufferCount() {return m_nBufferCount;}
	public int getTotalCount() {return m_nTotalCount;}
}
