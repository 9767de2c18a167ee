package alrarix.storage.server;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class StreamTransferTest {

    /** a stream of unknown length (-1) is copied to its end */
    @Test
    public void unknownLengthIsCopied() throws Exception {
        byte[] data = new byte[100000];
        new java.util.Random(3).nextBytes(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamTransfer transfer = new StreamTransfer(out, new ByteArrayInputStream(data), -1L, true);
        assertTrue(transfer.isComplete(false));
        assertArrayEquals(data, out.toByteArray());
    }

    /** a stream that ends before its expected length fails and leaves no target file */
    @Test
    public void shortStreamFails() throws Exception {
        java.io.File target = java.io.File.createTempFile("stream", ".part");
        StreamTransfer transfer = new StreamTransfer(target, new ByteArrayInputStream(new byte[10]), 20L);
        try {
            transfer.isComplete(false);
            fail();
        } catch (java.io.EOFException expected) {
        }
        assertFalse(target.exists());
    }
}
