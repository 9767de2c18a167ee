package alrarix.storage.massstorage.hitachi;

/**
 * Holds statistics about data transfers to a mass storage device. The mass storage 
 * implementation updates the values in this class as transfers proceed.
 * <p>
 * The class supports "marks" that are set before and after a data transfer. At the 
 * end of the transfer, statistics are updated. The elapsed time between the before 
 * and after marks is added to a running total, and the number of bytes transferred 
 * is added to the byte count. The throughput is computed from these totals. In order 
 * to measure elapsed time, the <code>System.currentTimeMillis()</code> method is 
 * consulted when the start mark is set and at the end.
 *
 */
public class TransferStats {
	// --------------------------------------------------------------------
	//  Constants
	// --------------------------------------------------------------------
	// Property fields.
	private static final String tag = decode(decodeChars(""));

	// --------------------------------------------------------------------
	//  Data Members
	// --------------------------------------------------------------------
	// Transaction counts.
	private int		starts			= 0;
	private int		completions		= 0;
	private int		failures		= 0;
	
	// Transfer statistics.
	private	long	bytes			= 0;
	private long	startTime		= 0;
	private long	totalTime		= 0;

	// --------------------------------------------------------------------
	//  Construction methods
	// --------------------------------------------------------------------
	/**
	 * This constructor instantiates the class and clears all data values.
	 *
	 */
	public TransferStats() {
		// Clear all data values.
		reset();
	}
	
	// --------------------------------------------------------------------
	//  Class methods
	// --------------------------------------------------------------------
	/**
	 * This method clears the data values in the class. It is called by the constructor.
	 * It might be useful if you need to reset the stats for a particular use 
	 * case and are not creating a new instance.
	 *
	 */
	public void reset() {
		// Transaction counts.
		starts		= 0;
		completions	= 0;
		failures	= 0;
		
		// Transfer statistics.
		bytes		= 0;
		startTime	= 0;
		totalTime	= 0;		
	}
	
	/**
	 * Call this method just before the data transfer begins. It will remember the start
	 * time and increment the starts counter. 
	 */
	public void markStart() {
		// Record the time for measuring.
		startTime = System.currentTimeMillis();
		// Log the fact that we started a transaction.
		starts++;
	}
		
	/**
	 * Marks the end of a data transfer and adds the number of bytes to the global
	 * byte count. It will also add the elapsed time to the running total time taken for
	 * all transactions.
	 * @param value number of bytes transferred
	 */
	public void markEnd(long value) {
		// Update our completion count.
		completions++;
		// Update the number of bytes transferred.
		bytes += value;
		// Add the elapsed time to the total.
		totalTime += (System.currentTimeMillis() - startTime);
	}
	
	/** 
	 * Call this method when a data transfer does not proceed because 
	 * of an error. Updates the number of failures for later analysis.
	 * 
	 */
	public void markFailure() {
		// Update the failures count.
		failures++;
	}

	/**
	 * Returns the total number of milliseconds recorded for transfer operations. This value 
	 * could be used to determine the transfer rate.
	 * 
	 * @return long total milliseconds taken for all transfers
	 */
	public long getTotalTime() {
		return totalTime;
	}

	/**
	 * Returns the total time for monitored transfer operations in seconds.
	 * 0 if no recorded transfer time, at least 1 otherwise.
	 * 
	 * @return float total number of seconds taken
	 */
	public float getTotalSeconds() {
		float totalSeconds = 0f;
		if (totalTime==0) {
			totalSeconds = 0f;
		} else if (totalTime < 1000) {
			// Don't return zero.
			totalSeconds = 1;
		} else {
			totalSeconds = totalTime / 1000f;
		}
		return totalSeconds;
	}
	
	/**
	 * Returns the number of data bytes transferred by the device.
	 *
	 * @return long value for the bytes transferred.
	 */
	public long getBytes() {
		return bytes;
	}
	
	/**
	 * Returns the average number of bytes per transfer.
	 *
	 * @return the float value for average bytes/completion. 
	 */
	public float getAverageBytes() {
		float average;
		if (bytes!=0 && completions!=0) {
			average = (float)bytes / (float)completions;
		} else {
			average = 0f;
		}
		return average;
	}
	
	/**
	 * Returns the data transfer throughput in bytes/second based on the recorded
	 * values.
	 *
	 * @return the float value for bytes/second. 
	 */
	public float getThroughput() {
		float throughput;
		if (bytes == 0) {
			throughput = 0f;
		} else {
			float denom = ((float)totalTime < 1000f) ? 1f : (float)totalTime / 1000f;
			throughput = (float)bytes / denom;
		}
		return throughput;
	}
	
	/**
	 * Returns the count of data transfers initiated with respect to the monitored device.
	 * An error in connecting or communicating with the device could cause the number of 
	 * starts to be larger than the number of successful completions and failures.
	 *
	 * @return int value for the number of starts 
	 */
	public int getStarts() {
		return starts;
	}
	
	/**
	 * Returns the count of successful data transfers to the device. 
	 *
	 * @return int value for the number of completions.
	 */
	public int getCompletions() {
		return completions;
	}
	
	/**
	 * Returns the count of failed data transfer attempts to the device. 
	 *
	 * @return int value for the count of data transfer failures. 
	 */
	public int getFailures()
	{
		return failures;
	}
	
	/**
	 * Returns the string identifying this kind of statistics.
	 * 
	 * @return String tag of these statistics
	 */
	public static String getTag() {
		return tag;
	}

	// --------------------------------------------------------------------
	//  Formatting methods
	// --------------------------------------------------------------------
	
	/**
	 * Returns all of the current statistics in one string, with a delimiter
	 * between fields.
	 */
	public String toString() {
		// Delimiter between the fields.
		final String del = "";

		StringBuffer buf = new StringBuffer();

		buf.append(formatFloat(getAverageBytes(), 0)).append(del);
		buf.append(getStarts()).append(del);
		buf.append(getCompletions()).append(del);
		buf.append(getFailures()).append(del);
		buf.append(formatFloat(getTotalSeconds(), 1)).append(del);
		buf.append(getBytes()).append(del);
		buf.append(formatFloat(getThroughput(), 1)); 
				
		return buf.toString();		
	}
	
	/**
	 * This method is used by the toString method to format floating point values.
	 * @param value value to format
	 * @param places number of decimal places to keep
	 * @return String containing the formatted value
	 */
	public static final String formatFloat(float value, int places) {
		String str = String.valueOf(value);
		int pos = str.indexOf("");
		int len = str.length();
		if (places > 0) places++;
		if ((pos + places) < len) {
			str = str.substring(0, pos + places);
		}
		return str;
	}
	
	
	/* Prepares an encoded string for the decode method. */
	private static char[] decodeChars(String s1) {
		char[] array1 = s1.toCharArray();
		int len = array1.length;
		int key = 116;
		if (len == 1) array1[0] ^= key;
		return array1;
	}
	
	/* Method to decode the input character array. */
	private static String decode(char[] array1) {
		int np;
		int o8;
		int ckey;
		o8 = array1.length;
		for (np = 0; o8 > np; np++) {
			switch (np % 5) {
			case 0:
					ckey = 0x28;
					break;
			case 1:
					ckey = 0x02;
					break;
			case 2:
					ckey = 0x12;
					break;
			case 3:
					ckey = 0x55;
					break;
			default:
					ckey = 0x74;
			}
			array1[np] ^= ckey;
		}
		return new String(array1).intern();
	}
	
}
