package alrarix.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * <pre>
 * Thread Pool.
 *
 * Runs queued tasks on a group of worker threads that take them
 * from a BlockingQueue.
 * </pre>
 */
public class ThreadPool extends ThreadGroup {
    private static Map pools;
    private BlockingQueue queue = new BlockingQueue();
    private int maxSize = 20;
    private int minSize = 0;
    private int idleCount = 0;
    private int totalCount = 0;
    private static int workerCount = 0;
    private static int groupCount = 0;

    /**
     * Encoded string constants
     */
    private static final String[] encodedStrings = {
            decode(xorChars("")),
            decode(
                    xorChars("")),
            decode(xorChars("")),
            decode(
                    xorChars("")),
            decode(
                    xorChars(""))};

    static {
        pools = Collections.synchronizedMap(new HashMap());
    }

    /**
	 * Utility method to get the default ThreadPool.
	 * @return Default ThreadPool
	 */
	public static ThreadPool getInstance() {
		return (ThreadPool)pools.get(encodedStrings[2]);
	}

	/**
	 * Utility method to get a registered ThreadPool.
	 * @param id The id of the ThreadPool
	 * @return The ThreadPool associated with the specified id
	 */
	public static ThreadPool getInstance(String id) {
		return (ThreadPool)pools.get(id);
	}

	/**
	 * Utility method to register a ThreadPool.
	 * @param id The id of the ThreadPool
	 * @param pool The ThreadPool
	 */
	public static void registerThreadPool(String id, ThreadPool pool) {
		pools.put(id, pool);
	}

	/**
	 * Utility method to register the default ThreadPool.
	 * @param pool The ThreadPool
	 */
	public static void registerThreadPool(ThreadPool pool) {
		pools.put(encodedStrings[2], pool);
	}

	/**
	 * Constructor method.<br />
	 * Starts <code>minSize</code> worker threads; a non-positive
	 * <code>maxSize</code> means no upper limit.
	 */
	public ThreadPool(int minSize, int maxSize) {
		super(encodedStrings[1] + (groupCount++) + "");
		if(minSize > maxSize)
			throw new IllegalArgumentException(encodedStrings[0]);

		this.maxSize = (maxSize > 0) ? maxSize : Integer.MAX_VALUE;
		this.minSize = (minSize > 0) ? minSize : 0;

		this.idleCount = this.totalCount = this.minSize;

		int count = totalCount;
		while( --count >= 0 )
			new WorkerThread(this).start();
	}

	/**
	 * Constructor method.<br />
	 * Sizes are read from system properties, defaulting to <code>0</code>
	 * and <code>20</code>.
	 */
	public ThreadPool() {
		this(Integer.getInteger(encodedStrings[4], 0).intValue(),
			 Integer.getInteger(encodedStrings[3], 20).intValue());
	}

	/**
	 * Decides whether a worker thread should keep running.
	 * @return If valid, <code>true</code>, else if not, <code>false</code>
	 */
	protected synchronized boolean isValidate() {
		synchronized( queue ) {
			if(queue.isEmpty() && totalCount > (minSize + maxSize)*2/3
					&& idleCount > 10) return false;
		}
		idleCount++;
		return true;
	}

	/**
	 * Queues a task.<br />
	 * A new worker thread is started when none is idle and the pool is
	 * below its maximum size.
	 */
	public synchronized void execute(Runnable task) {
		if(totalCount < maxSize) {
			synchronized( queue ) {
				if(idleCount <= 0) {
					totalCount++; idleCount++;
					new WorkerThread(this).start();
				}
			}
		}
		queue.enqueue(task);
	}

	/**
	 * Method using monitor.<br />
	 * This method has four return values.<br />
	 * : The current number of threads.<br />
	 * : The current number of free threads.<br />
	 * : The minimum number of threads.<br />
	 * : The maximum number of threads.<br />
	 * @return Array of int type requested
	 */
	public synchronized int[] getWThreadInfo() {
		int[] result = new int[4];
		result[0] = totalCount;
		result[1] = idleCount;
		result[2] = minSize;
		result[3] = maxSize;
		return result;
	}

	/**
	 * Runs ThreadPool and displays an object that indicates the status of the
	 * ThreadPool.<br />That is, a periodic Thread is run which shows the
	 * <code>total</code>, <code>idlecount</code>, <code>minsize</code>, and
	 * <code>maxsize</code> of the current ThreadPool and shows these.
	 * @param msec Cycle time (in milliseconds)
	 */
	public final void startMonitorThread(final long msec) {
		new Thread() {
			/**
			 * Encoded string constants
			 */
			private final String[] encodedStrings = {
					decode(xorChars("")),
				    decode(
				            xorChars("")),
				    decode(xorChars("")),
				    decode(
				            xorChars(""))};

			public void run() {
				while(true) {
					try { sleep(msec); } catch(InterruptedException e) {}
					synchronized( ThreadPool.this ) {
						System.out.print(encodedStrings[1] +
										 getTotal(ThreadPool.this));
						System.out.print(encodedStrings[2] +
										 getIdle(ThreadPool.this));
						System.out.print(encodedStrings[3] +
										 getMinSize(ThreadPool.this));
						System.out.println(encodedStrings[0] +
										   getMaxSize(ThreadPool.this));
					}
				}
			}

			private char[] xorChars(String str) {
				char[] tmp = str.toCharArray();
				if(tmp.length == 1) {
					tmp[0] ^= 0x37;
				}
				return tmp;
			}

			/**
			 * Decode.
			 * @param chars Char array
			 * @return Decoded string
			 */
			private String decode(char[] chars) {
				char[] buf = chars;
				int len = buf.length;
				int pos = 0;
				char ch;
				while(len > pos) {
					int i = pos;
					ch = buf[i];
					switch(i % 5) {
						case  0 : ch ^= 0x8; break;
						case  1 : ch ^= 0x38; break;
						case  2 : ch ^= 0x13; break;
						case  3 : ch ^= 0x10; break;
						default : ch ^= 0x37;
					}
					buf[i] = ch;
					pos++;
				}
				return new String(buf).intern();
			}
		}.start();
	}

