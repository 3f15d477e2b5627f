/* Stand-in for the host platform: the tables of an entity type (see DataEntityTypeMap). */
package kd.bos.dataentity.metadata.database;

public class DbMetadataDatabase {
    private final DbMetadataTableCollection tables = new DbMetadataTableCollection();

    public DbMetadataTableCollection getTables() {
        return tables;
    }
}
