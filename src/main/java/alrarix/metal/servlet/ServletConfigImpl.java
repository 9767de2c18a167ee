/*
 * Holds one servlet's configuration for Servlet.init: its name, its owning context and its init
 * parameters. The Properties object is stored as given, not copied, so later changes by the caller
 * show through getInitParameter.
 */
package alrarix.metal.servlet;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class ServletConfigImpl implements ServletConfig {

    public ServletConfigImpl(String servletname, ServletContext servletcontext, Properties prop) {
        m_szServletName = servletname;
        m_SC = servletcontext;
        m_InitParams = prop;
    }

    public String getInitParameter(String name) {
        // Returns null for an unknown name; Properties.getProperty also consults any defaults set
        // on the Properties object.
        return m_InitParams.getProperty(name);
    }

    public Enumeration getInitParameterNames() {
        return m_InitParams.propertyNames();
    }

    public ServletContext getServletContext() {
        return m_SC;
    }

    public String getServletName() {
        return m_szServletName;
    }

    private String m_szServletName;
    private ServletContext m_SC;
    private Properties m_InitParams;
}
