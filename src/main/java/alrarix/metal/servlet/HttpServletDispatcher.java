/*
 * Dispatches to a path inside a ServletContextBase. include points the underlying HttpRequest's
 * URI at the target path, has the context serve it into the same HttpResponse, and then puts the
 * old URI back. Only this package's request and response adapters are handled; any other request
 * or response types are ignored.
 */
package alrarix.metal.servlet;

import alrarix.metal.HttpRequest;
import alrarix.metal.HttpResponse;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class HttpServletDispatcher implements RequestDispatcher
{
	private ServletContextBase m_ctx;
	private ServletRequest m_OuterRequest=null;
	private ServletResponse m_OuterResponse=null;
	private boolean m_bIncluding=true;
	private String m_szPath="";

	
	public HttpServletDispatcher( ServletContextBase ctx, String szPath )
	{
		m_ctx=ctx;
		m_szPath=szPath;
	}
	public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException
	{
		
		if( request instanceof HttpServletRequestAdapter && response instanceof HttpServletResponseAdapter )
		{

			HttpServletResponseAdapter hsra=(HttpServletResponseAdapter)response;
			HttpServletRequestAdapter hsre=(HttpServletRequestAdapter)request;
			// The adapters expose the wrapped objects, so the URI change below is seen by the
			// context's service call.
			HttpRequest hr=hsre.getHttpRequest();
			String szOldURI=hr.getURI();
			HttpResponse hp=hsra.getHttpResponse();
			// The target URI is the context path plus m_szPath; for example "/app" and "/footer"
			// give "/app/footer".
			hr.setURI( hr.getContextPath()+m_szPath );
			m_ctx.service(hr,hp,true);
			// Putting the saved URI back lets the including page keep seeing its own request URI
			// after the included output is written.
			hr.setURI( szOldURI );

		}
	}
	public void forward(ServletRequest request, ServletResponse response) throws ServletException
	{
	}
	private void setup( ServletRequest req, ServletResponse res, boolean bIncluding)
	{
		m_OuterRequest = req;
		m_OuterResponse = res;
		m_bIncluding = bIncluding;
	}

}
