/*
 * Fills one column of each data-set row with the organization that a source organization delegates
 * to under one function view. The constructor retypes the target column to Long and resolves each
 * parameter to a column index. map copies the row and takes the first nonzero organization from
 * those columns, in parameter order. It then looks up that organization's related organization
 * once per id through queryRelationOrg. Results are kept in relationOrgs for the life of the
 * function. A source organization of 0, or one with no relation, yields 0.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.algo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mpscmm.common.util.ConvertUtils;

/**
 * <p>委托组织取值函数</p>
 * 源组织取参数字段中第一个有值的（参数 "0" 表示空），目标字段写入源组织在指定职能视图下委托的组织（默认委托关系优先），
 * 没有时为 0。
 */
public class GetRelationOrgMapFunction extends MapFunction {
    private static final long serialVersionUID = 1L;
    /** 采购职能视图 */
    public static final String PURCHASE_VIEW = "02";
    /** 库存职能视图 */
    public static final String INVENTORY_VIEW = "05";

    /**
     * Same columns as the input, except that the target column is typed Long.
     */
    private final RowMeta resultRowMeta;
    private final int targetFieldIndex;
    /**
     * One entry per parameter, in parameter order; -1 marks a "0" parameter, which map reads as an
     * empty value.
     */
    private final int[] orgFieldIndexes;
    private final String viewType;
    /**
     * key：源组织id，value：委托的组织id
     */
    private final Map<Long, Long> relationOrgs = new HashMap<>(16);

    public GetRelationOrgMapFunction(RowMeta rowMeta, String targetField, String[] params, String viewType) {
        this.targetFieldIndex = rowMeta.getFieldIndex(targetField);
        Field[] fields = rowMeta.getFields();
        // The target column is retyped so that it can hold the Long ids that map writes, whatever
        // type it had before.
        fields[targetFieldIndex] = new Field(fields[targetFieldIndex].getName(), DataType.LongType);
        this.resultRowMeta = new RowMeta(fields);
        this.orgFieldIndexes = new int[params.length];
        for (int i = 0; i < params.length; i++) {
            // Parameters are trimmed, so " 0 " also counts as an empty parameter.
            orgFieldIndexes[i] = "0".equals(params[i].trim()) ? -1 : rowMeta.getFieldIndex(params[i].trim());
        }
        this.viewType = viewType;
    }

    @Override
    public Object[] map(Row row) {
        Object[] newRow = new Object[resultRowMeta.getFieldCount()];
        // Values are copied by position, which relies on the result row having exactly the input's
        // field count.
        for (int i = 0; i < newRow.length; i++) {
            newRow[i] = row.get(i);
        }
        long orgId = 0L;
        for (int index : orgFieldIndexes) {
            // Example: for params (ownerid, 0, entryreqorgid) with owner 0 and requesting org 100,
            // the values read are 0, 0 and then 100, where the loop stops. If every value is 0,
            // orgId stays 0.
            orgId = index < 0 ? 0L : ConvertUtils.toLong(row.get(index));
            if (orgId != 0L) {
                break;
            }
        }
        // A lookup result of 0 is also cached, so an organization without any relation is queried
        // only once.
        newRow[targetFieldIndex] = orgId == 0L ? 0L : relationOrgs.computeIfAbsent(orgId, this::queryRelationOrg);
        return newRow;
    }

    @SuppressWarnings("unchecked")
    private Long queryRelationOrg(Long orgId) {
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(orgId);
        param.setToViewType(viewType);
        param.setDirectViewType("toorg");
        List<Map<String, Object>> data = (List<Map<String, Object>>) OrgUnitServiceHelper.getOrgRelation(param).get("data");
        long relationOrg = 0L;
        // If the service returns no "data" list, the loop sees an empty list and the result is 0.
        for (Map<String, Object> relation : data == null ? List.<Map<String, Object>>of() : data) {
            // The first relation is taken, but any relation marked isDefault replaces it. Example:
            // relations A, B (default), C give B.
            if (relationOrg == 0L || Boolean.TRUE.equals(relation.get("isDefault"))) {
                relationOrg = ConvertUtils.toLong(relation.get("orgId"));
            }
        }
        return relationOrg;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
