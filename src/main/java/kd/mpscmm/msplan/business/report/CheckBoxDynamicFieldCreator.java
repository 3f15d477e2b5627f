/*
 * Creates a BooleanProp for a yes/no report column. It keeps the default no-op hook, so the
 * property carries only the name and display name set by the base class.
 */
package kd.mpscmm.msplan.business.report;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BooleanProp;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.CheckBoxField;

/**
 * 是否动态字段创建器
 */
public class CheckBoxDynamicFieldCreator extends AbstractDynamicFieldCreator<CheckBoxField, BooleanProp, FieldEdit> {

	public CheckBoxDynamicFieldCreator(DynamicFieldBo dynamicFieldBo) {
		super(dynamicFieldBo);
	}

	@Override
	protected DynamicProperty newDynamicProperty() {
		return new BooleanProp();
	}

}
