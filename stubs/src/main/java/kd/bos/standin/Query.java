/* Stand-in for the host platform's ORM queries: loads an entity's stored objects and evaluates
 * QFilters, selected fields and sort orders in memory. A path such as "entryentity.material.number"
 * runs through entries, sub-entries and multi-select base data (each row of those that the query
 * names is one result row, as in a join) and through references to base data. */
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    private static final String MAIN = "";
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private final MainEntityType type;
    private final Map<String, String> entryOfField = new HashMap<>();
    private final Map<String, EntityType> entities;

    private Query(MainEntityType type) {
        this.type = type;
        this.entities = type.getAllEntities();
        entities.remove(type.getName());
        for (EntityType e : entities.values()) {
            for (IDataEntityProperty p : e.getProperties()) {
                entryOfField.putIfAbsent(p.getName().toLowerCase(), e.getName());
            }
        }
    }

    /** The result of a flat query: column names, their value types and the rows. */
    public static class Result {
        public final List<String> names = new ArrayList<>();
        public final List<Class<?>> types = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
    }

    /** The stored objects matching all filters, sorted and limited (top < 0: all). */
    public static List<DynamicObject> load(MainEntityType type, QFilter[] filters, String orderBy, int top) {
        return load(type, Storage.loadAll(type), filters, orderBy, top);
    }

    /** The given objects matching all filters, sorted and limited (top < 0: all). */
    public static List<DynamicObject> load(MainEntityType type, List<DynamicObject> objects, QFilter[] filters,
                                           String orderBy, int top) {
        Query q = new Query(type);
        List<String> paths = q.filterPaths(filters);
        Set<String> needed = q.needed(paths);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject o : objects) {
            for (Map<String, DynamicObject> ctx : q.expand(o, needed)) {
                if (q.matches(filters, ctx)) {
                    result.add(o);
                    break;
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<String[]> orders = parseOrder(orderBy);
            result.sort((a, b) -> {
                for (String[] ord : orders) {
                    int c = compareValues(q.resolve(Map.of(MAIN, a), ord[0]), q.resolve(Map.of(MAIN, b), ord[0]));
                    if (c != 0) {
                        return "desc".equals(ord[1]) ? -c : c;
                    }
                }
                return 0;
            });
        }
        return top >= 0 && result.size() > top ? new ArrayList<>(result.subList(0, top)) : result;
    }

    /** A flat query: one row per matching combination of the named entry rows. */
    public static Result query(MainEntityType type, String selectFields, QFilter[] filters, String orderBy, int top) {
        Query q = new Query(type);
        Result r = new Result();
        List<String> paths = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            String s = f.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("(?i)\\s+as\\s+");
            if (parts.length == 1 && s.contains(" ")) {
                parts = s.split("\\s+");
            }
            paths.add(parts[0].trim());
            r.names.add(parts.length > 1 ? parts[1].trim() : parts[0].trim());
            r.types.add(q.valueType(parts[0].trim()));
        }
        List<String[]> orders = orderBy == null || orderBy.trim().isEmpty() ? List.of() : parseOrder(orderBy);
        List<String> all = new ArrayList<>(paths);
        all.addAll(q.filterPaths(filters));
        orders.forEach(o -> all.add(o[0]));
        Set<String> needed = q.needed(all);
        List<Map<String, DynamicObject>> matched = new ArrayList<>();
        for (DynamicObject o : Storage.loadAll(type)) {
            for (Map<String, DynamicObject> ctx : q.expand(o, needed)) {
                if (q.matches(filters, ctx)) {
                    matched.add(ctx);
                }
            }
        }
        if (!orders.isEmpty()) {
            matched.sort((a, b) -> {
                for (String[] ord : orders) {
                    int idx = r.names.indexOf(ord[0]);
                    String path = idx >= 0 ? paths.get(idx) : ord[0];
                    int c = compareValues(q.resolve(a, path), q.resolve(b, path));
                    if (c != 0) {
                        return "desc".equals(ord[1]) ? -c : c;
                    }
                }
                return 0;
            });
        }
        for (Map<String, DynamicObject> ctx : matched) {
            if (top >= 0 && r.rows.size() >= top) {
                break;
            }
            Object[] row = new Object[paths.size()];
            for (int i = 0; i < row.length; i++) {
                Object v = q.resolve(ctx, paths.get(i));
                row[i] = v instanceof List ? (((List<?>) v).isEmpty() ? null : ((List<?>) v).get(0)) : v;
            }
            r.rows.add(row);
        }
        return r;
    }

    private static List<String[]> parseOrder(String orderBy) {
        List<String[]> orders = new ArrayList<>();
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                orders.add(new String[] {words[0], words.length > 1 ? words[1].toLowerCase() : "asc"});
            }
        }
        return orders;
    }

    private List<String> filterPaths(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    paths.add(f.getProperty());
                    f.getNests(true).forEach(n -> paths.add(n.getFilter().getProperty()));
                }
            }
        }
        return paths;
    }

    // ---------------------------------------------------------------- rows of entries

    /** The collections (entries, sub-entries, multi-select base data) that the paths run through. */
    private Set<String> needed(List<String> paths) {
        Set<String> needed = new LinkedHashSet<>();
        for (String path : paths) {
            if (path == null) {
                continue;
            }
            String[] segs = path.split("\\.");
            DynamicObjectType t = type;
            int i = 0;
            if (!type.getProperties().containsKey(segs[0])) {
                String entry = entities.containsKey(segs[0]) ? segs[0] : entryOfField.get(segs[0].toLowerCase());
                if (entry == null) {
                    continue;
                }
                for (DynamicObjectType e = entities.get(entry); e != null && e != type; e = (DynamicObjectType) e.getParent()) {
                    needed.add(e.getName());
                }
                t = entities.get(entry);
                i = entities.containsKey(segs[0]) ? 1 : 0;
            }
            for (; i < segs.length; i++) {
                IDataEntityProperty p = t.getProperty(segs[i]);
                if (!(p instanceof DynamicCollectionProperty)) {
                    break;
                }
                needed.add(p.getName());
                t = ((DynamicCollectionProperty) p).getItemType();
            }
        }
        return needed;
    }

    private List<Map<String, DynamicObject>> expand(DynamicObject o, Set<String> needed) {
        Map<String, DynamicObject> ctx = new HashMap<>();
        ctx.put(MAIN, o);
        return expand(ctx, type, MAIN, needed);
    }

    private List<Map<String, DynamicObject>> expand(Map<String, DynamicObject> ctx, DynamicObjectType t, String key,
                                                    Set<String> needed) {
        List<Map<String, DynamicObject>> result = new ArrayList<>(List.of(ctx));
        for (IDataEntityProperty p : t.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) || !needed.contains(p.getName())) {
                continue;
            }
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> c : result) {
                DynamicObject owner = c.get(key);
                Collection<DynamicObject> rows = owner == null ? List.of() : owner.getDynamicObjectCollection(p.getName());
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> c2 = new HashMap<>(c);
                    c2.put(p.getName(), null);
                    next.add(c2);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> c2 = new HashMap<>(c);
                    c2.put(p.getName(), row);
                    next.addAll(expand(c2, ((DynamicCollectionProperty) p).getItemType(), p.getName(), needed));
                }
            }
            result = next;
        }
        return result;
    }

    // ---------------------------------------------------------------- values

    /** The value of a path in a row context (a list when it runs through an unbound collection). */
    Object resolve(Map<String, DynamicObject> ctx, String path) {
        if (NUMBER.matcher(path).matches()) {
            return new BigDecimal(path);
        }
        String[] segs = path.split("\\.");
        DynamicObject obj = ctx.get(MAIN);
        int i = 0;
        if (!type.getProperties().containsKey(segs[0]) && !obj.containsProperty(segs[0])) {
            if (ctx.containsKey(segs[0]) || entities.containsKey(segs[0])) {
                obj = ctx.get(segs[0]);
                if (segs.length == 1) {
                    return obj == null ? null : obj.getPkValue();
                }
                i = 1;
            } else if (entryOfField.containsKey(segs[0].toLowerCase())) {
                obj = ctx.get(entryOfField.get(segs[0].toLowerCase()));
            } else {
                throw new IllegalArgumentException(String.format("实体 %s 没有字段 %s", type.getName(), path));
            }
        }
        return walk(obj, segs, i, ctx);
    }

    private static Object walk(Object obj, String[] segs, int i, Map<String, DynamicObject> ctx) {
        for (; i < segs.length; i++) {
            if (obj == null) {
                return null;
            }
            if (obj instanceof Collection) {
                List<Object> values = new ArrayList<>();
                for (Object item : (Collection<?>) obj) {
                    Object v = walk(item, segs, i, ctx);
                    if (v instanceof List) {
                        values.addAll((List<?>) v);
                    } else {
                        values.add(v);
                    }
                }
                return values;
            }
            DynamicObject d = (DynamicObject) obj;
            String s = segs[i];
            IDataEntityProperty p = d.getDynamicObjectType().getProperty(s);
            if (p == null) {
                return d.get(s);
            }
            boolean last = i == segs.length - 1;
            if (p instanceof DynamicComplexProperty && i + 1 < segs.length && "id".equalsIgnoreCase(segs[i + 1])) {
                return d.get(p.getName() + "_id");
            }
            if (p instanceof DynamicCollectionProperty && ctx.containsKey(p.getName())) {
                obj = ctx.get(p.getName());
                if (last) {
                    return obj == null ? null : ((DynamicObject) obj).getPkValue();
                }
                continue;
            }
            if (last) {
                return plain(d, p);
            }
            obj = d.get(p);
        }
        return obj instanceof DynamicObject ? ((DynamicObject) obj).getPkValue() : obj;
    }

    private static Object plain(DynamicObject d, IDataEntityProperty p) {
        if (p instanceof DynamicComplexProperty) {
            return d.get(p.getName() + "_id");
        }
        Object v = d.get(p);
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (p instanceof MulBasedataProp) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : d.getDynamicObjectCollection(p)) {
                ids.add(row.get("fbasedataid_id"));
            }
            return ids;
        }
        return v;
    }

    private Class<?> valueType(String path) {
        if (NUMBER.matcher(path).matches()) {
            return BigDecimal.class;
        }
        String[] segs = path.split("\\.");
        DynamicObjectType t = type;
        int i = 0;
        if (!type.getProperties().containsKey(segs[0])) {
            String entry = entities.containsKey(segs[0]) ? segs[0] : entryOfField.get(segs[0].toLowerCase());
            if (entry == null) {
                return Object.class;
            }
            t = entities.get(entry);
            i = entities.containsKey(segs[0]) ? 1 : 0;
        }
        IDataEntityProperty p = t.getPrimaryKey();
        for (; i < segs.length && t != null; i++) {
            p = t.getProperty(segs[i]);
            if (p == null) {
                return segs[i].endsWith("_id") ? Long.class : Object.class;
            }
            if (p instanceof BasedataProp && i + 1 < segs.length && "id".equalsIgnoreCase(segs[i + 1])) {
                t = ((BasedataProp) p).getComplexType();
                p = t.getPrimaryKey();
                break;
            }
            t = p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).getItemType()
                : p instanceof DynamicComplexProperty ? ((DynamicComplexProperty) p).getComplexType() : null;
        }
        if (p instanceof DynamicCollectionProperty) {
            p = ((DynamicCollectionProperty) p).getItemType().getPrimaryKey();
        }
        if (p instanceof BasedataProp) {
            DynamicObjectType ref = ((BasedataProp) p).getComplexType();
            return ref == null ? Long.class : ref.getPrimaryKey().getPropertyType();
        }
        return p == null ? Object.class : p.getPropertyType();
    }

    // ---------------------------------------------------------------- filters

    private boolean matches(QFilter[] filters, Map<String, DynamicObject> ctx) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(f, ctx)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean matches(QFilter f, Map<String, DynamicObject> ctx) {
        boolean result = test(resolve(ctx, f.getProperty()), f.getCP(), f.getValue());
        for (QFilter.QFilterNest n : f.getNests(false)) {
            result = QFilter.OR.equalsIgnoreCase(n.getOp()) ? result || matches(n.getFilter(), ctx)
                : result && matches(n.getFilter(), ctx);
        }
        return result;
    }

    /** Compares a field's value with a filter's value; a list of values matches when one of them does. */
    public static boolean test(Object left, String cp, Object right) {
        if (left instanceof List && !"is null".equals(cp) && !"is not null".equals(cp)) {
            for (Object l : (List<?>) left) {
                if (test(l, cp, right)) {
                    return true;
                }
            }
            return false;
        }
        // Against a database, SQL treats a comparison with null as unknown, so a row whose field
        // is null never satisfies '<>', 'not in' or 'not like'. Here a null field passes all
        // three.
        switch (cp) {
            case "=":
            case "==":
                return equalValues(left, right);
            case "!=":
            case "<>":
                return !equalValues(left, right);
            case ">":
                return left != null && compareValues(left, right) > 0;
            case ">=":
                return left != null && compareValues(left, right) >= 0;
            case "<":
                return left != null && compareValues(left, right) < 0;
            case "<=":
                return left != null && compareValues(left, right) <= 0;
            case "in":
                return inValues(left, right);
            case "not in":
                return !inValues(left, right);
            case "like":
                return left != null && like(text(left), text(right));
            case "not like":
                return left == null || !like(text(left), text(right));
            case "is null":
                return left == null || (left instanceof List && ((List<?>) left).isEmpty());
            case "is not null":
                return !(left == null || (left instanceof List && ((List<?>) left).isEmpty()));
            default:
                throw new IllegalArgumentException("不支持的比较符 " + cp);
        }
    }

    private static boolean inValues(Object left, Object right) {
        Collection<?> values = right instanceof Collection ? (Collection<?>) right
            : right instanceof Object[] ? Arrays.asList((Object[]) right)
            : right instanceof long[] ? Arrays.stream((long[]) right).boxed().toList()
            : right instanceof String && ((String) right).contains(",") ? Arrays.asList(((String) right).split(","))
            : Collections.singletonList(right);
        for (Object v : values) {
            if (equalValues(left, v)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(String value, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(value).matches();
    }

    private static String text(Object v) {
        return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : String.valueOf(v);
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && NUMBER.matcher(((String) v).trim()).matches()) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    public static boolean equalValues(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compareValues(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a instanceof List) {
            a = ((List<?>) a).isEmpty() ? null : ((List<?>) a).get(0);
        }
        if (b instanceof List) {
            b = ((List<?>) b).isEmpty() ? null : ((List<?>) b).get(0);
        }
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

}
