/* Stand-in for the host platform: a business-rule action of an operation; the stand-in runs it like
 * an operation plug-in (same events). */
package kd.bos.entity.operate.bizrule;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public abstract class AbstractOpBizRuleAction extends AbstractOperationServicePlugIn {
}
