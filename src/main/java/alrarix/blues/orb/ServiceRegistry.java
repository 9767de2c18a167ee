package alrarix.blues.orb;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

/**
 * Manage the mapping from service id to Java object implementation.
 *
 */
public class ServiceRegistry {
    private static Map services = new HashMap();

    // Look up the service registered under the given id.
    static ServiceObjectBase getService(long sid) throws RemoteException {
        ServiceObjectBase obj = null;
        synchronized (services) {
            obj = (ServiceObjectBase) services.get(new Long(sid));
            if (obj == null)
                throw new RemoteException(strings[0]);
        }
        return obj;
    }

    // Register a service under the given id.
    static void registerService(ServiceObjectBase impl, long sid) {
        synchronized (services) {
            services.put(new Long(sid), impl);
            System.out.println(impl.getName() + "" + sid + strings[1]);
        }
    }
    private static final String[] strings =
    {
        decode(chars("")),
        decode(chars("")),
    };
	// helpers that decode the string constants
	 private static char[] chars(String s)
		{
			char[] c = s.toCharArray();
			if (c.length == 1) c[0] = (char)(c[0] ^ 0x18);
			return c;
		}
	private static String decode(char[] s)
		{
			for(int i = 0, n = s.length; i < n; i++)
			{
				switch(i % 5)
				{
				case 0:
					s[i] = (char)(s[i] ^ 0x13);
					continue;
				case 1:
					s[i] = (char)(s[i] ^ 0x77);
					continue;
				case 2:
					s[i] = (char)(s[i] ^ 0x5d);
					continue;
				case 3:
					s[i] = (char)(s[i] ^ 0x74);
					continue;
				default:
					s[i] = (char)(s[i] ^ 0x18);
					continue;
				}
			}
			return new String(s).intern();
		}
}
