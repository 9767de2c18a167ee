/*
 * Marker type extending Remote; it declares no remote methods.
 */
package alrarix.common.util;

import java.rmi.Remote;

public interface RIRemoteObject extends Remote {


}
