/*
 * Turns an array of storage objects into an Ant run. extend has BlobWorkspace extract the objects
 * into a temporary work directory and add their paths to a copy of the default parameters, then
 * runs AntLauncher with that map and schedules a CleanupThread to remove the directory. The
 * defaults and the logger name come from system properties that the shared instance reads once.
 */
package alrarix.storage.blobextend;

import alrarix.storage.StorageObject;
import alrarix.util.ant.AntLauncher;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import java.util.HashMap;

public class BlobExtender
	implements	BlobExtendService
{
	public static BlobExtender instance;

	private Logger	logger ;			// 로그 메시지 출력하기 위해

	// 변경 지정하는 파라미터
	private HashMap	m_Parameter		= new HashMap () ;

	private static final String[] strings;

	/**
	 * The string table has to be filled before instance is created, because the constructor reads
	 * it for property names and defaults.
	 */
	static
	{
		strings = new String[]
		{
			decrypt (toChars ("")),	// 0
			decrypt (toChars ("")),	// 1
			decrypt (toChars ("")),	// 2
			decrypt (toChars ("")),	// 3
			decrypt (toChars ("")),	// 4
			decrypt (toChars ("")),	// 5
			decrypt (toChars ("")),	// 6
			decrypt (toChars ("")),	// 7
		};

		instance = new BlobExtender () ;
	}

	public static BlobExtender	getInstance ()
	{
		return instance;
	}

	public BlobExtender ()
	{
		String	name	= System.getProperty (strings[2], strings[5]) ;
		logger	= LoggerFactory.getLogger (name) ;

        m_Parameter.put (strings[1], System.getProperty (strings[3], strings[4])) ;
        m_Parameter.put (strings[7], System.getProperty (strings[6], strings[0])) ;
	}

	public boolean	extend (StorageObject[] sos)
		throws	BLOBExtendException
	{
		BlobWorkspace bw	= new BlobWorkspace (sos) ;

		try
		{
			// Ant gets a per-call copy of the defaults plus the workspace's file list and
			// directory; cleanup below is scheduled only when this call returns normally.
			String s = AntLauncher.getInstance () .run (bw.buildParams (new HashMap (m_Parameter))) ;

            logger.debug (s) ;

			bw.scheduleCleanup () ;
		}
		catch (Exception e)
		{
			e.printStackTrace () ;
			// After the trace is printed, only the message is passed on to the new exception.
			throw new BLOBExtendException (e.getMessage ()) ;
		}

		return true ;
	}

	public boolean	check (StorageObject[] sos)
		throws	BLOBExtendException
	{
		return true ;
	}

	/**
	 * A one-character input is XORed with 'b' before decrypt processes it.
	 */
	private static char[] toChars(String str)
    {
        char chars[] = str.toCharArray();
        if(chars.length == 1)
            chars[0] ^= 'b';
        return chars;
    }

    /**
     * Each character is XORed with a key picked by its position modulo 5, and the resulting string
     * is interned.
     */
    private static String decrypt(char chars[])
    {
        int len = chars.length;
        for(int j = 0; (len = len) > j; j++)
        {
            int idx = j;
            char c = chars[idx];
            switch(j % 5)
            {
            case 0: // '\0'
                c ^= 'n';
                break;

            case 1: // '\001'
                c ^= 'M';
                break;

            case 2: // '\002'
                c ^= '!';
                break;

            case 3: // '\003'
                c ^= '#';
                break;

            default:
                c ^= 'b';
                break;
            }
            chars[j] = c;
        }

        return new String(chars).intern();
    }
}
