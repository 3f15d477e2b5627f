/*
 * Creates and saves a calculation log record for one benchmark material calculation run. The
 * single static method loads the chosen benchmark scheme and copies its id, name and number onto a
 * new log object. It also fills in the org, plan date, current user and run-mode fields, asks the
 * coding rule service for a number, and saves the log before returning it, so callers always
 * receive a record that is already persisted.
 */
package kd.mpscmm.msplan.mservice.service.benchmark.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 标杆料号计算工具
 */
public class BenchmarkUtils {
    // 运算日志方案名标准(参照计划方案)
    private static final String CACULATE_LOG = "mrp_benchmark_log";
    /**
     * Entity key of the benchmark scheme; the scheme id passed in is loaded from this entity, and
     * the same key is written into the log's plangramentity field.
     */
    private static final String MRP_PLANGRAMENTITY = "mrp_benchmarkset";
    public static final String PLANGRAMENTITY = "plangramentity";
    public static final String CALCULATEPRO = "calculatepro";
    public static final String CREATEORG = "createorg";
    public static final String USEORG = "useorg";
    public static final String PLANTYPE = "plantype";
    public static final String PLANGRAM = "plangram";
    public static final String PROGRAMNAME = "programname";
    public static final String PROGRAMNUMBER = "programnumber";
    public static final String PLANDATE = "plandate";
    public static final String CREATOR = "creator";
    public static final String STARTDATE = "startdate";
    public static final String OPERATMODE = "operatmode";
    public static final String OPERATMODEKEY = "operatmodekey";
    public static final String RUNTYPE = "runtype";


    /**
     * 创建运算日志
     */
    public static DynamicObject createCaculateLog(Object schedulingSchemeId, Long orgId, Date planDate, String operatmodekey) {
        // The scheme's id, name and number are read from the result without a check, so the id
        // must point to an existing scheme.
        DynamicObject sSymbol = BusinessDataServiceHelper.loadSingle(schedulingSchemeId, MRP_PLANGRAMENTITY);
        // One localized title fills both plan type and operation mode, so the two fields always
        // show the same text.
        String title = ResManager.loadKDString("标杆料计算", "BenchmarkUtils_1", "mpscmm-msplan-mservice", new Object[0]);
        DynamicObject sl = BusinessDataServiceHelper.newDynamicObject(CACULATE_LOG);
        sl.set(CREATOR, RequestContext.get().getCurrUserId());
        // 计算状态-运行中
        sl.set("calculatestatus", "D");
        // 结束条件-迭代完毕
        sl.set("ctrlstrategy", "7");
        sl.set(STARTDATE, new Date());
        // The single orgId argument fills both the creating org and the using org.
        sl.set(CREATEORG, orgId);
        sl.set(USEORG, orgId);
        // 方案状态-新建
        sl.set("status", "C");
        // 启用状态-启用
        sl.set("enable", "1");
        sl.set(PLANTYPE, title);
        sl.set(PLANGRAM, sSymbol.getLong("id"));
        sl.set(PROGRAMNAME, sSymbol.getString("name"));
        sl.set(PROGRAMNUMBER, sSymbol.getString("number"));
        sl.set(PLANGRAMENTITY, MRP_PLANGRAMENTITY);
        sl.set(PLANDATE, planDate);
        sl.set(CREATOR, RequestContext.get().getCurrUserId());
        sl.set(STARTDATE, new Date());
        sl.set(OPERATMODE, title);
        sl.set(OPERATMODEKEY, operatmodekey);
        sl.set(RUNTYPE, "BENCHMARK");
        //处理编码
        String number = CodeRuleServiceHelper.getNumber(CACULATE_LOG, sl, String.valueOf(RequestContext.get().getOrgId()));
        // When the rule yields an empty number, the number field keeps whatever value it had
        // before saving.
        if (StringUtils.isNotEmpty(number)) {
            sl.set("number", number);
        }
        // The log is saved before it is returned, so the caller can use its stored state right
        // away.
        SaveServiceHelper.save(new DynamicObject[]{sl});
        return sl;
    }
}
