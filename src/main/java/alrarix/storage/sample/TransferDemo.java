/*
 * Gathers sample routines that drive storage transfers. Files or streams are put to a server, and
 * objects are fetched into files or streams, either through StorageFactory lookups or through a
 * StorageProxy. Each transfer returns an IDataTransfer, which waitForCompletion polls until it
 * finishes and then prints its final figures. The progress hooks suspend, resume or terminate a
 * transfer once index 1 of its info array exceeds 50. main sets the factory's host and port, then
 * prints every blob entry's disk figures. All printed text comes from the messages table, which is
 * built at class load by the two XOR helpers.
 */
package alrarix.storage.sample;

import alrarix.blues.IDataTransfer;
import alrarix.blues.RIBluesObject;
import alrarix.storage.BLOBEntryInfo;
import alrarix.storage.StorageObject;
import alrarix.storage.server.RIStorage;
import alrarix.storage.server.StorageFactory;
import alrarix.storage.server.StorageProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class TransferDemo
{
    /**
     * Shared static flag. It lets pauseOnProgress pause only once per class load, because it is
     * cleared after the first pause and never set again.
     */
    private static boolean suspendOnce=true;
    public static File getSourceFile()
    {
        return new File(messages[16]);
    }

    /**
     * Expects at least four entries. Indices 0 and 1 print as they are, while 2 and 3 are divided
     * by 1000 with integer division, so 2500 prints as 2.
     */
    public static void printProgress(long[] minfo)
    {
        System.out.print(minfo[0]+messages[23]+minfo[1]+messages[20]+(minfo[2]/1000)+messages[21]+(minfo[3]/1000)+messages[22]);
    }

    /**
     * Fires only when minfo[1] is strictly above 50, so 50 itself does not pause. It blocks the
     * calling thread for 5 seconds between suspend and resume.
     */
    public static void pauseOnProgress(IDataTransfer tx, long[] minfo) throws Exception
    {
        if( (minfo[1]>50) && suspendOnce )
        {
            tx.suspend();
            System.out.println(messages[14]);
            Thread.sleep(5000);
            System.out.println(messages[15]);
            tx.resume();
            suspendOnce=false;
        }
    }

    /**
     * No once-flag here, so every call with minfo[1] above 50 terminates the transfer. The bare
     * RuntimeException then unwinds whoever invoked the hook.
     */
    public static void abortOnProgress(IDataTransfer tx, long[] minfo) throws Exception
    {
        if(minfo[1]>50)
        {
            tx.terminate();
            throw new RuntimeException();
        }
    }

    /**
     * Suspends and waits 5 seconds, then terminates without resuming. Like abortOnProgress, it
     * throws to unwind the caller.
     */
    public static void pauseAndAbort(IDataTransfer tx, long[] minfo) throws Exception
    {
        if(minfo[1]>50)
        {
            tx.suspend();
            System.out.println(messages[14]);
            Thread.sleep(5000);
            System.out.println(messages[19]);
            tx.terminate();
            throw new RuntimeException();
        }
    }

    /**
     * Polls isComplete(false) and getTransferInfo in a tight loop with no sleep. A
     * RuntimeException from getTransferInfo prints a message and stops polling early. The info is
     * then read once more outside the try, so a failure there propagates to the caller. The final
     * print uses indices 0, 1 and 3 without scaling.
     */
    public static void waitForCompletion(IDataTransfer tx) throws Exception
    {
        long[] minfo=null;
        while(!tx.isComplete(false))
        {
            try
            {
                minfo=tx.getTransferInfo();
            }
            catch(RuntimeException e)
            {
                System.out.println(messages[24]);
                break;
            }
        }
        System.out.println();
        minfo=tx.getTransferInfo();
        System.out.print(minfo[0]+messages[23]+minfo[1]+messages[25]+minfo[3]+messages[26]);
    }

    /**
     * Runs five puts of the same source file, each awaited before the next starts. The return
     * value is cast to Long, so any other type throws ClassCastException. closeAll runs only once
     * the loop has finished without an exception.
     */
    public static void runPutLoop(RIBluesObject server) throws Exception
    {
        for(int i=0;i<5;i++)
        {
            File src=getSourceFile();
            IDataTransfer result=server.put(src,new StorageObject((byte)1));
            waitForCompletion(result);
            System.out.println("");
            System.out.println(messages[0]+(Long)result.getReturn());
        }
        StorageFactory.closeAll();
    }

    /**
     * Passes the file's current length as the stream size. The finally block closes each
     * iteration's stream even when the put or the wait fails.
     */
    public static void runPutStreamLoop(RIBluesObject server) throws Exception
    {
        for(int i=0;i<5;i++)
        {
            File src=getSourceFile();
            FileInputStream byteStream=new FileInputStream(src);
            try
            {
                StorageObject info=new StorageObject((byte)1);
                IDataTransfer result=server.put(byteStream,src.length(),false,info);
                waitForCompletion(result);
                System.out.println("");
                System.out.println(messages[0]+(Long)result.getReturn());
            }
            finally
            {
                byteStream.close();               
            }
        }
        StorageFactory.closeAll();
    }

    /**
     * Uses the same id and type 2 as runProxyGet. Unlike the loops, this does not call closeAll
     * afterwards.
     */
    public static void runPutOnce(RIBluesObject server) throws Exception
    {
        StorageObject info=new StorageObject(967116142000000000L,(byte)2);
        File src=getSourceFile();
        IDataTransfer result=server.put(src,info);
        waitForCompletion(result);
        System.out.println("");
        System.out.println(messages[27]+(Long)result.getReturn());
    }

    /**
     * Runs four gets in sequence. Each server is chosen by StorageFactory.getServer from that
     * object's own StorageObject, so they may be different servers. The third and fourth objects
     * use the constructor with an extra int argument.
     */
    public static void runGetFromServers() throws Exception
    {
        long[] minfo=new long[]{};
        StorageObject info=new StorageObject(976768963000000000L,(byte)1,1570816L);
        File dst=new File(messages[3]);
        RIStorage seller=StorageFactory.getServer(info);
        IDataTransfer result=seller.get(dst,info);
        waitForCompletion(result);

        StorageObject info2=new StorageObject(976768964000000001L,(byte)1,1570816L);
        File dst2=new File(messages[2]);
        RIStorage seller2=StorageFactory.getServer(info2);
        IDataTransfer result2=seller2.get(dst2,info2);
        waitForCompletion(result2);

        StorageObject info3=new StorageObject(976768965000000002L, (byte)1,4,1570816L);
        File dst3=new File(messages[1]);
        RIStorage seller3=StorageFactory.getServer(info3);
        IDataTransfer result3=seller3.get(dst3,info3);
        waitForCompletion(result3);

        StorageObject info4=new StorageObject(976768968000000003L,(byte)1,6,1570816L);
        File dst4=new File(messages[4]);
        RIStorage seller4=StorageFactory.getServer(info4);
        IDataTransfer result4=seller4.get(dst4,info4);
        waitForCompletion(result4);
    }

    /**
     * The wait happens inside the try, so the output stream is closed only after the transfer ends
     * or fails, never while it is still writing.
     */
    public static void runGetToStream() throws Exception
    {
         File dst=new File(messages[28]);
         StorageObject seller =new StorageObject(973236906000002860L,(byte)1);
         RIStorage storage=StorageFactory.getServer(seller);
         FileOutputStream byteStream=new FileOutputStream(dst);
         try
         {
            IDataTransfer result=storage.get(byteStream,false,seller);
            waitForCompletion(result);
         } finally{byteStream.close();}
    }

    /**
     * Same object as runPutOnce, fetched through the proxy into messages[17].
     */
    public static void runProxyGet(StorageProxy proxy) throws Exception
    {
        StorageObject info=new StorageObject(967116142000000000L,(byte)2);
        File localDst=new File(messages[17]);
        IDataTransfer result=proxy.get(localDst,info);
        waitForCompletion(result);
    }

    /**
     * Writes to the same local file as runProxyGet, so running both overwrites the first result.
     */
    public static void runProxySystemGet(StorageProxy proxy) throws Exception
    {
        File localDst=new File(messages[17]);
        IDataTransfer result=proxy.getSystemFile(localDst,messages[18]);
        waitForCompletion(result);
    }

    public static void main(String[] args) throws Exception
    {
        RIStorage server=null;
        String ip=messages[6];
        int port=6500;
        StorageFactory.set(ip,port);

        //blob stuff
        ArrayList barr=StorageFactory.getDefaultServer().getBlobEntry(true,true);
        // The list is raw, so each element is cast to BLOBEntryInfo. Anything else throws
        // ClassCastException partway through the printout.
        for(int i=0;i<barr.size();i++)
        {
            BLOBEntryInfo o=(BLOBEntryInfo)barr.get(i);
            System.out.println(messages[11]+o.getBLOBID());
            System.out.println(messages[12]+o.getBLOBPath());
            System.out.println(messages[5]+o.getMarginalDiskSpace());
            System.out.println(messages[7]+o.getTotalSpace());
            System.out.println(messages[10]+o.getFreeSpace());
            System.out.println(messages[8]+o.getUsedSpace());
            System.out.println(messages[9]+o.isFileExist());
            System.out.println("");
        }

        System.out.println(messages[13]);
    }

    /**
     * Only single-character inputs are XORed with 123. All other lengths pass through unchanged.
     */
    private static char[] unscrambleChars(String x)
    {
        char[] c = x.toCharArray();
        if (c.length==1)
        {
            c[0]^=123;
        }
        return c;
    }

    /**
     * Keys by index modulo 5 are 49, 71, 123, 20 and 123, so positions 2 and 4 share a key. Index
     * 9 falls on position 4 and uses 123.
     */
    private static String unscrambleString(char[] c)
    {
        for(int i=0,max=c.length;i<max;i++)
        {
            int crypt=0;
            switch(i%5)
            {
                case 0:
                    crypt=49;
                    break;
                case 1:
                    crypt=71;
                    break;
                case 2:
                    crypt=123;
                    break;
                case 3:
                    crypt=20;
                    break;
                default:
                    crypt=123;
            }
            c[i]^=crypt;
        }
        return new String(c).intern();
    }

    /**
     * Methods read this table by position, such as messages[16] for the source file. Inserting or
     * removing an entry shifts every later index they use.
     */
    private static final String[] messages={
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars("")),
        unscrambleString(unscrambleChars(""))
    };
}
