package kd.mpscmm.msplan.mservice.businessevent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.common.util.CustomerSpecifiedUtil;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;

public class CustomerSpecifiedGenRecordPlugin implements IEventServicePlugin {
    private static final Log log = LogFactory.getLog(CustomerSpecifiedGenRecordPlugin.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        if (evt instanceof EntityEvent) {
            EntityEvent entityEvent = (EntityEvent) evt;
            String entityNumber = entityEvent.getEntityNumber();
            entityEvent.getOperation();
            List<String> bussinessKeys = entityEvent.getBusinesskeys();
            if (bussinessKeys.isEmpty()) {
                return evt.getEventId();
            }
            Map<String, Object> map = CustomerSpecifiedUtil.getConsistConfPlanInfo(entityNumber);
            Object botp = map.get("botp");
            Object ruletype = map.get("ruletype");
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
            if (StringUtils.isBlank(botp)
                    || DynamicObjDataUtil.isNullStringOr0Long(String.valueOf(ruletype))) {
                String msg = String.format(ResManager.loadKDString("客指供应商记录同步：未找到源单：“%s”到目标单：一致性记录表的单据转换规则。", "CustomerSpecifiedGenRecordPlugin_0", "mpscmm-msplan-mservice", new Object[0]), entityType.getDisplayName().toString());
                CustomerSpecifiedGenRecordPlugin.log.warn(msg);
                return evt.getEventId();
            }
            Set<Long> mtGroups = new HashSet<>(4);
            Map<Long, Map<String, CustomerSpecifiedSupplierStruct>> billId2StructId = initCustomerSpecifiedSupplierStruct(entityNumber, bussinessKeys, mtGroups);
            Set<Long> ids = new HashSet<>(billId2StructId.keySet());
            if (ids.isEmpty()) {
                return evt.getEventId();
            }
            ConvertOperationResult result = push(ids, billId2StructId, entityNumber, botp.toString());
            Map<Long, String> errorMap = new HashMap<>(2);
            if (!result.getBillReports().isEmpty()) {
                resolveSourceBillReport(result, errorMap);
            } else {
                resolveErrorMsg(result.getMessage(), errorMap, ids);
            }
            IRefrencedataProvider refDataProvider = BusinessDataServiceHelper::loadRefence;
            MainEntityType targetEntity = MetadataServiceHelper.getDataEntityType("msplan_consistency_record");
            List<DynamicObject> targetDataObjects = result.loadTargetDataObjects(refDataProvider, targetEntity);
            try (TXHandle tx = TX.requiresNew("CustomerSpecifiedGenRecord" + evt.getEventId())) {
                try {
                    deleteHisConsistRecords(entityNumber, targetDataObjects);
                    saveConsistRecords(targetDataObjects, mtGroups, Long.parseLong(ruletype.toString()), billId2StructId);
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
            showErrorMsg(errorMap, entityType);
        }
        return evt.getEventId();
    }

    private Map<Long, Map<String, CustomerSpecifiedSupplierStruct>> initCustomerSpecifiedSupplierStruct(String entityNumber, List<String> billIds, Set<Long> mtGroups) {
        QFilter qFilter = new QFilter("sourceentity", "=", entityNumber);
        qFilter.and("sourcebillid", "in", billIds);
        String selectField = "id,sourceentrykey,sourcebillid,sourcebillentryid,entryentity.materialgroup materialgroup,entryentity.supplier supplier";
        Map<Long, Map<String, CustomerSpecifiedSupplierStruct>> billId2StructId = new HashMap<>(8);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getSimpleName(), "msplan_customer_specified", selectField, new QFilter[]{qFilter}, null)) {
            for (Row row : dataSet) {
                String sourceEntryKey = row.getString("sourceentrykey");
                String sourceBillEntryId = row.getString("sourcebillentryid");
                String sourceBillId = row.getString("sourcebillid");
                Long id = row.getLong("id");
                Long materialGroup = row.getLong("materialgroup");
                Long supplier = row.getLong("supplier");
                if (!DynamicObjDataUtil.isNullStringOr0Long(sourceBillId)) {
                    Map<String, CustomerSpecifiedSupplierStruct> key2StructId = billId2StructId.computeIfAbsent(Long.parseLong(sourceBillId), k -> new HashMap<>(2));
                    Long entryId = (DynamicObjDataUtil.isNullStringOr0Long(sourceBillEntryId)
                            || StringUtils.isBlank(sourceEntryKey))
                            ? 0L : Long.parseLong(sourceBillEntryId);
                    String key = String.format("%s\u0001%s", entryId, sourceEntryKey);
                    CustomerSpecifiedSupplierStruct customerSpecifiedSupplierStruct = key2StructId.computeIfAbsent(key, k -> new CustomerSpecifiedSupplierStruct(id, new HashMap<>(2)));
                    customerSpecifiedSupplierStruct.getGroup2Supplier().put(materialGroup, supplier);
                    mtGroups.add(materialGroup);
                }
            }
        }
        return billId2StructId;
    }

