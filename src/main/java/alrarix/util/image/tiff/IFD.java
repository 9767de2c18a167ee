/*
 * Models one TIFF image file directory: a 2-byte entry count, 12-byte entries and a 4-byte
 * next-directory offset, together with the data those entries point at. read loads only the
 * directory structure, from m_lOffset + m_lAbsoluteOffset. readOffsetData and then readImageData
 * must follow to pull out-of-line values and strip or JPEG blocks into each IFDEntry, because
 * strip reading parses the offset arrays that readOffsetData loads. The size methods total these
 * pieces. writePage lays the pointed-to data out right after the entry table and rewrites entry
 * values. write emits the table either at its file position or to a stream behind an offset/size
 * header.
 */
package alrarix.util.image.tiff;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class IFD
{


    // ----------------------------------------
    // [시작] Static Final 변수 선언
    // ----------------------------------------
    public static final int US_CREATE = 1;
    /**
     * Status codes; only m_nUpdateStatus, which starts at 0, is a plain int able to hold them.
     */
    public static final int US_DELETE = 2;
    public static final int US_MODIFY = 3;
    /**
     * Bytes charged per out-of-line block in every size sum: the 4-byte offset plus 4-byte length
     * header that IFDEntry.writeOffsetData(OutputStream) puts before each block.
     */
    public static final int OFFSET_DATA_INFO_SIZE = 8;
    
    // ----------------------------------------
    // [시작] public 변수 선언
    // ----------------------------------------
    public boolean m_bBigEndian;
    /**
     * Every loop is bounded by this count, not by the list size, and addIFDEntry does not change
     * it, so entries added beyond the count are invisible to lookups and writes.
     */
    public int m_nIFDEntryCount = 0;
    /**
     * Relative offset of the next directory; 0 marks the end of the chain, which
     * write(RandomAccessFile) keeps as 0.
     */
    public long    m_lOffset_NEXT_IFD = 0L;
    /**
     * Value last read from or written to the file; isNextOffsetChanged compares against it.
     */
    public long    m_lOffset_NEXT_IFD_ORG = 0L;
    public int     m_nOrgPageNum = 0;
    public int     m_nUpdateStatus = 0;
    /**
     * Position of this directory relative to m_lAbsoluteOffset, set by read.
     */
    public long    m_lOffset = 0;
    /**
     * Set by read to the table size and written by write(OutputStream) as the size header.
     */
    public int     m_nSize = 0;    
    
    // ----------------------------------------
    // [시작] private 변수선언
    // ----------------------------------------
    private ArrayList m_arrEntry = new ArrayList() ;
    /**
     * Base added to every relative offset when seeking; entries receive the same base through
     * their constructor or setAbsoluteOffset.
     */
    private long m_lAbsoluteOffset = 0;
    
    /**
     * 클래스 생성자
     */
    public IFD(boolean bBigEndian, long lAbsoluteOffset)
    {
        m_bBigEndian = bBigEndian;
        m_lAbsoluteOffset = lAbsoluteOffset;    
    }
    
    /**
     * IFD Entry 를 추가한다.
     */
    public void addIFDEntry(IFDEntry entry)
    {
        m_arrEntry.add(entry);
    }
    
    /**
     * IFD Entry 반환하는 메서드
     */
    public IFDEntry getIFDEntry(int nIndex)
    {
        // Throws IndexOutOfBoundsException when the index is past the stored entries.
        return (IFDEntry)m_arrEntry.get(nIndex);
    }
    
    /**
     * Tag 값으로 IFDEntry 객체를 반환한다.
     */
    public IFDEntry getIFDEntryByTag(int nTag)
    {
        // Linear scan returning the first entry with the tag, or null when none matches.
        for(int i=0; i<m_nIFDEntryCount; i++)
        {
            if(getIFDEntry(i).m_nTag == nTag)
                return getIFDEntry(i);
        }
        return null;
    }
    
    /**
     * Tag 값으로 IFDEntry 의 값을 반환한다.
     */
    public int getFieldValueByTag(int nTag)
    {
        // An absent tag yields 0, which cannot be told apart from a stored 0; the value is cut
        // down to int.
        for(int i=0; i<m_nIFDEntryCount; i++)
        {
            if(getIFDEntry(i).m_nTag == nTag)
                return (int)getIFDEntry(i).m_lValue;
        }
        return 0;
    }
    
    
    /**
     * 압축 방식을 반환한다.
     * 
     * @return CompressionType
     */
    int getCompressionType()
    {
        return getFieldValueByTag(Tag.COMPRESSION);
    }

    /**
     * IFD Entry 의 데이터 크기를 반환한다.
     *  값을 포함한다.
     */
    int getEntryDataSize()
    {
        // Example: 10 entries give 2 + 120 + 4 = 126 bytes.
        return 2  // count
        + IFDEntry.SIZE * m_nIFDEntryCount  // entry
        + 4; // offset
    }
    
    /**
     * 모든 IFD 데이터의 크기를 반환한다.
     * 자신의 Offset 값은 포함하지 않는다.
     */
    int getAllSize()
    {
        // Total stream size of this directory: table, out-of-line values with their headers,
        // strips and JPEG data.
        return 0
        + getEntryDataSize()
        + getOffsetDataSize()
        + getStripDataSize()
        + getJPEGDataSize();
    }
    
    /**
     * @param lAbsoluteOffset The lAbsoluteOffset to set.
     */
    void setAbsoluteOffset(long lAbsoluteOffset)
    {
        m_lAbsoluteOffset = lAbsoluteOffset;
        
        for(int i=0; i<m_nIFDEntryCount; i++)
        {
            // Entries keep their own copy of the base, so it is pushed to each one or their seeks
            // would use the old base.
            getIFDEntry(i).setAbsoluteOffset(lAbsoluteOffset);
        }
    }
    
    /**
     * Strip 데이터의 크기를 반환한다.
     * Strip 데이터를 가리키는 IFDEntry 의 Offset 값은 포함하지 않는다.
     */
    int getStripDataSize()
    {
        // Without a strip byte count entry no strip data is charged.
        IFDEntry entry = getIFDEntryByTag(Tag.STRIP_BYTE_COUNT);
        if(entry == null)
            return 0;
        
        // 값이 Entry 에 직접 저장된 경우
        if(!entry.isOffsetData())
        {
            // A single inline count means one strip; m_lValue is its byte count, plus one 8-byte
            // header.
            return (int)entry.m_lValue + OFFSET_DATA_INFO_SIZE;
        }
        else // 값이 Offset 데이터에 저장된 경우
        {
            // Counts not yet loaded by readOffsetData make the strips count as 0.
            if(entry.m_arrOffsetData == null)
                return 0;
        
            ByteArrayInputStream v = new ByteArrayInputStream(entry.m_arrOffsetData);
            long lAllSize = 0L;
            
            try
            {
                for(int i=0; i<entry.m_lCount; i++)
                {
                    // Each count is read with the entry's type size (2 for SHORT, 4 for LONG).
                    // Example: LONG counts 100 and 200 give 108 + 208 = 316.
                    lAllSize += (TIFIOUtils.ReadLong(v, entry.getTypeSize(), m_bBigEndian) + OFFSET_DATA_INFO_SIZE);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // A failed read reports no strip data instead of a partial sum.
                return 0;
            }
            return (int)lAllSize;
        }
    }
    
    /**
     * JPEG 데이터의 크기를 반환한다.
     */
    int getJPEGDataSize()
    {
        IFDEntry jpegLength = getIFDEntryByTag(Tag.JPEG_INTERCHANGE_FORMAT_LENGTH);
        if(jpegLength == null)
            return 0;
        
        // JPEG data is the length tag's value plus one header; an absent length tag counts 0.
        return (int)jpegLength.m_lValue + OFFSET_DATA_INFO_SIZE;
    }
    
    
    
    /**
     * 이 IFD 의 Offset 값들이 가리키는 데이터의 길이를 반환한다.
     */
    int getOffsetDataSize()
    {
        long lAllSize = 0L;
        
        for(int i=0; i<m_nIFDEntryCount; i++)
        {
            // Only values wider than 4 bytes live outside the entry. Example: an ASCII entry with
            // count 20 adds 28.
            if(getIFDEntry(i).isOffsetData())
                lAllSize += (getIFDEntry(i).getValueSize() + OFFSET_DATA_INFO_SIZE);
        }
        
        return (int)lAllSize;
    }
    
    public int getOffsetImageDataSize()
    {
        return getOffsetDataSize() + getStripDataSize() + getJPEGDataSize();
    }
    
    public long getNextOffset()
    {
        return m_lOffset_NEXT_IFD;
    }
    
    @Override
    public String toString()
    {
        // The base is added so the printed offsets are file positions.
        String s = encodedStrings[2] + m_nIFDEntryCount +
        encodedStrings[1] + (m_lOffset + m_lAbsoluteOffset+"\n");
        
        for(int i=0; i<m_nIFDEntryCount; i++)
        {
            s+= "\t"+getIFDEntry(i).toString() + "\n";
        }
        s += (encodedStrings[0] + (m_lOffset_NEXT_IFD + m_lAbsoluteOffset)+"\n");
        
        return s;
    }

    /**
     * @param lOffset_NEXT_IFD The lOffset_NEXT_IFD to set.
     */
    void setNextOffset(long lOffset_NEXT_IFD)
    {
        m_lOffset_NEXT_IFD = lOffset_NEXT_IFD;
    }
    
    public long getOffset()
    {
        return m_lOffset;
    }

    public boolean isNextOffsetChanged()
    {
        // True after setNextOffset changed the value until writeNextOffset or read syncs the
        // stored copy.
        return m_lOffset_NEXT_IFD != m_lOffset_NEXT_IFD_ORG; 
    }
    
    void writeNextOffset(RandomAccessFile raf) throws IOException
    {
        // The target is the last four bytes of the table. Example: 3 entries at offset 8 give 8 +
        // 42 - 4 = 46.
        TIFIOUtils.writeUnsignedInt(raf, 
                m_lOffset + getEntryDataSize() - 4, 
                m_lOffset_NEXT_IFD, 
                m_bBigEndian);
        // Keeps isNextOffsetChanged false until the next change.
        m_lOffset_NEXT_IFD_ORG = m_lOffset_NEXT_IFD;
    }
    
    /**
     * 파일의 해당 부분에서 IFD 구조를 읽는다.
     * OffsetData 는 읽지 않는다. 
     * <li>{@link #readOffsetData(RandomAccessFile)} 참조 </li>
     */
    public void read(RandomAccessFile raf, long lOffset) throws IOException
    {
        m_lOffset = lOffset;
        // Relative offsets become file positions here.
        raf.seek(m_lOffset + m_lAbsoluteOffset);
        m_nIFDEntryCount = TIFIOUtils.ReadUnsignedShort(raf, m_bBigEndian);
        int nBufSize = IFDEntry.SIZE * m_nIFDEntryCount;
        byte[] buff = new byte[nBufSize];
        // The whole entry block is read in one call and parsed from memory.
        raf.read(buff, 0, nBufSize);
        
        ByteArrayInputStream v = new ByteArrayInputStream(buff);
        
        for(int i=0; i<m_nIFDEntryCount; i++)
        {
            // Entries share this directory's byte order and base so their inline shifts and seeks
            // match.
            IFDEntry entry = new IFDEntry(m_bBigEndian, m_lAbsoluteOffset);
            entry.read(v);
            addIFDEntry(entry);
        }
        
        m_nSize = getEntryDataSize();
        // The file pointer sits right after the entries, where the next-directory offset lies.
        m_lOffset_NEXT_IFD = TIFIOUtils.ReadUnsignedInt(raf, m_bBigEndian);
        m_lOffset_NEXT_IFD_ORG = m_lOffset_NEXT_IFD;
    }
    
    /**
     * IFD 구조를 OutputStream 에 쓴다.
     * OffsetData 는 쓰지 않는다. 
     * <li>{@link #writeOffsetData(RandomAccessFile)} 참조 </li>
     */
    public void write(OutputStream out) throws IOException
    {
        // Stream form begins with the directory's relative offset and size so a reader can place
        // it.
        TIFIOUtils.writeUnsignedInt(out, m_lOffset, m_bBigEndian);
        TIFIOUtils.writeUnsignedInt(out, m_nSize, m_bBigEndian);
            
        TIFIOUtils.writeUnsignedShort(out, m_nIFDEntryCount, m_bBigEndian);
    
        int nBufSize = IFDEntry.SIZE * m_nIFDEntryCount;
        ByteArrayOutputStream v = new ByteArrayOutputStream(nBufSize);
    
        for(int i=0; i<m_nIFDEntryCount; i++)
        {
            // Entries go out in relative form, without the base.
            getIFDEntry(i).write(v);
        }
    
        // Exactly nBufSize bytes are written, one 12-byte record per counted entry.
        out.write(v.toByteArray(), 0, nBufSize);
        TIFIOUtils.writeUnsignedInt(out, m_lOffset_NEXT_IFD, m_bBigEndian);
    }
    
    /**
     * IFD 구조를 RandomAccessFile 에 쓴다.
     * OffsetData 는 쓰지 않는다. 
     * <li>{@link #writeOffsetData(RandomAccessFile)} 참조 </li>
     */
    public void write(RandomAccessFile raf) throws IOException
    {
        // Rewrites the table in place at its file position.
        raf.seek(m_lOffset + m_lAbsoluteOffset);
        
        TIFIOUtils.writeUnsignedShort(raf, m_nIFDEntryCount, m_bBigEndian);
    
        int nBufSize = IFDEntry.SIZE * m_nIFDEntryCount;
        ByteArrayOutputStream v = new ByteArrayOutputStream(nBufSize);
    
        // Offset 은 Absolute 로 설정되어야 한다.
        for(int i=0; i<m_nIFDEntryCount; i++)
        {
            getIFDEntry(i).write(v, true);
        }
    
        raf.write(v.toByteArray(), 0, nBufSize);
        // A 0 next offset stays 0 so the chain still ends; any other value gets the base.
        TIFIOUtils.writeUnsignedInt(raf, m_lOffset_NEXT_IFD > 0 ? m_lOffset_NEXT_IFD + m_lAbsoluteOffset : 0, m_bBigEndian);
    }
    
    /**
     * IFD 를 Offset 에서 읽을 수 있게 가공하여 쓴다.
     */
    public void writePage(RandomAccessFile raf) throws IOException
    {
        // Data is placed right after the entry table, from this file position onward.
        long lOffset = m_lOffset + m_lAbsoluteOffset + getEntryDataSize();
        raf.seek(lOffset);
        
        for(int i=0; i<m_nIFDEntryCount; i++)
        {
            IFDEntry entry = getIFDEntry(i); 
            
            // Entries whose value is a position get the current write position as their new value.
            if(entry.isOffsetData() || entry.isOffsetTag())
            {
                // Offset Data 의 실제 Offset 을 설정한다.
                entry.m_lValue = lOffset;
                
                // Strip Data 일 경우 
                if(	(entry.m_arrOffsetOffsetData != null))
                {
                    OffsetData[] offsetOffsetData = entry.m_arrOffsetOffsetData;
                    
                    ByteArrayOutputStream v = new ByteArrayOutputStream((int)entry.getValueSize());
                    // The offset array takes getValueSize bytes at the entry's position, so strips
                    // are written after it.
                    raf.seek(entry.m_lValue + entry.getValueSize());
                    
                    for(int j=0; j<offsetOffsetData.length; j++)
                    {
                    	// Each strip's new position is recorded and written, as a 4-byte unsigned
                    	// int, into the new offset array.
                    	offsetOffsetData[j].m_lOffset = raf.getFilePointer();
                    	TIFIOUtils.writeUnsignedInt(v, offsetOffsetData[j].m_lOffset, entry.m_bBigEndian);
                    	raf.write(offsetOffsetData[j].m_arrOffsetData, 0, offsetOffsetData[j].m_nSize);
                    }
                    // The rebuilt array replaces the old strip offsets before it is written.
                    entry.m_arrOffsetData = v.toByteArray();
                }
                
                // End of the strips, needed because writeOffsetData seeks back to write the array.
                long lDataEnd = raf.getFilePointer();
                // Offset 데이터를 쓴다.
                entry.writeOffsetData(raf);
                // The next entry's data starts past both the strips and the array. Example:
                // position 100, three LONG offsets (12 bytes), strips 300 bytes: strips end at
                // 412, array at 100..112, next position 412.
                lOffset = Math.max(lDataEnd, raf.getFilePointer());
            }
        }
        
        // The table is written last so it carries the updated values.
        write(raf);
    }
    
    /**
     * 모든 IFDEntry 의 Offset 데이터를 읽는다.
     */
    public void readOffsetData(RandomAccessFile raf) throws IOException
    {
        for(int i=0; i<m_nIFDEntryCount; i++)
        {
            // Each entry skips itself when its value is inline.
            getIFDEntry(i).readOffsetData(raf);
        }
    }
    
    /**
     * 모든 이미지 데이터를 읽는다.
     */
    public void readImageData(RandomAccessFile raf) throws IOException
    {
        // Strips need the offset arrays loaded by readOffsetData; readCCITTData covers a single
        // strip whose offset is inline.
        readStripData(raf);
        readJPEGData(raf);
        readCCITTData(raf);
    }
    
    /**
     * 모든 IFDEntry 의 Offset 데이터를 쓴다.
     */
    public void writeOffsetData(RandomAccessFile raf) throws IOException
    {
        for(int i=0; i<m_nIFDEntryCount; i++)
        {
            getIFDEntry(i).writeOffsetData(raf);
        }
    }
    
    /**
     * 모든 이미지 데이터를 쓴다.
     */
    public void writeImageData(RandomAccessFile raf) throws IOException
    {
        // Only strip blocks are written.
        writeStripData(raf);
    }
    
    /**
     * 모든 IFDEntry 의 Offset 데이터를 쓴다.
     */
    public void writeOffsetData(OutputStream out) throws IOException
    {
        for(int i=0; i<m_nIFDEntryCount; i++)
        {
            getIFDEntry(i).writeOffsetData(out);
        }
    }
    
    /**
     * 모든 이미지 데이터를 쓴다.
     */
    public void writeImageData(OutputStream out) throws IOException
    {
        writeStripData(out);
    }
    
    /**
     * 모든 StripData 를 쓴다.
     */
	private void writeStripData(RandomAccessFile raf) throws IOException
	{
		// Does nothing without a strip-offset entry or without loaded strip blocks.
		IFDEntry entry = getIFDEntryByTag(Tag.STRIP_OFFSET);
		if (entry != null)
			entry.writeOffsetOffsetData(raf, m_bBigEndian);
	}
	
	/**
     * 모든 StripData 를 쓴다.
     */
	private void writeStripData(OutputStream out) throws IOException
	{
		IFDEntry entry = getIFDEntryByTag(Tag.STRIP_OFFSET);
		if (entry != null)
			entry.writeOffsetOffsetData(out, m_bBigEndian);
	}
	
    private void writeJPEGData(RandomAccessFile raf) throws IOException
    {
    }
    
    private void writeJPEGData(OutputStream out) throws IOException
    {
    }
    
    /**
     * 이 IFD 의 Strip Data 포인터들이 가리키는 데이터들을 읽어서 해당 IFDEntry 에 설정한다.
     */
    private void readStripData(RandomAccessFile raf) throws IOException
    {
        // Pairs each strip offset with the matching byte count from the count entry's array.
        IFDEntry entryOffset = getIFDEntryByTag(Tag.STRIP_OFFSET);
        IFDEntry entrySize = getIFDEntryByTag(Tag.STRIP_BYTE_COUNT);
        
        if(entryOffset != null)
        {
        	entryOffset.readOffsetOffsetData(raf, entrySize);
        }
    }
    
    /**
     * 이 IFD 의 JPEGInterchangeFormat 포인터가 가리키는 데이터를 읽어서 m_arrOffsetData 에 셋팅한다.
     */
    private void readJPEGData(RandomAccessFile raf) throws IOException
    {
        IFDEntry entryOffset = getIFDEntryByTag(Tag.JPEG_INTERCHANGE_FORMAT);
        IFDEntry entrySize = getIFDEntryByTag(Tag.JPEG_INTERCHANGE_FORMAT_LENGTH);
        if(entryOffset != null)
        {
            // The block length is the length tag's value.
            entryOffset.readOffsetData(raf, (int)entrySize.m_lValue);
        }
    }
    
    /**
     * 이 IFD 의 단일 Strip Data 포인터가 가리키는 데이터를 읽어서 m_arrOffsetData 에 셋팅한다.
     */
    private void readCCITTData(RandomAccessFile raf) throws IOException
    {
        IFDEntry entryOffset = getIFDEntryByTag(Tag.STRIP_OFFSET);
        IFDEntry entrySize = getIFDEntryByTag(Tag.STRIP_BYTE_COUNT);
        
        // Only when the strip offset is inline, so the value itself is the single strip's
        // position.
        if(entryOffset != null && !entryOffset.isOffsetData())
        {
            // Reads the single strip into m_arrOffsetData, sized by the byte count value.
            entryOffset.readOffsetData(raf, (int)entrySize.m_lValue);
        }
    }
    
    // ----------------------------------------
    // XOR 로 인코딩된 문자열 테이블
    // ----------------------------------------
    private static final String[] encodedStrings = new String[] {
    	decodeXorString(toXorCharArray(""))
    	, decodeXorString(toXorCharArray(""))
    	, decodeXorString(toXorCharArray(""))
    };
    
    /**
     * A one-character input gets an extra XOR with a fixed key; longer inputs pass through
     * unchanged.
     */
    private static char[] toXorCharArray(String str) {
    	char[] array = str.toCharArray();
    	if (array.length == 1) {
    		array[0] = (char)(array[0] ^ 62);
    	}
    	return array;
    }
    
    private static String decodeXorString(char[] xorStr) {
    	for (int i=0, len=xorStr.length; i<len; ++i) {
    		// Each character is XORed with a key picked by its index modulo 5, in place.
    		xorStr[i] = (char)(xorStr[i] ^ (
    				i%5 == 0 ? 94 : i%5 == 1 ? 37 : i%5 == 2 ? 101 : i%5 == 3 ? 17 : 62
    				));
    	}
    	// Interning makes equal labels share one String instance.
    	return new String(xorStr).intern();
    }
}
