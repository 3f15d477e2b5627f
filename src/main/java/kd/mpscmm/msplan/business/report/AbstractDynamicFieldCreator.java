/*
 * createProperty builds a report property in a fixed order: the subclass supplies a fresh property
 * through newDynamicProperty, the field's id becomes its name and the field's name its display
 * name, and then the customDynamicProperty hook adds type-specific settings. Subclasses override
 * only the two protected methods.
 */
package kd.mpscmm.msplan.business.report;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;

/**
 * 抽象动态属性创建器
 * @param <E> 标准字段元数据类型
 * @param <P> 动态属性类型
 * @param <C> 字段控件类型
 */
public abstract class AbstractDynamicFieldCreator<E extends Field<?>, P extends DynamicProperty, C extends FieldEdit>
		implements DynamicFieldCreator {

	/**
	 * 动态字段业务数据
	 */
	protected DynamicFieldBo dynamicFieldBo;

	protected AbstractDynamicFieldCreator(DynamicFieldBo dynamicFieldBo) {
		this.dynamicFieldBo = dynamicFieldBo;
	}

	/**
	 * The cast to P relies on newDynamicProperty returning the property type that the subclass's
	 * hook expects.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public DynamicProperty createProperty() {
		DynamicProperty dynamicProperty = newDynamicProperty();
		dynamicProperty.setName(dynamicFieldBo.getId());
		dynamicProperty.setDisplayName(new LocaleString(dynamicFieldBo.getName() ));
		customDynamicProperty((P)dynamicProperty);
		return dynamicProperty;
	}

	/**
	 * 创建dp
	 *
	 * @return dp
	 */
	protected abstract DynamicProperty newDynamicProperty();

	/**
	 * 自定义dp
	 *
	 * @param dynamicProperty dp
	 */
	protected void customDynamicProperty(P dynamicProperty) {
		// 重写默认不处理
	}

}
