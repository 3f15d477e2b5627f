/* Stand-in for the host platform's object storage: keeps each entity in the tables its metadata
 * names (header, one table per entry and sub-entry, the _l table of multi-language texts and the
 * table of each multi-select base data field) in the embedded H2 database, so that the ORM and the
 * project's raw SQL see the same rows. */
package kd.bos.standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

/**
 * Maps each entity type onto H2 tables named by its metadata aliases: createTables adds any
 * missing table or column, load reads the header rows and then each entry table level by level,
 * save deletes an object's stored rows and inserts them again, and delete walks the same tree of
 * entries. Primary keys are normalised to long so that Integer and Long ids find the same owner. A
 * multi-language field is written as a single zh_CN row holding the value of the current locale.
 */
public final class Storage {
    private Storage() {
    }

    // ---------------------------------------------------------------- tables

    /** Creates (or widens) the tables of an entity. */
    static void createTables(Connection c, MainEntityType t) throws SQLException {
        createTables(c, t, null);
    }

    private static void createTables(Connection c, DynamicObjectType t, String fkColumn) throws SQLException {
        if (t.getAlias() == null) {
            return;
        }
        String pkCol = t.getPrimaryKey().getAlias();
        String pkType = t.getPrimaryKey() instanceof TextProp ? "VARCHAR(64)" : "BIGINT";
        try (Statement s = c.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS " + t.getAlias() + " (" + pkCol + " " + pkType + " NOT NULL PRIMARY KEY)");
            if (fkColumn != null) {
                s.execute("ALTER TABLE " + t.getAlias() + " ADD COLUMN IF NOT EXISTS " + fkColumn + " BIGINT DEFAULT 0");
            }
            List<String> langColumns = new ArrayList<>();
            for (IDataEntityProperty p : t.getProperties()) {
                if (p == t.getPrimaryKey()) {
                    continue;
                }
                if (p instanceof MulBasedataProp) {
                    if (p.getAlias() != null) {
                        s.execute("CREATE TABLE IF NOT EXISTS " + p.getAlias() + " (fpkid BIGINT NOT NULL PRIMARY KEY, "
                            + pkCol + " BIGINT DEFAULT 0, fbasedataid BIGINT DEFAULT 0)");
                    }
                } else if (p instanceof DynamicCollectionProperty) {
                    createTables(c, ((DynamicCollectionProperty) p).getItemType(), pkCol);
                } else if (!p.isDbIgnore()) {
                    s.execute("ALTER TABLE " + t.getAlias() + " ADD COLUMN IF NOT EXISTS " + p.getAlias() + " " + sqlType(p));
                    if (p instanceof MuliLangTextProp) {
                        langColumns.add(p.getAlias());
                    }
                }
            }
            if (!langColumns.isEmpty()) {
                s.execute("CREATE TABLE IF NOT EXISTS " + t.getAlias() + "_l (fpkid VARCHAR(64) NOT NULL PRIMARY KEY, "
                    + pkCol + " " + pkType + ", flocaleid VARCHAR(20))");
                for (String col : langColumns) {
                    s.execute("ALTER TABLE " + t.getAlias() + "_l ADD COLUMN IF NOT EXISTS " + col + " VARCHAR");
                }
            }
        }
    }

    private static String sqlType(IDataEntityProperty p) {
        if (p instanceof BooleanProp) {
            return "CHAR(1) DEFAULT '0'";
        }
        if (p instanceof IntegerProp) {
            return "INT DEFAULT 0";
        }
        if (p instanceof LongProp) {
            return "BIGINT DEFAULT 0";
        }
        if (p instanceof DecimalProp) {
            return "DECIMAL(23,10) DEFAULT 0";
        }
        if (p instanceof DateTimeProp) {
            return "TIMESTAMP";
        }
        if (p instanceof BasedataProp) {
            return refIsText((BasedataProp) p) ? "VARCHAR(64)" : "BIGINT DEFAULT 0";
        }
        return "VARCHAR";
    }

