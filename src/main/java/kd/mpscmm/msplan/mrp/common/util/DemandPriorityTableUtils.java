package kd.mpscmm.msplan.mrp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * The demand-priority tables of a priority type (mrp_priority_type), dropped and re-created when the
 * type is submitted (PriorityTypeAuditOp).
 * <p>
 * What they hold is read from the priority calculation (PriorityCalculationHelper) and the type's
 * rows (t_mrp_priority / t_mrp_priorityentry, as PriorityUpgradeService reads them):
 * <ul>
 * <li>{@code t_msplan_dp<type id>}: one row per demand row (bill id and entry id) with its weight,
 * as calcPriorityWeightBySort gives it, and one column per row of the type, {@code felement<seq>},
 * holding that element's value: a quantity ("0") as a decimal, a date ("1") as a timestamp, an
 * entity ("2") as the id of the element object's data.</li>
 * <li>{@code t_msplan_dp<type id>_bd}: the levels of base data, per entity row of the type
 * ({@code fseq}), data id and level, as sortByDataSet builds them for defined priorities.</li>
 * </ul>
 */
public class DemandPriorityTableUtils {

    private static String tableName(DynamicObject priorityType) {
        // Each type gets its own tables named after its primary key. For example, id 123 gives
        // t_msplan_dp123 and t_msplan_dp123_bd.
        return "t_msplan_dp" + priorityType.getPkValue();
    }

    public static void dropTables(DynamicObject priorityType, String dbRouteKey) {
        DBRoute route = new DBRoute(dbRouteKey);
        String table = tableName(priorityType);
        // IF EXISTS lets this run before the tables have ever been created.
        DB.execute(route, "DROP TABLE IF EXISTS " + table);
        DB.execute(route, "DROP TABLE IF EXISTS " + table + "_bd");
    }

    public static void createTables(DynamicObject priorityType, String dbRouteKey) {
        DBRoute route = new DBRoute(dbRouteKey);
        String table = tableName(priorityType);
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table)
            .append(" (fid BIGINT NOT NULL PRIMARY KEY, fbillid BIGINT DEFAULT 0, fentryid BIGINT DEFAULT 0, fweight INT DEFAULT 0");
        for (DynamicObject row : priorityType.getDynamicObjectCollection("entryentity")) {
            String type = row.getString("elementtype");
            // seq must be unique within the type. Two rows with the same seq give the same column
            // name, and the CREATE then fails.
            String column = "felement" + row.getInt("seq");
            // A row with any other element type gets no column.
            if ("0".equals(type)) {
                // DECIMAL(23,10) holds up to 13 digits before the point and 10 after it.
                sql.append(", ").append(column).append(" DECIMAL(23,10)");
            } else if ("1".equals(type)) {
                sql.append(", ").append(column).append(" TIMESTAMP");
            } else if ("2".equals(type)) {
                sql.append(", ").append(column).append(" BIGINT DEFAULT 0");
            }
        }
        // A plain CREATE TABLE fails if the table exists, so dropTables must run first.
        DB.execute(route, sql.append(')').toString());
        DB.execute(route, "CREATE TABLE " + table
            + "_bd (fseq INT NOT NULL, fdataid BIGINT NOT NULL, flevel INT DEFAULT 0, PRIMARY KEY (fseq, fdataid))");
    }
}
