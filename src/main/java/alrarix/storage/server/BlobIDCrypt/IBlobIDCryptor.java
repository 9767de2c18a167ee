/*
 * Extends the value encryption contract with setup, a name, blob ID key loading and directory name
 * transforms.
 */
package alrarix.storage.server.BlobIDCrypt;

public interface IBlobIDCryptor extends ICryptor
{
	public void init() throws Exception;
	public String getName();

	public boolean loadBIDCryptKey(String szFile) throws Exception;
	
	public String getEncryptDir(String szDir) throws Exception; 
	
	public String getDecryptDir(String szDir) throws Exception;
}
