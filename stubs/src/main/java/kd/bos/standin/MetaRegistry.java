/* Stand-in for the host platform's metadata repository tables: t_meta_entityinfo (one row per
 * entity: its id and key) and t_meta_tablediction (one row per table of an entity: header, entries,
 * multi-select base data and multi-language tables, with the entity's id), filled from the metadata
 * files when the database starts. */
package kd.bos.standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;

final class MetaRegistry {
    private MetaRegistry() {
    }

    static void register(Connection c) throws SQLException {
        try (Statement s = c.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS t_meta_entityinfo (fentityid VARCHAR(64) NOT NULL PRIMARY KEY, "
                + "fentitykey VARCHAR(100), fbizappid VARCHAR(64))");
            s.execute("CREATE TABLE IF NOT EXISTS t_meta_tablediction (ftablename VARCHAR(100), fmainentityid VARCHAR(64))");
        }
        try (PreparedStatement entity = c.prepareStatement("INSERT INTO t_meta_entityinfo VALUES (?,?,?)");
             PreparedStatement table = c.prepareStatement("INSERT INTO t_meta_tablediction VALUES (?,?)")) {
            for (String number : Metadata.allNumbers()) {
                MainEntityType t = Metadata.entityType(number);
                String id = Database.newStringId();
                entity.setString(1, id);
                entity.setString(2, number);
                entity.setString(3, t.getAppId());
                entity.executeUpdate();
                Set<String> tables = new LinkedHashSet<>();
                tables(t, tables);
                for (String name : tables) {
                    table.setString(1, name);
                    table.setString(2, id);
                    table.executeUpdate();
                }
            }
        }
    }

    private static void tables(DynamicObjectType t, Set<String> tables) {
        if (t.getAlias() == null) {
            return;
        }
        tables.add(t.getAlias());
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof MulBasedataProp) {
                if (p.getAlias() != null) {
                    tables.add(p.getAlias());
                }
            } else if (p instanceof DynamicCollectionProperty) {
                tables(((DynamicCollectionProperty) p).getItemType(), tables);
            } else if (p instanceof MuliLangTextProp && !p.isDbIgnore()) {
                tables.add(t.getAlias() + "_l");
            }
        }
    }
}
