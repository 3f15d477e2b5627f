/* Stand-in for the host platform: a decimal field. */
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    protected int scale = 10;

    public DecimalProp() {
        propertyType = BigDecimal.class;
        defaultValue = BigDecimal.ZERO;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    public Object convertValue(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return value;
        }
        String s = value.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }
}
