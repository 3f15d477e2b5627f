/* Stand-in for the host platform: an ORM filter (property, compare operator, value) joined with
 * others by AND / OR from left to right; evaluated in memory on loaded objects by the stand-in ORM. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String AND = "AND";
    public static final String OR = "OR";

    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase();
        this.value = value;
    }

    /** A filter whose value is an expression (e.g. "1" != "1"): the stand-in takes a number or text as itself. */
    public QFilter(String property, String cp, Object value, boolean isExpressValue) {
        this(property, cp, value);
    }

    public static QFilter of(String property, String cp, Object value) {
        return new QFilter(property, cp, value);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    /** All filters joined by AND (null items skipped). */
    public static QFilter and(QFilter... filters) {
        return join(AND, filters);
    }

    public static QFilter or(QFilter... filters) {
        return join(OR, filters);
    }

    private static QFilter join(String op, QFilter[] filters) {
        QFilter result = null;
        for (QFilter f : filters) {
            if (f != null) {
                result = result == null ? f.copy() : result.nest(op, f);
            }
        }
        return result;
    }

    public QFilter and(QFilter filter) {
        return nest(AND, filter);
    }

    public QFilter and(String property, String cp, Object value) {
        return nest(AND, new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        return nest(OR, filter);
    }

    public QFilter or(String property, String cp, Object value) {
        return nest(OR, new QFilter(property, cp, value));
    }

    private QFilter nest(String op, QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(op, filter));
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.op, n.filter.copy()));
        }
        return c;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Replaces the property (the platform's internal setter, used to re-aim a filter). */
    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp == null ? null : cp.trim().toLowerCase();
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** Drops the joined filters. */
    public void clearNests() {
        nests.clear();
    }

    /** Joins a filter to this one at the first level (not under a joined filter), by the op (and / or). */
    public QFilter addFirstNest(QFilter filter, String op) {
        return nest(op == null ? AND : op.trim().toUpperCase(), filter);
    }

    /** The joined filters; with children, those joined to them too, in order. */
    public List<QFilterNest> getNests(boolean withChildren) {
        if (!withChildren) {
            return new ArrayList<>(nests);
        }
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest n : nests) {
            all.add(n);
            all.addAll(n.filter.getNests(true));
        }
        return all;
    }

    /** The single conditions of this filter: itself without its joins, then every joined one. */
    public QFilter[] recombine() {
        List<QFilter> all = new ArrayList<>();
        all.add(new QFilter(property, cp, value));
        for (QFilterNest n : nests) {
            all.addAll(java.util.Arrays.asList(n.filter.recombine()));
        }
        return all.toArray(new QFilter[0]);
    }

    /** The filter as a data-set expression, e.g. "(qty > 1 AND (billno like 'A%'))". */
    public String tryConvertToAlgoExpression() {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (!QCP.is_null.equals(cp) && !QCP.is_notnull.equals(cp)) {
            sb.append(' ').append(literal(value));
        }
        for (QFilterNest n : nests) {
            sb.insert(0, '(').append(' ').append(n.op).append(" (").append(n.filter).append("))");
        }
        return sb.toString();
    }

    private static String literal(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Collection || v instanceof Object[]) {
            Collection<?> c = v instanceof Collection ? (Collection<?>) v : java.util.Arrays.asList((Object[]) v);
            StringBuilder sb = new StringBuilder("(");
            for (Object o : c) {
                sb.append(sb.length() > 1 ? "," : "").append(literal(o));
            }
            return sb.append(')').toString();
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }
}
