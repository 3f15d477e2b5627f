/*
 * Converts plan orders into production orders or work orders. When the source data arrives, each
 * row's material is replaced by a material production info id looked up by material and planning
 * org. If any row has no such id, the conversion fails. After conversion and the parent's own
 * handling, each target bill that has an org and entries gets a process route, material master and
 * unit handling on every entry. A bill with no code rule and a blank bill number gets a random
 * one. setEntryMaterial is protected so subclasses can replace how the material master is set.
 */
package kd.mpscmm.msplan.mrp.opplugin.botp;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;

/**
 * 计划订单下推-计划订单-->生产订单\工单
 *
 */
public class PlanOrderToMmcOrderOp extends PlanOrderToTargetOrderOp {

    private static final Log logger = LogFactory.getLog(PlanOrderToMmcOrderOp.class);

    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        long starttime = System.currentTimeMillis();
        // Field properties keyed by source field name; they read and write values on the raw
        // source rows.
        Map<String, DynamicProperty> dicMap = e.getFldProperties();
        // 数据源行
        List<DynamicObject> dataList = e.getSourceRows();
        // Groups materials by planning org, so one helper call covers all rows.
        Map<Object,Set<Object>> orgMaterialsMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject data : dataList) {
            // 物料
            Object materialId = dicMap.get("material").getValue(data);
            // 计划组织
            Object deptId = dicMap.get("proorpurorg").getValue(data);
            Set<Object> materialsSet = orgMaterialsMap.computeIfAbsent(deptId,k -> new HashSet<>());
            materialsSet.add(materialId);
        }
        List<Long> planOrderIds = new ArrayList<>(100);
        // The helper's result is keyed as "material&&org", the same order used in the lookup
        // below.
        Map<String, Long> materialmftInfosMap = PlanOrderHelper.getMaterialmftInfos(orgMaterialsMap);
        long endtime = System.currentTimeMillis();
        logger.info("计划订单下推查询生产信息耗时"+(endtime- starttime)+"ms");
        for (DynamicObject data : dataList) {
            // 物料
            Object materId = dicMap.get("material").getValue(data);
            // 计划组织
            Object org = dicMap.get("proorpurorg").getValue(data);
            Long materialmftInfoId = materialmftInfosMap.get(materId + "&&" +org);
            Object planOrderId = dicMap.get("id").getValue(data);
            // Rows with no production info are collected, and the loop still finishes, so the
            // error can list every failing plan order id at once.
            if(materialmftInfoId == null) {
                planOrderIds.add(Long.valueOf(planOrderId.toString()));
            }
            // Both fields get the same id; a row without one gets null here, but the exception
            // below stops the push anyway.
            dicMap.get("material").setValue(data,materialmftInfoId);
            dicMap.get("materiallmft").setValue(data,materialmftInfoId);
            logger.info("计划订单id"+planOrderId+"下推查询生产信息id"+materialmftInfoId);
        }
        if(planOrderIds != null && planOrderIds.size() > 0) {
            // Throwing here aborts the whole push, not just the failing rows.
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "%s&&物料编码无可用物料生产信息。",
                    "PlanOrderToMmcOrderOp_0", "mpscmm-msplan-opplugin",
                    new Object[0]),planOrderIds));
        }
        // Still measured from starttime, so this log includes the query time logged above.
        endtime = System.currentTimeMillis();
        logger.info("计划订单下推处理生产信息耗时"+(endtime- starttime)+"ms");
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // The parent's afterConvert runs first, before any entry here is touched.
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType().toString());
        int size = entitys.length;
        // Materials for all target bills are gathered once and shared by every coverMultiUnit
        // call.
        Map<Object, DynamicObject> materialsMap = getMaterials(entitys, "treeentryentity");
        // Taken from the first bill and reused for the code rule check of every bill.
        String entityNumber = null;
        // 循环生成目标单据
        for (int i = 0; i < size; i++) {
            ExtendedDataEntity entity = entitys[i];
            // 根据Entitykey获取目标单DataEntity对象
            DynamicObject bill = entity.getDataEntity();
            if(StringUtils.isBlank(entityNumber)){
                entityNumber = bill.getDataEntityType().getName();
            }

            DynamicObject org = bill.getDynamicObject("org");
            DynamicObjectCollection treeentryentity = bill.getDynamicObjectCollection("treeentryentity");
            String name = bill.getDataEntityType().getName();
            // A bill without an org or entries is skipped entirely, including bill number
            // handling.
            if (org == null || treeentryentity == null || treeentryentity.size() == 0) {
                continue;
            }

            for (DynamicObject treeentry : treeentryentity) {

                // 设置工艺路线
                setProcessroute(treeentry, org);
                // 设置物料主数据
                setEntryMaterial(treeentry);
                // Unit conversion uses the parent's coverMultiUnit and its cache.
                this.coverMultiUnit(name, treeentry, materialsMap, cacheMap);
            }
            // The code rule is checked per bill, using the bill's org id.
            boolean exist = CodeRuleServiceHelper.isExist(entityNumber, bill, org.getPkValue().toString());
            // 无编码规则且单据编号为空时，用随机值作为单号
            if (!exist && StringUtils.isBlank(bill.getString("billno"))) {
                // A UUID string is 36 characters, so only its first 30 are kept as the bill
                // number.
                bill.set("billno", UUID.randomUUID().toString().substring(0, 30));
            }
        }
    }

    /**
     * An existing route is kept. Otherwise the service is queried with the entry's material, org
     * and tracking fields. If it returns several routes, the last one in iteration order is used;
     * if it returns none, the route stays null.
     */
    private void setProcessroute(DynamicObject treeentry, DynamicObject org) {
        DynamicObject processroute = treeentry.getDynamicObject("processroute");
        if (processroute != null) {
            return;
        }
        // 物料
        DynamicObject mftmaterial = treeentry.getDynamicObject("material");
        // 生产版本
        DynamicObject manuversion = treeentry.getDynamicObject("manuversion");
        // 辅助属性
        DynamicObject auxproperty = treeentry.getDynamicObject("auxproperty");
        // 需求类型
        DynamicObject requireType = treeentry.getDynamicObject("requireType");
        // 专案号
        DynamicObject wbs = treeentry.getDynamicObject("wbs");
        // 项目号
        DynamicObject bdproject = treeentry.getDynamicObject("bdproject");
        // 跟踪号
        DynamicObject tracknumber = treeentry.getDynamicObject("tracknumber");
        Map<Object, DynamicObject> processroutes = (Map<Object, DynamicObject>)
                DispatchServiceHelper.invokeBizService("mmc", "fmm",
                        "MsProcessRouteQueryService", "queryProcessRouteMap",
                        new Object[]{mftmaterial, org, manuversion, auxproperty, requireType, wbs, bdproject, tracknumber, null});
        if (processroutes != null && !processroutes.isEmpty()) {
            for (Map.Entry<Object, DynamicObject> routes : processroutes.entrySet()) {
                processroute = routes.getValue();
            }
        }
        treeentry.set("processroute", processroute);
    }

    /**
     * Overridden by subclasses that need the material master set differently; here it is set only
     * when both the material and its master exist.
     */
    protected void setEntryMaterial(DynamicObject treeentry) {
        // 工单需要设置物料主数据
        DynamicObject materialinv = treeentry.getDynamicObject("material");
        if (materialinv != null) {
            DynamicObject material = materialinv.getDynamicObject("masterid");
            if (material != null) {
                treeentry.set("materielmasterid", material);
            }
        }
    }
}
