/*
 * Wraps a native file-scanning engine: init loads the native library and records whether the
 * default locale language is Korean, and the native methods then check, name, assess and repair a
 * file given by its path. checkVirus drives these calls in a loop. It scans the file, repairs it
 * when that is allowed and possible, and scans again until the file reports clean; otherwise it
 * throws a VirusException with a message in Korean or English. The string table is built at class
 * load by passing each literal through toXorChars and then fromXorChars.
 */
package alrarix.common.util;

import java.io.File;
import java.util.Locale;

public class VirusVaccine
{
	public static final int RECOVERED			= 0;	// Recovered Successfully
	public static final int SUCCESS				= 1;	// Other Success
	public static final int DELETE				= 25;	// delete file
	public static final int NEW_TYPE			= 19;	// new virus type
	public static final int NEW_VER				= 18;	// new engine version
	public static final int WORM_DELETE			= 800;	// delete worm file
	public static final int OPEN_ERROR			= 12;	// file open error
	public static final int ATTR_ERROR			= 13;	// file attribute error
	public static final int READ_ERROR			= 14;	// file read error
	public static final int WRITE_ERROR			= 15;	// file write error
	public static final int INSUFMEM_ERROR		= 17;	// out of memory error
	public static final int LZ_VIRUS			= 24;
	public static final int WM_PASSWORD			= 100;	// word doc password
	public static final int XM_PASSWORD			= 101;	// excel xls password
	public static final int PM_PASSWORD			= 102;	// power point ppt password
	public static final int FAILED					= 26;	// failed to recover
	/**
	 * Set only by init, and picks which of each message pair checkVirus uses; it stays false if
	 * init was never called.
	 */
	private static boolean korean;

	private static final String strings[] = {
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars("")),
		fromXorChars(toXorChars(""))
	};

	public static void init()
	{
		// Must run before any native method is called, because those methods are bound from the
		// library loaded here.
		LoadLibrary.load(strings[10]);
		korean = Locale.getDefault().getLanguage().equals(Locale.KOREAN.getLanguage());
	}

	public static native String getEngineDate();

	public static native boolean checkFile(String filePath);
	public static native String getVirusName(String filePath);
	public static native int getRepairStatus(String filePath);
	public static native int repairFile(String filePath);

	/**
	 * Returns the engine's virus name when checkFile flags the file, or null when it does not;
	 * that null is the loop test in checkVirus.
	 */
	public static String checkIfVirusInfected(String tempPath)
	{
		if (checkFile(tempPath))
		{
			return getVirusName(tempPath);
		}

		return null;
	}

	public static boolean deleteFile(String tempPath)
	{
		File f = new File(tempPath);

		// A missing or locked file shows up only as a false return from File.delete; no exception
		// is thrown.
		return f.delete();
	}

	public static void checkVirus(String tempPath, boolean cure)
			throws VirusException
	{
		String virusName;
		// The loop ends only when a scan comes back clean, so each successful repair leads to
		// another scan of the repaired file.
		while ((virusName = checkIfVirusInfected(tempPath)) != null)
		{
			int status = getRepairStatus(tempPath);
			boolean repairable = false;

			// A repair status of 0 is the only value treated as repairable; every other status
			// ends in an exception below.
			if (status == 0)
			{
				repairable = true;
			}
			else
			{
				repairable = false;
			}

			if (cure && repairable)
			{
				// 복구가 가능하면 복구한다.
				int result = repairFile(tempPath);

				if (result == RECOVERED)	// recovered successfully
				{
					// 정상
					continue;
				}
				else
				{
					// The flag is false because a repair was tried and failed.
					throw new VirusException(korean?strings[2] + virusName + strings[1]:strings[8] + virusName + strings[0], false);
				}
			}
			else if (cure && !repairable)
			{
				throw new VirusException(korean?strings[7] + virusName + strings[6]:strings[8] + virusName + strings[4], repairable);
			}
			else
			{
				// Reached when cure is false, so the file is reported as infected whatever its
				// repair status, and the exception carries that status as its flag.
				throw new VirusException(korean?strings[2] + virusName + strings[3]:strings[8] + virusName + strings[5], repairable);
			}
		}
	}

	public static void main(String[] args)
	{
		init();

		checkVirus(strings[9], true);
	}

	/**
	 * Flips the only char of a one-char string with key 31; empty and longer strings pass through
	 * unchanged.
	 */
	private static char[] toXorChars(String str){
		char[] chars = str.toCharArray();
		if(chars.length == 1) {
			chars[0] = (char)(chars[0]^31);
		}
		return chars;
	}

	/**
	 * XORs each char with a key chosen by its index modulo 5 (14, 31, 94, 104, 31), so index 6
	 * uses 31; the result is interned, so equal results share one instance.
	 */
	private static String fromXorChars(char[] chars){
		for(int i = 0, len = chars.length; i < len; i++){
			switch (i%5) {
				case 0:
					chars[i] = (char)(chars[i]^14);
					break;
				case 1:
					chars[i] = (char)(chars[i]^31);
					break;
				case 2:
					chars[i] = (char)(chars[i]^94);
					break;
				case 3:
					chars[i] = (char)(chars[i]^104);
					break;
				case 4:
					chars[i] = (char)(chars[i]^31);
					break;
			}
		}
		return new String(chars).intern();
	}
}
