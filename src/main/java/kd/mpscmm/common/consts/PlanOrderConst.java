/*
 * Keys for plan order data, in groups: header fields, component entry fields with an entry prefix,
 * co-product entry fields with a copentry prefix, drop fields, parameter names and the entity keys
 * of related bills. Every member is static, and the private constructor stops instances being
 * made. DropStatusEnum maps the letters A to E to localized drop status labels. SIGN and
 * PLANORDERSPLIT hold the same "&&" separator for joined identifiers.
 */
package kd.mpscmm.common.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * 计划订单数据常量定义
 */
public class PlanOrderConst {

	public static final String ORDER_TYPE = "ordertype";
	public static final String ENTRY_ENTITY = "entryentity";
	public static final String MATERIAL = "material";
	public static final String SUPPLY_RULE = "supplyrule";
	public static final String MATERIALPLANID = "materialplanid";
	public static final String MATERIALLMFT = "materiallmft";
	public static final String MATERIAL_ATTR = "materialattr";
	public static final String BOM = "bom";
	public static final String BOM_VERSION = "bomversion";
	public static final String YIELD = "yield";
	public static final String END_PROQTY = "endproqty";
	public static final String PLAN_GROUP = "plangroup";
	public static final String PLAN_PERSON_ID = "planpersonid";
	public static final String PLAN_OPERATOR = "operator";
	public static final String PLAN_ISLOG = "islog";
	public static final String UNIT = "unit";
	public static final String ECN_VERSION = "ecnversion";
	public static final String PRO_OR_PUR_ORG = "proorpurorg";
	public static final String UNFOLD_BOM_DATE = "unfoldbomdate";
	public static final String ORG = "org";
	/**
	 * An entity key among field keys, whose value has the mrp_ prefix of a bill key; the KEY_
	 * group after it follows the same naming.
	 */
	public static final String KEY_CALENDAR = "mrp_plancalendar";
	public static final String KEY_CREATEORG = "createorg";
	/**
	 * The dotted form names the workdate field inside the dateentry entry, as a property path. The
	 * plain field name alone would not say which entry it belongs to.
	 */
	public static final String KEY_DATEENTRY_WORKDATE = "dateentry.workdate";
	public static final String KEY_DATEENTRY_DATETYPE = "dateentry.datetype";
	public static final String KEY_ISFAULT = "isfault";
	public static final String KEY_ENABLE = "enable";
	public static final String KEY_STATUS = "status";
	public static final String START_DATE = "startdate";
	public static final String END_DATE = "enddate";
	public static final String AVAILABLE_DATE = "availabledate";
	public static final String ORDER_QTY = "orderqty";
	public static final String MATERIALLOCK = "materiallock";
	public static final String BILLSTATUS = "billstatus";
	public static final String ORDER_DATE = "orderdate";
	public static final String DATASOURCE = "datasource";
	/**
	 * PLAN_TAG and PLAN_TAGS differ only by a trailing s, so check which key is meant before using
	 * either.
	 */
	public static final String PLAN_TAG = "plantag";
	public static final String PLAN_TAGS = "plantags";
	public static final String BILLTYPE = "billtype";
	public static final String CREATETIME = "createtime";
	public static final String MODIFYTIME = "modifytime";
	public static final String MODIFIER = "modifier";
	public static final String CONFIGUREDCODE = "configuredcode";
	public static final String TRACKNUMBER = "tracknumber";
	public static final String AUXPROPERTY = "auxproperty";
	public static final String PLANSCOPE = "planscope";
	public static final String INWARORG = "inwarorg";
	public static final String INWAREHOUSE = "inwarehouse";
	public static final String INWARELOCATION = "inwarelocation";
	public static final String MANUVERSION = "manuversion";
	public static final String INTER_ASSIST_TYPE = "inter_assist_type";
	public static final String REQUIRETYPE = "requiretype";

    /**
     * The & character has no special meaning in a regular expression, so
     * String.split(PLANORDERSPLIT) splits literally. For example, "a&&b" gives [a, b]. SIGN holds
     * the same text, so keys joined with either constant split the same way.
     */
    public static final String PLANORDERSPLIT = "&&";
    /**
     * These two keys are read on the unit rather than on the plan order: "precision" and
     * "precisionaccount".
     */
    public static final String UNIT_PRECISION = "precision";
    public static final String UNIT_PRECISIONTYPE = "precisionaccount";
    
