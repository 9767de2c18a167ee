/*
 * Keeps one DestinyCache per name for the life of the class, creating each on first request. Its
 * entry limit is read from configuration at that time.
 */
package destiny.framework.cache;

import destiny.service.common.util.ConfigClientUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 이름별 DestinyCache. 최대 개수는 설정 destiny.framework.cache.[이름].size (기본 10)
 */
public class DestinyCacheManager {

	private static final Map caches = new HashMap();

	public static synchronized DestinyCache getCache(String name) {
		DestinyCache cache = (DestinyCache) caches.get(name);
		if (cache == null) {
			// A non-numeric setting throws NumberFormatException before anything is stored, so the
			// next call for that name tries again.
			cache = new DestinyCache(Integer.parseInt(ConfigClientUtil.getString("destiny.framework.cache." + name + ".size", "10")));
			caches.put(name, cache);
		}
		return cache;
	}
}
