/*
 * Formatting helpers for numbers: rounding floats to a set number of decimals, percentages,
 * fixed-decimal text, digit grouping through DecimalFormat, size text from a kilobyte count, and
 * zero-filled numbers. All text pieces these methods need (the grouping pattern, prefixes,
 * suffixes, messages and a fallback result) sit in a table built once by the static initializer,
 * each passed through decodeChars and then decodeString. Several methods chain: formatSize(int)
 * calls formatSize(String), which calls formatComma(String); formatFloatWithFixed and the
 * percentage overload both round through formatFloat(float, int).
 */
package alrarix.util;

import java.text.DecimalFormat;

public class FormatUtil {
    public static final String PATTERN_COMMA_3;
    private static final String[] strings;

    static {
        // Ten slots; the methods below read slots 0 through 9 by fixed index, so reordering these
        // assignments changes their output.
        String[] array = new String[10];
        PATTERN_COMMA_3 = decodeString(decodeChars(""));
        array[0] = decodeString(decodeChars(""));
        array[1] = decodeString(decodeChars(""));
        array[2] = decodeString(decodeChars(""));
        array[3] = decodeString(decodeChars(""));
        array[4] = decodeString(decodeChars(""));
        array[5] = decodeString(decodeChars(""));
        array[6] = decodeString(decodeChars(""));
        array[7] = decodeString(decodeChars(""));
        array[8] = decodeString(decodeChars(""));
        array[9] = decodeString(decodeChars(""));
        strings = array;
    }

    /**
     * Prefixes the number and keeps only its last properLength characters.
     */
    public static String getNumberWithFilledZero(final int number, final int properLength) {
        // Only the last properLength characters are kept, so 345 with properLength 2 gives "45"; a
        // properLength above data's length makes the begin index negative and substring throws.
        final String data = strings[3] + number;
        final int strLength = data.length();
        return data.substring(strLength - properLength, strLength);
    }

    /**
     * 浮点数保留位数，四舍五入
     *
     * @param x      要处理的浮点数
     * @param length 保留位数。如果保留两位，则传"2"
     */
    public static float formatFloat(float x, final int length) {
        // Length 2 gives scale 100, so 3.14159 becomes round(314.159) = 314 and then 3.14; a
        // negative length casts to 0 and yields NaN from 0 / 0.
        final int scale = (int) Math.pow(10, length);
        // Math.round(float) returns an int, so a product beyond the int range is clamped to
        // Integer.MAX_VALUE or Integer.MIN_VALUE.
        int result = Math.round(x * scale);
        return (float) result / scale;
    }

    /**
     * 计算百分比并保留位数
     *
     * @param scale 保留位数。如果保留两位，则传"2"
     */
    public static float formatFloat(float value, float max, final int scale) {
        // Value 1 and max 3 with scale 2 give 33.333 and then 33.33; a max of 0 makes the ratio
        // infinite or NaN before rounding.
        return formatFloat((value / max) * 100f, scale);
    }

    /**
     * 浮点数保留位数，四舍五入
     *
     * @param x      要处理的浮点数
     * @param length 保留位数。如果保留两位，则传"2"
     */
    public static String formatFloatWithFixed(final float x, final int length) {

        final float formatedx = formatFloat(x, length);
        // The suffix supplies the trailing characters when the rounded float prints fewer decimals
        // than length; it must be long enough or the cut below throws.
        final String data = formatedx + strings[3];

        //补齐未尾的位数：如传入2，则保证小数显示两位
        final int strLength = data.indexOf(".") + length + (length > 0 ? 1 : 0);

        // For length 0 the cut ends at the dot, so the dot itself is dropped.
        return data.substring(0, strLength);
    }

    /**
     * Put commas in numeric strings according to the pattern requested
     */
    public static String formatComma(final String itemPlaceHolder) {
        // Returned unchanged when parsing fails.
        String result = strings[1];
        try {
            // A new DecimalFormat is built on every call, so no instance is shared between
            // threads; null input also ends up in the NumberFormatException handler.
            result = (new DecimalFormat(PATTERN_COMMA_3)).format(Long.parseLong(itemPlaceHolder));
        } catch (NumberFormatException nfe) {
            // Parse failures are only reported to standard error; the caller still gets the
            // fallback result.
            System.err.print(strings[2] + itemPlaceHolder + "" + strings[0]);
            nfe.printStackTrace();
        }

        return result;
    }

    public static String formatComma(final int itemPlaceHolder) {
        // The decimal form of an int always parses as a long, so this overload never reaches the
        // error branch.
        return formatComma("" + itemPlaceHolder);
    }

    public static String formatSize(final String sizeKB) {
        // A non-numeric argument yields the fallback result with the suffix appended.
        return formatComma(sizeKB) + strings[9];
    }

    public static String formatSize(final int sizeKB) {
        // Integer division truncates toward zero: 2047 gives 1 and 1023 gives 0.
        return formatSize("" + sizeKB / 1024);
    }

    /**
     * 补齐到指定长度
     */
    public static String getPadString(final int number, final int padToLength) {
        String input = String.valueOf(number);
        final int length = input.length();
        for (int i = length; i < padToLength; i++) {
            input = "" + input;
        }
        return input;
    }

    public static void main(final String[] args) {
        // Prints labelled sample results; Integer.decode and Integer.parseInt throw
        // NumberFormatException if their decoded text is not a number.
        System.out.println(strings[4] + Integer.decode(strings[7]));
        System.out.println(strings[5] + formatFloatWithFixed(1, 2));
        System.out.println(strings[6] + getNumberWithFilledZero(345, 6));
        System.out.println(Integer.parseInt(strings[8]));
    }

    /**
     * toCharArray returns a new array, so decodeString may change it in place; only
     * single-character input is altered here, and that character is XORed again by decodeString.
     */
    private static char[] decodeChars(final String encodedChars) {
        final char[] chars = encodedChars.toCharArray();
        final int length = chars.length;
        if (length == 1) {
            chars[0] ^= '|';
        }
        return chars;
    }

    // XORs each char with a repeating five-char key
    private static String decodeString(char[] chars) {
        int i = 0;
        int length = chars.length;
        final char[] charArray4;
        final char[] charArray3;
        final char[] charArray2 = charArray4 = (charArray3 = chars);
        for (int length2 = charArray3.length; (length = length2) > i; i++) {
            final char[] array = charArray4;
            final int n = i;
            final char c = array[n];
            char c2 = '\0';
            switch (i % 5) {
                case 0: {
                    c2 = 'M';
                    break;
                }
                case 1: {
                    c2 = '!';
                    break;
                }
                case 2: {
                    c2 = 'r';
                    break;
                }
                case 3: {
                    c2 = 't';
                    break;
                }
                default: {
                    c2 = '|';
                    break;
                }
            }
            array[n] = (char) (c ^ c2);
        }
        return new String(charArray2).intern();
    }
}
