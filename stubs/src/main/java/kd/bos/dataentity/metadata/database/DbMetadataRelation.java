/* Stand-in for the host platform: a table's relation to its parent table (the child's column that
 * holds the parent's key). */
package kd.bos.dataentity.metadata.database;

public class DbMetadataRelation {
    private final DbMetadataTable parentTable;
    private final DbMetadataColumn childColumn;

    public DbMetadataRelation(DbMetadataTable parentTable, DbMetadataColumn childColumn) {
        this.parentTable = parentTable;
        this.childColumn = childColumn;
    }

    public DbMetadataTable getParentTable() {
        return parentTable;
    }

    public DbMetadataColumn getChildColumn() {
        return childColumn;
    }
}
