/* Stand-in for the host platform: builds the ORM filter of a filter condition on an entity. Compare
 * type codes (as the project's callers read them): 105, 17, 67, 110, 111 equal / in; 106, 34, 83,
 * 114, 115 not equal / not in; 9, 1104 not empty; 37, 1103 empty; 60 starts with; 211 ends with.
 * Rows are joined left to right by their logic ("1" OR, otherwise AND); brackets group rows.
 * buildFilterScript gives the same condition as a data-set expression over the field paths. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private static final Set<String> EQUAL = Set.of("105", "17", "67", "110", "111");
    private static final Set<String> NOT_EQUAL = Set.of("106", "34", "83", "114", "115");
    private static final Set<String> NOT_EMPTY = Set.of("9", "1104");
    private static final Set<String> EMPTY = Set.of("37", "1103");

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private TimeService timeService;
    private UserService userService;
    private QFilter qFilter;
    private String filterString = "";
    private List<Object> tokens;
    private int pos;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean unused) {
        this(entityType, condition);
    }

    public void setTimeService(TimeService timeService) {
        this.timeService = timeService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void buildFilter(boolean unused) {
        List<SimpleFilterRow> rows = condition == null ? new ArrayList<>() : condition.getFilterRow();
        tokens = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            for (int b = count(row.getLeftBracket(), '('); b > 0; b--) {
                tokens.add("(");
            }
            tokens.add(row(row));
            for (int b = count(row.getRightBracket(), ')'); b > 0; b--) {
                tokens.add(")");
            }
            if (i < rows.size() - 1) {
                tokens.add("1".equals(row.getLogic()) ? QFilter.OR : QFilter.AND);
            }
        }
        pos = 0;
        qFilter = tokens.isEmpty() ? null : expression();
        filterString = describe();
    }

    /** Items joined left to right by AND / OR. */
    private QFilter expression() {
        QFilter result = item();
        while (pos < tokens.size() && (QFilter.OR.equals(tokens.get(pos)) || QFilter.AND.equals(tokens.get(pos)))) {
            boolean or = QFilter.OR.equals(tokens.get(pos++));
            QFilter next = item();
            result = or ? result.or(next) : result.and(next);
        }
        return result;
    }

    /** A row's filter, or a bracketed group. */
    private QFilter item() {
        Object t = tokens.get(pos++);
        if ("(".equals(t)) {
            QFilter group = expression();
            if (pos < tokens.size() && ")".equals(tokens.get(pos))) {
                pos++;
            }
            return group;
        }
        return (QFilter) t;
    }

    private static int count(String s, char c) {
        return s == null ? 0 : (int) s.chars().filter(ch -> ch == c).count();
    }

    private QFilter row(SimpleFilterRow row) {
        String field = row.getFieldName();
        String type = row.getCompareType();
        List<Object> values = new ArrayList<>();
        for (FilterValue v : row.getValue()) {
            values.add(v.getValue());
        }
        if (EQUAL.contains(type)) {
            return values.size() == 1 ? new QFilter(field, "=", values.get(0)) : new QFilter(field, "in", values);
        }
        if (NOT_EQUAL.contains(type)) {
            return values.size() == 1 ? new QFilter(field, "!=", values.get(0)) : new QFilter(field, "not in", values);
        }
        if (NOT_EMPTY.contains(type)) {
            return new QFilter(field, "is not null", null).and(new QFilter(field, "!=", ""));
        }
        if (EMPTY.contains(type)) {
            return new QFilter(field, "is null", null).or(new QFilter(field, "=", ""));
        }
        if ("60".equals(type)) {
            return new QFilter(field, "like", values.get(0) + "%");
        }
        if ("211".equals(type)) {
            return new QFilter(field, "like", "%" + values.get(0));
        }
        // Any compare type other than the listed codes throws here, unlike the platform's
        // FilterBuilder, which also turns comparisons such as greater than, less than or contains
        // into filters.
        throw new IllegalArgumentException(String.format("实体 %s 的过滤条件不支持比较方式 %s（字段 %s）",
            entityType == null ? null : entityType.getName(), type, field));
    }

    /** The condition (as buildFilter found it) as text: per row its brackets, the field's caption, the compare word and the values,
     * rows joined by 并且 / 或者 (e.g. "(物料.编码 等于 A001 或者 数量 为空)"). */
    public String getFilterString() {
        return filterString;
    }

    private String describe() {
        StringBuilder text = new StringBuilder();
        List<SimpleFilterRow> rows = condition == null ? new ArrayList<>() : condition.getFilterRow();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            String type = row.getCompareType();
            text.append(row.getLeftBracket() == null ? "" : row.getLeftBracket()).append(caption(row.getFieldName())).append(' ')
                .append(EQUAL.contains(type) ? "等于" : NOT_EQUAL.contains(type) ? "不等于" : NOT_EMPTY.contains(type) ? "不为空"
                    : EMPTY.contains(type) ? "为空" : "60".equals(type) ? "开头为" : "211".equals(type) ? "结尾为" : type);
            if (!NOT_EMPTY.contains(type) && !EMPTY.contains(type)) {
                List<String> values = new ArrayList<>();
                row.getValue().forEach(v -> values.add(String.valueOf(v.getValue())));
                text.append(' ').append(String.join(",", values));
            }
            text.append(row.getRightBracket() == null ? "" : row.getRightBracket());
            if (i < rows.size() - 1) {
                text.append("1".equals(row.getLogic()) ? " 或者 " : " 并且 ");
            }
        }
        return text.toString();
    }

    /** The captions along a field path (entries and references), joined by "."; the path when not found. */
    private String caption(String path) {
        List<String> captions = new ArrayList<>();
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = entityType;
        for (String seg : path.split("\\.")) {
            kd.bos.dataentity.metadata.IDataEntityProperty p = type == null ? null : type instanceof MainEntityType
                ? ((MainEntityType) type).findProperty(seg) : type.getProperties().get(seg);
            if (p == null) {
                return path;
            }
            if (!(p instanceof kd.bos.entity.property.EntryProp)) {
                captions.add(p.getDisplayName() == null ? seg : p.getDisplayName().getLocaleValue());
            }
            type = p instanceof kd.bos.entity.property.EntryProp ? ((kd.bos.entity.property.EntryProp) p).getItemType()
                : p instanceof kd.bos.entity.property.BasedataProp ? ((kd.bos.entity.property.BasedataProp) p).getComplexType() : null;
        }
        return String.join(".", captions);
    }

    /** The condition as one data-set expression over the rows' field paths, e.g.
     * "(supplier.number = 'S1' OR qty IN (1, 2))": values are quoted unless the field is a number, a
     * boolean or a base data field (its id); "empty" is null or '' (0 for those). No rows: no script. */
    public String[] buildFilterScript() {
        List<SimpleFilterRow> rows = condition == null ? new ArrayList<>() : condition.getFilterRow();
        if (rows.isEmpty()) {
            return new String[0];
        }
        StringBuilder script = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            script.append(row.getLeftBracket() == null ? "" : row.getLeftBracket()).append(rowScript(row))
                .append(row.getRightBracket() == null ? "" : row.getRightBracket());
            if (i < rows.size() - 1) {
                script.append("1".equals(row.getLogic()) ? " OR " : " AND ");
            }
        }
        return new String[] {script.toString()};
    }

    private String rowScript(SimpleFilterRow row) {
        String field = row.getFieldName();
        String type = row.getCompareType();
        kd.bos.dataentity.metadata.IDataEntityProperty p = property(field);
        boolean bool = p instanceof kd.bos.entity.property.BooleanProp;
        boolean number = p instanceof kd.bos.entity.property.IntegerProp || p instanceof kd.bos.entity.property.LongProp
            || p instanceof kd.bos.entity.property.DecimalProp || p instanceof kd.bos.entity.property.BasedataProp;
        List<String> values = new ArrayList<>();
        for (FilterValue v : row.getValue()) {
            String text = String.valueOf(v.getValue());
            values.add(bool ? ("1".equals(text) || "true".equalsIgnoreCase(text) ? "TRUE" : "FALSE")
                : number ? new java.math.BigDecimal(text.trim()).toPlainString() : quote(text));
        }
        String empty = number ? "0" : "''";
        if (EQUAL.contains(type)) {
            return values.size() == 1 ? field + " = " + values.get(0) : field + " IN (" + String.join(", ", values) + ")";
        }
        if (NOT_EQUAL.contains(type)) {
            return values.size() == 1 ? field + " <> " + values.get(0) : field + " NOT IN (" + String.join(", ", values) + ")";
        }
        if (NOT_EMPTY.contains(type)) {
            return "(" + field + " IS NOT NULL AND " + field + " <> " + empty + ")";
        }
        if (EMPTY.contains(type)) {
            return "(" + field + " IS NULL OR " + field + " = " + empty + ")";
        }
        if ("60".equals(type) || "211".equals(type)) {
            String value = String.valueOf(row.getValue().get(0).getValue());
            return field + " LIKE " + quote("60".equals(type) ? value + "%" : "%" + value);
        }
        throw new IllegalArgumentException(String.format("实体 %s 的过滤条件不支持比较方式 %s（字段 %s）",
            entityType == null ? null : entityType.getName(), type, field));
    }

    private static String quote(String text) {
        return "'" + text.replace("'", "''") + "'";
    }

    /** The property a field path ends at (through entries and references); null when not found. */
    private kd.bos.dataentity.metadata.IDataEntityProperty property(String path) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = entityType;
        kd.bos.dataentity.metadata.IDataEntityProperty p = null;
        for (String seg : path.split("\\.")) {
            p = type == null ? null : type instanceof MainEntityType ? ((MainEntityType) type).findProperty(seg) : type.getProperties().get(seg);
            if (p == null) {
                return null;
            }
            type = p instanceof kd.bos.entity.property.EntryProp ? ((kd.bos.entity.property.EntryProp) p).getItemType()
                : p instanceof kd.bos.entity.property.BasedataProp ? ((kd.bos.entity.property.BasedataProp) p).getComplexType() : null;
        }
        return p;
    }

    /** The filter built by buildFilter (null for an empty condition). */
    public QFilter getQFilter() {
        return qFilter;
    }
}
