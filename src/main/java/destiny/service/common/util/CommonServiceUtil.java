/*
 * Static access point for the common services and their shared database connection. The
 * JdbcTemplate is created lazily from the configured JDBC settings, after schema.sql runs against
 * the data source, so the first query from any service also creates the schema. The service
 * instances are built when the class loads and are shared across the whole process.
 */
package destiny.service.common.util;

import destiny.service.common.config.ConfigurationService;
import destiny.service.common.file.FileHistoryService;
import destiny.service.common.file.StorageFileService;
import destiny.service.common.session.SessionManagerService;
import destiny.service.common.shorturl.ShortUrlService;

import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * 공통 서비스 모음. 서비스들이 쓰는 DB는 설정 destiny.jdbc.url/username/password
 * (기본 jdbc:postgresql://127.0.0.1:5432/alrarix, alrarix/alrarix)이며, 처음 쓸 때 schema.sql로 테이블을 만든다.
 */
public class CommonServiceUtil {

	private static JdbcTemplate jdbcTemplate;

	private static final SessionManagerService sessionManagerService = new SessionManagerService();
	private static final StorageFileService storageFileService = new StorageFileService();
	/**
	 * The two history services differ only in the file kind written into each row.
	 */
	private static final FileHistoryService fileService = new FileHistoryService("document");
	private static final FileHistoryService convertFileService = new FileHistoryService("convert");
	private static final ShortUrlService shortUrlService = new ShortUrlService();
	private static final ConfigurationService configurationService = new ConfigurationService();

	public static synchronized JdbcTemplate getJdbcTemplate() {
		// Synchronized so that concurrent first callers run the schema script only once. If the
		// script or the connection fails, jdbcTemplate stays null and the next call tries again.
		if (jdbcTemplate == null) {
			// DriverManagerDataSource opens a new connection for each use instead of pooling them.
			DriverManagerDataSource dataSource = new DriverManagerDataSource(
					ConfigClientUtil.getString("destiny.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/alrarix"),
					ConfigClientUtil.getString("destiny.jdbc.username", "alrarix"),
					ConfigClientUtil.getString("destiny.jdbc.password", "alrarix"));
			// Runs before the template is assigned, so a failing script never leaves a
			// half-initialised template behind.
			new ResourceDatabasePopulator(new ClassPathResource("destiny/service/common/schema.sql")).execute(dataSource);
			jdbcTemplate = new JdbcTemplate(dataSource);
		}
		return jdbcTemplate;
	}

	public static SessionManagerService getSessionManagerService() {
		return sessionManagerService;
	}

	public static StorageFileService getStorageFileService() {
		return storageFileService;
	}

	/** 문서 파일 조회/다운로드 이력 */
	public static FileHistoryService getFileService() {
		return fileService;
	}

	/** 변환(PDF) 파일 조회/다운로드 이력 */
	public static FileHistoryService getConvertFileService() {
		return convertFileService;
	}

	public static ShortUrlService getShortUrlService() {
		return shortUrlService;
	}

	public static ConfigurationService getConfigurationService() {
		return configurationService;
	}
}
