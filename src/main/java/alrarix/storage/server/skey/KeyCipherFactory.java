/*
 * Builds javax.crypto ciphers and cipher streams from two key sources: a key and IV derived from a
 * digest of keySeed, and a password-based key whose password is read from a sealed file. Class
 * loading first turns every stored literal into text through toCharsXor and xorToString, registers
 * a SunJCE provider if the named one is absent, and creates the shared keyFactory. loadPassword
 * must run before any password-based cipher is made; it fills password, sets initialized and reads
 * the mode field that openEncryptingStream and openDecryptingStream use to choose between the two
 * cipher kinds. The file and stream helpers push data through a seeded cipher in 8 KB chunks.
 */
package alrarix.storage.server.skey;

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

/**
 * Create instances of Cipher for encryption and decryption.
 */
public class KeyCipherFactory
{
    private static Logger logger = LoggerFactory.getLogger (KeyCipherFactory.class.getName ());

    /**
     * Plain password text unsealed by loadPassword; it stays null until that method succeeds, and
     * createPbeCipher reads it.
     */
    private static char[] password;
    /**
     * Set true by loadPassword once the sealed file has been read and never reset, so later
     * loadPassword calls skip the file.
     */
    private static boolean initialized = false;
    /**
     * Password-based key factory made in the static block; it stays null if that lookup throws,
     * because the catch only reports the error.
     */
    private static SecretKeyFactory keyFactory;
    /* 1 selects the seeded cipher for the stream methods, any other value the password-based cipher. */
    private static int mode = 0;
    /**
     * Values of the mode field; loadPassword reads the system property named strings[8] and falls
     * back to PBE_MODE when it is unset or not an integer.
     */
    private static final int PBE_MODE = 0;
    private static final int LEGACY_MODE = 1;

   /**
    * Both lengths are 16, and createSeededCipher depends on that: its length guard checks
    * keyLength while its copy loops run to ivLength, so ivLength must not exceed keyLength.
    */
   private static final int keyLength  = 16;
   private static final int ivLength   = 16;
   private static final int bufferSize = 8 * 1024;  // same as BufferedInputStream

   /**
    * Algorithm names, file names and messages, looked up by index; every slot is filled in the
    * static block before any static method can use it.
    */
   private static final String[] strings;

   /**
    * Text digested by createSeededCipher to derive its key and IV; transformation is the
    * Cipher.getInstance name used there.
    */
   private static final String keySeed;
   private static final String transformation;

    static
   {
       // Each entry is its literal run through toCharsXor and then xorToString; both steps XOR
       // characters, so, for example, a one-character literal ends up XORed with 0x6b and then
       // 0x21, a net 0x4a.
       strings = new String[17];
       transformation = xorToString(toCharsXor(""));
       keySeed = xorToString(toCharsXor(""));

       strings[0] = xorToString(toCharsXor(""));
       strings[1] = xorToString(toCharsXor (""));
       strings[2] = xorToString(toCharsXor (""));
       strings[3] = xorToString(toCharsXor (""));
       strings[4] = xorToString(toCharsXor (""));
       strings[5] = xorToString(toCharsXor (""));
       strings[6] = xorToString(toCharsXor (""));
       strings[7] = xorToString(toCharsXor (""));
       strings[8] = xorToString(toCharsXor (""));
       strings[9] = xorToString(toCharsXor (""));
       strings[10] = xorToString(toCharsXor (""));
       strings[11] = xorToString(toCharsXor (""));
       strings[12] = xorToString(toCharsXor (""));
       strings[13] = xorToString(toCharsXor (""));
       strings[14] = xorToString(toCharsXor (""));
       strings[15] = xorToString(toCharsXor (""));
       strings[16] = xorToString(toCharsXor (""));

       // Looks the provider up by name and registers a new SunJCE instance only when it is
       // missing, so the later getInstance calls can resolve their algorithms.
       Provider provider = Security.getProvider (xorToString(toCharsXor("")));
       if (provider == null)
       {
           provider = new SunJCE();
           Security.addProvider (provider);
       }
       logger.debug ( xorToString(toCharsXor("")) +provider.getInfo());


       try
       {
           // The context class loader is fetched only so it can be logged beside the provider's
           // own loader.
           ClassLoader classLoader = Thread.currentThread ().getContextClassLoader ();
           logger.debug (xorToString(toCharsXor("")) + provider.getClass ().getName ());
           logger.debug (xorToString(toCharsXor("")) + classLoader.getClass ().getName ());
           logger.debug (xorToString(toCharsXor("")) + provider.getClass ().getClassLoader ());
           // A failure here leaves keyFactory null, but the block still completes, so the class
           // loads and the problem shows up only when keyFactory is used.
           keyFactory = SecretKeyFactory.getInstance(strings[7]);
       }
       catch (Exception x)
       {
           x.printStackTrace ();
           System.err.println (new Date ()+xorToString(toCharsXor("")) + x.getMessage ());
       }

   }



