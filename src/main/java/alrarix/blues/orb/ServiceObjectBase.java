/*
 * Base for server-side services reached through ProtocolChannel. Construction collects the methods
 * of the class's qualifying interfaces into methodMap, keyed by signature, and registers the
 * instance with ServiceRegistry. invokeMethod later reads a signature and its arguments from the
 * channel, calls the matching method reflectively and writes the result. dispatch reads one more
 * opcode and hands stream transfers to handleGet or handlePut, which get their streams from the
 * subclass through the abstract getInputStream and getOutputStream hooks. Upload size is capped by
 * maxStreamLength, read once from a system property.
 */
package alrarix.blues.orb;

import alrarix.blues.BluesContext;
import alrarix.blues.DataStreamContext;
import alrarix.blues.GetDataStreamContext;
import alrarix.blues.IDataTransfer;
import alrarix.blues.PutDataStreamContext;
import alrarix.common.util.IOUtils;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.rmi.MarshalException;
import java.rmi.RemoteException;
import java.util.HashMap;

/**
 * A ServiceObject that is capable of remote method invocation
 * through reflection and handles data stream transfers.
 *
 */
public abstract class ServiceObjectBase extends ServiceObject {

    /**
     * Fill in the part of the constructor that is the same for
     * all implementations.
     */
    public ServiceObjectBase() {
        // Only the interfaces the concrete class declares directly are returned, not those of its
        // superclasses. An interface qualifies when its simple name starts with strings[10].
        Class[] iArr = getClass().getInterfaces();

        for (int i = 0; i < iArr.length; i++) {

            String found = iArr[i].getName();

            // For example, a.b.Name gives Name; a name with no dot has lastIndexOf -1, so the
            // whole name is kept.
            found = found.substring(found.lastIndexOf('.') + 1, found.length());

            if (found.startsWith(strings[10])) {
                // getMethods includes methods inherited from superinterfaces; when two methods
                // share a signature, the later put replaces the earlier one.
                Method[] mArr = iArr[i].getMethods();


                for (int k = 0; k < mArr.length; k++) {
                    methodMap.put(ServiceObject.getMethodSignature(mArr[k]), mArr[k]);
                }
            }
        }


        // This runs during superclass construction, so getServiceID, and the getName call inside
        // registerService, see a subclass whose own field initializers have not run yet.
        // Registering under an id already in use replaces the earlier service.
        ServiceRegistry.registerService(this, getServiceID());
    }

    /**
     * Return unique name for this service.
     */
    public abstract String getName();

    /**
     * Prepare the context's output stream that receives the data
     * put by the client.
     */
    public abstract void getOutputStream(PutDataStreamContext ctx) throws Exception;

    /**
     * No recovery method has been defined here, so we just dump the
     * stack.
     */
    protected void recoverFailure(PutDataStreamContext ctx) {
        // Default recovery only reports: a message and the current thread's stack go to standard
        // error. handlePut calls it when setup or copying fails, and subclasses can override it.
        System.err.println(strings[9]);
        Thread.currentThread().dumpStack();
    }

    /**
     * Prepare the context's input stream whose data is sent to the client.
     */
    public abstract void getInputStream(GetDataStreamContext ctx) throws Exception;

    // send the requested data stream to the client
    public void handleGet(ProtocolChannel pc) throws IOException, ClassNotFoundException, RemoteException {
        // The client first sends a serialized GetDataStreamContext; the subclass hook then fills
        // in the stream and its length.
        ObjectInput oIn = pc.getObjectInput();
        GetDataStreamContext ctx = (GetDataStreamContext) oIn.readObject();

        try {
            getInputStream(ctx);
        } catch (Exception ex) {
            // Runtime exceptions pass through unchanged, while checked ones are wrapped in
            // RemoteException with their message and cause. The caller in processCall sends either
            // one back as the exception reply.
            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            } else {
                throw new RemoteException(ex.getMessage(), ex);
            }
        }

        InputStream is = null;
        long length = 0;

