/*
 * Builds small two-page TIFF images in memory behind a 16-byte storage header and checks the TIFF
 * and IFD readers and writers on them. makeTiff lays out the header, both IFDs, the value data and
 * the strips in either byte order; entry writes one 12-byte IFD entry; file stores the bytes in a
 * temporary file. The tests read the page structure, stream the structure and page data out and
 * rebuild the original bytes from the stream, and write pages and IFDs back into a file. They also
 * reject a wrong start offset, a short file and a bad magic number, and stop on an IFD chain that
 * loops.
 */
package alrarix.util.image.tiff;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TIFFTest
{
    private static final int HS = 16; // storage header before the TIFF data
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Page 1: 5x3, one strip, XResolution at an offset. Page 2: 7x2, Group 4, two strips (offset arrays). */
    private static byte[] makeTiff(boolean big)
    {
        // The 240 bytes hold the IFDs at TIFF offsets 8 and 100, the value data from 200 and the
        // strips up to 235. The buffer's byte order decides how every short and int below is
        // written.
        ByteBuffer b = ByteBuffer.allocate(HS + 240).order(big ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        b.position(HS);
        // II marks little-endian and MM big-endian; 42 is the TIFF magic number, and 8 is the
        // offset of the first IFD, just after this header.
        b.put((byte)(big ? 'M' : 'I')).put((byte)(big ? 'M' : 'I')).putShort((short)42).putInt(8);
        // With six entries, page 1's IFD runs from offset 10 to 82, and the link written at 82
        // points to page 2 at 100.
        b.putShort((short)6);
        // Tags 256, 257 and 259 give width 5, length 3 and compression 1. Tags 273 and 279 give
        // one 4-byte strip at 200. Tag 282 is XResolution, a rational stored at 204.
        entry(b, 256, 3, 1, 5); entry(b, 257, 3, 1, 3); entry(b, 259, 3, 1, 1);
        entry(b, 273, 4, 1, 200); entry(b, 279, 4, 1, 4); entry(b, 282, 5, 1, 204);
        b.putInt(100);
        b.position(HS + 100).putShort((short)5);
        // Here the width is a LONG, so both field types get read. Compression 4 is CCITT Group 4.
        // With a count of 2, the strip offsets and byte counts no longer fit in the entry, so
        // their values are offsets to arrays at 212 and 220.
        entry(b, 256, 4, 1, 7); entry(b, 257, 3, 1, 2); entry(b, 259, 3, 1, 4);
        entry(b, 273, 4, 2, 212); entry(b, 279, 4, 2, 220);
        // A zero link marks page 2 as the last page.
        b.putInt(0);
        // Page 1's strip sits at 200 and XResolution 72/1 at 204. Page 2's strip offsets 228 and
        // 232 follow at 212, and its byte counts 4 and 3 at 220.
        b.position(HS + 200).put("AAAA".getBytes()).putInt(72).putInt(1).putInt(228).putInt(232).putInt(4).putInt(3);
        b.put("BBBBCCC".getBytes());
        return b.array();
    }

    /**
     * An entry is a tag, a type and a count, followed by a 4-byte value field. A single SHORT sits
     * at the start of that field, followed by two zero bytes; any other value, including an offset
     * to data stored elsewhere, fills all four bytes.
     */
    private static void entry(ByteBuffer b, int tag, int type, int count, int value)
    {
        b.putShort((short)tag).putShort((short)type).putInt(count);
        if (type == 3 && count == 1)
            b.putShort((short)value).putShort((short)0);
        else
            b.putInt(value);
    }

    private File file(byte[] data) throws Exception
    {
        File f = tmp.newFile();
        Files.write(f.toPath(), data);
        return f;
    }

    @Test
    public void readsPagesInBothByteOrders() throws Exception
    {
        for (boolean big : new boolean[] {false, true})
        {
            File f = file(makeTiff(big));
            // HS tells the reader that the TIFF data starts 16 bytes into the file.
            assertTrue(TIFF.isTiffFormat(f, HS));
            TIFF tiff = new TIFF(HS);
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) { tiff.readStructure(raf); }
            // Page numbers start at 1, while getIFD takes an index that starts at 0.
            assertTrue(tiff.isValidPageNumber(1) && tiff.isValidPageNumber(2));
            assertFalse(tiff.isValidPageNumber(0) || tiff.isValidPageNumber(3));
            IFD p1 = tiff.getIFD(0), p2 = tiff.getIFD(1);
            assertEquals(big, p1.m_bBigEndian);
            // Page 2's width is a LONG and the other values are SHORTs, yet all of them must
            // compare equal to plain Integers.
            assertEquals(Arrays.asList(5, 3, 1, 7, 2, 4), Arrays.asList(
                p1.getFieldValueByTag(256), p1.getFieldValueByTag(257), p1.getFieldValueByTag(259),
                p2.getFieldValueByTag(256), p2.getFieldValueByTag(257), p2.getFieldValueByTag(259)));
        }
    }

    /** The FileDownload.putTiff sequence: the size from readPageInfo's calls and blocks that rebuild the file. */
    @Test
    public void streamsStructureAndPages() throws Exception
    {
        for (boolean big : new boolean[] {false, true})
        {
            byte[] orig = makeTiff(big);
            TIFF tiff = new TIFF(HS);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int size;
            try (RandomAccessFile raf = new RandomAccessFile(file(orig), "r"))
            {
                tiff.readStructure(raf);
                // The size is the header, 4 bytes for the page count and the structure, plus each
                // page's offset data and 8 bytes; the assertion below checks that the writes
                // produce exactly this many bytes.
                size = tiff.getStreamHeaderSize() + 4 + tiff.getStreamStructureSize();
                for (int p = 1; p <= 2; p++)
                {
                    // Every page's offset data is read in this first loop, so the total size is
                    // known before anything is written.
                    tiff.getIFD(p - 1).readOffsetData(raf);
                    size += tiff.getIFD(p - 1).getOffsetImageDataSize() + 8;
                }
                tiff.writeHeader(out);
                tiff.writePageCount(out);
                tiff.writeStructure(out);
                for (int p = 1; p <= 2; p++)
                {
                    tiff.getIFD(p - 1).readImageData(raf);
                    tiff.getIFD(p - 1).writeOffsetData(out);
                    tiff.getIFD(p - 1).writeImageData(out);
                    tiff.writeEndOfPage(p, out);
                }
            }
            assertEquals(size, out.size());
            // The stream is read back in the file's byte order. It holds the 8-byte TIFF header,
            // then the page count, then blocks of an offset, a length and that many bytes, and
            // each block is copied to its offset in rebuilt.
            ByteBuffer in = ByteBuffer.wrap(out.toByteArray()).order(big ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            byte[] rebuilt = new byte[240];
            in.get(rebuilt, 0, 8);
            assertEquals(2, in.getInt());
            while (in.hasRemaining())
            {
                int offset = in.getInt(), len = in.getInt();
                in.get(rebuilt, offset, len);
            }
            // Matching the original 240 bytes shows that every block carries its offset from the
            // start of the TIFF data, without HS added.
            assertArrayEquals(Arrays.copyOfRange(orig, HS, HS + 240), rebuilt);
        }
    }

    /** writePage puts the offset data that follows the strips behind them, not over them */
    @Test
    public void writePageKeepsStrips() throws Exception
    {
        File f = file(makeTiff(false));
        IFD page;
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw"))
        {
            TIFF tiff = new TIFF(HS);
            tiff.readStructure(raf);
            page = tiff.getIFD(1);
            page.readOffsetData(raf);
            page.readImageData(raf);
            page.writePage(raf);
        }
        byte[] written = Files.readAllBytes(f.toPath());
        // After writePage, the strip offsets must still point at BBBB and CCC, so the offset data
        // written for the page did not land on the strip bytes.
        OffsetData[] strips = page.getIFDEntryByTag(273).m_arrOffsetOffsetData;
        assertEquals("BBBB", new String(written, (int)strips[0].m_lOffset, 4));
        assertEquals("CCC", new String(written, (int)strips[1].m_lOffset, 3));
    }

    /** a page without strip offsets (a tiled page) writes no strip data */
    @Test
    public void writesPageWithoutStrips() throws Exception
    {
        byte[] data = makeTiff(false);
        // Offset 10 plus three 12-byte entries is page 1's fourth entry, tag 273. Writing 324 in
        // little-endian order makes it TileOffsets, so the page has no strip offsets.
        data[HS + 10 + 3 * 12] = (byte)(324 & 0xff);   // page 1: StripOffsets becomes TileOffsets
        data[HS + 10 + 3 * 12 + 1] = (byte)(324 >> 8);
        TIFF tiff = new TIFF(HS);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (RandomAccessFile raf = new RandomAccessFile(file(data), "r"))
        {
            tiff.readStructure(raf);
            tiff.getIFD(0).readImageData(raf);
            tiff.getIFD(0).writeImageData(out);
        }
        // With no strip offsets, no image bytes are written.
        assertEquals(0, out.size());
    }

    /** a big-endian page whose one strip offset is a short keeps that offset when its IFD is written back */
    @Test
    public void writesShortStripOffsetInItsByteOrder() throws Exception
    {
        byte[] data = makeTiff(true);
        // Replaces page 1's StripOffsets entry with a single big-endian SHORT of 200.
        ByteBuffer.wrap(data, HS + 10 + 3 * 12, 12).putShort((short)273).putShort((short)3).putInt(1).putShort((short)200);
        File f = file(data);
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw"))
        {
            TIFF tiff = new TIFF(HS);
            tiff.readStructure(raf);
            tiff.getIFD(0).write(raf);   // offsets written absolute
        }
        // The value field starts 8 bytes into the entry. ByteBuffer.wrap reads big-endian by
        // default, matching the file, and the value must now be 200 + HS.
        assertEquals(200 + HS, ByteBuffer.wrap(Files.readAllBytes(f.toPath())).getShort(HS + 10 + 3 * 12 + 8));
    }

    @Test
    public void rejectsNonTiffAndStopsOnIFDLoop() throws Exception
    {
        byte[] data = makeTiff(false);
        assertTrue(TIFF.isTiffFormat(file(data), HS));
        // At offset 0 the reader finds the zeroed storage header instead of II or MM.
        assertFalse(TIFF.isTiffFormat(file(data), 0));
        // Cut after 6 TIFF bytes, the file ends inside the 8-byte header.
        assertFalse(TIFF.isTiffFormat(file(Arrays.copyOf(data, HS + 6)), HS));
        byte[] badMagic = data.clone();
        // 43 replaces the low byte of the magic number, which comes first in little-endian order.
        badMagic[HS + 2] = 43;
        assertFalse(TIFF.isTiffFormat(file(badMagic), HS));
        byte[] loop = data.clone();
        // Page 2's link follows its 2-byte count and five 12-byte entries; a low byte of 8 points
        // it back to page 1.
        loop[HS + 100 + 2 + 5 * 12] = 8; // page 2 links back to page 1
        TIFF tiff = new TIFF(HS);
        try (RandomAccessFile raf = new RandomAccessFile(file(loop), "r")) { tiff.readStructure(raf); }
        // The loop must not produce a third page.
        assertFalse(tiff.isValidPageNumber(3));
    }
}
