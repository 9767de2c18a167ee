/*
 * Shared base for one web application's servlet context. It holds attributes and init parameters,
 * a class loader over the application's directories, the servlet definitions read from its
 * configuration file, and a cache of initialised servlets. getServlet ties these together: it maps
 * a name to a class through the definitions, loads that class, initialises it with a
 * ServletConfigImpl and caches the instance. Subclasses supply the two service methods that handle
 * requests. Several ServletContext methods throw UnsupportedOperationException, and the log
 * methods discard their input.
 */
package alrarix.metal.servlet;

import alrarix.common.util.MimeType;
import alrarix.metal.ContextManager;
import alrarix.metal.HttpRequest;
import alrarix.metal.HttpResponse;
import alrarix.metal.MConstants;
import alrarix.metal.MetalLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

public abstract class ServletContextBase implements ServletContext {

    public ServletContextBase(String contextPath, String contextRoot) {
        m_htAttributes = new Hashtable();
        m_htInitParams = new Hashtable();
        m_hmServletRep = new HashMap();
        // Creating the session manager registers it with the periodic expiry sweep for as long as
        // the process runs.
        m_HttpSessionManager = new HttpSessionManager();
        m_szContextPath = contextPath;
        m_szDocBase = contextRoot;
        // The class loader and the configuration are both built from the doc base, so it must name
        // the application's root directory.
        m_ServletCL = new ServletClassLoader(m_szDocBase, Thread.currentThread().getContextClassLoader());
        // The map from WebAppConfig is kept by reference, so addServletConfig edits the same map
        // the file filled.
        m_hmServletConfig = (new WebAppConfig(m_szDocBase + MConstants.SERVLET_WEB_INF_PATH
                + MConstants.WEBAPP_CONFIG_FILE)).getElements();
    }

    public abstract void service(HttpRequest httprequest,
                                 HttpResponse httpresponse)
            throws IOException;

    public abstract void service(HttpRequest httprequest,
                                 HttpResponse httpresponse, boolean bDiscardEntity)
            throws IOException;

    public boolean isThisContext(String contextPath) {
        return contextPath.startsWith(m_szContextPath + "");
    }

    public String getContextPath() {
        return m_szContextPath;
    }

    public String getDocPath() {
        return m_szDocBase;
    }

    public void addServlet(String servletName, Servlet servlet) {
        m_hmServletRep.put(servletName, servlet);
    }

    public void addServletConfig(WebAppConfig$Element element) {
        // Replaces any definition of the same name, including one from the file. An instance that
        // is already cached is unaffected, because getServlet checks the cache first.
        m_hmServletConfig.put(element.m_szServletName, element);
    }

    private String findServletClassName(String servletName) {
        WebAppConfig$Element element = (WebAppConfig$Element) m_hmServletConfig.get(servletName);
        // With no definition, the name itself is used as the class name, so getServlet("pkg.Foo")
        // loads pkg.Foo directly.
        return element == null ? servletName : element.m_szServletClass;
    }

    private Properties findServletProperteis(String servletName) {
        WebAppConfig$Element element = (WebAppConfig$Element) m_hmServletConfig.get(servletName);
        // Returns the definition's own Properties, shared rather than copied, or a fresh empty set
        // when there is no definition.
        return element == null ? new Properties() : element.m_propInitParam;
    }

    public Object getAttribute(String name) {
        return m_htAttributes.get(name);
    }

    public Enumeration getAttributeNames() {
        return m_htAttributes.keys();
    }

    public ServletContext getContext(String uripath) {
        // Searches across all contexts through the ContextManager singleton, so the result need
        // not be this context.
        return ContextManager.getInstance().findContext(uripath);
    }

    public String getInitParameter(String name) {
        return (String) m_htInitParams.get(name);
    }

    public Enumeration getInitParameterNames() {
        return m_htInitParams.keys();
    }

    public int getMajorVersion() {
        return MConstants.METAL_SERVER_SERVLET_MAJOR_VERSION;
    }

    public int getMinorVersion() {
        return MConstants.METAL_SERVER_SERVLET_MINOR_VERSION;
    }

    public String getMimeType(String file) {
        return MimeType.getContentTypeFor(file);
    }

    public void removeAttribute(String name) {
        m_htAttributes.remove(name);
    }

    public void setAttribute(String name, Object value) {
        // A Hashtable throws NullPointerException on a null name or value, so removeAttribute is
        // the way to clear an entry.
        m_htAttributes.put(name, value);
    }

    public String getServerInfo() {
        return MConstants.SERVER_INFO;
    }