    private void resolveSourceBillReport(ConvertOperationResult result, Map<Long, String> errorMap) {
        StringBuilder error = new StringBuilder();
        for (SourceBillReport billReport : result.getBillReports()) {
            if (billReport.isFullSuccess()) {
                continue;
            }
            error.setLength(0);
            error.append(result.getMessage()).append('。').append("\r\n");
            error.append(billReport.getRowInfo());
            error.append(':');
            error.append(billReport.buildSummary()).append('。').append("\r\n");
            Object billId = billReport.getBillId();
            Long orderId = Long.valueOf(billId.toString());
            errorMap.put(orderId, error.toString());
        }
    }

    private void resolveErrorMsg(String message, Map<Long, String> errorMap, Set<Long> ids) {
        String[] messages = message.split("&&");
        List<Long> orderIds = new ArrayList<>(ids);
        if (messages.length == 2) {
            messages[0] = messages[0].replace("[", "");
            messages[0] = messages[0].replace("]", "");
            String[] billIds = messages[0].split(",");
            message = messages[1];
            if (billIds.length > 0) {
                orderIds = Arrays.stream(billIds).map(p -> Long.valueOf(p.trim())).collect(Collectors.toList());
            } else {
                orderIds.clear();
            }
        }
        if (message.length() > 450) {
            message = message.substring(0, 450);
        }
        for (Long orderId : orderIds) {
            errorMap.put(orderId, message);
        }
    }

    /**
     * 推送转换
     * @param sourceBillPks     源单PK
     * @param billId2StructId   源单ID-客指供应商结构
     * @param sourceEntity      源单标识
     * @param ruleId            规则Id
     * @return 转换结果
     */
    private ConvertOperationResult push(Set<Long> sourceBillPks, Map<Long, Map<String, CustomerSpecifiedSupplierStruct>> billId2StructId, String sourceEntity, String ruleId) {
        List<ListSelectedRow> selectedRows = new ArrayList<>(sourceBillPks.size());
        for (Long pk : sourceBillPks) {
            Map<String, CustomerSpecifiedSupplierStruct> key2Struct = billId2StructId.get(pk);
            if (key2Struct == null) {
                continue;
            }
            for (String key : key2Struct.keySet()) {
                ListSelectedRow row = new ListSelectedRow(pk);
                String[] str = key.split("\u0001");
                if (str.length == 2
                        && !DynamicObjDataUtil.isNullStringOr0Long(str[0])
                        && StringUtils.isNotBlank(str[1])) {
                    row.setEntryEntityKey(str[1]);
                    row.setEntryPrimaryKeyValue(Long.parseLong(str[0]));
                }
                selectedRows.add(row);
            }
        }
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(sourceEntity);
        args.setTargetEntityNumber("msplan_consistency_record");
        args.setRuleId(ruleId);
        args.setSelectedRows(selectedRows);
        args.setHasRight(true);
        args.setBuildConvReport(true);
        return ConvertServiceHelper.push(args);
    }

