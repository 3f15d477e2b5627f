/*
 * Adds a validator that rejects bills whose entryentity rows repeat the same combination of rule
 * type code and priority. Rows are grouped by that combination, and each group with more than one
 * row yields one error listing its 1-based row numbers. Rows with no rule type are left out.
 */
package kd.mpscmm.msplan.opplugin.consistent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class ConsistentConfPlanSubmitOp extends AbstractOpBizRuleAction {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// The nested entryentity.ruletype.ruletype key loads the code that is read from the
		// referenced rule type below.
		e.getFieldKeys().add("entryentity.ruletype");
		e.getFieldKeys().add("entryentity.ruletype.ruletype");
		e.getFieldKeys().add("entryentity.priority");
		e.getFieldKeys().add("entryentity.botp");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {

			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = this.getDataEntities();
				if (dataEntities != null) {
					for (ExtendedDataEntity dataEntity : dataEntities) {
						DynamicObject data = dataEntity.getDataEntity();
						DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");
						// LinkedHashMap keeps combinations in first-seen order, so the messages
						// follow the order of the rows.
						Map<String, List<Integer>> key2Idxs = new LinkedHashMap<>(2);
						for (int i = 0; i < entryentity.size(); i++) {
							DynamicObject entry = entryentity.get(i);
							DynamicObject ruletype = entry.getDynamicObject("ruletype");
							Integer priority = entry.getInt("priority");
							if (ruletype != null) {
								String type = ruletype.getString("ruletype");
								// The \001 separator keeps the parts apart: rule type A1 with
								// priority 2 and rule type A with priority 12 give different keys
								// instead of both becoming A12.
								String key = String.format("%s\001%s", type, priority);
								List<Integer> list = key2Idxs.computeIfAbsent(key, k -> new ArrayList<>(1));
								list.add(i);
							}
						}
						StringBuilder sb = new StringBuilder();
						for (Map.Entry<String, List<Integer>> entry : key2Idxs.entrySet()) {
							List<Integer> list = entry.getValue();
							if (list.size() > 1) {
								sb.setLength(0);
								for (Integer idx : list) {
									if (sb.length() > 0) {
										sb.append("，");
									}
									// Rows at indices 0 and 3 give the text 1，4, joined with the
									// full-width comma used in the message.
									sb.append(idx + 1);
								}
								String message = String.format(
										ResManager.loadKDString(
												"一致性规则类型分录第%s行，“规则分类”、“优先级” 的组合值重复，请至少修改一项。",
												"ConsistentConfPlanSubmitOp_0", "mpscmm-msplan-opplugin",
												new Object[0]),
										sb.toString());
								addErrorMessage(dataEntity, message);
							}
						}
					}
				}
			}

		});

	}

}
