/* Stand-in for the host platform: an integer field. */
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        propertyType = Integer.class;
        defaultValue = 0;
    }

    @Override
    public Object convertValue(Object value) {
        if (value instanceof Number && !(value instanceof Integer)) {
            return ((Number) value).intValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return new java.math.BigDecimal(((String) value).trim()).intValue();
        }
        return value;
    }
}