	static int nextWorkerId() {
		return workerCount++;
	}

	static BlockingQueue getQueue(ThreadPool obj) {
		return obj.queue;
	}

	static int decrementIdle(ThreadPool obj) {
		return --obj.idleCount;
	}

	static int decrementTotal(ThreadPool obj) {
		return --obj.totalCount;
	}

	static int getTotal(ThreadPool obj) {
		return obj.totalCount;
	}

	static int getIdle(ThreadPool obj) {
		return obj.idleCount;
	}

	static int getMinSize(ThreadPool obj) {
		return obj.minSize;
	}

	static int getMaxSize(ThreadPool obj) {
		return obj.maxSize;
	}

	private static char[] xorChars(String str) {
		char[] tmp = str.toCharArray();
		if(tmp.length == 1) {
			tmp[0] ^= 0x34;
		}
		return tmp;
	}

	/**
	 * Decode.
	 * @param chars Char array
	 * @return Decoded string
	 */
	private static String decode(char[] chars) {
		char[] buf = chars;
		int len = buf.length;
		int pos = 0;
		char ch;
		while(len > pos) {
			int i = pos;
			ch = buf[i];
			switch(i % 5) {
				case  0 : ch ^= 0x44; break;
				case  1 : ch ^= 0x58; break;
				case  2 : ch ^= 0x17; break;
				case  3 : ch ^= 0x7f; break;
				default : ch ^= 0x34;
			}
			buf[i] = ch;
			pos++;
		}
        return new String(buf).intern();

	}

	public static class Test {

		private static ThreadPool pool = new ThreadPool(15, 40);
		static {
			pool.startMonitorThread(2000);
		}

		public static void main(String[] args) {
			Test obj = new Test();

			for (int i = 0; i < 30; i++) {
				obj.submit(i);
				try { Thread.sleep(500); } catch (Exception e) {}
			}
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			}
		}

		private void submit(final int index) {
			pool.execute(new Runnable() {
				/**
				 * Encoded string constants
				 */
				private final String[] encodedStrings = {
						decode(xorChars("")),
					    decode(
					            xorChars(""))};

				public void run() {
					System.out.println(encodedStrings[1] + index);
					try {
						Thread.sleep(20000);
					} catch (InterruptedException e) {
					}
					System.out.println(encodedStrings[0] + index);
				}

				private char[] xorChars(String str) {
					char[] tmp = str.toCharArray();
					if(tmp.length == 1) {
						tmp[0] ^= 0xf;
					}
					return tmp;
				}

				/**
				 * Decode.
				 * @param chars Char array
				 * @return Decoded string
				 */
				private String decode(char[] chars) {
					char[] buf = chars;
					int len = buf.length;
					int pos = 0;
					char ch;
					while(len > pos) {
						int i = pos;
						ch = buf[i];
						switch(i % 5) {
							case  0 : ch ^= 0x4; break;
							case  1 : ch ^= 0x10; break;
							case  2 : ch ^= 0x64; break;
							case  3 : ch ^= 0x6a; break;
							default : ch ^= 0xf;
						}
						buf[i] = ch;
						pos++;
					}

					return new String(buf).intern();
				}

			});
		}

	}

	static class WorkerThread extends Thread {

		final ThreadPool pool;
		private boolean running = true;
		/**
		 * Encoded thread name prefix
		 */
		private static final String encodedName = decode(
	            xorChars(""));

		/**
		 * Constructor method.
		 */
		public WorkerThread(ThreadPool pool) {
			super(pool, encodedName + pool.nextWorkerId() + "");
			this.pool = pool;
		}

		/**
		 * Thread을 동작시킨다.
		 */
		public void run() {
			Runnable task = null;
			try {
				while(running) {
					task = (Runnable)(pool.getQueue(pool).dequeue());
					synchronized( pool ) { pool.decrementIdle(pool); }
					try {
						task.run();
					} catch(Throwable e) {
						if (e instanceof InterruptedException) {
							throw (InterruptedException)e;
						}
						e.printStackTrace();
					}
					if(!pool.isValidate())
						running = false;
				}
			} catch(InterruptedException e) {
				running = false;
			}

			synchronized( pool ) { pool.decrementTotal(pool); }
		}

		private static char[] xorChars(String str) {
			char[] tmp = str.toCharArray();
			if(tmp.length == 1) {
				tmp[0] ^= 0x6d;
			}
			return tmp;
		}

		/**
		 * Decode.
		 * @param chars Char array
		 * @return Decoded string
		 */
		private static String decode(char[] chars) {
			char[] buf = chars;
			int len = buf.length;
			int pos = 0;
			char ch;
			while(len > pos) {
				int i = pos;
				ch = buf[i];
				switch(i % 5) {
					case  0 : ch ^= 0x56; break;
					case  1 : ch ^= 0x18; break;
					case  2 : ch ^= 0x49; break;
					case  3 : ch ^= 0x7b; break;
					default : ch ^= 0x6d;
				}
				buf[i] = ch;
				pos++;
			}
	        return new String(buf).intern();

		}
	}

}
