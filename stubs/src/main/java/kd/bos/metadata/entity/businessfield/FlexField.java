/* Stand-in for the host platform: a flexible (auxiliary dimension) field of an entity's designer metadata. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class FlexField extends Field<Object> {
    public FlexField(String key) {
        super(key);
    }
}
