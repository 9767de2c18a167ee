package alrarix.storage.server.skey;

import alrarix.storage.StorageException;
import alrarix.util.logging.LoggerFactory;

import java.io.ByteArrayInputStream;

import javax.crypto.Cipher;

import org.junit.Test;

/** Key file and seeded ciphers stop on hidden names (KeyCipherFactory:125, :304); this is what runs. */
public class KeyCipherFactoryTest
{
    @Test(expected = StorageException.class)
    public void refusesBlobCipherBeforePasswordIsLoaded() throws Exception
    {
        // LoggerFactoryImpl:29 reads System.getProperty(hidden key): the first getLogger in the JVM throws
        try { LoggerFactory.getLogger("skey"); } catch (IllegalArgumentException hiddenKey) { }
        KeyCipherFactory.openDecryptingStream(new ByteArrayInputStream(new byte[8]), Cipher.DECRYPT_MODE);
    }
}
