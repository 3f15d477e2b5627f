/*
 * Gives, through getValue, the stored materialattr code of the collaborative-part attribute.
 */
package kd.mpscmm.common.enums;

/**
 * 物料属性（物料计划信息 materialattr 的取值）
 */
public enum MaterialAttrEnum {
	/** 协作件 */
	COLLABORATIVEPART("10050");

	private final String value;

	MaterialAttrEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
