/*
 * Reads server and context settings from a main XML configuration file and an optional custom
 * file, then applies them. configInit writes default server properties and then the first server
 * element's attributes into system properties. configContext registers each context element with
 * the ContextManager singleton. init runs these in that order and takes both file paths from
 * system properties, so the server properties are already set when configContext first touches
 * ContextManager. loadAttribute is the shared reader that turns elements into attribute maps,
 * preferring the custom document when it has matching elements.
 */
package alrarix.metal;

import alrarix.common.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Config
{
	public static void init()
	{
		// The main file path defaults to strings[14]; the custom path has no default, so without
		// that property only one document is parsed.
		Config config = new Config(System.getProperty(strings[1], strings[14])
			, System.getProperty(strings[13], null));
		config.configInit();
		config.configContext();
	}

	/**
	 * Never null once the constructor returns, because any parse failure ends the process.
	 */
	private Document m_config = null;
	/**
	 * Stays null when no custom file path was given.
	 */
	private Document m_configCustom = null;
	public static final String MSERVER_TAG		= fromXorChars(toXorChars("")); // $NON-NLS-1$
	public static final String MSERVER_PORT		= fromXorChars(toXorChars(""));	 // $NON-NLS-1$
	public static final String MSERVER_READTIMEOUT = fromXorChars(toXorChars(""));	 // $NON-NLS-1$
	public static final String MSERVER_HOSTNAME	= fromXorChars(toXorChars(""));	 // $NON-NLS-1$
	public static final String MSERVER_DOCUMENTROOT = fromXorChars(toXorChars(""));	 // $NON-NLS-1$
	public static final String MSERVER_MINWTHREAD = fromXorChars(toXorChars(""));	 // $NON-NLS-1$
	public static final String MSERVER_MAXWTHREAD = fromXorChars(toXorChars("")); // $NON-NLS-1$

	public static final String CONTEXT_TAG		= fromXorChars(toXorChars("")); // $NON-NLS-1$
	public static final String CONTEXT_PATH		= fromXorChars(toXorChars(""));	 // $NON-NLS-1$
	public static final String CONTEXT_DOCUMENTBASE = fromXorChars(toXorChars("")); // $NON-NLS-1$

	private static final String[] strings = {
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars(""))
	};

	/**
	 * Returns one map per matching element, from attribute name to processed value. The custom
	 * document is used only if it has at least one element with this name; otherwise the main
	 * document is used, and the two are never merged.
	 */
	private ArrayList loadAttribute(String nodeName)
	{
		ArrayList al = new ArrayList();
		NodeList map = null;

		if (m_configCustom != null)
			map = m_configCustom.getElementsByTagName(nodeName);

		if (map == null || map.getLength() < 1)
			map = m_config.getElementsByTagName(nodeName);

        // Walks the elements from last to first, so index 0 of the result is the last matching
        // element in document order; for elements A, B, C the list is C, B, A.
        for(int i = map.getLength() - 1; i >= 0; i--)
        {
            Map property = new HashMap();

			al.add(property);

            NamedNodeMap attrs = map.item(i).getAttributes();
            for(int j = attrs.getLength() - 1; j >= 0; j--)
            {
                Node attr = attrs.item(j);
                // Each value is passed through IOUtils.processPropertyVariables before it is
                // stored; XML forbids repeated attribute names, so every put adds a distinct key.
                property.put(attr.getNodeName(), IOUtils.processPropertyVariables(null, attr.getNodeValue()));
            }
        }

		return al;
	}

	void configInit()
	{
		// Defaults are written first so every server property exists even when the file has no
		// server element or leaves some attributes out.
		System.setProperty(strings[6], strings[3]);
        System.setProperty(strings[4], strings[12]);
        System.setProperty(strings[9], strings[8]);
		System.setProperty(strings[7], strings[11]);
        System.setProperty(strings[5], strings[10]);
		System.setProperty(strings[2], "");

        // get port, max/min thread, timeout
		ArrayList al = loadAttribute(MSERVER_TAG);
		// With no server element the defaults written above stay in effect.
		if (al.size() == 0)
			return;

		// Only the first map, which is the last server element in the file, is read; any other
		// server elements are ignored.
		Map property = (Map)al.get(0);

		String strPort		= (String)property.get(MSERVER_PORT);
		String strMThread	= (String)property.get(MSERVER_MAXWTHREAD);
		String strNThread	= (String)property.get(MSERVER_MINWTHREAD);
		String strTimeout	= (String)property.get(MSERVER_READTIMEOUT);
		String strHostname	= (String)property.get(MSERVER_HOSTNAME);
		String strDocRoot	= (String)property.get(MSERVER_DOCUMENTROOT);

        if(strPort != null)
        	System.setProperty(strings[6], strPort);	// port
        if(strMThread != null)
        	System.setProperty(strings[4], strMThread);	// max thread
        if(strNThread != null)
        	System.setProperty(strings[9], strNThread);	// min thread
		if(strTimeout != null)
			System.setProperty(strings[7], strTimeout);	// read timeout
		if (strHostname != null)
			System.setProperty(strings[5], strHostname);	// hostName
		if (strDocRoot != null)
			System.setProperty(strings[2], new File(strDocRoot).getAbsolutePath());	// DocumentRoot
	}

	void configContext()
	{
		// from DD, register ServletContext
		ArrayList al = loadAttribute(CONTEXT_TAG);
		// Contexts are registered in the reversed order that loadAttribute returns. ContextManager
		// tries contexts in insertion order, so a later element in the file is tried before an
		// earlier one. A path that is already registered makes addContext end the process.
		for (int i = 0, isz = al.size(); i < isz; i++)
		{
			Map property = (Map)al.get(i);

			String strPath	= (String)property.get(CONTEXT_PATH);
			String strBase	= (String)property.get(CONTEXT_DOCUMENTBASE);

			if (strPath.endsWith(""))
				strPath = strPath.substring(0, strPath.length() - 1);

			ContextManager.getInstance().addContext(strPath, strBase);
		}
	}

	public Config(String configFile)
	{
		this(configFile, null);
	}

	public Config(String configFile, String customConfig)
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		factory.setIgnoringComments(false);
		factory.setIgnoringElementContentWhitespace(false);
		factory.setCoalescing(false);
		// Together with the two features set below, this keeps the parser from pulling in content
		// from outside the configuration files.
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = null;

		try
		{
			// do not resolve external entities in configuration files
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder = factory.newDocumentBuilder();
		}
		catch(ParserConfigurationException ex)
		{ System.err.println(ex); System.exit(1); }

		try
		{
			m_config = builder.parse(new File(configFile));

			if (customConfig != null)
				m_configCustom = builder.parse(new File(customConfig));
		}
		catch(SAXException ex)
		{ System.err.println(ex.getMessage()); System.exit(1); }
		catch(IOException ex)
		{ System.err.println(ex); System.exit(1); }
	}

	public static void main(String[] args)
		throws Exception
	{
		// Sets the main file property to strings[0] before init reads it.
		System.setProperty(strings[1], strings[0]);
		init();
	}

	/**
	 * Flips the only char of a one-char string with key 94; other lengths are returned unchanged.
	 */
	private static char[] toXorChars(String str){
		char[] chars = str.toCharArray();
		if(chars.length == 1) {
			chars[0] = (char)(chars[0]^94);
		}
		return chars;
	}

	/**
	 * Uses the index-modulo-5 XOR keys 84, 97, 10, 104, 94 and interns the result.
	 */
	private static String fromXorChars(char[] chars){
		for(int i = 0, len = chars.length; i < len; i++){
			switch (i%5) {
				case 0:
					chars[i] = (char)(chars[i]^84);
					break;
				case 1:
					chars[i] = (char)(chars[i]^97);
					break;
				case 2:
					chars[i] = (char)(chars[i]^10);
					break;
				case 3:
					chars[i] = (char)(chars[i]^104);
					break;
				case 4:
					chars[i] = (char)(chars[i]^94);
					break;
			}
		}
		return new String(chars).intern();
	}
}
