/* Stand-in for the host platform: a long integer field (also the id of an entity or a reference). */
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        propertyType = Long.class;
        defaultValue = 0L;
    }

    public LongProp(boolean refId) {
        this();
    }

    @Override
    public Object convertValue(Object value) {
        if (value instanceof Number && !(value instanceof Long)) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return new java.math.BigDecimal(((String) value).trim()).longValue();
        }
        return value;
    }
}