    /**
     * Component entry field keys begin with entry so they stay distinct from header keys of
     * similar meaning. For example, ENTRY_UNIT is entryunit while UNIT is unit.
     */
    public static final String ENTRY_MODE = "entrymode";
    public static final String ENTRY_MATERIAL = "entrymaterial";
    public static final String ENTRY_REQUIRE_DATE = "entryrequiredate";
    public static final String ENTRY_VERSION = "entryversion";
    public static final String ENTRY_UNIT = "entryunit";
    public static final String ENTRY_QTY_TYPE = "entryqtytype";
    public static final String ENTRY_REQUIRETYPE = "entryrequiretype";
    public static final String ENTRY_SCRAPRATE = "entryscraprate";
    public static final String ENTRY_FIXSCRAP = "entryfixscrap";
    public static final String ENTRY_QTYNUMERATOR = "entryqtynumerator";
    public static final String ENTRY_QTYDENOMINATOR = "entryqtydenominator";
    public static final String ENTRY_STANDQTY = "entrystandqty";
    public static final String ENTRY_REQUIREQTY = "entryrequireqty";
    public static final String ENTRY_DROPREQUIREQTY = "entrydroprequireqty";
    public static final String ENTRY_LOSSQTY = "entrylossqty";
    public static final String ENTRY_SUPPLYTYPE = "entrysupplytype";
    public static final String ENTRY_SUPPLYORG = "entrysupplyorg";
    public static final String ENTRY_MATERIALPLANID = "entrymaterialplanid";
    public static final String ENTRY_TYPE = "entrytype";
    public static final String ENTRY_BOM_ID = "entrybomid";
    public static final String ENTRY_BOM_ENTRY_ID = "entrybomentryid";
    public static final String ENTRY_CONFIGUREDCODE = "entryconfiguredcode";
    public static final String ENTRY_AUXPROPERTY = "entryauxproperty";
    public static final String ENTRY_SUPPLYORGUNITID = "entrysupplyorgunitid";
    public static final String ENTRY_WAREHOUSE = "entrywarehouse";
    public static final String ENTRY_LOCATION = "entrylocation";
    public static final String ENTRY_ISSTOCKALLOT = "entryisstockallot";
    public static final String ENTRY_ISJUMPLEVEL = "entryisjumplevel";
    public static final String ENTRY_PARENTMATERIAL = "entryparentmaterial";
    public static final String ENTRY_REPMATERIALS = "entryrepmaterials";
    public static final String ENTRY_REPQTY = "entryrepqty";
    public static final String ENTRY_ENTRYREPLACEPLAN = "entryreplaceplan";
    public static final String ENTRY_ISREPLACE = "entryisreplace";
    public static final String ENTRY_REPLACESTRA = "entryreplacestra";
    public static final String ENTRY_REPLACEMETHOD = "entryreplacemethod";
    public static final String ENTRY_REPLACEMATERIAL = "entryreplacematerial";
    public static final String ENTRY_REPLACEPRIORITY = "entryreplacepriority";
    /**
     * This value lacks the entry prefix its neighbours use, as does ENTRY_ISKEYPART's iskeypart.
     * Code that builds keys by adding entry to a base name would not reach these two.
     */
    public static final String ENTRY_WASTAGERATEFORMULA = "wastagerateformula";
    public static final String ENTRY_LEADTIME = "entryleadtime";
    public static final String ENTRY_USERATIO = "entryuseratio";
    public static final String ENTRY_ISKEYPART = "iskeypart";
    /**
     * Default value for the wastagerateformula field, compared as a string.
     */
    public static final String WASTAGERATEFORMULA_DEFAULT = "B";

    /**
     * Key of the co-product entry; the copentry-prefixed keys below are its fields.
     */
    public static final String COPENTRY = "copentry";
    public static final String COPENTRY_TYPE = "copentrytype";
    public static final String COPENTRY_MATERIAL = "copentrymaterial";
    public static final String COPENTRY_VERSION = "copentryversion";
    public static final String COPENTRY_UNIT = "copentryunit";
    public static final String COPENTRY_QTY = "copentryqty";
    public static final String COPENTRY_ALLQTY = "copentryallqty";
    public static final String COPENTRY_OPERATION = "copentryoperation";
    public static final String COPENTRY_VALIDDATE = "copentryvaliddate";
    public static final String COPENTRY_INVALIDDATE = "copentryinvaliddate";
    public static final String COPENTRY_AUXPROPERTY = "copentryauxproperty";
    public static final String COPENTRY_REMARK = "copentryremark";
    
