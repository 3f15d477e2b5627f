/* Stand-in for the host platform: a database table of an entity: its name, columns, primary key and
 * relation to the parent table (entries, sub-entries, "_l" tables). */
package kd.bos.dataentity.metadata.database;

public class DbMetadataTable {
    private String name;
    private DbMetadataColumnCollection columns = new DbMetadataColumnCollection(this);
    private DbMetadataColumn primaryKey;
    private DbMetadataRelation parentRelation;
    private DataEntityTypeMap dataEntityTypeMap;
    private boolean subEntry;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DbMetadataColumnCollection getColumns() {
        return columns;
    }

    public void setColumns(DbMetadataColumnCollection columns) {
        this.columns = columns;
    }

    public DbMetadataColumn getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(DbMetadataColumn primaryKey) {
        this.primaryKey = primaryKey;
    }

    public DbMetadataRelation getParentRelation() {
        return parentRelation;
    }

    public void setParentRelation(DbMetadataRelation parentRelation) {
        this.parentRelation = parentRelation;
    }

    public DataEntityTypeMap getDataEntityTypeMap() {
        return dataEntityTypeMap;
    }

    public void setDataEntityTypeMap(DataEntityTypeMap dataEntityTypeMap) {
        this.dataEntityTypeMap = dataEntityTypeMap;
    }

    /** True for a sub-entry's table (an entry of an entry). */
    public boolean isSubEntry() {
        return subEntry;
    }

    public void setSubEntry(boolean subEntry) {
        this.subEntry = subEntry;
    }

    @Override
    public String toString() {
        return name;
    }
}
