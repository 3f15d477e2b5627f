/* Stand-in for the host platform: saves business objects to the stand-in's storage (new ids for new
 * objects and entry rows), without running any operation. */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.standin.Orm;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        Orm.save(Arrays.asList(objects));
        return Arrays.stream(objects).map(DynamicObject::getPkValue).toArray();
    }

    public static Object[] save(DynamicObjectType type, Object[] objects) {
        return save(Arrays.stream(objects).map(o -> (DynamicObject) o).toArray(DynamicObject[]::new));
    }

    /** Runs the entity's "save" operation on the objects (see OperationServiceHelper). */
    public static kd.bos.entity.operate.result.OperationResult saveOperate(String entity, DynamicObject[] objects,
                                                                           kd.bos.dataentity.OperateOption option) {
        return kd.bos.standin.Operations.execute("save", entity, objects, option);
    }

    public static void update(DynamicObject[] objects) {
        save(objects);
    }

    public static void update(DynamicObject object) {
        save(new DynamicObject[] {object});
    }
}
