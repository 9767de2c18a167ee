package alrarix.common.util;

import java.rmi.RemoteException;
import java.util.LinkedList;

public final class IDGenerator implements IIDGenerator {

    /**
     * IDPool의 Capacity를 설정한다.
     */
	private static int batchSize = Integer.getInteger( decodeString( stringToChars( "" ) ), 200 ).intValue();

    /**
     * Node ID를 설정한다.
     */
	private static int nodeId = Integer.getInteger( decodeString( stringToChars( "" ) ), 0 ).intValue();

    /**
     * IDPool.
     */
	private static LinkedList idPool = new LinkedList();

    /**
     * IDGenerator.
     */
	private static IIDGenerator generator = new IDGenerator();

    /**
     * IDPool을 채운다.
     */
	private static void fillPool() {
		long[] ids = null;
		try {
			ids = generator.getID( batchSize );
		} catch ( RemoteException e ) {
			throw new RuntimeException( e.getMessage() );
		}
		for ( int i = 0; i < batchSize; i++ ) {
			idPool.add( new Long( ids[i] ) );
		}
	}

    /**
     * IDGenerator를 설정한다.
     */
	public static void setIDGenerator( IIDGenerator g ) {
		generator = g;
	}

    /**
     * ID를 하나 생성하여 돌려준다.
     * @return 하나의 ID.
     */
	public static synchronized long generate() {
		if ( idPool.size() == 0 )
			fillPool();
		return ( (Long)idPool.removeFirst() ).longValue();
	}

    /**
     * Id를 지정한 갯수만큼 생성하여 돌려준다.
     * @param count 생성 갯수.
     * @return Id배열.
     */
	public static synchronized long[] generate( int count ) {
		if ( count <= 0 )
			throw new IllegalArgumentException( m_Messages[1] + count + "" );

		long[] tmp = new long[count];
		for ( int i = 0; i < count; i++ ) {
			tmp[i] = generate();
		}
		return tmp;
	}

    private int sequence;


    private long lastTime;

    private static final String[] m_Messages = {
    	decodeString(stringToChars("")),
        decodeString(stringToChars(""))
    };

	/**
	 *  Constructor
	 */
	public IDGenerator() {
		sequence = 0;
		lastTime = System.currentTimeMillis();
	}

	/**
	 *  ID를 생성하여 돌려준다.
	 *
	 * @exception RemoteException  원격객체 사용중 발생가능한 예외.
	 */
	public synchronized long getID() throws RemoteException {
		return getID( System.currentTimeMillis() );
	}

	/**
	 * Builds an ID from the given time, the node ID and a sequence within the same time.
	 * Once the sequence is used up within that time, the current time is taken instead.
	 *
	 * @param  time
	 */
	public synchronized long getID( long time ) throws RemoteException {
		if ( sequence == 99999 ) {
			try {
				Thread.sleep( 30 );
			} catch ( InterruptedException e ) {}
			time = System.currentTimeMillis();
		}
		if ( time == lastTime ) {
			sequence++;
		} else {
			sequence = 0;
		}
		lastTime = time;

		return 1000000 * time + 100000 * nodeId + sequence % 100000;
	}

    /**
     * Id를 지정한 갯수만큼 생성하여 돌려준다.
     *
     * @param  count 생성 갯수.
     */
	public long[] getID( int count  ) throws RemoteException {
		if ( count <= 0 )
            throw new IllegalArgumentException( m_Messages[0] + count );

		long[] tmp = new long[count];
		for ( int i = 0; i < count; i++ ) {
			tmp[i] = getID();
		}
		return tmp;
	}

	private static char[] stringToChars( String str ) {
		char chars[] = str.toCharArray();
		if ( chars.length != 1 )
			return chars;
		chars[0] ^= 80;
		return chars;
	}

	private static String decodeString( char chars[] ) {
		for ( int i = 0, max = chars.length; i < max; i++ )
			chars[i] ^= ( i % 5 == 0 ? 44 : i % 5 == 1 ? 30 : i % 5 == 2 ? 110
					: i % 5 == 3 ? 105 : 80 );

		return ( new String( chars ) ).intern();
	}

	public static class Test {

		public static void main( String args[] ) throws Exception {
			System.out.println( Long.MAX_VALUE);
			System.out.println( IDGenerator.generate() );
			System.out.println(  System.currentTimeMillis() );
		}
	}
}
