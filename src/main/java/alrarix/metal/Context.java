/*
 * Serves requests for one context, either by running a registered servlet or by sending a file
 * from the document base. service stores the context info on the request, sends it to
 * handleServlet or handleFile depending on req.isServlet, and turns exceptions into error
 * responses. handleFile maps the part of the URI below the context path onto the document base and
 * rejects paths that resolve outside it. It also picks a default document for a directory and
 * answers 304 when the request's date header matches the file's modification time. bDiscardEntity
 * suppresses sending in every branch that would send a body.
 */
package alrarix.metal;

import alrarix.common.util.HttpUtils;
import alrarix.common.util.MimeType;
import alrarix.common.util.Utils;
import alrarix.metal.servlet.ServletContextBase;
import alrarix.util.DateUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Set;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;

public class Context extends ServletContextBase
{
	private static final String strings[] = {
			decodeString(toCharBuffer("")),
			decodeString(toCharBuffer("")),
			decodeString(toCharBuffer("")),
			decodeString(toCharBuffer("")),
			decodeString(toCharBuffer("")),
			decodeString(toCharBuffer("")),
			decodeString(toCharBuffer("")),
			decodeString(toCharBuffer("")),
			decodeString(toCharBuffer("")),
			decodeString(toCharBuffer("")),
			decodeString(toCharBuffer("")),
			decodeString(toCharBuffer("")),
			decodeString(toCharBuffer("")),
			decodeString(toCharBuffer(""))
			};

