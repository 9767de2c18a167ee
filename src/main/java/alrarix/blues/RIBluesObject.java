/*
 * Remote interface for a service that reports its server ID and moves data to or from a file or
 * stream, tagging each transfer with a caller request object and returning it as an IDataTransfer.
 */
package alrarix.blues;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * RPC Interface of BluesObject
 */
public interface RIBluesObject extends Remote {
    int getServerID() throws RemoteException;

    IDataTransfer put(File file, Object oRequest) throws RemoteException;

    IDataTransfer put(InputStream is, long lIsLen, boolean bClose, Object oRequest) throws RemoteException;

    IDataTransfer get(File file, Object oRequest) throws RemoteException;

    IDataTransfer get(OutputStream os, boolean bClose, Object oRequest) throws RemoteException;
}
