/*
 * Measures round-trip time to a storage server. It sets StorageFactory's target to host
 * messages[1] and port 6500, then takes the default server. One test2 call runs before timing
 * starts. It then times 1000 sequential test2 calls with the wall clock and prints the elapsed
 * milliseconds after the label messages[2]. The messages table is built when the class loads,
 * using the same position-keyed XOR helpers as the other classes.
 */
package alrarix.storage.sample;

import alrarix.storage.server.RIStorage;
import alrarix.storage.server.StorageFactory;
import alrarix.storage.server.StorageProxy;

/**
 * <p>Title:ServerLatencyBench</p>
 */
public class ServerLatencyBench
{
    public static void main(String[] args) throws Exception
    {
        RIStorage server=null;
        String ip=messages[1];
        int port=6500;
        StorageFactory.set(ip,port);

        server=StorageFactory.getDefaultServer();
        // This cast throws ClassCastException if the default server is not a StorageProxy,
        // stopping the run before any timed call.
        StorageProxy clientNode=(StorageProxy)server;

        //self-test
        server.test2(messages[0]);

        //bench
        long now=System.currentTimeMillis();
        // Calls run one after another, so the printed figure is the total for all 1000 round
        // trips. Divide it by 1000 to get a per-call average.
        for(int i=0;i<1000;i++)
            server.test2(messages[0]);
        System.out.println(messages[2]+(System.currentTimeMillis()-now));
    }

    /**
     * XORs with 89 only when the input is exactly one character. Any other length is returned
     * unchanged.
     */
    private static char[] unscrambleChars(String x)
    {
        char[] c = x.toCharArray();
        if (c.length==1)
        {
            c[0]^=89;
        }
        return c;
    }

    /**
     * Keys cycle by index modulo 5: 92, 126, 20, 119, 89. Index 3, for example, uses 119. The
     * array is changed in place before being interned.
     */
    private static String unscrambleString(char[] c)
    {
        for(int i=0,max=c.length;i<max;i++)
        {
            int crypt=0;
            switch(i%5)
            {
                case 0:
                    crypt=92;
                    break;
                case 1:
                    crypt=126;
                    break;
                case 2:
                    crypt=20;
                    break;
                case 3:
                    crypt=119;
                    break;
                default:
                    crypt=89;
            }
            c[i]^=crypt;
        }
        return new String(c).intern();
    }

    private static final String[] messages=
    {
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars("")),
    };
}
