/* Stand-in for the host platform: runs an entity's operation without a form (see Operations). */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Metadata;
import kd.bos.standin.Operations;
import kd.bos.standin.Orm;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] dataEntities,
                                                 OperateOption option) {
        return Operations.execute(operateKey, entity, dataEntities, option);
    }

    public static OperationResult executeOperate(String operateKey, String entity, Object[] pks, OperateOption option) {
        return Operations.execute(operateKey, entity, Orm.load(Metadata.entityType(entity), pks), option);
    }
}
