package alrarix.jazz;

/**
 * Per-thread flag: an explicitly begun transaction is still open on this thread
 * (set by JDBCConnection and SQLUtil on begin, cleared on commit/rollback).
 */
public class TransactionTracker {
	private static final ThreadLocal open = new ThreadLocal();

	public static void setTransactionOpen(boolean b) {
		open.set(Boolean.valueOf(b));
	}

	public static boolean isTransactionOpen() {
		return Boolean.TRUE.equals(open.get());
	}
}
