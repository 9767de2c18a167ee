/*
 * Static helpers that compare or copy timestamps, calendars, dates and byte arrays, step dates
 * back from a given or current time, build typed arrays from lists, collections and arrays,
 * replace text, and register JDBC connection pools. Two nulls always count as equal in the compare
 * helpers, and the copy helpers return null for null. The array builders share commonClass, which
 * picks the nearest class that all elements belong to, so the returned Object[] has that runtime
 * component type. Text constants sit in encodedStrings, built once at class load by passing each
 * literal through xorChars and then decode; printSystemProperties and the pool methods read them
 * by index.
 */
package alrarix.common.util;

import alrarix.jazz.Config;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * 공통으로 Utility성격의 함수들을 정의한다.
 *
 */
public class Utils {

    /**
     * Encoded string constants
     */
    private static final String[] encodedStrings = {
            decode(xorChars("")),
            decode(
                    xorChars("")),
            decode(xorChars("")),
            decode(
                    xorChars("")),
            decode(xorChars("")), decode(xorChars("")), decode(
            xorChars("")),
            decode(xorChars("")),
            decode(
                    xorChars("")), decode(xorChars("")),
            decode(
                    xorChars("")), decode(xorChars("")),
            decode(
                    xorChars("")), decode(xorChars("")),
            decode(
                    xorChars("")), decode(xorChars("")),
            decode(
                    xorChars("")), decode(xorChars(""))};


    /**
     * setNanos(0) drops the milliseconds that currentTimeMillis supplies, so the value is whole
     * seconds and two calls within the same second are equal.
     */
    public static Timestamp getNow()
    {
        Timestamp tm = new Timestamp(System.currentTimeMillis());
        tm.setNanos(0);
        return tm;
    }

