/*
 * Holds the settings and measured disk figures of one BLOB storage entry as a serializable value
 * object. The constructors set the ID, paths, disk type, margin and read-only flag. The used, free
 * and total space and the file-exist flag start at zero or false and change only through their
 * setters. toString joins four fields with label strings that are built once, when the class
 * loads, by passing literals through toXorChars and then xorToString.
 */
package alrarix.storage;

import java.io.Serializable;

public class BLOBEntryInfo implements Serializable
{
	private static final long serialVersionUID = 60000L;
	private static final long serialDataVersionUID = 60000L;

	private String m_szBLOBID;
	private String m_szBLOBPath;
	private String m_szPDFBLOBPath;
	private String m_szDiskType;
	private int m_nMarginDiskSpace;
	private boolean m_bReadOnly;
	private String m_szThumbnailPath;
	private long m_lUsedSpace;
	private long m_lFreeSpace;
	private long m_lTotalSpace;
	private boolean m_bFileExist;

	public BLOBEntryInfo()
	{
	}

	public BLOBEntryInfo (
					String szBLOBID,
					String szBLOBPath,
					int nMarginDiskSpace,
					String szDiskType,
					boolean bReadOnly
					)
	{
		// Passes empty strings for the PDF path and the thumbnail path, so their getters return ""
		// rather than null for objects built this way.
		this (szBLOBID, szBLOBPath, "", nMarginDiskSpace, szDiskType, bReadOnly, ""); 
	}
		
	public BLOBEntryInfo (
					String szBLOBID,
					String szBLOBPath,
					String szPDFBLOBPath,
					int nMarginDiskSpace,
					String szDiskType,
					boolean bReadOnly,
					String szThumbnailPath
					)
	{
		m_szBLOBID = szBLOBID;
		m_szBLOBPath = szBLOBPath;
		m_szPDFBLOBPath = szPDFBLOBPath;
		m_nMarginDiskSpace = nMarginDiskSpace;
		m_szDiskType = szDiskType;
		m_bReadOnly = bReadOnly;
		m_szThumbnailPath = szThumbnailPath;
	}

	public String getBLOBID()
	{
		return m_szBLOBID;
	}

	public String getBLOBPath()
	{
		return m_szBLOBPath;
	}

	public String getPDFBLOBPath()
	{
		return m_szPDFBLOBPath;
	}

	public int getMarginalDiskSpace()
	{
		return m_nMarginDiskSpace;
	}

	public String getDiskType()
	{
		return m_szDiskType;
	}

	public boolean IsReadOnly()
	{
		return m_bReadOnly;
	}

	public String getThumbnailPath()
	{
		return m_szThumbnailPath;
	}

	public long getUsedSpace()
	{
		return m_lUsedSpace;
	}

	public long getFreeSpace()
	{
		return m_lFreeSpace;
	}

	public long getTotalSpace()
	{
		return m_lTotalSpace;
	}

	public boolean isFileExist()
	{
		return m_bFileExist;
	}

	public void setBLOBID(String szBLOBID)
	{
		m_szBLOBID = szBLOBID;
	}

	public void setBLOBPath(String szBLOBPath)
	{
		m_szBLOBPath = szBLOBPath;
	}

	public void setPDFBLOBPath(String szPDFBLOBPath)
	{
		m_szPDFBLOBPath = szPDFBLOBPath;
	}

	public void setMarginalDiskSpace(int nMarginDiskSpace)
	{
		m_nMarginDiskSpace = nMarginDiskSpace;
	}

	public void setDiskType(String szDiskType)
	{
		m_szDiskType = szDiskType;
	}

	public void setReadOnly(boolean bReadOnly)
	{
		m_bReadOnly = bReadOnly;
	}

	public void setThumbnailPath(String szThumbnailPath)
	{
		m_szThumbnailPath = szThumbnailPath;
	}

	public void setUsedSpace(long lUsedSpace)
	{
		m_lUsedSpace = lUsedSpace;
	}

	public void setFreeSpace(long lFreeSpace)
	{
		m_lFreeSpace = lFreeSpace;
	}

	public void setTotalSpace(long lTotalSpace)
	{
		m_lTotalSpace = lTotalSpace;
	}

	public void setFileExist(boolean bFileExist)
	{
		m_bFileExist = bFileExist;
	}

	/**
	 * Shows only the ID, BLOB path, margin and thumbnail path, with labels taken from the array in
	 * the order 0, 3, 1, 2. The PDF path, disk type, read-only flag and space figures are left
	 * out.
	 */
	@Override
	public String toString() {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(encodedStrings[0] + m_szBLOBID 
				+ encodedStrings[3] + m_szBLOBPath
				+ encodedStrings[1] + m_nMarginDiskSpace
				+ encodedStrings[2] + m_szThumbnailPath
		);
		return sbuf.toString();
	}

	private static final String encodedStrings[] = {
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")) 
	};

	/**
	 * Alters the input only when it has exactly one character, XORing that character with a fixed
	 * key. Input of any other length comes back unchanged as the array from toCharArray.
	 */
	private static char[] toXorChars( String str ) {
		char[] xorchars = str.toCharArray();
		if( xorchars.length != 1 ) return xorchars;
		else {
			xorchars[0] = (char)(xorchars[0] ^ 40);
		}
		return xorchars;
	}

	/**
	 * XORs each character in place with one of five fixed keys, chosen by its index mod 5, so
	 * positions 0, 5 and 10 share a key. It writes into the array it is given, then interns the
	 * result so equal labels share one String instance.
	 */
	private static String xorToString( char[] xorchars ) {
		char[] chars = xorchars;
		for( int i=0, len=chars.length; i < len; i++ )
		{
			switch (i % 5) {
			case 0:
				chars[i] = (char)(chars[i] ^ 108);
				break;
			case 1:
				chars[i] = (char)(chars[i] ^ 16);
				break;
			case 2:
				chars[i] = (char)(chars[i] ^ 49);
				break;
			case 3:
				chars[i] = (char)(chars[i] ^ 7);
				break;
			default:
				chars[i] = (char)(chars[i] ^ 40);
				break;
			}
		}
		return (new String(chars)).intern();
	}
}
