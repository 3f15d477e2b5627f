/*
 * Registers save-time field loading and validation for priority definition records. Before the
 * operation runs, it requests the creation org, priority type, element object, element name and
 * control strategy fields, then attaches the duplicate-definition validator that reads them.
 */
package kd.mpscmm.msplan.opplugin.prioritymodel;

import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class MsplanPriorityDefineOp extends AbstractOpBizRuleAction {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("createorg");
        e.getFieldKeys().add("prioritytype");
        e.getFieldKeys().add("elementobject");
        e.getFieldKeys().add("elementname");
        e.getFieldKeys().add("ctrlstrategy");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new MsplanPriorityDefineSaveValidator());
    }
}
