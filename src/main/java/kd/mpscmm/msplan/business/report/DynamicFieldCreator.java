package kd.mpscmm.msplan.business.report;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 动态字段创建器
 */
public interface DynamicFieldCreator {

	/**
	 * 创建动态属性dp
	 * @return dp
	 */
	DynamicProperty createProperty();
}
