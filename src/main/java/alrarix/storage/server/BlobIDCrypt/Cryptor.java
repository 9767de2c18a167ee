/*
 * Pass-through IBlobIDCryptor: values and directory names come back unchanged, the key loaders
 * report success without reading the file, and init does nothing. The static helpers convert
 * between bytes and two-character lowercase hex.
 */
package alrarix.storage.server.BlobIDCrypt;

public class Cryptor implements IBlobIDCryptor
{
    private static final String cryptorName = xorDecodeString(toXorChars(""));
    
	public Cryptor()
	{
	}
	
	public void init() throws Exception
	{
	}
	
	public String getName()
	{
	    return cryptorName;
	}
	
	public static String byteToHex(byte b)
	{
		// Masking with 0xFF maps negative bytes into 0..255, so -1 gives "ff". A single digit,
		// such as "a" for 10, is padded to "0a".
		String szHex = Integer.toHexString(b & 0xFF);
		if (szHex.length() <= 1)
			szHex = "0" + szHex;
		return szHex;
	}
	
	public static byte hexStrTobyte(String szHex)
	{
		// Parses the text into an int and then narrows it, so "ff" gives 255 and then -1.
		return (byte)Integer.parseInt(szHex, 16);
	}
	
	public static String byteArrToHexStr(byte[] cbArray)
	{
		// A null input yields an empty string rather than an exception.
		if (cbArray == null)
			return "";
			
		StringBuffer szRet = new StringBuffer();
		
		for (int i = 0; i < cbArray.length; i++)
			szRet.append(byteToHex(cbArray[i]));			
	
		return szRet.toString();
	}
	
	public static byte[] HexStrTobyteArr(String szHexStr)
	{
		// Expects an even length; with an odd length the last substring call runs past the end and
		// throws. For example, "0aff" becomes {10, -1}.
		byte[] cbArr = new byte[szHexStr.length()/2];

		int nCount = 0;
		for (int i = 0; i < szHexStr.length(); i+=2)
		{
			cbArr[nCount++] = hexStrTobyte(szHexStr.substring(i,i+2));
		}
		
		return cbArr;
	}
	
	public boolean loadCryptKey(String szFile) throws Exception
	{	
		return true;
	}
	
	public boolean loadBIDCryptKey(String szFile) throws Exception
	{	
		return true;
	}
	
	public String getEncryptDir(String szDir) throws Exception
	{
		return szDir;
	}
	
	public String getDecryptDir(String szDir) throws Exception
	{
		return szDir;
	}
	
	public String encValue(String szFile) throws Exception
	{
		return szFile;
	}
	
	public String decValue(String szFile) throws Exception
	{
		return szFile;
	}
	
    private static char[] toXorChars(String s){
        char[] chrs =  s.toCharArray();

        if(chrs.length == 1){
            chrs[0] ^= 0x39;
        }
        return chrs;
    }
    private static String xorDecodeString(char[] encoded){
            char[] decoded = encoded;
            // Uses the same position-keyed XOR as the other classes, applied in place with its own
            // five keys.
            for(int i = 0, n = (decoded=encoded).length; i < n; i++){
               switch(i%5){
                 case 0:
                   decoded[i] = (char)(encoded[i]^79);
                   break;
                case 1:
                   decoded[i] = (char)(encoded[i]^19);
                   break;
                case 2:
                   decoded[i] = (char)(encoded[i]^20);
                   break;
                case 3:
                   decoded[i] = (char)(encoded[i]^28);
                   break;
                default:
                   decoded[i] = (char)(encoded[i]^57);
               }
            }
            return (new String(decoded)).intern();
        }
}
