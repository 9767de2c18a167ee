/*
 * Serves one accepted socket. The constructor tunes the socket and wraps it in a TcpConnection.
 * handleRequest reads a single opening byte that accepts or refuses the peer, and serveRequests
 * then reads one opcode per request and routes each call to processCall. processCall looks up the
 * target service by an id read from the stream and runs either a method call or a data-stream
 * dispatch. It turns any Throwable into an exception reply and, once the id is read, always writes
 * a timing line to BluesLog.
 */
package alrarix.blues.orb;

import alrarix.blues.BluesContext;
import alrarix.blues.orb.tcp.TcpConnection;
import alrarix.util.logging.LogContext;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectOutput;
import java.net.Socket;
import java.net.SocketException;
import java.rmi.ServerError;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Dispatch a request after reading the request header.
 *
 */
public class ConnectionHandler implements RequestHandler {
    /**
     * Every read and write this handler makes goes through this wrapper around the accepted
     * socket.
     */
    private TcpConnection tcp;

    /**
     * Socket options are best effort: a failure to set TCP_NODELAY or the read timeout is
     * swallowed, and the connection is still wrapped.
     */
    public ConnectionHandler(Socket s) throws IOException {
        try {
            s.setTcpNoDelay(true);
        } catch (Exception lEx) {
        }
        // apply the configured socket timeout, if any
        try {
            // A timeout is set only when the shared default is positive; with zero or less the
            // socket keeps its current timeout, so a read can block until data arrives or the
            // socket closes.
            if (TcpConnection.defaultTimeout > 0) {

                s.setSoTimeout(TcpConnection.defaultTimeout);


            }
        } catch (Exception e) {
        }
        tcp = new TcpConnection(s);
    }

    /**
     * The first byte chooses the mode. 16 clears shared and falls through to 17, so both get reply
     * 18 and are served: 16 serves a single request, while 17 keeps serving until the stream ends
     * or an error is thrown. Any other byte gets 19 and the method returns without serving.
     */
    public void handleRequest() throws IOException {
        boolean shared = true;
        byte opChar = tcp.getDataInput().readByte();
        DataOutputStream out = tcp.getDataOutput();
        switch (opChar) {
            case 16:
                shared = false;
                // falls through
            case 17:
                out.writeByte(18);
                // Flushed before serving, so the peer has the reply before it sends its first
                // request.
                out.flush();
                serveRequests(shared);
                break;

            default:
                out.writeByte(19);
                out.flush();
                break;
        }
    }

    /**
     * With shared false the loop body runs at most once; with true it repeats. End of stream or a
     * SocketException while waiting for the next opcode ends serving quietly, because that is how
     * the peer closing the connection shows up. An unknown opcode throws IOException.
     */
    public void serveRequests(boolean shared) throws IOException {
        do {
            byte opChar = 0;
            try {
                opChar = tcp.getDataInput().readByte();
            } catch (EOFException ex) {
                return;
            } catch (SocketException ex) {
                return;
            }


            switch (opChar) {
                // Opcode 35 is answered with 36 and no service is called; the loop then waits for
                // the next opcode.
                case 35:
                    DataOutputStream out = tcp.getDataOutput();
                    out.writeByte(36);
                    out.flush();
                    break;

                // Method calls pass light=true, so processCall uses invokeMethod; transfers pass
                // false and go to dispatch.
                case BluesProtocol.INVOKE_CODE:
                    processCall(tcp, true);

                    break;
                case BluesProtocol.TRANSFER_CODE:
                    processCall(tcp, false);

                    break;
                default:
                    throw new IOException(strings[0]);
            }
        } while (shared);
    }

