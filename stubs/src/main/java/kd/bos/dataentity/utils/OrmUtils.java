/* Stand-in for the host platform: copies of data entities. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {
    /** A deep copy of an object of this type: its values, references (by id) and entry rows; stored
     * properties only when onlyDbProperty, without primary keys (of the object and its rows) when
     * clearPrimaryKeyValue, so that it is saved as new. */
    public static Object clone(DynamicObject source, IDataEntityType type, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return copy(source, (DynamicObjectType) type, onlyDbProperty, clearPrimaryKeyValue);
    }

    private static DynamicObject copy(DynamicObject source, DynamicObjectType type, boolean onlyDb, boolean clearPk) {
        DynamicObject target = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (!source.containsProperty(p.getName()) || (onlyDb && p.isDbIgnore() && !(p instanceof DynamicCollectionProperty))
                || (clearPk && p == type.getPrimaryKey())) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getItemType();
                for (DynamicObject row : source.getDynamicObjectCollection(p.getName())) {
                    target.getDynamicObjectCollection(p.getName()).add(copy(row, itemType, onlyDb, clearPk));
                }
            } else if (p instanceof DynamicComplexProperty) {
                target.set(p.getName() + "_id", source.get(p.getName() + "_id"));
            } else {
                target.set(p, source.get(p.getName()));
            }
        }
        return target;
    }
}
