/* Stand-in for another application (MRP): starts an MRP calculation for a plan program, a planning
 * organization and a plan date, as a schedule plan's execute rule calls it. It writes the run log
 * (mrp_caculatelog, status D running, one step row), answers with the log id at once, and ends the run
 * on another thread: finished (A) when the planning organization exists, else failed (B) with the
 * step's message. Step results are the texts of the log's entryresult items. */
package kd.mmc.mrp.servicehelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MRPCalcService {
    private static final String LOG = "mrp_caculatelog";

    public Map<String, Object> startCalc(String programNumber, Long planOrgId, Date planDate) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG);
        log.set("calculatestatus", "D");
        log.set("programnumber", programNumber);
        log.set("createorg", planOrgId);
        log.set("plandate", planDate == null ? new Date() : planDate);
        log.set("startdate", new Date());
        DynamicObject step = log.getDynamicObjectCollection("entryentity").addNew();
        step.set("entryname", "MRP");
        step.set("entryresult", "运行中");
        SaveServiceHelper.save(new DynamicObject[] {log});
        log.set("number", "MRP-" + log.getPkValue());
        SaveServiceHelper.update(log);
        Object logId = log.getPkValue();
        Thread run = new Thread(() -> finish(logId, planOrgId), "mrp-calc-" + logId);
        run.setDaemon(true);
        run.start();
        Map<String, Object> result = new HashMap<>(2);
        result.put("logId", logId);
        result.put("entryIndex", 0);
        return result;
    }

    private static void finish(Object logId, Long planOrgId) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, LOG);
        boolean orgExists = planOrgId != null && QueryServiceHelper.exists("bos_org", planOrgId);
        String status = orgExists ? "A" : "B";
        DynamicObjectCollection steps = log.getDynamicObjectCollection("entryentity");
        steps.get(0).set("entryresult", orgExists ? "计算完成" : "异常终止");
        steps.get(0).set("entrydetailmsg", orgExists ? null : "计划组织 " + planOrgId + " 不存在。");
        log.set("calculatestatus", status);
        log.set("calculatepro", orgExists ? new BigDecimal(100) : BigDecimal.ZERO);
        log.set("enddate", new Date());
        SaveServiceHelper.update(log);
    }
}
