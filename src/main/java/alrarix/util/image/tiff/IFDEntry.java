/*
 * Holds one 12-byte TIFF directory entry: tag, field type, count and a 4-byte value that is either
 * the value itself or a relative offset to out-of-line data. read and write convert between that
 * layout and the fields, shifting inline values for big-endian files. readOffsetData loads the
 * pointed-to bytes into m_arrOffsetData, and for strip-style tags readOffsetOffsetData then parses
 * that array as positions and loads each block into OffsetData objects. Each file read checks its
 * range against the file length first. IFD drives these calls and gives every entry its byte order
 * and base offset.
 */
package alrarix.util.image.tiff;

import alrarix.util.image.tiff.tag.CompressionType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class IFDEntry
{
    // ----------------------------------------
    // [시작] Static Final 변수 선언
    // ----------------------------------------
    public static final int SIZE = 12;
    /**
     * TIFF field type codes; getTypeSize maps each one to its byte width.
     */
    public static final int FT_BYTE = 1;
    public static final int FT_ASCII = 2;
    public static final int FT_SHORT = 3;
    public static final int FT_LONG = 4;
    public static final int FT_RATIONAL = 5;
    public static final int FT_SBYTE = 6;
    public static final int FT_UNDEFINED = 7;
    public static final int FT_SSHORT = 8;
    public static final int FT_SLONG = 9;
    public static final int FT_SRATIONAL = 10;
    public static final int FT_FLOAT = 11;
    public static final int FT_DOUBLE = 12;
    
    // ----------------------------------------
    // [시작] public 변수 선언
    // ----------------------------------------
    public int       m_nTag;
    public int       m_nFieldType;
    public long      m_lCount;
    /**
     * Inline value with the big-endian shift removed, or an offset relative to m_lAbsoluteOffset.
     */
    public long      m_lValue;
    /**
     * Raw out-of-line bytes, or for strip tags the array of strip offsets.
     */
    public byte[]      m_arrOffsetData;
    /**
     * One loaded block per strip, filled by readOffsetOffsetData.
     */
    public OffsetData[] m_arrOffsetOffsetData;
    public boolean m_bBigEndian;    
    
    // ----------------------------------------
    // [시작] private 변수선언
    // ----------------------------------------
    private long m_lAbsoluteOffset = 0;

    public IFDEntry(boolean bBigEndian, long lAbsoluteOffset)
    {
        m_bBigEndian = bBigEndian;
        m_lAbsoluteOffset = lAbsoluteOffset;
    }

    public IFDEntry(int nTag, int nFieldType, long lCount, long lValue)
    {
        // Leaves byte order little-endian and the base 0.
        m_nTag = nTag;
        m_nFieldType = nFieldType;
        m_lCount = lCount;
        m_lValue = lValue;
    }

    public boolean isOffsetData()
    {
        // Values wider than the 4-byte field live elsewhere. Example: 3 SHORTs (6 bytes) are
        // out-of-line, 2 SHORTs (4 bytes) inline.
        return getValueSize() > 4;
    }
    
    public boolean isOffsetTag()
    {
        // Tags whose value is a file position even when it fits inline.
        return (m_nTag == Tag.STRIP_OFFSET 
        || m_nTag == Tag.TILE_OFFSET
        || m_nTag == Tag.JPEG_INTERCHANGE_FORMAT);
    }
    
    public boolean isStripOffset()
    {
        return m_nTag == Tag.STRIP_OFFSET;
    }
    
    /**
     * @param lAbsoluteOffset The lAbsoluteOffset to set.
     */
    void setAbsoluteOffset(long lAbsoluteOffset)
    {
        m_lAbsoluteOffset = lAbsoluteOffset;
    }
    
    /**
     * Offset Data 를 설정한다.
     */
    public void setOffsetData(byte[] arrOffsetData)
    {
        m_arrOffsetData = arrOffsetData;
    }
    
    /**
     * 값의 사이즈를 반환한다.
     */
    public long getValueSize()
    {
        // Example: 1 RATIONAL gives 8 bytes; the count is cut down to int first.
        return getTypeSize() * (int)m_lCount; 
    }
    
    /**
     * 타입의 데이터 크기를 반환한다.
     */
    public int getTypeSize()
    {
        switch(m_nFieldType)
        {
            case FT_BYTE:return 1;
            case FT_ASCII:return 1;
            case FT_SHORT:return 2;
            case FT_LONG:return 4;
            case FT_RATIONAL:return 8;
            case FT_SBYTE:return 1;
            case FT_UNDEFINED:return 1;
            case FT_SSHORT:return 2;
            case FT_SLONG:return 4;
            case FT_SRATIONAL:return 8;
            case FT_FLOAT:return 4;
            case FT_DOUBLE:return 8;
            // Unknown types are treated as 1 byte wide.
            default:return 1;
        }
    }
    
    /**
     * 이 IFDEntry 를 출력한다.
     * 데이터는 출력하지 않는다. 
     * <li>{@link #writeOffsetData(OutputStream out)} 참조 </li>
     */
    public void write(OutputStream out) throws IOException
    {
        write(out, false);
    }
    
    
    /**
     * 이 IFDEntry 를 출력한다.
     * 데이터는 출력하지 않는다. 
     * <li>{@link #writeOffsetData(OutputStream out)} 참조 </li>
     * 값 자체가 Offset 값이고 <code>bAbsolute</code> 가 true 일 경우 Absolute Offset 값을 <br>
     * 쓴다.
     */
    public void write(OutputStream out, boolean bAbsolute) throws IOException
    {
        TIFIOUtils.writeUnsignedShort(out, m_nTag, m_bBigEndian);
        TIFIOUtils.writeUnsignedShort(out, m_nFieldType, m_bBigEndian);
        TIFIOUtils.writeUnsignedInt(out, m_lCount, m_bBigEndian);
        // With bAbsolute, positions get the base added; other values stay as stored.
        if(bAbsolute && (isOffsetData() || isOffsetTag()))
        {
            TIFIOUtils.writeUnsignedInt(out, (m_lValue + m_lAbsoluteOffset) << getValueShift(), m_bBigEndian);
        }
        else
        {
            // The shift puts small big-endian values back into the leading bytes.
            TIFIOUtils.writeUnsignedInt(out, m_lValue << getValueShift(), m_bBigEndian);
        }
    }
    
    /**
     * input stream 에서 이 IFDEntry 객체를 읽어 오는 메서드
     * 데이터는 읽지 않는다. 
     * <li>{@link #readOffsetData(RandomAccessFile)} 참조 </li>
     */
    public void read(InputStream in) throws IOException
    {
        m_nTag = TIFIOUtils.ReadUnsignedShort(in, m_bBigEndian);
        m_nFieldType = TIFIOUtils.ReadUnsignedShort(in, m_bBigEndian);
        m_lCount = TIFIOUtils.ReadUnsignedInt(in, m_bBigEndian);
        // The unsigned shift moves a leading-byte value down to its numeric value.
        m_lValue = TIFIOUtils.ReadUnsignedInt(in, m_bBigEndian) >>> getValueShift();
    }
    
    /**
     * 4 바이트보다 작은 값은 필드의 앞쪽에 있으므로 Big Endian 에서는 그만큼 자리를 옮긴다.
     */
    private int getValueShift()
    {
        // Example: big-endian, 1 SHORT: 8 * (4 - 2) = 16, so raw 0x00050000 reads as 5.
        // Little-endian or out-of-line values are not shifted.
        return (m_bBigEndian && !isOffsetData()) ? 8 * (4 - (int)getValueSize()) : 0;
    }
    
    /**
     * RandamAccessFile 에서  이 IFDEntry 객체의 Offset 데이터를 읽어 오는 메서드
     */
    public void readOffsetData(RandomAccessFile raf) throws IOException
    {
        // Inline values have no separate data; m_arrOffsetData is left as it was.
        if(!isOffsetData())
        	return;
        readOffsetData(raf, (int)getValueSize());
    }
    
    /**
     * RandamAccessFile 에서  이 IFDEntry 객체의 Offset 데이터를 읽어 오는 메서드
     */
    public void readOffsetData(RandomAccessFile raf, int nSize) throws IOException
    {
        // Checked before the buffer is allocated, so a bad offset or size fails with IOException.
        checkRange(raf, m_lValue + m_lAbsoluteOffset, nSize);
        raf.seek(m_lValue + m_lAbsoluteOffset);
        byte[] buf = new byte[nSize];
        raf.read(buf, 0, nSize);
        m_arrOffsetData = buf;
    }
    
    /**
     * Strip Data 를 읽는다.
     */
    public void readOffsetOffsetData(RandomAccessFile raf, IFDEntry sizeEntry) throws IOException
    {
        // The offset array must be loaded first, by readOffsetData.
        if(m_arrOffsetData == null)
            return;
        
        // Ensures the array holds m_lCount offsets before they are parsed.
        checkCount();
        ByteArrayInputStream bArrOffset = new ByteArrayInputStream(m_arrOffsetData);
        ByteArrayInputStream bArrSize = new ByteArrayInputStream(sizeEntry.m_arrOffsetData);
        OffsetData[] data = new OffsetData[(int)m_lCount];
        
        for(int i=0; i<m_lCount; i++)
        {
            // Offsets use this entry's type width, sizes the count entry's width, so SHORT and
            // LONG may mix.
            long offset = TIFIOUtils.ReadLong(bArrOffset, getTypeSize(), m_bBigEndian);
            long size   = TIFIOUtils.ReadLong(bArrSize, sizeEntry.getTypeSize(), m_bBigEndian); 
            
            checkRange(raf, offset + m_lAbsoluteOffset, size);
            // The size was range-checked, so the int cast cannot overflow.
            data[i] = new OffsetData(offset, (int)size, m_lAbsoluteOffset);
            data[i].read(raf);
        }
        m_arrOffsetOffsetData = data;
    }
    
    /**
     * Strip Data 를 읽는다.
     */
    public void readOffsetOffsetData(RandomAccessFile raf, int dataSize) throws IOException
    {
        if(m_arrOffsetData == null)
            return;
        
        checkCount();
        ByteArrayInputStream bArrOffset = new ByteArrayInputStream(m_arrOffsetData);
        OffsetData[] data = new OffsetData[(int)m_lCount];
        
        for(int i=0; i<m_lCount; i++)
        {
            long offset = TIFIOUtils.ReadLong(bArrOffset, getTypeSize(), m_bBigEndian);
            checkRange(raf, offset + m_lAbsoluteOffset, dataSize);
            // Every block gets the same caller-given size.
            data[i] = new OffsetData(offset, dataSize, m_lAbsoluteOffset);
            data[i].read(raf);
        }
        m_arrOffsetOffsetData = data;
    }
    
    /**
     * 읽을 데이터 영역이 파일 안에 있는지 확인한다.
     */
    private static void checkRange(RandomAccessFile raf, long lOffset, long lSize) throws IOException
    {
        // Sizes above Integer.MAX_VALUE are rejected because buffers are int-sized. Example: file
        // length 1000, offset 900, size 200 gives 1100 and throws.
        if(lOffset < 0 || lSize < 0 || lSize > Integer.MAX_VALUE || lOffset + lSize > raf.length())
            throw new IOException("Data range exceeds file length");
    }
    
    /**
     * Count 값이 Offset 데이터의 길이와 맞는지 확인한다.
     */
    private void checkCount() throws IOException
    {
        // Example: a 12-byte array of LONGs allows at most 3 values; a count of 4 throws.
        if(m_lCount < 0 || m_lCount > m_arrOffsetData.length / getTypeSize())
            throw new IOException("Invalid entry count");
    }
    
    /**
     * RandamAccessFile 에 이 IFDEntry 객체의 Offset 데이터를 쓰는 메서드
     */
    public void writeOffsetData(RandomAccessFile raf) throws IOException
    {
        // Nothing is written when no data was loaded or set.
        if(m_arrOffsetData == null)
            return;
        
        if(isOffsetData() || isOffsetTag())
        {
            // Seeks to m_lValue as stored, without the base; after IFD.writePage it already holds
            // a file position.
            raf.seek(m_lValue);
            raf.write(m_arrOffsetData);
        }
    }
    
    /**
     * OutputStream 에 이 IFDEntry 객체의 Offset 데이터를 쓰는 메서드
     */
    public void writeOffsetData(OutputStream out) throws IOException
    {
        if(m_arrOffsetData == null)
            return;
        
        if(isOffsetData() || isOffsetTag())
        {
            // Each block is preceded by its offset and length, the 8-byte header
            // IFD.OFFSET_DATA_INFO_SIZE charges.
            TIFIOUtils.writeUnsignedInt(out, m_lValue, m_bBigEndian);
            TIFIOUtils.writeUnsignedInt(out, m_arrOffsetData.length, m_bBigEndian);
            out.write(m_arrOffsetData);
        }
    }
    
    /**
     * OffsetOffsetData 를 출력한다.
     */
    public void writeOffsetOffsetData(RandomAccessFile raf, boolean bAbsolute) throws IOException
    {
        if(m_arrOffsetOffsetData == null)
            return;
        
        // Loops m_lCount times, so the block array must have at least that many elements.
        for(int i=0; i<m_lCount; i++)
        {
            m_arrOffsetOffsetData[i].write(raf);
        }
    }
    
    /**
     * OffsetOffsetData 를 출력한다.
     */
    public void writeOffsetOffsetData(OutputStream out, boolean bAbsolute) throws IOException
    {
        if(m_arrOffsetOffsetData == null)
            return;
        
        for(int i=0; i<m_lCount; i++)
        {
            // Unlike the file version, the bAbsolute flag is passed on to each block.
            m_arrOffsetOffsetData[i].write(out, bAbsolute);
        }
    }
    
    @Override
    public String toString()
    {
        // Builds a one-entry summary; the value is shown by compression name, inline value, or
        // offset plus a typed view of the data.
        Tag tag = new Tag(m_nTag);
        DataType dataType = new DataType(m_nFieldType);
        
        String s = encodedStrings[7] + tag.toString()+
        encodedStrings[3] + dataType.toString() +
        encodedStrings[9] + m_lCount;
        
        if(tag.equals(Tag.COMPRESSION))
        {
            s+= encodedStrings[6] + CompressionType.toString((int)m_lValue);
        }
        else if(!isOffsetData() && !isOffsetTag())
        {
            s += encodedStrings[0] + m_lValue;
        }
        else
        {
            s += ( encodedStrings[4] + Long.toHexString(m_lValue)
                    + encodedStrings[6] + getValueSize()
                    + encodedStrings[10]);
            
            
            // Data not loaded: only the header part is shown.
            if(m_arrOffsetData == null)
            {
                s += encodedStrings[8];
                return s;
            }
            
            if(dataType.isAscii())
            {
                // Bytes are decoded with the platform default charset.
                String strASCII = new String(m_arrOffsetData);
                s += encodedStrings[5] + strASCII + "\n";
            }
            else if(dataType.isRational())
            {
                int nNumerator = TIFIOUtils.getUnsignedInt(m_arrOffsetData, 0, m_bBigEndian);
                int nDenominator = TIFIOUtils.getUnsignedInt(m_arrOffsetData, 4, m_bBigEndian);
                
                s += (encodedStrings[5] + nNumerator + "" + nDenominator + "\n");
            }
            else if(tag.equals(Tag.COLOR_MAP))
            {
                
                // The map holds three equal channels; a label opens each one.
                int nLen = m_arrOffsetData.length / 3;
                
                
                for(int i=0; i<m_arrOffsetData.length; i++)
                {
                    if(i % nLen == 0)
                    {
                        s+=encodedStrings[2];
                    }
                    // Breaks the dump every 16 bytes; bytes are grouped in pairs by spaces.
                    if(i % 16 == 0)
                    {
                        s+=encodedStrings[5];
                    }
                    s += ((i%2 == 0)?  "" : " ");
                    int nValue = (m_arrOffsetData[i]&0xFF);
                    // Zero bytes print as a table label, others in hex without leading zeros.
                    s+= (((nValue == 0) ? encodedStrings[1] : Integer.toHexString(nValue)));
                }
                s+="\n";
            }
            else if(dataType.equals(DataType.TIFF_SHORT))
            {
                int nValue = -1;
                
                // Values are read 2 bytes at a time, breaking every 8 values.
                for(int i=0; i<m_arrOffsetData.length; i+=2)
                {
                    if(i % 16 == 0)
                        s+=encodedStrings[5];
                    else
                        s+=encodedStrings[6];
                    nValue = TIFIOUtils.getUnsignedShoart(m_arrOffsetData, i, m_bBigEndian);
                    s += nValue;
                }
                s+="\n";
                
            }
            else if(dataType.equals(DataType.TIFF_LONG))
            {
                // Shows at most the first 256 bytes, 64 LONG values.
                int nMax = Math.min(m_arrOffsetData.length, 256);
                int nValue = -1;
                
                for(int i=0; i<nMax; i+=4)
                {
                    nValue = TIFIOUtils.getUnsignedInt(m_arrOffsetData, i, m_bBigEndian);
                    if(i % 16 == 0)
                        s+=encodedStrings[5];
                    else 
                        s+=encodedStrings[6];
                    s +=nValue;
                }
                s+="\n";
            }
        }
        
        return s;
    }
    // ----------------------------------------
    // XOR 로 인코딩된 문자열 테이블
    // ----------------------------------------
    private static final String[] encodedStrings = new String[] {
    	decodeXorString(toXorCharArray(""))
    	, decodeXorString(toXorCharArray(""))
    	, decodeXorString(toXorCharArray(""))
    	, decodeXorString(toXorCharArray(""))
    	, decodeXorString(toXorCharArray(""))
    	, decodeXorString(toXorCharArray(""))
    	, decodeXorString(toXorCharArray(""))
    	, decodeXorString(toXorCharArray(""))
    	, decodeXorString(toXorCharArray(""))
    	, decodeXorString(toXorCharArray(""))
    	, decodeXorString(toXorCharArray(""))
    };
    
   /**
    * Same scheme as IFD's helper but with different keys.
    */
   private static char[] toXorCharArray(String str) {
    	char[] array = str.toCharArray();
    	if (array.length == 1) {
    		array[0] = (char)(array[0] ^ 77);
    	}
    	return array;
    }
   
    /**
     * XORs each character with a key chosen by index modulo 5 and interns the result.
     */
    private static String decodeXorString(char[] xorStr) {
    	for (int i=0, len=xorStr.length; i<len; ++i) {
    		xorStr[i] = (char)(xorStr[i] ^ (
    				i%5 == 0 ? 112 : i%5 == 1 ? 8 : i%5 == 2 ? 119 : i%5 == 3 ? 107 : 77
    				));
    	}
    	return new String(xorStr).intern();
    }
}
