package alrarix.common.util;

import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

/**
 * <pre>
 * Reflection class.
 * Creates instance of ISessionCheck class with name specified by a system property
 * and gives access to it through static method
 * </pre>
 */
public class SessionCheckFactory
{
	
    private static ISessionCheck sessionCheck;
    
    private static Logger log = LoggerFactory.getLogger( SessionCheckFactory.class );
    
    static {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        String className = System.getProperty( 
        	decrypt(toXorChars("")) );
        
        if( className == null )
            log.fatal(
            	decrypt(toXorChars("")));
        
		try {
            sessionCheck = (ISessionCheck) Class.forName(
            	className,true, classLoader).newInstance();
        }
        catch (Exception e) 
        {
			e.printStackTrace();
			log.error(null, e);
		}
        
    }
    
    /**
     * Get ISessionCheck implementation
     *
     * @return ISessionCheck implementation
     */
    public static ISessionCheck getSessionCheck()
    {
        return sessionCheck;
	}
	
    private SessionCheckFactory()
    {
	
	}



	private static char[] toXorChars(String s) {

		char[] toXorChar = s.toCharArray();

		/** single-character strings get an extra XOR mask */
		if (toXorChar.length == 1) {
			toXorChar[0] ^= 0x30;
		}
		return toXorChar;
	}


	/** decodes an obfuscated string */
	private static String decrypt(char[] input) {

		int size = input.length;

		for (int i=0; i<size; i++) {

			switch (i % 5) {
				case 0:
					input[i] ^= 14; break;
				case 1:
					input[i] ^= (char)26; break;
				case 2:
					input[i] ^= (char)33; break;
				case 3:
					input[i] ^= 123; break;
				default:
					input[i] ^= 48; break;
			}
		}

		return new String(input).intern();
	}
    
}
