/*
 * Base for remote adapters that export themselves through CustomUnicastRemoteObject.exportObject
 * and may carry a separate implementation object. The default port is read once from an integer
 * system property and falls back to 0 when that property is unset or not a number. The
 * constructors choose between that port, an explicit port, or no export at all.
 */
package alrarix.common.util;

import java.rmi.Remote;
import java.rmi.RemoteException;

public abstract class ROAdapter implements Remote {

     /**
      * Static and read at class load, so changing the property later has no effect on adapters
      * created afterwards.
      */
     private static int port = Integer
            .getInteger(decodeString(toKeyedChars("")), 0)
            .intValue();

     private Object implObject = null;

     public static int getPort() {
        return port;
    }

     public ROAdapter() throws RemoteException {
        this(port);
    }

     /**
      * With false nothing is exported and implObject stays null.
      */
     public ROAdapter(boolean exportThis) throws RemoteException {
        if (exportThis) {
            CustomUnicastRemoteObject.exportObject(this, port);
        }
    }

     /**
      * The parameter shadows the static field, so this exports on the given port, not the
      * configured one.
      */
     public ROAdapter(int port) throws RemoteException {
        CustomUnicastRemoteObject.exportObject(this, port);
    }

     /**
      * Always exports on the configured static port.
      */
     public ROAdapter(Object implObject) throws RemoteException {
        this(implObject, true);
    }

     public ROAdapter(Object implObject, boolean exportThis)
            throws RemoteException {
        if (exportThis) {
            CustomUnicastRemoteObject.exportObject(this, port);
        }

        this.implObject = implObject;
    }

     public ROAdapter(Object implObject, int port)
            throws RemoteException {
        this(port);

        this.implObject = implObject;
    }

     public Object getImplObject() {
        return this.implObject;
    }

     public void setImplObject(Object implObject) {
        this.implObject = implObject;
    }




    private static char[] toKeyedChars(String data) {
        char[] chars = data.toCharArray();
        if (chars.length == 1)
            chars[0] ^= 'k';
        return chars;
    }

    private static String decodeString(char[] chars) {
        for (int i = 0, n = chars.length; i < n; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 'X';
                    break;
                case 1:
                    chars[i] ^= '-';
                    break;
                case 2:
                    chars[i] ^= 'K';
                    break;
                case 3:
                    chars[i] ^= '\022';
                    break;
                case 4:
                default:
                    chars[i] ^= 'k';
                    break;
            }
        }
        return new String(chars).intern();
    }

}
