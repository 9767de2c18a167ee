/*
 * Client-side base for remote services that talks to the server over pooled TCP connections.
 * invoke sends INVOKE_CODE, the subclass's service ID, a textual method signature and the
 * arguments, then reads a result code and either decodes the return value or rethrows the server's
 * exception. put and get go through transfer, which writes TRANSFER_CODE and a serialized stream
 * context and, on success, hands the channel to a GetTransfer or DataTransferTask. writeArgument
 * and readValue use matching typed calls, so a value written by one is read back by the other.
 */
package alrarix.blues.orb;

import alrarix.blues.DataStreamContext;
import alrarix.blues.GetDataStreamContext;
import alrarix.blues.IDataTransfer;
import alrarix.blues.PutDataStreamContext;
import alrarix.blues.orb.tcp.ConnectionPool;
import alrarix.blues.orb.tcp.TcpConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;

public abstract class ServiceObject {
    /**
     * Builds the text naming a method on the wire: return type, a space, the name and the
     * parameter types in parentheses. For void f(int, String) it gives messages[10] + " f(" +
     * messages[18] + messages[1] + "java.lang.String)"; messages[1] goes only between parameters,
     * so a method with no parameters ends in "()".
     */
    protected static String getMethodSignature(Method m) {
        StringBuffer sb = new StringBuffer();

        sb.append(getTypeName(m.getReturnType())).append(' ').append(m.getName()).append('(');

        Class[] args = m.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            sb.append(getTypeName(args[i]));
            if (i != args.length && i != args.length - 1) {
                sb.append(messages[1]);
            }
        }
        sb.append(')');

