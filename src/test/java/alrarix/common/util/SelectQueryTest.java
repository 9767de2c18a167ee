package alrarix.common.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class SelectQueryTest {

    /** the subquery becomes the IN subquery, the outer query keeps its own select; a subquery serves one IN only */
    @Test
    public void inSubQuery() {
        SelectQuery outer = new SelectQuery();
        outer.addSelectColumn("NAME");
        outer.addFromTable("BLOB");
        SelectQuery sub = new SelectQuery();
        sub.addSelectColumn("ID");
        sub.addFromTable("LINK");
        outer.addWhereInCondition(sub, "BLOB_ID");
        assertTrue(sub.toString().startsWith(" BLOB_ID"));
        assertTrue(outer.toString().startsWith("NAME"));
        assertTrue(outer.toString().endsWith(sub.toString()));
        try {
            new SelectQuery().addWhereInCondition(sub, "BLOB_ID");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
