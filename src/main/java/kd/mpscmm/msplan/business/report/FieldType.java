/*
 * Maps single-letter stored codes to report field types. get scans all constants in order and
 * returns null for a null or unknown code.
 */
package kd.mpscmm.msplan.business.report;

/**
 * 字段类型枚举
 */
public enum FieldType {
	/**
	 * 文本
	 */
	TEXT("A"),
	/**
	 * 小数
	 */
	DECIMAL("B"),
	/**
	 * 是否
	 */
	CHECKBOX("C"),
	/**
	 * 整型
	 */
	INTEGER("D"),
	/**
	 * 日期
	 */
	DATE("E"),
	/**
	 * 下拉
	 */
	COMBO("F"),
	/**
	 * 基础资料
	 */
	BASEDATA("G"),
	/**
	 * 长整型
	 */
	BIGINTEGER("I");

	private final String value;

	FieldType(String value) {
		this.value = value;
	}

	public static FieldType get(String value) {
		for (FieldType fieldType : FieldType.values()) {
			if (fieldType.getValue().equals(value)) {
				return fieldType;
			}
		}
		return null;
	}

	public String getValue() {
		return value;
	}
}
