/* Stand-in for the host platform: the base of a bill conversion plug-in. The stand-in's engine
 * (kd.bos.standin.Convert) creates the rule's plug-ins for each push and fires, in this order,
 * afterGetSourceData (the source rows, before mapping), afterFieldMapping and afterConvert (the
 * target bills built). */
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;

public abstract class AbstractConvertPlugIn {
    private MainEntityType srcMainType;
    private MainEntityType tgtMainType;
    private ConvertRuleElement rule;

    /** Stand-in: called by the engine before any event. */
    public void initialize(ConvertRuleElement rule, MainEntityType srcMainType, MainEntityType tgtMainType) {
        this.rule = rule;
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
    }

    public MainEntityType getSrcMainType() {
        return srcMainType;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public ConvertRuleElement getRule() {
        return rule;
    }

    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
    }

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
