package alrarix.util.image.tiff;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * 저장된 TIFF 파일의 구조(Header, IFD 목록)를 읽고, 요청된 페이지를 스트림으로 보낸다.
 * 저장 파일 앞에 붙은 헤더의 크기가 TIFF 데이터의 Absolute Offset 이다.
 * <p>
 * 스트림: Header(8), 페이지 수(4), 이후 (offset 4, size 4, data) 단위의 블록들.
 * 페이지 0 은 모든 IFD 구조, 페이지 n 은 그 IFD 의 Offset/Strip 데이터 다음에
 * 페이지 끝 표시 (페이지 번호, 0) 를 쓴다.
 */
public class TIFF
{
    private long m_lAbsoluteOffset;
    private Header m_header;
    private ArrayList m_arrIFD = new ArrayList();

    public TIFF(int nHeaderSize)
    {
        m_lAbsoluteOffset = nHeaderSize;
        m_header = new Header(nHeaderSize);
    }

    /**
     * 파일의 nHeaderSize 위치부터 TIFF Header ("II" 또는 "MM", 42) 가 있는지 확인한다.
     */
    public static boolean isTiffFormat(File file, int nHeaderSize) throws IOException
    {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try
        {
            if(raf.length() < nHeaderSize + Header.TIF_IFD_HEADER_SIZE)
                return false;
            Header header = new Header(nHeaderSize);
            header.read(raf);
            byte[] order = header.m_arrByteOrder;
            return order[0] == order[1] && (order[0] == 0x49 || order[0] == 0x4D) && header.isTiffFormat();
        }
        finally
        {
            raf.close();
        }
    }

    /**
     * Header 와 IFD 목록을 읽는다. Offset 데이터는 읽지 않는다.
     */
    public void readStructure(RandomAccessFile raf) throws IOException
    {
        m_header.read(raf);
        m_arrIFD.clear();
        long lOffset = m_header.m_lOffset_NEXT_IFD;
        while(lOffset != 0 && !hasIFDAt(lOffset))
        {
            IFD ifd = new IFD(m_header.isBigEndian(), m_lAbsoluteOffset);
            ifd.read(raf, lOffset);
            m_arrIFD.add(ifd);
            lOffset = ifd.getNextOffset();
        }
    }

    private boolean hasIFDAt(long lOffset)
    {
        for(int i=0; i<m_arrIFD.size(); i++)
        {
            if(getIFD(i).getOffset() == lOffset)
                return true;
        }
        return false;
    }

    /**
     * @param nIndex 0 부터 시작하는 페이지 인덱스
     */
    public IFD getIFD(int nIndex)
    {
        return (IFD)m_arrIFD.get(nIndex);
    }

    /**
     * @param nPage 1 부터 시작하는 페이지 번호
     */
    public boolean isValidPageNumber(int nPage)
    {
        return nPage >= 1 && nPage <= m_arrIFD.size();
    }

    public int getStreamHeaderSize()
    {
        return Header.TIF_IFD_HEADER_SIZE;
    }

    public int getStreamStructureSize()
    {
        int nSize = 0;
        for(int i=0; i<m_arrIFD.size(); i++)
        {
            nSize += IFD.OFFSET_DATA_INFO_SIZE + getIFD(i).getEntryDataSize();
        }
        return nSize;
    }

    public void writeHeader(OutputStream out) throws IOException
    {
        m_header.write(out);
    }

    public void writePageCount(OutputStream out) throws IOException
    {
        TIFIOUtils.writeUnsignedInt(out, m_arrIFD.size(), m_header.isBigEndian());
    }

    public void writeStructure(OutputStream out) throws IOException
    {
        for(int i=0; i<m_arrIFD.size(); i++)
        {
            getIFD(i).write(out);
        }
    }

    public void writeEndOfPage(int nPage, OutputStream out) throws IOException
    {
        TIFIOUtils.writeUnsignedInt(out, nPage, m_header.isBigEndian());
        TIFIOUtils.writeUnsignedInt(out, 0, m_header.isBigEndian());
    }
}
