/*
 * Contract for loading a key from a file and for encrypting and decrypting string values.
 */
package alrarix.storage.server.BlobIDCrypt;

public interface ICryptor
{
	public boolean loadCryptKey(String szFile) throws Exception;
		
	public String encValue(String szValue) throws Exception;
	
	public String decValue(String szValue) throws Exception;
}
