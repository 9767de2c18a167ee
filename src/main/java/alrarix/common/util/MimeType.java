/*
 * Resolves a file name or extension to a content-type string through one shared static table. The
 * table is filled once at class load from built-in pairs and can be changed through addContentType
 * and removeContentType. getContentTypeFor pulls the extension out of a name, and getContentType
 * looks it up first in lower case, then as given, then falls back to a default. Because the table
 * is a static Hashtable, every caller in the JVM sees the same entries and each single call is
 * synchronized.
 */
package alrarix.common.util;

import java.util.Hashtable;

public class MimeType
{
	/**
	 * Keys are extensions and values are content types; this initializer must stay above the
	 * static block, since Java runs static initializers in text order and the block's puts would
	 * otherwise hit a null table.
	 */
	private static Hashtable contentTypes = new Hashtable();
	/**
	 * The key is stored exactly as passed while the value is lowercased, so addContentType("JPG",
	 * "Image/JPEG") stores "JPG" -> "image/jpeg". A null type or value throws
	 * NullPointerException, and a second call for the same key replaces the earlier value.
	 */
	public static void addContentType(String type, String value)
	{
		contentTypes.put(type,value.toLowerCase());
	}
	/**
	 * Removes only the lowercased form of type, so removeContentType("JPG") removes the key "jpg".
	 */
	public static void removeContentType(String type)
	{
		contentTypes.remove(type.toLowerCase());
	}
	/**
	 * Tries the lowercased key first, so entries stored in lower case match any case of extension.
	 * It then tries the key as given for entries added with upper-case letters: with "JPG" stored
	 * as above, the lookup of "jpg" misses and the second try finds it. Hashtable holds no null
	 * values and defaultContentType is a non-null String, so the result is never null; a null type
	 * throws NullPointerException.
	 */
	public static String getContentType(String type)
	{
		String v = (String)contentTypes.get(type.toLowerCase());
		if (v == null)
			v = (String)contentTypes.get(type);
		if (v == null)
			v = defaultContentType;
		return v;
	}
	/**
	 * Takes the text after the last dot, stopping at the last '#' if one is present. For example,
	 * "doc/report.pdf#page2" has '#' at 14 and the last dot before it at 10, so substring(11, 14)
	 * gives "pdf". A name with no dot before the cut returns null, and a name ending in a dot,
	 * such as "notes.", returns an empty string. Only the last dot counts, so "archive.tar.gz"
	 * gives "gz" and "v1.2/readme" gives "2/readme".
	 */
	public static String getExtension(String file)
	{
		int endPos = file.length();
		// Cutting at the last '#' keeps a dot after it from being used: in "a.txt#s.1", i is 5,
		// the dot at 1 is found and "txt" is returned.
		int i = file.lastIndexOf("#");
		if (i == -1) i = endPos;
		int dot = file.lastIndexOf(".",i);
		if (dot != -1)
			return file.substring(dot+1, i);
		else
			return null;
	}
	public static String getContentTypeFor(String file)
	{
		// Returns null only when getExtension finds no dot; any extension, even one missing from
		// the table, gets a content type through getContentType's default.
		String ext = getExtension(file);
		if (ext == null) return null;
		return getContentType(ext);
	}
	static {
		// built-in extension to content type table
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		// Each put adds or replaces one pair, so if two entries here share a key, the later line
		// wins. Values here go in without the lowercasing that addContentType applies. A key with
		// upper-case letters is found only when the caller passes that exact case.
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		// Unlike its neighbours, this entry uses a literal key rather than one built through
		// fromXorChars; its value is still built that way.
		contentTypes.put("", fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put(fromXorChars(toXorChars("")), fromXorChars(toXorChars("")));
		contentTypes.put("", fromXorChars(toXorChars("")));
		contentTypes.put("", fromXorChars(toXorChars("")));
	}
	/**
	 * Private, so no instance can be made and the class is used only through its static members.
	 */
	private MimeType() {}
	/**
	 * Changes the array only when it holds exactly one char, XORing that char with 0x18; empty and
	 * longer arrays pass through unchanged. The array then goes to fromXorChars, which XORs it
	 * again in place.
	 */
	private static char[] toXorChars(String s) {
		char[] cv=s.toCharArray();
		if (cv.length==1) cv[0] ^= 0x18;
		return cv;
	}
	/**
	 * XORs each char in place with a key picked by index mod 5: positions 0, 5 and 10 use 0x16, 1
	 * uses 0x2D, 2 uses 0x23, 3 uses 0x15, and 4 and 9 use 0x18. It always returns a new non-null
	 * String, interned so that equal results share one instance. The static block can call it
	 * before defaultContentType is assigned because these helpers read no fields.
	 */
	private static String fromXorChars(char[] cv) {
		for(int i=0,__len=cv.length;i<__len;i++) {
			switch(i%5) {
				case 0: cv[i] ^= 0x16; break;
				case 1: cv[i] ^= 0x2D; break;
				case 2: cv[i] ^= 0x23; break;
				case 3: cv[i] ^= 0x15; break;
				default: cv[i] ^= 0x18;
			}
		}
		return (new String(cv)).intern();
	}
	/**
	 * Assigned after the static block because it is declared below it; the block does not read it,
	 * so that order is harmless. getContentType returns it for any extension missing from the
	 * table.
	 */
	private static final String defaultContentType= fromXorChars(toXorChars(""));
};
