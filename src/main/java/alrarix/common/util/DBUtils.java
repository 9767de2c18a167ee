/*
 * Builds dialect-specific SQL fragments for several database products and converts strings between
 * charsets on their way to and from the database. getDBSource maps the JDBC product name to a
 * DBSource code. The fragment builders take that code, or a Connection to derive it from, and join
 * pieces of the sqlTemplates table around caller-supplied column names and values. Charset
 * conversion is switched on once at class load, separately for each direction, and only when both
 * of that direction's system properties are set. Most builders return an empty string for a
 * product they do not handle; getLength returns null instead.
 */
package alrarix.common.util;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

public class DBUtils {
	/**
	 * Local offset from UTC in milliseconds, zone offset plus daylight saving offset, sampled once
	 * at class load. For UTC+9 with no daylight saving the value is 32400000, so convertTimestamp
	 * treats getTime() == -32400000 as empty.
	 */
	public static final long TIME_ZONE_OFFSET = Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET);
	/**
	 * The four charset names come from system properties read at class load; each stays null when
	 * its property is not set.
	 */
	public static final String CHARSET_ENCODING_FROM = System.getProperty(fromXorChars(toXorChars("")));
	public static final String CHARSET_ENCODING_TO = System.getProperty(fromXorChars(toXorChars("")));
	public static final String CHARSET_DECODING_FROM = System.getProperty(fromXorChars(toXorChars("")));
	public static final String CHARSET_DECODING_TO = System.getProperty(fromXorChars(toXorChars("")));
	public static boolean s_bFlagEncoding = false;
	public static boolean s_bFlagDecoding = false;

	static {
		// A direction is enabled only when both its source and its target charset are set, so
		// setting just one leaves it off. The flags are public and not final, so they can still
		// change after this block runs.
		if (CHARSET_ENCODING_FROM != null && CHARSET_ENCODING_TO != null) {
			s_bFlagEncoding = true;
		}
		if (CHARSET_DECODING_FROM != null && CHARSET_DECODING_TO != null) {
			s_bFlagDecoding = true;
		}
	}

	/**
	 * Shared SQL fragments and product names, looked up by position. One index is often used by
	 * several dialect branches, so changing an entry affects all of them.
	 */
	private final static String[] sqlTemplates = {
			fromXorChars(toXorChars("")), // 0
			fromXorChars(toXorChars("")), // 1
			fromXorChars(toXorChars("")), // 2
			fromXorChars(toXorChars("")), // 3
			fromXorChars(toXorChars("")), // 4
			fromXorChars(toXorChars("")), // 5
			fromXorChars(toXorChars("")), // 6
			fromXorChars(toXorChars("")), // 7
			fromXorChars(toXorChars("")), // 8
			fromXorChars(toXorChars("")), // 9
			fromXorChars(toXorChars("")), // 10
			fromXorChars(toXorChars("")), // 11
			fromXorChars(toXorChars("")), // 12
			fromXorChars(toXorChars("")), // 13
			fromXorChars(toXorChars("")), // 14
			fromXorChars(toXorChars("")), // 15
			fromXorChars(toXorChars("")), // 16
			fromXorChars(toXorChars("")), // 17
			fromXorChars(toXorChars("")), // 18
			fromXorChars(toXorChars("")), // 19
			fromXorChars(toXorChars("")), // 20
			fromXorChars(toXorChars("")), // 21
			fromXorChars(toXorChars("")), // 22
			fromXorChars(toXorChars("")), // 23
			fromXorChars(toXorChars("")), // 24
			fromXorChars(toXorChars("")), // 25
			fromXorChars(toXorChars("")), // 26
			fromXorChars(toXorChars("")), // 27
			fromXorChars(toXorChars("")), // 28
			fromXorChars(toXorChars("")), // 29
			fromXorChars(toXorChars("")), // 30
			fromXorChars(toXorChars("")), // 31
			fromXorChars(toXorChars("")), // 32
			fromXorChars(toXorChars("")), // 33
			fromXorChars(toXorChars("")), // 34
			fromXorChars(toXorChars("")), // 35
			fromXorChars(toXorChars("")), // 36
			fromXorChars(toXorChars("")), // 37
			fromXorChars(toXorChars("")), // 38
			fromXorChars(toXorChars("")), // 39
			fromXorChars(toXorChars("")), // 40
			fromXorChars(toXorChars("")), // 41
			fromXorChars(toXorChars("")), // 42
			fromXorChars(toXorChars("")), // 43
			fromXorChars(toXorChars("")), // 44
			fromXorChars(toXorChars("")) // 45
	};

	/**
	 * <PRE>
	 * 연결된 database의 concat operator를 리턴
	 * </PRE>
	 * 
	 * @param connection
	 * @return string
	 * @throws SQLException
	 */
	public static String concatOperator(Connection connection) throws SQLException {
		// encode는 하지 않는다.
		return concatOperator(getDBSource(connection));
	}

	/**
	 * <PRE>
	 * database별 concat operator를 리턴
	 * </PRE>
	 * 
	 * @param dbSource get from getDBSource(Connection)
	 * @return
	 * @throws SQLException
	 */
	public static String concatOperator(int dbSource) throws SQLException {
		// Any code not listed, including DBSource.UNKNOWN, falls through every branch and returns
		// the empty string. Sybase, SQL Server, UniSQL and CUBRID share template 5; Oracle8x,
		// Altibase and DB2 share template 4.
		String op = "";
		if (dbSource == DBSource.SYBASE) {
			op = sqlTemplates[5];
		} else if (dbSource == DBSource.ORACLE8X || dbSource == DBSource.ALTIBASE) {
			op = sqlTemplates[4];
		} else if (dbSource == DBSource.SQLSERVER) {
			op = sqlTemplates[5];
		} else if (dbSource == DBSource.UNISQL || dbSource == DBSource.CUBRID) {
			op = sqlTemplates[5];
		} else if (dbSource == DBSource.DB2) {
			op = sqlTemplates[4];
		}
		return op;
	}

	/**
	 * <PRE>
	 * 특정위치에 문자열을 삽입한 sql return
	 * </PRE>
	 * 
	 * @param source		원본문자열
	 * @param start		삽입할 문자열 시작 위치
	 * @param insert	삽입할 문자열
	 * @param connection
	 * @return	sql
	 * @throws SQLException 
	 */
	public static String stuffSQL(
				String source, int start, String insert, Connection connection
	) throws SQLException {
		// source and insert are pasted in unescaped, so callers must pass them as ready SQL
		// expressions. Oracle8x, Altibase, UniSQL, CUBRID and DB2 put insert first and use
		// start+1; Sybase and SQL Server put source first and use start as given. For start 2, the
		// first group therefore embeds 3.
		String sql = "";
		int dbSource = getDBSource(connection);
		
		if (dbSource == DBSource.SYBASE) {
			sql = sqlTemplates[28] + source + sqlTemplates[24] + start + sqlTemplates[29] + insert + sqlTemplates[23];
		} else if (dbSource == DBSource.ORACLE8X || dbSource == DBSource.ALTIBASE) {
			sql = sqlTemplates[26] + insert + sqlTemplates[27] + source + sqlTemplates[20] + (start+1) + sqlTemplates[30];
		} else if (dbSource == DBSource.SQLSERVER) {
			sql = sqlTemplates[28] + source + sqlTemplates[24] + start + sqlTemplates[29] + insert + sqlTemplates[23];
		} else if (dbSource == DBSource.UNISQL || dbSource == DBSource.CUBRID) {
			sql = sqlTemplates[26] + insert + sqlTemplates[25] + source + sqlTemplates[21] + (start+1) + sqlTemplates[30];
		} else if (dbSource == DBSource.DB2) {
			sql = sqlTemplates[26] + insert + sqlTemplates[27] + source + sqlTemplates[20] + (start+1) + sqlTemplates[30];
		} 
		return sql;
	}	

	/**
	 * <PRE>
	 * 원본 DB별 sub string query를 리턴
	 * </PRE>
	 * 
	 * @param str				대상 컬럼명
	 * @param start			시작 위치
	 * @param length		문자열 길이
	 * @param dbSource		getDBSource()로 valid하게 구해진 값.
	 * @return				str에서 start 위치부터 length 길이만큼의 문자열을 구하는 sql
	 */
	public static String getSubString(
			String str, int start, int length, int dbSource
	) {
		// Unlike stuffSQL, start is passed through unchanged for every product. UniSQL and CUBRID
		// use templates 21 and 18 as separators, where the others use template 20 for both.
		String sql = "";
		
		if (dbSource == DBSource.SQLSERVER || dbSource == DBSource.SYBASE) {
			sql = sqlTemplates[19] + str + sqlTemplates[20] + start + sqlTemplates[20] + length + sqlTemplates[8];
		} else if (dbSource == DBSource.ORACLE8X || dbSource == DBSource.ALTIBASE) {
			sql = sqlTemplates[22] + str + sqlTemplates[20] + start + sqlTemplates[20] + length + sqlTemplates[8];
		} else if (dbSource == DBSource.UNISQL || dbSource == DBSource.CUBRID) {
			sql = sqlTemplates[19] + str + sqlTemplates[21] + start + sqlTemplates[18] + length + sqlTemplates[8];
		} else if (dbSource == DBSource.DB2) {
			sql = sqlTemplates[22] + str + sqlTemplates[20] + start + sqlTemplates[20] + length + sqlTemplates[8];
		}

		return sql;
	}
	/**
	 * <PRE>
	 * 원본 DB별 field to string query를 리턴
	 * </PRE>
	 * 
	 * @param fieldName		필드명
	 * @param dbSource		getDBSource()로 valid하게 구해진 값.
	 * @return
	 */
	public static String getToChar(String fieldName, int dbSource) {
		// Codes not listed get the empty string, so a caller that appends the result must allow
		// for that.
		String sql = "";
		if (dbSource == DBSource.SQLSERVER || dbSource == DBSource.SYBASE) {
			sql = sqlTemplates[10] + fieldName + sqlTemplates[8];
		} else if (dbSource == DBSource.ORACLE8X || dbSource == DBSource.UNISQL || dbSource == DBSource.ALTIBASE || dbSource == DBSource.CUBRID) {
			sql = sqlTemplates[2] + fieldName + sqlTemplates[8];
		} else if (dbSource == DBSource.DB2) {
			sql = sqlTemplates[11] + fieldName + sqlTemplates[8];
		} 
		
		return sql;
	}
	/**
	 * <PRE>
	 * 원본 DB별 date to string query를 리턴
	 * </PRE>
	 * 
	 * @param fieldName		필드명
	 * @param dbSource		getDBSource()로 valid하게 구해진 값.
	 * @return
	 */
	public static String getDate2Char(String fieldName, int dbSource) {
		// DB2 has no branch here, so it gets the empty string, as unknown codes do.
		String sql = "";
		if (dbSource == DBSource.SQLSERVER || dbSource == DBSource.SYBASE) {
			sql = sqlTemplates[3] + fieldName + sqlTemplates[0];
		} else if (dbSource == DBSource.ORACLE8X || dbSource == DBSource.UNISQL || dbSource == DBSource.ALTIBASE || dbSource == DBSource.CUBRID) {
			sql = sqlTemplates[2] + fieldName + sqlTemplates[1];
		}
		return sql;
	}
	/**
	 * <PRE>
	 * 원본 DB별 field length query를 리턴
	 * </PRE>
	 * 
	 * @param fieldName		필드명
	 * @param dbSource		getDBSource()로 valid하게 구해진 값.
	 * @return	알 수 없는 DB이면 null
	 */
	public static String getLength(String fieldName, int dbSource) {
		// Unlike the other builders, this one returns null for an unknown code. A caller that
		// concatenates the result without checking would embed the text "null".
		if (dbSource == DBSource.SYBASE) {
			return sqlTemplates[7] + fieldName + sqlTemplates[8];
		} else if (dbSource == DBSource.ORACLE8X || dbSource == DBSource.ALTIBASE) {
			return sqlTemplates[9] + fieldName + sqlTemplates[8];
		} else if (dbSource == DBSource.SQLSERVER) {
			return sqlTemplates[6] + fieldName + sqlTemplates[8];
		} else if (dbSource == DBSource.UNISQL || dbSource == DBSource.CUBRID) {
			return sqlTemplates[7] + fieldName + sqlTemplates[8];
		} else if (dbSource == DBSource.DB2) {
			return sqlTemplates[9] + fieldName + sqlTemplates[8];
		}
		return null;
	}
	
	/**
	 * @param leftPrefix		투플별칭
	 * @param rightPrefix		투플별칭
	 * @param bLeftJoin
	 * @param dbSource		getDBSource()로 valid하게 구해진 값.
	 * @return
	 */
	public static String getOutterJoinCondition(String leftPrefix, String rightPrefix, boolean bLeftJoin, int dbSource) {
		// Only a right join on the Oracle-style products gets template 31 after rightPrefix. Left
		// joins, and every SQL Server or Sybase form, end with rightPrefix.
		String sql = "";
		if (dbSource == DBSource.SQLSERVER || dbSource == DBSource.SYBASE) {
			sql = leftPrefix + (bLeftJoin ? sqlTemplates[33] : sqlTemplates[35]) + rightPrefix;
		} else if (dbSource == DBSource.ORACLE8X || dbSource == DBSource.UNISQL || dbSource == DBSource.ALTIBASE || dbSource == DBSource.CUBRID) {
			sql = leftPrefix + (bLeftJoin ? sqlTemplates[32] : sqlTemplates[34]) + rightPrefix + (bLeftJoin ? "" : sqlTemplates[31]);
		} 
		return sql;
	}

	/**
	 * <PRE>
	 * 원본 Database별 문자열 길이를 구한다.
	 * </PRE>
	 * 
	 * @param strContent
	 * @param connection
	 * @return	string length
	 * @throws SQLException 
	 */
	public static int getStringLength(String strContent, Connection connection) throws SQLException {
		// Every product except DB2 binds the encoded content as parameter 1 of a prepared
		// statement. DB2 instead embeds the content in the SQL after doubling its single quotes.
		// The result stays 0 when the query returns no row.
		String sql = "";
		int length = 0;
		SQLUtil util = new SQLUtil(connection);
		ResultSet resultSet;
		int dbSource = getDBSource(connection);
	
		try {
			if (dbSource == DBSource.SYBASE) {
				sql = sqlTemplates[12];
			} else if (dbSource == DBSource.ORACLE8X || dbSource == DBSource.ALTIBASE) {
				sql = sqlTemplates[17];
			} else if (dbSource == DBSource.SQLSERVER) {
				sql = sqlTemplates[13];
			} else if (dbSource == DBSource.UNISQL || dbSource == DBSource.CUBRID) {
				sql = sqlTemplates[16];
			} else if (dbSource == DBSource.DB2) {
				// Doubling quotes keeps the content a single literal inside the SQL: it's becomes
				// it''s.
				sql = sqlTemplates[15] + escapeQuotes(strContent) + sqlTemplates[14];
			}
			
			if (dbSource != DBSource.DB2) {
				// encode changes the charset only when the encoding flag is set; otherwise the
				// content is bound as given.
				util.getPreparedStatement(sql).setString(1, encode(strContent));
				resultSet = util.executePS();
				if (resultSet.next()) {
					length = resultSet.getInt(1);
				}
			} else {
				// the content is already part of the sql
				length = util.selectOneRecordInt(sql, 1);
			}
		} finally {
			// Runs even when preparing or executing the statement throws, so the helper is
			// released on every path.
			util.close();
		}
	
		return length;
	}
	/**
	 * <PRE>
	 * 대상DB의 번호를 구한다.
	 * </PRE>
	 * 
	 * @param connection
	 * @return	DB 번호, 알 수 없는 DB이면 0
	 * @throws SQLException 
	 */
	public static int getDBSource(Connection connection) throws SQLException {
		// Product names are matched exactly for most products but by prefix for DB2 and Altibase,
		// so any suffix after those prefixes still matches. The first branch that matches wins.
		String productName = connection.getMetaData().getDatabaseProductName();
		
		if (productName.equals(sqlTemplates[38]) || productName.equals(sqlTemplates[44]) ) {
			return DBSource.SYBASE;
		} else if (productName.equals(sqlTemplates[42]) || productName.equals(sqlTemplates[41])) {
			return DBSource.ORACLE8X;
		} else if (productName.equals(sqlTemplates[40])) {
			return DBSource.SQLSERVER;
		} else if (productName.equals(sqlTemplates[39])) {
			return DBSource.UNISQL;		
		} else if (productName.startsWith(sqlTemplates[37])) {
			return DBSource.DB2;		
		} else if (productName.startsWith(sqlTemplates[43])) {
			return DBSource.ALTIBASE;
		} else if (productName.equals(sqlTemplates[36])) {
			return DBSource.CUBRID;
		}
		return DBSource.UNKNOWN;
	}
	
	/**
	 * null and a single space both become the empty string before decoding. decode returns empty
	 * input unchanged, so the result is never null.
	 */
	public static String convertString(String strContent) {
		if (strContent == null || strContent.equals(" ")) {
			strContent = "";
		}
		return decode(strContent);
	}
	/**
	 * <PRE>
	 * charset에 관련한 encoding을 지원한다.
	 * 	CHARSET_ENCODING_FROM, CHARSET_ENCODING_TO가 모두 설정된 경우에만 변환한다.
	 * </PRE>
	 * 
	 * @param strContent
	 * @return
	 */
	public static String encode(String strContent) {
		try {
			// Null and empty input skip conversion. The text is turned into bytes with
			// CHARSET_ENCODING_FROM and those bytes are read back as CHARSET_ENCODING_TO, which
			// reinterprets the bytes rather than translating the characters.
			if (s_bFlagEncoding && strContent != null && strContent.length() != 0) {
				return new String(strContent.getBytes(CHARSET_ENCODING_FROM), CHARSET_ENCODING_TO); 
			} else {
				return strContent;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return strContent;
		}
	
	}	
	public static String decode(String strContent) {
		try {
			// Mirrors encode with the decoding pair of charsets and the decoding flag.
			if (s_bFlagDecoding && strContent != null && strContent.length() != 0) {
				return new String(strContent.getBytes(CHARSET_DECODING_FROM), CHARSET_DECODING_TO); 
			} else {
				return strContent;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return strContent;
		}
	}

	public static String convertString(String strContent, boolean bTrim) {
		// Trimming happens after decoding. convertString never returns null, so trim always has a
		// string to work on.
		return bTrim ? convertString(strContent).trim() : convertString(strContent);
	}

	public static Timestamp convertTimestamp(Timestamp ts) {
		if (ts == null) {
			return null;
		}
		// A value exactly at the negated offset stands for local midnight of the epoch date and is
		// reported as null.
		if (ts.getTime() == TIME_ZONE_OFFSET * -1) {
			return null;
		}
		return ts;
	}

	/**
	 * The private constructor keeps the class static-only.
	 */
	private DBUtils() {
	}

	/**
	 * <PRE>
	 * null값일때 처리할 값을 지정
	 * </PRE>
	 * 
	 * @param fieldName		필드명
	 * @param nullValue
	 * @param dbSource		getDBSource()로 valid하게 구해진 값.
	 * @return	해당 쿼리 sql
	 */
	public static String getNullFunction(String fieldName, int nullValue, int dbSource) {
		String sql = "";
		
		// SQL Server and Sybase get the empty string, the same as unknown codes.
		if (dbSource == DBSource.SQLSERVER || dbSource == DBSource.SYBASE) {
			sql = "";
		} else if (dbSource == DBSource.ORACLE8X || dbSource == DBSource.UNISQL || dbSource == DBSource.ALTIBASE || dbSource == DBSource.CUBRID) {
			// The others get template 45, then the field, separator 20 and the number, so a
			// nullValue of 0 produces the field followed by 0.
			sql = sqlTemplates[45] + fieldName + sqlTemplates[20] + nullValue + "";
		}
		
		return sql;
	}	
	/**
	 * Doubles each single quote and passes null through as null. The buffer starts eight chars
	 * larger than the input, so a few doubled quotes fit without growing it.
	 */
	private static String escapeQuotes(String value) {
		if (value == null) {
			return null;
		}
		StringBuffer buffer = new StringBuffer(value.length() + 8);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\'') {
				buffer.append('\'');
			}
			buffer.append(c);
		}
		return buffer.toString();
	}
	// string literal decoding helpers
	private static char[] toXorChars(String s) { char[] t = s.toCharArray(); if (t.length == 1) { t[0] ^= 69; } return t; }
	private static String fromXorChars(char[] chars) { for (int n = chars.length, i = 0; i < n; ++i) chars[i] ^= "|c\033_E".charAt(i%5); return new String(chars).intern(); }
}
