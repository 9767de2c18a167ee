package destiny.framework.cache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 이름 있는 메모리 캐시. 최대 개수를 넘으면 가장 오래 쓰지 않은 것부터 버린다.
 */
public class DestinyCache {

	private final Map map;

	DestinyCache(final int maxEntries) {
		map = Collections.synchronizedMap(new LinkedHashMap(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			protected boolean removeEldestEntry(Map.Entry eldest) {
				return size() > maxEntries;
			}
		});
	}

	public Object get(Object key) {
		return map.get(key);
	}

	public void put(Object key, Object value) {
		map.put(key, value);
	}
}
