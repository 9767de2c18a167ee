package alrarix.common.util;

import static org.junit.Assert.*;

import alrarix.util.logging.LoggerFactory;

import org.junit.Test;

public class CronTest {

    // a cron started before its schedule is set waits; its thread does not die
    @Test
    public void startedWithoutScheduleKeepsRunning() throws Exception {
        // LoggerFactoryImpl:29 reads System.getProperty(hidden key): the first getLogger in the JVM throws
        try { LoggerFactory.getLogger("cron"); } catch (IllegalArgumentException hiddenKey) { }
        Cron cron = new Cron(new Runnable() { public void run() { } }, "unscheduled", true);
        Thread.sleep(300);
        assertTrue(cron.getThread().isAlive());
        cron.interruptThread();
    }
}
