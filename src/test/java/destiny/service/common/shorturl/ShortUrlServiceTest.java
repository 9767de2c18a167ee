/*
 * Checks short URL lookup on rows inserted directly into destiny_short_url: a one-time entry, an
 * expired one, one bound to a client IP, and a key never inserted, each mapped to its error code
 * or its parameters.
 */
package destiny.service.common.shorturl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import destiny.framework.exception.DestinyException;
import destiny.service.common.util.CommonServiceUtil;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

public class ShortUrlServiceTest {

	private final ShortUrlService service = CommonServiceUtil.getShortUrlService();
	private final JdbcTemplate db = CommonServiceUtil.getJdbcTemplate();

	/** 1회용 short url 은 GET(oneCall) 한 번에 다 쓰이고, POST 조회로는 남는다 */
	@Test
	public void oneTimeShortUrlIsUsedUpByOneCall() {
		String key = "k" + System.nanoTime();
		db.update("INSERT INTO destiny_short_url (url_key, parameters, one_time) VALUES (?, ?, TRUE)", key, "a=1&b=2");
		// With the last argument false the one-time entry is returned but not used up; the next
		// call with true returns it once more, and after that it is gone.
		assertEquals("a=1&b=2", service.getValidShortUrlParameters(key, "10.0.0.1", true, false));
		assertEquals("a=1&b=2", service.getValidShortUrlParameters(key, "10.0.0.1", true, true));
		assertError("CM6001", key, "10.0.0.1");
	}

	/** 없는 키 CM6001, 만료 CM6002, 다른 IP CM6003 */
	@Test
	public void invalidShortUrlsAreRejected() {
		String key = "k" + System.nanoTime();
		db.update("INSERT INTO destiny_short_url (url_key, parameters, expires_at) VALUES (?, 'x=1', CURRENT_TIMESTAMP - INTERVAL '1 minute')", key + "e");
		db.update("INSERT INTO destiny_short_url (url_key, parameters, client_ip) VALUES (?, 'x=2', '10.0.0.2')", key + "i");
		assertError("CM6001", key, "10.0.0.1");
		assertError("CM6002", key + "e", "10.0.0.1");
		// getShortUrl gives null for the expired key rather than throwing.
		assertNull(service.getShortUrl(key + "e", true));
		assertError("CM6003", key + "i", "10.0.0.1");
		assertEquals("x=2", service.getValidShortUrlParameters(key + "i", "10.0.0.2", true, true));
	}

	private void assertError(String errCode, String key, String ip) {
		try {
			// Always passes true, true, the flags that used up the one-time entry above.
			service.getValidShortUrlParameters(key, ip, true, true);
			fail(key);
		} catch (DestinyException e) {
			assertEquals(errCode, e.getErrCode());
		}
	}
}
