/*
 * Prepares a consistency rule for submission. It loads the rule type, organization, dimension
 * fields, materials and supplier list, then registers the validator that checks suppliers,
 * required dimensions and duplicate rules.
 */
package kd.mpscmm.msplan.opplugin.consistent;

import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 一致性规则标准提交操作插件
 *
 */
public class ConsistentRuleStandSubmitOp extends AbstractOpBizRuleAction {

    /**
     * The validator reads dimension fields by name and treats a field the entity lacks as empty,
     * so each dimension field must be loaded here.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("ruletype");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("country");
        e.getFieldKeys().add("productmodel");
        e.getFieldKeys().add("customer");
        e.getFieldKeys().add("mainmaterial");
        e.getFieldKeys().add("matchmaterial");
        e.getFieldKeys().add("materialgroup");
        e.getFieldKeys().add("mulsupplier");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 维度校验
        e.addValidator(new ConsistentRuleStandSubmitValidator());
    }
}
