/* Stand-in for the host platform: a date and time field (the metadata files give it no display mask). */
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {
    public DateTimeProp() {
        propertyType = Date.class;
    }

    /** The display mask: none here. */
    public String getMask() {
        return null;
    }

    @Override
    public Object convertValue(Object value) {
        if (value instanceof java.time.LocalDateTime) {
            return java.sql.Timestamp.valueOf((java.time.LocalDateTime) value);
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            String text = ((String) value).trim();
            try {
                return new java.text.SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (java.text.ParseException e) {
                throw new IllegalArgumentException(text, e);
            }
        }
        if (value instanceof Long) {
            return new Date((Long) value);
        }
        if (value instanceof Date && value.getClass() != Date.class) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }
}
