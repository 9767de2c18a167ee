/*
 * Takes one snapshot of connection-pool usage, active thread count and JVM memory each time run is
 * called, puts the six values into LogContext under keys from the constants table and then writes
 * one info entry through a shared logger. The logger and the top thread group are resolved once
 * when the class loads, so every run counts threads from the same root group and its subgroups.
 */
package alrarix.util.cron;

import alrarix.common.util.JDBCConnectionPool;
import alrarix.util.logging.LogContext;
import alrarix.util.logging.Logger;
import alrarix.util.logging.LoggerFactory;

public class SystemMonitor implements Runnable {
  /**
   * Obtained at class load under a name built by unscrambleToString.
   */
  public static Logger logger = null;
  public static ThreadGroup rootThreadGroup;

  static {
    logger = LoggerFactory.getLogger(unscrambleToString(toScrambledChars("")));
    rootThreadGroup = getRootThreadGroup( Thread.currentThread().getThreadGroup() );
  }

  /**
   * args is ignored; the constructor keeps no state.
   */
  public SystemMonitor(String[] args) {
  }

  /**
   * Climbs getParent until it returns null and returns the last group reached; for a chain A → B →
   * C with C having no parent, passing A returns C.
   */
  public static ThreadGroup getRootThreadGroup( ThreadGroup threadGroup ) {
    ThreadGroup parent = threadGroup;

    while ( (parent = threadGroup.getParent()) != null )
      threadGroup = parent;

    return threadGroup;
  }

  public void run() {
    // Each value is read by a separate call, so the used and idle counts may come from different
    // moments of the pool.
    int usedObj = JDBCConnectionPool.getInstance().getUsedObjNumInPool(),
        idleObj = JDBCConnectionPool.getInstance().getUnusedObjNumInPool(),
        activeThreads = rootThreadGroup.activeCount();

    LogContext.put(constants[4], new Integer(usedObj));
    LogContext.put(constants[2], new Integer(idleObj));
    LogContext.put(constants[1], new Integer(activeThreads));
    // The memory figures are bytes as Runtime reports them; maxMemory is Long.MAX_VALUE when the
    // JVM has no limit.
    LogContext.put(constants[5], new Long(Runtime.getRuntime().totalMemory()));
    LogContext.put(constants[0], new Long(Runtime.getRuntime().freeMemory()));
    LogContext.put(constants[3], new Long(Runtime.getRuntime().maxMemory()));

    logger.info("");
  }

  private static final String[] constants = {
      unscrambleToString(toScrambledChars("")),
      unscrambleToString(toScrambledChars("")),
      unscrambleToString(toScrambledChars("")),
      unscrambleToString(toScrambledChars("")),
      unscrambleToString(toScrambledChars("")),
      unscrambleToString(toScrambledChars(""))
  };

  private static char[] toScrambledChars(String data) {
    char chars[] = data.toCharArray();

    // Only a one-char input is changed here, with 0x50.
    if (chars.length == 1) {
      chars[0] ^= 0x50;
    }

    return chars;
  }

  /**
   * XORs each char in place with a key cycling by position: 0x51, 0x7e, 0x7e, 0x29, 0x50, then
   * again from 0x51 at position 5.
   */
  private static String unscrambleToString(char data[]) {
    int i = 0, length = data.length;

    for (; i < length; i++) {
      int key = 0;
      switch (i % 5) {
        case 0:
          key = 0x51;
          break;
        case 1:
          key = 0x7e;
          break;
        case 2:
          key = 0x7e;
          break;
        case 3:
          key = 0x29;
          break;
        default:
          key = 0x50;
      }
      data[i] ^= key;
    }
    return new String(data).intern();
  }
}
