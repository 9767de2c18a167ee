package alrarix.common.util;

import java.io.File;
import java.util.Date;

/**
 * A thread class cleans temp directory for SendMail class.
 */
class TempDirCleaner extends Thread
{
	@Override
    public void run()
	{
		while( true )
		{
            try{
			// Wait until the next day boundary (1 day = 86,400,000 msec)
			Thread.sleep( 86400000 - System.currentTimeMillis()%86400000 );

			long sysTime = System.currentTimeMillis();
			long oldTime = sysTime - 86400000;
			String todaysDir = SendMail.getDateFormat().format( new Date(sysTime ) );
			String oldDir = SendMail.getDateFormat().format( new Date( oldTime ) );

			String[] dirList = new java.io.File( SendMail.getTempRoot() ).list();
			if( dirList != null )
			{
				for( int i=0, size = dirList.length; i < size; i++ )
				{
					if( !dirList[i].equals( todaysDir )
							&&  !dirList[i].equals( oldDir ) )
					{
						// Keep today's and yesterday's directories, delete the rest
						alrarix.common.util.IOUtils.deleteDirectory( SendMail.getTempRoot() + dirList[i] );
					}
				}
			}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
