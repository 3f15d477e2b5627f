/* Stand-in for the host platform's serialization of data entities: a DynamicObject written with
 * SerializationUtils.serializeToBase64 is kept as this snapshot of its values (entity, simple values,
 * references as ids, entry rows as snapshots) and read back as a new object of the entity's type. */
package kd.bos.standin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;

public final class DataSnapshot implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String entity;
    private final Map<String, Object> values = new LinkedHashMap<>();

    private DataSnapshot(String entity) {
        this.entity = entity;
    }

    public static DataSnapshot of(DynamicObject object) {
        DataSnapshot s = new DataSnapshot(object.getDataEntityType().getName());
        for (IDataEntityProperty p : object.getDataEntityType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                List<DataSnapshot> rows = new ArrayList<>();
                for (DynamicObject row : object.getDynamicObjectCollection(p.getName())) {
                    rows.add(of(row));
                }
                s.values.put(p.getName(), rows);
            } else if (p instanceof DynamicComplexProperty) {
                s.values.put(p.getName(), (Serializable) object.get(p.getName() + "_id"));
            } else {
                s.values.put(p.getName(), object.get(p));
            }
        }
        return s;
    }

    public DynamicObject restore() {
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        restoreInto(object);
        return object;
    }

    private void restoreInto(DynamicObject object) {
        for (Map.Entry<String, Object> v : values.entrySet()) {
            IDataEntityProperty p = object.getDataEntityType().getProperties().get(v.getKey());
            if (p instanceof DynamicCollectionProperty) {
                for (Object row : (List<?>) v.getValue()) {
                    ((DataSnapshot) row).restoreInto(object.getDynamicObjectCollection(p.getName()).addNew());
                }
            } else if (p != null) {
                object.set(p, v.getValue());
            }
        }
    }
}
