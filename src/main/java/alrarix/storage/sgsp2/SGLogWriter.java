/*
 * Writes storage log lines through one shared Logger, each prefixed with the log file name the
 * caller passes. A message comes as plain text, as a message id resolved through SGMsgID, or as a
 * Throwable. The three-argument form also adds an exception marker, the client host from
 * BluesContext and a timestamp.
 */
package alrarix.storage.sgsp2;

import alrarix.blues.BluesContext;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SGLogWriter {
	public static final String MANAGER = decipher(toChars(""));
	public static final String STORAGE = decipher(toChars(""));
	public static final String GATEWAY = decipher(toChars(""));
	public static Logger logger = LoggerFactory.getLogger(decipher(toChars("")), decipher(toChars("")));

	private static final String[] strings = {
		decipher(toChars("")),
		decipher(toChars("")),
		decipher(toChars("")),
		decipher(toChars("")),
		decipher(toChars("")),
		decipher(toChars("")),
		decipher(toChars("")),
		decipher(toChars("")),
	};

	public static void println(String p_params, String pLogFileName) {
		logger.info("" + pLogFileName + "" + p_params);
	}

	public static void println(int msgid, String pLogFileName) {
		logger.info("" + pLogFileName + "" + SGMsgID.getMsg(msgid));
	}

	public static void println(int msgid, String pLogFileName, boolean isException) {
		StringBuffer buf = new StringBuffer();
		// isException only picks which of two markers starts the line; the message text is the
		// same either way.
		if(isException)
			buf.append(strings[4]);
		else
			buf.append(strings[3]);
		buf.append(" ");
		buf.append(SGMsgID.getMsg(msgid));
		buf.append("\t");
		buf.append(strings[2]).append(BluesContext.getClientHost());
		// A new SimpleDateFormat on each call avoids sharing that class, which is not thread-safe,
		// between callers.
		buf.append(strings[0]).append(new SimpleDateFormat(strings[1]).format(new Date()));
		buf.append("");

		logger.info("" + pLogFileName + "" + buf.toString());
	}

	public static void println(Throwable t, String pLogFileName) {
		logger.info("" + pLogFileName + "", t);
	}

	/**
	 * Unlike the rest of the class, this is an instance method, so it needs an SGLogWriter object;
	 * it logs the current Date between fixed strings.
	 */
	protected void initialLogMessage() {
        logger.info(strings[7] + new Date() + strings[6] + strings[5]);
    }

	// 난독화된 문자열을 복원한다
	private static String decipher(char[] value) {
		int __len = value.length;
		for (int i = 0 ; __len > i; i++) {
			switch(i % 5) {
				case 0: value[i] ^= (char) 0x39; break;
				case 1: value[i] ^= (char) 0x6a; break;
				case 2: value[i] ^= (char) 0x27; break;
				case 3: value[i] ^= (char) 0x1c; break;
				default: value[i] ^= (char) 0x09; break;
			}
		}
		return new String(value).intern();
	}

	private static char[] toChars(String value) {
		char[] __chars = value.toCharArray();
		if (__chars.length == 1) __chars[0] = (char) ( (int) __chars[0] ^ 0x09 );
		return __chars;
	}
}
