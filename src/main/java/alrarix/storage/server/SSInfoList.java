/*
 * Keeps one shared list of storage server descriptors plus a routing table from address fragments
 * to descriptors. load must run first: it parses the main XML file, and optionally a second one,
 * through StorageConfigHandler into a map whose values become the array read by get, getCount and
 * getSSInformations. addRoutingInfo alone fills the table that getByIP scans.
 */
package alrarix.storage.server;

import alrarix.common.util.IOUtils;
import alrarix.common.util.Utils;
import alrarix.storage.SSInfo;
import alrarix.storage.StorageMsgID;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SSInfoList
{
	/**
	 * Must stay declared before s_Obj: constructing s_Obj runs the logger initializer, which reads
	 * this field and would otherwise see null.
	 */
	public static final String s_LoggerName = System.getProperty(xorToString(xorChars("")), xorToString(xorChars("")));

    private static final SSInfoList s_Obj = new SSInfoList();

    public static SSInfoList getInstance(){return s_Obj;}
    private SSInfo[] m_SSInfo = new SSInfo[0];
    private String m_szRoutingPolicy;
    private Logger logger = LoggerFactory.getLogger(s_LoggerName);

    private HashMap m_hmRouting = new HashMap();

    private static final String[] strings = {
			xorToString(xorChars("")),
			xorToString(xorChars("")),
			xorToString(xorChars("")),
			xorToString(xorChars("")),
			xorToString(xorChars("")),
			xorToString(xorChars("")),
			xorToString(xorChars("")),
			xorToString(xorChars("")),
			xorToString(xorChars("")),
			xorToString(xorChars("")),
			xorToString(xorChars("")),
			xorToString(xorChars("")),
            xorToString(xorChars("")),
			xorToString(xorChars("")),
			xorToString(xorChars("")),
			xorToString(xorChars("")),
			xorToString(xorChars("")),
			xorToString(xorChars("")),
    };

	public void load()
	{
		String szFilePath = System.getProperty(strings[4], strings[10]);
		String szAdditionalFilePath = System.getProperty(strings[5], null);
		InputStream fileInput = null;
		try {
			fileInput = IOUtils.getInputStream(szFilePath);
		}
		catch(FileNotFoundException fe) {
			logger.fatal(strings[3] + szFilePath + strings[7] + strings[12]);
			// Returns without exiting, so the list keeps its previous contents, which are empty on
			// a first call.
			return;
		}

		try {
			long start = System.currentTimeMillis();

			SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
			XMLReader xmlReader = saxParser.getXMLReader();
			// external entities are not resolved in the configuration files
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			HashMap hmKey = new HashMap();

			xmlReader.setContentHandler(new StorageConfigHandler(hmKey));
			xmlReader.parse(new InputSource(fileInput));

			// Reuses the same reader and handler, so these entries join the main file's entries in
			// one map; a missing second file is only logged.
			if(szAdditionalFilePath != null) {
				try {
					InputStream input = IOUtils.getInputStream(szAdditionalFilePath);
					xmlReader.parse(new InputSource(input));
				}
				catch(FileNotFoundException fe) {
					logger.warn(strings[11] + szAdditionalFilePath + strings[7], fe);
				}
			}

			long end = System.currentTimeMillis();
			logger.debug(strings[6] + (end - start) + strings[1]);
			logger.debug(strings[2]);

			// No servers from either file ends the JVM with status -1.
			if (hmKey.size() == 0) {
				System.err.println(StorageMsgID.getMsg(StorageMsgID.NO_SERVER_LIST));
				System.exit(-1);
			}

			this.m_SSInfo = (SSInfo[])Utils.toArray(hmKey.values());
		} catch(Exception e) {
			// Any other failure while parsing is fatal and exits the JVM.
			logger.fatal(strings[9] + szFilePath + strings[0]);
			logger.fatal(strings[8], e);
			System.exit(-1);
		}
	}

	/**
	 * Returns the first descriptor with ID nID, or null, including before load fills the array.
	 */
	public SSInfo get(int nID)
	{
		int nSize = this.m_SSInfo.length;
		logger.debug(strings[14] + nSize);
        for (int i = 0; i < nSize; i++)
        {
			logger.debug(strings[13] + m_SSInfo[i]);
            if (m_SSInfo[i].getID() == nID)
                return m_SSInfo[i];
        }

        return null;
	}

	public void addRoutingInfo(String key, SSInfo ssInfo)
	{
		m_hmRouting.put(key, ssInfo);
	}

	public SSInfo getByIP(String ip)
	{
		Iterator it = m_hmRouting.entrySet().iterator();
		logger.debug(strings[15] + ip);
		while (it.hasNext())
		{
			Map.Entry entry = (Map.Entry)it.next();
			if (logger.isDebugEnabled()) logger.debug(strings[17] + (String) entry.getKey());
			if (ip.indexOf((String) entry.getKey()) != -1)
			{
				logger.debug(strings[16] + (String) entry.getKey());
				return (SSInfo) entry.getValue();
			}
		}
		return null;
	}

	public int getCount()
	{return m_SSInfo.length;}

	public SSInfo[] getSSInformations()
	{return this.m_SSInfo;}

	private SSInfoList()
	{}

    private static char[] xorChars(String str) {
		char[] chars = str.toCharArray();
		if(chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 84);
		}
		return chars;
	}

	/**
	 * XORs each char in place with one of five values chosen by index modulo 5 and returns the
	 * interned String; xorChars adds one more XOR only for one-character input.
	 */
	private static String xorToString(char[] chars) {
		for(int i = 0, size = chars.length; i < size; i++) {
			chars[i] = (char) (chars[i] ^ (i % 5 == 0 ? 110 : (i % 5 == 1 ? 126 : (i % 5 == 2 ? 78 : (i % 5 == 3 ? 57 : 84)))));
		}
		return new String(chars).intern();
	}
}
