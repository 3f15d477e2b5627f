/* Stand-in for the host platform's bill conversion (BOTP) engine. Rules are data files
 * metadata/botp/*.json on the class path (the project's in metadata/botp/, the host's and other
 * applications' in stubs/src/main/resources/metadata/botp/; format in the README). A push loads the
 * selected source bills, makes one plain source row per bill (or per row of the rule's source
 * entry), keeps the rows that meet the rule's run condition, fires the rule's plug-ins
 * (afterGetSourceData), puts the rows into target bills (one per source bill, or per value of the
 * rule's grouping fields), maps the fields (one row of the target entry per source row, with a link
 * row in <entry>_lk or billhead_lk when the target declares one: sentity, sbillid, sid), and fires
 * afterFieldMapping and afterConvert. The target bills are not saved. */
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class Convert {
    private static final String DIR = "metadata/botp";
    private static List<ConvertRuleElement> all;

    private Convert() {
    }

    /** Every rule file on the class path, in file name order. */
    public static synchronized List<ConvertRuleElement> all() {
        if (all == null) {
            Map<String, String> files = new TreeMap<>();
            try {
                Enumeration<URL> roots = Convert.class.getClassLoader().getResources(DIR);
                while (roots.hasMoreElements()) {
                    URL url = roots.nextElement();
                    if ("file".equals(url.getProtocol())) {
                        try (Stream<Path> paths = Files.list(Path.of(url.toURI()))) {
                            for (Path p : paths.filter(p -> p.toString().endsWith(".json")).toList()) {
                                files.put(p.getFileName().toString(), Files.readString(p, StandardCharsets.UTF_8));
                            }
                        }
                    } else if ("jar".equals(url.getProtocol())) {
                        for (var e : Collections.list(((JarURLConnection) url.openConnection()).getJarFile().entries())) {
                            if (e.getName().startsWith(DIR + "/") && e.getName().endsWith(".json")) {
                                try (InputStream in = Convert.class.getClassLoader().getResourceAsStream(e.getName())) {
                                    files.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                                }
                            }
                        }
                    }
                }
            } catch (IOException | java.net.URISyntaxException e) {
                throw new IllegalStateException(e);
            }
            List<ConvertRuleElement> rules = new ArrayList<>();
            files.values().forEach(text -> rules.add(new ConvertRuleElement(JSON.parseObject(text))));
            all = rules;
        }
        return all;
    }

    /** The rules from one entity to another (either may be null: any). */
    public static List<ConvertRuleElement> rules(String source, String target) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (ConvertRuleElement r : all()) {
            if ((source == null || source.equals(r.getSourceEntityNumber()))
                && (target == null || target.equals(r.getTargetEntityNumber()))) {
                rules.add(r);
            }
        }
        return rules;
    }

    public static ConvertRuleElement rule(String id) {
        return all().stream().filter(r -> r.getId().equals(id)).findFirst().orElse(null);
    }

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        ConvertRuleElement rule = args.getRuleId() != null ? rule(args.getRuleId())
            : rules(args.getSourceEntityNumber(), args.getTargetEntityNumber()).stream().filter(ConvertRuleElement::isEnabled)
                .sorted((a, b) -> Boolean.compare(b.isDefRule(), a.isDefRule())).findFirst().orElse(null);
        if (rule == null || !rule.isEnabled()) {
            result.setMessage(String.format("没有从 %s 到 %s 的可用转换规则。", args.getSourceEntityNumber(), args.getTargetEntityNumber()));
            return result;
        }
        MainEntityType src = Metadata.entityType(rule.getSourceEntityNumber());
        MainEntityType tgt = Metadata.entityType(rule.getTargetEntityNumber());
        String srcEntry = rule.getSourceEntryKey();
        Map<Object, Set<Object>> picked = new LinkedHashMap<>();
        for (ListSelectedRow r : args.getSelectedRows()) {
            Set<Object> entries = picked.computeIfAbsent(Orm.key(src, r.getPrimaryKeyValue()), k -> new LinkedHashSet<>());
            if (srcEntry != null && srcEntry.equals(r.getEntryEntityKey()) && r.getEntryPrimaryKeyValue() != null) {
                entries.add(Long.valueOf(r.getEntryPrimaryKeyValue().toString()));
            }
        }
        // the plain source rows: header fields, then the source entry's (its id as "<entry>.id")
        DynamicObjectType rowType = new DynamicObjectType(src.getName());
        Map<String, DynamicProperty> fields = new LinkedHashMap<>();
        Map<DynamicProperty, IDataEntityProperty> origin = new LinkedHashMap<>();
        columns(src, null, rowType, fields, origin);
        EntityType entryType = srcEntry == null ? null
            : (EntityType) ((DynamicCollectionProperty) src.getProperty(srcEntry)).getItemType();
        if (entryType != null) {
            columns(entryType, srcEntry, rowType, fields, origin);
        }
        List<String> paths = new ArrayList<>();
        if (rule.getRunCondition() != null) {
            for (SimpleFilterRow r : rule.getRunCondition().getFilterCondition().getFilterRow()) {
                if (!fields.containsKey(r.getFieldName())) {
                    paths.add(r.getFieldName());
                    column(rowType, fields, r.getFieldName(), Object.class);
                }
            }
        }
        Map<Object, SourceBillReport> reports = new LinkedHashMap<>();
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject bill : Orm.load(src, picked.keySet().toArray())) {
            SourceBillReport report = new SourceBillReport(bill.getPkValue(),
                bill.containsProperty("billno") ? bill.getString("billno") : bill.containsProperty("number") ? bill.getString("number") : null);
            reports.put(bill.getPkValue(), report);
            Set<Object> entries = picked.get(Orm.key(src, bill.getPkValue()));
            List<DynamicObject> owners = srcEntry == null ? List.of(bill) : bill.getDynamicObjectCollection(srcEntry);
            for (DynamicObject owner : owners) {
                if (srcEntry != null && !entries.isEmpty() && !entries.contains(owner.getPkValue())) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (Map.Entry<DynamicProperty, IDataEntityProperty> c : origin.entrySet()) {
                    DynamicObject o = c.getValue().getParent() == src ? bill : owner;
                    Object v = c.getValue() instanceof DynamicComplexProperty ? o.get(c.getValue().getName() + "_id") : o.get(c.getValue());
                    row.set(c.getKey(), v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v);
                }
                for (String path : paths) {
                    DynamicObject o = owner != bill && owner.containsProperty(path.split("\\.")[0]) ? owner : bill;
                    row.set(path, o.get(path));
                }
                if (matches(rule.getRunCondition(), row)) {
                    rows.add(row);
                } else {
                    report.addFailMessage(String.format("不满足转换规则“%s”的条件", rule.getName()));
                }
            }
        }
        result.getBillReports().addAll(reports.values());
        try {
            List<AbstractConvertPlugIn> plugins = new ArrayList<>();
            for (String name : rule.getPlugins()) {
                AbstractConvertPlugIn p = (AbstractConvertPlugIn) Class.forName(name).getDeclaredConstructor().newInstance();
                p.initialize(rule, src, tgt);
                plugins.add(p);
            }
            AfterGetSourceDataEventArgs sourceArgs = new AfterGetSourceDataEventArgs(rows, fields);
            plugins.forEach(p -> p.afterGetSourceData(sourceArgs));
            Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
            for (DynamicObject row : rows) {
                StringBuilder key = new StringBuilder();
                for (String f : rule.getGroupFields().isEmpty() ? List.of("id") : rule.getGroupFields()) {
                    key.append(value(rule, fields, row, f)).append('\u0001');
                }
                groups.computeIfAbsent(key.toString(), k -> new ArrayList<>()).add(row);
            }
            ExtendedDataEntitySet set = new ExtendedDataEntitySet();
            String tgtEntry = rule.getTargetEntryKey();
            for (List<DynamicObject> group : groups.values()) {
                DynamicObject target = new DynamicObject(tgt);
                target.set("id", ID.genLongId());
                for (Map.Entry<String, String> m : rule.getMappings().entrySet()) {
                    if (tgtEntry == null || !m.getKey().startsWith(tgtEntry + ".")) {
                        target.set(m.getKey(), value(rule, fields, group.get(0), m.getValue()));
                    }
                }
                for (DynamicObject row : group) {
                    DynamicObject owner = target;
                    if (tgtEntry != null) {
                        owner = target.getDynamicObjectCollection(tgtEntry).addNew();
                        for (Map.Entry<String, String> m : rule.getMappings().entrySet()) {
                            if (m.getKey().startsWith(tgtEntry + ".")) {
                                owner.set(m.getKey().substring(tgtEntry.length() + 1), value(rule, fields, row, m.getValue()));
                            }
                        }
                    }
                    String lk = (tgtEntry == null ? "billhead" : tgtEntry) + "_lk";
                    if (owner.getDynamicObjectType().getProperties().containsKey(lk)) {
                        DynamicObject link = owner.getDynamicObjectCollection(lk).addNew();
                        link.set("sentity", src.getName());
                        link.set("sbillid", row.get("id"));
                        link.set("sid", srcEntry == null ? row.get("id") : row.get(srcEntry + ".id"));
                    }
                }
                set.add(tgt.getName(), new ExtendedDataEntity(target, result.getTargets().size(), 0));
                result.getTargets().add(target);
            }
            AfterFieldMappingEventArgs mapped = new AfterFieldMappingEventArgs(set);
            plugins.forEach(p -> p.afterFieldMapping(mapped));
            AfterConvertEventArgs converted = new AfterConvertEventArgs(set);
            plugins.forEach(p -> p.afterConvert(converted));
        } catch (ReflectiveOperationException | RuntimeException e) {
            result.getTargets().clear();
            result.getBillReports().clear();
            result.setMessage(e.getMessage());
            return result;
        }
        result.setSuccess(!result.getTargets().isEmpty());
        if (!result.isSuccess()) {
            result.setMessage(String.format("没有满足转换规则“%s”条件的源单。", rule.getName()));
        }
        return result;
    }

    private static void columns(EntityType t, String entry, DynamicObjectType rowType, Map<String, DynamicProperty> fields,
                                Map<DynamicProperty, IDataEntityProperty> origin) {
        List<IDataEntityProperty> props = new ArrayList<>();
        if (t.getPrimaryKey() != null) {
            props.add(t.getPrimaryKey());
        }
        props.addAll(t.getFields().values());
        for (IDataEntityProperty p : props) {
            String name = entry != null && (p == t.getPrimaryKey() || "seq".equals(p.getName())) ? entry + "." + p.getName() : p.getName();
            if (!fields.containsKey(name) && !(p instanceof kd.bos.entity.property.MulBasedataProp)) {
                Class<?> type = p instanceof DynamicComplexProperty ? Object.class : p.getPropertyType();
                origin.put(column(rowType, fields, name, type), p);
            }
        }
    }

    private static DynamicProperty column(DynamicObjectType rowType, Map<String, DynamicProperty> fields, String name, Class<?> type) {
        DynamicSimpleProperty p = new DynamicSimpleProperty(name, type, null);
        rowType.addProperty(p);
        fields.put(name, p);
        return p;
    }

    private static Object value(ConvertRuleElement rule, Map<String, DynamicProperty> fields, DynamicObject row, String field) {
        if (field.length() > 1 && field.startsWith("'") && field.endsWith("'")) {
            return field.substring(1, field.length() - 1); // a constant
        }
        DynamicProperty p = fields.get(field);
        if (p == null) {
            throw new IllegalArgumentException(String.format("转换规则“%s”的来源字段 %s 不存在。", rule.getName(), field));
        }
        return p.getValue(row);
    }

    /** The run condition on a source row; rows join left to right by the logic of the row before. */
    static boolean matches(CRCondition condition, DynamicObject row) {
        if (condition == null) {
            return true;
        }
        Boolean result = null;
        String logic = "0";
        for (SimpleFilterRow r : condition.getFilterCondition().getFilterRow()) {
            boolean ok = test(r, row.get(r.getFieldName()));
            result = result == null ? ok : "1".equals(logic) ? result || ok : result && ok;
            logic = r.getLogic();
        }
        return result == null || result;
    }

    /** The compare types the project uses: equals one of, equals none of, (not) empty, starts, ends with. */
    private static boolean test(SimpleFilterRow r, Object value) {
        String v = value == null ? "" : value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value);
        List<String> values = r.getValue().stream().map(FilterValue::getValue).map(String::valueOf).toList();
        switch (r.getCompareType()) {
            case "105": case "17": case "67": case "110": case "111":
                return values.contains(v);
            case "106": case "34": case "83": case "114": case "115":
                return !values.contains(v);
            case "1104": case "9":
                return !v.isEmpty();
            case "1103": case "37":
                return v.isEmpty();
            case "60":
                return values.stream().anyMatch(v::startsWith);
            case "211":
                return values.stream().anyMatch(v::endsWith);
            default:
                throw new IllegalArgumentException("转换规则条件不支持的比较类型 " + r.getCompareType());
        }
    }

    /** Whether a stored bill converted from this source bill (or source row, given its entry) links to it. */
    public static boolean isPushed(String source, String entryKey, Object pk) {
        for (String target : new LinkedHashSet<>(rules(source, null).stream().map(ConvertRuleElement::getTargetEntityNumber).toList())) {
            MainEntityType t = Metadata.entityType(target);
            for (String lk : t.getAllEntities().keySet()) {
                if (lk.endsWith("_lk")) {
                    QFilter f = new QFilter(lk + ".sentity", "=", source).and(lk + (entryKey == null ? ".sbillid" : ".sid"), "=", pk);
                    if (!Query.load(t, new QFilter[] {f}, null, 1).isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
