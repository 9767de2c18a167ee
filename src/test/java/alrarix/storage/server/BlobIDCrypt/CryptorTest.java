package alrarix.storage.server.BlobIDCrypt;

import static org.junit.Assert.*;

import org.junit.Test;

public class CryptorTest {
	// encrypted blob ids and directory names are stored in this hex form
	@Test
	public void hexFormRoundTrips() {
		byte[] b = { 0, 10, -1, 127, -128 };
		String hex = Cryptor.byteArrToHexStr(b);
		assertEquals("000aff7f80", hex);
		assertArrayEquals(b, Cryptor.HexStrTobyteArr(hex));
		assertEquals("", Cryptor.byteArrToHexStr(null));
	}
}
