/* Stand-in for the host platform: writes business objects straight to storage (no operation, no
 * plug-ins), one write at a time so that concurrent writers of the same object do not interleave. */
package kd.bos.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.standin.Storage;

public class BusinessDataWriter {
    private static final Object LOCK = new Object();

    public static void save(IDataEntityType type, Object[] dataEntities) {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object o : dataEntities) {
            objects.add((DynamicObject) o);
        }
        synchronized (LOCK) {
            Storage.save(objects);
        }
    }

    public static void update(IDataEntityType type, Object[] dataEntities) {
        save(type, dataEntities);
    }
}
