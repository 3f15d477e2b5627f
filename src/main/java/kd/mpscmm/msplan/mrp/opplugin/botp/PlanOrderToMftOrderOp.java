/*
 * Fills inbound department, warehouse, location and plan scope on converted order entries that
 * have no warehouse yet. Before the lookup, it walks the target orders once to group material
 * master ids by a key of org id and entrust department id. Next it makes one remote call per
 * group, and a second walk writes each entry's result back. Both walks must skip the same entries
 * and build the same key, or entries will not find their group. It also sets the material master
 * on each entry from the entry's material.
 */
package kd.mpscmm.msplan.mrp.opplugin.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class PlanOrderToMftOrderOp extends PlanOrderToMmcOrderOp {

    private static final Log logger = LogFactory.getLog(PlanOrderToMftOrderOp.class);
    /**
     * Joins org id and department id into a group key, such as "100&&0"; the split later turns it
     * back into two ids.
     */
    private static final String _SPLIT_ = "&&";

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = this.getTgtMainType().toString();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
        Map<String, Set<Long>> orgmasterIdMap = new HashMap<>(100);
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject order = entity.getDataEntity();
            long orgid = order.getLong("org.id");
            // Orders without an org are skipped in both passes.
            if (orgid == 0) {
                continue;
            }
            DynamicObjectCollection orderEntrys = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject orderEntry : orderEntrys) {
                Long materialId = orderEntry.getLong("material.masterid.id");
                if (materialId == 0) {
                    continue;
                }
                // Entries that already have a warehouse keep it and are not included in any
                // lookup.
                if (orderEntry.get("warehouse") != null) {
                    continue;
                }
                long bailedorgId = getBailedorgId(orderEntry.getString("supplyrule"), order);
                // Each org/department key collects the distinct material master ids that need
                // inbound data.
                Set<Long> masterIdSet = orgmasterIdMap.computeIfAbsent(orgid + _SPLIT_ + bailedorgId, k -> new HashSet<>());
                masterIdSet.add(materialId);
            }
        }

        Map<String, Map<Long, Map<String, Object>>> mtfMessageMap = new HashMap<>(100);
        // One service call per distinct org/department pair, not one per entry.
        for (Map.Entry<String, Set<Long>> orgmasterIdEntry : orgmasterIdMap.entrySet()) {
            String key = orgmasterIdEntry.getKey();
            String[] orgIds = key.split(_SPLIT_);
            Long orgid = Long.valueOf(orgIds[0]);
            Long bailedorgId = Long.valueOf(orgIds[1]);
            Set<Long> masterIdSet = orgmasterIdEntry.getValue();
            Map<Long, Map<String, Object>> mtfMessage = getMtfMessage(orgid, masterIdSet, bailedorgId);
            logger.info("根据参数组织orgid {} 物料masterIdSet{} 部门entrustdept{}  获取入库信息："+ mtfMessage, orgid, masterIdSet, bailedorgId);
            mtfMessageMap.put(key, mtfMessage);
        }
        // The second pass repeats the first pass's skips and key building, so each remaining entry
        // looks up the group it was added to.
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject order = entity.getDataEntity();
            long orgid = order.getLong("org.id");
            if (orgid == 0) {
                continue;
            }
            DynamicObjectCollection orderEntrys = order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject orderEntry : orderEntrys) {
                Long materialId = orderEntry.getLong("material.masterid.id");
                if (materialId == 0) {
                    continue;
                }
                if (orderEntry.get("warehouse") != null) {
                    continue;
                }
                long bailedorgId = getBailedorgId(orderEntry.getString("supplyrule"), order);
                Map<Long, Map<String, Object>> mtfMessage = mtfMessageMap.get(orgid + _SPLIT_ + bailedorgId);
                // There is no result for this key, so the entry's fields stay as they are.
                if (mtfMessage == null) {
                    continue;
                }
                // Materials missing from the service result are left unchanged.
                Map<String, Object> map = mtfMessage.get(materialId);
                if (map == null) {
                    continue;
                }
                logger.info("获取入库信息：" + map);
                // Value keys read here are the ones expected in each material's result map.
                orderEntry.set("inwardept_id",map.get("inwarorg"));
                orderEntry.set("warehouse_id",map.get("inwarehouse"));
                orderEntry.set("location_id",map.get("inwarelocation"));
                orderEntry.set("planscope_id",map.get("planscope"));
            }

        }
    }

    /**
     * Returns the entrust department id only when the supply rule is "C", otherwise 0. For
     * example, rule "C" with department 200 and org 100 gives the key "100&&200", and any other
     * rule gives "100&&0".
     */
    private long getBailedorgId(String supplyrule, DynamicObject order) {
        long bailedorgId = 0;
        // 供应规则为C时取委托部门
        if (StringUtils.isNotBlank(supplyrule) && "C".equals(supplyrule)) {
            bailedorgId = order.getLong("entrustdept.id");
        }
        return bailedorgId;
    }

    private Map<Long, Map<String, Object>> getMtfMessage(Long orgid, Set<Long> masterIdSet, Long bailedorg) {
        // The result is cast to a map keyed by material master id, holding one map of inbound
        // values per material.
        Map<Long, Map<String, Object>> mtfMessage = (Map<Long, Map<String, Object>>) DispatchServiceHelper
                .invokeBizService("bd", "mpdm", "IPlanScopeHelperService", "getMaterialInwareInfo", new Object[]{orgid, bailedorg, masterIdSet});
        return mtfMessage;
    }

    /**
     * Sets materielmasterid only when both the material and its master are present; otherwise the
     * entry is left unchanged.
     */
    @Override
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