    /**
     * Drop fields on the plan order; the stored dropstatus values line up with the letters of
     * DropStatusEnum.
     */
    public static final String DROPSTATUS = "dropstatus";
    public static final String SCHEDULE = "schedule";
    public static final String DROPTIME = "droptime";
    public static final String DROPQTY = "dropqty";
    
    public static final String BILLTYPEID_PARAMS = "billtypeid";
    /**
     * The value is camel case orderType, while ORDER_TYPE is all lowercase ordertype. String keys
     * match case-sensitively, so the two are not interchangeable.
     */
    public static final String ORDERTYPE_PARAMS = "orderType";

	public static final String BILLNO = "billno";
    
    //单据标识
    public static final String POM_MANUFACTUREBILL = "pom_mftorder";//生产订单
    /**
     * Bill entity keys. POM_MANUFACTUREBILL (pom_mftorder) and OM_MFTORDER (om_mftorder) differ
     * only by the leading p, and MRP_PLANORDER and MRP_XPLANORDER differ only by the x.
     */
    public static final String PM_PURAPPLYBILL = "pm_purapplybill";//采购申请单
    public static final String OM_MFTORDER = "om_mftorder";// 委外订单
    public static final String MRP_PLANORDER = "mrp_planorder";//计划订单
    public static final String MRP_XPLANORDER = "mrp_xplanorder";//需求计划订单
    public static final String MPDM_MATERIALPLAN = "mpdm_materialplan";//物料计划属性
    public static final String BD_MATERIALMFTINFO = "bd_materialmftinfo";//物料生产信息
    public static final String MSPLAN_INVLEVEL = "msplan_invlevel";//物料低层码
    public static final String MSPLAN_PLANSCOPE = "msplan_planscope";//物料计划范围
    public static final String MSPLAN_PLANUPDATELOG = "msplan_planupdatelog";//计划更新日志
    public static final String MSPLAN_BATCH_EDIT = "msplan_batch_edit";//批量调整

    /**
     * All members are static, so the class is used without instances.
     */
    private PlanOrderConst() {}

    /**
     * Drop status codes. The letter is the enum constant's name, so name() and valueOf convert
     * between code and constant, and getValue gives the label.
     */
    public enum DropStatusEnum {
        /**
         * Each constructor argument is loaded when the enum class initializes. It uses resource
         * ids PlanOrderConst_0 to PlanOrderConst_4 in the mpscmm-msplan-common project, with the
         * Chinese literal as the default text.
         */
        A(ResManager.loadKDString("未投放", "PlanOrderConst_0", "mpscmm-msplan-common", new Object[0])),
        B(ResManager.loadKDString("投放中", "PlanOrderConst_1", "mpscmm-msplan-common", new Object[0])),
        C(ResManager.loadKDString("部分投放", "PlanOrderConst_2", "mpscmm-msplan-common", new Object[0])),
        D(ResManager.loadKDString("已投放", "PlanOrderConst_3", "mpscmm-msplan-common", new Object[0])),
        E(ResManager.loadKDString("投放失败", "PlanOrderConst_4", "mpscmm-msplan-common", new Object[0]));

        /**
         * Package-private and mutable. Each enum constant is a single shared instance, so a change
         * through setValue is seen by every user of that constant in the JVM.
         */
        String value;

        /**
         * Looks the label up again on each call instead of returning the text captured at class
         * initialization, so the text comes from a lookup made at call time. For example,
         * C.getValue() returns the PlanOrderConst_2 text.
         */
        public String getValue() {
            switch (this) {
                case A:
                    return ResManager.loadKDString("未投放", "PlanOrderConst_0", "mpscmm-msplan-common", new Object[0]);
                case B:
                    return ResManager.loadKDString("投放中", "PlanOrderConst_1", "mpscmm-msplan-common", new Object[0]);
                case C:
                    return ResManager.loadKDString("部分投放", "PlanOrderConst_2", "mpscmm-msplan-common", new Object[0]);
                case D:
                    return ResManager.loadKDString("已投放", "PlanOrderConst_3", "mpscmm-msplan-common", new Object[0]);
                case E:
                    return ResManager.loadKDString("投放失败", "PlanOrderConst_4", "mpscmm-msplan-common", new Object[0]);
            }
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Enum constructors are implicitly private and run once per constant during class
         * initialization.
         */
        DropStatusEnum(String value) {
            this.value = value;
        }
    }
    
    /**
     * Same text as PLANORDERSPLIT, so identifiers joined with either constant can be split with
     * the other.
     */
    public static final String SIGN = "&&"; 	// 标识符连接符
}
