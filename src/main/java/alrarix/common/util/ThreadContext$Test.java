/*
 * Manually exercises ThreadContext by storing two strings and a Long in the calling thread's map,
 * reading each back with a matching cast, then printing lookups for keys[0] and for null.
 */
package alrarix.common.util;

public class ThreadContext$Test{
	/**
	 * Built once at class load; main writes indices 1 to 3 and only reads index 0.
	 */
	private static final String[] keys= new String[] {
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
		unmask(maskedChars("")),
	};

	public static void main(final String[] args)
		throws Exception
	{
		ThreadContext.put(keys[1],keys[1]);
		ThreadContext.put(keys[2],keys[2]);
		ThreadContext.put(keys[3],new Long(1));
		System.out.println((String)ThreadContext.get(keys[1]));
		System.out.println((String)ThreadContext.get(keys[2]));
		System.out.println((Long)ThreadContext.get(keys[3]));
		System.out.println(ThreadContext.get(keys[0]));
		// HashMap accepts a null key, so this lookup returns instead of throwing.
		System.out.println(ThreadContext.get(null));
	}

	private static char[] maskedChars(final String s) {
		final char[] charArray = s.toCharArray();
		// Only a one-char array is changed, XORed with 0x30; toCharArray gives a new array, so s
		// is untouched.
		if (charArray.length == 0 + 1) {
			final char[] array = charArray;
			final int n = 0;
			array[n] = (char)(array[n] ^ '\u0030');
		}
		return charArray;
	}

	private static String unmask(final char[] cArray) {
		for (int n = cArray.length, i = 0; i < n; ++i) {
			final char[] array = cArray;
			final int n2 = i;
			// The XOR key repeats every five chars: index 6 gives 6 % 5 = 1, so 104.
			array[n2] = (char)(array[n2] ^ switch (i % 5) {
case 0 -> 35;
case 1 -> 104;
case 2 -> 122;
case 3 -> 114;
default -> 48;
});
		}
		return new String(cArray).intern();
	}
}
