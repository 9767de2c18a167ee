package alrarix.common.util;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class IDGeneratorTest {

    /** one ID more than the sequence holds for one time is still distinct */
    @Test
    public void idsStayDistinctPastTheSequence() throws Exception {
        IDGenerator generator = new IDGenerator();
        long time = System.currentTimeMillis() - 1000;
        Set ids = new HashSet();
        for (int i = 0; i < 100001; i++)
            assertTrue(ids.add(Long.valueOf(generator.getID(time))));
    }
}
