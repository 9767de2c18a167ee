package alrarix.util.image.tiff;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * IFDEntry 의 Offset 이 가리키는 데이터 한 덩어리 (Strip 등).
 */
public class OffsetData
{
    public long   m_lOffset;
    public int    m_nSize;
    public byte[] m_arrOffsetData;
    private long  m_lAbsoluteOffset = 0;

    public OffsetData(long lOffset, int nSize, long lAbsoluteOffset)
    {
        m_lOffset = lOffset;
        m_nSize = nSize;
        m_lAbsoluteOffset = lAbsoluteOffset;
    }

    /**
     * 파일에서 Offset 위치의 데이터를 읽는다.
     */
    public void read(RandomAccessFile raf) throws IOException
    {
        raf.seek(m_lOffset + m_lAbsoluteOffset);
        m_arrOffsetData = new byte[m_nSize];
        raf.readFully(m_arrOffsetData);
    }

    /**
     * 파일의 Offset 위치에 데이터를 쓴다.
     */
    public void write(RandomAccessFile raf) throws IOException
    {
        raf.seek(m_lOffset + m_lAbsoluteOffset);
        raf.write(m_arrOffsetData, 0, m_nSize);
    }

    /**
     * Offset, 크기(각 4 바이트), 데이터 순으로 스트림에 쓴다.
     */
    public void write(OutputStream out, boolean bBigEndian) throws IOException
    {
        TIFIOUtils.writeUnsignedInt(out, m_lOffset, bBigEndian);
        TIFIOUtils.writeUnsignedInt(out, m_nSize, bBigEndian);
        out.write(m_arrOffsetData, 0, m_nSize);
    }
}
