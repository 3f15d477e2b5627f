/*
 * Fills stock-in defaults on the target order entries produced by a bill conversion.
 * afterFieldMapping makes two passes over the target bills. The first groups material master ids
 * under a key built from the bill's org and an entrusted-dept id chosen per entry. Between the
 * passes, one getMaterialInwareInfo service call is made per key. The second pass writes the
 * returned dept, warehouse, location and plan scope onto the entries. Entries that already have a
 * warehouse or lack a material master id are left out of both passes, and setEntryMaterial copies
 * the material's master record onto an entry.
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
import kd.bos.servicehelper.DispatchServiceHelper;

public class PlanOrderToOmOrderOp extends PlanOrderToMmcOrderOp{

    /**
     * Joins the org id and the entrusted-dept id into one map key; both parts are numeric, so
     * splitting on it later gives back exactly two parts.
     */
    private static final String _SPLIT_ = "&&";
    @Override public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = this.getTgtMainType().getName();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
        // 收集需要获取入库信息的物料和组织
        Map<String, Set<Long>> orgmasterIdMap = new HashMap<>(100);
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject order = entity.getDataEntity();
            long orgid = order.getLong("org.id");
            // Bills without an org are neither queried nor filled.
            if (orgid == 0L) {
                continue;
            }
            DynamicObjectCollection orderEntrys= order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject orderEntry:orderEntrys) {
                Long materialId =orderEntry.getLong("material.masterid.id");
                // Same skip rule as the fill pass below, so every entry that is filled had its
                // material queried under its own key.
                if (materialId == 0L || orderEntry.get("warehouse") != null) {
                    continue;
                }
                long bailedorgId = getBailedorgId(orderEntry.getString("supplyrule"), order);
                // Key example: org 100 with supplyrule "C" and entrustdept 7 gives "100&&7"; any
                // other supplyrule gives "100&&0", so all such entries of one org share a single
                // query.
                Set<Long> masterIdSet = orgmasterIdMap.computeIfAbsent(orgid + _SPLIT_ + bailedorgId, k -> new HashSet<>());
                masterIdSet.add(materialId);
            }
        }
        Map<String,Map<Long,Map<String,Object>>> mtfMessageMap =new HashMap<>(100);
        // One remote call per distinct org/dept key rather than per entry; the sets already hold
        // each master id once.
        for (Map.Entry<String, Set<Long>> orgmasterIdEntry: orgmasterIdMap.entrySet()) {
            String key = orgmasterIdEntry.getKey();
            String[] orgIds = key.split(_SPLIT_);
            Long orgid = Long.valueOf(orgIds[0]);
            Long bailedorgId = Long.valueOf(orgIds[1]);
            Set<Long> masterIdSet = orgmasterIdEntry.getValue();
            // The result is keyed by material master id, and each value holds inwarorg,
            // inwarehouse, inwarelocation and planscope.
            Map<Long,Map<String,Object>> mtfMessage= getMtfMessage(orgid, masterIdSet, bailedorgId);
            mtfMessageMap.put(key,mtfMessage);
        }
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject order = entity.getDataEntity();
            long orgid = order.getLong("org.id");
            if (orgid == 0L) {
                continue;
            }
            DynamicObjectCollection orderEntrys= order.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject orderEntry:orderEntrys) {
                Long materialId =orderEntry.getLong("material.masterid.id");
                if (materialId == 0L ||orderEntry.get("warehouse")!=null) {
                    continue;
                }
                long bailedorgId = getBailedorgId(orderEntry.getString("supplyrule"), order);
                // The key is rebuilt exactly as in the first pass; a null result skips all entries
                // of that key, and a material missing from the result keeps its mapped values.
                Map<Long, Map<String, Object>> mtfMessage = mtfMessageMap.get(orgid + _SPLIT_ + bailedorgId);
                if(mtfMessage==null) {
                    continue;
                }
                Map<String, Object> map=mtfMessage.get(materialId);
                if(map==null) {
                    continue;
                }
                orderEntry.set("inwardept_id",map.get("inwarorg"));
                orderEntry.set("warehouse_id",map.get("inwarehouse"));
                orderEntry.set("location_id",map.get("inwarelocation"));
                orderEntry.set("planscope_id",map.get("planscope"));
            }
        }

    }
    private long getBailedorgId(String supplyrule, DynamicObject order) {
        long bailedorgId = 0L;
        // Only supplyrule "C" takes the bill's entrustdept id; every other value, blank included,
        // yields 0.
        if (StringUtils.isNotBlank(supplyrule) && "C".equals(supplyrule)) {
            bailedorgId=order.getLong("entrustdept.id");
        }
        return bailedorgId;
    }

    private Map<Long, Map<String, Object>> getMtfMessage(Long orgid,Set<Long> masterIdSet,Long bailedorg) {
        // Passes org, entrusted-dept id and the master id set, in that order, to the mpdm
        // plan-scope service and casts the reply to the per-material map.
        Map<Long,Map<String,Object>> mtfMessage =(Map<Long,Map<String,Object>>) DispatchServiceHelper.invokeBizService(
                "bd",
                "mpdm",
                "IPlanScopeHelperService",
                "getMaterialInwareInfo", new Object[] {
                        orgid,bailedorg,masterIdSet});
        return mtfMessage;
    }

    /**
     * 将分录物料对应的物料主档写入 materielmasterid
     *
     * @param treeentry
     */
    @Override
    protected void setEntryMaterial(DynamicObject treeentry) {
        // Leaves materielmasterid unchanged when either the material or its master record is
        // absent.
        DynamicObject materialinv = treeentry.getDynamicObject("material");
        if(materialinv!=null) {
            DynamicObject material = materialinv.getDynamicObject("masterid");
            if(material!=null) {
                treeentry.set("materielmasterid", material);
            }
        }
    }

}
