/*
 * Only replaces the created property with an IntegerProp; it keeps everything else from
 * DecimalDynamicFieldCreator.
 */
package kd.mpscmm.msplan.business.report;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.IntegerProp;

/**
 * 整型动态字段创建器
 */
public class IntegerDynamicFieldCreator extends DecimalDynamicFieldCreator {

	public IntegerDynamicFieldCreator(DynamicFieldBo dynamicFieldBo) {
		super(dynamicFieldBo);
	}

	@Override
	protected DynamicProperty newDynamicProperty() {
		return new IntegerProp();
	}
}
