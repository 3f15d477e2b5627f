/* Stand-in for the host platform's ORM: shared code of the data service helpers (keys, loading by
 * key, flat queries as collections or data sets). */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;

public final class Orm {
    private Orm() {
    }

    /** A primary key in the type the entity keeps it (long or text). */
    public static Object key(MainEntityType t, Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk == null) {
            return null;
        }
        if (t.getPrimaryKey() instanceof TextProp) {
            return pk.toString();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String s = pk.toString().trim();
        return s.isEmpty() ? null : Long.valueOf(s);
    }

    public static List<Object> keys(MainEntityType t, Object[] pks) {
        List<Object> keys = new ArrayList<>();
        for (Object pk : pks == null ? new Object[0] : pks) {
            Object k = key(t, pk);
            if (k != null) {
                keys.add(k);
            }
        }
        return keys;
    }

    public static MainEntityType type(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    public static MainEntityType type(DynamicObjectType t) {
        return t instanceof MainEntityType ? (MainEntityType) t : type(t.getName());
    }

    /** Stored objects by key, in the order of the keys given (missing ones left out). */
    public static DynamicObject[] load(MainEntityType t, Object[] pks) {
        List<Object> keys = keys(t, pks);
        Map<Object, DynamicObject> byKey = new LinkedHashMap<>();
        for (DynamicObject o : Storage.load(t, keys)) {
            byKey.put(key(t, o.getPkValue()), o);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Object k : keys) {
            if (byKey.containsKey(k)) {
                result.add(byKey.get(k));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadOne(MainEntityType t, Object pk) {
        DynamicObject[] found = load(t, new Object[] {pk});
        return found.length == 0 ? null : found[0];
    }

    public static Map<Object, DynamicObject> byKey(DynamicObject[] objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objects) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static DynamicObject[] find(String entity, QFilter[] filters, String orderBy, int top) {
        return Query.load(type(entity), filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    /** A flat query as plain objects whose properties are the selected fields (or their aliases). */
    public static DynamicObjectCollection queryCollection(String entity, String fields, QFilter[] filters, String orderBy,
                                                          int top) {
        Query.Result r = Query.query(type(entity), fields, filters, orderBy, top);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (int i = 0; i < r.names.size(); i++) {
            rowType.addProperty(new DynamicSimpleProperty(r.names.get(i), r.types.get(i), null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object[] values : r.rows) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < values.length; i++) {
                row.set(i, values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    /** A flat query as a data set. */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy,
                                       int top) {
        return queryDataSet(algoKey, type(entity), fields, filters, orderBy, top);
    }

    /** A flat query of this entity type (which may differ from the metadata's, e.g. in its tables) as a data set. */
    public static DataSet queryDataSet(String algoKey, MainEntityType type, String fields, QFilter[] filters,
                                       String orderBy, int top) {
        Query.Result r = Query.query(type, fields, filters, orderBy, top);
        Field[] meta = new Field[r.names.size()];
        for (int i = 0; i < meta.length; i++) {
            meta[i] = new Field(r.names.get(i), dataType(r.types.get(i)));
        }
        DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(meta));
        for (Object[] row : r.rows) {
            builder.append(row);
        }
        return builder.build();
    }

    public static DataType dataType(Class<?> c) {
        if (c == Long.class) {
            return DataType.LongType;
        }
        if (c == Integer.class) {
            return DataType.IntegerType;
        }
        if (c == java.math.BigDecimal.class) {
            return DataType.BigDecimalType;
        }
        if (c == Boolean.class) {
            return DataType.BooleanType;
        }
        if (Date.class.isAssignableFrom(c)) {
            return DataType.DateType;
        }
        return DataType.StringType;
    }

    public static void save(Collection<DynamicObject> objects) {
        Storage.save(objects);
    }

    public static List<DynamicObject> list(DynamicObject[] objects) {
        return objects == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(objects));
    }
}
