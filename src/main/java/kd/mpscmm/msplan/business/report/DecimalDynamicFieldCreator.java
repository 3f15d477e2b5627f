/*
 * Creates a DecimalProp for a numeric report column with only the base class's name and display
 * name. IntegerDynamicFieldCreator, and through it BigIntegerDynamicFieldCreator, extend it.
 */
package kd.mpscmm.msplan.business.report;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.field.DecimalEdit;
import kd.bos.metadata.entity.commonfield.DecimalField;

/**
 * 小数动态字段创建器
 */
public class DecimalDynamicFieldCreator extends AbstractDynamicFieldCreator<DecimalField, DecimalProp, DecimalEdit> {

	public DecimalDynamicFieldCreator(DynamicFieldBo dynamicFieldBo) {
		super(dynamicFieldBo);
	}

	@Override
	protected DynamicProperty newDynamicProperty() {
		return new DecimalProp();
	}

}
