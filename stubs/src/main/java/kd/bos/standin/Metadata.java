/* Stand-in for the host platform's metadata service: reads the forms and entities from the JSON
 * files metadata/<number>.json on the class path (the project's own in metadata/, the host's and
 * other applications' in stubs/src/main/resources/metadata/) and builds their entity types.
 * The file format is described in the README. */
package kd.bos.standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.*;

public final class Metadata {
    private static final Map<String, JSONObject> FILES = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private Metadata() {
    }

    /** The metadata file of a form or entity, or null when there is none. */
    public static JSONObject form(String number) {
        if (number == null) {
            return null;
        }
        JSONObject cached = FILES.get(number);
        if (cached != null) {
            return cached;
        }
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                return null;
            }
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            FILES.put(number, json);
            return json;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean exists(String number) {
        return form(number) != null;
    }

    public static MainEntityType entityType(String number) {
        MainEntityType t = TYPES.get(number);
        if (t == null) {
            JSONObject json = form(number);
            if (json == null) {
                throw new IllegalArgumentException(String.format("元数据 %s 不存在。", number));
            }
            t = build(number, json);
            TYPES.putIfAbsent(number, t);
            t = TYPES.get(number);
        }
        return t;
    }

    /** A new entity type built from a metadata file, apart from the shared one (for MainEntityType.clone). */
    public static MainEntityType newEntityType(String number) {
        return build(number, form(number));
    }

    /** The numbers of every metadata file on the class path. */
    public static List<String> allNumbers() {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> roots = Metadata.class.getClassLoader().getResources("metadata");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                    for (File f : files == null ? new File[0] : files) {
                        names.add(f.getName().substring(0, f.getName().length() - 5));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                    while (entries.hasMoreElements()) {
                        String n = entries.nextElement().getName();
                        if (n.startsWith("metadata/") && n.endsWith(".json") && n.indexOf('/', 9) < 0) {
                            names.add(n.substring(9, n.length() - 5));
                        }
                    }
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(names);
    }

    /** The records that ship with an entity's metadata file ("data"), as objects to save. */
    public static List<DynamicObject> presetData(String number) {
        List<DynamicObject> objects = new ArrayList<>();
        JSONArray data = form(number).getJSONArray("data");
        if (data != null && entityType(number).getAlias() != null) {
            for (Object row : data) {
                objects.add(object(entityType(number), (JSONObject) row));
            }
        }
        return objects;
    }

    /** An entity type built from metadata JSON and not cached (e.g. a copy whose tables were renamed). */
    public static MainEntityType buildType(String number, JSONObject json) {
        return build(number, json);
    }

    private static DynamicObject object(DynamicObjectType t, JSONObject values) {
        DynamicObject o = new DynamicObject(t);
        for (Map.Entry<String, Object> v : values.entrySet()) {
            if (v.getValue() instanceof JSONArray) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(v.getKey());
                for (Object row : (JSONArray) v.getValue()) {
                    rows.add(object(rows.getDynamicObjectType(), (JSONObject) row));
                }
            } else {
                o.set(v.getKey(), v.getValue());
            }
        }
        return o;
    }

    private static MainEntityType build(String number, JSONObject json) {
        String kind = json.getString("kind");
        MainEntityType t = "bill".equals(kind) ? new BillEntityType(number)
            : "base".equals(kind) ? new BasedataEntityType(number) : new MainEntityType(number);
        t.setFormKind(kind);
        t.setAppId(json.getString("appId"));
        if (json.containsKey("dbRoute")) {
            t.setDBRouteKey(json.getString("dbRoute"));
        }
        fill(t, json, "fid", 0);
        return t;
    }

