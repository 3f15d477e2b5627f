/*
 * Dispatches operations at the start of the operation transaction. Three operation keys are mapped
 * to overridable hooks, each receiving the operation's data entities. Because these hooks are
 * empty here, subclasses supply the behavior.
 */
package kd.mpscmm.msplan.opplugin.schedule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class SchedulePlanOperationServicePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operKey = e.getOperationKey();
        // String switch matching is exact and case-sensitive, unknown keys fall to default and do
        // nothing, and a null key throws NullPointerException.
        switch (operKey) {
            case  "immediateexecute":
                this.execute(e.getDataEntities());
                break;
            case "immediatestop":
                this.stop(e.getDataEntities());
                break;
            case "releaselock":
                this.unLock(e.getDataEntities());
                break;
            default:
                break;
        }
    }
    // Empty hooks, meant to be overridden by subclasses
    protected void execute(DynamicObject[] datas){
    }
    protected void stop(DynamicObject[] datas){
    }
    /**
     * Called for the "releaselock" key.
     */
    protected void unLock(DynamicObject[] datas) {

    }
}
