/*
 * Carries the three byte arrays that make up a blob ID key (site name, IP and sequence number),
 * plus a table of product names built once when the class loads. Values come in through the
 * constructors or setters and go out through the getters as the same array references, with no
 * copying or checking.
 */
package alrarix.storage.server.BlobIDCrypt;

import java.io.Serializable;

public class BlobIDCryptKey implements Serializable
{
	private static final String m_arrProductNames[] = 
	{
		xorDecodeString(toXorChars("")),
		xorDecodeString(toXorChars("")),
		xorDecodeString(toXorChars("")),
		xorDecodeString(toXorChars("")),
		xorDecodeString(toXorChars(""))
	};
	
	private static final String m_sDelim = "";
	
	private static final String defaultSiteName = xorDecodeString(toXorChars(""));
	private byte[] m_cbSiteName;
	private byte[] m_cbIP;
	private byte[] m_cbSeq;
    
    /**
     * Leaves all three arrays null until the setters are called.
     */
    public BlobIDCryptKey() throws Exception {
    }
    
	public BlobIDCryptKey(byte[] cbIP, byte[] cbSeq)  throws Exception
	{
	    // Turns the shared default site name into bytes using the platform default charset.
	    this(defaultSiteName.getBytes(), cbIP, cbSeq);
	}

	public BlobIDCryptKey(byte[] cbSiteName, byte[] cbIP, byte[] cbSeq)  throws Exception
	{
		m_cbSiteName = cbSiteName;
		m_cbIP = cbIP;
		m_cbSeq = cbSeq;
	}
	
	
	public void setSiteName(byte[] cbSiteName){
	    m_cbSiteName = cbSiteName;
	}
	
    public void setIP(byte[] cbIP)
    {
        m_cbIP = cbIP;
    }
    
    public void setSeqNum(byte[] cbSeq)
      {
          m_cbSeq = cbSeq;
      }
	
    
	public byte[] getSiteName(){
	    return m_cbSiteName;
	}
	
	public byte[] getIP()
	{
		return m_cbIP;
	}
	
	public byte[] getSeqNum()
	{
		return m_cbSeq;
	}

	/**
	 * Returns the static array itself, so an element a caller changes is seen by every instance.
	 */
	public String[] getProductNames()
	{
		return m_arrProductNames;
	}
	
    private static char[] toXorChars(String s){
        char[] chrs =  s.toCharArray();

        if(chrs.length == 1){
            chrs[0] ^= 0x33;
        }
        return chrs;
    }
    private static String xorDecodeString(char[] encoded){
            char[] decoded = encoded;
            // Works in place, because decoded and encoded are the same array, so the caller's
            // array is overwritten. The key cycles every five positions: index 7 gives 7 % 5 = 2
            // and key 109.
            for(int i = 0, n = (decoded=encoded).length; i < n; i++){
               switch(i%5){
                 case 0:
                   decoded[i] = (char)(encoded[i]^3);
                   break;
                case 1:
                   decoded[i] = (char)(encoded[i]^126);
                   break;
                case 2:
                   decoded[i] = (char)(encoded[i]^109);
                   break;
                case 3:
                   decoded[i] = (char)(encoded[i]^113);
                   break;
                default:
                   decoded[i] = (char)(encoded[i]^51);
               }
            }
            return (new String(decoded)).intern();
        }
}
