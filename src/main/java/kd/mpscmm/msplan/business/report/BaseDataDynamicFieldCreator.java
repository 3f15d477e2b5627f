/*
 * Creates a base data property for a report column. The referenced entity and its listed
 * properties come from the field data, and a companion id property named after the field id gets
 * the suffix "_id".
 */
package kd.mpscmm.msplan.business.report;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.metadata.entity.businessfield.BasedataField;

/**
 * 基础资料动态字段创建器
 */
public class BaseDataDynamicFieldCreator extends AbstractDynamicFieldCreator<BasedataField, BasedataProp, BasedataEdit> {

	/**
	 * 基础资料引用id属性
	 */
	private DynamicSimpleProperty refIdProp;

	public BaseDataDynamicFieldCreator(DynamicFieldBo dynamicFieldBo) {
		super(dynamicFieldBo);
	}

	@Override
	protected DynamicProperty newDynamicProperty() {
		return new BasedataProp();
	}

	@Override
	protected void customDynamicProperty(BasedataProp basedataProp) {
		basedataProp.setBaseEntityId(dynamicFieldBo.getBaseEntityId());
		// The properties to load are given as one comma-separated string; for example,
		// "number,name" becomes the set {number, name}.
		String[] refPropArray = StringUtils.split(dynamicFieldBo.getRefProp(), ",");
		Set<String> refFields = new HashSet<>(16);
		Collections.addAll(refFields, refPropArray);
		// The property's complex type is limited to the listed properties of the base entity.
		basedataProp.setComplexType(
				EntityMetadataCache.getSubDataEntityType(dynamicFieldBo.getBaseEntityId(), refFields));
		refIdProp = basedataProp.createRefIDProp();
		// The reference id column is named after the field, for example field id "f1" gives
		// "f1_id".
		refIdProp.setName(dynamicFieldBo.getId() + "_id");
		basedataProp.setRefIdProp(refIdProp);
		basedataProp.setRefIdPropName(refIdProp.getName());
	}

	/**
	 * Returns null until createProperty has run customDynamicProperty.
	 */
	public DynamicSimpleProperty getRefIdProp() {
		return refIdProp;
	}
}