    /* Salt and iteration count for the password-based cipher.*/
   private static byte[] salt = new byte[]{};
   /**
    * Both values go into every PBEParameterSpec, so changing either gives a different cipher and
    * data written with the old values no longer decrypts. They are initialised after the static
    * block in textual order, which works because only createPbeCipher reads them, at call time.
    */
   private static int iterationCount = 20;


    /**
     * Builds the cipher that seals and unseals the password file for the given Cipher mode; the
     * same inputs give the same key on every call, which is what lets saveSealedPassword and
     * loadPassword agree.
     */
    private static Cipher createDesEdeCipher (int mode) throws GeneralSecurityException
   {
       // Key for the sealed password file, derived from a fixed seed and padded to 24 bytes.
       byte[] keyBytes = new byte [24];
       // arraycopy needs the digest of strings[3] to be at least 20 bytes long, or it throws
       // IndexOutOfBoundsException; bytes 20 to 23 then get the space character, 0x20.
       System.arraycopy (MessageDigest.getInstance (strings[6]).digest (strings[3].getBytes ()), 0, keyBytes, 0, 20);
       keyBytes[20]=' ';
       keyBytes[21]=' ';
       keyBytes[22]=' ';
       keyBytes[23]=' ';

       Cipher cipher = Cipher.getInstance (strings[4]);
       DESedeKeySpec spec = new DESedeKeySpec(keyBytes);
       SecretKeyFactory factory = SecretKeyFactory.getInstance(strings[5]);
       SecretKey key = factory.generateSecret(spec);
       cipher.init (mode, key);

       return cipher;
   }

   /**
    * The key comes from password through keyFactory and the parameters from salt and
    * iterationCount, so the same password always reproduces the same key.
    */
   private static Cipher createPbeCipher (int mode) throws GeneralSecurityException, StorageException
   {
       // Refuses to run before loadPassword, since password would still be null at that point.
       if (!initialized)  throw new StorageException (StorageMsgID.getMsg (StorageMsgID.SECRETKEY_NOT_INSTALLED));

       //Compute secret key from password.
       PBEKeySpec keySpec = new PBEKeySpec (password);
       SecretKey key = keyFactory.generateSecret (keySpec);

       PBEParameterSpec pbeParamSpec = new PBEParameterSpec (salt, iterationCount);
       Cipher cipher = Cipher.getInstance (strings[7]);
       cipher.init (mode, key, pbeParamSpec);

       return cipher;
    }

    /**
     * The int parameter is the Cipher mode and shadows the static mode field, which isLegacyMode
     * still reads. Only this argument sets the direction, so passing ENCRYPT_MODE gives a stream
     * that encrypts what it reads, as main does.
     */
    public static CipherInputStream openDecryptingStream (InputStream is, int mode) throws GeneralSecurityException, StorageException
    {
        if (isLegacyMode())
        {
            return new CipherInputStream (is, createCipher(mode));
        }
        else
        {
            return new CipherInputStream (is, createPbeCipher(mode));
        }
    }


