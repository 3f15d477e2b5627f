/* Stand-in for the host platform: a field that shows a property of a base data field of the same
 * entity (e.g. the material's name); the stand-in's metadata files declare none, so an entity's items
 * hold no such field. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityItem;

public class BasedataPropField extends EntityItem<Object> {
    private final LocaleString name;
    private final String refBaseFieldId;
    private final String refDisplayProp;

    public BasedataPropField(String key, LocaleString name, String refBaseFieldId, String refDisplayProp) {
        super(key);
        this.name = name;
        this.refBaseFieldId = refBaseFieldId;
        this.refDisplayProp = refDisplayProp;
    }

    public LocaleString getName() {
        return name;
    }

    public String getRefBaseFieldId() {
        return refBaseFieldId;
    }

    public String getRefDisplayProp() {
        return refDisplayProp;
    }
}
