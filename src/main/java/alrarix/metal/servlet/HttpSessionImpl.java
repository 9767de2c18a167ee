/*
 * Holds one session's attributes in a Hashtable, together with an id, creation time and timeout,
 * all set when the object is created. After invalidate, the attribute, creation-time, timeout and
 * isNew accessors throw IllegalStateException. getId, getLastAccessedTime, isValid and
 * setMaxInactiveInterval keep working. Setting or removing an attribute notifies values that
 * implement HttpSessionBindingListener, and the older value-named methods forward to the attribute
 * methods.
 */
package alrarix.metal.servlet;

import alrarix.common.util.SIDGenerator;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

/**
 * HttpSession implementation class
 *
 */
public class HttpSessionImpl implements HttpSession {
	private Hashtable m_htAttributes=new Hashtable();
	private long m_lCreationTime=System.currentTimeMillis();
	/**
	 * Both access times start equal to the creation time.
	 */
	private long m_lLastAccessedTime=m_lCreationTime;
	private long m_lThisAccessedTime=m_lCreationTime;
	/**
	 * The id comes from the shared SIDGenerator once, at construction, and never changes
	 * afterwards.
	 */
	private String m_szID=SIDGenerator.getInstance().generateSID();
	/**
	 * Stays -1 until setMaxInactiveInterval is called.
	 */
	private int m_nMaxInactiveInterval=-1;
	private boolean m_bIsNew=true;
	
	private boolean m_bValid=true;

	private void checkValidation() throws IllegalStateException
	{
		if( !m_bValid ) throw new IllegalStateException();
	}
	public boolean isValid()
	{
		return m_bValid;
	}
	
	public Object getAttribute(String name)
	{
		checkValidation();
		return m_htAttributes.get(name);
	}
	
	public Enumeration getAttributeNames()
	{
		checkValidation();
		return m_htAttributes.keys();
	}
	
	public long getCreationTime()
	{
		checkValidation();
		return m_lCreationTime;
	}
	
	public String getId() {
		return m_szID;
	}
	public long getLastAccessedTime()
	{
		return m_lLastAccessedTime;
	}
	
	public int getMaxInactiveInterval()
	{
		checkValidation();
		return m_nMaxInactiveInterval;
	}
	public void invalidate()
	{
		// The check runs before the flag is cleared, so a second invalidate throws
		// IllegalStateException.
		checkValidation();
		m_bValid=false;
	}
	public boolean isNew() 
	{
		checkValidation();
		return m_bIsNew;
	}
	public void removeAttribute(String szName)
	{
		checkValidation();
		// The removal and the valueUnbound callback both happen while the table's lock is held, so
		// the listener runs inside that lock.
		synchronized (m_htAttributes) {
			Object v = m_htAttributes.remove(szName);
			if (v != null && v instanceof HttpSessionBindingListener) {
				 ((HttpSessionBindingListener)v).valueUnbound(new HttpSessionBindingEvent(this, szName));
			}
		}
	}
	public void setAttribute(String szName, Object obj)
	{
		checkValidation();
		synchronized( m_htAttributes )
		{
			// Replacing a name removes the old value first, so a listener stored under that name
			// gets valueUnbound before the new value gets valueBound. The nested lock in
			// removeAttribute is re-entrant, so it does not block.
			removeAttribute( szName );
			m_htAttributes.put( szName, obj );
			
			if (obj instanceof HttpSessionBindingListener) {
			((HttpSessionBindingListener)obj).valueBound(new HttpSessionBindingEvent(this, szName));
			}
		}
	}
	public void setMaxInactiveInterval(int nInterval)
	{
		m_nMaxInactiveInterval = nInterval;
	}
	public Object getValue(String name)
	{
		return getAttribute(name);
	}
	public void putValue(String name, Object obj)
	{
		setAttribute(name, obj);
	}
	public void removeValue(String name) 
	{
		removeAttribute(name);
	}
	public String[] getValueNames() 
	{
		checkValidation();
		// Copies the current keys into a new array of exactly the table's size; later attribute
		// changes do not alter the returned array.
		return (String[])m_htAttributes.keySet().toArray(new String[m_htAttributes.size()]);
	}
	public HttpSessionContext getSessionContext()
	{
		throw new UnsupportedOperationException(decodedStrings[1]);
	}
	public ServletContext getServletContext() 
	{
		throw new UnsupportedOperationException(decodedStrings[0]);
	}

	/**
	 * Messages for the two unsupported accessors, built when the class loads.
	 */
	private static final String decodedStrings[];

	static {
		decodedStrings = new String[2];
		decodedStrings[0] = xorDecode(toXorChars(new String("")));
		decodedStrings[1] = xorDecode(toXorChars(new String("")));
	}

	/**
	 * Only a one-character input is changed, by XOR with 13; other lengths pass through unchanged.
	 */
	private static char[] toXorChars(String string) {
		char[] chars;
		if ((chars = string.toCharArray()).length == 1) chars[0] = (char)(chars[0] ^ 13);
		return chars;
	}

	/**
	 * XORs each char in place with a key chosen by index modulo 5, so index 6 reuses the key of
	 * index 1; the result is interned.
	 */
	private static String xorDecode(char[] chars) {
		for (int i = 0, j = chars.length; j > i; i++) {
			char xorKey = 0; switch (i % 5) {
				case 0: xorKey = 1;
				break;
				case 1: xorKey = 87;
				break;
				case 2: xorKey = 114;
				break;
				case 3: xorKey = 51;
				break;
				default: xorKey = (char)13;
			}
			chars[i] = (char)(chars[i] ^ xorKey);
		} return new String(chars).intern();
	}
}
