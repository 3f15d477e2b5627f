/* Stand-in for the host platform: maps an entity type to its database tables. Build lists, in this
 * order, the header table, then each entry's table (sub-entries after their entry), each followed
 * by its multi-language "_l" table when it has multi-language fields; with every table its columns
 * (the key, the parent's key, then the stored fields) and its relation to the parent table. */
package kd.bos.dataentity.metadata.database;

import java.util.Date;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.*;

public class DataEntityTypeMap {
    private final DynamicObjectType dataEntityType;

    public DataEntityTypeMap(DynamicObjectType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    public static void Build(DynamicObjectType type, RefObject<DbMetadataDatabase> database) {
        DbMetadataDatabase db = new DbMetadataDatabase();
        add(db, type, null);
        database.argvalue = db;
    }

    private static void add(DbMetadataDatabase db, DynamicObjectType type, DbMetadataTable parent) {
        if (type.getAlias() == null) {
            return;
        }
        DataEntityTypeMap map = new DataEntityTypeMap(type);
        DbMetadataTable table = new DbMetadataTable();
        table.setName(type.getAlias());
        table.setDataEntityTypeMap(map);
        table.setSubEntry(type instanceof SubEntryType);
        DbMetadataColumnCollection cols = new DbMetadataColumnCollection(table);
        table.setColumns(cols);
        IDataEntityProperty pk = type.getPrimaryKey();
        DbMetadataColumn pkCol = new DbMetadataColumn(pk.getAlias(), pk.getPropertyType(), false);
        cols.add(pkCol);
        table.setPrimaryKey(pkCol);
        if (parent != null) {
            DbMetadataColumn fk = new DbMetadataColumn(parent.getPrimaryKey().getName(), Long.class, true);
            cols.add(fk);
            table.setParentRelation(new DbMetadataRelation(parent, fk));
        }
        boolean lang = false;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p == pk || p instanceof DynamicCollectionProperty || p.isDbIgnore()) {
                continue;
            }
            cols.add(new DbMetadataColumn(p.getAlias(), columnType(p), true));
            lang |= p instanceof MuliLangTextProp;
        }
        db.getTables().add(table);
        if (lang) {
            DbMetadataTable l = new DbMetadataTable();
            l.setName(type.getAlias() + "_l");
            l.setDataEntityTypeMap(map);
            DbMetadataColumnCollection lcols = new DbMetadataColumnCollection(l);
            l.setColumns(lcols);
            DbMetadataColumn lpk = new DbMetadataColumn("fpkid", String.class, false);
            lcols.add(lpk);
            l.setPrimaryKey(lpk);
            DbMetadataColumn lfk = new DbMetadataColumn(pk.getAlias(), pk.getPropertyType(), true);
            lcols.add(lfk);
            l.setParentRelation(new DbMetadataRelation(table, lfk));
            lcols.add(new DbMetadataColumn("flocaleid", String.class, true));
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof MuliLangTextProp && !p.isDbIgnore()) {
                    lcols.add(new DbMetadataColumn(p.getAlias(), String.class, true));
                }
            }
            db.getTables().add(l);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                add(db, ((DynamicCollectionProperty) p).getItemType(), table);
            }
        }
    }

    /** The value type a column holds (multi-language texts are stored as plain text here). */
    private static Class<?> columnType(IDataEntityProperty p) {
        if (p instanceof BasedataProp) {
            return Long.class;
        }
        if (p instanceof MuliLangTextProp) {
            return String.class;
        }
        if (p instanceof DateTimeProp || p instanceof DateProp) {
            return Date.class;
        }
        return p.getPropertyType() == null ? Object.class : p.getPropertyType();
    }
}