    private static void fill(EntityType t, JSONObject json, String defaultPk, int level) {
        t.setAlias(json.getString("table"));
        if (json.containsKey("name")) {
            t.setDisplayName(new LocaleString(json.getString("name")));
        }
        FieldProp pk = "string".equals(json.getString("pkType")) ? new TextProp() : new LongProp();
        pk.setName("id");
        pk.setAlias(json.getString("table") == null ? null : json.getString("pkColumn") == null ? defaultPk : json.getString("pkColumn"));
        pk.setPrimaryKey(true);
        pk.setDisplayName(new LocaleString("ID"));
        t.addProperty(pk);
        t.setPrimaryKey(pk);
        if (level > 0) {
            IntegerProp seq = new IntegerProp();
            seq.setName("seq");
            seq.setAlias(t.getAlias() == null ? null : "fseq");
            seq.setDisplayName(new LocaleString("序号"));
            seq.setDefaultValue(null); // unset until the page or the save numbers the row
            t.addProperty(seq);
        }
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                JSONObject spec = f.getValue() instanceof JSONObject ? (JSONObject) f.getValue() : new JSONObject();
                String type = f.getValue() instanceof String ? (String) f.getValue() : spec.getString("type");
                t.addProperty(field(t, f.getKey(), type, spec));
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                JSONObject spec = (JSONObject) e.getValue();
                EntryType et = level == 0 ? new EntryType(e.getKey()) : new SubEntryType(e.getKey());
                et.setDBRouteKey(t.getDBRouteKey());
                et.setParent(t);
                fill(et, spec, level == 0 ? "fentryid" : "fdetailid", level + 1);
                EntryProp p = level == 0 ? new EntryProp(e.getKey(), et) : new SubEntryProp(e.getKey(), et);
                p.setAlias(et.getAlias());
                p.setDisplayName(et.getDisplayName());
                t.addProperty(p);
            }
        }
    }

    private static DynamicProperty field(EntityType owner, String key, String type, JSONObject spec) {
        DynamicProperty p;
        switch (type == null ? "text" : type) {
            case "text": p = new TextProp(); break;
            case "largeText": p = new LargeTextProp(); break;
            case "muliLangText": p = new MuliLangTextProp(); break;
            case "combo": p = new ComboProp(); break;
            case "mulcombo": p = new MulComboProp(); break;
            case "boolean": p = new BooleanProp(); break;
            case "integer": p = new IntegerProp(); break;
            case "long": p = new LongProp(); break;
            case "bigint": p = new BigIntProp(); break;
            case "decimal": p = new DecimalProp(); break;
            case "qty": p = new QtyProp(); break;
            case "baseqty": p = new BaseUnitqtyProp(); break;
            case "price": p = new PriceProp(); break;
            case "amount": p = new AmountProp(); break;
            case "date": p = new DateProp(); break;
            case "datetime": p = new DateTimeProp(); break;
            case "time": p = new TimeProp(); break;
            case "basedata": p = new BasedataProp(); break;
            case "org": p = new OrgProp(); break;
            case "unit": p = new UnitProp(); break;
            case "currency": p = new CurrencyProp(); break;
            case "user": p = new UserProp(); break;
            case "flex": p = new FlexProp(); break;
            case "mulbasedata": p = new MulBasedataProp(); break;
            default: throw new IllegalArgumentException("未知的字段类型 " + type + "（" + owner.getName() + "." + key + "）");
        }
        p.setName(key);
        p.setDisplayName(new LocaleString(spec.getString("caption") == null ? key : spec.getString("caption")));
        String column = spec.containsKey("column") ? spec.getString("column") : "f" + key;
        p.setAlias(owner.getAlias() == null || column == null || column.isEmpty() ? null : column);
        if (p instanceof BasedataProp) {
            BasedataProp bp = (BasedataProp) p;
            bp.setBaseEntityId(spec.getString("entity") != null ? spec.getString("entity")
                : p instanceof OrgProp ? "bos_org" : p instanceof UnitProp ? "bd_measureunits"
                : p instanceof CurrencyProp ? "bd_currency" : p instanceof UserProp ? "bos_user" : null);
            bp.setMustInput(spec.getBooleanValue("mustInput"));
            if (spec.containsKey("displayProp")) {
                bp.setDisplayProp(spec.getString("displayProp"));
            }
        } else if (p instanceof MulBasedataProp) {
            MulBasedataProp mp = (MulBasedataProp) p;
            mp.setBaseEntityId(spec.getString("entity"));
            mp.setAlias(spec.getString("table"));
            DynamicObjectType item = new DynamicObjectType(key);
            item.setAlias(spec.getString("table"));
            LongProp pkid = new LongProp();
            pkid.setName("pkid");
            pkid.setAlias("fpkid");
            pkid.setPrimaryKey(true);
            item.addProperty(pkid);
            item.setPrimaryKey(pkid);
            BasedataProp ref = new BasedataProp();
            ref.setName("fbasedataid");
            ref.setAlias("fbasedataid");
            ref.setBaseEntityId(spec.getString("entity"));
            item.addProperty(ref);
            item.setParent(owner);
            mp.setItemType(item);
        } else {
            FieldProp fp = (FieldProp) p;
            fp.setMustInput(spec.getBooleanValue("mustInput"));
            if (spec.containsKey("default")) {
                fp.setDefaultValue(fp.convertValue(spec.get("default")));
            }
            if (p instanceof DecimalProp && spec.containsKey("scale")) {
                ((DecimalProp) p).setScale(spec.getIntValue("scale"));
            }
            if (p instanceof ComboProp) {
                List<ValueMapItem> items = new ArrayList<>();
                Object raw = spec.get("items");
                if (raw instanceof JSONObject) {
                    for (Map.Entry<String, Object> i : ((JSONObject) raw).entrySet()) {
                        items.add(new ValueMapItem(null, i.getKey(), new LocaleString(String.valueOf(i.getValue()))));
                    }
                } else if (raw instanceof JSONArray) {
                    for (Object v : (JSONArray) raw) {
                        items.add(new ValueMapItem(null, String.valueOf(v), new LocaleString(String.valueOf(v))));
                    }
                }
                ((ComboProp) p).setComboItems(items);
            }
        }
        return p;
    }
}
