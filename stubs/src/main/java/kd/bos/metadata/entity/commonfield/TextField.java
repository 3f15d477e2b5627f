/* Stand-in for the host platform: a text field of an entity's designer metadata. */
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<String> {
    public TextField(String key) {
        super(key);
    }
}