    private static boolean refIsText(BasedataProp p) {
        try {
            return p.getBaseEntityId() != null && Metadata.exists(p.getBaseEntityId())
                && EntityMetadataCache.getDataEntityType(p.getBaseEntityId()).getPrimaryKey() instanceof TextProp;
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- loading

    /** Every stored object of an entity, with its entries. */
    public static List<DynamicObject> loadAll(MainEntityType t) {
        return load(t, null);
    }

    /** The stored objects with these primary keys (all when pks is null), in storage order. */
    public static List<DynamicObject> load(MainEntityType t, Collection<?> pks) {
        if (t.getAlias() == null) {
            return new ArrayList<>();
        }
        try {
            Connection c = Database.connection();
            String where = pks == null ? "" : " WHERE " + t.getPrimaryKey().getAlias() + " IN (" + marks(pks.size()) + ")";
            if (pks != null && pks.isEmpty()) {
                return new ArrayList<>();
            }
            List<DynamicObject> result = new ArrayList<>();
            Map<Object, DynamicObject> byId = new LinkedHashMap<>();
            try (PreparedStatement ps = c.prepareStatement("SELECT * FROM " + t.getAlias() + where + " ORDER BY "
                + t.getPrimaryKey().getAlias())) {
                bind(ps, pks == null ? new Object[0] : pks.toArray());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        DynamicObject o = read(t, rs);
                        result.add(o);
                        byId.put(key(o.getPkValue()), o);
                    }
                }
            }
            loadChildren(c, t, byId);
            Map<Object, Object> references = new java.util.HashMap<>();
            for (DynamicObject o : result) {
                o.getDataEntityState().setFromDatabase(true);
                o.setReferenceCache(references);
            }
            return result;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static Object key(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
    }

    private static void loadChildren(Connection c, DynamicObjectType t, Map<Object, DynamicObject> owners) throws SQLException {
        if (owners.isEmpty()) {
            return;
        }
        String pkCol = t.getPrimaryKey().getAlias();
        for (IDataEntityProperty p : t.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) || p.getAlias() == null) {
                continue;
            }
            DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
            boolean mul = p instanceof MulBasedataProp;
            String order = mul ? "fpkid" : item.getProperties().containsKey("seq") ? "fseq, " + item.getPrimaryKey().getAlias()
                : item.getPrimaryKey().getAlias();
            Map<Object, DynamicObject> children = new LinkedHashMap<>();
            try (PreparedStatement ps = c.prepareStatement("SELECT * FROM " + p.getAlias() + " WHERE " + pkCol + " IN ("
                + marks(owners.size()) + ") ORDER BY " + order)) {
                bind(ps, owners.keySet().toArray());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        DynamicObject owner = owners.get(key(rs.getObject(pkCol)));
                        DynamicObject row = read(item, rs);
                        owner.getDynamicObjectCollection(p.getName()).add(row);
                        children.put(key(row.getPkValue()), row);
                    }
                }
            }
            if (!mul) {
                loadChildren(c, item, children);
            }
        }
    }

    private static DynamicObject read(DynamicObjectType t, ResultSet rs) throws SQLException {
        DynamicObject o = new DynamicObject(t);
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty || p.isDbIgnore()) {
                continue;
            }
            Object v = rs.getObject(p.getAlias());
            if (p instanceof BasedataProp) {
                o.set(p.getName() + "_id", v);
            } else if (v != null || !(p instanceof IntegerProp || p instanceof LongProp || p instanceof DecimalProp)) {
                if (v instanceof Timestamp) {
                    v = new Date(((Timestamp) v).getTime());
                } else if (v instanceof java.sql.Clob) {
                    v = ((java.sql.Clob) v).getSubString(1, (int) ((java.sql.Clob) v).length());
                }
                o.set(p, v);
            }
        }
        return o;
    }

    // ---------------------------------------------------------------- saving

    /** Saves objects (new ids for new objects and rows; a row without a seq gets its position), replacing their stored rows.
     * Outside a transaction the save commits once at its end, so another thread never reads an object between the delete
     * of its stored rows and their insert. */
    public static void save(Collection<DynamicObject> objects) {
        try {
            Connection c = Database.connection();
            boolean own = c.getAutoCommit();
            boolean saved = false;
            c.setAutoCommit(false);
            try {
                for (DynamicObject o : objects) {
                    DynamicObjectType t = o.getDynamicObjectType();
                    assignIds(o);
                    deleteRows(c, t, List.of(o.getPkValue()));
                    insert(c, o, null, null);
                    o.getDataEntityState().setFromDatabase(true);
                }
                saved = true;
            } finally {
                if (own) {
                    if (saved) {
                        c.commit();
                    } else {
                        c.rollback();
                    }
                    c.setAutoCommit(true);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void assignIds(DynamicObject o) {
        DynamicObjectType t = o.getDynamicObjectType();
        DynamicProperty pk = t.getPrimaryKey();
        if (pk != null) {
            Object id = o.get(pk);
            if (id == null || (id instanceof Number && ((Number) id).longValue() == 0L) || "".equals(id)) {
                o.set(pk, pk instanceof TextProp ? Database.newStringId() : (Object) Database.newLongId());
            }
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                int seq = 1;
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    if (row.getDynamicObjectType().getProperties().containsKey("seq") && row.get("seq") == null) {
                        row.set("seq", seq);
                    }
                    seq++;
                    assignIds(row);
                }
            }
        }
    }

    private static void insert(Connection c, DynamicObject o, String fkColumn, Object fk) throws SQLException {
        DynamicObjectType t = o.getDynamicObjectType();
        if (t.getAlias() == null) {
            return;
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        Map<String, String> lang = new LinkedHashMap<>();
        if (fkColumn != null) {
            cols.add(fkColumn);
            vals.add(fk);
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty || p.isDbIgnore()) {
                continue;
            }
            Object v = columnValue(o, p);
            cols.add(p.getAlias());
            vals.add(v);
            if (p instanceof MuliLangTextProp) {
                lang.put(p.getAlias(), (String) v);
            }
        }
        execute(c, "INSERT INTO " + t.getAlias() + " (" + String.join(",", cols) + ") VALUES (" + marks(cols.size()) + ")",
            vals.toArray());
        String pkCol = t.getPrimaryKey().getAlias();
        if (!lang.isEmpty()) {
            List<Object> lv = new ArrayList<>(List.of(Database.newStringId(), o.getPkValue(), "zh_CN"));
            lv.addAll(lang.values());
            execute(c, "INSERT INTO " + t.getAlias() + "_l (fpkid," + pkCol + ",flocaleid," + String.join(",", lang.keySet())
                + ") VALUES (" + marks(lv.size()) + ")", lv.toArray());
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof MulBasedataProp && p.getAlias() != null) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    Object ref = row.get("fbasedataid_id");
                    execute(c, "INSERT INTO " + p.getAlias() + " (fpkid," + pkCol + ",fbasedataid) VALUES (?,?,?)",
                        new Object[] {row.getPkValue(), o.getPkValue(), ref == null ? 0L : ref});
                }
            } else if (p instanceof DynamicCollectionProperty) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    insert(c, row, pkCol, o.getPkValue());
                }
            }
        }
    }

    private static Object columnValue(DynamicObject o, IDataEntityProperty p) {
        if (p instanceof BasedataProp) {
            Object id = o.get(p.getName() + "_id");
            return id == null ? (refIsText((BasedataProp) p) ? null : 0L) : id;
        }
        Object v = o.get(p);
        if (p instanceof BooleanProp) {
            return Boolean.TRUE.equals(v) ? "1" : "0";
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return new Timestamp(((Date) v).getTime());
        }
        return v;
    }

    // ---------------------------------------------------------------- deleting

    /** Deletes the stored objects with these primary keys, with all their rows. */
    public static void delete(MainEntityType t, Collection<?> pks) {
        try {
            deleteRows(Database.connection(), t, pks);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void deleteRows(Connection c, DynamicObjectType t, Collection<?> pks) throws SQLException {
        if (t.getAlias() == null || pks.isEmpty()) {
            return;
        }
        String pkCol = t.getPrimaryKey().getAlias();
        String in = " IN (" + marks(pks.size()) + ")";
        Object[] args = pks.toArray();
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof MulBasedataProp && p.getAlias() != null) {
                execute(c, "DELETE FROM " + p.getAlias() + " WHERE " + pkCol + in, args);
            } else if (p instanceof DynamicCollectionProperty && p.getAlias() != null) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                List<Object> childIds = new ArrayList<>();
                try (PreparedStatement ps = c.prepareStatement("SELECT " + item.getPrimaryKey().getAlias() + " FROM "
                    + item.getAlias() + " WHERE " + pkCol + in)) {
                    bind(ps, args);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            childIds.add(rs.getObject(1));
                        }
                    }
                }
                deleteRows(c, item, childIds);
            }
        }
        if (t.getProperties().stream().anyMatch(p -> p instanceof MuliLangTextProp && !p.isDbIgnore())) {
            execute(c, "DELETE FROM " + t.getAlias() + "_l WHERE " + pkCol + in, args);
        }
        execute(c, "DELETE FROM " + t.getAlias() + " WHERE " + pkCol + in, args);
    }

    // ---------------------------------------------------------------- jdbc

    static String marks(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.toString();
    }

    static void bind(PreparedStatement ps, Object[] args) throws SQLException {
        for (int i = 0; i < args.length; i++) {
            Object v = args[i];
            if (v instanceof Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)) {
                v = new Timestamp(((Date) v).getTime());
            } else if (v instanceof Boolean) {
                v = ((Boolean) v) ? "1" : "0";
            } else if (v instanceof ILocaleString) {
                v = ((ILocaleString) v).getLocaleValue();
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            ps.setObject(i + 1, v);
        }
    }

    private static void execute(Connection c, String sql, Object[] args) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, args);
            ps.executeUpdate();
        }
    }
}
