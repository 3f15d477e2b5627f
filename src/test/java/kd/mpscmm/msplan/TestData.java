package kd.mpscmm.msplan;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test data written straight to storage: field / value pairs, references as ids. */
public final class TestData {
    private TestData() {
    }

    /** A new object of the entity with the values, not saved. */
    public static DynamicObject newObject(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        // Values alternate field name and value. An odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        return o;
    }

    /**
     * Returns the object it was given, so a save can be nested in another call.
     */
    public static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    /** A new object of the entity with the values, saved. */
    public static DynamicObject save(String entity, Object... values) {
        return save(newObject(entity, values));
    }
}
