/*
 * Creates a FlexProp for a flex report column. It sets the flex type and takes the base property
 * key from the field data's base entity id. It also creates a LongProp reference id property named
 * after the field id with the suffix "_id". The protected constructor limits creation to this
 * package and subclasses.
 */
package kd.mpscmm.msplan.business.report;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.LongProp;
import kd.bos.form.field.FlexEdit;
import kd.bos.metadata.entity.businessfield.FlexField;

public class FlexFieldDynamicFieldCreator extends AbstractDynamicFieldCreator<FlexField, FlexProp, FlexEdit> {

	private DynamicSimpleProperty refIdProp;

	protected FlexFieldDynamicFieldCreator(DynamicFieldBo dynamicFieldBo) {
		super(dynamicFieldBo);
	}

	@Override
	protected DynamicProperty newDynamicProperty() {
		return new FlexProp();
	}

	@Override
	protected void customDynamicProperty(FlexProp flexProp) {
		flexProp.setFlexTypeId(dynamicFieldBo.getFlexType());
		flexProp.setBasePropertyKey(dynamicFieldBo.getBaseEntityId());
		refIdProp = new LongProp(true);
		// For example, field id "f2" gives the reference id column "f2_id".
		refIdProp.setName(dynamicFieldBo.getId() + "_id");
		flexProp.setRefIdProp(refIdProp);
		flexProp.setRefIdPropName(refIdProp.getName());
	}

	/**
	 * Returns null until createProperty has run customDynamicProperty.
	 */
	public DynamicSimpleProperty getRefIdProp() {
		return refIdProp;
	}
}
