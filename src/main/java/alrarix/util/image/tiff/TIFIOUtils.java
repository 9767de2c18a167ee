/*
 * Converts between unsigned integers and their bytes in either TIFF byte order. This covers byte
 * arrays, InputStreams, RandomAccessFiles and OutputStreams. Every public reader and writer goes
 * through toLong or toBytes. The bBigEndian flag chooses "MM" order (most significant byte first)
 * or "II" order (least significant byte first).
 */
package alrarix.util.image.tiff;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * TIFF 파일의 byte order("II" little endian, "MM" big endian)에 따라 부호 없는 정수를 읽고 쓴다.
 */
public class TIFIOUtils
{
    private TIFIOUtils()
    {
    }

    /**
     * byte 배열의 nOffset 부터 nWidth 바이트를 정수로 변환한다.
     */
    private static long toLong(byte[] buf, int nOffset, int nWidth, boolean bBigEndian)
    {
        long lValue = 0L;
        for(int i=0; i<nWidth; i++)
        {
            // Big endian walks the bytes forward, little endian walks them backward. Each byte is
            // masked to 0..255 before it is shifted in. For example, bytes {0x01, 0x02} give
            // 0x0102 = 258 big endian and 0x0201 = 513 little endian.
            int b = buf[nOffset + (bBigEndian ? i : nWidth - 1 - i)] & 0xFF;
            lValue = (lValue << 8) | b;
        }
        return lValue;
    }

    private static byte[] toBytes(long lValue, int nWidth, boolean bBigEndian)
    {
        byte[] buf = new byte[nWidth];
        for(int i=0; i<nWidth; i++)
        {
            // Byte i always holds bits 8i to 8i+7 of the value; only its slot changes. For
            // example, 258 in 2 bytes becomes {0x02, 0x01} little endian and {0x01, 0x02} big
            // endian. Bits beyond nWidth bytes are dropped.
            buf[bBigEndian ? nWidth - 1 - i : i] = (byte)(lValue >>> (8 * i));
        }
        return buf;
    }

    private static byte[] readFully(InputStream in, int nWidth) throws IOException
    {
        byte[] buf = new byte[nWidth];
        int nRead = 0;
        // InputStream.read may return fewer bytes than asked, so this loops until nWidth bytes
        // have arrived. A -1 before then becomes an EOFException.
        while(nRead < nWidth)
        {
            int n = in.read(buf, nRead, nWidth - nRead);
            if(n < 0)
                throw new EOFException();
            nRead += n;
        }
        return buf;
    }

    private static byte[] readFully(RandomAccessFile raf, int nWidth) throws IOException
    {
        byte[] buf = new byte[nWidth];
        // RandomAccessFile.readFully already loops and throws EOFException on a short file.
        raf.readFully(buf);
        return buf;
    }

    public static int getUnsignedShoart(byte[] buf, int nOffset, boolean bBigEndian)
    {
        return (int)toLong(buf, nOffset, 2, bBigEndian);
    }

    public static int getUnsignedInt(byte[] buf, int nOffset, boolean bBigEndian)
    {
        return (int)toLong(buf, nOffset, 4, bBigEndian);
    }

    public static int ReadUnsignedShort(RandomAccessFile raf, boolean bBigEndian) throws IOException
    {
        return (int)toLong(readFully(raf, 2), 0, 2, bBigEndian);
    }

    public static int ReadUnsignedShort(InputStream in, boolean bBigEndian) throws IOException
    {
        return (int)toLong(readFully(in, 2), 0, 2, bBigEndian);
    }

    public static long ReadUnsignedInt(RandomAccessFile raf, boolean bBigEndian) throws IOException
    {
        return toLong(readFully(raf, 4), 0, 4, bBigEndian);
    }

    public static long ReadUnsignedInt(InputStream in, boolean bBigEndian) throws IOException
    {
        return toLong(readFully(in, 4), 0, 4, bBigEndian);
    }

    /**
     * nWidth(1, 2, 4) 바이트 크기의 부호 없는 값을 읽는다.
     */
    public static long ReadLong(InputStream in, int nWidth, boolean bBigEndian) throws IOException
    {
        return toLong(readFully(in, nWidth), 0, nWidth, bBigEndian);
    }

    public static void writeUnsignedShort(OutputStream out, int nValue, boolean bBigEndian) throws IOException
    {
        out.write(toBytes(nValue, 2, bBigEndian));
    }

    public static void writeUnsignedShort(RandomAccessFile raf, int nValue, boolean bBigEndian) throws IOException
    {
        raf.write(toBytes(nValue, 2, bBigEndian));
    }

    public static void writeUnsignedInt(OutputStream out, long lValue, boolean bBigEndian) throws IOException
    {
        out.write(toBytes(lValue, 4, bBigEndian));
    }

    public static void writeUnsignedInt(RandomAccessFile raf, long lValue, boolean bBigEndian) throws IOException
    {
        raf.write(toBytes(lValue, 4, bBigEndian));
    }

    /**
     * 파일의 lPosition 위치에 값을 쓴다.
     */
    public static void writeUnsignedInt(RandomAccessFile raf, long lPosition, long lValue, boolean bBigEndian) throws IOException
    {
        // After this call the file pointer rests just past the 4 written bytes, not at its earlier
        // position.
        raf.seek(lPosition);
        writeUnsignedInt(raf, lValue, bBigEndian);
    }
}
