package destiny.service.edm.document;

import destiny.service.common.user.XUser;
import destiny.service.common.util.CommonServiceUtil;

import java.util.List;

/**
 * EDM 문서 권한: 파일별 사용자 작업 코드 (destiny_doc_permission). EDM 애플리케이션 대신 쓰는 최소 구현.
 */
public class DocumentService {

	public String[] getBasicOpCodesByFileOID(String fileOID, XUser user) {
		List opCodes = CommonServiceUtil.getJdbcTemplate().queryForList(
				"SELECT op_code FROM destiny_doc_permission WHERE file_oid = ? AND user_id = ?", String.class, fileOID, user.getUserID());
		return (String[]) opCodes.toArray(new String[opCodes.size()]);
	}
}
