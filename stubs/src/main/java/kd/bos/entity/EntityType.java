/* Stand-in for the host platform: an entity (the header or an entry) of a form's data, built from the
 * metadata files; its alias is its database table. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;

public class EntityType extends DynamicObjectType {
    protected String dbRouteKey = "scm";

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    /** The fields of this entity alone (no entries, and the primary key is no field), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if ((!(p instanceof DynamicCollectionProperty) || p instanceof kd.bos.entity.property.MulBasedataProp) && p != primaryKey) {
                if (p instanceof FieldProp || p instanceof kd.bos.entity.property.BasedataProp
                    || p instanceof kd.bos.entity.property.MulBasedataProp) {
                    fields.put(p.getName(), p);
                }
            }
        }
        return fields;
    }

    public EntityType getEntityType(String name) {
        return name != null && name.equals(this.name) ? this : null;
    }
}
