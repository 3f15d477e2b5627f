/*
 * String keys for the msplan_consistencyrules entity and its fields, held as public static
 * constants so that every caller reads and writes those fields with one spelling; the class has no
 * state or logic.
 */
package kd.mpscmm.common.consts;

public class ConsistentRuleStandConst {

	public static final String MSPLAN_CONSISTENCYRULES		 			= "msplan_consistencyrules";

	/**
	 * Same text as ConsistentRuleTypeConst.RuleType, so either constant reaches the same field.
	 */
	public static final String	RuleType  								= "ruletype";
	public static final String	Org	 				 					= "org";
	public static final String	Country	 				 				= "country";
	public static final String	ProductModel	 		 				= "productmodel";
	public static final String	Customer				 				= "customer";
	public static final String	MainMaterial							= "mainmaterial";
	public static final String	MatchMaterial	 						= "matchmaterial";
	public static final String	MaterialGroup	 		 				= "materialgroup";
	public static final String	QuotaScheme	 							= "quotascheme";
	public static final String	QuotaSchemeId	 						= "quotaschemeid";
	public static final String	MulSupplier	 							= "mulsupplier";
	
	public static final String	GetSupplier = "getsupplier";
}
