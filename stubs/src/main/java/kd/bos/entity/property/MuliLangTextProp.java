/* Stand-in for the host platform: a multi-language text field; its value is an OrmLocaleValue, kept
 * in the main table and in the entity's _l table. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class MuliLangTextProp extends TextProp {
    public MuliLangTextProp() {
        defaultValue = null;
    }

    public boolean isGL() {
        return true;
    }

    @Override
    public Object getDefaultValue() {
        return new OrmLocaleValue();
    }

    @Override
    public Object convertValue(Object value) {
        if (value == null || value instanceof OrmLocaleValue) {
            return value == null ? new OrmLocaleValue() : value;
        }
        if (value instanceof java.util.Map) {
            OrmLocaleValue v = new OrmLocaleValue();
            ((java.util.Map<?, ?>) value).forEach((k, x) -> v.put(String.valueOf(k), x == null ? null : x.toString()));
            return v;
        }
        return new OrmLocaleValue(value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value.toString());
    }
}
