package alrarix.jazz;

import alrarix.common.util.JDBCConnectionPool;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Database settings of the server: a properties file with the JDBC driver, url, user
 * and dbsource (DB type) of the default connection pool. A password given here
 * takes the place of one in the file.
 */
public class Config {
	private final String dbFile;
	private final String password;

	public Config(String dbFile, String password) {
		this.dbFile = dbFile;
		this.password = password;
	}

	/** registers the pool of the file as the default JDBCConnectionPool */
	public void registerJDBCConnectionPool() throws Exception {
		Properties p = new Properties();
		InputStream in = new FileInputStream(dbFile);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		Properties user = new Properties();
		if (p.getProperty("user") != null)
			user.setProperty("user", p.getProperty("user"));
		String pw = password != null ? password : p.getProperty("password");
		if (pw != null)
			user.setProperty("password", pw);
		JDBCConnectionPool.registerJDBCConnectionPool(new JDBCConnectionPool(p.getProperty("driver"),
				p.getProperty("url"), user, Integer.parseInt(p.getProperty("dbsource", "0").trim())));
	}
}
