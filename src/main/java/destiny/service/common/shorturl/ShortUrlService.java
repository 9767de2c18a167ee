package destiny.service.common.shorturl;

import destiny.service.common.DestinyCMException;
import destiny.service.common.util.CommonServiceUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

/**
 * short url 조회 (destiny_short_url)
 * 오류: CM6001 없는 키, CM6002 만료된 키, CM6003 허용되지 않은 IP
 */
public class ShortUrlService {

	/** 키의 short url, 없거나 (onlyValid 일 때) 만료되었으면 null */
	public XShortUrl getShortUrl(String key, boolean onlyValid) {
		List list = CommonServiceUtil.getJdbcTemplate().query(
				"SELECT parameters, client_ip, expires_at, one_time FROM destiny_short_url WHERE url_key = ?", new RowMapper() {
					public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
						return new XShortUrl(rs.getString(1), rs.getString(2), rs.getTimestamp(3), rs.getBoolean(4));
					}
				}, key);
		XShortUrl shortUrl = list.isEmpty() ? null : (XShortUrl) list.get(0);
		return shortUrl == null || (onlyValid && shortUrl.isExpired()) ? null : shortUrl;
	}

	/**
	 * 요청 IP에 유효한 short url 의 파라미터.
	 * oneCall 이면 1회용 short url 을 이 조회로 다 쓴 것으로 지운다.
	 */
	public String getValidShortUrlParameters(String key, String clientIP, boolean checkExpired, boolean oneCall) {
		XShortUrl shortUrl = getShortUrl(key, false);
		if (shortUrl == null) {
			throw new DestinyCMException("CM6001");
		}
		if (checkExpired && shortUrl.isExpired()) {
			throw new DestinyCMException("CM6002");
		}
		if (shortUrl.getClientIP() != null && !shortUrl.getClientIP().equals(clientIP)) {
			throw new DestinyCMException("CM6003");
		}
		if (oneCall && shortUrl.isOneTime()
				&& CommonServiceUtil.getJdbcTemplate().update("DELETE FROM destiny_short_url WHERE url_key = ?", key) == 0) {
			throw new DestinyCMException("CM6001");
		}
		return shortUrl.getParameters();
	}
}
