/*
 * Holds a separate map of context values for each thread behind static methods, so get, put,
 * remove and exists act only on the calling thread's map. getMap returns that live map and setMap
 * replaces it.
 */
package alrarix.common.util;

import java.util.HashMap;
import java.util.Map;

public class ThreadContext{
	public static final String SESSION_KEY;
	public static final String SESSION_KEY_OBJECT = unmask(maskedChars(""));
	public static final String USER;
	public static final String CLIENT_HOST;
	public static final String START_TIME = unmask(maskedChars(""));
	public static final String SYSTEM_SECURITY_EXCEPTION = unmask(maskedChars(""));
	// Each thread gets its own map of context values
	protected static ThreadLocal tlValue = new ThreadLocal() {
		// Runs on a thread's first access, giving it its own empty HashMap.
		protected Object initialValue() {
			return new HashMap();
		}
	};

	static {
		// Each static final field must be assigned exactly once before class initialization ends.
		USER = unmask(maskedChars(""));
		CLIENT_HOST = unmask(maskedChars(""));
		SESSION_KEY = unmask(maskedChars(""));
	}

	public static Map getMap() {
		return ((Map) tlValue.get());
	}

	/**
	 * After set(null), initialValue is not reapplied, so the other accessors throw
	 * NullPointerException on this thread.
	 */
	public static void setMap(Map value) {
		tlValue.set(value);
	}

	public static Object get(Object key) {
		return ((Map) tlValue.get()).get(key);
	}

	public static Object remove(Object key) {
		return ((Map) tlValue.get()).remove(key);
	}

	/**
	 * HashMap permits null values, so this separates a stored null from an absent key where get
	 * cannot.
	 */
	public static boolean exists(Object key) {
		return ((Map) tlValue.get()).containsKey(key);
	}

	public static void put(Object key, Object value) {
		((Map) tlValue.get()).put(key, value);
	}

	protected ThreadContext() {
	}

	private static char[] maskedChars(final String value) {
		final char[] charArray = value.toCharArray();
		// Only a one-char string is altered; other lengths pass through unchanged.
		if (charArray.length == 1) {
			final char[] array = charArray;
			final int n = 0;
			array[n] = (char) (array[n] ^ '\u0063');
		}
		return charArray;
	}

	private static String unmask(char[] charArray) {
		int length = charArray.length;
		char[] array = charArray;
		for (int i = 0; i < length; i = ++i) {
			final char[] array2 = array;
			final int n = i;
			final char c = array2[n];
			// The divisor is 5: index 7 gives 7 % 5 = 2, key 24.
			final int n2 = i % (2 + 1 + 1 + 1);
			int n3 = 0;
			switch (n2) {
				case 0: {
					n3 ^= 34;
					break;
				}
				case 1: {
					n3 ^= 24;
					break;
				}
				case 2: {
					n3 ^= 24;
					break;
				}
				case 3: {
					n3 ^= 66;
					break;
				}
				default: {
					n3 ^= 99;
					break;
				}
			}
			array2[n] = (char) (c ^ n3);
		}
		return new String(array).intern();
	}
}
