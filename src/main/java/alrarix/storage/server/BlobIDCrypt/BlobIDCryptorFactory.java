/*
 * Picks and creates, once when the class loads, the single IBlobIDCryptor that the whole server
 * shares through getBlobIDCryptor. One system property decides whether the implementation class
 * name comes from a second property (with a default) or is a fixed name. The class is then loaded
 * by reflection and built through its no-argument constructor.
 */
package alrarix.storage.server.BlobIDCrypt;

public class BlobIDCryptorFactory 
{
	private static final String DEFAULT_BLOBID_CRYPTOR = xorDecodeString(toXorChars(""));
	private static final String BLOBID_CRYPTOR_IMPL_KEY = xorDecodeString(toXorChars(""));
	private static IBlobIDCryptor s_IBlobIDCryptor = null;
	/**
	 * Declared above the static block so it is already set when that block runs, since static
	 * initializers run in source order.
	 */
	private static String m_szUseCryptBlobID = System.getProperty(xorDecodeString(toXorChars("")), xorDecodeString(toXorChars("")));
	
	static
	{
		try
		{
			String szClassName = (m_szUseCryptBlobID.equalsIgnoreCase(xorDecodeString(toXorChars("")))?System.getProperty(BLOBID_CRYPTOR_IMPL_KEY, DEFAULT_BLOBID_CRYPTOR):xorDecodeString(toXorChars("")));
			if (s_IBlobIDCryptor == null)
			{	
				s_IBlobIDCryptor = (IBlobIDCryptor)Class.forName(szClassName).newInstance(); 
			}
		}	
		catch (Exception e)
		{
			// A failure to load, cast or construct the class is only printed and leaves the
			// cryptor null, so getBlobIDCryptor then returns null.
			e.printStackTrace();
		}
    	System.out.println(xorDecodeString(toXorChars("")));
	}
	
	public static IBlobIDCryptor getBlobIDCryptor()
	{
		return s_IBlobIDCryptor;
	}
	
	private BlobIDCryptorFactory()
	{
	}
    private static char[] toXorChars(String s){
        char[] chrs =  s.toCharArray();

        if(chrs.length == 1){
            chrs[0] ^= 0x73;
        }
        return chrs;
    }
    private static String xorDecodeString(char[] encoded){
            char[] decoded = encoded;
            for(int i = 0, n = (decoded=encoded).length; i < n; i++){
               switch(i%5){
                 case 0:
                   decoded[i] = (char)(encoded[i]^10);
                   break;
                case 1:
                   decoded[i] = (char)(encoded[i]^31);
                   break;
                case 2:
                   decoded[i] = (char)(encoded[i]^60);
                   break;
                case 3:
                   decoded[i] = (char)(encoded[i]^69);
                   break;
                default:
                   decoded[i] = (char)(encoded[i]^115);
               }
            }
            return (new String(decoded)).intern();
        }
}
