/*
 * Reads a web application's XML configuration into a map from servlet name to
 * WebAppConfig$Element. The constructor parses the file with a non-validating DOM parser and
 * visits each servlet element. For each one, setServletElement and setParamEntry copy the text of
 * its name, class and init-param children into a new element. All of this work happens in the
 * constructor; getElements then returns the live map, which ServletContextBase keeps and may
 * extend.
 */
package alrarix.metal.servlet;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WebAppConfig {

    /**
     * A missing file leaves the map empty with no message. A parse failure prints the path to
     * standard error, and the map keeps any elements added before the failure.
     */
    public WebAppConfig(String path) {
        m_hmElements = new HashMap();
        DocumentBuilderFactory docfactory = DocumentBuilderFactory.newInstance();
        docfactory.setValidating(false);
        docfactory.setIgnoringComments(false);
        docfactory.setIgnoringElementContentWhitespace(false);
        docfactory.setCoalescing(false);
        // With coalescing off, comments kept and entity references left as nodes, element text can
        // be split across several child nodes; the readers below take only the first.
        docfactory.setExpandEntityReferences(false);
        // Keep the parser from resolving external entities and DTDs
        try {
            docfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        DocumentBuilder docbuilder = null;
        Document doc = null;
        try {
            docbuilder = docfactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        try {
            File web_xml = new File(path);
            if (web_xml.exists()) {
                doc = docbuilder.parse(web_xml);
                NodeList servletNodes = doc.getElementsByTagName(SERVLET_TAG);
                // The walk runs last to first, so when two servlet elements share a name, the one
                // earlier in the document is put last and wins. For example, with two elements
                // named a at indexes 0 and 1, index 1 is stored first and index 0 then replaces
                // it.
                for (int i = servletNodes.getLength() - 1; i >= 0; i--) {
                    setServletElement(servletNodes.item(i));
                }

            }
        } catch (Exception e) {
            System.err.println(messages[0] + path);
            e.printStackTrace();
        }
    }

    /**
     * An init-param with no name element is dropped. A missing value element gives an empty-string
     * value. Because the walk runs backwards, a repeated param-name keeps the one that comes first
     * in the document.
     */
    private void setParamEntry(Node node, WebAppConfig$Element element) {
        NodeList nodes = node.getChildNodes();
        String paramname = null;
        String paramvalue = "";
        for (int i = nodes.getLength() - 1; i >= 0; i--) {
            Node tempnode = nodes.item(i);
            if (tempnode.getNodeType() == Node.ELEMENT_NODE) {
                String name = tempnode.getNodeName();
                // Only the first child node supplies the text, so a value interrupted by a comment
                // or a CDATA section yields only its first piece.
                Node valNode = tempnode.getChildNodes().item(0);
                if (valNode != null) {
                    String value = valNode.getNodeValue();
                    if (name.equals(PARAM_NAME_TAG)) {
                        paramname = value;
                    } else if (name.equals(PARAM_VALUE_TAG)) {
                        paramvalue = value;
                    }
                }
            }
        }

        if (paramname != null)
            element.m_propInitParam.setProperty(paramname, paramvalue);
    }

    private void setServletElement(Node servletNode) {
        WebAppConfig$Element element = new WebAppConfig$Element();
        NodeList nodes = servletNode.getChildNodes();
        // As in setParamEntry, the backward walk means a repeated servlet-name or servlet-class
        // tag keeps the first one in the document.
        for (int i = nodes.getLength() - 1; i >= 0; i--) {
            Node node = nodes.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                String name = node.getNodeName();
                if (name.equals(INIT_PARAM_TAG)) {
                    setParamEntry(node, element);
                } else {
                    Node valNode = node.getChildNodes().item(0);
                    if (valNode != null) {
                        String value = valNode.getNodeValue();
                        if (name.equals(SERVLET_NAME_TAG)) {
                            element.m_szServletName = value;
                            // Skips the class-tag test, since one element cannot be both tags.
                            continue;
                        }
                        if (name.equals(SERVLET_CLASS_TAG)) {
                            element.m_szServletClass = value;
                        }
                    }
                }
            }
        }

        // A servlet element with no name tag is stored under the null key, which HashMap allows;
        // the next such element replaces it.
        m_hmElements.put(element.m_szServletName, element);
    }

    public HashMap getElements() {
        return m_hmElements;
    }

    /**
     * Demonstration driver: prints each definition's name and class, then its init parameters
     * through Properties.list.
     */
    public static void main(String args[]) throws Exception {
        WebAppConfig configdoc = new WebAppConfig("");
        Iterator it = configdoc.getElements().values().iterator();
        do {
            if (!it.hasNext()) {
                break;
            }
            WebAppConfig$Element element = (WebAppConfig$Element) it.next();
            System.out.println(messages[3] + element.m_szServletName);
            System.out.println(messages[2] + element.m_szServletClass);
            element.m_propInitParam.list(System.out);
            System.out.println(messages[1]);
        } while (true);
    }

    /**
     * Tag names are decoded once at class initialisation, before any constructor can use them to
     * match elements.
     */
    public static final String WEB_APP_TAG =
            decodeString(toCharBuffer(""));
    public static final String SERVLET_TAG =
            decodeString(toCharBuffer(""));
    public static final String SERVLET_NAME_TAG =
            decodeString(toCharBuffer(""));
    public static final String SERVLET_CLASS_TAG =
            decodeString(toCharBuffer(""));
    public static final String INIT_PARAM_TAG =
            decodeString(toCharBuffer(""));
    public static final String PARAM_NAME_TAG =
            decodeString(toCharBuffer(""));
    public static final String PARAM_VALUE_TAG =
            decodeString(toCharBuffer(""));
    private HashMap m_hmElements;
    private static final String messages[];

    static {
        // The four console messages used by the constructor and by main, decoded once.
        String temp[] = new String[4];
        temp[0] = decodeString(toCharBuffer(""));
        temp[1] = decodeString(toCharBuffer(""));
        temp[2] = decodeString(toCharBuffer(""));
        temp[3] = decodeString(toCharBuffer(""));
        messages = temp;
    }

    private static char[] toCharBuffer(String s) {
        char chars[] = s.toCharArray();
        // A one-character literal is first XORed with a fixed value, then XORed again by position
        // in decodeString.
        if (chars.length == 1) {
            chars[0] ^= 109;
        }
        return chars;
    }

    // XOR-decodes an obfuscated string literal
    private static String decodeString(char chars[]) {
        // Rewrites the array in place, XORing each char with one of five key chars chosen by index
        // % 5 (index 12 uses slot 2), and returns the interned string.
        int length = chars.length;
        char buffer[] = chars;
        for (int i = 0; (length = length) > i; i++) {
            char c;
            switch (i % 5) {
                case 0: // '\0'
                    c = ',';
                    break;

                case 1: // '\001'
                    c = '\b';
                    break;

                case 2: // '\002'
                    c = 'p';
                    break;

                case 3: // '\003'
                    c = ':';
                    break;

                case 4: // '\004'
                default:
                    c = 'm';
                    break;
            }
            buffer[i] = (char) (buffer[i] ^ c);
        }

        return (new String(buffer)).intern();
    }

}
