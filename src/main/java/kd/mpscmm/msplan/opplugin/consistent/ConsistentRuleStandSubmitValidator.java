/*
 * Checks each submitted consistency rule against its rule type. Types A and C need at least one
 * supplier. Every dimension the rule type lists must hold a non-empty value. The combination of
 * organization, rule type and scalar dimension values must not already exist on another rule.
 * Emptiness is judged by isNullValue, and dimension names for messages are joined by appendDim.
 * The duplicate query runs only when no dimension is empty.
 */
package kd.mpscmm.msplan.opplugin.consistent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 一致性规则标准提交校验器
 *
 */
public class ConsistentRuleStandSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 获取校验的当前行实体对象
        ExtendedDataEntity[] dataEntities = getDataEntities();
        if (dataEntities != null) {
            validateDimension(dataEntities);
        }
    }

    // 维度规则校验
    private void validateDimension(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity == null ? null : dataEntity.getDataEntity();
            if (entity == null) {
                continue;
            }
            // 组织
            DynamicObject org = entity.getDynamicObject("org");
            // 规则类型
            DynamicObject ruletype = entity.getDynamicObject("ruletype");
            // Rows without an organization or rule type are skipped entirely, so no supplier,
            // dimension or duplicate check runs for them.
            if (org == null || ruletype == null) {
                continue;
            }
            // Reloads the rule type by its key and entity name, so its type code and its dimension
            // entries are read from the stored record.
            ruletype = BusinessDataServiceHelper.loadSingle(ruletype.getPkValue(), ruletype.getDataEntityType().getName());
            // 规则类型值  A客户指定 C合规限定
            String type = ruletype.getString("ruletype");
            // 多供应商
            DynamicObjectCollection mulSupplier = entity.getDynamicObjectCollection("mulsupplier");
            // A null supplier collection counts as having no suppliers.
            boolean supplierEmpty = mulSupplier == null || mulSupplier.isEmpty();
            if (("A".equals(type) || "C".equals(type)) && supplierEmpty) {
                // 一致性规则类型等于客户指定或者合规限定时，供应商不允许为空。
                String message = ResManager.loadKDString("一致性规则类型等于客户指定或者合规限定时，供应商不允许为空。",
                        "ConsistentRuleStandSubmitValidator_0", "mpscmm-msplan-opplugin");
                addErrorMessage(dataEntity, message);
            }
            // 维度集合
            DynamicObjectCollection dimEntrys = ruletype.getDynamicObjectCollection("entryentity");
            // 为空维度名称字符串构建
            StringBuilder error = new StringBuilder();
            // 不为空维度名称字符串构建
            StringBuilder dimSb = new StringBuilder();
            // 查询参数过滤条件
            List<QFilter> list = new ArrayList<>(dimEntrys.size());
            // Excluding the record's own id keeps a saved rule from matching itself. A new rule
            // without a key gets no such filter.
            Object id = entity.getPkValue();
            if (id != null) {
                list.add(new QFilter("id", "!=", id));
            }
            list.add(new QFilter("org", "=", org.getPkValue()));
            list.add(new QFilter("ruletype", "=", ruletype.getPkValue()));
            // Each dimension row names a field on the rule (dimenfieldflag) and its display name.
            // The field's value decides whether the name goes into the empty list or the value
            // goes into the duplicate filter.
            for (DynamicObject dimEntry : dimEntrys) {
                String flag = dimEntry.getString("dimenfieldflag");
                String name = dimEntry.getString("dimenfieldname");
                // 存在字段就获取字段值
                Object flagValue = entity.containsProperty(flag) ? entity.get(flag) : null;
                // 不存在或者为空构建对应维度
                boolean isNullValue = isNullValue(flagValue);
                if (isNullValue) {
                    appendDim(error, name);
                    continue;
                }
                appendDim(dimSb, name);
                // Collection values count as filled but add no filter, so they take no part in the
                // duplicate check. A rule that differs from another only in such a field is still
                // reported as a duplicate.
                boolean isListValue = flagValue instanceof Collection;
                if (!isListValue) {
                    Object value = flagValue;
                    if (flagValue instanceof DynamicObject) {
                        // Reference values are compared by primary key.
                        value = ((DynamicObject) flagValue).getPkValue();
                    }
                    QFilter qFilter = new QFilter(flag, "=", value);
                    list.add(qFilter);
                }
            }
            // Empty-dimension errors win over the duplicate check. The filter list always holds at
            // least the organization and rule-type filters here, so the else branch always
            // queries.
            if (error.length() > 0) {
                // 规则维度%s不允许为空。
                String message = String.format(ResManager.loadKDString("规则维度%s不允许为空。",
                        "ConsistentRuleStandSubmitValidator_1", "mpscmm-msplan-opplugin"), error.toString());
                addErrorMessage(dataEntity, message);
            } else if (!list.isEmpty()) {
                boolean isExist = QueryServiceHelper.exists("msplan_consistencyrules", list.toArray(new QFilter[0]));
                if (isExist) {
                    // %s的组合值与其他表单重复，请至少修改一项。
                    String message = String.format(ResManager.loadKDString("%s的组合值与其他表单重复，请至少修改一项。",
                            "ConsistentRuleStandSubmitValidator_2", "mpscmm-msplan-opplugin"), dimSb.toString());
                    addErrorMessage(dataEntity, message);
                }
            }
        }
    }

    /**
     * Wraps the name in Chinese quotes and separates names with a full-width comma: appending A
     * and then B gives “A”，“B”.
     */
    private void appendDim(StringBuilder sb, String name) {
        if (sb.length() > 0) {
            sb.append("，");
        }
        sb.append("“").append(name).append("”");
    }

    // 是否空值
    private boolean isNullValue(Object flagValue) {
        // Null, numeric zero (BigDecimal, Integer, Long), blank strings and empty collections
        // count as empty. Any other non-null value, such as a DynamicObject or a Boolean false,
        // counts as filled.
        boolean isNullValue = flagValue == null;
        if (!isNullValue) {
            if (flagValue instanceof BigDecimal) {
                // 金额、数量类型
                isNullValue = ((BigDecimal) flagValue).compareTo(BigDecimal.ZERO) == 0;
            } else if (flagValue instanceof Integer) {
                // int类型
                isNullValue = ((Integer) flagValue).compareTo(0) == 0;
            } else if (flagValue instanceof Long) {
                // long类型
                isNullValue = ((Long) flagValue).compareTo(0L) == 0;
            } else if (flagValue instanceof String) {
                // 字符类型
                isNullValue = StringUtils.isBlank(flagValue);
            } else if (flagValue instanceof Collection) {
                // 集合类型
                isNullValue = ((Collection) flagValue).isEmpty();
            }
        }
        return isNullValue;
    }
}
