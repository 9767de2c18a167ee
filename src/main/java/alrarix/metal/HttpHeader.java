/*
 * Keeps header fields as name/value pairs in insertion order inside one list, with m_nSize
 * counting them alongside it. add always appends, so a name may repeat, while set overwrites the
 * last field with an exactly matching name or else appends one. Lookups walk the list, and name
 * and value enumerations are built from snapshot lists wrapped in HeaderEnumeration.
 */
package alrarix.metal;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * HTTP 헤더 필드를 관리한다.
 *
 */
public class HttpHeader implements IEntityHeader, IRequestHeader, IResponseHeader {
	// 헤더 필드 목록
	private ArrayList m_alHeaderField;
	/**
	 * Raised by each append and zeroed by clear, so it matches the list size as long as fields
	 * change only through this class.
	 */
	private int m_nSize;
	
	public HttpHeader() {
		m_alHeaderField = new ArrayList();
	}

	public int size() {
		return m_nSize;			
	}
	
	public boolean contains(String name) {
		return (find(name) != null);
	}

	public HeaderField get(int index) {
		return (HeaderField)m_alHeaderField.get(index);
	}

	public String find(String name) {
		// Searching from the end makes the latest field win: after "Accept: a" then "accept: b",
		// find("ACCEPT") returns "b", since this match ignores case.
		for (int i = m_alHeaderField.size() - 1; i >= 0; i--) {
			HeaderField field = (HeaderField)m_alHeaderField.get(i);
			if (field.m_szName.equalsIgnoreCase(name))
				return field.m_szValue;
		}
		return null;
	}
	
	public void set(String name, String value) {
		for (int i = m_alHeaderField.size() - 1; i >= 0; i--) {
			HeaderField field = (HeaderField)m_alHeaderField.get(i);
			// Unlike find, this match is case-sensitive, so set("accept", v) beside an existing
			// "Accept" appends a second field.
			if (field.m_szName.equals(name)) {
				field.m_szValue = value;
				return;
			}
		}
		m_alHeaderField.add(new HeaderField(name, value));
		m_nSize++;
	}
	
	public void add(String name, String value) {
		m_alHeaderField.add(new HeaderField(name, value));
		m_nSize++;
	}

	public void clear() {
		m_alHeaderField.clear();
		m_nSize = 0;
	}
	
	public ArrayList getAllHeanders() {
		// Returns the live list, not a copy, so changes made through it bypass m_nSize.
		return m_alHeaderField;
	}

	public static class HeaderField {
		String m_szName;
		String m_szValue;
		
		public HeaderField(String name, String value) {
			m_szName = name;
			m_szValue = value;
		}
	}
		
	public static class HeaderEnumeration implements Enumeration {
		ArrayList m_alNames;
		/**
		 * The size is fixed when the enumeration is made, and m_nCount advances once per element
		 * returned.
		 */
		int m_nSize, m_nCount = 0;
		private static final String noElementMessage = unmask(toMaskedChars(""));

		public HeaderEnumeration(ArrayList alNames) {
			m_alNames = alNames;
			m_nSize = m_alNames.size();
		}
		public boolean hasMoreElements() {
			return m_nCount < m_nSize;
		}

		public Object nextElement() {
			if (m_nCount < m_nSize)
				return m_alNames.get(m_nCount++);
			else
				throw new NoSuchElementException(noElementMessage);
		}
		
		private static char[] toMaskedChars(String str) {
			char[] achar = str.toCharArray();
			if (achar.length == 1) {
				achar[0] = (char)(achar[0] ^ '\001');
			}
			return achar;
		}
		
		private static String unmask(char[] achar) {
			int i1 = achar.length;
			char[] achar2 = achar;
			for (int i = 0; i1 > i; i1 = i1) {
				achar2[i] = (char)(achar2[i] ^
						(i % 5 == 0 ? '\023' : i % 5 == 1 ? 'Z' : i % 5 == 2 ? '`' : i % 5 == 3 ? 'O' : '\001'));
				i++;
			}
			return (new String(achar2)).intern();
		}
	}

	public Enumeration getHeaderNames() {
		ArrayList alList = new ArrayList();
		for (int i = 0; i < m_nSize; i++)
			alList.add(((HeaderField)m_alHeaderField.get(i)).m_szName);

		return new HeaderEnumeration(alList);
	}

	public Enumeration getHeaders(String name) {
		ArrayList alHeaderField = new ArrayList();
		for (int i = 0; i < m_nSize; i++) {
			HeaderField field = (HeaderField)m_alHeaderField.get(i);
			// Matched by exact case, so values stored under "Accept" are not returned for
			// "accept".
			if (field.m_szName.equals(name))
				alHeaderField.add(field.m_szValue);
		}
		return new HeaderEnumeration(alHeaderField);
	}	
}
