/* Stand-in for the host platform: a combo field of an entity's designer metadata. */
package kd.bos.metadata.entity.commonfield;

public class ComboField extends Field<String> {
    public ComboField(String key) {
        super(key);
    }
}
