/*
 * Wraps the Field Type number of an IFD entry. It answers the ASCII and rational checks and gives
 * the type's TIFF name for display.
 */
package alrarix.util.image.tiff;

/**
 * IFDEntry 의 Field Type (TIFF 6.0).
 */
public class DataType
{
    public static final int TIFF_SHORT = IFDEntry.FT_SHORT;
    public static final int TIFF_LONG = IFDEntry.FT_LONG;

    /**
     * Indexed by type number; slot 0 is null because no type 0 exists. toString therefore accepts
     * only 1 to 12 and prints any other number as digits.
     */
    private static final String[] NAMES = {
        null, "BYTE", "ASCII", "SHORT", "LONG", "RATIONAL", "SBYTE",
        "UNDEFINED", "SSHORT", "SLONG", "SRATIONAL", "FLOAT", "DOUBLE"
    };

    private int m_nType;

    public DataType(int nType)
    {
        m_nType = nType;
    }

    public boolean isAscii()
    {
        return m_nType == IFDEntry.FT_ASCII;
    }

    public boolean isRational()
    {
        return m_nType == IFDEntry.FT_RATIONAL || m_nType == IFDEntry.FT_SRATIONAL;
    }

    /**
     * This overloads Object.equals rather than overriding it, so it compares against a raw type
     * number only.
     */
    public boolean equals(int nType)
    {
        return m_nType == nType;
    }

    @Override
    public String toString()
    {
        return (m_nType > 0 && m_nType < NAMES.length) ? NAMES[m_nType] : String.valueOf(m_nType);
    }
}
