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
        pool.valid = false;
        Object b = pool.checkOut();
        assertNotSame(a, b);
        assertTrue(pool.expired.contains(a));

        pool.checkin("stranger");
        assertTrue(pool.expired.contains("stranger"));
    }
}
