/*
 * Provides data-access subclasses with a DataSource, set through setDataSource, plus a matched
 * pair of calls for getting and releasing connections. Connections come from Spring's
 * DataSourceUtils and are wrapped in JDBCConnection before being returned. Release is skipped
 * while SpringTransactionUtil reports a transaction. copyObject makes deep copies through Java
 * serialization, writing into the inner growable byte buffer and reading back from that same
 * array.
 */
package alrarix.common.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;

public class JDBCSupport extends DummyEJBBase {

    protected DataSource dataSource = null;


    public void setDataSource(DataSource source) {
        dataSource = source;
    }

    /**
     * DataSourceUtils returns the connection bound to the current Spring transaction when one
     * exists, and otherwise obtains one from the source.
     */
    protected Connection getConnection(DataSource source){
        Connection conn = new JDBCConnection(DataSourceUtils.getConnection(source));
        return conn;
    }

    /**
     * Does nothing while a transaction is reported, and otherwise hands the connection to
     * DataSourceUtils for release.
     */
    protected void releaseConnection(Connection conn, DataSource source){
        if(!SpringTransactionUtil.isConnectionInTransaction()){
            DataSourceUtils.releaseConnection(conn, source);
        }
    }

/*********************************************************************************
 *
 * 직렬화를 이용해 해당 Object의 Deep Copy를 만들어 낸다.
 *
 **********************************************************************************/

    protected Object copyObject(Object source) {
        // Returns null when writing or reading fails, for example when an object reachable from
        // source is not Serializable, and the error is only printed.
        Object      target  = null;
        
        try {
            FastByteArrayOutputStream fos  = new FastByteArrayOutputStream();
            ObjectOutputStream        oos  = new ObjectOutputStream(fos);
            oos.writeObject(source);
            oos.flush();
            // Closing the object stream flushes all serialized bytes into fos before the input
            // stream is built over its buffer.
            oos.close();
            // Reads back from the same buffer without copying it, limited to the bytes written.
            target = new ObjectInputStream(fos.getInputStream()).readObject();
        }    catch(IOException e)        {
            e.printStackTrace();
        }    catch(ClassNotFoundException cnfe){
            cnfe.printStackTrace();
        }
        
        return target;
    }
    
    /**
     * As a non-static inner class it needs an enclosing JDBCSupport instance, and it reads the
     * first count bytes of buf in place.
     */
    public class FastByteArrayInputStream extends java.io.InputStream {
        // not thread safe
        protected byte[]  buf   =  null;
        protected int     count =  0;
        protected int     pos   =  0;

        public FastByteArrayInputStream(byte[] buf, int count) {
            this.buf   = buf;
            this.count = count;
        }

        public final int available() {
            return count - pos;
        }

        public final int read() {
            return (pos < count) ?
                (buf[pos++] & 0xff) :
                -1;
        }

        /**
         * Returns -1 once pos reaches count, and otherwise clamps len to the remaining bytes: with
         * count 10, pos 8 and len 5 it copies 2 bytes and returns 2.
         */
        public final int read(byte[] b, int off, int len) {
            if(pos >= count){
                return -1;
            }else if (pos + len > count){
                len = (count - pos);
            }

            System.arraycopy(buf, pos, b, off, len);
            pos += len;

            return len;
        }

        /**
         * Clamps n to the bytes left, and a negative n returns 0 and leaves pos unchanged.
         */
        public final long skip(long n) {
            if ((pos + n) > count) {
                n = count - pos;
            }
            if (n < 0) {
                return 0;
            }
            pos += n;
            return n;
        }
    }

    public class FastByteArrayOutputStream extends java.io.OutputStream {
        // not thread safe
        protected byte[]  buf   =  null;
        protected int     size  =  0;

        public FastByteArrayOutputStream() {
            // The default initial capacity is 5120 bytes.
            this(1024*5);
        }

        public FastByteArrayOutputStream(int size) {
            this.size = 0;
            buf       = new byte[size];
        }

        private void ensureCapacity(int minCapacity) {
		    if (minCapacity > buf.length) {
		        byte[] old = buf;
		        // The buffer grows to at least double, so a full 5120-byte buffer that receives
		        // one more byte becomes 10240.
		        buf = new byte[Math.max(minCapacity, 2 * buf.length )];
		        System.arraycopy(old, 0, buf, 0, old.length);
		        old = null;
		    }
	    }

        public int getSize(){
            return size;
        }

        /**
         * Returns the internal array itself, which can be longer than getSize(), so only the first
         * getSize() bytes are valid.
         */
        public byte[] getByteArray(){
            return buf;
        }

        public final void write(byte[] b) {
            ensureCapacity(size + b.length);
            System.arraycopy(b, 0, buf, size, b.length);
            size += b.length;
        }

        public final void write(byte[] b, int off, int len) {
            ensureCapacity(size + len);
            System.arraycopy(b, off, buf, size, len);
            size += len;
        }

        public final void write(int b) {
            ensureCapacity(size + 1);
            buf[size++] = (byte)b;
        }

        /**
         * Keeps the allocated buffer and only rewinds size.
         */
        public void reset(){
            size = 0;
        }

        /**
         * The returned stream shares buf and is limited to the current size.
         */
        public java.io.InputStream getInputStream(){
            return new FastByteArrayInputStream(buf, size);
        }
    }
/**********************************************************************************
 *  end of copy Object
 **********************************************************************************/


}
