/*
 * Reports whether Spring transaction synchronization is active for the current thread, which is
 * the signal used here for being inside a transaction.
 */
package alrarix.common.util;

import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Helper for querying Spring transaction state
 */
public class SpringTransactionUtil
{
    public static boolean isConnectionInTransaction()
    {
        return TransactionSynchronizationManager.isSynchronizationActive();
    }
}
