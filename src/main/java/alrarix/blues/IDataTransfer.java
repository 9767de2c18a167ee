/*
 * Handle on a running stream transfer, returned by ServiceObject's get and put, through which
 * callers control it, poll progress and read its result.
 */
package alrarix.blues;

public interface IDataTransfer {
    void terminate();

    void suspend();

    void resume();

    boolean isComplete(boolean bThrowExceptionIfFailed) throws Exception;

    long getSize();

    long getTransferedSize();

    long getTransferedPercent();

    long getExpectedTransferCompleteTime();

    long getTransferTime();

    long[] getTransferInfo();

    Object getReturn();
}