    /**
     * Read the service id from the stream and dispatch this call.
     */
    protected void processCall(TcpConnection conn, boolean light) throws IOException {
        // A new channel is created for each call. An IOException while reading the 8-byte service
        // id propagates before the try block, so no timing or log line is produced in that case.
        ProtocolChannel pc = new ProtocolChannel(conn);
        long sid = pc.readLong2();

        long startTime = System.currentTimeMillis();
        boolean ok = true;
        try {
            // An unknown id makes getService throw RemoteException, which is sent back like any
            // other failure below.
            ServiceObjectBase oImpl = ServiceRegistry.getService(sid);
            if (light)
                oImpl.invokeMethod(pc);
            else
                oImpl.dispatch(pc);
        } catch (Throwable t) {
            ok = false;
            log.error("", t);
            // Marks the reply as an exception, then sends the Throwable itself with Java
            // serialization. An Error is first wrapped in ServerError, which is a RemoteException
            // type.
            pc.writeHeader(false /*exception*/);
            if (t instanceof Error)
                t = new ServerError(strings[6], (Error) t);
            ObjectOutput oOut = pc.getObjectOutput();
            oOut.writeObject(t);
            oOut.flush();
            pc.finish();
        } finally {
            // Elapsed time covers lookup, execution and reply writing, in milliseconds. For
            // example, a start at 1000 and an end at 1250 gives 250, which goes into both
            // LogContext and the BluesLog line.
            long elapsed = System.currentTimeMillis() - startTime;
            LogContext.put(strings[7], String.valueOf(elapsed));
            LogContext.put(strings[8], ok ? "" : "");
            LogContext.put(strings[4], new Date());
            LogContext.put(strings[2], BluesContext.getServiceSignature());

            // The line starts with one of two prefixes chosen by ok. It is followed by the elapsed
            // time, the client host, the current time formatted with the pattern in strings[3],
            // the service signature and any additional log info.
            StringBuffer buffer = new StringBuffer();
            ((ok ? buffer.append(strings[11]) : buffer.append(strings[10])))
                    .append(elapsed).append(strings[12]).append(strings[1]).append(BluesContext.getClientHost())
                    .append(strings[5]).append(new SimpleDateFormat(strings[3]).format(new Date()))
                    .append(strings[9]).append(BluesContext.getServiceSignature())
                    .append(BluesContext.getAdditionalLogInfo());

            BluesLog.println(buffer.toString());
        }
    }

    /**
     * Resolved once from a system property with a fallback value; it names the logger that every
     * handler instance uses.
     */
    public static final String connection = System.getProperty(decode(chars("")), decode(chars("")));
    private Logger log = LoggerFactory.getLogger(connection);
    /**
     * Texts and log keys are referred to by index in processCall and serveRequests, so their order
     * must be kept.
     */
    private static final String[] strings =
            {
                    decode(chars("")),
                    decode(chars("")),
                    decode(chars("")),
                    decode(chars("")),
                    decode(chars("")),
                    decode(chars("")),
                    decode(chars("")),
                    decode(chars("")),
                    decode(chars("")),
                    decode(chars("")),
                    decode(chars("")),
                    decode(chars("")),
                    decode(chars(""))
            };

    // helpers that decode the string constants
    private static char[] chars(String s) {
        // A one-character input has its only char XORed here, and decode XORs it again with its
        // own index-0 key; longer inputs pass through unchanged.
        char[] c = s.toCharArray();
        if (c.length == 1) c[0] = (char) (c[0] ^ 0x02);
        return c;
    }

    private static String decode(char[] s) {
        // Each char is XORed in place with a key picked by its index mod 5; for example, index 7
        // uses the case-2 key. The result is interned, so equal constants share one String
        // instance.
        for (int i = 0, n = s.length; i < n; i++) {
            switch (i % 5) {
                case 0:
                    s[i] = (char) (s[i] ^ 0x6a);
                    continue;
                case 1:
                    s[i] = (char) (s[i] ^ 0x54);
                    continue;
                case 2:
                    s[i] = (char) (s[i] ^ 0x3b);
                    continue;
                case 3:
                    s[i] = (char) (s[i] ^ 0x54);
                    continue;
                default:
                    s[i] = (char) (s[i] ^ 0x02);
                    continue;
            }
        }

        return new String(s).intern();
    }
}
