/*
 * Holds the stored supplyrule code C for the cross-organization demand supply rule.
 */
package kd.mpscmm.common.enums;

/**
 * 供应规则（供需网络组织分录 supplyrule 的取值）
 */
public enum SupplyRuleEnum {
	/** 跨组织需求 */
	ACROSS_ORG_REQ("C");

	private final String value;

	SupplyRuleEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
