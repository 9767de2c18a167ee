/*
 * Parses a storage-servlet request into the fields of one blob operation: method, blob type, file
 * status, size, custom file ID, mode, browser, file name, page, session data and storage ID. The
 * constructor first finds the method, from the first path-info token or from a request parameter
 * that may arrive encrypted through URLCryptorFactory. It then hands off to setPutUrl for the put
 * method and to setGetUrl for every other method. Both of those finish with setCustomFileID, which
 * derives the numeric file ID and the extra properties from the custom file ID. The static helpers
 * decode, getPrimaryProperty and getAdditionalProperties also work without an instance.
 */
package alrarix.storage.servlet;

import alrarix.common.util.HttpUtils;
import alrarix.common.util.StringUtil;
import alrarix.storage.StorageObject;
import alrarix.storage.server.BlobIDCrypt.ICryptor;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class StorageURL {

    
    /**
     * if set, decode() uses parseName instead of URLDecoder
     */
    public static final boolean s_UseURLDecodeUtil = Boolean.getBoolean(
            unmaskString(toKeyedChars("")));

	protected String m_szBLOBType = "";
	protected String m_szFileStatus = "";
	/**
	 * Stays -1 unless setCustomFileID finds a non-empty primary part in the custom file ID.
	 */
	protected long m_lFileID = -1;
	/**
	 * Stays 0 unless a non-empty size token or parameter is parsed.
	 */
	protected long m_lFileSize = 0;
	protected String m_szCustomFileID = "";
	protected String m_szMode = "";
	protected String m_szBrowser = "";
	protected String m_szFileName = "";
	protected String m_szPage = "";
	protected String m_szMethod = "";
    /**
     * Remains null until setCustomFileID runs; after that call it is always a Properties object,
     * possibly empty.
     */
    protected Properties m_props = null; 
    protected String m_szSessionID = "";
    protected String m_szContextName = "";
    protected String m_szJSessionID = "";
    
    /**
     * Stays 0 unless a non-empty storage-ID parameter is present; only the parameter paths of
     * setPutUrl and setParameter set it.
     */
    protected int m_nStorageID = 0;
    protected String m_szModeAppend = "";
    
    /**
     * Starts from a string-table entry; setParameter overwrites it and leaves null when the
     * parameter is absent.
     */
    protected String m_szNoWebView = stringTable[4];
	
    /**
	 * constructor
	 */
	protected StorageURL() {
    }
	
	/**
	 * set URL information from HttpServletRequest
	 * @param req
	 * @throws ServletException
	 */
	public StorageURL(HttpServletRequest req) throws ServletException {
	    // A null request leaves every field at its initial value, which gives main a blank
	    // instance to fill by hand.
	    if (req == null) {
			return;
		}
	    
        String szPathInfo = req.getPathInfo();
        req.getQueryString();
        req.getRequestURI();
        
        // Without path info the method must come from the query parameters, either from inside an
        // encrypted parameter or as a plain parameter.
        if (szPathInfo == null) {   
            // Parameter Way
            String szQryString = req.getParameter(stringTable[7]);
            
            // The encrypted form is used only when URL encryption is switched on and the parameter
            // named by stringTable[7] is non-empty; otherwise the plain method parameter is read.
            if (URLCryptorFactory.getURLCryptUse() && 
                szQryString != null && 
                (szQryString.length() > 0)) {
                ICryptor cryptor = URLCryptorFactory.getURLCryptor(); 
                
                String[] methodArray = null;
                
                String strDecrypt = "";
                
                try {
                    strDecrypt = cryptor.decValue(szQryString); 
                } catch (Exception e) {
                    // Any decryption failure becomes a ServletException whose message includes the
                    // raw, still-encrypted value.
                    throw new ServletException(stringTable[3] + szQryString + stringTable[2]);
                }
                
                Hashtable<String, String[]> qry_params = HttpUtils.parseQueryString(strDecrypt);
                
                methodArray = qry_params.get(StorageObject.URLPARAM_METHOD);
                // A missing method key yields null here, which the check below turns into a
                // ServletException.
                m_szMethod  = (methodArray != null && methodArray.length > 0 ) ? methodArray[0] : null;
            } else {
                m_szMethod = req.getParameter(StorageObject.URLPARAM_METHOD);
            }
            
        } else {
            // PathInfo Way
            StringTokenizer st = new StringTokenizer(szPathInfo, "", false);
            // In the path form the first token is always the method; nextToken throws
            // NoSuchElementException on an empty path.
            m_szMethod = st.nextToken();
        }
        
        if(m_szMethod == null)
        {
            throw new ServletException(stringTable[6] + StorageObject.URLPARAM_METHOD + stringTable[5]);
        }
        
        // Only the exact put method goes to setPutUrl; every other value, including unknown ones,
        // goes to setGetUrl, which rejects unknown methods in the path form.
        if (m_szMethod.equals(StorageObject.BLOB_SERVLET_PUT_METHOD)) {
            setPutUrl(req);
        } else {
            setGetUrl(req);
        }
	}

	
	/**
	 * get method
	 */
	public String getMethod() { return m_szMethod; }
	
	/**
	 * get page
	 */
	public String getPage() { return m_szPage; }

 
	
	/**
	 * get file size
	 */
	public long getFileSize() { return m_lFileSize; }

	/**
	 * get file ID
	 */
	public long getFileID() {
        return m_lFileID;
    }
	
	/**
	 * get blob type
	 */
	public String getBLOBType() { return m_szBLOBType; }
	
	/**
	 * get file name
	 */
	public String getFileName() { return m_szFileName; }

	/**
	 * get mode
	 */
	public String getMode() { return m_szMode; }
	
	/**
	 * get browser
	 */
	public String getBrowser() { return m_szBrowser; }
	
	/**
	 * get additional properties
	 */
	public Properties getAdditionalProperties() { return m_props; } 

	/**
	 * get blob file status
	 */
	public String getFileStatus() { return m_szFileStatus; }

	/**
	 * @param fileStatus The fileStatus to set.
	 */
	public void setFileStatus(String fileStatus) {
		m_szFileStatus = fileStatus;
	}
    
    
    /**
     * @return Returns the storageID.
     */
    public int getStorageID() {
        return m_nStorageID;
    }
    
    /**
     * @return Returns the sessionID.
     */
    public String getSessionID() {
        return m_szSessionID;
    }
    
    /**
	 * @return Returns the context name.
	 */
	public String getContextName() {
		return m_szContextName;
	}
    
    public String getJSessionID() {
        return m_szJSessionID;
    }
    
    public String getModeAppend() {
        return m_szModeAppend;
    }
    
    public String getNoWebView(){
        return m_szNoWebView;
    }

    /**
	 * setup (get) properties from HttpServletRequest for get operation 
	 * @param req for reading properties
	 * @throws ServletException
	 */
	protected void setGetUrl(HttpServletRequest req) throws ServletException {
		String strValue = null;
		String szPathInfo = req.getPathInfo();
		
		// setParameter returns false when decryption fails; that result is not checked, so the
		// fields then keep their earlier values.
		if(szPathInfo == null) 
		{	// reading query string way
		    setParameter(req);
		}
		else 	
		{ 
			// example: method/blob_type/file_status/file_size/cust_file_id/mode/browser/file_name
			StringTokenizer st = new StringTokenizer(szPathInfo, "", false);
		    // The method is read again from the same first token the constructor used, so the
		    // token order stays in step with the layout comment above.
		    m_szMethod = st.nextToken();
		    // The four listed methods use the full layout, including status and size; any other
		    // method must be GET_METHOD1 or the request is rejected.
		    if (!m_szMethod.equals(StorageObject.BLOB_SERVLET_GET_METHOD)
		    	&& !m_szMethod.equals(StorageObject.BLOB_SERVLET_COPY_METHOD)
		        && !m_szMethod.equals(StorageObject.BLOB_SERVLET_CHANGE_STATUS_METHOD)
		        && !m_szMethod.equals(StorageObject.BLOB_SERVLET_GET_SYSTEM_FILE_METHOD)) {

                if (!m_szMethod.equals(StorageObject.BLOB_SERVLET_GET_METHOD1)) {
                    throw new ServletException(stringTable[0]);
                }
                
                  // The GET_METHOD1 layout has no status or size tokens; missing required tokens
                  // make nextToken throw NoSuchElementException, not ServletException.
                  m_szBLOBType = st.nextToken();
                    m_szCustomFileID = st.nextToken();
                    m_szMode = st.nextToken();
                    m_szBrowser = st.nextToken();
                    
                    if(st.hasMoreTokens()) 
                    { 
                    	m_szFileName = decode(st.nextToken()); 
                    }
                    
                    // set when the session marker is found; the remaining tokens are then ignored
                    boolean isSessionMarker = false;
                    if(st.hasMoreTokens())
        			{
                        strValue = st.nextToken();

                        // If the token after the file name matches stringTable[1] (ignoring case),
                        // it is stored as the session ID and the tokens after it are ignored.
                        // Otherwise that token is skipped and the next one becomes the page, e.g.
                        // name/X/P/S/C/J gives page P, session S, context C and JSession J.
                        if(stringTable[1].equalsIgnoreCase(strValue))
                        {
                            isSessionMarker = true;
                            m_szSessionID = strValue;
                        }
                        else
                        {
                            // Throws NoSuchElementException when the non-marker token is the last
                            // one.
                            m_szPage = st.nextToken(); 
                        }
                    }
                    
                    // These three optional tokens are read in a fixed order, so a path that stops
                    // early leaves the later fields at their earlier values.
                    if(st.hasMoreTokens() && !isSessionMarker) { m_szSessionID = st.nextToken(); }
                    if(st.hasMoreTokens() && !isSessionMarker) { m_szContextName = st.nextToken(); }
                    if(st.hasMoreTokens() && !isSessionMarker) { m_szJSessionID = st.nextToken(); }
                    
		    } else {
                // In the full layout the blob type and file status come before the size; all three
                // are required.
                m_szBLOBType = st.nextToken();
                m_szFileStatus = st.nextToken();

                    strValue = st.nextToken();
                    // An empty size token keeps the size at 0; a non-numeric one throws
                    // NumberFormatException.
                    if (strValue != null && strValue.length() > 0) {
                        m_lFileSize = Long.parseLong(strValue);
                    }
		                
                    m_szCustomFileID = st.nextToken();
                    m_szMode = st.nextToken();
                    m_szBrowser = st.nextToken();
                    
                    if(st.hasMoreTokens()) {m_szFileName = decode(st.nextToken()); }
			
                    boolean isSessionMarker = false;
    		        if(st.hasMoreTokens())
    		        {
                        strValue = st.nextToken();
                        
                        // Same marker rule as the GET_METHOD1 branch: a match ends parsing, and
                        // any other token is skipped before the page is read.
                        if(stringTable[1].equalsIgnoreCase(strValue))
                        {
                            isSessionMarker = true;
                            m_szSessionID = strValue;
                        }
                        else
                        {
                            m_szPage = st.nextToken();
                        }
                    }
                    
                    if(st.hasMoreTokens() && !isSessionMarker)
                       m_szSessionID = st.nextToken(); 
                    if(st.hasMoreTokens() && !isSessionMarker) {m_szContextName = st.nextToken(); }
                    
                    if(st.hasMoreTokens() && !isSessionMarker) { m_szJSessionID = st.nextToken(); }
		        }
		    }
		
		      // For the system-file method the blob type is always forced to TYPE_SYSTEM, whatever
		      // the path or parameters held; this runs in both the path and parameter forms.
		      if(m_szMethod.equals(StorageObject.BLOB_SERVLET_GET_SYSTEM_FILE_METHOD))
		      {
		          m_szBLOBType = StorageObject.getType(StorageObject.TYPE_SYSTEM); 
		      }
		  
		  // parse the file ID and the additional properties
		  setCustomFileID();
	}
	
	/**
	 * setup properties from HttpServletRequest for put operation 
	 * @param req for reading properties
	 * @throws ServletException
	 */
	private void setPutUrl(HttpServletRequest req) throws ServletException {
		String szPathInfo = req.getPathInfo();
		
		if(szPathInfo == null)
		{	// reading query string way
		    // The put parameters are read as plain request parameters; the encrypted-parameter
		    // route in setParameter is not used here.
		    m_szBLOBType = req.getParameter(StorageObject.URLPARAM_BLOBTYPE);
			m_szFileStatus = req.getParameter(StorageObject.URLPARAM_FILESTATUS);
			m_szFileName = req.getParameter(StorageObject.URLPARAM_FILENAME);
		    m_szCustomFileID = req.getParameter(StorageObject.URLPARAM_FILEID);
        
            m_szSessionID = req.getParameter(StorageObject.URLPARAM_SESSIONID);
            m_szContextName = req.getParameter(StorageObject.URLPARAM_CONTEXT_NAME);
            m_szJSessionID = req.getParameter(StorageObject.URLPARAM_JSESSIONID);
            
		    m_szModeAppend = req.getParameter(StorageObject.URLPARAM_MODE_APPEND);
		    
		    String szStorageID = req.getParameter(StorageObject.URLPARAM_STORAGEID);
		    if (szStorageID != null && (szStorageID.length() > 0)) {
		        // A non-numeric storage ID throws NumberFormatException out of the constructor.
		        m_nStorageID = Integer.parseInt(szStorageID);
		    }
		    
		} 
		else 
		{
			StringTokenizer st = new StringTokenizer(szPathInfo, "", false);
			// Skips the method token, which the constructor has already read.
			st.nextToken();
			// Every put path token after the method is optional, in the order type, status, custom
			// ID, session, context, JSession; fields for missing tokens keep their initial values.
			if(st.hasMoreTokens()) { m_szBLOBType = st.nextToken(); }
			if(st.hasMoreTokens()) { m_szFileStatus = st.nextToken(); }
			if(st.hasMoreTokens()) { m_szCustomFileID = st.nextToken(); }
			
			if(st.hasMoreTokens()) 	
			{ 
				m_szSessionID = st.nextToken();						
			}

			if(st.hasMoreTokens()) 
			{ 			
				m_szContextName = st.nextToken();
			}			
            if (st.hasMoreTokens()) {
                m_szJSessionID = st.nextToken();
            }
		}
		
		// parse the file ID and the additional properties
		setCustomFileID();
	}

    /**
     * set file ID and additional properties from the custom file ID
     */
    public void setCustomFileID() {
        
        // Only the part before the first separator holds the file ID; the rest holds key/value
        // properties that getAdditionalProperties reads.
        String strFileId = getPrimaryProperty(m_szCustomFileID);
        if (strFileId != null && strFileId.length() > 0) {  
            
            // The suffix and the tag prefix tested here are stripped so that only the digits reach
            // parseLong.
            if (strFileId.endsWith("")) {
                strFileId = strFileId.substring(0, strFileId.length() - 1);
            }
            
            if (strFileId.startsWith(StorageObject.TAG_FILE_ID + "")) {
                strFileId = strFileId.substring(strFileId.indexOf("") + 1);
            }
            
            // A primary part that is still not numeric throws NumberFormatException, and m_props
            // is then not updated.
            m_lFileID = Long.parseLong(strFileId);
        }
        
        // The properties are recomputed from the whole custom ID even when the file ID was empty,
        // so m_props is non-null after this call.
        m_props = getAdditionalProperties(m_szCustomFileID);
    }
	
	/**
	 * get additional properties in the file_id parameter 
	 * @return properties, empty if there are none
	 */
	public static Properties getAdditionalProperties(String strCustomFileID) {
	
	    // A new Properties is returned on each call, so callers can change it freely; null or
	    // empty input gives an empty one.
	    Properties props = new Properties();
		
	    if((strCustomFileID == null) || (strCustomFileID.length() == 0))
	    { 
	        return props; 
	    }
	    
	    // URL file separators are turned into the platform File.separator before percent-decoding,
	    // so the decoded values use local path separators.
	    strCustomFileID = decode(StringUtil.replace(strCustomFileID, StorageObject.URL_FILE_SEPARATOR, File.separator));
	    
		String[] tokens = StringUtil.getTokenizedStringsWithDelimiter(strCustomFileID, ""); 
		
		for(int i = 0; tokens != null && i < tokens.length; i++)
		{
			// Tokens without the key/value delimiter are skipped. The split is at the first
			// delimiter, so a value may itself contain it. A repeated key keeps its last value.
			int idx = tokens[i].indexOf("");
			if(idx == -1) { continue; }
			props.setProperty(tokens[i].substring(0, idx), tokens[i].substring(idx+1));
		}
		
		return props; 
	}
	
	/**
	 * get the part before the first separator 
	 */
	public static String getPrimaryProperty(String str) {
	    // Null passes through as null; setCustomFileID treats that like an empty file ID.
	    if (str == null) {
	        return null;
	    }
	    
	    int idx = str.indexOf("");
		
		// With no separator the whole string is the primary part.
		if(idx != -1) { return str.substring(0, idx); }
		
		return str;
	}
	
	/**
	 * decode url 
	 */
	public static String decode(String str) {
	    
	    // The flag comes from a system property read once at class load, so it cannot be changed
	    // while the program runs.
	    if (s_UseURLDecodeUtil) {
	        return parseName(str, new StringBuffer());
	    }
	    
		try {
			// On any failure, such as a malformed escape like "%zz", the stack trace is printed
			// and the input is returned undecoded rather than thrown.
			return URLDecoder.decode(str, stringTable[8]);
		} catch(Exception e) {
			e.printStackTrace(); 
			return str;
		}
	}
	
	private static String parseName(String s, StringBuffer sb) {
        // The caller's buffer is cleared and reused, so its earlier contents are lost.
        sb.setLength(0);

        for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            
            switch(c) {
                // '+' becomes a space, as in form encoding.
                case '+':
                    sb.append(' ');
                    break;
                    
                case '%':
                    try {
                        // Two characters must follow the '%', e.g. "%41" appends (char)0x41 and
                        // skips both digits. Each escape becomes one char, so a multi-byte
                        // sequence such as "%C3%A9" becomes two separate chars.
                        if (i < s.length() - 2) {
                            sb.append((char)Integer.parseInt(s.substring(i + 1, i + 3), 16));
                            
                            i += 2;
                        } else {
                            // A '%' in the last two positions appends this fallback text; the
                            // characters after it are still copied by the next loop passes.
                            sb.append("");
                        }
                    } catch(NumberFormatException e) {
                        // Non-hex digits append the fallback text without advancing i, so the two
                        // characters after '%' are then copied literally.
                        sb.append("");
                    }
                    
                    break;
                    
                default:
                    sb.append(c);
            }
        }

        return sb.toString();
    }
	
	/**
	 * set properties from query string
	 */
	public boolean setParameter(HttpServletRequest req) {
	    String szStorageID = null;
	    String szFileSize = null;
        
        // The encrypted form holds every parameter in one value named by stringTable[7]; it is
        // decrypted and then parsed like an ordinary query string.
        String strQryString = req.getParameter(stringTable[7]);
        if(URLCryptorFactory.getURLCryptUse() && 
            strQryString != null && (strQryString.length() > 0)) 
        {
            String strDecrypt = "";
            
            ICryptor cryptor = URLCryptorFactory.getURLCryptor(); 
            
            try {
                strDecrypt = cryptor.decValue(strQryString);
            } catch (Exception e){
                e.printStackTrace();
                // Returns false with no fields changed, so values from earlier steps remain.
                return false;
            }
            
            Hashtable<String, String[]> qry_params = HttpUtils.parseQueryString(strDecrypt);
            
            String[] strArray = null;
            
            strArray = qry_params.get(StorageObject.URLPARAM_BLOBTYPE);
            // Each field takes the first value of its key, or null when the key is missing; absent
            // keys therefore overwrite the initial values with null.
            m_szBLOBType  = (strArray != null && strArray.length > 0 ) ? strArray[0] : null;

            strArray = qry_params.get(StorageObject.URLPARAM_FILESTATUS);
            m_szFileStatus = (strArray != null && strArray.length > 0 ) ? strArray[0] : null;
            
            strArray = qry_params.get(StorageObject.URLPARAM_FILESIZE);   
            szFileSize = (strArray != null && strArray.length > 0 ) ? strArray[0] : null;
            
            strArray = qry_params.get(StorageObject.URLPARAM_FILEID);
            m_szCustomFileID = (strArray != null && strArray.length > 0 ) ? strArray[0] : null;
            
            strArray = qry_params.get(StorageObject.URLPARAM_MODE);
            m_szMode = (strArray != null && strArray.length > 0 ) ? strArray[0] : null;
            
            strArray = qry_params.get(StorageObject.URLPARAM_BROWSER);
            m_szBrowser = (strArray != null && strArray.length > 0 ) ? strArray[0] : null;
            
            strArray = qry_params.get(StorageObject.URLPARAM_FILENAME);
            m_szFileName  = (strArray != null && strArray.length > 0 ) ? strArray[0] : null;
            
            strArray = qry_params.get(StorageObject.URLPARAM_PAGE);
            m_szPage  = (strArray != null && strArray.length > 0 ) ? strArray[0] : null;
            
            strArray = qry_params.get(StorageObject.URLPARAM_SESSIONID);
            m_szSessionID  = (strArray != null && strArray.length > 0 ) ? strArray[0] : null;
            
            strArray = qry_params.get(StorageObject.URLPARAM_CONTEXT_NAME);
            m_szContextName  = (strArray != null && strArray.length > 0 ) ? strArray[0] : null;
            
            strArray = qry_params.get(StorageObject.URLPARAM_JSESSIONID);
            m_szJSessionID  = (strArray != null && strArray.length > 0 ) ? strArray[0] : null;
            
            strArray = qry_params.get(StorageObject.URLPARAM_STORAGEID);
            szStorageID  = (strArray != null && strArray.length > 0 ) ? strArray[0] : null;
            
            strArray = qry_params.get(StorageObject.URLPARAM_NOWEBVIEW);
            m_szNoWebView  = (strArray != null && strArray.length > 0 ) ? strArray[0] : null;
        } else {
            // The plain form reads the same keys directly from the request; getParameter likewise
            // yields null for a missing key.
            m_szBLOBType = req.getParameter(StorageObject.URLPARAM_BLOBTYPE);
            
            m_szFileStatus = req.getParameter(StorageObject.URLPARAM_FILESTATUS);
            szFileSize = req.getParameter(StorageObject.URLPARAM_FILESIZE);
            m_szCustomFileID = req.getParameter(StorageObject.URLPARAM_FILEID);
            m_szMode = req.getParameter(StorageObject.URLPARAM_MODE);	// client type mode
	        m_szBrowser = req.getParameter(StorageObject.URLPARAM_BROWSER);
	        m_szFileName = req.getParameter(StorageObject.URLPARAM_FILENAME);
		      
		    m_szPage = req.getParameter(StorageObject.URLPARAM_PAGE);
		    
		    m_szSessionID = req.getParameter(StorageObject.URLPARAM_SESSIONID);
            m_szContextName = req.getParameter(StorageObject.URLPARAM_CONTEXT_NAME);
            m_szJSessionID = req.getParameter(StorageObject.URLPARAM_JSESSIONID);
            
            szStorageID = req.getParameter(StorageObject.URLPARAM_STORAGEID);
            
            m_szNoWebView = req.getParameter(StorageObject.URLPARAM_NOWEBVIEW);
        }
        
		// Size and storage ID are parsed once, after either branch; empty values keep 0, and
		// non-numeric ones throw NumberFormatException.
		if (szFileSize != null && szFileSize.length() > 0) {
	        m_lFileSize = Long.parseLong(szFileSize);
	    }
		
		if (szStorageID != null && szStorageID.length() > 0) {
		    m_nStorageID = Integer.parseInt(szStorageID);
		}
		
		return true;
	}
		
	/**
	 * for Test
	 */
	public static void main(String[] args) throws Exception {
	    
	    // Prints the results of sample encode and decode calls using URLDecoder, URLEncoder and
	    // this class's decode.
	    System.out.println(stringTable[14] + URLDecoder.decode(stringTable[22]));
	    System.out.println(stringTable[13] + URLEncoder.encode(stringTable[10]));
	    System.out.println(stringTable[14] + URLDecoder.decode(stringTable[20], stringTable[8]));
	    System.out.println(stringTable[14] + decode(stringTable[20]));
        
        // A null request returns early, giving a blank instance whose custom ID is then set
        // directly to exercise setCustomFileID.
        StorageURL url = new StorageURL(null);
        
        url.m_szCustomFileID = stringTable[21];
        
        url.setCustomFileID();  
        
        System.out.println(stringTable[17] + url.m_lFileID);
        
        System.out.println(stringTable[11] + decode(stringTable[19]));
        
        StorageObject fileModel = new StorageObject();
        fileModel.setID(12345L);
        fileModel.addFileHeaderItem(stringTable[9], stringTable[16]);
        
        // Builds a custom URL from an object with ID 12345 and one header item, then feeds it back
        // through getAdditionalProperties.
        String strCustomURL = fileModel.getCustomURL(stringTable[15], 80, stringTable[12], true, null, stringTable[18], fileModel.getFileHeader());
        System.out.println(strCustomURL);
        
        System.out.println(getAdditionalProperties(strCustomURL));
	}
	
	private static char[] toKeyedChars(String s) {
	    // Works on a copy of the string's chars; only a one-char string has its single char
	    // changed, by XOR with 0x78.
	    char[] keyed = s.toCharArray();
	    
	    if (keyed.length == 1) {
	        keyed[0] ^= 0x78;
	    }
	    
	    return keyed;
	}
	
	private static String unmaskString(char[] data) {
        final char[] masked = data;
        final int len = masked.length;
        
        // XORs each char in place with a key that repeats every five positions, e.g. index 7 uses
        // the third key value since 7 % 5 is 2. The result is interned.
        for (int i = 0; i < len ; i++) {
            char theLetter = masked[i];
            char decodeCh = 0;
            switch(i % 5) {
                case 0: decodeCh = 0x46; break;
                case 1: decodeCh = 0x2E; break;
                case 2: decodeCh = 0x6D; break;
                case 3: decodeCh = 0x55; break;
                default: decodeCh = 0x78; break;
            }
            
            masked[i] = (char)(theLetter ^ decodeCh);
        }
        return new String(masked).intern();
    }
	
	/**
	 * Entries are looked up by position across the class, for parameter names, messages and the
	 * charset, so reordering or removing one changes what those lookups return. The table is built
	 * at class load.
	 */
	private static final String[] stringTable = {
    unmaskString(toKeyedChars("")),     //0
    unmaskString(toKeyedChars("")),     //1
    unmaskString(toKeyedChars("")),     //2
    unmaskString(toKeyedChars("")),     //3
    unmaskString(toKeyedChars("")),     //4
    unmaskString(toKeyedChars("")),     //5
    unmaskString(toKeyedChars("")),     //6
    unmaskString(toKeyedChars("")),     //7
    unmaskString(toKeyedChars("")),     //8
    unmaskString(toKeyedChars("")),     //9
    unmaskString(toKeyedChars("")),     //10
    unmaskString(toKeyedChars("")),     //11
    unmaskString(toKeyedChars("")),     //12
    unmaskString(toKeyedChars("")),     //13
    unmaskString(toKeyedChars("")),     //14
    unmaskString(toKeyedChars("")),     //15
    unmaskString(toKeyedChars("")),     //16
    unmaskString(toKeyedChars("")),     //17
    unmaskString(toKeyedChars("")),     //18
    unmaskString(toKeyedChars("")),     //19
    unmaskString(toKeyedChars("")),     //20
    unmaskString(toKeyedChars("")),     //21
    unmaskString(toKeyedChars(""))      //22
	};
}