    public Servlet getServlet(String servletName) throws ServletException {
        Servlet servlet = (Servlet) m_hmServletRep.get(servletName);
        if (servlet == null) {
            try {
                // Class.newInstance needs an accessible no-argument constructor; otherwise the
                // call fails into the catch below.
                servlet = (Servlet) m_ServletCL.loadServlet(findServletClassName(servletName)).newInstance();
                servlet.init(new ServletConfigImpl(servletName, this, findServletProperteis(servletName)));
                // The instance is cached only after init succeeds, so a failure at any step caches
                // nothing and the next call tries again.
                m_hmServletRep.put(servletName, servlet);
            } catch (Exception me) {
                me.printStackTrace();
                MetalLog.printStackTrace(me);
            }
        }

        return servlet;
    }

    /**
     * Joins the doc base and the path with File.separator, first trimming one character from the
     * end of the base and from the start of the path when the tests below match.
     */
    public String getRealPath(String path) {
        String realDocPath = m_szDocBase;
        if (m_szDocBase.endsWith(File.separator) || m_szDocBase.endsWith("")) {
            realDocPath = m_szDocBase.substring(0, m_szDocBase.length() - 1);
        }
        if (path.startsWith(File.separator) || path.startsWith("")) {
            path = path.substring(1, path.length());
        }
        if (path.endsWith("")) {
            path = path.substring(0, path.length() - 1) + File.separator;
        }
        return realDocPath + File.separator + path;
    }

    public RequestDispatcher getRequestDispatcher(String name) {
        // Each call builds a new dispatcher; nothing is cached.
        return new HttpServletDispatcher(this, name);
    }

    public URL getResource(String path) throws MalformedURLException {
        throw new UnsupportedOperationException(messages[1]);
    }

    public InputStream getResourceAsStream(String path) {
        throw new UnsupportedOperationException(messages[3]);
    }

    public Set getResourcePaths() {
        throw new UnsupportedOperationException(messages[0]);
    }

    public void log(String msg) {
    }

    public void log(String msg, Throwable throwable) {
    }

    public RequestDispatcher getNamedDispatcher(String name) {
        throw new UnsupportedOperationException(messages[5]);
    }

    public String getServletContextName() {
        throw new UnsupportedOperationException(messages[4]);
    }

    public Enumeration getServletNames() {
        throw new UnsupportedOperationException(messages[6]);
    }

    public Enumeration getServlets() {
        throw new UnsupportedOperationException(messages[2]);
    }

    public void log(Exception exception, String msg) {
    }

    protected Hashtable m_htAttributes;
    protected Hashtable m_htInitParams;
    /**
     * Maps a servlet name to its initialised instance; filled by addServlet and by getServlet.
     */
    protected HashMap m_hmServletRep;
    /**
     * Maps a servlet name to its WebAppConfig$Element; loaded from the file, then extended by
     * addServletConfig.
     */
    protected HashMap m_hmServletConfig;
    protected ServletClassLoader m_ServletCL;
    protected HttpSessionManager m_HttpSessionManager;
    protected String m_szContextPath;
    protected String m_szDocBase;
    private static final String messages[];

    static {
        // Messages for the seven methods that throw UnsupportedOperationException, decoded once at
        // class load.
        String temp[] = new String[7];
        temp[0] = decodeString(toCharBuffer(""));
        temp[1] = decodeString(toCharBuffer(""));
        temp[2] = decodeString(toCharBuffer(""));
        temp[3] = decodeString(toCharBuffer(""));
        temp[4] = decodeString(toCharBuffer(""));
        temp[5] = decodeString(toCharBuffer(""));
        temp[6] = decodeString(toCharBuffer(""));
        messages = temp;
    }

    private static char[] toCharBuffer(String s) {
        char chars[] = s.toCharArray();
        // A one-character literal is XORed with a fixed value before the positional pass.
        if (chars.length == 1) {
            chars[0] ^= 70;
        }
        return chars;
    }

    // XOR-decodes an obfuscated string literal
    private static String decodeString(char chars[]) {
        // XORs each char in place with a key char chosen by index % 5, so positions 0 and 5 share
        // a key, then interns the result.
        int length = chars.length;
        char buffer[] = chars;
        for (int i = 0; (length = length) > i; i++) {
            char c;
            switch (i % 5) {
                case 0: // '\0'
                    c = '+';
                    break;

                case 1: // '\001'
                    c = '6';
                    break;

                case 2: // '\002'
                    c = 'S';
                    break;

                case 3: // '\003'
                    c = 'n';
                    break;

                case 4: // '\004'
                default:
                    c = 'F';
                    break;
            }
            buffer[i] = (char) (buffer[i] ^ c);
        }

        return (new String(buffer)).intern();
    }

}
