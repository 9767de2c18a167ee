/*
 * Command-line tool that copies stored objects, given by numeric ID, into a local directory. main
 * scans the arguments: four option strings choose the server name, server port, target directory
 * and verbose mode, and every other argument is taken as an object ID. It registers the server
 * with StorageFactory.set and then calls download. download builds a StorageObject for each ID,
 * asks StorageFactory for the server with that object's storage server ID, and writes the object
 * to a file named after the ID.
 */
package alrarix.storage;

import alrarix.storage.server.RIStorage;
import alrarix.storage.server.StorageFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class StorageCommand {

	/**
	 * Shared static state: main sets it from the verbose option and download reads it, so it must
	 * be set before download runs.
	 */
	private static boolean s_bVerbose = false;
	
	public StorageCommand() {
	}

	/**
	 * Handles IDs in array order. When no server is found for an ID, it prints a message and moves
	 * on to the next one. An exception from get stops the loop and reaches the caller.
	 */
	public static void download(long[] llID, File target_dir) throws Exception {
		for(int c=0; c<llID.length; c++){
			StorageObject obj = new StorageObject(llID[c]);
			RIStorage storage = StorageFactory.getServer(obj.getStorageServerID());
			// The file name is the decimal ID followed by a fixed suffix; for example, ID 42 gives
			// a name that starts with "42" inside target_dir.
			File target = new File(target_dir, String.valueOf(llID[c])+encodedStrings[12]);
			if(storage != null){
				storage.get(target, obj).isComplete(true);
				if(s_bVerbose)System.out.println(encodedStrings[13]+llID[c]+encodedStrings[11]);
			}else{
				System.out.println(encodedStrings[10]+llID[c]);
			}
		}
	}

	private static final String[] encodedStrings = {
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars("")),
		xorToString(toXorChars(""))
	};

	public static void main(String argv[]) throws Exception {
		if( argv.length < 4 ){
			System.out.println(encodedStrings[6]);
		}
		String storageServerName = encodedStrings[9];
		int storageServerPort = 6500;
		String targetPath = "";
		ArrayList llparam = new ArrayList();
		File target_dir = null;
		try {
			for( int c=0; c<argv.length; c++ ){
				// Each option takes the next argument through ++c. If an option is the last
				// argument, the index runs past the array, and that exception, like a bad port
				// number from parseInt, ends up in the catch below.
				if( argv[c].equals(encodedStrings[1]) ) storageServerName = argv[++c]; 
				else if( argv[c].equals(encodedStrings[7]) ) storageServerPort = Integer.parseInt(argv[++c]); 
				else if( argv[c].equals(encodedStrings[8]) ){
					targetPath = argv[++c]; 
					target_dir = new File(targetPath);
					// Creates the directory, parents included, when it does not exist yet.
					if( !target_dir.exists() )target_dir.mkdirs();
				}
				else if( argv[c].equals(encodedStrings[4]) ) s_bVerbose = true; 
				else llparam.add(argv[c]);
			}
			// Without the directory option, this gives a non-null File, so download always
			// receives a parent directory object.
			if( target_dir == null ){
				target_dir = new File("");
			}
			if( s_bVerbose ){
				System.out.println(encodedStrings[3]+storageServerName);
				System.out.println(encodedStrings[2]+storageServerPort);
				System.out.println(encodedStrings[5]+target_dir.getAbsolutePath());
			}
			// Parses the IDs in argument order. Any non-numeric leftover argument makes parseLong
			// throw, which sends control to the catch.
			long[] llID = new long[llparam.size()];
			Iterator it = llparam.iterator();
			String sID = null;
			for( int c=0; it.hasNext(); c++ )
			{
				sID = (String)it.next();
				if( s_bVerbose ) System.out.println(encodedStrings[0]+sID);
				llID[c] = Long.parseLong(sID);
			}
			// Must run before download, because download looks up servers through StorageFactory.
			StorageFactory.set(storageServerName, storageServerPort);
			download(llID, target_dir);
		}catch ( Exception e ) {
			e.printStackTrace();
			System.exit(1);
		}finally{
			System.exit(0);
		}
	}

	private static char[] toXorChars( String str ) {
		char[] xorchars = str.toCharArray();
		if( xorchars.length != 1 ) return xorchars;
		else {
			xorchars[0] = (char)(xorchars[0] ^ 117);
		}
		return xorchars;
	}

	private static String xorToString( char[] xorchars ) {
		char[] chars = xorchars;
		for( int i=0, len=chars.length; i < len; i++ )
		{
			switch (i % 5) {
			case 0:
				chars[i] = (char)(chars[i] ^ 43);
				break;
			case 1:
				chars[i] = (char)(chars[i] ^ 89);
				break;
			case 2:
				chars[i] = (char)(chars[i] ^ 69);
				break;
			case 3:
				chars[i] = (char)(chars[i] ^ 52);
				break;
			default:
				chars[i] = (char)(chars[i] ^ 117);
				break;
			}
		}
		return (new String(chars)).intern();
	}

}
