/*
 * Keys for the msplan_consistentruletype entity, its entryentity entry and its rule type and
 * dimension field columns.
 */
package kd.mpscmm.common.consts;

/**
 * 一致性规则类型常量类
 */
public class ConsistentRuleTypeConst {

	public static final String	RuleType  								= "ruletype";
	public static final String	DimenFieldFlag 							= "dimenfieldflag";
	public static final String	DimenFieldName							= "dimenfieldname";
	public static final String	EntryEntity  				 	 		= "entryentity";
	public static final String	MSPLAN_CONSISTENTRULETYPE 				= "msplan_consistentruletype";
}
