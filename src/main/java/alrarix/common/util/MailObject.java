/*
 * Collects the parts of an e-mail message so they can be filled in step by step and read back
 * later: sender, subject, body, TO/CC/BCC lists, attachments keyed by path, and mail properties.
 * Addresses arrive as MailAddress values and become InternetAddress objects whose display name is
 * encoded in CHARSET, which is fixed once when the class loads. The subject is MIME-encoded as it
 * is set, while the body is kept as given. Getters return recipients as an array per type and
 * attachments as an iterator sorted by key.
 */
package alrarix.common.util;

import java.io.Serializable;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class MailObject implements Serializable {
	private static final long	serialVersionUID = 10300l;
	/**
	 * Recipient type codes for addRecipient and getRecipient; any other value adds nothing and
	 * makes getRecipient return null.
	 */
	public final static int RecipientTypeTO = 1;
	public final static int RecipientTypeCC = 2;
	public final static int RecipientTypeBCC = 3;

	public static final String CHARSET;
	static {
		// Read once at class load from a system property, with a default when the property is
		// unset; fromXorChars builds both the property name and the default.
		CHARSET = System.getProperty(fromXorChars(toXorChars("")), 
				fromXorChars(toXorChars("")));
	}

	protected InternetAddress m_From;
	protected String m_szSubject = "";
	protected String m_szMessage = "";
	protected Vector m_vctTO = new Vector();
	protected Vector m_vctCC = new Vector();
	protected Vector m_vctBCC = new Vector();
	/**
	 * Maps each attachment key to its file name; Hashtable rejects nulls, so addFile with a null
	 * argument throws NullPointerException.
	 */
	protected Hashtable m_htFiles = new Hashtable();
	private Properties mailProps;
	private boolean htmlMessage = false;
	public static boolean validateEMailAddress(String szEMail)
		{
		if (szEMail == null || szEMail.length()==0 || szEMail.indexOf('@')==-1)
			return false;
		return true;
		}
	/**
	 * If the JVM does not support CHARSET, falls back to the bare address and drops the display
	 * name; an AddressException can then come from parsing that address.
	 */
	private InternetAddress toInternetAddress(MailAddress email) throws AddressException {
		try {
			return new InternetAddress(email.getEMail(),email.getName(),CHARSET);
		}catch(java.io.UnsupportedEncodingException e) {
			return new InternetAddress(email.getEMail());
		}
	}
	public void setFrom(MailAddress from) throws AddressException  {
		m_From = toInternetAddress(from);
	}

	public void setSubject(String szSubject)
		{
		// Stored already encoded, so getSubject returns the encoded form; an all-ASCII subject
		// comes back unchanged.
		m_szSubject = encodeText(szSubject, null);
		}
	public void setHTMLMessage(boolean flag)
	{
		htmlMessage = flag;
	}
	public void setMessage(String szMessage)
		{
		m_szMessage = szMessage;
		}
	public void addMessage(String szMessage)
		{
		// Appends with no separator; since the body starts as "", a first call acts like
		// setMessage.
		m_szMessage += szMessage;
		}
	/**
	 * encoding selects the MIME word style (B, Q, or null to let MimeUtility pick); if CHARSET is
	 * unsupported, the error is printed and the input is returned unencoded.
	 */
	public static String encodeText(String word, String encoding)
	{
		try {
			word = javax.mail.internet.MimeUtility.encodeText(word,CHARSET,encoding);
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return word;
	}
	public static String encodeText2(String word, String encoding)
	{
		try {
			word = javax.mail.internet.MimeUtility.encodeText(word,CHARSET,encoding);
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return word;
	}
	public void setMailProps(Properties mailProps)
		{
		this.mailProps= mailProps;
		}
	public void addRecipient(int typ,MailAddress to)
		{
		// A null address or an unknown typ adds nothing, and an address that fails conversion is
		// printed and dropped, so a list can end up shorter than the input.
		if (to == null) return;
		try {
			switch ( typ)
			{
				case RecipientTypeTO: m_vctTO.add(toInternetAddress(to)); break;
				case RecipientTypeCC: m_vctCC.add(toInternetAddress(to)); break;
				case RecipientTypeBCC: m_vctBCC.add(toInternetAddress(to)); break;
			}
		}catch(AddressException e) { e.printStackTrace(); }
		}
	public void addRecipients(int typ,MailAddress[] to)
		{
		if (to == null) return;
		for(int i=0;i<to.length;i++)
			addRecipient(typ,to[i]);
		}
	public void addFile(String szFile, String fileName)
		{
		m_htFiles.put(szFile, fileName);
		}
	public InternetAddress getFrom() 
		{
		return m_From;
		}
	public String getSubject()
		{
		return m_szSubject;
		}
	public String getMessage()
		{
		return m_szMessage;
		}
	public boolean IsHTMLMessage()
	{
		return htmlMessage;
	}
	public Properties getMailPros()
	{
		return mailProps;
	}
	public javax.mail.internet.InternetAddress[] getRecipient(int typ)
		{
		javax.mail.internet.InternetAddress[] toRecipients = null;
		switch ( typ)
		{
			case RecipientTypeTO: toRecipients = (javax.mail.internet.InternetAddress[])Utils.toArray(m_vctTO); break;
			case RecipientTypeCC: toRecipients = (javax.mail.internet.InternetAddress[])Utils.toArray(m_vctCC); break;
			case RecipientTypeBCC: toRecipients = (javax.mail.internet.InternetAddress[])Utils.toArray(m_vctBCC); break;
		}
		return toRecipients;
		}
	/**
	 * Copies the files into a TreeMap on each call, so entries come out in ascending key order and
	 * later addFile calls leave an iterator already returned unchanged. Each element is a
	 * Map.Entry from key to file name.
	 */
	public Iterator getFile()
		{
		SortedMap sortedMap = Collections.synchronizedSortedMap(new TreeMap(m_htFiles));
		Set set = sortedMap.entrySet();
		Iterator ie = set.iterator();
		return ie;
		}
	/**
	 * Prints labels[1], its form encoded in CHARSET and the decoded result, so the round trip can
	 * be checked by eye.
	 */
	public static void main(String[] argv) throws Exception 
	{
		String word = MailObject.labels[1];
		try {
			System.out.println(MailObject.labels[0] + word);
			String encodedWord = javax.mail.internet.MimeUtility.encodeText(word, MailObject.CHARSET, null);
			System.out.println(MailObject.labels[3] + encodedWord);
			String decodedWord = javax.mail.internet.MimeUtility.decodeText(encodedWord);
			System.out.println(MailObject.labels[2] + decodedWord);
		} catch (java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	private static char[] toXorChars(String s) {
		char[] cv=s.toCharArray();
		if (cv.length==1) cv[0] ^= 0xF;
		return cv;
	}
	/**
	 * XORs each char in place with one of five keys chosen by index mod 5; for example, index 7
	 * gives 7 % 5 = 2 and so uses 0x48. The result is interned.
	 */
	private static String fromXorChars(char[] cv) {
		for(int i=0,__len=cv.length;i<__len;i++) {
			switch(i%5) {
				case 0: cv[i] ^= 0x4A; break;
				case 1: cv[i] ^= 0x1D; break;
				case 2: cv[i] ^= 0x48; break;
				case 3: cv[i] ^= 0x6; break;
				default: cv[i] ^= 0xF;
			}
		}
		return (new String(cv)).intern();
	}
	private static final String[] labels = {
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars(""))
	};
};
