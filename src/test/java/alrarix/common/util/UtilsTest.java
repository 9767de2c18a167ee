package alrarix.common.util;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class UtilsTest {

    /** elements of different classes share an array of their common class */
    @Test
    public void arraysOfMixedElements() {
        Object[] list = Utils.toArray(Arrays.asList(new Object[] {Integer.valueOf(1), Long.valueOf(2)}));
        assertArrayEquals(new Number[] {1, 2L}, (Number[])list);
        Object[] merged = Utils.merge(new Integer[] {1}, new Long[] {2L});
        assertArrayEquals(new Number[] {1, 2L}, (Number[])merged);
    }
}
