/* Stand-in for the host platform: the columns of a table; a column added without a table joins it. */
package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;

public class DbMetadataColumnCollection extends ArrayList<DbMetadataColumn> {
    private static final long serialVersionUID = 1L;
    private final transient DbMetadataTable table;

    public DbMetadataColumnCollection(DbMetadataTable table) {
        this.table = table;
    }

    @Override
    public boolean add(DbMetadataColumn column) {
        if (column.getTable() == null) {
            column.setTable(table);
        }
        return super.add(column);
    }
}
