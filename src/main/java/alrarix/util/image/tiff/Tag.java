/*
 * Names TIFF tag numbers for display. Constants cover the tags other code compares against, and
 * two parallel arrays map each known tag number to its name.
 */
package alrarix.util.image.tiff;

/**
 * IFDEntry 의 Tag 번호 (TIFF 6.0).
 */
public class Tag
{
    public static final int COMPRESSION = 259;
    public static final int STRIP_OFFSET = 273;
    public static final int STRIP_BYTE_COUNT = 279;
    public static final int COLOR_MAP = 320;
    public static final int TILE_OFFSET = 324;
    public static final int JPEG_INTERCHANGE_FORMAT = 513;
    public static final int JPEG_INTERCHANGE_FORMAT_LENGTH = 514;

    /**
     * NUMBERS and NAMES are parallel arrays: entry i of one pairs with entry i of the other, and
     * both hold 60 entries. Adding or reordering a tag in only one of them makes toString return
     * the wrong name or throw ArrayIndexOutOfBoundsException.
     */
    private static final int[] NUMBERS = {
        254, 255, 256, 257, 258, 259, 262, 263, 264, 265, 266, 269, 270, 271, 272, 273,
        274, 277, 278, 279, 280, 281, 282, 283, 284, 285, 286, 287, 288, 289, 290, 291,
        292, 293, 296, 297, 301, 305, 306, 315, 316, 317, 318, 319, 320, 321, 322, 323,
        324, 325, 332, 338, 339, 512, 513, 514, 530, 531, 532, 33432
    };
    private static final String[] NAMES = {
        "NewSubfileType", "SubfileType", "ImageWidth", "ImageLength", "BitsPerSample",
        "Compression", "PhotometricInterpretation", "Threshholding", "CellWidth", "CellLength",
        "FillOrder", "DocumentName", "ImageDescription", "Make", "Model", "StripOffsets",
        "Orientation", "SamplesPerPixel", "RowsPerStrip", "StripByteCounts", "MinSampleValue",
        "MaxSampleValue", "XResolution", "YResolution", "PlanarConfiguration", "PageName",
        "XPosition", "YPosition", "FreeOffsets", "FreeByteCounts", "GrayResponseUnit",
        "GrayResponseCurve", "T4Options", "T6Options", "ResolutionUnit", "PageNumber",
        "TransferFunction", "Software", "DateTime", "Artist", "HostComputer", "Predictor",
        "WhitePoint", "PrimaryChromaticities", "ColorMap", "HalftoneHints", "TileWidth",
        "TileLength", "TileOffsets", "TileByteCounts", "InkSet", "ExtraSamples", "SampleFormat",
        "JPEGProc", "JPEGInterchangeFormat", "JPEGInterchangeFormatLength", "YCbCrSubSampling",
        "YCbCrPositioning", "ReferenceBlackWhite", "Copyright"
    };

    private int m_nTag;

    public Tag(int nTag)
    {
        m_nTag = nTag;
    }

    /**
     * This overloads Object.equals rather than overriding it; it compares against a raw tag number
     * only.
     */
    public boolean equals(int nTag)
    {
        return m_nTag == nTag;
    }

    @Override
    public String toString()
    {
        // A linear search over NUMBERS. For example, 279 is found at index 19, which gives
        // "StripByteCounts". An unlisted tag such as 50000 is returned as its digits.
        for(int i=0; i<NUMBERS.length; i++)
        {
            if(NUMBERS[i] == m_nTag)
                return NAMES[i];
        }
        return String.valueOf(m_nTag);
    }
}
