/*
 * Wraps a named Logger in a singleton created by init. The static println, debug, info, getLogger
 * and printStackTrace all dereference that singleton, so calling any of them before init throws a
 * NullPointerException. writeMethodLog snapshots the calling thread's MThreadContext into a
 * MethodLogData, then logs a one-line summary at info level and a header dump at debug level.
 */
package alrarix.metal;

import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

public class MetalLog {
	
    /**
     * This initializer reads s_LoggerName, which the static block sets during class
     * initialization, so it is already non-null when init constructs an instance.
     */
    Logger logger = LoggerFactory.getLogger(MetalLog.s_LoggerName);
    public static String s_LoggerName;
    private static MetalLog s_MetalLog;
    
    private static final String messages[] = {
    		xorDecode(toXorChars("")),
    		xorDecode(toXorChars("")),
    		xorDecode(toXorChars("")),
    };
    
    static {
    	s_LoggerName = xorDecode(toXorChars(""));
    }

    public static void init() {
        s_MetalLog = new MetalLog();
    }

    public static Logger getLogger() {
        return s_MetalLog.logger;
    }
    
    public static void printStackTrace( Throwable e )
    {
        // Logs only the throwable, with a null message.
        s_MetalLog.logger.error(null, e);
    }

    public static MetalLog getInstance() {
        return s_MetalLog;
    }

    public static void println(String msg) {
    	s_MetalLog.logger.info(msg);
    }

    public static void debug(Object msg) {
    	s_MetalLog.logger.debug(msg);
    }

    public static void info(Object msg) {
    	s_MetalLog.logger.info(msg);
    }

    public void writeMethodLog(int nStatus) 
    {
        // The snapshot reads the calling thread's context, so this must run on the thread that
        // handled the request.
        MetalLog.MethodLogData logData = new MethodLogData(nStatus);
        logger.info(logData.getInfoLog());
        logger.debug(logData.getDebugLog());
    }

    public MetalLog() {
        // Each construction, including the one in init, logs a line with the current date between
        // messages[1] and messages[0].
        logger.info(messages[0] + new Date() + messages[1] + messages[2]);
    }

    /**
     * Holds one request's context values; m_lEndTime is set by its field initializer before the
     * constructor body runs, so the end time is the moment of construction.
     */
    public static class MethodLogData {
        String m_szReqLine;
        String m_szClientHost;
        HttpHeader m_ReqHeaders;
        String m_szResLine;
        HttpHeader m_ResHeaders;
        int m_nStatus;
        long m_lStartTime;
        long m_lEndTime = System.currentTimeMillis();

        private static final String texts[] = {
        		xorDecode(toXorChars("")),
        		xorDecode(toXorChars("")),
        		xorDecode(toXorChars("")),
        		xorDecode(toXorChars("")),
        		xorDecode(toXorChars("")),
        		xorDecode(toXorChars("")),
        		xorDecode(toXorChars("")),
        		xorDecode(toXorChars("")),
        		xorDecode(toXorChars("")),
        		xorDecode(toXorChars("")),
        		xorDecode(toXorChars("")),
        		xorDecode(toXorChars("")),
        		xorDecode(toXorChars("")),
        		xorDecode(toXorChars("")),
        		xorDecode(toXorChars("")),
        		xorDecode(toXorChars("")),
        		xorDecode(toXorChars("")),
        		xorDecode(toXorChars("")),
        };

        public MethodLogData(int nStatus) {
            m_nStatus = nStatus;

            m_szClientHost = (String) MThreadContext.get(texts[9]);
            // Unboxing requires a Long to be stored under texts[5] on this thread; otherwise this
            // line throws a NullPointerException.
            m_lStartTime = ((Long)MThreadContext.get( texts[5])).longValue();
            m_szReqLine = (String) MThreadContext.get(texts[7]);
            m_ReqHeaders = (HttpHeader)MThreadContext.get(texts[6]);
            m_szResLine = (String)MThreadContext.get(texts[8]);
            m_ResHeaders = (HttpHeader)MThreadContext.get(texts[4]);
        }

