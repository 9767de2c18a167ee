/*
 * Background thread that waits until the next ten-minute wall-clock boundary, then deletes the
 * workspace's work directory and prints any error.
 */
package alrarix.storage.blobextend;

import alrarix.common.util.IOUtils;

class CleanupThread extends Thread
{
	final BlobWorkspace bw ;

	CleanupThread (BlobWorkspace bw)
	{
		super () ;
		this.bw = bw ;
	}

    public void run ()
    {
		try
		{
			// 다음 10분 경계까지 기다린 뒤 작업 디렉터리를 삭제
			long delayMillis = 600000L - System.currentTimeMillis () % 600000L ;

			// For example, 150000 ms past a boundary gives a 450000 ms sleep; the delay ranges
			// from 1 to 600000 ms.
			sleep (delayMillis) ;

			IOUtils.deleteDirectory (BlobWorkspace.getWorkDir (bw) .getAbsolutePath ()) ;
		}
		catch	(Exception e)
		{
			e.printStackTrace () ;
        }
    }
}