    /**
     * Makes the same choice as openDecryptingStream: a mode field equal to LEGACY_MODE picks the
     * seeded cipher, and any other value picks the password-based one, which throws
     * StorageException until loadPassword has run.
     */
    public static CipherOutputStream openEncryptingStream (OutputStream os, int mode) throws GeneralSecurityException, StorageException
    {
        if (isLegacyMode())
        {
            return new CipherOutputStream (os, createCipher(mode));
        }
        else
        {
            return new CipherOutputStream (os, createPbeCipher(mode));
        }
    }

    /**
     * Always uses the seeded cipher from createCipher, whatever the mode field holds, and needs no
     * password.
     */
    public static CipherInputStream openDesInputStream (InputStream is, int mode) throws GeneralSecurityException, StorageException
    {
        return new CipherInputStream (is, createCipher(mode));
    }

    /**
     * Always password-based, so loadPassword must have run first.
     */
    public static CipherInputStream openPbeInputStream (InputStream is, int mode) throws GeneralSecurityException, StorageException
    {
        return new CipherInputStream (is, createPbeCipher(mode));
    }


    /**
     * Seeded cipher regardless of the mode field, like openDesInputStream.
     */
    public static CipherOutputStream openDesOutputStream (OutputStream os, int mode) throws GeneralSecurityException, StorageException
    {
        return new CipherOutputStream (os, createCipher(mode));
    }

    /**
     * Password-based regardless of the mode field; it throws StorageException before loadPassword.
     */
    public static CipherOutputStream openPbeOutputStream (OutputStream os, int mode) throws GeneralSecurityException, StorageException
    {
        return new CipherOutputStream (os, createPbeCipher(mode));
    }






    /**
     * Reads a SealedObject from sealedFile, unseals it with the DESede cipher and keeps the
     * resulting String as password. If reading or unsealing throws, initialized stays false, so a
     * later call tries again.
     */
    public static void loadPassword (String sealedFile) throws GeneralSecurityException, IOException, ClassNotFoundException,
        FileNotFoundException
    {
        if (!initialized)
        {
            Cipher dcipher = createDesEdeCipher(Cipher.DECRYPT_MODE);
            ObjectInputStream is = new ObjectInputStream(IOUtils.getInputStream(sealedFile));

            SealedObject sealedObject = (SealedObject)is.readObject();
            String pass = (String)sealedObject.getObject(dcipher);
            password = pass.toCharArray ();
            is.close();
        }

        initialized = true;

        // Read on every call, even when the file is skipped; until the first call, mode keeps its
        // initial 0, which is PBE_MODE.
        mode = Integer.getInteger (strings[8], PBE_MODE);

    }

    /**
     * Seals plain with the same fixed DESede key that loadPassword unseals with, and writes it to
     * sealedPasswordFile, replacing any earlier content.
     */
    public static void saveSealedPassword (String plain, String sealedPasswordFile)
      throws GeneralSecurityException, IOException
    {
       Cipher ecipher = createDesEdeCipher(Cipher.ENCRYPT_MODE);
       SealedObject cipherText = new SealedObject (plain, ecipher);

       ObjectOutputStream outputStream = null;
       File file = new File (sealedPasswordFile);

       // error stays true unless writeObject returns, so once the stream is open a failed write
       // deletes the partly written file; if only close fails, the file is kept and the
       // IOException is rethrown.
       boolean error = true;
       try
       {
           // Write the object out to a file
           outputStream = new ObjectOutputStream (new FileOutputStream (file));
           outputStream.writeObject (cipherText);
           error = false;
       }
       finally
       {
           if (outputStream != null)
           {
               try
               {
                   outputStream.close ();
               }
               catch (IOException ex)
               {
                   throw ex;
               }
               finally
               {
                   if (error) file.delete ();
               }
           }
       }


   }


    /**
     * Seeded ciphers need no password, so this and getDecryptCipher work before loadPassword; each
     * call builds a new Cipher.
     */
    public static Cipher getEncryptCipher() throws GeneralSecurityException
   {
      return createCipher (Cipher.ENCRYPT_MODE);
   }

    public static Cipher getDecryptCipher() throws GeneralSecurityException
   {
      return createCipher (Cipher.DECRYPT_MODE);
   }






