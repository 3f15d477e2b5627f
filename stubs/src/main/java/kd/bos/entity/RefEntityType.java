/* Stand-in for the host platform: the type of the objects a base data reference carries. A reference
 * here loads the whole object, so its extend name lists every property of the entity's header. */
package kd.bos.entity;

import java.util.StringJoiner;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class RefEntityType extends EntityType {
    public RefEntityType() {
    }

    public RefEntityType(String name) {
        super(name);
    }

    /** The referenced properties, joined by commas. */
    public String getExtendName() {
        StringJoiner names = new StringJoiner(",");
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof DynamicCollectionProperty)) {
                names.add(p.getName());
            }
        }
        return names.toString();
    }
}
