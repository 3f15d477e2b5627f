/* Stand-in for another application (MRP): starts an MRP calculation for a plan program, a planning
 * organization and a plan date, as a schedule plan's execute rule calls it, and stops the running
 * calculations of a plan (IMRPStopCalcService). It writes the run log (mrp_caculatelog, status D
 * running, the plan program as plangram, one step row), answers with the log id at once, and runs the
 * calculation on another thread, one run of a plan at a time (the DLock "mrp_planprogram-<id>"): finished
 * (A) when the planning organization exists, else failed (B) with the step's message; a stopped run
 * ends as stopped (C). Step results are the texts of the log's entryresult items. */
package kd.mmc.mrp.servicehelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MRPCalcService {
    private static final String LOG = "mrp_caculatelog";
    private static final String PROGRAM = "mrp_planprogram";
    private static final Map<Object, Thread> RUNS = new ConcurrentHashMap<>();

    public Map<String, Object> startCalc(String programNumber, Long planOrgId, Date planDate) {
        DynamicObject program = QueryServiceHelper.queryOne(PROGRAM, "id", new QFilter[] {new QFilter("number", "=", programNumber)});
        long plan = program == null ? 0L : program.getLong("id");
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG);
        log.set("calculatestatus", "D");
        log.set("programnumber", programNumber);
        log.set("plangram", plan);
        log.set("plangramentity", PROGRAM);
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
        Thread run = new Thread(() -> run(logId, plan, planOrgId), "mrp-calc-" + logId);
        run.setDaemon(true);
        RUNS.put(logId, run);
        run.start();
        Map<String, Object> result = new HashMap<>(2);
        result.put("logId", logId);
        result.put("entryIndex", 0);
        return result;
    }

    public void stopCalc(String planId) {
        stopCalc(planId, null);
    }

    /** Interrupts the running calculations of the plan; each ends its log as stopped. */
    public void stopCalc(String planId, String planEntity) {
        QFilter filter = new QFilter("plangram", "=", Long.valueOf(planId)).and("calculatestatus", "=", "D");
        if (planEntity != null) {
            filter.and("plangramentity", "=", planEntity);
        }
        for (DynamicObject log : QueryServiceHelper.query(LOG, "id", filter.toArray())) {
            Thread run = RUNS.get(log.get("id"));
            if (run != null) {
                run.interrupt();
            }
        }
    }

    private static void run(Object logId, long plan, Long planOrgId) {
        DLock lock = DLock.create(PROGRAM + "-" + plan);
        lock.lock();
        try {
            finish(logId, planOrgId, Thread.interrupted());
        } finally {
            RUNS.remove(logId);
            lock.unlock();
        }
    }

    private static void finish(Object logId, Long planOrgId, boolean stopped) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, LOG);
        boolean orgExists = planOrgId != null && QueryServiceHelper.exists("bos_org", planOrgId);
        String status = stopped ? "C" : orgExists ? "A" : "B";
        DynamicObjectCollection steps = log.getDynamicObjectCollection("entryentity");
        steps.get(0).set("entryresult", stopped ? "手动终止" : orgExists ? "计算完成" : "异常终止");
        steps.get(0).set("entrydetailmsg", stopped || orgExists ? null : "计划组织 " + planOrgId + " 不存在。");
        log.set("calculatestatus", status);
        if (!stopped) {
            log.set("calculatepro", orgExists ? new BigDecimal(100) : BigDecimal.ZERO);
        }
        log.set("enddate", new Date());
        SaveServiceHelper.update(log);
    }
}