        return sb.toString();
    }

    /**
     * Primitives map to fixed entries of messages. Arrays recurse on the component type and append
     * messages[16] once per dimension, so int[][] becomes messages[18] followed by messages[16]
     * twice. Other classes use Class.getName.
     */
    private static String getTypeName(Class type) {
        if (type.isPrimitive()) {
            if (type == Integer.TYPE) return messages[18];
            if (type == Boolean.TYPE) return messages[13];
            if (type == Byte.TYPE) return messages[11];
            if (type == Character.TYPE) return messages[15];
            if (type == Short.TYPE) return messages[14];
            if (type == Long.TYPE) return messages[12];
            if (type == Float.TYPE) return messages[9];
            if (type == Double.TYPE) return messages[8];
            if (type == Void.TYPE) return messages[10];
            throw new Error(messages[17] + type);
        } else if (type.isArray()) {
            return getTypeName(type.getComponentType()) + messages[16];
        } else {
            return type.getName();
        }
    }

    /**
     * A primitive parameter is written with the matching typed call after unboxing arg, so arg
     * must be the wrapper for argType; a null arg there fails with NullPointerException. Arrays
     * and object types go through writeObject.
     */
    protected static void writeArgument(Class argType, Object arg, ObjectOutput out) throws IOException {
        if (argType.isPrimitive()) {
            if (argType == Integer.TYPE) {
                out.writeInt(((Integer) arg).intValue());
            } else if (argType == Boolean.TYPE) {
                out.writeBoolean(((Boolean) arg).booleanValue());
            } else if (argType == Byte.TYPE) {
                out.writeByte(((Byte) arg).byteValue());
            } else if (argType == Character.TYPE) {
                out.writeChar(((Character) arg).charValue());
            } else if (argType == Short.TYPE) {
                out.writeShort(((Short) arg).shortValue());
            } else if (argType == Long.TYPE) {
                out.writeLong(((Long) arg).longValue());
            } else if (argType == Float.TYPE) {
                out.writeFloat(((Float) arg).floatValue());
            } else if (argType == Double.TYPE) {
                out.writeDouble(((Double) arg).doubleValue());
            } else {
                throw new Error(messages[0] + argType);
            }
        } else {
            out.writeObject(arg);
        }
    }

    /**
     * Inverse of writeArgument: reads a primitive with the typed call for type and boxes it, or
     * reads an object. Both sides must use the same sequence of types to stay aligned on the
     * stream.
     */
    protected static Object readValue(Class type, ObjectInput in) throws IOException, ClassNotFoundException {
        if (type.isPrimitive()) {
            if (type == Integer.TYPE) {
                return new Integer(in.readInt());
            } else if (type == Boolean.TYPE) {
                return new Boolean(in.readBoolean());
            } else if (type == Byte.TYPE) {
                return new Byte(in.readByte());
            } else if (type == Character.TYPE) {
                return new Character(in.readChar());
            } else if (type == Short.TYPE) {
                return new Short(in.readShort());
            } else if (type == Long.TYPE) {
                return new Long(in.readLong());
            } else if (type == Float.TYPE) {
                return new Float(in.readFloat());
            } else if (type == Double.TYPE) {
                return new Double(in.readDouble());
            } else
                throw new Error(messages[0] + type);
        } else {
            return in.readObject();
        }
    }

    /**
     * Always ends by throwing ex itself. The loop only refreshes stack traces, following
     * RemoteException.detail until it reaches a non-RemoteException or null.
     */
    public static void rethrowRemote(Exception ex) throws Exception {
        Throwable t = ex;
        // reset the stack traces along the chain of wrapped remote exceptions
        while (t != null) {
            t.fillInStackTrace();
            if (t instanceof RemoteException) {
                t = ((RemoteException) t).detail;
            } else {
                break;
            }
        }
        throw ex;
    }

    /**
     * Message texts decoded at class load; callers pick them by index, so their order must stay
     * fixed.
     */
    private final static String[] messages = {decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
            decodeString(decodeChars("")), decodeString(decodeChars(""))};

    /**
     * Pool supplying the connection for every call and transfer; it is null after the no-argument
     * constructor and must be set before invoke, put or get are used.
     */
    protected ConnectionPool connection = null;

    public ServiceObject() {
    }

    public ServiceObject(ConnectionPool connection) {
        this.connection = connection;
    }

    /**
     * Written right after INVOKE_CODE or TRANSFER_CODE in every request.
     */
    public abstract long getServiceID();

    /**
     * Closes every connection of the pool via closeAll; does nothing when no pool was given.
     */
    public void release() {
        if (connection != null) {
            connection.closeAll();
        }
    }

    /**
     * Performs one remote call synchronously and returns the decoded value, or null for a void
     * method. A server exception that is an IOException, such as a RemoteException, is recognised
     * through remote and rethrown unchanged. Other IOExceptions are wrapped in RemoteException,
     * and ClassNotFoundException in UnmarshalException.
     */
    protected Object invoke(Method m, Object[] args) throws Exception {

        ProtocolChannel channel = null;
        Exception remote = null;
        try {
            // If acquiring fails, channel stays null and the finally block has nothing to release.
            TcpConnection conn = connection.acquire();
            channel = new ProtocolChannel(conn);
            channel.writeByte(BluesProtocol.INVOKE_CODE);
            channel.writeLong(getServiceID());
            ObjectOutput output = channel.getObjectOutput();
            output.writeObject(getMethodSignature(m));

            // args must hold at least as many values as m has parameters, in parameter order.
            Class[] paramTypes = m.getParameterTypes();
            for (int i = 0; i < paramTypes.length; i++) {
                writeArgument(paramTypes[i], args[i], output);
            }

            channel.finish();

            byte resultCode = channel.readByte2();
            if (resultCode == BluesProtocol.RESULT_OK) {
                Class returnType = m.getReturnType();
                Object value = null;
                if (returnType != Void.TYPE) {
                    value = readValue(returnType, channel.getObjectInput());
                }
                return value;
            } else if (resultCode == BluesProtocol.RESULT_EXCEPTION) {
                Object obj = channel.getObjectInput().readObject();
                if (obj instanceof Exception) {
                    // remote is set before rethrowing so the IOException handler can tell the
                    // server's exception from a local stream failure.
                    rethrowRemote(remote = (Exception) obj);
                } else {
                    throw new RemoteException(messages[2]);
                }
            }
            // unexpected result code
            throw new RemoteException(messages[4]);
        } catch (IOException e) {
            // Identity check: only the exact object the server sent passes through bare. Any other
            // IOException is wrapped, including the RemoteException built above for a bad reply.
            if (e == remote)
                throw e;
            throw new RemoteException(e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            throw new UnmarshalException(messages[7], e);
        } finally {
            // Returns the connection to the pool whether the call succeeded or threw.
            if (channel != null) {
                connection.release(channel.getConnection());
            }
        }
    }

    /**
     * Passes the file's current length and needClose true; for a missing file File.length() gives
     * 0, and startPut then rejects the put.
     */
    protected IDataTransfer transferFile(File file, Object request, byte transferCode) throws RemoteException {
        return transfer(file, file.length(), true, request, transferCode);
    }

    /**
     * Writes TRANSFER_CODE and the service ID on a freshly acquired connection, then lets startGet
     * or startPut add the direction and context. On success the returned IDataTransfer keeps the
     * connection. An exception, or a transferCode other than GET_STREAM_CODE or PUT_STREAM_CODE,
     * leaves transfer null, so the finally block closes the connection instead of returning it to
     * the pool. The unknown-code case returns null.
     */
    protected IDataTransfer transfer(Object source, long length, boolean needClose, Object request, byte transferCode) throws RemoteException {
        TcpConnection conn = null;
        IDataTransfer transfer = null;
        try {
            conn = connection.acquire();
            ProtocolChannel channel = new ProtocolChannel(conn);
            channel.writeByte(BluesProtocol.TRANSFER_CODE);
            channel.writeLong(getServiceID());

            if (transferCode == BluesProtocol.GET_STREAM_CODE) {
                GetDataStreamContext ctx = new GetDataStreamContext(request);
                return transfer = startGet(channel, source, needClose, ctx);
            } else if (transferCode == BluesProtocol.PUT_STREAM_CODE) {
                PutDataStreamContext ctx = new PutDataStreamContext(request);
                return transfer = startPut(channel, source, length, needClose, ctx);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (IOException e) {
            throw new RemoteException(e.getMessage(), e);
        } catch (Exception e) {
            throw new RemoteException(e.getMessage(), e);
        } finally {
            if (transfer == null && conn != null)
                conn.close();
        }

        return null;
    }

    /**
     * Sends GET_STREAM_CODE and the context with its length left at UNKNOWN_STREAM_SIZE. On
     * RESULT_OK it builds a GetTransfer into dest, which is a File or else an OutputStream;
     * needClose is passed on only for streams. A dest of any other type fails with
     * ClassCastException.
     */
    private IDataTransfer startGet(ProtocolChannel channel, Object dest, boolean needClose, GetDataStreamContext ctx) throws Exception {

        channel.writeByte(BluesProtocol.GET_STREAM_CODE);
        channel.getObjectOutput().writeObject(ctx);

        channel.finish();

        byte resultCode = channel.readByte2();
        if (resultCode == BluesProtocol.RESULT_OK) {
            if (dest instanceof File) {
                return new GetTransfer(connection, (File) dest, channel);
            } else {
                return new GetTransfer(connection, (OutputStream) dest, needClose, channel);
            }
        } else if (resultCode == BluesProtocol.RESULT_EXCEPTION) {
            Object obj = channel.getObjectInput().readObject();
            if (obj instanceof Exception) {
                rethrowRemote((Exception) obj);
            } else {
                throw new RemoteException(ServiceObject.messages[2]);
            }
        }
        // unexpected result code
        throw new RemoteException(ServiceObject.messages[4]);
    }

    /**
     * Checks that a File source exists after the direction byte is written but before the context.
     * The RemoteException then makes transfer close the connection, so the partly written request
     * is never reused. On RESULT_OK a DataTransferTask reads from the File or InputStream.
     */
    private IDataTransfer startPut(ProtocolChannel channel, Object source, long length, boolean needClose, PutDataStreamContext ctx) throws Exception {
        channel.writeByte(BluesProtocol.PUT_STREAM_CODE);

        ObjectOutput output = channel.getObjectOutput();

        if (source instanceof File) {
            File f = (File) source;
            if (!f.exists()) {
                throw new RemoteException(ServiceObject.messages[3] + f.getAbsolutePath() + ServiceObject.messages[5]);
            }
        }

        ctx.setStreamLength(length);
        output.writeObject(ctx);

        channel.finish();
        byte resultCode = channel.readByte2();
        if (resultCode == BluesProtocol.RESULT_OK) {
            if (source instanceof File) {
                return new DataTransferTask(this.connection, (File) source, channel);
            } else {
                return new DataTransferTask(this.connection, (InputStream) source, length, needClose, channel);
            }
        } else if (resultCode == BluesProtocol.RESULT_EXCEPTION) {
            Object obj = channel.getObjectInput().readObject();
            if (obj instanceof Exception) {
                rethrowRemote((Exception) obj);
            } else {
                throw new RemoteException(ServiceObject.messages[2]);
            }
        }
        // unexpected result code
        throw new RemoteException(ServiceObject.messages[4]);
    }

    /**
     * The public put and get pass RuntimeException and RemoteException through unchanged and wrap
     * any other exception in UnexpectedException with messages[6].
     */
    public IDataTransfer put(File file, Object oRequest) throws RemoteException {
        try {
            return transferFile(file, oRequest, BluesProtocol.PUT_STREAM_CODE);
        } catch (RuntimeException rex) {
            throw rex;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(messages[6], e);
        }
    }

    public IDataTransfer put(InputStream is, long lIsLen, boolean bClose, Object oRequest) throws RemoteException {
        try {
            return transfer(is, lIsLen, bClose, oRequest, BluesProtocol.PUT_STREAM_CODE);
        } catch (RuntimeException rex) {
            throw rex;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(messages[6], e);
        }
    }

    public IDataTransfer get(File file, Object oRequest) throws RemoteException {
        try {
            return transferFile(file, oRequest, BluesProtocol.GET_STREAM_CODE);
        } catch (RuntimeException rex) {
            throw rex;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(messages[6], e);
        }
    }

    public IDataTransfer get(OutputStream os, boolean bClose, Object oRequest) throws RemoteException {
        try {
            // A stream get has no known length, so UNKNOWN_STREAM_SIZE is passed, and bClose
            // reaches GetTransfer as needClose.
            return transfer(os, DataStreamContext.UNKNOWN_STREAM_SIZE, bClose, oRequest, BluesProtocol.GET_STREAM_CODE);
        } catch (RuntimeException rex) {
            throw rex;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException(messages[6], e);
        }
    }

    private static char[] decodeChars(String s) {
        char[] buf = s.toCharArray();
        if (buf.length == 1) {
            buf[0] = (char) (buf[0] ^ '\'');
        }
        return buf;
    }

    /**
     * Same character transform used to build messages: an in-place XOR with a key that repeats
     * every five positions, followed by intern().
     */
    private static String decodeString(char[] buf) {
        for (int i = 0, n = buf.length; i < n; i++) {
            buf[i] = (char) (buf[i] ^ (char) ((i % 5) == 0 ? 127 : ((i % 5) == 1 ? 22 : ((i % 5) == 2 ? 70 : ((i % 5) == 3 ? 51 : 39)))));
        }
        return new String(buf).intern();
    }
}
