package destiny.service.common.config;

import destiny.service.common.util.ConfigClientUtil;

/**
 * 분산 저장소 서버 설정
 */
public class ConfigurationService {

	/** 저장소 서버 ID의 스토리지 서블릿 URL (설정 destiny.storage.server.[ID].url, 예: http://host:port/storage/StorageServlet) */
	public String getUploadStorageServerUrl(String storageServerId) {
		return ConfigClientUtil.getString("destiny.storage.server." + storageServerId + ".url");
	}
}
