/*
 * Operation plugin for the data-source configuration: it loads viewid, lableseat and ischange,
 * registers DataSoureValidator, and sets ischange to true on every entity when the operation
 * transaction begins. The validator reports duplicate viewid values among the entityselect rows,
 * and duplicate lableseat values inside each crossset row's crosscontententry rows. It adds these
 * as errors on the bill rather than throwing.
 */
package kd.mpscmm.msplan.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;

public class DataSoureOp extends AbstractOpBizRuleAction {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// These fields are added to the loaded keys so the validator and the transaction step can
		// read and write them.
		e.getFieldKeys().add("viewid");
		e.getFieldKeys().add("lableseat");
		e.getFieldKeys().add("ischange");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new DataSoureValidator());
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dynamicObjects = e.getDataEntities();
		for (DynamicObject dynamicObject : dynamicObjects) {
			dynamicObject.set("ischange", true);
		}
	}
	
	static class DataSoureValidator extends AbstractValidator{

		@Override
		public void validate() {
			
			for (ExtendedDataEntity extend : this.dataEntities) {
				DynamicObject dyncObj = extend.getDataEntity();
				DynamicObjectCollection entityselect = dyncObj.getDynamicObjectCollection("entityselect");
				int size = entityselect.size();
				// Each row is compared only with later rows, and the inner loop stops at its first
				// match, so a row gets at most one message; with three rows sharing a viewid, rows
				// 1 and 2 are reported but row 3 is not.
				for (int i = 0; i < size; i++) {
					DynamicObject objectOne = entityselect.get(i);
					for (int j = i + 1; j < size; j++) {
						DynamicObject objectTwo = entityselect.get(j);
						if(objectOne.getLong("viewid") == objectTwo.getLong("viewid")) {
							this.addErrorMessage(extend, 
									String.format(ResManager.loadKDString("视图方案第%s行数据别名重复,请至少修改一项。", "DataSoureOp_0", "mpscmm-msplan-opplugin", new Object[0]), i + 1));
							break;
						}
					}

				}
				
				DynamicObjectCollection crossset = dyncObj.getDynamicObjectCollection("crossset");
				// index is the 1-based crossset row number used in the message, incremented before
				// the inner check.
				int index = 0;
				for (DynamicObject object : crossset) {
					index++;
					DynamicObjectCollection crosscontententry = 
							object.getDynamicObjectCollection("crosscontententry");
					int csize = crosscontententry.size();
					for (int i = 0; i < csize; i++) {
						DynamicObject dynamicObject = crosscontententry.get(i);
						String lableseat = dynamicObject.getString("lableseat");
						for (int j = i + 1; j < csize; j++) {
							DynamicObject objectTwo = crosscontententry.get(j);
							if(StringUtils.equals(lableseat, objectTwo.getString("lableseat"))) {
								this.addErrorMessage(extend, 
										String.format(ResManager.loadKDString("横道对象配置第%1$s行，横道类型标签设置第%2$s行数据标签内容位置重复，请至少修改一项。", 
												"DataSoureOp_2", "mpscmm-msplan-opplugin", new Object[0]), index, i + 1));
								break;
							}
						}
					}
				}
			}	
		}
	
	}
	
}
