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
}
