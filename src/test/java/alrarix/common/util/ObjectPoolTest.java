/*
 * Tests the object pool through CountingPool, a subclass that counts the objects it creates,
 * records the ones it expires and turns validation on or off. The first test checks that a
 * checked-in object is handed out again, that an object failing validation is expired and
 * replaced, and that an object the pool never handed out is expired. The second test checks that a
 * create that always throws, with a minimum count of 1, leaves the cleanup thread unable to block
 * the pool.
 */
package alrarix.common.util;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ObjectPoolTest {

    static class CountingPool extends ObjectPool {
        int created;
        List expired = new ArrayList();
        boolean valid = true;

        CountingPool() { super(60000L, 2, 0); }
        /**
         * Each call returns a new StringBuilder, so assertSame and assertNotSame can tell reuse of
         * an object from creation of a new one.
         */
        Object create() { return new StringBuilder("o" + (++created)); }
        boolean validate(Object object) { return valid; }
        void expire(Object object) { expired.add(object); }
    }

    @Test
    public void checkedInObjectIsReusedAndInvalidOneIsExpired() throws Exception {
        CountingPool pool = new CountingPool();
        Object a = pool.checkOut();
        pool.checkin(a);
        assertSame(a, pool.checkOut());
        assertEquals(1, pool.getUsedObjNumInPool());

        pool.checkin(a);
        // With validation now failing, the next checkOut must pass the checked-in object to expire
        // and create a new one.
        pool.valid = false;
        Object b = pool.checkOut();
        assertNotSame(a, b);
        assertTrue(pool.expired.contains(a));

        // The pool never handed out this object, so checkin passes it to expire instead of keeping
        // it.
        pool.checkin("stranger");
        assertTrue(pool.expired.contains("stranger"));
    }

    // a minimum count that cannot be created must not keep the cleanup thread in the pool's lock
    @Test(timeout = 5000)
    public void failingCreateDoesNotLockPool() throws Exception {
        ObjectPool pool = new ObjectPool(60000L, 2, 1) {
            Object create() throws Exception { throw new Exception("backend unreachable"); }
            boolean validate(Object object) { return true; }
            void expire(Object object) { }
        };
        pool.startCleanUpThread(60000L);
        // This gives the cleanup thread time to run; the 5000 ms timeout fails the test if the
        // call below then blocks.
        Thread.sleep(200);
        // Every create throws, so index 1 of the info array is expected to stay 0.
        assertEquals(0, pool.getObjectPoolInfo()[1]);
    }
}
