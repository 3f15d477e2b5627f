/*
 * Tests that LanguageUtil copies rows of a base table into its localized _L table on the scm
 * route. The field-mapping copy leaves the localized table unchanged when the source table is
 * empty. Otherwise the copy replaces the earlier localized rows, tags each copied row with locale
 * zh_CN and gives each one its own FPKID. The generic copy replaces a stale localized row whose
 * key is copied again.
 */
package kd.mpscmm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class LanguageUtilTest {
    private static final DBRoute SCM = DBRoute.of("scm");

    /**
     * Reads each result row into an array in column order, sized from the row meta, and closes the
     * data set when the loop ends; the tests compare these arrays as lists.
     */
    private static List<Object[]> rows(String sql) {
        List<Object[]> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", SCM, sql)) {
            for (Row r : ds) {
                Object[] values = new Object[ds.getRowMeta().getFieldCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = r.get(i);
                }
                rows.add(values);
            }
        }
        return rows;
    }

    @Test
    void fieldMappingsAreRewrittenIntoTheLocalizedTable() {
        // Both tables are emptied first, so the row counts below depend only on this test's
        // inserts.
        DB.execute(SCM, "DELETE FROM T_MRP_BILLTRANFERENTRY");
        DB.execute(SCM, "DELETE FROM T_MRP_BILLTRANFERENTRY_L");
        DB.execute(SCM, "INSERT INTO T_MRP_BILLTRANFERENTRY_L (FPKID, FENTRYID, FLOCALEID, FDESTFIELDNAME) VALUES ('old', 9, 'en_US', 'x')");
        LanguageUtil.updateAllFieldMapping();
        // The 'old' row with FENTRYID 9 survives because the source table has no rows to copy.
        assertEquals(1, rows("SELECT * FROM T_MRP_BILLTRANFERENTRY_L").size(), "an empty source leaves the table as it was");

        DB.execute(SCM, "INSERT INTO T_MRP_BILLTRANFERENTRY (FENTRYID, FID, FDESTFIELDNAME, FSOURCEFIELDNAME) VALUES (11, 1, '数量', '需求数量')");
        DB.execute(SCM, "INSERT INTO T_MRP_BILLTRANFERENTRY (FENTRYID, FID, FDESTFIELDNAME, FSOURCEFIELDNAME) VALUES (12, 1, '日期', '需求日期')");
        // With two source rows, the copy replaces the localized content: the size check below
        // shows the 'old' row is gone and exactly the two new rows remain.
        LanguageUtil.updateAllFieldMapping();

        List<Object[]> copied = rows("SELECT FPKID, FENTRYID, FLOCALEID, FDESTFIELDNAME, FSOURCEFIELDNAME FROM T_MRP_BILLTRANFERENTRY_L ORDER BY FENTRYID");
        assertEquals(2, copied.size());
        // Column 0 is the generated FPKID, so only columns 1 to 4 are compared; FENTRYID comes
        // back as a Long.
        assertEquals(List.of(11L, "zh_CN", "数量", "需求数量"), List.of(copied.get(0)).subList(1, 5));
        assertEquals(List.of(12L, "zh_CN", "日期", "需求日期"), List.of(copied.get(1)).subList(1, 5));
        // The generated keys of the two copied rows must differ.
        assertNotEquals(copied.get(0)[0], copied.get(1)[0]);
    }

    @Test
    void baseTableRowsAreCopiedUnderTheDefaultLocale() {
        DB.execute(SCM, "CREATE TABLE t_test_mlbase (fid BIGINT PRIMARY KEY, fname VARCHAR, fremark VARCHAR)");
        DB.execute(SCM, "CREATE TABLE t_test_mlbase_l (fpkid VARCHAR PRIMARY KEY, fid BIGINT, flocaleid VARCHAR, fname VARCHAR, fremark VARCHAR)");
        DB.execute(SCM, "INSERT INTO t_test_mlbase VALUES (1, '甲', 'a'), (2, '乙', 'b')");
        DB.execute(SCM, "INSERT INTO t_test_mlbase_l VALUES ('stale', 1, 'zh_CN', '旧', 'old')");

        // Copies fname and fremark of each t_test_mlbase row, matched by fid, into
        // t_test_mlbase_l, with fpkid as the key of the localized table.
        LanguageUtil.updateNewMulLangTable(SCM, "t_test_mlbase", "fid", List.of("fname", "fremark"), "t_test_mlbase_l", "fpkid");

        List<Object[]> copied = rows("SELECT fid, flocaleid, fname, fremark FROM t_test_mlbase_l ORDER BY fid");
        // The count stays at two: the 'stale' row for fid 1 is replaced, not kept beside the copy.
        assertEquals(2, copied.size(), "the stale row of a copied key is replaced");
        assertEquals(List.of(1L, "zh_CN", "甲", "a"), List.of(copied.get(0)));
        assertEquals(List.of(2L, "zh_CN", "乙", "b"), List.of(copied.get(1)));
    }
}
