/*
 * Stores and queries duplicate-check records for storage files, keyed by storage file ID and
 * grouped by hash value. The background check reads unchecked rows, looks up candidate originals
 * that share a hash, and writes the link back through update. A concurrent in-memory map adds
 * files whose rows are not yet written, so they also count as candidates. All database work goes
 * through the shared JdbcTemplate.
 */
package destiny.service.common.file;

import destiny.service.common.util.CommonServiceUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.jdbc.core.RowMapper;

/**
 * 저장소 파일의 해시(CRC32)로 중복 파일을 찾고 연결하는 정보 (destiny_storage_file).
 * 중복 검사 대상(원본)은 flag_check_duplication 이 true 이고 다른 파일에 연결되지 않은 파일이다.
 */
public class StorageFileService {

	/**
	 * Order matters: ROW_MAPPER reads columns by positions 1 to 7, and create binds its seven
	 * placeholders in this same order.
	 */
	private static final String COLUMNS = "storage_file_id, hash_value, created_at, file_status, flag_check_duplication, link_type, linked_storage_file_id";

	/** DB에 기록되기 전인 저장소 파일 ID -> 해시값 */
	private final Map storageFileIDCache = new ConcurrentHashMap();

	private static final RowMapper ROW_MAPPER = new RowMapper() {
		public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
			XStorageFile file = new XStorageFile();
			file.setStorageFileID(rs.getString(1));
			file.setHashValue(rs.getString(2));
			file.setCreatedAt(rs.getTimestamp(3));
			file.setFileStatus(rs.getString(4));
			// getBoolean returns false for SQL NULL, so a missing flag reads as not yet checked.
			file.setFlagCheckDuplication(rs.getBoolean(5));
			file.setLinkType(rs.getString(6));
			file.setLinkedStorageFileID(rs.getString(7));
			return file;
		}
	};

	/** 해시값이 같은 원본 파일들 (기록 대기 중인 파일 포함) */
	public XStorageFile[] searchByHashValue(String hashValue) {
		// Candidates are rows that are already checked and not linked elsewhere, oldest first, so
		// an earlier upload is tried before a later one.
		List files = CommonServiceUtil.getJdbcTemplate().query("SELECT " + COLUMNS
				+ " FROM destiny_storage_file WHERE hash_value = ? AND flag_check_duplication AND linked_storage_file_id IS NULL ORDER BY created_at",
				ROW_MAPPER, hashValue);
		// Cached entries are appended after the database rows and have only their ID and hash set.
		// An ID that is both cached and already written as a candidate row appears twice.
		for (Iterator it = storageFileIDCache.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			if (hashValue.equals(entry.getValue())) {
				XStorageFile file = new XStorageFile();
				file.setStorageFileID((String) entry.getKey());
				file.setHashValue(hashValue);
				files.add(file);
			}
		}
		return (XStorageFile[]) files.toArray(new XStorageFile[files.size()]);
	}

	/** 중복 검사를 기다리는 파일들 */
	public XStorageFile[] searchUncheckedFiles() {
		List files = CommonServiceUtil.getJdbcTemplate().query("SELECT " + COLUMNS
				+ " FROM destiny_storage_file WHERE NOT flag_check_duplication ORDER BY created_at", ROW_MAPPER);
		return (XStorageFile[]) files.toArray(new XStorageFile[files.size()]);
	}

	public void putStorageFileIDCache(String storageFileID, String hashValue) {
		// An entry stays until removeStorageFileIDCache is called; nothing here expires it.
		storageFileIDCache.put(storageFileID, hashValue);
	}

	public void removeStorageFileIDCache(String storageFileID) {
		storageFileIDCache.remove(storageFileID);
	}

	/** 그 ID의 기록 수, includeLinked 이면 그 파일에 연결된 파일 수도 더한다. */
	public int exists(String storageFileID, boolean includeLinked) {
		// With includeLinked, one query counts the row itself plus the rows linked to it; e.g. an
		// original with two linked duplicates gives 3. A result of 0 means the ID is unknown.
		return CommonServiceUtil.getJdbcTemplate().queryForObject("SELECT COUNT(*) FROM destiny_storage_file WHERE storage_file_id = ?"
				+ (includeLinked ? " OR linked_storage_file_id = ?" : ""), Integer.class,
				includeLinked ? new Object[] { storageFileID, storageFileID } : new Object[] { storageFileID }).intValue();
	}

	public void create(XStorageFile file) {
		CommonServiceUtil.getJdbcTemplate().update("INSERT INTO destiny_storage_file (" + COLUMNS + ") VALUES (?, ?, ?, ?, ?, ?, ?)",
				file.getStorageFileID(), file.getHashValue(), file.getCreatedAt(), file.getFileStatus(),
				Boolean.valueOf(file.getFlagCheckDuplication()), file.getLinkType(), file.getLinkedStorageFileID());
	}

	public void update(XStorageFile file) {
		// A null createdAt keeps the stored time through COALESCE. Every other column, including
		// null values, is overwritten.
		CommonServiceUtil.getJdbcTemplate().update("UPDATE destiny_storage_file SET hash_value = ?, created_at = COALESCE(?, created_at), file_status = ?,"
				+ " flag_check_duplication = ?, link_type = ?, linked_storage_file_id = ? WHERE storage_file_id = ?",
				file.getHashValue(), file.getCreatedAt(), file.getFileStatus(), Boolean.valueOf(file.getFlagCheckDuplication()),
				file.getLinkType(), file.getLinkedStorageFileID(), file.getStorageFileID());
	}

	/** 중복으로 지워져 다른 파일에 연결된 파일이면 그 파일의 ID, 아니면 받은 ID */
	public String getLinkedStorageFileId(String storageFileID) {
		List linked = CommonServiceUtil.getJdbcTemplate().queryForList(
				"SELECT linked_storage_file_id FROM destiny_storage_file WHERE storage_file_id = ? AND linked_storage_file_id IS NOT NULL",
				String.class, storageFileID);
		// An unknown ID or an unlinked row returns the ID passed in, so callers can always use the
		// result as the file to read.
		return linked.isEmpty() ? storageFileID : (String) linked.get(0);
	}
}
