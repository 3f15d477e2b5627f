/* Stand-in for the host platform: a data entity whose values are held by property name, with
 * entries (DynamicObjectCollection) and references to base data (loaded on demand by id). */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Object[] values;
    /** For references set by id: the id, until the referenced object is loaded. */
    private final Object[] refIds;
    private Object parent;
    private final DataEntityState state = new DataEntityState();
    /** Stand-in: references loaded for the objects of one load share this map, so that one id gives one object. */
    private java.util.Map<Object, Object> referenceCache;

    public DynamicObject(DynamicObjectType type) {
        this(type, null);
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this.type = type;
        int n = type.getProperties().size();
        this.values = new Object[n];
        this.refIds = new Object[n];
        for (IDataEntityProperty p : type.getProperties()) {
            values[p.getOrdinal()] = ((DynamicProperty) p).getDefaultValue();
        }
        if (pk != null && type.getPrimaryKey() != null) {
            set(type.getPrimaryKey(), pk);
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** Stand-in: shares loaded references with the other objects of a load (see get). */
    public void setReferenceCache(java.util.Map<Object, Object> cache) {
        this.referenceCache = cache;
    }

    private java.util.Map<Object, Object> referenceCache() {
        if (referenceCache != null) {
            return referenceCache;
        }
        return parent instanceof DynamicObject ? ((DynamicObject) parent).referenceCache() : null;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name) || refProperty(name) != null;
    }

    private DynamicProperty property(String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p == null) {
            throw new IllegalArgumentException(String.format("实体 %s 没有属性 %s", type.getName(), name));
        }
        return (DynamicProperty) p;
    }

    /** "org_id" names the id of the reference "org". */
    private DynamicComplexProperty refProperty(String name) {
        if (name != null && name.endsWith("_id")) {
            IDataEntityProperty p = type.getProperties().get(name.substring(0, name.length() - 3));
            if (p instanceof DynamicComplexProperty) {
                return (DynamicComplexProperty) p;
            }
        }
        return null;
    }

    public Object get(String name) {
        if (!type.getProperties().containsKey(name)) {
            DynamicComplexProperty ref = refProperty(name);
            if (ref != null) {
                int i = ref.getOrdinal();
                return values[i] instanceof DynamicObject ? ((DynamicObject) values[i]).getPkValue() : refIds[i];
            }
            int dot = name == null ? -1 : name.indexOf('.');
            if (dot > 0 && type.getProperties().containsKey(name.substring(0, dot))) {
                Object head = get(name.substring(0, dot));
                return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
            }
        }
        return get(property(name));
    }

    public Object get(int index) {
        return get((DynamicProperty) type.getProperties().get(index));
    }

    public Object get(IDataEntityProperty p) {
        DynamicComplexProperty mirrored = p instanceof DynamicSimpleProperty ? refProperty(p.getName()) : null;
        if (mirrored != null) {
            // an id property added for reference x (x_id) reads the reference's id
            Object ref = values[mirrored.getOrdinal()];
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : refIds[mirrored.getOrdinal()];
        }
        int i = p.getOrdinal();
        Object v = values[i];
        if (v == null && p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection c = ((DynamicCollectionProperty) p).createCollection(this);
            values[i] = c;
            return c;
        }
        if (v == null && refIds[i] != null && p instanceof DynamicComplexProperty) {
            DynamicComplexProperty cp = (DynamicComplexProperty) p;
            Object id = refIds[i];
            java.util.Map<Object, Object> cache = referenceCache();
            v = cache == null ? cp.loadReference(id)
                : cache.computeIfAbsent(cp.getComplexType() + "#" + id, k -> cp.loadReference(id));
            values[i] = v;
        }
        return v;
    }

    public void set(String name, Object value) {
        if (!type.getProperties().containsKey(name)) {
            DynamicComplexProperty ref = refProperty(name);
            if (ref != null) {
                setRefId(ref, value);
                return;
            }
        }
        set(property(name), value);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index), value);
    }

    public void set(IDataEntityProperty p, Object value) {
        DynamicComplexProperty mirrored = p instanceof DynamicSimpleProperty ? refProperty(p.getName()) : null;
        if (mirrored != null) {
            setRefId(mirrored, value);
            return;
        }
        int i = p.getOrdinal();
        if (p instanceof DynamicComplexProperty && value != null && !(value instanceof DynamicObject)) {
            setRefId((DynamicComplexProperty) p, value);
            return;
        }
        if (p instanceof DynamicCollectionProperty && value instanceof DynamicObjectCollection) {
            DynamicObjectCollection c = (DynamicObjectCollection) value;
            c.setParent(this);
            for (DynamicObject o : c) {
                o.setParent(this);
            }
        }
        refIds[i] = null;
        values[i] = ((DynamicProperty) p).convertValue(value);
    }

    private void setRefId(DynamicComplexProperty p, Object id) {
        int i = p.getOrdinal();
        values[i] = null;
        boolean empty = id == null || (id instanceof Number && ((Number) id).longValue() == 0L)
            || (id instanceof String && ((String) id).trim().isEmpty());
        refIds[i] = empty ? null : id;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public String getString(IDataEntityProperty p) {
        Object v = get(p);
        return v == null ? null : (v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString());
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public long getLong(IDataEntityProperty p) {
        return toLong(get(p));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public int getInt(IDataEntityProperty p) {
        return (int) toLong(get(p));
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public BigDecimal getBigDecimal(IDataEntityProperty p) {
        return toDecimal(get(p));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public boolean getBoolean(IDataEntityProperty p) {
        return toBoolean(get(p));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public Date getDate(IDataEntityProperty p) {
        return (Date) get(p);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty p) {
        return (DynamicObject) get(p);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty p) {
        return (DynamicObjectCollection) get(p);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    public Object getPkValue() {
        return type.getPrimaryKey() == null ? null : get(type.getPrimaryKey());
    }

    public void setPkValue(Object pk) {
        set(type.getPrimaryKey(), pk);
    }

    static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v == null) {
            return false;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.getName()).append('{');
        for (IDataEntityProperty p : type.getProperties()) {
            Object v = values[p.getOrdinal()];
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            sb.append(p.getName()).append('=').append(v == null ? refIds[p.getOrdinal()] : v).append(", ");
        }
        return sb.append('}').toString();
    }
}
