/*
 * Buffers log4j events and writes each one as a table row. activateOptions, run after the setters,
 * builds the connection handler, the column list and the insert SQL; append queues events; flush
 * inserts each one through insert on the shared conn, commits and clears the buffer. Each column's
 * value is read from the event's MDC under the column name. An optional shutdown hook flushes what
 * remains, and close hands conn back to the handler.
 */
package alrarix.util.logging;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class DBAppender extends AppenderSkeleton {
	/**
	 * DB 정보
	 */
	private String url;
	private String user;
	private String password;
	private String table;
	private String columns;
	private int bufferSize;
	private String connectionHandlerClass;
	/**
	 * This instance initializer reads the static encodedStrings, which is already built when the
	 * class is initialized.
	 */
	private String hook = encodedStrings[7];

	/**
	 * DB IO
	 */
	private ConnectionHandler connectionHandler;

	private boolean isHook = true;
	private Connection conn = null;
	private ArrayList columnList;
	private String insertSQL;
	private ArrayList buffer;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getColumns() {
		return columns;
	}

	public void setColumns(String columns) {
		this.columns = columns;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public String getConnectionHandlerClass() {
		return connectionHandlerClass;
	}

	public void setConnectionHandlerClass(String connectionHandlerClass) {
		this.connectionHandlerClass = connectionHandlerClass;
	}

	public String getHook() {
		return hook;
	}

	public void setHook(String hook) {
		this.hook = hook;
	}

	/*
	 * options 활성화
	 */
	public void activateOptions() {
		// buffer is created only here, so append needs activateOptions to have run first.
		buffer = new ArrayList(bufferSize);
		if (connectionHandlerClass == null) {
			connectionHandlerClass = encodedStrings[4];
		}
		try {
			if (this.url != null && this.user != null && this.password != null) {
				// The three-String constructor is used only when url, user and password are all
				// set. A reflection failure is logged and leaves connectionHandler null, so
				// getConnection later returns null.
				connectionHandler = (ConnectionHandler) Class.forName(connectionHandlerClass).getConstructor(new Class[] { String.class, String.class, String.class }).newInstance(new String[] { url, user, password });
			} else {
				connectionHandler = (ConnectionHandler) Class.forName(connectionHandlerClass).newInstance();
			}
		} catch (Exception ex) {
			org.apache.log4j.Logger.getRootLogger().error(encodedStrings[0] + connectionHandlerClass + "", ex);
		}

		// column 설정
		if (this.columns != null) {
			StringTokenizer st = new StringTokenizer(this.columns, encodedStrings[2]);
			columnList = new ArrayList(st.countTokens());
			while (st.hasMoreTokens()) {
				columnList.add(st.nextToken());
			}
		}
		// SQL 문 생성
		if (columnList != null && columnList.size() > 0 && table != null) {
			// SQL is built only with a non-null table and at least one column; the second loop
			// appends encodedStrings[6] for each column after the first.
			StringBuffer sb = new StringBuffer(encodedStrings[3] + table + encodedStrings[5]);
			for (int i = 0; i < columnList.size(); i++) {
				sb.append(((i > 0) ? "" : "") + (String) columnList.get(i));
			}
			sb.append(encodedStrings[1]);
			for (int i = 0; i < columnList.size(); i++) {
				sb.append((i > 0) ? encodedStrings[6] : "");
			}
			sb.append("");

			insertSQL = sb.toString();
		}

		// hook 등록
		if (hook != null) {
			// Boolean.valueOf gives true only for "true" in any letter case, so any other hook
			// text turns the hook off; a null hook keeps the default true.
			isHook = Boolean.valueOf(hook).booleanValue();
		}
		if (isHook) {
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					flush();
				}
			});
		}
	}

	@Override
	protected void append(LoggingEvent event) {

		// getMDCCopy snapshots the calling thread's MDC into the event, so insert, which may run
		// later on another thread such as the shutdown hook, sees the values present at logging
		// time.
		event.getMDCCopy();

		buffer.add(event);
		// The flush happens on exceeding the size, not on reaching it: with bufferSize 10 the
		// eleventh event triggers it, and with 0 every event does.
		if (buffer.size() > bufferSize) {
			flush();
		}
	}

	public void flush() {
		if (buffer == null || buffer.size() < 1) {
			return;
		}
		try {
			if (conn == null || conn.isClosed()) {
				org.apache.log4j.Logger.getRootLogger().error(encodedStrings[11]);
				if (connectionHandler != null) {
					try {
						conn = getConnection(connectionHandler);
					} catch (Exception ex) {
						org.apache.log4j.Logger.getRootLogger().error(encodedStrings[10]);
					}
				}
			}
			// commit is called once after all rows. insert logs each row's SQLException itself, so
			// a failing row is skipped while the others are still committed.
			for (int i = 0; i < buffer.size(); i++) {
				LoggingEvent event = (LoggingEvent) buffer.get(i);
				insert(event);
			}
			conn.commit();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				conn.rollback();
			} catch (Exception ex) {
				org.apache.log4j.Logger.getRootLogger().error(encodedStrings[14], ex);
			}
			if (e instanceof SQLException) {
				org.apache.log4j.Logger.getRootLogger().error(encodedStrings[13], e);
			} else {
				org.apache.log4j.Logger.getRootLogger().error(encodedStrings[12], e);
			}
		}
		// The buffer is cleared even after a failure, so the events of a failed batch are not
		// retried.
		buffer.clear();
	}

	public void insert(LoggingEvent event) throws SQLException {
		if (conn == null || conn.isClosed()) {
			try {
				conn = getConnection(connectionHandler);
			} catch (Exception ex) {
				org.apache.log4j.Logger.getRootLogger().error(encodedStrings[10]);
			}
		}
		if (insertSQL == null || columnList == null) {
			org.apache.log4j.Logger.getRootLogger().error(encodedStrings[9]);
			return;
		}
		PreparedStatement statement = null;
		try {
			statement = conn.prepareStatement(insertSQL);
			Object value = null;
			for (int i = 0; i < columnList.size(); i++) {
				// JDBC parameters are 1-based, hence i + 1. Timestamp is tested before both Date
				// types because it extends java.util.Date and would otherwise be bound with
				// setDate.
				value = event.getMDC((String) columnList.get(i));
				if (value == null) {
					statement.setNull(i + 1, Types.VARCHAR);
				} else if (value instanceof java.sql.Timestamp) {
					statement.setTimestamp(i + 1, (java.sql.Timestamp) value);
				} else if (value instanceof java.sql.Date) {
					statement.setDate(i + 1, (java.sql.Date) value);
				} else if (value instanceof java.util.Date) {
					statement.setDate(i + 1, new java.sql.Date(((java.util.Date) value).getTime()));
				} else if (value instanceof Integer) {
					statement.setInt(i + 1, ((Integer) value).intValue());
				} else if (value instanceof Long) {
					statement.setLong(i + 1, ((Long) value).longValue());
				} else if (value instanceof String) {
					statement.setString(i + 1, (String) value);
				} else {
					statement.setObject(i + 1, value);
				}
			}
			statement.executeUpdate();
		} catch (SQLException ex) {
			org.apache.log4j.Logger.getRootLogger().error(encodedStrings[8], ex);
		} finally {
			if (statement != null) {
				// A SQLException thrown by close is not caught here and reaches the handler in
				// flush.
				statement.close();
			}
		}
	}

	/**
	 * A null handler yields a null connection instead of an exception.
	 */
	private Connection getConnection(ConnectionHandler conn) {
		if (conn != null)
			return conn.getConnection();
		else
			return null;
	}

	/**
	 * This does not flush, so queued events are written only by a later flush or by the shutdown
	 * hook.
	 */
	public void close() {
		if (connectionHandler != null) {
			connectionHandler.release(conn);
		}
	}

	/**
	 * Rows are built from MDC values, so no layout is used.
	 */
	public boolean requiresLayout() {
		return false;
	}

	private static final String[] encodedStrings = {
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars("")),
			xorCharsToString(stringToXorChars(""))
			};

	private static char[] stringToXorChars(String s)
	{
		char[] a = s.toCharArray();
		if(a.length == 1)
			a[0] ^= 0x1e;
		return a;
	}

	/**
	 * Uses the same in-place XOR as above with keys 32, 47, 63, 71, 30 for j % 5 of 0 to 4;
	 * stringToXorChars first XORs a one-char input with 0x1e.
	 */
	private static String xorCharsToString(char[] a) {
		for (int j = 0, i = a.length; i > j; ++j) {
			char key;
			switch (j % 5) {
			case 1:
				key = 47;
				break;
			case 0:
				key = 32;
				break;
			case 2:
				key = 63;
				break;
			case 3:
				key = 71;
				break;
			default:
				key = 30;
			}
			a[j] = (char) (a[j] ^ key);
		}
		return new String(a).intern();
	}
}