    /**
     * Two nulls are equal, one null against a non-null is not, and otherwise Timestamp.equals
     * decides, which also compares the nanosecond field.
     */
    public static boolean compareTimestamp(Timestamp t1, Timestamp t2)
    {
        boolean result = false;

        if(t1 == null && t2 == null)
            result = true;
        else if (t1 != null && t2 != null)
        {
            if(t1.equals(t2))
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * Copies by formatting to the JDBC escape text and parsing it back with Timestamp.valueOf, so
     * the nanoseconds are kept.
     */
    public static Timestamp copyTimestamp(Timestamp tm)
    {
        Timestamp t = null;
        if(tm != null)
        {
            t = Timestamp.valueOf(tm.toString());
        }
        return t;
    }

    /**
     * Same null rule as compareTimestamp; GregorianCalendar.equals compares the time value and the
     * calendar's settings.
     */
    public static boolean compareGregorianCalendar(GregorianCalendar gc1, GregorianCalendar gc2)
    {
        boolean result = false;

        if(gc1 == null && gc2 == null)
            result = true;
        else if (gc1 != null && gc2 != null)
        {
            if(gc1.equals(gc2))
            {
                result = true;
            }
        }
        return result;
    }

    public static GregorianCalendar copyGregorianCalendar(GregorianCalendar gc)
    {
        GregorianCalendar gcal = null;
        if(gc != null)
        {
            // clone gives a separate calendar, so changing the copy leaves the source alone.
            gcal = (GregorianCalendar)gc.clone();
        }
        return gcal;
    }

    /**
     * The result is never the source array: an empty input still gets a new empty array.
     */
    public static byte[] copyByteArray(byte[] src)
    {
        if (src == null)
            return null;
        if (src.length == 0)
            return new byte[0];
        int iSize = src.length;
        byte[] dest = new byte[iSize];
        for(int idx=0; idx<iSize; idx++)
            dest[idx] = src[idx];
        return dest;
    }

    public static boolean compareByteArray(byte[] src, byte[] src2)
    {
        boolean result = false;
        if(src == null && src2 == null)
            return true;
        else if (src != null && src2 != null)
        {
            int iSrc = src.length;
            // Lengths are compared first, then the first differing byte returns false at once.
            if(iSrc != src2.length)
            {
                return false;
            }
            for(int idx=0; idx<iSrc; idx++)
            {
                if(src[idx] != src2[idx])
                {
                    return false;
                }
            }
            result = true;
        }
        return result;
    }

    public static Date lastDayToDate(int days)
    {
        long now = System.currentTimeMillis();
        // adjust is false here, so the bDay flag has no effect and the current time of day is
        // kept; the result is now minus days days as a java.sql.Date.
        java.util.Date d = getLastDate(now, days, false, true);
        return new Date(d.getTime());
    }

    public static java.util.Date getLastDate(long tm, int days)
    {
        // Keeps the time of day of tm and only steps back days days.
        return getLastDate(tm, days, false, false);
    }

    public static java.util.Date getLastStartDate(long tm, int days)
    {
        // Moves tm to 00:00:00.000 of its day, then back days days; tm at 15:20 with days 3 gives
        // midnight three days earlier.
        return getLastDate(tm, days, true, true);
    }

    public static java.util.Date getLastEndDate(long tm, int days)
    {
        // Moves tm to 23:59:59.999 of its day, then back days days.
        return getLastDate(tm, days, true, false);
    }

    /**
     * adjust chooses whether the time of day is reset, and bDay then picks the start (true) or end
     * (false) of the day; a negative days moves forward. The calendar uses the default time zone.
     */
    public static java.util.Date getLastDate(long tm, int days, boolean adjust, boolean bDay)
    {
        Calendar cal = GregorianCalendar.getInstance();
        // The java.sql.Date only carries tm into setTime; its full millisecond value is used.
        Date d = new Date(tm);
        cal.setTime(d);

        if(adjust)
        {
            /* set time to start or end of day */
            if(bDay)
            {
                // The minimum of HOUR_OF_DAY is 0, so with the zeros below this is midnight.
                cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
            }
            else
            {
                // The maxima 23, 59, 59 and 999 give the last millisecond of the day.
                cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
                cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
                cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
                cal.set(Calendar.MILLISECOND,cal.getMaximum(Calendar.MILLISECOND));
            }
        }

        /* get last date */
        cal.add(Calendar.DATE, -days);
        // Calendar.add carries across month and year ends, so days larger than a month still land
        // on the right date.
        java.util.Date src = cal.getTime();

        /* create new one */
        return new java.util.Date(src.getTime());
    }

    public static Date lastMonthToDate(int months)
    {
        // Calendar.add clamps the day of month when the target month is shorter, so day 31 moved
        // back into a 30-day month becomes day 30; the time of day is kept.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -months);
        java.util.Date srcDate = cal.getTime();
        Date d = new Date(srcDate.getTime());
        return d;
    }

    /**
     * the nearest class, from type upwards, that all the given elements belong to
     */
    private static Class commonClass(Object[] items, Class type) {
        // For each non-null element the type climbs its superclass chain until the element is an
        // instance; Object fits everything, so the loop ends. The type only widens, so Integer
        // then Long from Integer gives Number. Null elements are skipped and interfaces are never
        // chosen.
        for (int i = 0; i < items.length; i++) {
            while (items[i] != null && !type.isInstance(items[i]))
                type = type.getSuperclass();
        }
        return type;
    }

    /**
     * list 객체를 array로 변환한다.
     * @param list
     * @return
     */
    public static Object[]	 toArray(List list) {
        Object[]	array = null;

        // A null or empty list gives null, not an empty array.
        if(list != null && list.size() > 0) {
            // The search starts from the first element's class, so a null first element throws
            // NullPointerException; the array has exactly list.size() slots, so toArray fills it
            // in place.
            array = (Object[])Array.newInstance(commonClass(list.toArray(), list.get(0).getClass()), list.size());
            list.toArray(array);
        }

        return array;
    }

    /**
     * obj[] -> obj[] 반대 순서 복사
     * @param obj
     * @return
     */
    public static Object[] toReverseOrderArray(Object[] obj) {
        Object[]	array = null;

        if(obj != null && obj.length > 0) {
            int	length = obj.length;
            // Typed the same way as toArray, so the reversed copy keeps the narrowest shared
            // class.
            array = (Object[])Array.newInstance(commonClass(obj, obj[0].getClass()), length);
            for(int idx=0; idx<obj.length; idx++) {
                // Each slot takes its mirror element; for length 3, slot 0 gets 2, 1 gets 1 and 2
                // gets 0.
                array[idx] = obj[length - 1 - idx];
            }
        }

        return array;
    }

    public static Object[] toArray(Collection collection) {
        Object[]	array = null;

        if(collection != null && collection.size() > 0) {
            // The starting class comes from the first element the iterator yields, so the
            // collection's iteration order decides it.
            array = (Object[])Array.newInstance(commonClass(collection.toArray(), collection.iterator().next().getClass()), collection.size());
            collection.toArray(array);
        }

        return array;
    }

    public static Object[] toArray(Object[] obj) {
        Object[]	array = null;

        if(obj != null && obj.length > 0) {
            int	length = obj.length;
            array = (Object[])Array.newInstance(commonClass(obj, obj[0].getClass()), length);
            // A shallow copy: the new array holds the same element objects under the narrowest
            // shared type.
            System.arraycopy(obj, 0, array, 0, length);
        }

        return array;
    }

    public static String replace(String str, String pattern, String replace)
    {
        // count 0 means every occurrence is replaced.
        return replace(str, pattern, replace, 0);
    }
    /*
     * ----------------------------------------------------------------------
     * replace
     *
     *	- 기능
     *		주어진 string(str)에서 pattern을 찾아서 replace로 바꿔 준다.
     *		pattern과 replace의 길이는 서로 달라도 상관없다.
     *	- 인자
     *		str : 바꾸려고 하는 원래의 String
     *		pattern : str에 들어있는 pattern
     *		replace : pattern을 이것으로 바꿈
     *		count : 몇 번을 바꿀 것인지. ( 0 == ALL-REPLACE )
     *	- 후제
     *		원래의 string에서 pattern이 replace로 바뀐 상태의
     *		string을 리턴함.
     * ----------------------------------------------------------------------
     */
     public static String replace(String str, String pattern, String replace, int count)
     {
         // The string is rebuilt at each match and the next search starts just past the inserted
         // text, so matches inside the replacement are not rescanned. replace("aXbX", "X", "YY",
         // 0): match at 1 gives "aYYbX", search resumes at 3, match at 4 gives "aYYbYY", and no
         // match remains.
         int s = 0;
         int e = 0;
         int num = 0;
         String result = str;
         int replaceLen = replace.length();
         int patternLen = pattern.length();

         while ( (e = result.indexOf(pattern, s)) >= 0)
         {
             // pattern 이 가장 앞에 나타난 경우도 포함.
             if (e == 0) result = replace + result.substring(e+patternLen);
             else        result = result.substring(0, e) + replace + result.substring(e+patternLen);
             // A positive count stops after that many replacements; a negative count is never
             // reached by ++num, so it acts like 0.
             if (count != 0 && ++num == count) break;
             s = e + replaceLen;
         }

         return result;
     }
     /**
      * Same null rule as compareTimestamp; Date.equals compares the millisecond values.
      */
     public static boolean compareDate(java.util.Date d1, java.util.Date d2)
     {
         boolean result = false;

         if(d1 == null && d2 == null) result = true;
         else if (d1 != null && d2 != null)
         {
             if(d1.equals(d2))
             {
                 result = true;
             }
         }
         return result;
     }

     public static Object[] concatenateWithDuplicate(Object[] src1, Object[] src2)
     {
         // When one side is null the other array itself is returned, not a copy.
         if(src1 != null && src2 == null) return src1;
         if(src1 == null && src2 != null) return src2;
         if(src1 == null && src2 == null) return null;
         int len1 = src1.length;
         int len2 = src2.length;
         // The new array takes src1's component type, so an element of src2 that does not fit it
         // makes arraycopy throw ArrayStoreException; src1 comes first and duplicates are kept.
         Object[] dest = (Object[])Array.newInstance(src1.getClass().getComponentType(), len1 + len2);
         System.arraycopy(src1, 0, dest, 0, len1);
         System.arraycopy(src2, 0, dest, len1, len2);
         return dest;
     }

     public static int getIntValue(boolean b)
     {
         // true maps to 1 and false to 0.
         int value = (b) ? 1 : 0;
         return value;
     }

     public static void printSystemProperties()
     {
         System.out.println(encodedStrings[13]);
         System.out.println(encodedStrings[12]);
         System.out.println(encodedStrings[13]);
         Properties p = System.getProperties();
         // Copying the properties into a TreeMap makes the keys print in sorted order.
         Map properties = new TreeMap();
         properties.putAll(p);
         Iterator it = properties.entrySet().iterator();
         String key = null;
         String value = null;
         while(it.hasNext())
         {
             Map.Entry entry = (Map.Entry)it.next();
             // A non-String key or value among the system properties would throw
             // ClassCastException here.
             key = (String)entry.getKey();
             value = (String)entry.getValue();
             System.out.println(key + "" + value);
         }
     }
     /*
      * exception 내용을 string으로 리턴함
      */
     public static String toString(Throwable e)
     {
         // printStackTrace writes the trace and its causes into an in-memory buffer, which is
         // returned as text.
         CharArrayWriter caw = new CharArrayWriter();
         e.printStackTrace(new PrintWriter(caw));
         return caw.toString();
     }


    /**
     * Private, so the class is never instantiated and every member is used statically.
     */
    private Utils()
    {
    }


    /**
     * JDBCConnectionPool 을 등록한다.
     *
     * @param id JDBCConnectionPool을 찾기 위한 ID
     * @param type 생성하고자 하는 컨넥션풀의 타입
     */
    public static void prepareConnectionPool(String id, int type) {
        // TODO 확장 Type 가능하도록
        String driver = encodedStrings[8];
        // Only ORACLE8X, SYBASE and SQLSERVER change the driver; any other type keeps the default
        // from entry 8.
        if( type == DBSource.ORACLE8X ) {
            driver = encodedStrings[8];
        } else if( type == DBSource.SYBASE ) {
            driver = encodedStrings[0];
        } else if( type == DBSource.SQLSERVER ) {
            driver = encodedStrings[14];
        }
        String userName = encodedStrings[7];
        String userPassword = encodedStrings[6];
        String userCharset = encodedStrings[1];
        if( type == DBSource.SYBASE ) {
            userCharset = encodedStrings[1];
        }
        Properties user = new Properties();
        // The user name and password values go under the property keys held in entries 9 and 3.
        user.setProperty(encodedStrings[9], userName);
        user.setProperty(encodedStrings[3], userPassword);
        // The pool gets the caller's type along with the chosen driver and is added to the
        // JDBCConnectionPool registry under id.
        JDBCConnectionPool.registerJDBCConnectionPool(
                new JDBCConnectionPool(driver, id, user, type));
        System.out.println(encodedStrings[10]);
        System.out.println(driver);
        System.out.println(id);
        System.out.println(encodedStrings[10]);
    }
/**
     * JDBCConnectionPool을 등록한다.
     *
     * @param id JDBCConnectionPool을 찾기 위한 ID
     * @param flag true이면 다른 사용자 계정으로 컨넥션 풀을 만든다
     */
    public static void prepareConnectionPool(String id, boolean flag) {
        // TODO 확장 Type 가능하도록
        String driver = encodedStrings[0];
        // This overload always builds an ORACLE8X pool with the driver from entry 0.
        String service = encodedStrings[8];
        String url = encodedStrings[11];
        String userName = encodedStrings[7];
        String userPassword = encodedStrings[6];
        String userCharset = encodedStrings[1];
        // flag swaps in the user name and password from entries 5 and 4 in place of entries 7 and
        // 6.
        if( flag ) {
            userName = encodedStrings[5];
            userPassword = encodedStrings[4];
            userCharset = encodedStrings[1];
        }
        Properties user = new Properties();
        user.setProperty(encodedStrings[9], userName);
        user.setProperty(encodedStrings[3], userPassword);
        // Unlike the type-based overload, a third property is set under the key in entry 2.
        user.setProperty(encodedStrings[2], userCharset);
        JDBCConnectionPool.registerJDBCConnectionPool(
                new JDBCConnectionPool(driver, id, user, DBSource.ORACLE8X));
        System.out.println(encodedStrings[10]);
        System.out.println(id);
        System.out.println(encodedStrings[10]);
    }



    /**Prepare Connection Pool**/
    public static void prepareConnectionPool() {
        Config config = null;
        // The file path falls back to entry 15 when the property is unset; the second property has
        // no default and may be null.
        String databaseFile = System.getProperty(encodedStrings[17], encodedStrings[15]);
        String password = System.getProperty(encodedStrings[16], null);
            config = new Config( databaseFile, password );

        // Registration failures are printed and swallowed, so the caller returns normally even if
        // no pool was registered.
        try {
            config.registerJDBCConnectionPool();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

     public static Object[] merge(Object[] src1, Object[] src2) {
        // Null and empty inputs are treated alike: if only one side has elements that array itself
        // is returned, and if neither does the result is null.
        if (src1 == null || src1.length <= 0) {
            if (src2 == null || src2.length <= 0) {
                return null;
            }
            return src2;
        }
        if (src2 == null || src2.length <= 0) {
            return src1;
        }
        int src1Length = src1.length;
        int src2Length = src2.length;
        int length = src1Length + src2Length;
        // The component type is the nearest class shared by all elements of both arrays, starting
        // from src1's first element, so a null there throws NullPointerException.
        Object dest[] = (Object[]) Array.newInstance(commonClass(src2, commonClass(src1, src1[0].getClass())),
                length);
        int src1i = 0;
        int src2i = 0;

        // src1's elements fill the first src1Length slots and src2's the rest, in order.
        for (int i = 0; i < length; i++) {
            if (i < src1Length) {
                dest[i] = src1[src1i++];
            } else {
                dest[i] = src2[src2i++];
            }
        }
        return dest;
    }

    /**
     * 두개의 숫자의 AND 연산의 결과가 condi와 같은 지 비교
     * @param condToCheck 정수
     * @param condi 정수
     * @return 이진 AND 연산 후 condi와의 비교 결과
     */
    public static boolean equalsBitAnd(long condToCheck, long condi) {
        // True when every bit set in condi is also set in condToCheck: 0b1101 & 0b0101 is 0b0101,
        // so true; condi 0 always gives true.
        return ( condToCheck & condi ) == condi;
    }


    /**
     * Only a one-character literal gets an extra XOR with 0x3 before decode applies its keys.
     */
    private static char[] xorChars(String str) {
		char[] tmp = str.toCharArray();
		if(tmp.length == 1) {
			tmp[0] ^= 0x3;
		}
		return tmp;
	}

	/**
	 * Decode.
	 * @param chars Char array
	 * @return Decoded string
	 */
	private static String decode(char[] chars) {
		// Each char is XORed in place with a key picked by its index modulo 5, so the keys repeat
		// every five chars; interning makes equal constants share one instance.
		char[] buf = chars;
		int len = buf.length;
		int pos = 0;
		char ch;
		while(len > pos) {
			int i = pos;
			ch = buf[i];
			switch(i % 5) {
				case  0 : ch ^= 0x72; break;
				case  1 : ch ^= 0x41; break;
				case  2 : ch ^= 0xd; break;
				case  3 : ch ^= 0x9; break;
				default : ch ^= 0x3;
			}
			buf[i] = ch;
			pos++;
		}
        return new String(buf).intern();

	}
}
