/*
 * Adds nothing of its own, so it creates the same IntegerProp as IntegerDynamicFieldCreator.
 */
package kd.mpscmm.msplan.business.report;

/**
 * 长整型动态字段创建器
 */
public class BigIntegerDynamicFieldCreator extends IntegerDynamicFieldCreator {

	public BigIntegerDynamicFieldCreator(DynamicFieldBo dynamicFieldBo) {
		super(dynamicFieldBo);
	}
}
