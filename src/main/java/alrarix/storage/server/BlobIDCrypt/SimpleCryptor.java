package alrarix.storage.server.BlobIDCrypt;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A simple cryptor which works with pure symetrical way
 */
public class SimpleCryptor extends Cryptor
{
	/** obfuscate KEY define start */
	private static final String BLOBID_CRYPTKEY_CLASS_KEY = xorDecodeString(toXorChars(""));
	private static String HOME_PATH = System.getProperty(xorDecodeString(toXorChars("")),
		xorDecodeString(toXorChars("")));
	private static String HOST_NAME = System.getProperty(xorDecodeString(toXorChars("")),
		xorDecodeString(toXorChars("")));
	/** default key file path */
	private static String DEFAULT_BLOBID_CRYPTKEY_PATH = HOME_PATH +
		xorDecodeString(toXorChars(""));

    private static String DESTINY_PASSWD = xorDecodeString(toXorChars(""));

	/** the hashing algorithm name and the test input of main */
	private final static String[] strings = new String[2];
    /** obfuscate KEY define end */

	private static byte[] m_cbCryptKey;

	static
	{
		/** init the hashing algorithm name */
		strings[0] = xorDecodeString(toXorChars(""));
		strings[1] = xorDecodeString(toXorChars(""));

		try
		{
			loadSimpleCryptKey(System.getProperty(BLOBID_CRYPTKEY_CLASS_KEY, DEFAULT_BLOBID_CRYPTKEY_PATH));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Load the crypt key from the given key file path.
	 *
	 * @param strSerialPath	The key file path in physical file system.
	 */
	public static boolean loadSimpleCryptKey(String strSerialPath) throws Exception
	{
		/** load the key from the file system */
		return loadCryptKey(strSerialPath, false);
	}

	/**
	 * Load the crypt key from assigned key file.
	 *
	 * @param strSerialPath	The key file path in physical file system.
	 * @param bCtxLoad	ignored, the key file is always read from the file system
	 * @return boolean loading the key successfully or not.
	 */
	public static boolean loadCryptKey(String strSerialPath, boolean bCtxLoad) throws Exception
	{
		/** server name is not used */
		return loadCryptKey("", strSerialPath, false);
	}

	/**
	 * Load the crypt key from assigned key file.
	 *
	 * @param strSvrName	The server name, not used.
	 * @param strSerialPath	The key file path in physical file system.
	 * @param bCtxLoad	ignored, the key file is always read from the file system
	 * @return boolean loading the key successfully or not.
	 */
	public static boolean loadCryptKey(String strSvrName, String strSerialPath, boolean bCtxLoad) throws Exception
	{
		//first get the serial file data	 return
		try
		{
			FileInputStream fis = new FileInputStream(strSerialPath);

			ObjectInputStream ois = new ObjectInputStream(fis);

			BlobIDCryptKey k = (BlobIDCryptKey)ois.readObject();

			byte[] seq = k.getSeqNum();
			byte[] site  = k.getSiteName();
			byte[] serial  = new byte[seq.length + site.length];
			int i=0;
			for(i=0; i<seq.length; i++)
				serial[i] = seq[i];

			for(i=0; i<site.length; i++)
				serial[i + seq.length] = site[i];

			MessageDigest smd = MessageDigest.getInstance(strings[0]);
			m_cbCryptKey = new byte[16];

			System.arraycopy(smd.digest(serial), 0, m_cbCryptKey, 0, 16);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * shift an array to right by the given number
	 * @param src	source array
	 * @param loop  balance number, it can be negative number.
	 * @return shifted new array
	 */
	public static byte[] shiftRightByteArray(byte[] src, int loop)
	{
		if(src == null || src.length <= 0)
			return null;

		int mod;

		if(loop >= 0)
			mod = loop;
		else
			mod = loop % src.length + src.length;

		byte[] dest = new byte[src.length];

		System.arraycopy(src, src.length-mod, dest, 0, mod);
		System.arraycopy(src, 0, dest, mod, src.length - mod);

		return dest;
	}

	/**
	 * do two bytes xor and return
	 */
	public static byte xorBit(byte leaf, byte root)
	{
		return (byte)((leaf) ^ root);
	}

	/**
	 * do two Array xor and return, the size of result is equal to the length of the right array.
	 */
	public static byte[] xorArr(byte[] left, byte[] right)
	{
		if(left == null || right == null || left.length <= 0 || right.length <= 0)
			return null;

		//do the bit xor
		byte[] result = new byte[right.length];
		int rightLen = right.length, leftLen = left.length;

		for(int i=0; i<leftLen; i++)
			result[i] = xorBit(left[i], right[i%rightLen]);

		return result;
	}

	/**
	 * padding till the array can be divided by block value,
	 * 		fill into {0xFF, 0x00*} structure.
	 * @param data the buffer which will be padded
	 * @param block The block value which should be divisor for this array
	 * @return new array.
	 */
	public static byte[] paddingByteArr(byte[] data, int block)
	{
		if(data == null || data.length <= 0 || block == 0)
			return null;

		//mod the block data
		if(block < 0)
			block = -block;

		int rightLen = data.length;
		int pad = rightLen % block==0 ? 0 : (block - rightLen % block);
		int leftLen = rightLen + pad;
		byte[] result = new byte[leftLen];

		//1. copy the whole data
		System.arraycopy(data, 0, result, 0, rightLen);

		//2. pad the mark
		if(pad > 0)
			result[rightLen] = (byte)0xFF;

		//3. pad with zero
		for(int i=1; i<pad; i++)
			result[i+rightLen] = 0x00;

		return result;
	}

	/**
	 * remove the padding added by paddingByteArr, 0xFF is the tag.
	 * @param data the buffer which was padded
	 * @return new array removed padding pattern.
	 */
	public static byte[] erasePaddingByteArr(byte[] data)
	{
		if(data == null || data.length <= 0)
			return null;

		//first, seek the 0xFF pattern to confirm it is exist
		byte[] result = null;
		int endPos = data.length;

		//first for the last byte, which can any value include 0xFF itself
		if(data[endPos-1] == (byte)0xFF)
		{
			result = new byte[endPos-1];
			System.arraycopy(data, 0, result, 0, endPos -1);
			return result;
		}

		for(int i=endPos-1; i>=0; i--)
		{
			if(data[i] == (byte)0xFF)
			{
				//the mark counts as padding only if it is followed by zeros alone
				boolean padded = true;

				for(int j=i+1; j<endPos; j++)
					if(data[j] != (byte)0x00)
						padded = false;

				if(padded)
					endPos = i;
				else
					endPos = data.length;
				break;
			}
			else if(data[i] != (byte)0x00)
			{
				//it encounter meaningful data, so return original buffer
				endPos = data.length;
				break;
			}
		}

		result = new byte[endPos];
		System.arraycopy(data, 0, result, 0, endPos);

		return result;
	}

	/**
	 * do a round crypt operation with the obfuscation mode.
	 * @param key	the round key, half the length of source.
	 */
	public static byte[] round(byte[] source, byte[] key)
	{
		if(source == null || source.length <= 0 || key == null || key.length <= 0)
			return null;

		if(source.length != 2*key.length)
			return null;

		int keyLen = key.length;
		byte[] tmpbuf = new byte[keyLen];
		//first take out the low end
		System.arraycopy(source, 0, tmpbuf, 0, keyLen);
		tmpbuf = xorArr(tmpbuf, key);

		//second, set the high end into the low end
		System.arraycopy(source, keyLen, source, 0, keyLen);
		System.arraycopy(tmpbuf, 0, source, keyLen, keyLen);

		tmpbuf = null;

		return source;
	}

	/**
	 * undo a round crypt operation.
	 * @param key	the round key, half the length of source.
	 */
	public static byte[] invround(byte[] source, byte[] key)
	{
		if(source == null || source.length <= 0 || key == null || key.length <= 0)
			return null;

		if(source.length != 2*key.length)
			return null;

		int keyLen = key.length;
		byte[] tmpbuf = new byte[keyLen];
		//first take out the high end
		System.arraycopy(source, keyLen, tmpbuf, 0, keyLen);
		tmpbuf = xorArr(tmpbuf, key);

		//second, set the low end into the high end
		System.arraycopy(source, 0, source, keyLen, keyLen);
		System.arraycopy(tmpbuf, 0, source, 0, keyLen);

		tmpbuf = null;

		return source;
	}

	/**
	 * Encrypt the data with given key.
	 */
	public static byte[] encrypt(byte[] data, byte[] key)
	{
		/** data and key must both be 16 bytes */
		if(data == null || key == null || data.length != 16 || key.length != 16)
			return null;

		/** pawn the key to each round */
		byte[] keybuf = new byte[8];

		for(int i=0; i<9; i++)//9 round crypt operation
		{
			/**
			 * important: like the horizontal shift, each time it will move ONLY ONE byte
			 */
			System.arraycopy(key, i, keybuf, 0, 8);
			data = round(data, keybuf);
		}

		keybuf = null;

		return data;
	}

	/**
	 * Decrypt the data with given key.
	 */
	public static byte[] decrypt(byte[] data, byte[] key)
	{
		/** data and key must both be 16 bytes */
		if(data == null || key == null || data.length != 16 || key.length != 16)
			return null;

		/** pawn the key to each round */
		byte[] keybuf = new byte[8];

		for(int i=0; i<9; i++)//9 round crypt operation
		{
			/**
			 * important: like the horizontal shift, each time it will move ONLY ONE byte,
			 * in the reverse order of encrypt.
			 */
			System.arraycopy(key, 8 - i, keybuf, 0, 8);
			data = invround(data, keybuf);
		}

		keybuf = null;

		return data;
	}

	/**
	 * Encrypt the string with stand function and return result in HEX.
	 */
	public static   String encryptString(String content)
	{
		/** 调用填充函数，使其可以分割 */
		byte[] srcbuf = paddingByteArr(content.getBytes(), 16);
		byte[] cryptbuf = new byte[srcbuf.length];
		byte[] tmpbuf = new byte[16];
		int total = srcbuf.length / 16;

		for(int i=0; i<total; i++)
		{
			System.arraycopy(srcbuf, i*16, tmpbuf, 0, 16);
			System.arraycopy(encrypt(tmpbuf, m_cbCryptKey), 0, cryptbuf, i*16, 16);
		}

		return byteArrToHexStr(cryptbuf);
	}

	/**
	 * Encrypt the string with stand function and return result in HEX.
	 */
	@Override
	public String encValue(String content)
	{
		return encryptString(content);
	}

	/**
	 * Decrypt the string with stand function and return result in String format.
	 */
	public static  String decryptString(String encbuf)
	{
		if(encbuf == null || encbuf.length() <= 0)
			return "";

		/** the encrypted data must consist of whole 16 bytes blocks */
		byte[] encArr = HexStrTobyteArr(encbuf);
		if((encArr.length % 16) != 0)
			return "";

		byte[] decbuf = new byte[encArr.length];
		byte[] tmpbuf = new byte[16];
		int total = encArr.length / 16;

		for(int i=0; i<total; i++)
		{
			System.arraycopy(encArr, i*16, tmpbuf, 0, 16);
			System.arraycopy(decrypt(tmpbuf, m_cbCryptKey), 0, decbuf, i*16, 16);
		}

		decbuf = erasePaddingByteArr(decbuf);
		return new String(decbuf);
	}

	/**
	 * Decrypt the string with stand function and return result in String format.
	 */
	@Override
	public String decValue(String encbuf)
	{
		return decryptString(encbuf);
	}

	/**
	 * the main program entry
	 *
	 */
	public static void main(String[] args)
	{
		byte[] in = new byte[10];
		byte[] k = new byte[10];
		for(int i=0; i<in.length; i++)
		{
			in[i] = Byte.parseByte(String.valueOf(5+ i), 10);
			k[i] = Byte.parseByte(String.valueOf(8+ i), 10);
		}

		System.out.println(SimpleCryptor.byteArrToHexStr(in));
		System.out.println(SimpleCryptor.byteArrToHexStr(SimpleCryptor.shiftRightByteArray(in, 3)));
		System.out.println(SimpleCryptor.byteArrToHexStr(SimpleCryptor.shiftRightByteArray(in, 7)));
		System.out.println(SimpleCryptor.byteToHex(SimpleCryptor.xorBit(in[3],in[5])));
		System.out.println(SimpleCryptor.byteArrToHexStr(k));
		System.out.println(SimpleCryptor.byteArrToHexStr(SimpleCryptor.xorArr(in, k)));
		System.out.println(SimpleCryptor.byteArrToHexStr(SimpleCryptor.paddingByteArr(in, 8)));

		try
		{
			MessageDigest.getInstance(strings[0]);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}

		long ts = System.currentTimeMillis();

		//system.arraycopy() test code
		byte[] tmpbuf = new byte[10];
		byte[] tmpkey = new byte[5];
		System.arraycopy(in, 0, tmpbuf, 0, 10);
		System.arraycopy(k, 5, tmpkey, 0, 5);
		System.out.println(SimpleCryptor.byteArrToHexStr(SimpleCryptor.round(tmpbuf, tmpkey)));
		System.out.println(SimpleCryptor.byteArrToHexStr(SimpleCryptor.paddingByteArr(tmpbuf, 16)));
		System.out.println(SimpleCryptor.byteArrToHexStr(SimpleCryptor.paddingByteArr(k, 16)));

		byte[] enc = SimpleCryptor.encrypt(SimpleCryptor.paddingByteArr(tmpbuf, 16), SimpleCryptor.paddingByteArr(k, 16));
		System.out.println(SimpleCryptor.byteArrToHexStr(enc));

		enc = SimpleCryptor.decrypt(enc, SimpleCryptor.paddingByteArr(k, 16));
		System.out.println(SimpleCryptor.byteArrToHexStr(enc));

		enc = SimpleCryptor.erasePaddingByteArr(enc);
		System.out.println(SimpleCryptor.byteArrToHexStr(enc));

		/** 测试加解密功能 */
		String encstr = encryptString(strings[1]);

		System.out.println(encstr);

		encstr = decryptString(encstr);

		System.out.println(encstr);
		System.out.println(String.valueOf((System.currentTimeMillis() - ts)));
	}

	/** obfuscation code start */
	private static char[] toXorChars(String s)
	{
		/** simple obfuscation, can only been used for single char now */
		char[] cs = s.toCharArray();
		int magic = 21;
		if(cs.length == 1)
			cs[0] ^= magic;
		return cs;
	}

	private static String xorDecodeString(char[] cs)
	{
		for(int i=0, j=cs.length; i<j; i++)
			cs[i] ^= getKey(i);
		return new String(cs).intern();
	}

	private static int getKey(int keyId)
	{
		int result = 0;

		// generate integer key by key id
		switch(keyId % 5)
		{
			case 0: result = xOr0; break;
			case 1: result = xOr1; break;
			case 2: result = xOr2; break;
			case 3: result = xOr3; break;
			default: result = xOr4;
		}

		return result;
	}
	private static final int xOr0 = 60, xOr1 = 16, xOr2 = 69, xOr3 = 11, xOr4 = 21;
	/** obfuscation code end */

}
