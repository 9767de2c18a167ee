/*
 * Keeps one process-wide registry of named Cron jobs, built from a properties file whose path
 * comes from a system property. Loading reads a list of cron names, then for each name a line of
 * five schedule fields, a class name and parameters. The class is created by reflection through
 * its String[] constructor and wrapped in a scheduled, already resumed Cron. Lookup, start, stop,
 * terminate and execute all lock the crons map and find jobs by name. Reloading first interrupts
 * every existing cron thread, including stray ones found by thread-name prefix, then builds the
 * set anew.
 */
package alrarix.common.util;

import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

public class CronManager
{
	/**
	 * Raw map from cron name to Cron; every access happens inside synchronized(crons), so it also
	 * serves as the manager's lock.
	 */
	private HashMap crons;
	private String rootName;
	private File configFile;
	/**
	 * Built once at class initialization by xorDecode; used by index for messages, property names
	 * and a class-name suffix.
	 */
	private static final String[] encodedStrings = {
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

	private static String propertiesKey = xorDecode(toXorChars(""));

	private static Logger logger = LoggerFactory.getLogger(xorDecode(toXorChars("")));

	/**
	 * Root of the group of the thread that initialises the class; terminateAll scans it to reach
	 * cron threads the map no longer holds.
	 */
	private static ThreadGroup threadGroup = rootGroup(Thread.currentThread().getThreadGroup());

	/**
	 * Declared after logger and threadGroup because static initializers run top to bottom and the
	 * constructor already logs.
	 */
	private static CronManager instance = new CronManager();
	/**
	 * Return the instance of manager.
	 */
	public static CronManager getInstance()
	{
		return instance;
	}
	public static Logger getLogger()
	{
		return logger;
	}

	/**
	 * loadConfig failures are only logged, so getInstance still returns a manager, possibly
	 * holding no crons.
	 */
	private CronManager()
	{
		this.crons = new HashMap();

		// Load the crons from the configuration

		try
		{
			loadConfig();
		}
		catch (Exception e)
		{
			logger.error(this, e);
		}
	}

	/**
	 * Crons already running are replaced only when the file and its list key are found; otherwise
	 * loadConfig returns early and the current set stays.
	 */
	public void reload() throws IOException {
	    loadConfig();
    }

    /**
     * Returns an array of cron names.
     */
    public String[] list() {
        // Null rather than an empty array when no cron is registered; the order of names follows
        // the HashMap and is unspecified.
        String[] result = null;
        synchronized(crons) {
            int size = crons.size();

            if(size>0) {
                result = new String[size];
                crons.keySet().toArray(result);
            }
        }
        return  result;
    }

    /**
     * An unknown name throws RuntimeException from findCron instead of returning null.
     */
    public Cron getCron(String name) {
        synchronized(crons) {
            return findCron(name);
        }
    }

    public Cron[] getAllCrons() {
		Collection<Cron> c = new ArrayList();

	        synchronized(crons) {
				return (Cron[]) Utils.toArray(crons.values());
	        }


    }


    /**
     * Updates cron parameters. Note: it behaves differently comparing to first load method.
     * Cron name should already exists. You cannot change cron's runnable class. Only cron's conditions can be changed.
     */
    public void setCron(Cron cronParameters) {
        // Only the five schedule strings are copied, and the target cron applies them at its next
        // check; an unregistered name makes cron null and the call throws NullPointerException.
        synchronized(crons) {
            Cron cron = (Cron)crons.get(cronParameters.getName());
            cron.set( cronParameters.getMinute(),
                      cronParameters.getHour(),
                      cronParameters.getDayOfMonth(),
                      cronParameters.getMonthOfYear(),
                      cronParameters.getDayOfWeek());
        }
    }

    /**
     * Unknown names throw; a known cron runs at its next matching check, not at once.
     */
    public void start(String name) {
        synchronized(crons) {
            Cron cron = findCron(name);
            cron.resume();
        }
    }

    /**
     * The cron stays registered and its thread alive; it stops at its next wake-up.
     */
    public void stop(String name) {
        synchronized(crons) {
            Cron cron=findCron(name);

            cron.pause();
        }
    }

    /**
     * The entry is removed before the interrupt, so the name is free at once while the old thread
     * finishes on its own.
     */
    public void terminate(String name) {
        synchronized(crons) {
            Cron cron=(Cron) crons.remove(name);

            if(cron==null) {
                throw new RuntimeException(encodedStrings[7]+name+encodedStrings[6]);
            }
            cron.interruptThread();
        }
    }

    /**
     * A later put under an existing name drops the earlier Cron from the map while its thread
     * keeps running; the second, name-prefix pass over the root thread group reaches such threads
     * too.
     */
    public void terminateAll() {

        synchronized(crons) {
			Thread[] threads = null;
            int i;
            for (Iterator iterator = crons.values().iterator(); iterator.hasNext();)
            {
                Cron cron = (Cron) iterator.next();
                cron.interruptThread();
            }
            crons.clear();

            // Also interrupt any remaining cron threads in the root thread group

            threads = new Thread[threadGroup.activeCount()];
            int enumResult = threadGroup.enumerate(threads, true);
			String szThreadName = null;
			for (i = 0; i < threads.length; ++i)
            {
                // enumerate may fill fewer slots than the array holds, leaving nulls at the end.
                if (threads[i] != null)
                {
                    szThreadName = threads[i].getName();
                    if (szThreadName != null && szThreadName.startsWith(Cron.THREAD_NAME_PREFIX))
                    {
                        System.out.println(encodedStrings[22]+i+encodedStrings[21]+szThreadName+encodedStrings[20]);
                        threads[i].interrupt();
                    }
                }
            }
        }
    }

    /**
     * The job runs on the caller's thread while both the map lock and the cron's monitor are held,
     * so every other manager call waits until it ends.
     */
    public void execute(String name) {
        synchronized(crons) {
            Cron cron=findCron(name);
            cron.runNow();
        }
    }

    private void loadConfig() throws IOException {
        // Without this system property nothing is loaded and the existing crons are left running.
        String configFileProperty = System.getProperty(encodedStrings[4]);

        if(configFileProperty==null) {
            logger.error(encodedStrings[18]);
            return;
        }

        Properties p;
        p=IOUtils.loadProperties(configFileProperty,false,encodedStrings[15],true);

        // This entry lists the cron names; if it is absent the method returns without touching the
        // current crons.
        String value = p.getProperty(propertiesKey,null);
        if(value==null) {
            logger.info(encodedStrings[19]);
            return;
        }

        logger.info(encodedStrings[14]+new Date()+encodedStrings[17]+encodedStrings[12]);

        // Splits on spaces only, and runs of spaces count as one separator; tabs do not separate
        // names.
        StringTokenizer stringTokenizer= new StringTokenizer(value, " ",false);
        int tCount = stringTokenizer.countTokens();

        synchronized(crons) {
            // Shut down old crons
            terminateAll();

            for(int i=0;i<tCount;i++) {
                String cronName = stringTokenizer.nextToken();
                // Each cron is scheduled and resumed at once; the progress line below is logged
                // even when loadCron rejected the entry.
                loadCron(p, cronName,true,true);

                logger.info(encodedStrings[16]+ (i + 1) + encodedStrings[13] + cronName);
                System.out.println(encodedStrings[16]+ (i + 1) + encodedStrings[13] + cronName);
            }
        }
    }

    /**
     * A cron line reads "minute hour dayOfMonth monthOfYear dayOfWeek className p1 p2 …"; eight
     * tokens, for example, give two parameters. Because StringTokenizer never returns empty
     * tokens, a config line cannot produce the empty-string wildcard that Cron.check accepts.
     */
    private void loadCron(Properties properties, String cronName,boolean getResume,boolean fromConfigText) {


        String cronConfigValue = properties.getProperty(cronName, null);

        if(cronConfigValue==null) {
            logger.error(encodedStrings[11]+cronName);
            return;
        }

        StringTokenizer stringTokenizer = new StringTokenizer(cronConfigValue, " ",false);

        int tCount = stringTokenizer.countTokens();

        // Lines with fewer than six tokens are logged and skipped, leaving other crons unaffected.
        if(tCount < 6) {
            logger.error(encodedStrings[8]+ cronConfigValue);
            return;
        }

        String minutes =stringTokenizer.nextToken();
        String hours = stringTokenizer.nextToken();
        String dayOfMonth = stringTokenizer.nextToken();
        String monthOfYear = stringTokenizer.nextToken();
        String dayOfWeek = stringTokenizer.nextToken();
        String className = stringTokenizer.nextToken();


        // Parameters are param1 param2 param3 .... So 6 tokens already retreived
        int parametersCount = tCount-6;

        // With exactly six tokens this is an empty array, not null.
        String[] params = new String[parametersCount];


        for(int i = 0;i<parametersCount;i++) {
            params[i] = stringTokenizer.nextToken();
        }

        try {
            Class clazz = Class.forName(className);

            Class[] argTypes = new Class[]{String[].class}; // Constructor takes the parameter array.
            // getConstructor finds only a public constructor taking String[]; a missing one, or a
            // class that is not Runnable, lands in the catch below and is logged.
            Constructor constructor = clazz.getConstructor(argTypes);

            // The array is wrapped in an Object[] so newInstance passes it as the one constructor
            // argument instead of spreading it as separate arguments.
            Object[] argValues = new Object[] { params };

            if(fromConfigText) {
                crons.put(cronName, new Cron((Runnable) constructor.newInstance(argValues), cronName, minutes,hours, dayOfMonth, monthOfYear, dayOfWeek, getResume));
            }
            else { // Cron without schedule, not started
                // fromConfigText is false here, so the cron gets no schedule and no thread; it can
                // run only through execute().
                crons.put(cronName, new Cron((Runnable) constructor.newInstance(argValues), cronName,fromConfigText));
            }

            // For classes whose name ends with encodedStrings[10], each parameter is itself a cron
            // name, loaded unscheduled. The entry is put into the map before this recursion, so a
            // cycle back to a loaded name stops at containsCron.
            if(className.endsWith(encodedStrings[10])) {
                for(int i=0;params!=null&& i<params.length;i++) {
                    if(!containsCron(params[i])) {
                        loadCron(properties,params[i],false,false);
                    }
                }
            }
        } catch (Throwable x) {
            logger.error(encodedStrings[9] + cronName, x);
            x.printStackTrace();
        }
    }

    /**
     * Callers must already hold the crons lock; unknown names throw rather than return null.
     */
    private Cron findCron(String name) {
        Cron cron=(Cron) crons.get(name);

        if(cron==null) {
            throw new RuntimeException(encodedStrings[7]+name+encodedStrings[6]);
        }

        return cron;
    }

    private boolean containsCron(String name) {
        return crons.containsKey(name);
    }

    /**
     * Return root thread group.
     */
    private static ThreadGroup rootGroup(ThreadGroup tg)
    {
        // Follows getParent() until it returns null, which marks the top group.
        ThreadGroup r = tg;
        ThreadGroup p = null;

        while ((p = r.getParent()) != null)
        {
            r = p;
        }
        return r;
    }
    public static void main(String args[]) throws IOException
    {
        // Class initialization built the singleton before this line runs, so that instance never
        // saw this property unless it was set at launch; cm is a separate manager loaded from it.
        System.getProperties().setProperty(encodedStrings[4], encodedStrings[2]);
        CronManager cm = new CronManager();

        String result[]=cm.list();

        for(int i=0;i<result.length;i++) {
            System.out.println(result[i]);
        }

        try
        {
            Thread.sleep(2000);

            System.out.println(encodedStrings[1]);
            // Resumes the named cron, lets it run for about 64 seconds, pauses it for 8, then
            // reloads, which interrupts every cron thread in the root group.
            cm.start(encodedStrings[0]);
            Thread.sleep(1000*32);
            Thread.sleep(1000*32);
            System.out.println(encodedStrings[5]);
            cm.stop(encodedStrings[0]);
            Thread.sleep(1000*8);
            System.out.println(encodedStrings[3]);
            cm.reload();
        }
        catch (Exception e)
        {
            return;
        }
    }
    /**
     * A one-character string has its character XOR-ed with 30 in addition to the per-index key
     * used by xorDecode.
     */
    private static char[] toXorChars(String s)
{
    char[] ca = s.toCharArray();
    if (ca.length == 1)
    {
        ca[0] ^= 30;
    }
    return ca;
}

    /**
     * XORs each character in place with a key chosen by index mod 5 (118, 71, 44, 58, 30) and
     * interns the resulting string.
     */
    private static String xorDecode(char[] ca)
    {
        for (int i = 0; i < ca.length; ++i)
        {
            int ek = (i % 5);
            switch (ek) {
                case 0: ca[i] = (char)(ca[i] ^ 118); break;
                case 1: ca[i] = (char)(ca[i] ^ 71); break;
                case 2: ca[i] = (char)(ca[i] ^ 44); break;
                case 3: ca[i] = (char)(ca[i] ^ 58); break;
                default: ca[i] = (char)(ca[i] ^ 30);
            }
        }
        return new String(ca).intern();
    }
}
