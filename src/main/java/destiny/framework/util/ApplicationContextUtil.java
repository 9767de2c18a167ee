package destiny.framework.util;

import destiny.service.common.util.ConfigClientUtil;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * destiny 애플리케이션의 Spring context.
 * 설정 destiny.framework.context.config 에 적힌 XML(classpath, 기본 destiny/storage/storage-context.xml)로 한 번 만든다. 빈 값이면 null.
 */
public class ApplicationContextUtil {

	private static ApplicationContext context;

	public static synchronized ApplicationContext getContext() {
		String config = ConfigClientUtil.getString("destiny.framework.context.config", "destiny/storage/storage-context.xml");
		if (context == null && config != null && config.length() > 0) {
			context = new ClassPathXmlApplicationContext(config.split(","));
		}
		return context;
	}
}
