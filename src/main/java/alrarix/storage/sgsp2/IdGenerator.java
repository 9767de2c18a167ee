/*
 * Hands out numeric IDs from process-wide static state (base, a per-base counter, mode and limit),
 * which is kept in a small state file. loadState must run first: it opens or creates the file,
 * reads the four values back and creates the session directory. Each nextId call advances the
 * counter, rolls the base over when the limit is reached or the day changes, builds the ID from
 * mode, base and counter, and rewrites base and counter at the start of the file. The accessors,
 * loadState, nextId and createSessionDirectory are synchronized on the class, so this shared state
 * changes under one lock.
 */
package alrarix.storage.sgsp2;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class
IdGenerator
{
    private long	lastCount = 0;
    private long	lastBase = 0;
    private int		slot = 1;

    public
    IdGenerator(int slot)
    {
	this.slot = slot;
    }

    static public final int	MODE_ONE = 1;
    static public final int	MODE_TWO = 2;
    static public final int	MODE_THREE = 3;
    static public final int	MODE_FIVE = 5;

    /**
     * Starting value only; loadState replaces it with the mode stored in the state file.
     */
    static private int		mode = MODE_TWO;
    /**
     * Counter rollover threshold for modes two and five; loadState overwrites it with the stored
     * limit, so this property matters only when the state file is first created.
     */
    static private int		limit = Integer.getInteger(decodeString(toXorChars("")), 1000);

    static private SimpleDateFormat	dayFormat = new SimpleDateFormat(decodeString(toXorChars("")));
    static private SimpleDateFormat	timeFormat = new SimpleDateFormat(decodeString(toXorChars("")));

    /**
     * Both stay at -1 until loadState reads the stored values.
     */
    static private long		base = -1;
    static private long		counter = -1;

    static private String		sessionDir = null;
    static private String		pendingDir = null;
    static private RandomAccessFile	stateFile = null;

    static private String	baseDir = System.getProperty(decodeString(toXorChars("")),
								decodeString(toXorChars("")));
    /**
     * Added after the mode-two ID is multiplied by 100; a value from 0 to 99 fills the two low
     * decimal digits.
     */
    static private int		suffix = Integer.getInteger(decodeString(toXorChars("")), 0);

public static long
reserveIds(int count)
{
	return 0;
}

static public synchronized long
getBase()
{
	return base;
}

static public synchronized long
getCounter()
{
	return counter;
}

static public synchronized int
getMode()
{
	return mode;
}

static public synchronized int
getLimit()
{
	return limit;
}

/**
 * Names the directory baseDir plus a number with the mode in its leading digit and the base below
 * it: mode two with base 1 gives 20000000000001. Mode one returns without creating anything, an
 * existing directory is reused, and a failed mkdir throws.
 */
static public synchronized void
createSessionDirectory() throws SGException
{
	//
	// XXX: SYNCHRONIZED.
	//
	String	tmp = new String("");

	if (mode == MODE_THREE)
		tmp = String.valueOf(mode*100000000L + base);
	else if (mode == MODE_TWO)
		tmp = String.valueOf(mode*10000000000000L + base);
	else if (mode == MODE_FIVE)
		tmp = String.valueOf(mode*1000000000000000L + base);
	else if (mode == MODE_ONE)
		return;

	File	dir = new File(baseDir + tmp);

	if ((dir.exists() && dir.isDirectory()) || dir.mkdir())
	{
		sessionDir = dir.getPath();
		tmp = null;
	}
	else
		throw new SGException(SGMsgID.getMsg(SGMsgID.CANT_CREATE_DIRECTORY));
}

/**
 * Needs loadState first; a newly created file stores counter -1, so the first call produces
 * counter 0.
 */
static public synchronized long
nextId() throws SGException
{
    //
    // XXX: SYNCHRONIZED.
    //

    long   id = 0;

    if(mode == MODE_ONE)
	throw new SGException(SGMsgID.getMsg(SGMsgID.CANT_USE_DW1X));

    counter++;

    // Base here is the current day parsed as a number; when it differs from the stored base, the
    // counter restarts at 0 and a new session directory is made.
    if (mode == MODE_THREE)
    {
	long	tmp = Long.parseLong(dayFormat.format(new Date()));

	if (tmp != base)
	{
	    base = tmp;
	    counter = 0;
	    createSessionDirectory();
	}

	id = mode*1000000000000000000L + base*10000000000L + counter;
    }
    else if(mode == MODE_TWO)
    {
	// With the default limit of 1000 the counter runs from 0 to 999, so it fits in the three
	// digits below base*1000.
	if (counter >= limit)
	{
	    base++;
	    counter = 0;
	    createSessionDirectory();
	}

	id = mode*10000000000000000L + base*1000L + counter;

	// Example: base 1 and counter 5 give 20000000000001005, which becomes 2000000000000100500
	// before the suffix is added.
	id *=100L;

	id +=suffix;
    }
    else if(mode == MODE_FIVE)
    {
      if (counter >= limit)
	{
	    base++;
	    counter = 0;
	    createSessionDirectory();
	}

	id=(mode*1000000000000000000L)+(base*1000L)+counter;
       
    }
       try
    {
	// Runs after every mode branch, so a rollover is stored together with its reset counter; only
	// the first 16 bytes are rewritten, and mode and limit keep the values written at creation.
	if (stateFile != null)
	{
	    stateFile.seek(0);
	    stateFile.writeLong(base);
	    stateFile.writeLong(counter);
	}
    }
    catch(IOException e)
    {
	throw new SGException(SGMsgID.getMsg(SGMsgID.CANT_WRITE_SEQUENCE_NUMBER));
    }

    return id;
}

/**
 * Only the first call opens the file; later calls skip the load but still print the message. A new
 * file gets a base chosen by mode, counter -1, mode and limit, then a seek back to 0, so new and
 * existing files share the same read below.
 */
static public synchronized void
loadState() throws SGException
{
    boolean initFlag;

    try
    {
	if (stateFile == null)
	{
	    initFlag = true;

	    // Existence is checked before opening because opening the file may create it.
	    if ((new File(baseDir + strings[0] + File.separator + strings[3])).exists())
		initFlag = false;

	    stateFile = new RandomAccessFile(baseDir + strings[0] + File.separator + strings[3],
					     strings[2]);
	    stateFile.seek(0);

	    if (initFlag)
	    {
		mode = Integer.getInteger(strings[1], MODE_TWO).intValue();

		if (mode == MODE_THREE)
		    base = Long.parseLong(dayFormat.format(new Date()));
		else if(mode == MODE_TWO)
		    base = 1;
		else if(mode == MODE_FIVE)
			base = 1; 
		else if(mode == MODE_ONE)
		    base = Long.parseLong(timeFormat.format(new Date()));

		stateFile.writeLong(base);
		stateFile.writeLong(-1);
		stateFile.writeInt(mode);
		stateFile.writeInt(limit);
		stateFile.seek(0);
	    }

	    // Layout: long base at offset 0, long counter at 8, int mode at 16, int limit at 20.
	    base = stateFile.readLong();
	    counter = stateFile.readLong();
	    mode = stateFile.readInt();
	    limit = stateFile.readInt();

	    createSessionDirectory();
	}
    }
    catch(IOException e)
    {
	e.printStackTrace();
	throw new SGException(SGMsgID.getMsg(SGMsgID.CANT_LOAD_SEQUENCE_NUMBER));
    }

    System.out.println(strings[4]);
}
	private static void
	stringsInit()
	{
		strings[0] = IdGenerator.decodeString(toXorChars(""));
		strings[1] = IdGenerator.decodeString(toXorChars(""));
		strings[2] = IdGenerator.decodeString(toXorChars(""));
		strings[3] = IdGenerator.decodeString(toXorChars(""));
		strings[4] = IdGenerator.decodeString(toXorChars(""));
	}

/**
 * Must stay declared before the static block below: static initializers run in source order, and
 * stringsInit fills this array.
 */
private static final String[]	strings = new String[5];
	static 
	{
		stringsInit();
	}
	
	private static char[]
	toXorChars(String str)
	{
		char[]	data = str.toCharArray();

		// A one-character input gets this extra xor before the position-based xor in decodeString.
		if (data.length == 1)
			data[0] ^=0x17;

		return data;
	}
	
	private static String
	decodeString(char[] data)
	{
		for (int i = 0, length = data.length; i < length; i++)
		{
			int	key;

			// xor key cycles over five positions
			switch (i % 5)
			{
			case 0:
				key = 81;
				break;
			case 1:
				key = 85;
				break;
			case 2:
				key = 68;
				break;
			case 3:
				key = 23;
				break;
			default:
				key = 23;
				break;
			}

			data[i] ^= key;
		}
		// The array passed in is modified in place; the resulting String is interned.
		return new String(data).intern();
	}
}
