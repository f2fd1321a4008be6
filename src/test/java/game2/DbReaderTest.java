/*
 * Reads the sample table through DbReader's static lookupField and readColumn, and checks that a
 * missing file gives null from both. The table stays cached between calls, so each test closes it
 * when it ends.
 */
package game2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

public class DbReaderTest {
    // CRLF lines: a '#' header, three rows and one empty line; row 2 has no price column.
    private static final String TABLE = "/gamedb/sample.db";

    @After
    public void closeCachedTable() {
        // Without this the cached table would carry over into the next test.
        DbReader.closeDb();
    }

    @Test
    public void lookupFieldFindsTheRowById() {
        assertEquals("10", DbReader.lookupField(TABLE, "1", 2));
        assertEquals("", DbReader.lookupField(TABLE, "3", 1));
        // No row has id 9, which gives null rather than an empty string.
        assertNull(DbReader.lookupField(TABLE, "9", 0));
    }

    @Test
    public void readColumnLeavesTheCellOfAShortRowNull() {
        assertArrayEquals(new String[] {"10", null, "30"}, DbReader.readColumn(TABLE, 2));
    }

    @Test
    public void missingFileGivesNull() {
        assertNull(DbReader.readColumn("/gamedb/missing.db", 0));
        assertNull(DbReader.lookupField("/gamedb/missing.db", "1", 0));
    }
}
