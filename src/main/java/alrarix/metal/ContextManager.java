/*
 * Keeps the registered contexts and picks the one that serves each request. The single instance is
 * built in the static initializer, which registers a storage context with three built-in servlets.
 * Further contexts arrive through addContext, and any URI that no context accepts goes to a
 * default context over the document root. process forwards requests with status 200 to the chosen
 * context and answers any other status as an error with that code.
 */
package alrarix.metal;

import alrarix.metal.servlet.ServletContextBase;
import alrarix.metal.servlet.WebAppConfig$Element;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class ContextManager
{
	private static Logger logger = LoggerFactory.getLogger(MetalLog.s_LoggerName);
	private static ContextManager s_ContextManager;
	public static ContextManager getInstance()
	{
		// Never null once the class is initialized, because the static initializer assigns it.
		return s_ContextManager;

	}
	private ContextManager()
	{
		// Any exception while building the built-in context is only logged; the manager still
		// exists and holds whatever was added before the failure.
		try
		{
			Context ctx = new Context(
				MConstants.STORAGE_CONTEXT_PATH,
				strings[2]);
			
			// Registered first, so findContext tries it before any context from addContext, and
			// addContext with this same path ends the process.
			m_htContext.put(MConstants.STORAGE_CONTEXT_PATH, ctx);

			WebAppConfig$Element el = new WebAppConfig$Element();
			el.m_szServletName	= MConstants.STORAGE_SERVLET_NAME;
			el.m_szServletClass = MConstants.STORAGE_SERVLET_CLASS;
			el.m_propInitParam = new Properties();
			ctx.addServletConfig(el);
			ctx.getServlet(el.m_szServletName);

			el = new WebAppConfig$Element();
			el.m_szServletName	= MConstants.ROUTING_SERVLET_NAME;
			el.m_szServletClass = MConstants.ROUTING_SERVLET_CLASS;
			el.m_propInitParam = new Properties();
			ctx.addServletConfig(el);
			ctx.getServlet(el.m_szServletName);

			el = new WebAppConfig$Element();
			el.m_szServletName	= MConstants.FILESIZER_SERVLET_NAME;
			el.m_szServletClass = MConstants.FILESIZER_SERVLET_CLASS;
			el.m_propInitParam = new Properties();
			ctx.addServletConfig(el);
			ctx.getServlet(el.m_szServletName);
		}
		catch (Exception e)
		{
			logger.error(strings[1], e);
		}

	}

	/**
	 * Read once, when the singleton is built during class initialization; changing the property
	 * later has no effect.
	 */
	private String m_szDocRoot		= System.getProperty(strings[3], "");

	private Map m_htContext = new LinkedHashMap();
	/**
	 * Has a null context path and is never stored in m_htContext, so it is reached only through
	 * the fallback in findContext.
	 */
	private Context m_DefaultContext = new Context(null, m_szDocRoot); // default context


	private static final String[] strings = {
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars(""))
	};

	/**
	 * Static initializers run in textual order, so logger and strings are already set when this
	 * constructor call uses them.
	 */
	static
	{
		s_ContextManager = new ContextManager();
	}

	/**
	 * Registers a context.
	 * 
	 * @param szContextPath servlet context path for matching.
	 * @param szDocbase     servlet context base path.
	 */
	public void addContext(String szContextPath, String szDocbase)
	{
		// A relative document base is resolved against the working directory at the moment of
		// registration.
		szDocbase = new File(szDocbase).getAbsolutePath();

		if (m_htContext.containsKey(szContextPath))	// duplicate context path: abort
		{
			System.err.println(strings[5] + szContextPath + strings[4]);
			System.exit(-1);
		}

		Context sc = new Context(szContextPath, szDocbase);
		m_htContext.put(szContextPath, sc);
	}

	public Iterator getContexts()
	{
		// The copy is sorted by the natural order of the path keys, so callers iterate
		// alphabetically and later registrations do not affect the returned iterator.
		TreeMap temp = new TreeMap(m_htContext);
		return temp.values().iterator();
	}

	/**
	 * Finds the context that handles the request URI.
	 *
	 * @param szRequestURI HTTP request URI.
	 * @return the first registered context that accepts the URI, or the default context.
	 */
	public ServletContextBase findContext(String szRequestURI)
	{
		// find the first context that accepts the URI
		ServletContextBase sc = null;
		Iterator it = m_htContext.values().iterator();
		// The first match in insertion order wins, not the longest path; sc is reset to null on
		// each miss so a failed last candidate is not returned.
		while (it.hasNext())
		{
			sc = (ServletContextBase)it.next();
			if (sc.isThisContext(szRequestURI))
				break;
			sc = null;
		}

		return (sc == null) ? m_DefaultContext : sc;
	}

	public void process(HttpRequest req, HttpResponse res)
		throws IOException
	{
		int nStatus = req.getStatus();

		// Any status other than 200 skips the context lookup entirely.
		if (nStatus == 200)
		{
			findContext(req.getURI()).service(req, res);
		}
		else
		{
			MetalLog.debug(strings[0] + req.getURI());
			res.sendError(nStatus);
		}
	}

	private static char[] toXorChars(String str){
		char[] chars = str.toCharArray();
		if(chars.length == 1) {
			chars[0] = (char)(chars[0]^56);
		}
		return chars;
	}

	private static String fromXorChars(char[] chars){
		for(int i = 0, len = chars.length; i < len; i++){
			switch (i%5) {
				case 0:
					chars[i] = (char)(chars[i]^60);
					break;
				case 1:
					chars[i] = (char)(chars[i]^18);
					break;
				case 2:
					chars[i] = (char)(chars[i]^20);
					break;
				case 3:
					chars[i] = (char)(chars[i]^10);
					break;
				case 4:
					chars[i] = (char)(chars[i]^56);
					break;
			}
		}
		return new String(chars).intern();
	}
}
