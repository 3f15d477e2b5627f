/* Stand-in for the host platform: a date field of an entity's designer metadata. */
package kd.bos.metadata.entity.commonfield;

public class DateField extends Field<java.util.Date> {
    public DateField(String key) {
        super(key);
    }
}
