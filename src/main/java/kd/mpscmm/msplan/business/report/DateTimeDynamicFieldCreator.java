/*
 * Creates a DateTimeProp for a date-and-time report column. It keeps the default hook, so apart
 * from the property class it behaves like DateDynamicFieldCreator.
 */
package kd.mpscmm.msplan.business.report;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.field.DateEdit;
import kd.bos.metadata.entity.commonfield.DateField;

public class DateTimeDynamicFieldCreator extends AbstractDynamicFieldCreator<DateField, DateProp, DateEdit> {

	public DateTimeDynamicFieldCreator(DynamicFieldBo dynamicFieldBo) {
		super(dynamicFieldBo);
	}

	@Override
	protected DynamicProperty newDynamicProperty() {
		return new DateTimeProp();
	}

}
