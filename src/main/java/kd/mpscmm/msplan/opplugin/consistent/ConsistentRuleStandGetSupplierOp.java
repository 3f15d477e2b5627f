package kd.mpscmm.msplan.opplugin.consistent;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mpscmm.common.util.CustomerSpecifiedUtil;

/**
 * 一致性规则标准获取供应商操作插件
 *
 */
public class ConsistentRuleStandGetSupplierOp extends AbstractOpBizRuleAction {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("ruletype");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("mainmaterial");
        e.getFieldKeys().add("matchmaterial");
        e.getFieldKeys().add("materialgroup");
        e.getFieldKeys().add("mulsupplier");
        e.getFieldKeys().add("quotaschemeid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        if (datas != null) {
            List<DynamicObject> successObjs = new ArrayList<>(datas.length);
            Map<Long, Long> org2PurOrg = new HashMap<>(2);
            Set<Long> mtGroups = new HashSet<>(2);
            for (DynamicObject data : datas) {
                // 获取生产组织
                DynamicObject orgObj = data.getDynamicObject("org");
                long orgId = orgObj == null ? 0 : orgObj.getLong("id");
                // 获取生产组织对应的采购组织ID
                long purOrgId = orgId <= 0 ? 0 : getPurOrg(org2PurOrg, orgId);
                String orgName = orgObj == null ? "" : orgObj.getString("name");
                if (purOrgId <= 0) {
                    // 生产组织“%s”不是采购组织或者不存在委托的采购组织，无法获取配额供应商
                    String msg = String.format(ResManager.loadKDString("生产组织“%s”不是采购组织或者不存在委托的采购组织，无法获取配额供应商。",
                            "ConsistentRuleStandGetSupplierOp_1", "mpscmm-msplan-opplugin"), orgName);
                    operationResult.addErrorInfo(buildErrMessage(data, msg));
                } else {
                    // 获取主物料
                    DynamicObject mainMaterial = data.getDynamicObject("mainmaterial");
                    // 获取物料分类
                    DynamicObject materialGroup = data.getDynamicObject("materialgroup");
                    if (mainMaterial == null && materialGroup == null) {
                        // 不存在主物料或者物料分类，无法获取配额供应商。
                        String msg = ResManager.loadKDString("不存在主物料或者物料分类，无法获取配额供应商。",
                                "ConsistentRuleStandGetSupplierOp_2", "mpscmm-msplan-opplugin");
                        operationResult.addErrorInfo(buildErrMessage(data, msg));
                    } else {
                        if (mainMaterial == null) {
                            // 记录物料分类，用于查询分类下的物料
                            mtGroups.add(materialGroup.getLong("id"));
                        }
                        long quotaSchemeId = data.getLong("quotaschemeid");
                        QFilter qFilter = new QFilter("id", "=", quotaSchemeId);
                        DynamicObject quotaScheme = quotaSchemeId <= 0 ? null : QueryServiceHelper.queryOne("msbd_quotascheme",
                                "number,name", qFilter.toArray());
                        if (quotaScheme == null) {
                            // 不存在配额方案，无法获取配额供应商
                            String msg = ResManager.loadKDString("不存在配额方案，无法获取配额供应商。",
                                    "ConsistentRuleStandGetSupplierOp_3", "mpscmm-msplan-opplugin");
                            operationResult.addErrorInfo(buildErrMessage(data, msg));
                        } else {
                            // 添加校验通过的数据
                            DynamicObjectCollection mulSuppliers = data.getDynamicObjectCollection("mulsupplier");
                            mulSuppliers.clear();
                            successObjs.add(data);
                        }
                    }
                }
            }
            // 配额计算，解析配额计算结果，写入供应商信息
            quotaCalculate(successObjs, mtGroups, org2PurOrg);
            List<DynamicObject> newSuccessObjs = new ArrayList<>(successObjs);
            successObjs.clear();
            for (DynamicObject data : newSuccessObjs) {
                // 多供应商
                DynamicObjectCollection mulSuppliers = data.getDynamicObjectCollection("mulsupplier");
                if (mulSuppliers.isEmpty()) {
                    // 配额供应商获取失败，配额条件不符合或者配额来源中未查询到配额信息。
                    String msg = ResManager.loadKDString("配额供应商获取失败，配额条件不符合或者配额来源中未查询到配额信息。",
                            "ConsistentRuleStandGetSupplierOp_4", "mpscmm-msplan-opplugin");
                    operationResult.addErrorInfo(buildErrMessage(data, msg));
                } else {
                    successObjs.add(data);
                }
            }
            if (!successObjs.isEmpty()) {
                SaveServiceHelper.save(successObjs.toArray(new DynamicObject[0]));
            }
            // 更新操作数据
            e.setDataEntities(successObjs.toArray(new DynamicObject[0]));
        }
    }
    
    // 配额计算。
    private void quotaCalculate(List<DynamicObject> successObjs, Set<Long> mtGroups, Map<Long, Long> org2PurOrg) {
        // [quotaSchemeId, [orgAndMid, data]]
        Map<Long, Map<String, List<DynamicObject>>> schemeMap = new HashMap<>(2);
        // 获取物料分类下的物料Map
        Map<Long, Set<Long>> group2Mids = CustomerSpecifiedUtil.getGroup2MaterialMap(mtGroups);
        for (DynamicObject data : successObjs) {
            // 组织
            DynamicObject orgObj = data.getDynamicObject("org");
            long orgId = orgObj == null ? 0 : orgObj.getLong("id");
            // 获取生产组织对应的采购组织ID
            long purOrgId = orgId <= 0 ? 0 : getPurOrg(org2PurOrg, orgId);
            // 主物料
            DynamicObject mainMaterial = data.getDynamicObject("mainmaterial");
            // 物料分类
            DynamicObject materialGroup = data.getDynamicObject("materialgroup");
            // 配额方案
            long quotaSchemeId = data.getLong("quotaschemeid");
            Map<String, List<DynamicObject>> orgAndM2data = schemeMap.computeIfAbsent(quotaSchemeId, k -> new HashMap<>(4));
            if (mainMaterial != null) {
                String orgAndMid = String.format("%s\u0001%s", purOrgId, mainMaterial.getLong("id"));
                List<DynamicObject> list = orgAndM2data.computeIfAbsent(orgAndMid, k -> new ArrayList<>(7));
                list.add(data);
            } else if (materialGroup != null) {
                Set<Long> mids = group2Mids.get(materialGroup.getLong("id"));
                if (mids != null) {
                    for (Long mid : mids) {
                        String orgAndMid = String.format("%s\u0001%s", purOrgId, mid);
                        List<DynamicObject> list = orgAndM2data.computeIfAbsent(orgAndMid, k -> new ArrayList<>(7));
                        list.add(data);
                    }
                }
            }
        }
        Date planDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String datStr = sdf.format(planDate);
        for (Map.Entry<Long, Map<String, List<DynamicObject>>> entry : schemeMap.entrySet()) {
            Map<String, Object> schemeParam = new HashMap<>(2);
            Map<String, List<DynamicObject>> orgAndMid2Data = entry.getValue();
            Long quotaSchemeID = entry.getKey();
            schemeParam.put("quotaSchemeID", quotaSchemeID);
            Map<String, Object> dataInfos = new HashMap<>(orgAndMid2Data.size());
            for (Map.Entry<String, List<DynamicObject>> org2MidEntry : orgAndMid2Data.entrySet()) {
                Map<String, Object> dataInfo = new HashMap<>(4);
                String[] orgAndMidParts = org2MidEntry.getKey().split("\u0001");
                Long org = Long.parseLong(orgAndMidParts[0]);
                Long material = Long.parseLong(orgAndMidParts[1]);
                dataInfo.put("org", org);
                dataInfo.put("material", material);
                dataInfo.put("validdate", datStr);
                dataInfo.put("baseQty", new BigDecimal("100"));
                dataInfos.put(org2MidEntry.getKey(), dataInfo);
            }
            schemeParam.put("dataInfos", dataInfos);
            // 调用服务的时候，注意参数名。
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm", "msbd",
                    "msbdQuotaService", "quotaCalculateService", new Object[]{schemeParam});
            if (result == null) {
                continue;
            }
            List<Map<String, Object>> data = (List<Map<String, Object>>) result.get("quotaRecordDetails");
            if (!(Boolean) result.get("success")|| data == null) {
                continue;
            }
            handleQuotaResult(data, orgAndMid2Data);
        }
    }

    private void handleQuotaResult(List<Map<String, Object>> data, Map<String, List<DynamicObject>> orgAndMid2Data) {
        for (Map<String, Object> map : data) {
            Boolean dataSuccess = (Boolean) map.get("dataSuccess");
            String dataKey = String.valueOf(map.get("dataKey"));
            Map<Object, List<Map<String, Object>>> quotaCalculateResultInfos =  (Map<Object, List<Map<String, Object>>>) map.get("quotaCalculateResultInfos");
            List<DynamicObject> objList = orgAndMid2Data.get(dataKey);
            if (!dataSuccess || quotaCalculateResultInfos == null || objList == null) {
                continue;
            }
            Set<Long> suppliers = new HashSet<>(2);
            for (List<Map<String, Object>> resultInfos : quotaCalculateResultInfos.values()) {
                for (Map<String, Object> values : resultInfos) {
                    // 供应商
                    Long supplierId = (Long) DataType.convertValue(DataType.LongType, values.get("supplier"));
                    // 调整基数
                    BigDecimal quotaBaseQty = (BigDecimal) DataType.convertValue(DataType.BigDecimalType, values.get("srcAdjustBaseQty"));
                    if (quotaBaseQty.compareTo(BigDecimal.ZERO) > 0 && supplierId > 0) {
                        suppliers.add(supplierId);
                    }
                }
            }
            for (DynamicObject obj : objList) {
                DynamicObjectCollection mulSuppliers = obj.getDynamicObjectCollection("mulsupplier");
                Set<Long> newSuppliers = new HashSet<>(suppliers);
                for (DynamicObject mulSupplier : mulSuppliers) {
                    Long supplier = mulSupplier.getLong("fbasedataid_id");
                    newSuppliers.remove(supplier);
                }
                for (Long supplier : newSuppliers) {
                    DynamicObject mulSupplier = mulSuppliers.addNew();
                    mulSupplier.set("fbasedataid_id", supplier);
                    mulSupplier.set("fbasedataid", BusinessDataServiceHelper.loadSingleFromCache(supplier, "bd_supplier"));
                }
            }
        }
    }

    private Long getPurOrg(Map<Long, Long> org2PurOrg, Long orgId) {
        if (org2PurOrg.containsKey(orgId)) {
            return org2PurOrg.get(orgId);
        }
        QFilter idFilter = new QFilter("id", "=", orgId);
        QFilter[] filters = {idFilter};
        DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "fispurchase", filters);
        boolean fispurchase = orgObj != null && orgObj.getBoolean("fispurchase");
        if (!fispurchase && orgId > 0) {
            // 委托关系
            Long purOrg;
            org2PurOrg.put(orgId, purOrg = getPurOrgByRelation(orgId));
            return purOrg;
        }
        org2PurOrg.put(orgId, orgId);
        return orgId;
    }

    private Long getPurOrgByRelation(Long orgId) {
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(orgId);
        param.setToViewType("02");
        param.setDirectViewType("toorg");
        Map<String, Object> map = OrgUnitServiceHelper.getOrgRelation(param);
        Long purOrg = 0L;
        List<Map<String, Object>> data = (List<Map<String, Object>>) map.get("data");
        if (data == null) {
            return purOrg;
        }
        Long org;
        Boolean isDefault;
        for (Map<String, Object> res : data) {
            org = (Long) DataType.convertValue(DataType.LongType, res.get("orgId"));
            isDefault = (Boolean) DataType.convertValue(DataType.BooleanType, res.get("isDefault"));
            if (purOrg == 0) {
                purOrg = org;
            }
            if (isDefault) {
                purOrg = org;
                break;
            }
        }
        return purOrg;
    }

    // 构建错误信息
    private ValidationErrorInfo buildErrMessage(DynamicObject obj, String msg) {
        Object pkId = obj.getPkValue();
        int dataIndex = 0, rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;
        // 获取供应商
        String title = ResManager.loadKDString("获取供应商", "ConsistentRuleStandGetSupplierOp_0", "mpscmm-msplan-opplugin");
        return new ValidationErrorInfo("", pkId, dataIndex, rowIndex, this.getClass().getName(),
                title, String.format("%s：%s", obj.getString("number"), msg), errorLevel);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }
}
