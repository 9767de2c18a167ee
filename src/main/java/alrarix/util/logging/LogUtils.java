/*
 * Formatting helpers for log output. Dates are formatted through one shared SimpleDateFormat.
 * toString renders an object with one tab per depth level and recurses into array elements at
 * depth + 1, ending each element with LogConstants.LINE_SP. Labels come from decodedStrings, which
 * is built at class load by this class's own toXorChars/decodeString pair, whose constants differ
 * from those in LogConstants. getArrayClassType maps the letter in an array's JVM type name to a
 * label.
 */
package alrarix.util.logging;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtils {

	/**
	 * SimpleDateFormat keeps mutable state, so the one shared instance is reached only through the
	 * synchronized getDateString.
	 */
	private static SimpleDateFormat format = new SimpleDateFormat(decodeString(toXorChars("")));

	public static synchronized String getDateString(Date date) {
		return format.format(date);
	}

	/**
	 * Index 0 is the fallback when the field is absent, index 1 is the field name looked up by
	 * reflection, indices 2–9 label primitive array element types, and index 10 is used only by
	 * main.
	 */
	private static final String[] decodedStrings = {
			decodeString(toXorChars("")), // 0
			decodeString(toXorChars("")), // 1
			decodeString(toXorChars("")), // 2
			decodeString(toXorChars("")), // 3
			decodeString(toXorChars("")), // 4
			decodeString(toXorChars("")), // 5
			decodeString(toXorChars("")), // 6
			decodeString(toXorChars("")), // 7
			decodeString(toXorChars("")), // 8
			decodeString(toXorChars("")), // 9
			decodeString(toXorChars(""))  // 10
	};

	public static String toString(int depth, Object object) {
		// A null object gives an empty string, without indentation.
		if (object == null)
			return "";
		StringBuffer buf = new StringBuffer(50);
		Class clazz = object.getClass();
		try {
			buf.append(getTabChar(depth));

			if (clazz.isPrimitive()) {
				buf.append("" + getClassNameWithoutPackage(clazz.getName()) + "");
				buf.append("" + object + "");
			} else if (clazz.isArray()) {
				int length = Array.getLength(object);
				buf.append("" + getArrayClassType(clazz, false, null, null) + "");
				// The header gives the element count, and each element then goes on its own line.
				// Primitive elements come back from Array.get boxed, so they are rendered through
				// the object branch.
				buf.append("" + length + "" + LogConstants.LINE_SP);
				for (int i = 0; i < length; i++) {
					buf.append(toString(depth + 1, Array.get(object, i)));
					buf.append(LogConstants.LINE_SP);
				}
			} else {
				buf.append("" + getClassNameWithoutPackage(clazz.getName()) + "");
				Field field = null;
				String fieldValue = null;
				try {
					// getDeclaredField searches only the runtime class, not its superclasses. An
					// inaccessible field throws IllegalAccessException, and a non-String field
					// throws ClassCastException; the outer catch handles both, and the partly
					// built text is returned.
					field = clazz.getDeclaredField(decodedStrings[1]);
					fieldValue = field == null ? null : (String) field.get(object);
				} catch (NoSuchFieldException noSuchFieldException) {

				}
				buf.append(fieldValue == null ? decodedStrings[0] : "" + fieldValue + "");
				buf.append("" + object.toString() + "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buf.toString();
	}

	/**
	 * A depth of zero or less gives an empty string; depth 3 gives three tabs.
	 */
	public static String getTabChar(int depth) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < depth; i++) {
			buf.append("\t");
		}
		return buf.toString();
	}

	/**
	 * Scans the class name for the first type letter, skipping leading '[' characters: "[[I"
	 * reaches 'I' and returns label 8, so the number of dimensions is lost. For
	 * "[Ljava.lang.String;" it splits the name into package "java.lang" and type "String". The
	 * prefix and suffix wrap only the type name. For a non-array class, the first of these letters
	 * found anywhere in the name decides the result, or null is returned if none occurs.
	 */
	public static String getArrayClassType(Class arrayClass, boolean withPackage, String prefix, String suffix) {
		char[] classNameChars = arrayClass.getName().toCharArray();
		for (int i = 0, len = classNameChars.length; i < len; i++) {
			switch (classNameChars[i]) {
				case 'B':
					return decodedStrings[4];
				case 'C':
					return decodedStrings[5];
				case 'J':
					return decodedStrings[2];
				case 'D':
					return decodedStrings[3];
				case 'I':
					return decodedStrings[8];
				case 'S':
					return decodedStrings[7];
				case 'Z':
					return decodedStrings[6];
				case 'F':
					return decodedStrings[9];
				case 'L':
					// The offset i + 1 and the length len - i - 2 drop the 'L' and the trailing
					// ';'.
					String typeName = new String(classNameChars, i + 1, classNameChars.length - i - 2);
					String packageName = null;
					int lastDotIndex = typeName.lastIndexOf(".");
					if (lastDotIndex < 0) {
						typeName = typeName;
					} else {
						packageName = typeName.substring(0, lastDotIndex);
						typeName = typeName.substring(lastDotIndex + 1);
					}
					if (prefix != null) {
						typeName = prefix + typeName;
					}
					if (suffix != null) {
						typeName = typeName + suffix;
					}
					if (withPackage) {
						return packageName == null ? typeName : packageName + "" + typeName;
					} else {
						return typeName;
					}
			}
		}
		return null;
	}

	public static String getClassNameWithoutPackage (String paramClassName) {
		// "a.b.C" gives "C". A name with no dot, such as "[I", is returned unchanged.
		int lastDotIndex = paramClassName.lastIndexOf(".");
		if (lastDotIndex < 0) {
			return paramClassName;
		} else {
			return paramClassName.substring(lastDotIndex + 1);
		}
	}

	/**
	 * Prints a sample rendering at depth 1, so the output starts with one tab.
	 */
	public static void main(String[] args) {
		Test t = new Test();
		t.m_szObjectID = decodedStrings[10];
		t.i = 10;
		System.out.println(LogUtils.toString(1, t));
	}

	/**
	 * Same scheme as in LogConstants, but a single character is XORed with 0x28.
	 */
	private static char[] toXorChars(String str) {
		char[] charArr=str.toCharArray();
		if (charArr.length == 1)
				charArr[0]^=0x28;
		return charArr;
	}
	// XOR each character with a repeating five-value sequence
	private static String decodeString(char[] str) {
		int len=str.length;
		for (int i=0;i<len;i++) {
			int keyValue;
			// Here index 3 gives key 93 and index 1 gives key 99.
			switch (i % 5) {
				case 0:
					keyValue = 47;
					break;
				case 1:
					keyValue = 99;
					break;
				case 2:
					keyValue = 17;
					break;
				case 3:
					keyValue = 93;
					break;
				default:
					keyValue = 40;
					break;
			}
			str[i]^=keyValue;
		}
		return (new String(str)).intern();
	}
}
