/* Stand-in for the host platform: a check box field of an entity's designer metadata. */
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field<Boolean> {
    public CheckBoxField(String key) {
        super(key);
    }
}
