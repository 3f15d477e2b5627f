/*
 * Creates a ComboProp for a drop-down report column. After the base class has set the name, the
 * hook copies each combo item of the field data into the property's item list.
 */
package kd.mpscmm.msplan.business.report;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.ComboEdit;
import kd.bos.metadata.entity.commonfield.ComboField;

/**
 * 下拉动态字段创建器
 */
public class ComboDynamicFieldCreator extends AbstractDynamicFieldCreator<ComboField, ComboProp, ComboEdit> {

	public ComboDynamicFieldCreator(DynamicFieldBo dynamicFieldBo) {
		super(dynamicFieldBo);
	}

	@Override
	protected DynamicProperty newDynamicProperty() {
		return new ComboProp();
	}

	@Override
	protected void customDynamicProperty(ComboProp comboProp) {
		super.customDynamicProperty(comboProp);
		// Each item becomes a ValueMapItem built from its image key, value and caption, in list
		// order; getComboItems must return a non-null list.
		List<ValueMapItem> items = dynamicFieldBo.getComboItems().stream().map(
						comboItem -> new ValueMapItem(comboItem.getImageKey(), comboItem.getValue(), comboItem.getCaption()))
				.collect(Collectors.toList());
		comboProp.setComboItems(items);
	}
}