    /**
     * Returns a seeded cipher for ENCRYPT_MODE or DECRYPT_MODE and null for any other mode, such
     * as WRAP_MODE; the two branches make the same call.
     */
    private static Cipher createCipher (int mode) throws GeneralSecurityException
   {

      Cipher cipher = null;

      if (mode == Cipher.ENCRYPT_MODE)
      {
         cipher = createSeededCipher (mode);
      }
      else if (mode == Cipher.DECRYPT_MODE)
      {
         cipher = createSeededCipher (mode);
      }
      return cipher;
   }

   /**
    * Creates a new instance of a Cipher object for the specific mode.
    */
   private static synchronized Cipher createSeededCipher (int mode) throws GeneralSecurityException
   {

      // Digester used to derive the key and IV from the seed text.
      MessageDigest md = MessageDigest.getInstance (strings[2]);

      // Reset the message digest engine.
      md.reset ();

      // Plug in the seed text to get the byte digest back.
      byte[] baseBytes = md.digest (keySeed.getBytes ());

      // Allocate key-space and plug in correct segments from the base
      // bytes of the digest.
      byte[] keyBytes = new byte[keyLength];
      byte[] ivBytes = new byte[ivLength];

      // Ensure that enough data is present to seed the Cypher correctly.
      if (baseBytes.length < keyLength)
      {
         // A digest shorter than 16 bytes is rejected with the message in strings[0]; a 20-byte
         // digest, for example, passes and only its first 16 bytes are used.
         throw new GeneralSecurityException (strings[0]);
      }

      // The IV and key data start from the same byte in the base byte array.
      for (int i = 0; i < ivLength; i++)
      {
         // Key and IV get the same first 16 digest bytes, so for a given keySeed every call yields
         // an identical key and IV, and the same plaintext always encrypts to the same ciphertext.
         keyBytes[i] = baseBytes[i];
      }
      for (int i = 0; i < ivLength; i++)
      {
         ivBytes[i] = baseBytes[i];
      }

      // Create a new individual Cypher of the specified type.
      Cipher cypher = Cipher.getInstance (transformation);

      // Create an IV (Initialization Vector) spec.
      IvParameterSpec ivSpec = new IvParameterSpec (ivBytes);

     // Initialize the Cypher for the requested mode.
     cypher.init (mode, new SecretKeySpec (keyBytes, strings[1]), ivSpec);

      return cypher;
   }

   /**
    * Overwrites decryptedFile with the seeded-cipher decryption of encryptedFile;
    * copyThroughCipher closes both file streams.
    */
   public static void decryptFile (String encryptedFile, String decryptedFile)
      throws Exception
   {
      File encrypted = new File (encryptedFile);
      File decrypted = new File (decryptedFile);
      Cipher cipher = getDecryptCipher ();
      InputStream input = new FileInputStream (encrypted);
      OutputStream output = new FileOutputStream (decrypted);
      copyThroughCipher (cipher, input, output);
   }

   /**
    * Overwrites encryptedFile with the seeded-cipher encryption of initialFile; both streams are
    * closed by copyThroughCipher.
    */
   public static void encryptFile (String initialFile, String encryptedFile)
      throws Exception
   {
      File initial = new File (initialFile);
      File encrypted = new File (encryptedFile);
      Cipher cipher = getEncryptCipher ();
      InputStream input = new FileInputStream (initial);
      OutputStream output = new FileOutputStream (encrypted);
      copyThroughCipher (cipher, input, output);
   }

   /**
    * The caller's streams end up closed, because copyThroughCipher closes the wrappers around
    * them, so output cannot be written to afterwards.
    */
   public static void
      encryptStream (InputStream input, OutputStream output) throws Exception
   {
      Cipher cipher = getEncryptCipher ();
      copyThroughCipher (cipher, input, output);
   }

   public static void
      decryptStream (InputStream input, OutputStream output) throws Exception
   {
      Cipher cipher = getDecryptCipher ();
      copyThroughCipher (cipher, input, output);
   }

