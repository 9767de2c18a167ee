package destiny.service.common.util;

/**
 * 설정 조회. 설정은 시스템 프로퍼티(MServer 설정 파일, 서블릿 init-param 등으로 들어온 값)에서 읽는다.
 */
public class ConfigClientUtil {

	public static String getString(String key) {
		return System.getProperty(key);
	}

	public static String getString(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		String value = System.getProperty(key);
		return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
	}
}
