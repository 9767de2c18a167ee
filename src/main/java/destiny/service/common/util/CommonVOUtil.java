/*
 * Factory that returns a new, empty storage file record on each call.
 */
package destiny.service.common.util;

import destiny.service.common.file.XStorageFile;

/**
 * 공통 VO 생성
 */
public class CommonVOUtil {

	public static XStorageFile getStorageFile() {
		return new XStorageFile();
	}
}
