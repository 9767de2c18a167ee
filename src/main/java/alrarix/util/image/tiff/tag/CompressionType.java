/*
 * Turns a Compression tag value into a readable name. It has only the static toString, and any
 * unlisted value comes back as its decimal digits.
 */
package alrarix.util.image.tiff.tag;

/**
 * Compression(259) 태그 값 (TIFF 6.0).
 */
public class CompressionType
{
    private CompressionType()
    {
    }

    public static String toString(int nType)
    {
        switch(nType)
        {
            case 1: return "Uncompressed";
            case 2: return "CCITT 1D";
            case 3: return "Group 3 Fax";
            case 4: return "Group 4 Fax";
            case 5: return "LZW";
            case 6: return "JPEG (old-style)";
            case 7: return "JPEG";
            case 8: return "Deflate";
            case 32773: return "PackBits";
            default: return String.valueOf(nType);
        }
    }
}
