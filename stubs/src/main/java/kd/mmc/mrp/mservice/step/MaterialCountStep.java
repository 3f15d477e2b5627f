/* Stand-in for an algorithm step of the MRP application (cloud mmc, app mrp), handed to a
 * calculation run by its registration in mrp_algoregister: it counts the audited materials of the
 * run's plan organisation (the run log's createorg), keeps the count in the run's params under
 * "materialcount" and reports it; an organisation without materials fails the step. */
package kd.mmc.mrp.mservice.step;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

public class MaterialCountStep implements ICalcStep {
    @Override
    public String doWork(ExecutionEnv ctx, int stepIdx) {
        DynamicObject runLog = ctx.getRunLog();
        Object orgId = runLog.get("createorg_id");
        int count = orgId == null ? 0 : QueryServiceHelper.query("bd_material", "id",
            new QFilter[] {new QFilter("createorg", "=", orgId), new QFilter("status", "=", "C")}).size();
        if (count == 0) {
            throw new KDBizException(String.format("计划组织（%s）没有可计划的物料。", orgId));
        }
        ctx.getParams().put("materialcount", String.valueOf(count));
        return String.format("步骤%d：计划组织（%s）可计划物料%d个。", stepIdx, orgId, count);
    }
}
