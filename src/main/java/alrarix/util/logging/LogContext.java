/*
 * Thin static wrapper over the log4j MDC, which keeps values per thread. The put overloads turn
 * ints, longs, int arrays, booleans and exception stack traces into strings before storing them. A
 * null object is stored as an empty string.
 */
package alrarix.util.logging;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;

import org.apache.log4j.MDC;

public class LogContext {
	public static void put(String key, Object value) {
		// Null is replaced so that a null value never reaches the MDC's Hashtable.
		MDC.put(key, value != null ? value : "");
	}

	public static Object get(String key) {
		return MDC.get(key);
	}

	public static void remove(String key) {
		MDC.remove(key);
	}

	public static Hashtable getContext() {
		return MDC.getContext();
	}

	public static void put(String key, int value) {
		put(key, String.valueOf(value));
	}

	public static void put(String key, int[] values) {
		if (values == null) {
			// The cast selects put(String, Object), which stores the empty-string replacement.
			put(key, (String) null);
			return;
		}
		StringBuffer buffer = new StringBuffer();
		// Joins the values with commas: {3, 7} becomes "3,7", and an empty array stores an empty
		// string.
		for (int i = 0; i < values.length; i++) {
			if (i != 0) {
				buffer.append(",");
			}
			buffer.append(values[i]);
		}
		put(key, buffer.toString());
	}

	public static void put(String key, long value) {
		put(key, String.valueOf(value));
	}

	public static void put(String key, boolean value) {
		// Each boolean is mapped to one of two string literals.
		put(key, value ? "" : "");
	}

	public static void put(String key, Exception exception) {
		// A null exception leaves any existing value under the key unchanged rather than clearing
		// it.
		if (exception == null) {
			return;
		}
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		try {
			exception.printStackTrace(printWriter);
			put(key, stringWriter.toString());
		} finally {
			try {
				// Both writers are closed. The IOException declared by StringWriter.close is
				// ignored.
				stringWriter.close();
				printWriter.close();
			} catch (IOException ignored) {
			}
		}
	}
}