    private void saveConsistRecords(List<DynamicObject> targetDataObjects, Set<Long> mtGroups, Long ruleTypeId, Map<Long, Map<String, CustomerSpecifiedSupplierStruct>> billId2StructId) {
        if (!targetDataObjects.isEmpty()) {
            MainEntityType targetEntity = MetadataServiceHelper.getDataEntityType("msplan_consistency_record");
            List<DynamicObject> saveBillds = new ArrayList<>(targetDataObjects.size());
            Map<Long, Set<Long>> group2Mids = CustomerSpecifiedUtil.getGroup2MaterialMap(mtGroups);
            DynamicObject ruleType = BusinessDataServiceHelper.loadSingleFromCache(ruleTypeId, "msplan_consistentruletype", "id");
            for (DynamicObject target : targetDataObjects) {
                target.set("billhead_lk", null);
                target.set("ruletype", ruleType);
                String sourceEntryKey = target.getString("sourceentrykey");
                String sourceBillEntryId = target.getString("sourcebillentryid");
                String sourceBillId = target.getString("sourcebillid");
                if (DynamicObjDataUtil.isNullStringOr0Long(sourceBillId)) {
                    continue;
                }
                Map<String, CustomerSpecifiedSupplierStruct> key2StructId = billId2StructId.getOrDefault(Long.parseLong(sourceBillId), new HashMap<>(0));
                Long entryId = (DynamicObjDataUtil.isNullStringOr0Long(sourceBillEntryId)
                        || StringUtils.isBlank(sourceEntryKey))
                        ? 0L : Long.parseLong(sourceBillEntryId);
                String key = String.format("%s\u0001%s", entryId, sourceEntryKey);
                CustomerSpecifiedSupplierStruct specifiedSupplierStruct = key2StructId.get(key);
                if (specifiedSupplierStruct == null) {
                    continue;
                }
                for (Map.Entry<Long, Long> entry : specifiedSupplierStruct.getGroup2Supplier().entrySet()) {
                    Long materialGroup = entry.getKey();
                    Long supplier = entry.getValue();
                    Set<Long> materials = group2Mids.get(materialGroup);
                    if (materials == null) {
                        continue;
                    }
                    for (Long mid : materials) {
                        DynamicObject record = (DynamicObject) OrmUtils.clone(target, targetEntity, true, true);
                        record.set("mainmaterial", BusinessDataServiceHelper.loadSingleFromCache(mid, "bd_material", "id"));
                        record.set("materialgroup", BusinessDataServiceHelper.loadSingleFromCache(materialGroup, "bd_materialgroup", "id"));
                        DynamicObjectCollection mulSuppliers = record.getDynamicObjectCollection("mulsupplier");
                        DynamicObject mulSupplier = mulSuppliers.addNew();
                        mulSupplier.set("fbasedataid_id", supplier);
                        mulSupplier.set("fbasedataid", BusinessDataServiceHelper.loadSingleFromCache(supplier, "bd_supplier", "id"));
                        String billNo = CodeRuleServiceHelper.getNumber("msplan_consistency_record", record, String.valueOf(RequestContext.get().getOrgId()));
                        if (StringUtils.isBlank(billNo)) {
                            billNo = UUID.randomUUID().toString().substring(0, 30);
                        }
                        record.set("billno", billNo);
                        record.set("billstatus", "C");
                        record.set("auditor", record.get("creator"));
                        record.set("auditdate", record.get("createtime"));
                        saveBillds.add(record);
                        batchSave(saveBillds, false);
                    }
                }
            }
            batchSave(saveBillds, true);
        }
    }

    /**
     * 删除源单对应的历史一致性记录
     * @param entityNumber           源单标识
     * @param targetDataObjects      下游转换数据
     */
    private void deleteHisConsistRecords(String entityNumber, List<DynamicObject> targetDataObjects) {
        Set<String> delIds = new HashSet<>(4);
        Set<String> delEntryIds = new HashSet<>(4);
        MainEntityType targetEntity = MetadataServiceHelper.getDataEntityType("msplan_consistency_record");
        for (DynamicObject target : targetDataObjects) {
            String sourceBillEntryId = target.getString("sourcebillentryid");
            String sourceBillId = target.getString("sourcebillid");
            if (DynamicObjDataUtil.isNullStringOr0Long(sourceBillId)) {
                continue;
            }
            Long entryId = (DynamicObjDataUtil.isNullStringOr0Long(sourceBillEntryId))
                    ? 0L : Long.parseLong(sourceBillEntryId);
            if (entryId > 0L) {
                delEntryIds.add(sourceBillEntryId);
            } else {
                delIds.add(sourceBillId);
            }
        }
        Set<Long> delPkIds = new HashSet<>(delIds.size() + delEntryIds.size());
        QFilter qFilterId = new QFilter("sourcebillid", "in", delIds);
        qFilterId.and("sourceentity", "=", entityNumber);
        QFilter qFilterEntryId = new QFilter("sourcebillentryid", "in", delEntryIds);
        qFilterEntryId.and("sourceentity", "=", entityNumber);
        queryRecordByFilter(delPkIds, qFilterId);
        queryRecordByFilter(delPkIds, qFilterEntryId);
        batchDelete(delPkIds, targetEntity);
    }

