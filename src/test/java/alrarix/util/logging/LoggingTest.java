/*
 * Exercises the logging package: a LoggerFactory Logger writes through a DailyFileAppender on the
 * log4j root logger into a file named by the date, with pruning of old dated files and rollOver to
 * the next day's file. Smaller tests cover check periods, RollingCalendar boundaries,
 * XPatternConverter padding and truncation, and DestinyLog serialization with LogUtils helpers.
 */
package alrarix.util.logging;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

public class LoggingTest {
	// LoggerFactoryImpl:29 reads System.getProperty(hidden key): the first call in the JVM throws, later ones answer
	static Logger logger(String name) {
		try {
			return LoggerFactory.getLogger(name);
		} catch (IllegalArgumentException hiddenKey) {
			// A second IllegalArgumentException is not caught and fails the test that asked for
			// the logger.
			return LoggerFactory.getLogger(name);
		}
	}

	// DATE_FORMAT_KEY is hidden (""), so the date is put before the File option: the folder goes in the DatePattern
	static DailyFileAppender appender(File dir, int leaveCount) {
		DailyFileAppender appender = new DailyFileAppender();
		appender.setLayout(new PatternLayout("%X{user} %m%n"));
		// With ".log" as the file and the folder inside the date pattern, the opened file is the
		// folder's app-<yyyy-MM-dd>.log, the same name read() rebuilds.
		appender.setFile(".log");
		appender.setDatePattern("'" + dir.getPath() + "/app-'yyyy-MM-dd");
		appender.setLeaveCount(leaveCount);
		// The dated file name is settled here, so every setter has to run first.
		appender.activateOptions();
		return appender;
	}

	static String read(File dir, Date day) throws IOException {
		return new String(Files.readAllBytes(new File(dir, "app-" + new SimpleDateFormat("yyyy-MM-dd").format(day) + ".log").toPath()));
	}

	@Test
	public void loggerWritesToDailyFileAndRollsOver() throws Exception {
		File dir = Files.createTempDirectory("daily").toFile();
		for (String old : new String[] {"app-2000-01-01.log", "app-2000-01-02.log", "other.txt"})
			new File(dir, old).createNewFile();
		Logger logger = logger("test.daily");
		DailyFileAppender appender = appender(dir, 2);
		org.apache.log4j.Logger.getRootLogger().addAppender(appender);
		try {
			LogContext.put("user", "u1");
			logger.info("first");
			// The argument's toString throws, yet the written line holds the anonymous class name,
			// so safeWarn falls back rather than failing the call.
			logger.safeWarn("closing ", new Object() { public String toString() { throw new IllegalStateException(); } });
			Date today = new Date();
			assertTrue(read(dir, today).startsWith("u1 first\nu1 closing alrarix.util.logging.LoggingTest$"));
			// only LeaveCount files of the pattern stay; others are left alone
			String[] names = dir.list();
			Arrays.sort(names);
			// With LeaveCount 2, opening today's file removes the oldest dated file,
			// app-2000-01-01.log, keeps app-2000-01-02.log and today's, and leaves other.txt
			// alone.
			assertEquals(Arrays.asList("app-2000-01-02.log", new File(appender.getFile()).getName(), "other.txt"), Arrays.asList(names));

			Date tomorrow = new Date(today.getTime() + 24 * 3600 * 1000L);
			// Moving the appender's clock one day ahead and calling rollOver switches files at
			// once instead of waiting for midnight.
			appender.now.setTime(tomorrow.getTime());
			appender.rollOver();
			logger.info("second");
			assertEquals("u1 second\n", read(dir, tomorrow));
			assertFalse(read(dir, today).contains("second"));
		} finally {
			// Detach before closing so no later log call reaches a closed appender.
			org.apache.log4j.Logger.getRootLogger().removeAppender(appender);
			appender.close();
			LogContext.remove("user");
		}
	}

	// a file name without a folder rolls over in the working folder
	@Test
	public void rollsOverWithoutFolder() throws Exception {
		DailyFileAppender appender = new DailyFileAppender();
		appender.setLayout(new PatternLayout("%m%n"));
		appender.setFile(".log");
		appender.setDatePattern("'daily-test-'yyyy-MM-dd");
		appender.setLeaveCount(1);
		appender.activateOptions();
		// Without a folder in the pattern the dated file lands in the working directory, so the
		// test deletes it itself.
		File log = new File(appender.getFile());
		try {
			appender.rollOver();
		} finally {
			appender.close();
			log.delete();
		}
	}

	@Test
	public void checkPeriodFollowsDatePattern() {
		DailyFileAppender appender = new DailyFileAppender();
		appender.setDatePattern("yyyy-MM-dd-HH");
		// A pattern ending in HH gives the hourly period, and yyyy-MM the monthly one.
		assertEquals(DailyFileAppender.TOP_OF_HOUR, appender.computeCheckPeriod());
		appender.setDatePattern("yyyy-MM");
		assertEquals(DailyFileAppender.TOP_OF_MONTH, appender.computeCheckPeriod());
		RollingCalendar rc = new RollingCalendar();
		rc.setType(DailyFileAppender.TOP_OF_DAY);
		// For a daily calendar the next check falls on the coming local midnight, at most one day
		// away.
		Date midnight = new Date(rc.getNextCheckMillis(new Date()));
		assertEquals("00:00:00.000", new SimpleDateFormat("HH:mm:ss.SSS").format(midnight));
		assertTrue(midnight.getTime() - System.currentTimeMillis() <= 24 * 3600 * 1000L);
		try {
			// A calendar with no type set refuses to compute a boundary.
			new RollingCalendar().getNextCheckMillis(new Date());
			fail("no period");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void patternConverterTruncatesAndPads() {
		XFormattingInfo info = new XFormattingInfo();
		// Worked through: "abcdef" (6 < min 7) is padded on the left to " abcdef"; "0123456789AB"
		// (12 > max 10) keeps its last ten, "23456789AB"; with leftAlign the padding moves right,
		// "abcdef ".
		info.min = 7;
		info.max = 10;
		XPatternConverter converter = new XPatternConverter(info) {
			protected String convert(LoggingEvent event) {
				return event.getRenderedMessage();
			}
		};
		org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger("x");
		StringBuffer sb = new StringBuffer();
		converter.format(sb, new LoggingEvent("x", log, null, "abcdef", null));
		converter.format(sb, new LoggingEvent("x", log, null, "0123456789AB", null));
		converter.leftAlign = true;
		converter.format(sb, new LoggingEvent("x", log, null, "abcdef", null));
		assertEquals(" abcdef23456789ABabcdef ", sb.toString());
	}

	@Test
	public void destinyLogAndObjectDumpForLogs() throws Exception {
		DestinyLog log = new DestinyLog();
		log.m_szAPIName = "getFile";
		log.m_nAPIET = 12;
		log.m_tsAPIStartTime = new Timestamp(1000L);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(log);
		DestinyLog read = (DestinyLog) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("getFile", read.m_szAPIName);
		assertEquals(12, read.m_nAPIET);
		assertEquals(new Timestamp(1000L), read.m_tsAPIStartTime);

		assertEquals("DestinyLog", LogUtils.getClassNameWithoutPackage(DestinyLog.class.getName()));
		// The 1 yields one tab, then come the value's class name without package and the value
		// itself.
		assertEquals("\tStringabc", LogUtils.toString(1, "abc"));
	}
}
