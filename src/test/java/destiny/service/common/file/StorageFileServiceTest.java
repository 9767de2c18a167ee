/*
 * Checks hash lookup in the storage file service: three rows and one cache entry share a fresh
 * hash, then the test checks which are returned as duplicate sources, how links resolve and what
 * exists counts.
 */
package destiny.service.common.file;

import static org.junit.Assert.assertEquals;

import destiny.service.common.util.CommonServiceUtil;

import org.junit.Test;

public class StorageFileServiceTest {

	/** 해시가 같은 원본 찾기: 기록된 원본 + 기록 대기(캐시) 파일, 검사 대기·연결된 파일은 빼고; 연결된 파일은 원본 ID로 */
	@Test
	public void duplicateCandidatesAndLinks() {
		StorageFileService service = CommonServiceUtil.getStorageFileService();
		// A nanoTime hash keeps rows left by earlier runs out of the lookup.
		String hash = String.valueOf(System.nanoTime());
		service.create(file(hash + "1", hash, true, null));
		service.create(file(hash + "2", hash, false, null));
		service.create(file(hash + "3", hash, true, hash + "1"));
		service.putStorageFileIDCache(hash + "4", hash);

		XStorageFile[] found = service.searchByHashValue(hash);
		assertEquals(2, found.length);
		assertEquals(hash + "1", found[0].getStorageFileID());
		assertEquals(hash + "4", found[1].getStorageFileID());
		service.removeStorageFileIDCache(hash + "4");
		assertEquals(1, service.searchByHashValue(hash).length);

		assertEquals(hash + "1", service.getLinkedStorageFileId(hash + "3"));
		assertEquals(hash + "2", service.getLinkedStorageFileId(hash + "2"));
		// The flag raises the count for file 1 from 1 to 2; the only other row naming file 1 is
		// file 3, which links to it.
		assertEquals(1, service.exists(hash + "1", false));
		assertEquals(2, service.exists(hash + "1", true));
	}

	private static XStorageFile file(String id, String hash, boolean checked, String linkedId) {
		XStorageFile file = new XStorageFile();
		file.setStorageFileID(id);
		file.setHashValue(hash);
		file.setCreatedAt(new java.sql.Timestamp(System.currentTimeMillis()));
		file.setFlagCheckDuplication(checked);
		file.setLinkedStorageFileID(linkedId);
		return file;
	}
}
