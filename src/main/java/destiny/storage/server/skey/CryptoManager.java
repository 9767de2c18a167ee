/*
 * Supplies ciphers and cipher-wrapped streams for stored content under two schemes: password-based
 * DES (PBEWithMD5AndDES), whose password comes from a sealed file, and AES/CBC, whose key and IV
 * come from a SHA-256 hash of a fixed string. generate writes the sealed password file with a
 * DESede cipher, and loadSecretKey reads it back with the same cipher. loadSecretKey must run
 * before any PBE cipher is built. It also picks the scheme that getInputStream and getOutputStream
 * dispatch on. All state is static and shared by every caller: password, enabled flag, scheme
 * type, key factory, salt and iteration count.
 */
package destiny.storage.server.skey;

import com.sun.crypto.provider.SunJCE;

import alrarix.common.util.IOUtils;
import alrarix.common.util.Stopwatch;
import alrarix.storage.StorageException;
import alrarix.storage.StorageMsgID;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoManager {
	private static Logger logger = LoggerFactory.getLogger(CryptoManager.class.getName());
	/**
	 * Unsealed PBE password; null until loadSecretKey has read the key file.
	 */
	private static char[] s_Password;
	/**
	 * Stays false until loadSecretKey succeeds; getPBECipher refuses to work while it is false,
	 * and loadSecretKey skips reading the file once it is true.
	 */
	private static boolean s_bEnableCroptoManager = false;
	private static SecretKeyFactory s_SKeyFac;
	
	/**
	 * Scheme chosen by loadSecretKey from a system property; CRYPTO_TYPE_AES makes isAES true, and
	 * every other value uses the PBE path.
	 */
	private static int s_cryptoType = 0;
	private static final int CRYPTO_TYPE_DES = 0;
	private static final int CRYPTO_TYPE_AES = 1;

	/**
	 * 16 bytes gives a 128-bit AES key, and the IV must match the 16-byte AES block.
	 */
	private static final int AES_KEY_BYTE = 16;
	private static final int AES_IV_BYTE = 16;
	private static final int AES_MAX_FILE_BUF = 8192;
	private static final String AES_PASSWORD = "PLACEHOLDER_AES_PASSWORD";
	private static final String AES_TRANSFOMATION = "AES/CBC/PKCS5Padding";

	private static byte[] s_salt;
	private static int s_nIteration;
	static {		
		// Registers SunJCE when it is absent, so the PBE factory lookup below can find the
		// algorithm.
		Provider p = Security.getProvider( "SunJCE" );
	    if( p == null ) {
	        p = new com.sun.crypto.provider.SunJCE();
	        Security.addProvider( p );
	    }
	    
	    logger.debug("Security Provider : " + p.getInfo());
	    
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			logger.debug("Security Privider Class Name : " + p.getClass().getName());
			logger.debug("ClassLoader Name : " + cl.getClass().getName());			
			logger.debug("Provider ClassLoader : " + p.getClass().getClassLoader());
		
			// If this lookup fails, the error is only printed and s_SKeyFac remains null for every
			// later PBE call.
			s_SKeyFac  = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
		}
		catch( Exception ex ) 
		{
			ex.printStackTrace();
			System.err.println(new Date() + " CryptoManager's static initializer : " + ex.getMessage());
		}
		
		// placeholder salt
		s_salt = new byte[] {
	            (byte)0x00, (byte)0x00, (byte)0x00,
	            (byte)0x00, (byte)0x00, (byte)0x00,
	            (byte)0x00, (byte)0x00 };
	    // The salt and this iteration count feed the PBEParameterSpec for every PBE cipher, so
	    // encryption and decryption must use the same values.
	    s_nIteration = 20;
	}
	
	/**
	 * Builds a 24-byte triple-DES key by copying the 20-byte SHA-1 digest of a fixed seed into
	 * bytes 0 to 19 and padding bytes 20 to 23 with 0x20, since DESedeKeySpec needs 24 bytes. ECB
	 * needs no IV, and every call yields the same key, so generate and loadSecretKey agree.
	 */
	private static Cipher getDESedeCipher(int nMode) throws GeneralSecurityException{
		byte[] DESKey = new byte[24];
		MessageDigest msgDigest = MessageDigest.getInstance("SHA-1");
		
		System.arraycopy(msgDigest.digest("PLACEHOLDER_DESEDE_SEED".getBytes()), 0, DESKey, 0, 20);
		DESKey[20] = 0x20;
		DESKey[21] = 0x20;
		DESKey[22] = 0x20;
		DESKey[23] = 0x20;
		
		Cipher DESedeCipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");		
		KeySpec keySpec = new DESedeKeySpec(DESKey);
		SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DESede");
		SecretKey sk = secretKeyFactory.generateSecret(keySpec);			
		DESedeCipher.init(nMode, sk);	
		return DESedeCipher;
	}
	
	/**
	 * Rebuilds the key from the stored password and returns a fresh cipher on each call. It throws
	 * StorageException until loadSecretKey has run.
	 */
	private static Cipher getPBECipher(int nMode) throws GeneralSecurityException, StorageException{
		if(!s_bEnableCroptoManager)throw new StorageException(StorageMsgID.getMsg(StorageMsgID.SECRETKEY_NOT_INSTALLED));
		
		SecretKey pbeKey = s_SKeyFac.generateSecret(new PBEKeySpec(s_Password));
		Cipher PBECipher = Cipher.getInstance("PBEWithMD5AndDES");
		PBECipher.init(nMode, pbeKey, new PBEParameterSpec(s_salt, s_nIteration));
		return PBECipher;
	}
	
	/**
	 * nMode alone decides the direction, so an input stream in ENCRYPT_MODE yields ciphertext as
	 * it is read.
	 */
	public static CipherInputStream getInputStream(InputStream is, int nMode) throws GeneralSecurityException, StorageException{	
		if(isAES())
			return new CipherInputStream(is, getAESCipher(nMode));

		return new CipherInputStream(is, getPBECipher(nMode));
	}
	
	public static CipherOutputStream getOutputStream(OutputStream os, int nMode) throws GeneralSecurityException, StorageException{
		if(isAES())
			return new CipherOutputStream(os, getAESCipher(nMode));
		
		return new CipherOutputStream(os, getPBECipher(nMode));
	}
	
	/**
	 * These four wrappers ignore the configured scheme. The DES ones still need loadSecretKey
	 * first.
	 */
	public static CipherInputStream getAESInputStream(InputStream is, int nMode) throws GeneralSecurityException, StorageException{	
		return new CipherInputStream(is, getAESCipher(nMode));
	}
	
	public static CipherInputStream getDESInputStream(InputStream is, int nMode) throws GeneralSecurityException, StorageException{	
		return new CipherInputStream(is, getPBECipher(nMode));
	}
	
	public static CipherOutputStream getAESOutputStream(OutputStream os, int nMode) throws GeneralSecurityException, StorageException{
		return new CipherOutputStream(os, getAESCipher(nMode));
	}
	
	public static CipherOutputStream getDESOutputStream(OutputStream os, int nMode) throws GeneralSecurityException, StorageException{
		return new CipherOutputStream(os, getPBECipher(nMode));
	}
	
	/**
	 * Unseals the password string from the serialized SealedObject and closes the stream in
	 * finally. Later calls skip the file but re-read the scheme property. Integer.getInteger
	 * returns 0 (DES) when the property is missing or not an integer.
	 */
	public static void loadSecretKey(String szFilePath) throws GeneralSecurityException, IOException, ClassNotFoundException, FileNotFoundException {
		if(!s_bEnableCroptoManager){
			Cipher DESedeCipher = getDESedeCipher(Cipher.DECRYPT_MODE);
			ObjectInputStream ois = new ObjectInputStream(IOUtils.getInputStream(szFilePath));
			try {
				SealedObject so = (SealedObject)ois.readObject();
				s_Password = ((String)so.getObject(DESedeCipher)).toCharArray();	
			} finally {
				ois.close();
			}
		}
		s_bEnableCroptoManager = true;
		s_cryptoType = Integer.getInteger("alrarix.storage.server.CryptoManager.ID", CRYPTO_TYPE_DES);
	}
	
	/**
	 * bFail stays true unless writeObject returns, so after a failed write the file is closed and
	 * then deleted.
	 */
	public static void generate(String szPasswd, String szFileName) throws GeneralSecurityException, IOException{
		Cipher DESedeCipher = getDESedeCipher(Cipher.ENCRYPT_MODE);
		SealedObject so = new SealedObject(szPasswd, DESedeCipher);
		ObjectOutputStream os = null;
		File file = new File(szFileName);

		boolean bFail = true;
		try{
			os = new ObjectOutputStream(new FileOutputStream(file));
			os.writeObject(so);
			bFail = false;
		}finally{
			if(os != null){
				try{
					os.close();}
				catch(IOException ioe){
					throw ioe;}
				finally{
					if(bFail)
						file.delete();}
			}
		}
	}
	
	/**
	 * Each call builds a new cipher, so callers never share cipher state.
	 */
	public static Cipher getAESEncryptCipher() throws GeneralSecurityException {
		return getAESCipher(Cipher.ENCRYPT_MODE);
	}

	public static Cipher getAESDecryptCipher() throws GeneralSecurityException {
		return getAESCipher(Cipher.DECRYPT_MODE);
	}

	/**
	 * Encrypt and decrypt modes build the same cipher in the given mode, and any other mode yields
	 * null.
	 */
	private static Cipher getAESCipher(int mode) throws GeneralSecurityException {
		if( mode == Cipher.ENCRYPT_MODE ) {
			return generateAESCipher(mode);
		} else if( mode == Cipher.DECRYPT_MODE ) {
			return generateAESCipher(mode);
		}
		
		return null;
	}

	/**
	 * SHA-256 gives 32 bytes, so the length check passes. The key and the IV are both filled from
	 * bytes 0 to 15 of the digest, and bytes 16 to 31 are unused.
	 */
	private static synchronized Cipher generateAESCipher(int mode) throws GeneralSecurityException {

		MessageDigest digest = MessageDigest.getInstance("SHA-256");		
		digest.reset();
		byte[] hashValue = digest.digest(AES_PASSWORD.getBytes());
		
		byte[] keyValue = new byte[AES_KEY_BYTE];
		byte[] ivValue = new byte[AES_IV_BYTE];

		if( hashValue.length < AES_KEY_BYTE ) {
			throw new GeneralSecurityException("hash value is too short");
		} else {
		    for(int i=0; i<AES_KEY_BYTE; i++) {
		        keyValue[i] = hashValue[i]; 
		    }
		}

		for(int i=0; i<AES_IV_BYTE; i++) {
			ivValue[i] = hashValue[i];
		}

		Cipher cipher = Cipher.getInstance(AES_TRANSFOMATION);
        AlgorithmParameterSpec ivSpec = new IvParameterSpec(ivValue);
        SecretKeySpec key = new SecretKeySpec(keyValue, "AES");
		cipher.init( mode, key, ivSpec );
		
		return cipher;
	}
	
	public static void AESDecryptFile(String source, String target) throws Exception {
		
		File sourceFile = new File(source);
		File targetFile = new File(target);
		
		// The streams opened here are closed by AESCryptFile.
		AESCryptFile(getAESDecryptCipher(), new FileInputStream(sourceFile), new FileOutputStream(targetFile));
	}
	
	public static void AESEncryptFile(String source, String target) throws Exception {

		File sourceFile = new File(source);
		File targetFile = new File(target);
		
		AESCryptFile(getAESEncryptCipher(), new FileInputStream(sourceFile), new FileOutputStream(targetFile));
	}

	public static void AESEncryptFile(InputStream source, OutputStream target) throws Exception {
		AESCryptFile(getAESEncryptCipher(), source, target);
	}

	/**
	 * Stream form that runs the data through the decrypt cipher.
	 */
	public static void AESEecryptFile(InputStream source, OutputStream target) throws Exception {
		AESCryptFile(getAESDecryptCipher(), source, target);
	}
	

	/**
	 * Copies the input in 8192-byte chunks through the cipher. Closing os flushes the buffer and
	 * makes CipherOutputStream finish the last block with PKCS5 padding; for example, 20 input
	 * bytes encrypt to 32. It closes output before input, and closes both even when an IOException
	 * is rethrown.
	 */
	private static void AESCryptFile(Cipher cipher, InputStream source, OutputStream target) throws Exception {
		
		InputStream is = null;
		OutputStream os = null;
		
		try {

			is = new BufferedInputStream(source);
			os = new BufferedOutputStream(new CipherOutputStream(target, cipher));
			
			int read = -1;
		    byte[] buffer = new byte[AES_MAX_FILE_BUF];
	
		    while((read = is.read(buffer)) != -1) {
		        os.write(buffer, 0, read);
		    }
		
		    
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
		    if( os != null) {
		    	os.close();
		    }
		    if( is != null ) {
		    	is.close();
		    }
		}
	}
	
	private static boolean isAES(){
		return s_cryptoType == CRYPTO_TYPE_AES;
	}
	
	/**
	 * Private constructor, since every member is static.
	 */
	private CryptoManager(){}
	
	/**
	 * Manual driver: loads a key file, serializes the derived PBE key to result.ser, then times
	 * the encryption of a text file through getInputStream in ENCRYPT_MODE.
	 */
	public static void main(String args[]) throws Exception{
		loadSecretKey("SecretKey1.ser");
		System.out.println("passwd " + new String(s_Password));

		SecretKey sk = s_SKeyFac.generateSecret(new PBEKeySpec(s_Password));
		ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream("result.ser"));
		os.writeObject(sk);
		os.close();
		
		String szFile = "test";
		String szExt = ".txt";
		Stopwatch sw = new Stopwatch();
		
		FileInputStream fis = new FileInputStream("D:/" + szFile + szExt);
		CipherInputStream cis = CryptoManager.getInputStream(fis, Cipher.ENCRYPT_MODE);
		FileOutputStream fos = new FileOutputStream("D:/" + szFile + "_en" + szExt);
		
		sw.start();
		IOUtils.streamCopier(cis, fos, true);
		System.out.println("Time " + sw.getElapsedTime());
		sw.reset();
	}
}