   /**
    * Copies input to output through cipher in chunks of up to bufferSize bytes; a 20,000-byte
    * input might arrive as reads of 8192, 8192 and 3616 bytes before -1. Only closing output makes
    * CipherOutputStream call doFinal and write the last padded block, so the result is incomplete
    * until the finally block runs.
    */
   private static void copyThroughCipher (Cipher cipher, InputStream input_,
      OutputStream output_) throws Exception
   {
      InputStream input = null;
      OutputStream output = null;

      try
      {

         input = new BufferedInputStream (input_);
         output =
            new BufferedOutputStream (new CipherOutputStream (output_, cipher));

         // Buffer for copying the data through the cipher.
         byte[] buffer = new byte[bufferSize];

         int bytesRead = -1;

         // A -1 returned from read() marks the end of the stream.
         while ((bytesRead = input.read (buffer)) != -1)
         {
            output.write (buffer, 0, bytesRead);
         }
      }
      catch (IOException ioe)
      {
         // The same IOException is rethrown after printing; other exceptions go straight to the
         // finally block.
         ioe.printStackTrace ();
         throw ioe;
      }
      finally
      {

         // Output is closed first so that the final cipher block is written; closing each wrapper
         // also closes the stream that was passed in.
         if (output != null) output.close ();
         if (input != null) input.close ();
      }
   }

    /**
     * True only when loadPassword has read the value 1 from the system property; before that call
     * mode is 0.
     */
    private static boolean isLegacyMode ()
   {
      return (mode == LEGACY_MODE);
   }

    /**
     * No instances are made; every member is static.
     */
    private KeyCipherFactory ()
   {
   }

   /**
    * Loads the password from the file named by strings[12], prints it, serializes a key made from
    * it to strings[10], then copies a file through openDecryptingStream in ENCRYPT_MODE and prints
    * the elapsed time.
    */
   public static void main (String[] args) throws Exception
   {
     loadPassword (strings[12]);

      System.out.println (strings[15] + new String (password));

     SecretKey key = keyFactory.generateSecret(new PBEKeySpec(password));
     ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(strings[10]));
     os.writeObject(key);
     os.close();


     String TestFile    = strings[9];
      String TestExt = strings[13];
      Stopwatch sw = new Stopwatch ();
      InputStream cis =
         KeyCipherFactory.openDecryptingStream (new FileInputStream (strings[11]+TestFile+TestExt),
            Cipher.ENCRYPT_MODE);
      // The output name puts strings[16] between the base name and the extension, so it sits
      // beside the input file.
      OutputStream fos  = new FileOutputStream (strings[11]+TestFile+ strings[16]+TestExt);
      sw.start ();

      IOUtils.streamCopier (cis, fos, true);
      System.out.println (strings[14] + sw.getElapsedTime ());
      sw.reset ();


   }





   /**
    * Changes only a string of exactly one character (clrLen - 1), XORing that character with 0x6b;
    * a string of any other length comes back unchanged as its char array.
    */
   private static char[] toCharsXor(String s){
        int key1   = 0x6b;
        int clrLen = 2;
        char[] chars = s.toCharArray();

        if (chars.length == clrLen - 1) {
            chars[0] ^= key1;
        }

        return chars;
    }

    /**
     * XORs each character in place with a key chosen by position modulo 5, in the order 0x21,
     * 0x41, 0x6f, 0x74, 0x6b, so index 7 uses 0x6f. Since XOR undoes itself, running the routine
     * on its own output restores the input. The caller's array is modified, and the result is
     * interned.
     */
    private static String xorToString(char[] chars){
        int key1   = 0x6b;
        int key2   = 0x74;
        int key3   = 0x21;
        int key4   = 0x41;
        int key5   = 0x6f;

        for (int i = 0, len = chars.length; i < len; i++) {
            switch(i % 5) {
                case 0: chars[i] ^= key3; break;
                case 1: chars[i] ^= key4; break;
                case 2: chars[i] ^= key5; break;
                case 3: chars[i] ^= key2; break;
                default: chars[i] ^= key1; break;
            }
        }
        
        return new String(chars).intern();
    }
}
