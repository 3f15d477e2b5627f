/* Stand-in for the host platform: a multi-language text field of an entity's metadata (its texts are
 * also kept in the entity's "_l" table). */
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class MuliLangTextField extends EntityItem<String> {
    public MuliLangTextField(String key) {
        super(key);
    }
}
