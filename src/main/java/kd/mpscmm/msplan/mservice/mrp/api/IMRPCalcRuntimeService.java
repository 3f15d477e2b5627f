/*
 * Each startCalc overload returns a Long and takes the plan, org, run mode and log entity. The
 * longer overloads add a context id, and then a lookupLocal flag.
 */
package kd.mpscmm.msplan.mservice.mrp.api;

import java.util.Date;
import java.util.Map;

/**
 * MRP 运算运行服务：创建运行日志、按业务方案启动运算、执行单个步骤、终止运算、标杆料计算
 */
public interface IMRPCalcRuntimeService {

    Long initRuntime(String logEntityNumber);

    Long startCalc(Long bizPlanId, Long planOrgId, String planOrgName, String runMode, String runModeName, String logEntityNumber);

    Long startCalc(Long ctxId, Long bizPlanId, Long planOrgId, String planOrgName, String runMode, String runModeName, String logEntityNumber);

    Long startCalc(Long ctxId, Long bizPlanId, Long planOrgId, String planOrgName, String runMode, String runModeName, String logEntityNumber, boolean lookupLocal);

    void stopCalc(Long envId);

    /**
     * The step is named by its implementation class and index, and the result comes back as a
     * String.
     */
    String runStep(String stepImplClass, int stepIdx, String logEntityNumber, Long envId);

    Map<String, Object> startBenchMarkCalc(Long schedulingSchemeID, Long planOrgId, Date planDate);
}
