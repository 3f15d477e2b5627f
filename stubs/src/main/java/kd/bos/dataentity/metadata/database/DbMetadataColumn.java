/* Stand-in for the host platform: a column of a table: name, value type, nullability and the
 * group of a split table it is stored in (none in the stand-in's layout). */
package kd.bos.dataentity.metadata.database;

public class DbMetadataColumn {
    private final String name;
    private final Class<?> clrType;
    private final boolean enableNull;
    private String tableGroup;
    private DbMetadataTable table;

    public DbMetadataColumn(String name, Class<?> clrType, boolean enableNull) {
        this.name = name;
        this.clrType = clrType;
        this.enableNull = enableNull;
    }

    public String getName() {
        return name;
    }

    public Class<?> getClrType() {
        return clrType;
    }

    public boolean getEnableNull() {
        return enableNull;
    }

    public String getTableGroup() {
        return tableGroup;
    }

    public DbMetadataTable getTable() {
        return table;
    }

    void setTable(DbMetadataTable table) {
        this.table = table;
    }

    /** A copy of this column under another name, belonging to no table yet. */
    public DbMetadataColumn clone(String name, boolean enableNull) {
        DbMetadataColumn c = new DbMetadataColumn(name, clrType, enableNull);
        c.tableGroup = tableGroup;
        return c;
    }
}
