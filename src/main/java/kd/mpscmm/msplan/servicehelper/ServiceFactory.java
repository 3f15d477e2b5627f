/*
 * Maps service names to fully qualified implementation class names and hands out instances of
 * those classes. A static table is filled once when the class loads. A lookup by interface class
 * reduces to a lookup by that class's simple name. The stored class name is then passed to
 * TypesContainer, which supplies the object. Unknown names fail with a localized RuntimeException.
 */
package kd.mpscmm.msplan.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * 获取服务类。
 *
 */
public class ServiceFactory {
    /**
     * Keys are mostly interface simple names, and values are implementation class names. Putting
     * the same key twice keeps only the later class name.
     */
    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        /**
         * 注册服务类。
         */
        serviceMap.put("IMMCDataSyncService", "kd.mpscmm.msplan.mservice.service.datasync.MMCDataSyncService");
        serviceMap.put("IMPDMCheckInvLevelService",
                "kd.mpscmm.msplan.mservice.service.mpdm.MPDMCheckInvLevelService");
        serviceMap.put("IPlanOrderDropService",
                "kd.mpscmm.msplan.mservice.service.mrp.planorder.PlanOrderDropServiceImpl");
        // The key matches the implementation's own simple name, so passing DataFetcher.class
        // itself resolves here.
        serviceMap.put("DataFetcher", "kd.mpscmm.msplan.mservice.service.datafetch.DataFetcher");
        serviceMap.put("IMRPBOMCheckService", "kd.mpscmm.msplan.mservice.service.mrp.MRPBOMCheckServiceImpl");
        serviceMap.put("IPlanOrderSplitService",
                "kd.mpscmm.msplan.mservice.service.mrp.planorder.PlanOrderSplitServiceImpl");
        serviceMap.put("IPlanScopeService", "kd.mpscmm.msplan.mservice.service.planscope.PlanScopeServiceimpl");
        serviceMap.put("IMRPCalcRuntimeService",
                "kd.mpscmm.msplan.mservice.service.mrp.MRPCalcRuntimeService");
        serviceMap.put("DropPlanOrderLogUpgradeService",
                "kd.mpscmm.msplan.mservice.service.upgrade.DropPlanOrderLogUpgradeService");
        serviceMap.put("IPriorityCalculationService",
                "kd.mpscmm.msplan.mservice.service.mrp.PriorityCalculationServiceImpl");
        serviceMap.put("MetadataCheckService",
                "kd.mpscmm.msplan.mservice.service.metadatascan.MetadataCheckServiceImpl");
        serviceMap.put("IResourceCheckBuildResult",
                "kd.mpscmm.msplan.mservice.service.resourcecheck.ResourceCheckBuildResultService");
        serviceMap.put("MsplanLangeuageUpgradeService",
                "kd.mpscmm.msplan.mservice.service.upgrade.MsplanLangeuageUpgradeService");
        serviceMap.put("MsplanPriorityLangeuageUpgradeService",
                "kd.mpscmm.msplan.mservice.service.upgrade.ExcuteSQLMSPLANMuLanguageServiceImpl");
        serviceMap.put("MsplanMulLangTextUpgradeService",
                "kd.mpscmm.msplan.mservice.service.upgrade.MsplanMulLangTextUpgradeServiceImpl");
        serviceMap.put("MsplanMulLangTextResUpgradeService",
                "kd.mpscmm.msplan.mservice.service.upgrade.MsplanMulLangTextResUpgradeServiceImpl");
        serviceMap.put("IReportExtModelHisDataUpdate",
                "kd.mpscmm.msplan.mservice.service.reportext.ReportExtModelHisDataUpdateImpl");
        serviceMap.put("PriorityUpgradeService",
                "kd.mpscmm.msplan.mservice.service.upgrade.PriorityUpgradeService");
        serviceMap.put("ReportExtHisDataUpgradeService",
                "kd.mpscmm.msplan.mservice.service.upgrade.ReportExtHisDataUpgradeService");
    }

    /**
     * The cast is unchecked because of erasure, so a registered class that does not implement T
     * fails with a ClassCastException where the caller uses the result, not here.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        // Only the simple name is used, so two interfaces with the same simple name in different
        // packages share one entry. For example, IPlanScopeService.class becomes
        // "IPlanScopeService" and resolves to PlanScopeServiceimpl.
        return (T)getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // An unregistered name is reported with the requested name filled into the %s of the
        // localized message.
        if (className == null) {
            throw new RuntimeException(String
                .format(ResManager.loadKDString("未找到%s服务实现。", "ServiceFactory_0", "mpscmm-msplan-servicehelper"), serviceName));
        }
        // Creating and keeping the instance is left to TypesContainer, keyed by the class name
        // string.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }

}
