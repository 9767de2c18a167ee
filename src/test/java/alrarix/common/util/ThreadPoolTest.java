/*
 * Queues six tasks on a pool built with the arguments 0 and 2, then waits on a latch until all six
 * have run before it reads the worker info.
 */
package alrarix.common.util;

import static org.junit.Assert.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolTest {

    @Test
    public void queuedTasksRunOnAtMostMaxWorkers() throws Exception {
        ThreadPool pool = new ThreadPool(0, 2);
        final CountDownLatch done = new CountDownLatch(6);
        for (int i = 0; i < 6; i++) {
            pool.execute(new Runnable() {
                public void run() { done.countDown(); }
            });
        }
        assertTrue(done.await(10, TimeUnit.SECONDS));
        int[] info = pool.getWThreadInfo();
        // Index 0 must lie between 1 and 2, and index 3 must equal 2, the second constructor
        // argument.
        assertTrue(info[0] >= 1 && info[0] <= 2);
        assertEquals(2, info[3]);
    }
}
