/* Stand-in for the host platform: a field a filter row names, resolved on an entity type: the field
 * of the entity it starts at (srcFieldKey) and, for a path through a base data field
 * ("supplier.number"), the entity referred to and the property of it (refPropKey). Null when the
 * entity has no such field. */
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

public class FilterField {
    private final String srcFieldKey;
    private final String refEntityId;
    private final String refPropKey;

    private FilterField(String srcFieldKey, String refEntityId, String refPropKey) {
        this.srcFieldKey = srcFieldKey;
        this.refEntityId = refEntityId;
        this.refPropKey = refPropKey;
    }

    public static FilterField create(MainEntityType entityType, String fieldName) {
        if (entityType == null || fieldName == null) {
            return null;
        }
        int dot = fieldName.indexOf('.');
        String key = dot < 0 ? fieldName : fieldName.substring(0, dot);
        IDataEntityProperty p = entityType.findProperty(key);
        if (p == null) {
            return null;
        }
        if (dot < 0) {
            return new FilterField(key, null, null);
        }
        return p instanceof BasedataProp ? new FilterField(key, ((BasedataProp) p).getBaseEntityId(), fieldName.substring(dot + 1)) : null;
    }

    public String getSrcFieldKey() {
        return srcFieldKey;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public String getRefPropKey() {
        return refPropKey;
    }
}
