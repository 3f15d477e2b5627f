/*
 * Converts plan orders into target orders and fills defaults on their entries. afterFieldMapping
 * groups material master ids per org and entrusted-dept key. It queries getMaterialInwareInfo once
 * per key, logging each result. It then writes the returned dept, warehouse, location and plan
 * scope onto entries that have no warehouse yet. afterConvert asks the mpdm programme service for
 * each entry's default dept and programme and derives the product line. It then sets the material
 * master, passes the entry to coverMultiUnit, and gives the bill a random billno when no code rule
 * applies and billno is blank. getDataId turns the id forms these fields and services hold into a
 * Long.
 */
package kd.mpscmm.msplan.mrp.opplugin.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class PlanOrderToPropOrderOp extends PlanOrderToMmcOrderOp {
    /**
     * Logs the inward info fetched per key and applied per entry.
     */
    private final static Log logger = LogFactory.getLog(PlanOrderToPropOrderOp.class);

    /**
     * Separator for the "orgid&&bailedorgId" key; both parts are numeric, so a split always gives
     * two parts.
     */
    private static final String _SPLIT_ = "&&";

    @Override public void afterFieldMapping(AfterFieldMappingEventArgs e) {

        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        String tgtMainType = this.getTgtMainType().toString();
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
                // The fill pass applies the same skip rule, so only entries collected here can be
                // filled.
                if (materialId == 0L ||orderEntry.get("warehouse")!=null) {
                    continue;
                }
                long bailedorgId = getBailedorgId(orderEntry.getString("supplyrule"), order);
                // Key example: org 100 with supplyrule "C" and entrustdept 7 gives "100&&7"; other
                // supplyrules give "100&&0".
                Set<Long> masterIdSet = orgmasterIdMap.computeIfAbsent(orgid + _SPLIT_ + bailedorgId, k -> new HashSet<>());
                masterIdSet.add(materialId);
            }
        }
        Map<String,Map<Long,Map<String,Object>>> mtfMessageMap =new HashMap<>(100);
        for (Map.Entry<String, Set<Long>> orgmasterIdEntry: orgmasterIdMap.entrySet()) {
            String key = orgmasterIdEntry.getKey();
            String[] orgIds = key.split(_SPLIT_);
            Long orgid = Long.valueOf(orgIds[0]);
            Long bailedorgId = Long.valueOf(orgIds[1]);
            Set<Long> masterIdSet = orgmasterIdEntry.getValue();
            // One remote call per distinct key; the result is keyed by material master id.
            Map<Long,Map<String,Object>> mtfMessage= getMtfMessage(orgid, masterIdSet, bailedorgId);
            // The result map is concatenated into the pattern, while the three placeholders take
            // orgid, masterIdSet and bailedorgId.
            logger.info("根据参数组织orgid {} 物料masterIdSet{} 部门entrustdept{}  获取入库信息："+mtfMessage,orgid,masterIdSet,bailedorgId);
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
                // The key is rebuilt as in the first pass; a null result or a material absent from
                // it leaves the entry as mapped.
                Map<Long, Map<String, Object>> mtfMessage = mtfMessageMap.get(orgid + _SPLIT_ + bailedorgId);
                if(mtfMessage==null) {
                    continue;
                }
                Map<String, Object> map=mtfMessage.get(materialId);
                if(map==null) {
                    continue;
                }
                logger.info("获取入库信息："+map);
                // Copies the four returned ids into the entry's id fields.
                orderEntry.set("inwardept_id",map.get("inwarorg"));
                orderEntry.set("warehouse_id",map.get("inwarehouse"));
                orderEntry.set("location_id",map.get("inwarelocation"));
                orderEntry.set("planscope_id",map.get("planscope"));
            }
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(this.getTgtMainType().toString());
        int size = entitys.length;
        // 多计量单位信息缓存 <materialId,[解析后的多计量单位信息]>
        Map<Object, DynamicObject> materialsMap = getMaterials(entitys, "treeentryentity");
        String entityNumber = null;
        for (int i = 0; i < size; i++) {
            ExtendedDataEntity entity = entitys[i];
            DynamicObject bill = entity.getDataEntity();
            // The entity number is read from the first bill and reused for the code-rule check of
            // every later bill.
            if (StringUtils.isBlank(entityNumber)) {
                entityNumber = bill.getDataEntityType().getName();
            }
            DynamicObject org = bill.getDynamicObject("org");
            final DynamicObjectCollection treeentryentity =
                    bill.getDynamicObjectCollection("treeentryentity");
            final String name = bill.getDataEntityType().getName();
            // Computed once per bill; 0 when the bill has no transaction type.
            Long transactiontypeId=getDataId(bill.get("transactiontype"));
            // Bills with no org or no entries get neither service defaults nor a billno.
            if (org != null && treeentryentity != null && treeentryentity.size() != 0) {
                for (DynamicObject treeentry : treeentryentity) {
                    // A fresh map per entry holds transactiontype, materielmasterid and org as
                    // Long ids, with 0 where a value is absent.
                    Map<String, Object> paramMap = new HashMap<>(16);
                    DynamicObject materialinv = treeentry.getDynamicObject("material");
                    Long materialId=0L;
                    if(materialinv!=null) {
                        materialId=getDataId(materialinv.get("masterid"));
                    }
                    paramMap.put("transactiontype",transactiontypeId);
                    paramMap.put("materielmasterid",materialId);
                    Long orgId=getDataId(org);
                    paramMap.put("org",orgId);
                    // Both service calls receive the same paramMap, and each return value is
                    // stored on the entry as is.
                    Object producedept=DispatchServiceHelper.invokeBizService("bd","mpdm","IProgrammeService","getDefaultDept",new Object[] {paramMap});
                    treeentry.set("producedept", producedept);
                    Object programmeObj=DispatchServiceHelper.invokeBizService("bd","mpdm","IProgrammeService","getDefaultProgrammer",new Object[] {paramMap});
                    treeentry.set("programme", programmeObj);
                    // productline is set only when the programme comes back as a DynamicObject,
                    // taken from its proroute.
                    if(programmeObj instanceof DynamicObject) {
                        DynamicObject programme=(DynamicObject) programmeObj;
                        treeentry.set("productline", programme.get("proroute"));
                    }
                    setEntryMaterial(treeentry);
                    coverMultiUnit(name, treeentry, materialsMap, cacheMap);

                }
                // The check runs per bill against the org's primary key; only when no rule exists
                // and billno is blank does billno become the first 30 of a random UUID's 36
                // characters.
                boolean exist = CodeRuleServiceHelper.isExist(entityNumber, bill, org.getPkValue().toString());
                if(!exist&&StringUtils.isBlank(bill.getString("billno")))
                {
                    bill.set("billno",UUID.randomUUID().toString().substring(0,30));
                }
            }
        }
    }
    /**
     * Accepts a Long as is, reads "id" from a DynamicObject, parses a String, and returns 0 for
     * null or any other type.
     */
    public Long getDataId(Object dataObj){

        Long id=0L;
        if (dataObj instanceof Long){
            id=(Long)dataObj;

        }
        else if (dataObj instanceof DynamicObject){
            DynamicObject data=(DynamicObject)dataObj;
            id=data.getLong("id");
        }
        else if (dataObj instanceof String ){
            // A non-numeric string makes Long.valueOf throw NumberFormatException.
            id=Long.valueOf((String)dataObj);
        }

        return id;
    }
    private long getBailedorgId(String supplyrule, DynamicObject order) {
        long bailedorgId = 0L;
        // Only supplyrule "C" takes the bill's entrustdept id; every other value yields 0.
        if (StringUtils.isNotBlank(supplyrule) && "C".equals(supplyrule)) {
            bailedorgId=order.getLong("entrustdept.id");
        }
        return bailedorgId;
    }

    private Map<Long, Map<String, Object>> getMtfMessage(Long orgid,Set<Long> masterIdSet,Long bailedorg) {
        // Passes org, entrusted-dept id and the master id set, in that order, and casts the reply
        // to the per-material map.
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
