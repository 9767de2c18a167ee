package destiny.storage.server;

import alrarix.storage.StorageObject;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import destiny.framework.cache.DestinyCache;
import destiny.framework.cache.DestinyCacheManager;
import alrarix.common.util.StringUtil;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Manages reading of an input stream.
 */
public class CachedStrorageInputStream extends FilterInputStream {
	private static Logger logger = LoggerFactory.getLogger("logger.StroageServer", "StorageLog");
	
	private static DestinyCache storageCache = DestinyCacheManager.getCache("storageCache");
	private StorageObject m_so = null;
	private int maxCachedFileLength =  10 * 1024 * 1024; //10M
	private ByteBuffer buffer = null;
	private boolean flagCached = false;
	private boolean flagCaching = false;
	private boolean flagEof = false;

	private String getStorageFileKey() {
		return String.valueOf(m_so.getID()) + StringUtil.null2str(String.valueOf(m_so.getType())) +StringUtil.null2str(m_so.getFileHeaderItem(StorageObject.TAG_POSTFIX));
	}
	
	/**
	 * Constructor.
	 * 
	 * @param in Input stream to be read.
	 * @param so Storage object associated with stream.
	 */
	protected CachedStrorageInputStream(InputStream in, StorageObject so) {
		super(in);
		m_so = so;
		
		if(storageCache == null) return;

		buffer = (ByteBuffer) storageCache.get(getStorageFileKey());
		
		if(buffer == null && so.getFileLength() < maxCachedFileLength){
			buffer = ByteBuffer.allocateDirect(maxCachedFileLength);
			flagCaching = true;
		}
		
		if(!flagCaching && buffer != null){
			this.flagCached = true;
			buffer = buffer.duplicate();
		}
		
	}

	/**
	 * Reads byte from input stream.
	 * 
	 * @return Byte read from stream or -1 if end of file.
	 */
	@Override
	public synchronized int read() throws IOException {
		int n;
		if(flagCached){
			if (!buffer.hasRemaining())
	            return -1;
			return buffer.get() & 0xFF;
		}else{
			n = super.read();
			if(n == -1) flagEof = true;
			if(flagCaching && n != -1)buffer.put((byte)(n & 0xFF));
			return n;
		}
	}

	/**
	 * Reads bytes from input stream into the given array.
	 * 
	 * @return Number of bytes read or -1 if end of file.
	 */
	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {

		int n;
		if(flagCached){
			if (!buffer.hasRemaining())
	            return -1;
		    len = Math.min(len, buffer.remaining());
	        buffer.get(b, off, len);
	        return len;
		}else{
			n = super.read(b, off, len);
			if(n == -1) flagEof = true;
			if(flagCaching && n > 0)buffer.put(b, off, n);
		}
		return n;
	}

	@Override
	public void close() throws IOException {
		super.close();
		if(flagCaching && (flagEof || buffer.position() == m_so.getFileLength())){
			buffer.flip();
			storageCache.put(getStorageFileKey(), buffer);
		}
	}

}
