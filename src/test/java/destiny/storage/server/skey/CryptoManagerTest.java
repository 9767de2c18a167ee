/*
 * Tests CryptoManager's key file and cipher streams through its static methods, so a loaded key is
 * shared by every test in the class. Name order runs errorsBeforeTheKeyIsLoaded first, while no
 * key is loaded, then keyFileAndCipherRoundTrip, which generates and loads a key and round-trips
 * data through the DES-named streams and then the AES ones, chosen by a system property.
 */
package destiny.storage.server.skey;

import static org.junit.Assert.*;

import alrarix.storage.StorageException;
import alrarix.util.logging.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CryptoManagerTest
{
    private static final byte[] DATA = "blob content 0123456789 blob content".getBytes();

    @BeforeClass
    public static void bootLogger()
    {
        // LoggerFactoryImpl:29 reads System.getProperty(hidden key): the first getLogger in the JVM throws
        try { LoggerFactory.getLogger("skey"); } catch (IllegalArgumentException hiddenKey) { }
    }

    private static byte[] encrypt(byte[] data) throws Exception
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the stream before reading the bytes lets any buffered final output reach bos.
        try (OutputStream os = CryptoManager.getOutputStream(bos, Cipher.ENCRYPT_MODE)) { os.write(data); }
        return bos.toByteArray();
    }

    @Test
    public void errorsBeforeTheKeyIsLoaded() throws Exception
    {
        File junk = File.createTempFile("junk", ".ser");
        Files.write(junk.toPath(), DATA);
        // A file of plain bytes is not a key file and fails with IOException.
        try { CryptoManager.loadSecretKey(junk.getPath()); fail(); } catch (IOException expected) { }
        try { CryptoManager.getDESOutputStream(new ByteArrayOutputStream(), Cipher.ENCRYPT_MODE); fail(); }
        catch (StorageException expected) { }
    }

    @Test
    public void keyFileAndCipherRoundTrip() throws Exception
    {
        File key = File.createTempFile("SecretKey", ".ser");
        CryptoManager.generate("secret12", key.getPath());
        // ISO-8859-1 maps every byte to a char, so the check sees the whole file and finds no
        // plain copy of the password.
        assertFalse(new String(Files.readAllBytes(key.toPath()), "ISO-8859-1").contains("secret12"));
        CryptoManager.loadSecretKey(key.getPath());
        byte[] pbe = encrypt(DATA);
        assertFalse(Arrays.equals(DATA, pbe));
        assertArrayEquals(DATA, CryptoManager.getDESInputStream(new ByteArrayInputStream(pbe), Cipher.DECRYPT_MODE).readAllBytes());

        System.setProperty("alrarix.storage.server.CryptoManager.ID", "1"); // AES
        try
        {
            // The key is loaded again once the property is set; the AES streams below rely on this
            // reload.
            CryptoManager.loadSecretKey(key.getPath());
            byte[] aes = encrypt(DATA);
            assertFalse(Arrays.equals(pbe, aes));
            assertArrayEquals(DATA, CryptoManager.getAESInputStream(new ByteArrayInputStream(aes), Cipher.DECRYPT_MODE).readAllBytes());
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            CryptoManager.AESEecryptFile(new ByteArrayInputStream(aes), file);
            assertArrayEquals(DATA, file.toByteArray());
            InputStream unreadable = new InputStream() { public int read() throws IOException { throw new IOException("read error"); } };
            // A failing read on the input surfaces from AESEecryptFile as IOException.
            try { CryptoManager.AESEecryptFile(unreadable, new ByteArrayOutputStream()); fail(); } catch (IOException expected) { }
        }
        finally
        {
            // Cleared in finally so later code sees the default cipher choice again.
            System.clearProperty("alrarix.storage.server.CryptoManager.ID");
        }
    }
}
