/*
 * Runs an intercepted call through logApi and, whatever the outcome, records its start time,
 * method and simple class name, rendered arguments, success flag, elapsed milliseconds and
 * rendered return value in LogContext, then writes an info line. On failure it also stores an
 * error message and logs to errlogger, after handleException has printed the stack trace and
 * rethrown the original throwable.
 */
package alrarix.util.logging;

import java.sql.Date;

import javax.ejb.EJBException;

import org.aspectj.lang.ProceedingJoinPoint;

public class APILoggingAspect {

	/**
	 * The logger name is read from a system property, with a default used when it is unset; both
	 * strings come from the same decoding helpers as encodedStrings.
	 */
	private static Logger logger = LoggerFactory.getLogger(System.getProperty(xorCharsToString(stringToXorChars("")), xorCharsToString(stringToXorChars(""))));
	private static Logger errlogger = LoggerFactory.getLogger(System.getProperty(xorCharsToString(stringToXorChars("")), xorCharsToString(stringToXorChars(""))));

	/**
	 * For an EJBException the wrapped cause is printed when present instead of the wrapper; the
	 * original e is always rethrown, so the caller still sees the same exception.
	 */
	private static void handleException(Throwable e) throws Throwable {

		if (e instanceof EJBException) {
			Throwable causedByException = ((EJBException) e).getCausedByException();
			if (causedByException != null) {
				causedByException.printStackTrace();
			} else {
				e.printStackTrace();
			}
		} else {
			e.printStackTrace();
		}

		throw e;
	}

	private static String getParamsString(Object[] params) {
		if (params == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < params.length; i++) {
			// Each argument is written as its index between encodedStrings[1] and
			// encodedStrings[2], followed by the LogUtils rendering; for i = 3 that is prefix,
			// "3", suffix, value.
			sb.append(encodedStrings[1]+((i < 10) ? ("" + String.valueOf(i)) : String.valueOf(i))+encodedStrings[2]).append(LogUtils.toString(1, params[i]));
		}
		return sb.toString();
	}
	
	private static String getReturnString(Object obj) {
		if (obj == null) {
			return "";
		}
		return (encodedStrings[0] +LogUtils.toString(1, obj));
	}

	private static String getClassName(ProceedingJoinPoint jp) {
		// A default toString such as "pkg.Foo@1b6d" is cut at '@' to "pkg.Foo"; if '@' is absent
		// or at position 0 the whole string is kept.
		String className = jp.getTarget().toString();
		if (className == null) {
			return "";
		}
		int index = className.indexOf('@');
		if (index > 0) {
			className = className.substring(0, index);
		}
		return LogUtils.getClassNameWithoutPackage(className);
	}

	public Object logApi(ProceedingJoinPoint jp) throws Throwable {
		long startTime = System.currentTimeMillis();
		boolean isResult = false;
		Object retval = null;
		Exception err = null;
		
		try {
			retval = jp.proceed();
			isResult = true;
		} catch (Throwable e) {
			try {
				handleException(e);
			} catch (Exception ex) {
				err = ex;
				throw ex;
			}
		} finally {
			// This runs on success and failure alike, and on failure it runs before the exception
			// leaves the method.
			LogContext.put(LogConstants.LOG_CONTEXT_KEY_API_StartTime, new Date(startTime));
			LogContext.put(LogConstants.LOG_CONTEXT_KEY_API_Name, jp.getSignature().getName());
			LogContext.put(LogConstants.LOG_CONTEXT_KEY_API_ClassName, getClassName(jp));
			LogContext.put(LogConstants.LOG_CONTEXT_KEY_API_PARAMS, getParamsString(jp.getArgs()));
			LogContext.put(LogConstants.LOG_CONTEXT_KEY_API_RESULT, isResult?LogConstants.LOG_CONTEXT_VALUE_SUCESS:LogConstants.LOG_CONTEXT_VALUE_FAIL);
			LogContext.put(LogConstants.LOG_CONTEXT_KEY_API_ElapseTime, new Long(System.currentTimeMillis() - startTime));
			LogContext.put(LogConstants.LOG_CONTEXT_KEY_API_RETURN, getReturnString(retval));
			if (!isResult) {
				String errMsg = err!=null?err.getMessage():null;
				// A null or blank message is replaced by the method name between encodedStrings[4]
				// and encodedStrings[3].
				if (errMsg == null || errMsg.trim().length()<1){
					errMsg = encodedStrings[4] + jp.getSignature().getName()+encodedStrings[3];
				}
				LogContext.put(LogConstants.LOG_CONTEXT_KEY_API_ErrorMsg, errMsg);
				errlogger.error("", err);
			} else {
				LogContext.put(LogConstants.LOG_CONTEXT_KEY_API_ErrorMsg, "");
			}
			logger.info("");
		}
		
		return retval;
	}

	
	private static final String[] encodedStrings = {
		xorCharsToString(stringToXorChars("")),
		xorCharsToString(stringToXorChars("")),
		xorCharsToString(stringToXorChars("")),
		xorCharsToString(stringToXorChars("")),
		xorCharsToString(stringToXorChars(""))
		};

	private static char[] stringToXorChars(String s)
	{
		char[] a = s.toCharArray();
		if(a.length == 1)
			a[0] ^= 0x35;
		return a;
	}

	private static String xorCharsToString(char[] a) {
		// Each char is XORed in place with a key picked by j % 5 (0 to 4 give 11, 5, 61, 3, 53),
		// so index 6 uses 5; the result is interned.
		for (int j = 0, i = a.length; i > j; ++j) {
			char key;
			switch (j % 5) {
			case 1:
				key = 5;
				break;
			case 0:
				key = 11;
				break;
			case 2:
				key = 61;
				break;
			case 3:
				key = 3;
				break;
			default:
				key = 53;
			}
			a[j] = (char) (a[j] ^ key);
		}
		return new String(a).intern();
	}
}
