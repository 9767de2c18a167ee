/*
 * Holds the 8-byte TIFF file header: two byte-order bytes, a two-byte signature and a four-byte
 * IFD offset. read fills the fields either from a file at the stored absolute offset or from a
 * stream at its current position, and write emits them in the same order. The byte-order bytes
 * must be set first, because isBigEndian decides how the signature and the offset are decoded and
 * encoded.
 */
package alrarix.util.image.tiff;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class Header {
  public static final int TIF_IFD_HEADER_SIZE = 8;

  public byte m_arrByteOrder[] = new byte[2];
  public byte m_arrSignature[] = new byte[2];
  public long m_lOffset_NEXT_IFD;
  private long m_lAbsoluteOffset = 0;

  public Header() {
  }

  public Header(long _lAbsoluteOffset) {
    setAbsoluteOffset(_lAbsoluteOffset);
  }

  public void setAbsoluteOffset(long _lAbsoluteOffset) {
    m_lAbsoluteOffset = _lAbsoluteOffset;
  }

  public boolean isBigEndian() {
    // 0x4D 0x4D is "MM", big-endian; any other pair, "II" included, is treated as little-endian.
    if (m_arrByteOrder[0] == 0x4D && m_arrByteOrder[1] == 0x4D)
      return true;
    else
      return false;
  }

  public boolean isTiffFormat() {
    // 42 is the TIFF magic number, decoded with the byte order already read.
    if (TIFIOUtils.getUnsignedShoart(m_arrSignature, 0, isBigEndian()) == 42)
      return true;
    else
      return false;
  }

  public void read(RandomAccessFile fin) throws IOException {
    // Seeks to the header's absolute position, so a header placed at 1000 inside a larger file is
    // read from there; the stream variant has no seek.
    fin.seek(m_lAbsoluteOffset);
    fin.read(m_arrByteOrder, 0, 2);
    fin.read(m_arrSignature, 0, 2);
    m_lOffset_NEXT_IFD = TIFIOUtils.ReadUnsignedInt(fin, isBigEndian());
  }

  public void read(InputStream is) throws IOException {
    is.read(m_arrByteOrder, 0, 2);
    is.read(m_arrSignature, 0, 2);
    m_lOffset_NEXT_IFD = TIFIOUtils.ReadUnsignedInt(is, isBigEndian());
  }

  public void write(RandomAccessFile raf) throws IOException {
    raf.write(m_arrByteOrder, 0, 2);
    raf.write(m_arrSignature, 0, 2);
    // Writes the stored offset plus the absolute offset, e.g. 8 + 1000 = 1008, while the
    // OutputStream variant writes the stored offset unchanged.
    TIFIOUtils.writeUnsignedInt(raf, m_lOffset_NEXT_IFD + m_lAbsoluteOffset, isBigEndian());
  }

  public void write(OutputStream os) throws IOException {
    os.write(m_arrByteOrder, 0, 2);
    os.write(m_arrSignature, 0, 2);
    TIFIOUtils.writeUnsignedInt(os, m_lOffset_NEXT_IFD, isBigEndian());
  }
}
