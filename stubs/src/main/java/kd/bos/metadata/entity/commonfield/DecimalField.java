/* Stand-in for the host platform: a decimal field of an entity's designer metadata. */
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field<java.math.BigDecimal> {
    public DecimalField(String key) {
        super(key);
    }
}
