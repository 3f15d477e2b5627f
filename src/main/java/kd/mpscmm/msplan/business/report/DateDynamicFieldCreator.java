/*
 * Creates a DateProp for a date report column. It keeps the default hook, so only the base class's
 * name and display name are set.
 */
package kd.mpscmm.msplan.business.report;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DateProp;
import kd.bos.form.field.DateEdit;
import kd.bos.metadata.entity.commonfield.DateField;

/**
 * 日期动态字段创建器
 */
public class DateDynamicFieldCreator extends AbstractDynamicFieldCreator<DateField, DateProp, DateEdit> {

	public DateDynamicFieldCreator(DynamicFieldBo dynamicFieldBo) {
		super(dynamicFieldBo);
	}

	@Override
	protected DynamicProperty newDynamicProperty() {
		return new DateProp();
	}

}
