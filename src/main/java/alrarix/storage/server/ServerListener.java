/*
 * Thread that accepts storage client connections on one server socket and hands each one to a new
 * StorageServer thread. The loop only ends when something is thrown; the finally block then closes
 * the socket, or logs an error if the socket was never opened.
 */
package alrarix.storage.server;

import alrarix.storage.StorageMsgID;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

class ServerListener extends Thread
{
	private static final String strings[] = 
	{
		xorDecodeString(toXorChars("")),
		xorDecodeString(toXorChars(""))
	};

	public void run()
	{
		ServerSocket servSock = null;

		try {
		// Integer.getInteger reads the system property named by strings[1] and falls back to 6501
		// when that property is absent or not a number.
		servSock = new ServerSocket(Integer.getInteger(strings[1], 6501).intValue());
		SLogWriter.println(StorageMsgID.STORAGE_SERVER_STARTUP);

		// Each accepted connection is served by its own StorageServer thread
		while (true)
		{
			Socket clientSocket = null;
			// Blocks until a client connects.
			clientSocket = servSock.accept();

			StorageServer servThread = new StorageServer(clientSocket);
			servThread.start();
		}
		} catch( Throwable e_p )
	    {
			SLogWriter.printStackTrace( e_p );
	    e_p.printStackTrace();
	}
	finally
	{
		try {
			// A null socket means the ServerSocket constructor itself failed, for example because
			// the port was already in use.
			if( servSock != null )
					servSock.close();
				else
					StorageServer.logger.error( strings[0] );
		} catch( IOException e )
		{
			e.printStackTrace();
			SLogWriter.printStackTrace( e );
		}
	}
	}

    private static char[] toXorChars(String s){
        char[] chrs =  s.toCharArray();

        if(chrs.length == 1){
            chrs[0] ^= 'A';
        }
        return chrs;
    }
    private static String xorDecodeString(char[] encoded){
            char[] decoded = encoded;
            // Overwrites the input array in place.
            for(int i = 0, n = (decoded=encoded).length; i < n; i++){
               switch(i%5){
                 case 0:
                   decoded[i] = (char)(encoded[i]^111);
                   break;
                case 1:
                   decoded[i] = (char)(encoded[i]^96);
                   break;
                case 2:
                   decoded[i] = (char)(encoded[i]^125);
                   break;
                case 3:
                   decoded[i] = (char)(encoded[i]^15);
                   break;
                default:
                   decoded[i] = (char)(encoded[i]^'A');
               }
            }
            return (new String(decoded)).intern();
        }
}
