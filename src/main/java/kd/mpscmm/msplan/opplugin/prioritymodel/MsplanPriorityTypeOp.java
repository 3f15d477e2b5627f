/*
 * Prepares the priority type save operation. It requests the entry-level fields of each detail
 * row, named with the entryentity prefix, and registers the validator that checks those rows for
 * missing values, duplicate names and overlapping validity dates.
 */
package kd.mpscmm.msplan.opplugin.prioritymodel;

import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class MsplanPriorityTypeOp extends AbstractOpBizRuleAction {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("entryentity.seq");
        e.getFieldKeys().add("entryentity.elementtype");
        e.getFieldKeys().add("entryentity.elementobject");
        e.getFieldKeys().add("entryentity.prioritydefine");
        e.getFieldKeys().add("entryentity.elementfield");
        e.getFieldKeys().add("entryentity.elementval");
        e.getFieldKeys().add("entryentity.sort");
        e.getFieldKeys().add("entryentity.validfrom");
        e.getFieldKeys().add("entryentity.validend");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Added once per operation; the validator itself loops over every record being saved.
        e.getValidators().add(new MsplanPriorityTypeSaveValidator());
    }
}