    private void batchDelete(Set<Long> delPkIds, MainEntityType targetEntity) {
        int batch = 100;
        Set<Long> pkIds = new HashSet<>(batch);
        Iterator<Long> iter = delPkIds.iterator();
        int count;
        do {
            count = 0;
            pkIds.clear();
            while (iter.hasNext()) {
                Long id = iter.next();
                count++;
                pkIds.add(id);
                if (count == batch) {
                    break;
                }
            }
            DeleteServiceHelper.delete(targetEntity, pkIds.toArray(new Long[0]));
        } while (count >= batch);
    }

    private void queryRecordByFilter(Set<Long> delPkIds, QFilter qFilter) {
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getSimpleName(), "msplan_consistency_record", "id", new QFilter[]{qFilter}, null)) {
            for (Row row : dataSet) {
                delPkIds.add(row.getLong("id"));
            }
        }
    }

    private void batchSave(List<DynamicObject> saveBillds, boolean isSave) {
        int batch = 100;
        if (!saveBillds.isEmpty() && (saveBillds.size() >= batch || isSave)) {
            SaveServiceHelper.save(saveBillds.toArray(new DynamicObject[0]));
            saveBillds.clear();
        }
    }

    private String getSourceBillNoKey(MainEntityType entityType) {
        if (entityType.getProperty("billno") != null) {
            return "billno";
        }
        if (entityType.getProperty("number") != null) {
            return "number";
        }
        return "";
    }

    private void showErrorMsg(Map<Long, String> errorMap, MainEntityType entityType) {
        StringBuilder error = new StringBuilder();
        Map<Long, String> bill2no = new HashMap<>(errorMap.size());
        String billNoKey = getSourceBillNoKey(entityType);
        if (StringUtils.isNotBlank(billNoKey) && !errorMap.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", errorMap.keySet());
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getSimpleName(), entityType.getName(), "id," + billNoKey, new QFilter[]{qFilter}, null)) {
                for (Row row : dataSet) {
                    Long id = row.getLong("id");
                    String billno = row.getString(billNoKey);
                    bill2no.put(id, billno);
                }
            }
        }
        for (Map.Entry<Long, String> entry : errorMap.entrySet()) {
            Long billId = entry.getKey();
            String msg = String.format(ResManager.loadKDString("客指供应商记录同步：%1$s下推一致性记录表失败：单据编码“%2$s”%3$s", "CustomerSpecifiedGenRecordPlugin_1", "mpscmm-msplan-mservice", new Object[0]), entityType.getDisplayName().toString(), bill2no.getOrDefault(billId, ""), entry.getValue());
            if (error.length() > 0) {
                error.append("\r\n");
            }
            error.append(msg);
        }
        if (error.length() > 0) {
            CustomerSpecifiedGenRecordPlugin.log.error(error.toString());
        }
    }

    private static class CustomerSpecifiedSupplierStruct {
        /**
         * 客指供应商记录Id
         */
        private final Long id;
        /**
         * 物料分组-供应商
         */
        private final Map<Long, Long> group2Supplier;

        public CustomerSpecifiedSupplierStruct(Long id, Map<Long, Long> group2Supplier) {
            this.id = id;
            this.group2Supplier = group2Supplier;
        }

        public Long getId() {
            return id;
        }

        public Map<Long, Long> getGroup2Supplier() {
            return group2Supplier;
        }
    }
}
