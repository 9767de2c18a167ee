/*
 * Issues string IDs from a 64-bit value that packs a server ID from bit 48 up, the current
 * millisecond shifted left six bits, and a per-millisecond sequence from 0 to 63 in the low bits.
 */
package alrarix.common.util;

public class SIDGenerator {
	protected static SIDGenerator s_SIDGenerator = new SIDGenerator();

	public static SIDGenerator getInstance() {
		return SIDGenerator.s_SIDGenerator;
	}

	protected long m_lServerID = 0x0001000000000000L;
	protected long m_lIssuedTime = 0L;
	protected int m_nSeq = 0;

	public SIDGenerator() {
		m_lIssuedTime = System.currentTimeMillis();
	}

	public synchronized String generateSID() {
		long now = System.currentTimeMillis();
		
		if (now == m_lIssuedTime) {
			// 만일 다음 번호가 64 이상이 되면, 30ms 를 쉬고, 재귀적으로 돌아 간다.
			if (m_nSeq >= 63) {
				try {
					Thread.sleep(30);
				}
				catch (InterruptedException ie) {
					// do nothing
				}
				
				return generateSID();
			}
			else {
				m_nSeq++;
			}
		}
		else {
			m_nSeq = 0;
		}
		
		long sid = m_lServerID | (now << 6) | m_nSeq;

		m_lIssuedTime = now;
		
		return Long2StringUtil.convertLongTo64String(sid);
	}

	public void setServerID(long lServerID) {
		// For example, 2 becomes 0x0002000000000000; the default field value matches server ID 1.
		m_lServerID = (lServerID<<48);
	}
}
