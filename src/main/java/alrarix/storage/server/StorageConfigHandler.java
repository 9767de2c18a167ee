package alrarix.storage.server;

import alrarix.common.util.IOUtils;
import alrarix.storage.SSInfo;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class StorageConfigHandler extends DefaultHandler {
	
	// Tags for XML storage config file    
	private static final String tagHeader = xorDecodeString(toXorChars(""));
	private static final String tagServer = xorDecodeString(toXorChars(""));
	private static final String tagRouting = xorDecodeString(toXorChars(""));
	private static final String tagServlet = xorDecodeString(toXorChars(""));
	
	private static final String strings[] =
	{
		xorDecodeString(toXorChars("")),
		xorDecodeString(toXorChars("")),
		xorDecodeString(toXorChars("")),
		xorDecodeString(toXorChars("")),
		xorDecodeString(toXorChars("")),
		xorDecodeString(toXorChars("")),
		xorDecodeString(toXorChars("")),
		xorDecodeString(toXorChars("")),
		xorDecodeString(toXorChars("")),
		xorDecodeString(toXorChars("")),
		xorDecodeString(toXorChars("")),
		xorDecodeString(toXorChars(""))
	};
	
    // Value of a system property (with a default); used as the logger name
    public static final String configFileProperty = System.getProperty(xorDecodeString(toXorChars("")), xorDecodeString(toXorChars("")));
	
    // Logger for this handler
    private Logger logger;
    
    // Map to hold all SSInfo objects created
    private HashMap serverMap;
    
    // Most recently discovered SSInfo. Null indicates that no server element has been seen at this point.
    private SSInfo currentServer;
    
    // This value is filled in with the contents of a text element as they arrive
    private String textContent;
    
    
    /**
	 * Creates the handler.
	 * @param map Map to populate with SSInfo objects read from XML file.
	 */
    public StorageConfigHandler(HashMap map) {
		super();
		serverMap = map;
		logger = LoggerFactory.getLogger(configFileProperty);
	}


	/**
	 * Executes when the parser starts processing a document.
	 */
	public void startDocument () {
		logger.debug(strings[0]);
	}
	
	/**
	 * Executes when the parser ends processing a document.
	 */
	public void endDocument() {
		logger.debug(strings[11]);
	}
	
	/**
	 * Executes when the parser encounters an element; server, servlet and routing
	 * elements are recorded into the server map and the routing list.
	 */
	public void startElement (String namespaceURI, String localName, String qName, Attributes attr) {
		try {
			// Broadcast start of element to logger if appropriate
			if (logger.isDebugEnabled()) {
				logger.debug(strings[5] + qName);
				for (int i=0; i<attr.getLength(); i++) {
					logger.debug(strings[6] + attr.getQName(i) + strings[4] + attr.getValue(i));
				}
			}
        
			// Nothing is done for the header tag
			if (qName.equals(tagHeader)) {
			}
			
			// A server tag starts a new SSInfo and records its attributes.
			if (qName.equals(tagServer)) {
				currentServer = new SSInfo();
				currentServer.setID(getIntAttribute(attr, strings[3], 0));
				currentServer.setHostName(IOUtils.processPropertyVariables(System.getProperties(),
				    	getStringAttribute(attr, strings[7], strings[2])));
				currentServer.setHostPort(getIntAttribute(attr, strings[8], 6500));
				currentServer.m_bIsMaster = getBooleanAttribute(attr, strings[10], false);
				logger.info(strings[9] + currentServer.toString());
				// Add object describing current default instance to map
				serverMap.put(new Integer(currentServer.getID()), currentServer);
				return;
			}
			
			// A servlet tag sets the servlet port of the current server
			if (qName.equals(tagServlet)) {
				currentServer.setServletPort(getIntAttribute(attr, strings[8], 6501));	
			}
			
			// A routing tag registers the current server under the given routing value
			if (qName.equals(tagRouting)) {
				String routingKey = getStringAttribute(attr, strings[1], null);
				SSInfoList.getInstance().addRoutingInfo(routingKey, currentServer);
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}
	

	/**
	 * This method looks for a specific (case-sensitive) value in the specified attributes.
	 * If found, returns that value.  Otherwise, returns defaultValue.
	 * @param attr Attributes from which to retrieve value (null is illegal).
	 * @param attrName Name of desired attribute (null is illegal).
	 * @param defaultValue Value to return if attribute is missing (null is allowable).
	 * @return Desired attribute's value or defaultValue
	 */
	private String getStringAttribute (Attributes attr, String attrName, String defaultValue) {
		String value = attr.getValue(attrName);
		return value != null ? value : defaultValue;
	}
	
	
	/**
	 * This method looks for a specific (case-sensitive) integer value in the specified attributes.
	 * If found, returns that value.  Otherwise, returns defaultValue.
	 * @param attr Attributes from which to retrieve value (null is illegal).
	 * @param attrName Name of desired attribute (null is illegal).
	 * @param defaultValue Value to return if attribute is missing.
	 * @return Desired attribute's value or defaultValue
	 */
	private int getIntAttribute (Attributes attr, String attrName, int defaultValue) {
		String value = attr.getValue(attrName);
		return value != null ? Integer.parseInt(value) : defaultValue;
	}
	
	
	/**
	 * This method looks for a specific (case-sensitive) boolean value in the specified attributes.
	 * If found, returns that value.  Otherwise, returns defaultValue.
	 * @param attr Attributes from which to retrieve value (null is illegal).
	 * @param attrName Name of desired attribute (null is illegal).
	 * @param defaultValue Value to return if attribute is missing.
	 * @return Desired attribute's value or defaultValue
	 */
	private boolean getBooleanAttribute (Attributes attr, String attrName, boolean defaultValue) {
		String value = attr.getValue(attrName);
		return value != null ? Boolean.valueOf(value).booleanValue() : defaultValue;
	}
	
	
	/**
	 * Convenience routine tells caller if argument is neither null nor of length 0.
	 * @return False if value is null or "", otherwise true.
	 */
	private  boolean isNonEmpty (String value) {
		return (value == null || value.equals("")) ? false : true;
	}
	
 	/**
	 * Executes when the parser encounters the end of an element.
	 */
	public void endElement (String namespaceURI, String localName, String qName) {
	}
	
	
	public void characters(char[] ch, int start, int length) {
		if (textContent == null) {
			textContent = new String(ch, start, length);
		} else {
			textContent += new String(ch, start, length);
		}
	}
	
		
	public void error(SAXParseException e) throws SAXException {
		logger.error(e);
		throw e;
	}
	
	
	public void fatalError(SAXParseException e) throws SAXException {
		logger.fatal(e);
		throw e;
	}
	
	
	public void warning(SAXParseException e) throws SAXException {
		logger.warn(e);
		throw e;
	}
	
    private static char[] toXorChars(String s){
        char[] chrs =  s.toCharArray();

        if(chrs.length == 1){
            chrs[0] ^= 0x15;
        }
        return chrs;
    }
    private static String xorDecodeString(char[] encoded){
            char[] decoded = encoded;
            for(int i = 0, n = (decoded=encoded).length; i < n; i++){
               switch(i%5){
                 case 0:
                   decoded[i] = (char)(encoded[i]^80);
                   break;
                case 1:
                   decoded[i] = (char)(encoded[i]^84);
                   break;
                case 2:
                   decoded[i] = (char)(encoded[i]^85);
                   break;
                case 3:
                   decoded[i] = (char)(encoded[i]^28);
                   break;
                default:
                   decoded[i] = (char)(encoded[i]^21);
               }
            }
            return (new String(decoded)).intern();
        }
}
