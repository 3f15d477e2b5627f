/* Stand-in for the host platform: builds the ORM filter of a filter condition on an entity. Compare
 * type codes (as the project's callers read them): 105, 17, 67, 110, 111 equal / in; 106, 34, 83,
 * 114, 115 not equal / not in; 9, 1104 not empty; 37, 1103 empty; 60 starts with; 211 ends with.
 * Rows are joined left to right by their logic ("1" OR, otherwise AND); brackets group rows. */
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
        throw new IllegalArgumentException(String.format("实体 %s 的过滤条件不支持比较方式 %s（字段 %s）",
            entityType == null ? null : entityType.getName(), type, field));
    }

    /** The filter built by buildFilter (null for an empty condition). */
    public QFilter getQFilter() {
        return qFilter;
    }
}
