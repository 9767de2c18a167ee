/*
 * Mutable record of one servlet definition from the configuration file: name, class name and init
 * parameters; WebAppConfig fills it and ServletContextBase reads it.
 */
package alrarix.metal.servlet;

import java.util.Properties;

public class WebAppConfig$Element {

    public WebAppConfig$Element() {
        m_szServletName = null;
        m_szServletClass = null;
        m_propInitParam = new Properties();
    }

    public String m_szServletName;
    public String m_szServletClass;
    public Properties m_propInitParam;
}
