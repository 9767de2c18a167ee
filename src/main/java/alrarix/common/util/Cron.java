/*
 * Runs a Runnable on its own thread, either on a minute/hour/day schedule held as strings or at a
 * fixed interval. The thread loops forever. It sleeps for getSleepTime(), then takes the object's
 * monitor, stops if interrupted, waits while paused and asks check() whether the current time
 * matches. The task itself runs outside the monitor through runBatchJob(). The schedule fields and
 * the running flag are shared between that thread and callers of set, resume and the getters,
 * which use the same monitor. A new thread starts paused, so resume() must be called before the
 * task runs on schedule.
 */
package alrarix.common.util;

import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Cron implements Runnable, Serializable
{
    private static final long serialVersionUID = 10100L;
    /**
     * Defaults to the creation time in milliseconds as decimal text; every constructor overwrites
     * it with the given name.
     */
    protected String m_szName = String.valueOf(System.currentTimeMillis());
    /**
     * Starts false, so a freshly started thread blocks in wait() on its first wake-up until
     * resume() sets this and notifies.
     */
    protected boolean m_bRunningStatus = false;

    /**
     * Each schedule field is compared by check() against the matching calendar field written as
     * decimal text, and an empty string matches any value; none of the five may be null when
     * check() runs, or equals() throws NullPointerException.
     */
    protected String m_szMinute;
    protected String m_szHour;
    protected String m_szDayOfMonth;
    protected String m_szMonthOfYear;
    protected String m_szDayOfWeek;
    /**
     * Transient like thread, so a deserialized Cron has neither a task nor a thread.
     */
    private transient Runnable task;  // The task running in this thread

    /**
     * Built once at class initialization by xorDecode and used by index as log-message pieces and
     * schedule prefixes.
     */
    static private final String[] encodedStrings={
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars("")),
            xorDecode(toXorChars(""))
    };

    /**
     * CronManager.terminateAll recognises cron threads by this name prefix, so it must stay the
     * same for all threads made by runThread.
     */
    public static String THREAD_NAME_PREFIX = xorDecode(toXorChars(""));

    private static Logger logger = LoggerFactory.getLogger(xorDecode(toXorChars("")));   // Cron Logger

    private static final long SERIAL_VERSION = 10100L;   // Serial Version

    private transient Thread thread;     // The thread this task is running in

    /**
     * Minute and hour each pass when they equal the current value, are empty, or carry the
     * encodedStrings[8] prefix and the current value is divisible by the number after the first
     * two characters; for example at 14:30 a minute field ending in 15 passes because 30 % 15 ==
     * 0. The day part passes when all three day fields are empty or any one of them matches, since
     * they are OR-ed. Calendar.MONTH is zero-based (January is 0) and DAY_OF_WEEK counts Sunday as
     * 1. A minute with the encodedStrings[0] prefix makes the result true whatever else is set.
     */
    protected boolean check()
    {
      GregorianCalendar cal = new GregorianCalendar();
      String szCurrentMinute = String.valueOf(cal.get(Calendar.MINUTE));
      String szCurrentHour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));

      // Short-circuit evaluation means the divisor is parsed only when the prefix matches;
      // Integer.decode reads a leading 0 as octal and 0x as hex, and a divisor of 0 throws
      // ArithmeticException.
      return ((
            ( m_szMinute.equals(szCurrentMinute) || m_szMinute.equals("") ||
              (m_szMinute.startsWith(encodedStrings[8]) &&
               Integer.decode(szCurrentMinute).intValue() %
               Integer.decode(m_szMinute.substring(2)).intValue() == 0)
            ) &&
            ( m_szHour.equals(szCurrentHour) || m_szHour.equals("") ||
              (m_szHour.startsWith(encodedStrings[8]) &&
               Integer.decode(szCurrentHour).intValue() %
               Integer.decode(m_szHour.substring(2)).intValue() == 0)
            ) &&
            ( ( m_szDayOfMonth.equals("") && m_szMonthOfYear.equals("") && m_szDayOfWeek.equals("") ) ||
              m_szDayOfMonth.equals( String.valueOf(cal.get(Calendar.DAY_OF_MONTH))) ||
              m_szMonthOfYear.equals(String.valueOf(cal.get(Calendar.MONTH))) ||
              m_szDayOfWeek.equals(  String.valueOf(cal.get(Calendar.DAY_OF_WEEK)))
            )
          ) || m_szMinute.startsWith(encodedStrings[0])
      );
    }

    /**
     * The encodedStrings[0] prefix on the minute field selects interval mode: a two-character
     * value sleeps 1 second, and a longer one sleeps the number from index 3 on, in seconds, so a
     * trailing 30 gives 30000 ms. Any other schedule wakes every 60000 ms. The sleep starts only
     * after the previous pass and its job have finished, so passes drift later by the job's run
     * time.
     */
    protected long getSleepTime()
    {
        if (m_szMinute != null && m_szMinute.startsWith(encodedStrings[0]))
        {
            if (m_szMinute.length() == 2)
                return 1000L;
            else
                return 1000L*Integer.parseInt(m_szMinute.substring(3));
        }
        return 1000L*60L;
    }

    /**
     * Only Exception is caught, so a failing task is logged and the loop goes on; an Error escapes
     * run() and ends the thread after its finally block.
     */
    protected void runBatchJob()
    {
        try
        {
            long t = System.currentTimeMillis();
            logger.info(encodedStrings[6]+ m_szName + encodedStrings[12] + new Date());
            task.run();
            logger.info(encodedStrings[6]+ m_szName + encodedStrings[10] + (System.currentTimeMillis() - t) + encodedStrings[11]  + new Date());
        }
        catch (Exception e)
        {
            logger.safeError(encodedStrings[9], this, e);
        }
    }

    /**
     * The field is assigned before start(), so the new thread sees itself as thread when run()
     * performs its identity check.
     */
    protected void runThread(String name)
    {
        thread = new Thread(this, THREAD_NAME_PREFIX+name);
        thread.start();
    }

    /**
     * With start false no thread exists and run() rejects every caller, so the task can then run
     * only through runNow().
     */
    public Cron(Runnable task, String name,boolean start)
    {
      this.task = task;
      m_szName = name;

      if(start){
          runThread(name);
      }
    }

    /**
     * The schedule is stored before the thread starts, so the thread's first check() sees it; the
     * thread still begins paused.
     */
    public Cron(Runnable task, String name, String szMinute, String szHour, String szDayOfMonth, String szMonthOfYear, String szDayOfWeek)
    {
    	this(task,name,false);
        set(szMinute,szHour,szDayOfMonth,szMonthOfYear,szDayOfWeek);
       runThread(name);

    }

    /**
     * resume() is called after the thread is already running, which is harmless: it only sets the
     * flag and notifies, and the thread acts on it at its next wake-up.
     */
    public Cron(Runnable task,String name,String szMinute, String szHour, String szDayOfMonth, String szMonthOfYear, String szDayOfWeek,boolean resume ){

    	this(task,name,szMinute,szHour,szDayOfMonth,szMonthOfYear,szDayOfWeek);
    	if(resume)
            resume();

    }

   /**
    * Set the controling parameters of the cron job
    */
   public synchronized void set(String szMinute, String szHour, String szDayOfMonth, String szMonthOfYear, String szDayOfWeek)
   {
      setMinute( szMinute);
      setHour( szHour);
      setDayOfMonth( szDayOfMonth);
      setMonthOfYear( szMonthOfYear);
      setDayOfWeek( szDayOfWeek);
   }

   /**
    * Set the controling parameters of the cron job
    */
   public synchronized void setMinute(String szMinute)
   {
      m_szMinute = szMinute;
   }

   /**
    * Set the controling parameters of the cron job
    */
   public synchronized void setHour(String szHour)
   {
      m_szHour = szHour;
   }

   /**
    * Set the controling parameters of the cron job
    */
   public synchronized void setDayOfMonth(String szDayOfMonth)
   {
      m_szDayOfMonth = szDayOfMonth;
   }

   /**
    * Set the controling parameters of the cron job
    */
   public synchronized void setMonthOfYear(String szMonthOfYear)
   {
      m_szMonthOfYear = szMonthOfYear;
   }

   /**
    * Set the controling parameters of the cron job
    */
   public synchronized void setDayOfWeek(String szDayOfWeek)
   {
      m_szDayOfWeek = szDayOfWeek;
   }

   /**
    * Get the controling parameters of the cron job
    */
   public synchronized String getMinute()
   {
      return m_szMinute;
   }

   /**
    * Get the controling parameters of the cron job
    */
   public synchronized String getHour()
   {
      return m_szHour;
   }

   /**
    * Get the controling parameters of the cron job
    */
   public synchronized String getDayOfMonth()
   {
      return m_szDayOfMonth;
   }

   /**
    * Get the controling parameters of the cron job
    */
   public synchronized String getMonthOfYear()
   {
      return m_szMonthOfYear;
   }

   /**
    * Get the controling parameters of the cron job
    */
   public synchronized String getDayOfWeek()
   {
      return m_szDayOfWeek;
   }

   public synchronized String getName()
   {
      return m_szName;
   }

   public synchronized boolean isRunning()
   {
      return m_bRunningStatus;
   }

   /**
    * Access the thread this cron is running in.
    */
   Thread getThread()
   {
     return thread;
   }

   /**
    * Must hold the monitor for notify(), which would otherwise throw IllegalMonitorStateException;
    * in this class only run() waits on this monitor.
    */
   synchronized void resume()
   {
      m_bRunningStatus = true;
      notify(); // wake the thread if it is waiting so it sees the new running status
   }

   /**
    * Takes effect when the thread next wakes and reaches the flag test, so a pass that has already
    * passed check() still runs its task.
    */
   void pause()
   {
      m_bRunningStatus = false;
      // Don't need to wake up thread if it is paused.
   }

   /**
    * A thread sleeping or waiting gets InterruptedException and leaves run() through its catch; a
    * thread busy elsewhere finds the flag at the next Thread.interrupted() test and returns.
    */
   synchronized void interruptThread()
   {
      thread.interrupt();
   }

   /**
    * The task runs on the caller's thread while this monitor is held, so set, the getters and the
    * cron thread's own check block until it finishes.
    */
   synchronized void runNow()
   {
      logger.info(encodedStrings[6]+ m_szName + encodedStrings[7] + new Date());
      runBatchJob();
   }

   public void run()
   {
     // Only the cron's own thread may run this
     if (Thread.currentThread() != thread)
     {
         throw new RuntimeException(encodedStrings[4]);
     }

     try
     {
         while (true)
         {
    		 // Read again on every pass, so a changed minute field also changes the next sleep
    		 // length.
    		 long sleepTime = getSleepTime();

             Thread.sleep(sleepTime);

             boolean returnBool= false;

             synchronized (this)
             {
                 Thread myThread = thread;

                 // Thread.interrupted() clears the flag; it catches interrupts that arrive while
                 // the thread is not sleeping or waiting, for example during a job.
                 if (Thread.interrupted())   // See if we have been stopped
                 {
                    // Logging is wrapped so that a failing logger still leaves a message on
                    // standard output before the thread ends.
                    try
                    {
                       logger.info(encodedStrings[2] + m_szName + encodedStrings[1]);
                    }
                    catch (Throwable n)
                    {
                        System.out.println(encodedStrings[2] + m_szName + encodedStrings[1]);
                    }
                    return;
                 }
                 // Woken by resume()'s notify; an interrupt during the wait throws
                 // InterruptedException and ends the loop.
                 if (!m_bRunningStatus)  // Wait while not running
                    wait();              // Woken up when the status changes to running

                 // check() runs under the monitor so it reads the five fields together, never
                 // halfway through a set() call.
                 returnBool = check(); 
             }

             if (returnBool)
             {
                // The job runs after the monitor is released, so set, resume and the getters do
                // not block for its duration.
                runBatchJob();
             }
         }
       }
       catch (InterruptedException e)
       {
           try
           {
             logger.safeError(encodedStrings[2] + m_szName + encodedStrings[5], this, e);
           }
           catch ( Throwable m)
           {
               System.out.println(encodedStrings[2] + m_szName + encodedStrings[5]);
           }
       }
       finally
       {
           // Runs on every exit, including the return after an interrupt and an escaping Error.
           try
           {
               logger.info(encodedStrings[2] + m_szName + encodedStrings[3]);
           }
           catch (Throwable o)
           {
               System.out.println(encodedStrings[2] + m_szName + encodedStrings[3]);
           }
       }
   }


   @Override
   public String toString()
   {
     return m_szName;
   }
    /**
     * Copies the string into a char array; a one-character string first has its character XOR-ed
     * with 78, on top of the per-index key that xorDecode applies later.
     */
    private static char[] toXorChars(String s){
    char[] ca = s.toCharArray();
        if (ca.length == 1)
    {
    ca[0] ^= 78;
    }
    return ca;
    }
    /**
     * XORs each character in place with a key picked by index mod 5 (94, 39, 124, 111, 78), then
     * interns the result so equal strings share one instance.
     */
    private static String xorDecode(char[] ca) {
    for (int i = 0; i < ca.length; ++i)
    {
    int ek = (i % 5);
            switch (ek) {
    case 0:
    ca[i] = (char)(ca[i] ^ 94);
            break;
    case 1:
    ca[i] = (char)(ca[i] ^ 39);
            break;
    case 2:
    ca[i] = (char)(ca[i] ^ 124);
            break;
    case 3:
    ca[i] = (char)(ca[i] ^ 111);
            break;
            default:
    ca[i] = (char)(ca[i] ^ 78);
    }
    }
    return new String(ca).intern();
    }
    }