        try {
            is = ctx.getInputStream();
            length = ctx.getStreamLength();
        } catch (Exception ex) {
            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            } else {
                throw new RemoteException(ex.getMessage(), ex);
            }
        }

        // The OK header is written only after the stream and length are known, so setup failures
        // above can still become an exception reply.
        pc.writeHeader(true /*a call*/);

        try {
            OutputStream out = pc.getOutputStream();

            // After the header, the wire carries an 8-byte length and then the stream's bytes,
            // copied with a buffer of BUFFER_SIZE.
            pc.writeLong(length);
            IOUtils.streamCopier(is, out, BluesProtocol.BUFFER_SIZE, length, false);
        } catch (java.net.SocketException ex) {
            throw ex;
        } finally {
            // The source stream is closed whether the copy succeeds or fails.
            if (is != null) is.close();
        }
    }

    // receive a data stream from the client
    public void handlePut(ProtocolChannel pc) throws IOException, ClassNotFoundException, RemoteException {
        // Same pattern as handleGet: the client's context is read, then the subclass supplies the
        // target stream and length. length stays UNKNOWN_STREAM_SIZE if setup fails before it is
        // read.
        ObjectInputStream oIn = pc.getObjectInput();
        PutDataStreamContext ctx = (PutDataStreamContext) oIn.readObject();
        OutputStream os = null;
        long length = DataStreamContext.UNKNOWN_STREAM_SIZE;
        boolean fail;

        try {
            getOutputStream(ctx);
            os = ctx.getOutputStream();
            length = ctx.getStreamLength();
        } catch (Exception ex) {
            // On a setup failure, the stream obtained so far is closed (errors from close are
            // ignored) and recoverFailure runs before the exception is rethrown or wrapped.
            try {
                if (os != null) os.close();
            } catch (Throwable t) {

            }

            recoverFailure(ctx);

            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            } else {
                throw new RemoteException(ex.getMessage(), ex);
            }
        }

        // fail stays true unless every step below completes, so the finally block runs
        // recoverFailure on any exception, a SocketException included.
        fail = true;

        try {
            // A declared length over the limit is refused before any data is read. The message
            // shows the limit in units of 1024*1000 bytes, using integer division before the float
            // cast; for example, the default 204800000 gives 200.0.
            if (length > maxStreamLength) {
                throw new RemoteException(strings[0] + (float) (maxStreamLength / (1024 * 1000)) + strings[2]);
            }

            // write the result header before reading the stream
            pc.writeHeader(true);

            // The first header is flushed at once, and resetHeader clears the one-header guard.
            // This is needed because a second header follows the data to carry the return value,
            // and without the reset that later writeHeader would throw StreamCorruptedException.
            pc.finish();
            pc.resetHeader();

            long written = 0;

            try {

                // With an unknown length the limit passed is maxStreamLength + 1, one byte past
                // the maximum, so the written > maxStreamLength check below can catch an oversized
                // upload. With the default, this limit is 204800001.
                written = IOUtils.streamCopier(pc.getInputStream(), os, BluesProtocol.BUFFER_SIZE, ((length == DataStreamContext.UNKNOWN_STREAM_SIZE) ? maxStreamLength + 1 : length), false);
            } finally {
                // The target stream is closed even when copying fails.
                os.close();
            }

            if (written > maxStreamLength) {
                throw new RemoteException(strings[0] + (float) (maxStreamLength / (1024 * 1000)) + strings[2]);
            }
            // A declared length must match the bytes written exactly; the check is skipped when
            // the length is UNKNOWN_STREAM_SIZE.
            if (written != length && length != DataStreamContext.UNKNOWN_STREAM_SIZE) {
                throw new RemoteException(strings[1]);
            }

            fail = false;
        } catch (java.net.SocketException ex) {
            throw ex;
        } finally {
            if (fail) {
                recoverFailure(ctx);
            }
        }

        // send the context's return value back to the client
        pc.writeHeader(true);
        // After the second OK header, the context's return value is serialized and then flushed by
        // finish.
        ObjectOutputStream objOut = pc.getObjectOutput();
        objOut.writeObject(ctx.getReturn());
        pc.finish();
    }

    /**
     * Server-side call initiated by the client
     */
    public void invokeMethod(ProtocolChannel pc) throws Throwable {
        // The client sends the method signature first, then one value per parameter, which
        // readValue reads in declared order. The signature is also stored in BluesContext under
        // the same key dispatch uses.
        ObjectInput oIn = pc.getObjectInput();
        Object signature = oIn.readObject();

        BluesContext.put(strings[5], signature);
        Method method = (Method) methodMap.get(signature);

        // A signature the constructor did not collect is refused with a RemoteException that
        // includes it.
        if (method == null) {
            throw new RemoteException(strings[8] + signature);
        }

        // read a list of arguments
        Object oPrm[] = null;
        Class[] cPrm = method.getParameterTypes();
        oPrm = new Object[cPrm.length];

        for (int i = 0; i < cPrm.length; i++) {
            oPrm[i] = readValue(cPrm[i], oIn);
        }

        // Call service here on the server-side.
        Object result = null;

        try {
            // The method's own exception is unwrapped from InvocationTargetException, so
            // processCall sends the real exception rather than the reflection wrapper.
            result = method.invoke(this, oPrm);
        } catch (InvocationTargetException ex) {
            throw ex.getTargetException();
        }

        // Send the reply
        try {
            // The OK header goes out only after invoke succeeds, and a void method sends the
            // header with no value. Any IOException while writing becomes a MarshalException, and
            // finish flushes in every case.
            pc.writeHeader(true /*a call*/);

            Class cRet = method.getReturnType();

            if (cRet != void.class)
                writeArgument(cRet, result, pc.getObjectOutput());
        } catch (IOException ex) {
            throw new MarshalException(strings[7], ex);
        } finally {
            pc.finish();
        }
    }

    // dispatch a data stream request by its opcode
    public void dispatch(ProtocolChannel pc) throws Exception {
        try {
            // One opcode byte after the service id chooses the transfer direction; BluesContext
            // receives a fixed label for it before the handler runs.
            byte opcode = pc.readByte2();

            switch (opcode) {
                case BluesProtocol.GET_STREAM_CODE: //handle get request from client
                    BluesContext.put(strings[5], strings[4]);
                    handleGet(pc);
                    break;
                case BluesProtocol.PUT_STREAM_CODE: //Handle put request from client
                    BluesContext.put(strings[5], strings[6]);
                    handlePut(pc);
                    break;
                default:
                    // An unknown opcode throws an IOException whose message includes the opcode
                    // value.
                    throw new IOException(strings[3] + opcode);
            }
        } finally {
            // finish flushes and drops the cached object stream on every path, including after an
            // exception.
            pc.finish();
        }
    }

    @Override
    public abstract IDataTransfer put(File f, Object oRequest) throws RemoteException;

    @Override
    public abstract IDataTransfer put(InputStream is, long len, boolean bClose, Object oRequest) throws RemoteException;

    @Override
    public abstract IDataTransfer get(File f, Object oRequest) throws RemoteException;

    @Override
    public abstract IDataTransfer get(OutputStream os, boolean bClose, Object oRequest) throws RemoteException;

    /**
     * Shared by all services and assigned once in the static block.
     */
    public static Logger logger;

    /**
     * Max size in bytes allowed for transfering files to the server
     */
    private static long maxStreamLength;

    // Mapping from service operation name to Java method object.
    HashMap methodMap = new HashMap();
    /**
     * Texts and context keys are used by index throughout the class, so their order matters.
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
                    decode(chars(""))
            };

    static {
        // maxStreamLength comes from a Long system property; when the property is absent or does
        // not parse, the default of 204800000 bytes applies.
        logger = LoggerFactory.getLogger(decode(chars("")), decode(chars("")));
        maxStreamLength = Long.getLong(decode(chars("")), 204800000L);
    }

    // helpers that decode the string constants
    private static char[] chars(String s) {
        // A one-character input has its only char XORed here, and decode XORs it again with its
        // index-0 key.
        char[] c = s.toCharArray();
        if (c.length == 1) c[0] = (char) (c[0] ^ 0x03);
        return c;
    }

    private static String decode(char[] s) {
        // Each char is XORed in place with a key chosen by its index mod 5, and the result is
        // interned so equal constants share one instance.
        for (int i = 0, n = s.length; i < n; i++) {
            switch (i % 5) {
                case 0:
                    s[i] = (char) (s[i] ^ 0x39);
                    continue;
                case 1:
                    s[i] = (char) (s[i] ^ 0x11);
                    continue;
                case 2:
                    s[i] = (char) (s[i] ^ 0x05);
                    continue;
                case 3:
                    s[i] = (char) (s[i] ^ 0x05);
                    continue;
                default:
                    s[i] = (char) (s[i] ^ 0x03);
                    continue;
            }
        }

        return new String(s).intern();
    }
}
