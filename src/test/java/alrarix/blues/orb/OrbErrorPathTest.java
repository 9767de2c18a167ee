package alrarix.blues.orb;

import java.rmi.RemoteException;

import org.junit.Test;

/**
 * Error path of the blues ORB that runs while the hidden property keys are empty
 * (TcpConnection, ConnectionHandler and ServiceObjectBase cannot initialise, so no call gets through).
 */
public class OrbErrorPathTest {

    // a call for a service id nobody registered is answered with a RemoteException
    @Test(expected = RemoteException.class)
    public void unknownServiceIsRefused() throws Exception {
        ServiceRegistry.getService(-4711L);
    }
}
