package alrarix.jazz;

/**
 * Keeps the transaction context of each thread. Contexts are begun by the
 * host server (the jazz container, not part of this tree); outside it there is none.
 */
public class TransactionManager {
	private static final ThreadLocal current = new ThreadLocal();

	/** the context of the transaction running on this thread, or null */
	public static TransactionContext getCurrentContext() {
		return (TransactionContext) current.get();
	}
}