        public String getInfoLog() {
            // Statuses 200, 302, 304 and 501 start the line with texts[12] and all others with
            // texts[14]; for example, 404 gets texts[14].
            StringBuffer sb = new StringBuffer((m_nStatus == 200
                                                || m_nStatus == 304
                                                || m_nStatus == 501
            									|| m_nStatus == 302) ? 
        									texts[12] : texts[14]);
            // Elapsed milliseconds; for example, a start of 1000 and an end of 1250 append 250.
            sb.append(m_lEndTime - m_lStartTime).append(texts[13]);
            sb.append(texts[11]).append(m_szClientHost);
            sb.append(texts[15]).append(getFormatedDate(new Date(m_lEndTime)));
            sb.append(texts[17]);
            sb.append(m_szReqLine).append(texts[16]).append(m_nStatus);
            return sb.toString();
        }

        public String getDebugLog() {
            StringBuffer sb = new StringBuffer();
            sb.append(texts[3]);
            sb.append(texts[2]);
            Object header = null;
            // Request headers are read without a null check, so they must be present; response
            // headers below are skipped when null.
            for (Iterator iterator = m_ReqHeaders.getAllHeanders().iterator(); iterator.hasNext();) {
                HttpHeader.HeaderField field = (HttpHeader.HeaderField) iterator.next();
                sb.append(texts[3]).append('\t')
                    .append(field.m_szName).append('\t')
                    .append(texts[1]).append(field.m_szValue);
            }

            sb.append(texts[0]);
            if (m_ResHeaders != null) {
                for (Iterator iterator = m_ResHeaders.getAllHeanders().iterator(); iterator.hasNext();) {
                    HttpHeader.HeaderField field = (HttpHeader.HeaderField) iterator.next();
                    sb.append(texts[3]).append('\t')
                        .append(field.m_szName).append('\t')
                        .append(texts[1]).append(field.m_szValue);
                }
            }
            return sb.toString();
        }

        private static String getFormatedDate(Date date)
        {
        	// A new SimpleDateFormat is built on each call, so no formatter instance is shared
        	// between threads.
        	SimpleDateFormat sdf = new SimpleDateFormat(texts[10]);
        	return sdf.format(date);
        }

        private static char[] toXorChars(String s) {
        	char[] c = s.toCharArray();
        	if (c.length == 1) {
        		// One-character inputs get 0x3a here before the position key applies.
        		c[0] = (char) (c[0] ^ 0x3a);
        	}
        	return c;
        }

        private static String xorDecode(char[] c) {
        	char[] cxor = null;
        	cxor = c;
        	int cxl = cxor.length;
        	for (int i = 0; i < cxl; i++) {
        		cxor[i] = (char) (cxor[i] ^ (i % 5 == 0 ? 0x6a : (i % 5 == 1 ? 0x33 : (i % 5 == 2 ? 0x6b : (i % 5 == 3 ? 0x29 : 0x3a)))));
        	}
        	return (new String(cxor)).intern();
        }
    }

	private static char[] toXorChars(String s) {
		char[] c = s.toCharArray();
		if (c.length == 1) {
			// One-character inputs are XORed with 0x7c before xorDecode runs.
			c[0] = (char) (c[0] ^ 0x7c);
		}
		return c;
	}

	private static String xorDecode(char[] c) {
		char[] cxor = null;
		cxor = c;
		int cxl = cxor.length;
		for (int i = 0; i < cxl; i++) {
			// Each char is XORed with the key value for i % 5 and the result is interned; for
			// example, index 3 uses 0x5d.
			cxor[i] = (char) (cxor[i] ^ (i % 5 == 0 ? 0x65 : (i % 5 == 1 ? 0x4e : (i % 5 == 2 ? 0x6a : (i % 5 == 3 ? 0x5d : 0x7c)))));
		}
		return (new String(cxor)).intern();
	}
}
