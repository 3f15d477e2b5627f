/* Stand-in for a drop control algorithm of another application, handed to the plan order drop by
 * configuration (mrp_algoregister.algoimpletcalss): target bills are saved by "submit"; each plan
 * order written back gets the target entity and bill number it was dropped into as its schedule;
 * a failed plan order gets its error as its schedule. */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.mservice.mrp.algoregister.api.IDropDataCtrlService;

public class DropDataCtrl implements IDropDataCtrlService {
    @Override
    public String getCustomOperation(String targetEntity) {
        return "submit";
    }

    @Override
    public List<DynamicObject> customHanleData(DynamicObject[] planOrders, Map<Object, Object> planOrderTargetMap,
                                               Map<Object, DynamicObject> targetOrderMap, String targetEntity) {
        for (DynamicObject planOrder : planOrders) {
            DynamicObject target = targetOrderMap.get(planOrderTargetMap.get(planOrder.getPkValue()));
            planOrder.set("schedule", target == null ? " " : targetEntity + " " + target.getString("billno"));
        }
        return new ArrayList<>(Arrays.asList(planOrders));
    }

    @Override
    public void failCustomHanleData(DynamicObject[] planOrders, Map<Long, String> errorMap, String targetEntity) {
        List<DynamicObject> failed = new ArrayList<>();
        for (DynamicObject planOrder : planOrders == null ? new DynamicObject[0] : planOrders) {
            String error = errorMap.get(planOrder.getLong("id"));
            if (error != null) {
                planOrder.set("schedule", error.length() > 200 ? error.substring(0, 200) : error);
                failed.add(planOrder);
            }
        }
        SaveServiceHelper.save(failed.toArray(new DynamicObject[0]));
    }
}