	public Context(String szContextPath, String szDocBase)
	{
		super(szContextPath, szDocBase);
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
	 * check; a null document base falls back to the working directory.
	 */
	private boolean isInsideDocBase(File fURI)
		throws IOException
	{
		String szBase = new File(m_szDocBase == null ? "" : m_szDocBase).getAbsoluteFile().getCanonicalPath();
		String szPath = fURI.getAbsoluteFile().getCanonicalPath();
		if (szPath.equals(szBase))
			return true;
		// The trailing separator stops a sibling with a longer name from passing: with base
		// /srv/www, /srv/www2/a does not start with /srv/www/ and is rejected, while /srv/www
		// itself already matched above.
		if (!szBase.endsWith(File.separator))
			szBase = szBase + File.separator;
		return szPath.startsWith(szBase);
	}

	/**
	 * Returns null for a missing path and the first existing default document for a directory.
	 * Otherwise it returns the path itself, including a directory that has none of the default
	 * documents.
	 */
	private File checkFileURI(File fURI)
	{
		if (!fURI.exists())
			return null;

		if (fURI.isDirectory())
		{
			// Default documents are tried in the order strings[12], strings[10], strings[11],
			// strings[9], and the first one that exists is used.
			File defaultDoc = new File(fURI, strings[12]);

			if (defaultDoc.exists())
				return defaultDoc;

			defaultDoc = new File(fURI, strings[10]);
			if (defaultDoc.exists())
				return defaultDoc;

			defaultDoc = new File(fURI, strings[11]);
			if (defaultDoc.exists())
				return defaultDoc;

			defaultDoc = new File(fURI, strings[9]);
			if (defaultDoc.exists())
				return defaultDoc;
		}

		return fURI;
	}

	protected void handleFile(HttpRequest req, HttpResponse res, boolean bDiscardEntity)
        throws IOException
	{
		String szRequestURI = req.getURI();
		// Removes the context path's length from the front of the URI and appends the rest to the
		// document base. For example, context /app, URI /app/x.html and base /d give /d/x.html.
		// The default context has a null path, so the whole URI is appended.
		String szTranslatedFileURI = m_szDocBase + szRequestURI.substring(m_szContextPath == null ? 0 : m_szContextPath.length(), szRequestURI.length());

		System.out.println(strings[8] + szTranslatedFileURI);
		System.out.println(strings[8] + URLDecoder.decode(szTranslatedFileURI));

		StringBuffer redirectSb = new StringBuffer();
		// parseName may also fill redirectSb, but only the name it returns is used below.
		szTranslatedFileURI = HttpUtils.parseName(szTranslatedFileURI, redirectSb);
		System.out.println(strings[8] + szTranslatedFileURI);
		File fRequested = new File(szTranslatedFileURI);
		// Checked before existence, so a path outside the base gets the same 404 as a missing
		// file.
		if (!isInsideDocBase(fRequested))
		{
			res.sendError(404);
			return;
		}
		File f = checkFileURI(fRequested);
		if (f == null)
		{
			res.sendError(404);
			return;
		}

		MetalLog.debug(strings[7] + f.getAbsolutePath());

		long lastModified = f.lastModified();
		String reqifmodified = req.getHeader(strings[6]);
		// On a match only headers are prepared: status 304, a date and zero length. Even these are
		// not sent when bDiscardEntity is set.
		if (DateUtil.equals(reqifmodified, lastModified)) {
			res.setStatus(304);
			res.setDateHeader(System.currentTimeMillis());
			res.setContentLength(0L);
			if (!bDiscardEntity) {
				res.sendResponse();
			}
		} else {
			String szContentType = MimeType.getContentTypeFor(f.getAbsolutePath());
			res.setContentType(szContentType);
			// Length and last-modified are read from the file at this moment and set before
			// sendFileResponse passes it the file.
			res.setContentLength(f.length());
			res.setLastModified(lastModified);
			res.sendFileResponse(f, bDiscardEntity);
		}
	}

	protected void handleServlet(HttpRequest req, HttpResponse res, boolean bDiscardEntity)
		throws IOException, ServletException
	{
		String szServletUrlPatt = req.getServletName();
		Servlet servlet = getServlet(szServletUrlPatt);

		MetalLog.debug(strings[4] + szServletUrlPatt);

		// call service
		if (servlet != null)
		{
			// Synchronizing on the servlet instance lets only one request at a time run service
			// for a SingleThreadModel servlet; other servlets run concurrently.
			if (servlet instanceof SingleThreadModel)
			{
				// bottleneck
				synchronized(servlet)
				{
					servlet.service(req.getRequestAdapter(), res.getResponseAdapter());
				}
			}
			else
			{
				MetalLog.debug(strings[1]);
				servlet.service(req.getRequestAdapter(), res.getResponseAdapter());
				MetalLog.debug(strings[3]);
			}

			// servlet.service에 의해 정상적으로 채워진 buffer를 보낸다.
			if (!bDiscardEntity)
			{
				// Reached only when the entity is kept; with bDiscardEntity set, the buffer that
				// service filled is not sent from here.
				MetalLog.debug(strings[2]);
				res.sendServletResponse();
				MetalLog.debug(strings[0]);
			}
		}
		else
		{
			// A servlet name with no registered servlet gets 404.
			res.sendError(404);
		}
	}

	@Override
	public void service(HttpRequest req, HttpResponse res)
		throws IOException
	{
		service(req, res, false);
	}

	@Override
	public void service(HttpRequest req, HttpResponse res, boolean bDiscardEntity)
		throws IOException
	{
		// set context info to request for getting relative path
		req.setContextInfo(m_szContextPath, m_szDocBase);

		try
		{
			if (req.isServlet())
			{
				handleServlet(req, res, bDiscardEntity);
			}
			else
			{
				handleFile(req, res, bDiscardEntity);
			}
		}
		catch (ServletException e)
		{
			// A ServletException becomes a 500 carrying the exception's text; any other exception
			// is logged and passed to sendError as is.
			res.sendError(500, Utils.toString(e));
		}
		catch(Exception e)
		{
			MetalLog.getLogger().debug(strings[13], e);
			e.printStackTrace();
			res.sendError(e);
		}
	}

	public Set getResourcePaths(String szPath)
	{
		// Always throws, so a context cannot list its resources.
		throw new UnsupportedOperationException(strings[5]);
	}

	/**
	 * Flips the only char of a one-char string with key 69; other lengths are returned unchanged.
	 */
	private static char[] toCharBuffer(String str){
		char[] chars = str.toCharArray();
		if(chars.length == 1) {
			chars[0] = (char)(chars[0]^69);
		}
		return chars;
	}

	/**
	 * Uses the index-modulo-5 XOR keys 79, 33, 8, 34, 69 and interns the result.
	 */
	private static String decodeString(char[] chars){
		for(int i = 0, len = chars.length; i < len; i++){
			switch (i%5) {
				case 0:
					chars[i] = (char)(chars[i]^79);
					break;
				case 1:
					chars[i] = (char)(chars[i]^33);
					break;
				case 2:
					chars[i] = (char)(chars[i]^8);
					break;
				case 3:
					chars[i] = (char)(chars[i]^34);
					break;
				case 4:
					chars[i] = (char)(chars[i]^69);
					break;
			}
		}
		return new String(chars).intern();
	}
}
