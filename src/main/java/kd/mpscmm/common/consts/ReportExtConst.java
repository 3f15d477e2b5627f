/*
 * Keys for the report extension model msplan_reportextmodel. They cover its entries, the field
 * keys of the data source, column, match and filter settings, operation keys, property names
 * inside field parameters, and page or parameter keys. Every member is a public static final
 * constant; all are String except the int MAXONSIZE.
 */
package kd.mpscmm.common.consts;

public class ReportExtConst {
//实体
	public static final String KEY_ENTYTY = "msplan_reportextmodel";
	/**
	 * The value entryentity is the same text as PlanOrderConst.ENTRY_ENTITY; only the constant
	 * name marks it as the data source entry.
	 */
	public static final String KEY_DATASOURCEENTRY = "entryentity";
	public static final String KEY_COLUMNENTRY = "columnentryentity";
	public static final String KEY_FIELDMATCHENTRY = "fieldmatchentry";
	public static final String KEY_DSCOLUMNENTRY = "entryentitydscolumn";
	public static final String ENTITY_MEASUREUNIT = "bd_measureunits";
	public static final String KEY_ENTITY_REPORTDSFIELD = "msplan_reportdsfield";
	public static final String FIELD_NUMBER = "number";
	public static final String FIELD_ID = "id";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_REPORTENTITY = "reportentity";
	public static final String FIELD_REPORTRANGEFIELDNUMBER = "reportrangefieldnumber";
	public static final String FIELD_REPORTRANGEFIELDNAME = "reportrangefieldname";
	public static final String FIELD_REPORTRANGEFIELDVALUE = "reportrangefieldvalue";
	/**
	 * Three different keys share this stem: issysset here, dsissyssetfield in
	 * FIELD_DSISSYSSETFIELD, and issyssetfield in FIELD_ISSTSSETFIELD. Pick by the exact value.
	 */
	public static final String FIELD_ISSYSSET = "issysset";
	public static final String FIELD_STATUS = "status";
	/**
	 * Same text as OP_ENABLE. One names a field and the other an operation, so the context of the
	 * lookup decides which is meant.
	 */
	public static final String FIELD_ENABLE = "enable";
	
	public static final String FIELD_FIELDAPPID="fieldappid";
	public static final String FIELD_DSFIELDNUMBER="dsfieldnumber";
	public static final String FIELD_DSFIELDNAME="dsfieldname";
	public static final String FIELD_DSDATATYPE="dsdatatype";
	public static final String FIELD_DSFIELDPARAM="dsfieldparam";
	/**
	 * Each *_TAG key in this class equals its base key plus _tag, for example dsfieldparam and
	 * dsfieldparam_tag. Keep each pair in step when renaming.
	 */
	public static final String FIELD_DSFIELDPARAM_TAG="dsfieldparam_tag";
	public static final String FIELD_DSISSYSSETFIELD="dsissyssetfield";
	
	/**
	 * Keys of the field match entry, which ties target fields to source fields and data sources.
	 */
	public static final String FIELD_TARGETFIELDNUMBER="targetfieldnumber";
	public static final String FIELD_TARGETFIELDNAME="targetfieldname";
	public static final String FIELD_MATCHCONVERTTYPE="matchconverttype"; 
	public static final String FIELD_MATCHDSNUMBER = "matchdsnumber";
	public static final String FIELD_ENTRYSRCENTITY="entrysrcentity";
	public static final String FIELD_SRCFIELDNUMBER="srcfieldnumber";
	public static final String FIELD_SRCFIELDNAME="srcfieldname";
	public static final String FIELD_MATCHCALCULATETEXT="matchcalculatetext";
	public static final String FIELD_MATCHCALCULATEEXC="matchcalculateexc";
	public static final String FIELD_MATCHCALCULATEEXC_TAG="matchcalculateexc_tag";
	public static final String FIELD_MATCHISORGCTRL="matchisorgctrl";
	
	/**
	 * Keys of the column entry, which describes each report column.
	 */
	public static final String FIELD_FIELDNUMBER="fieldnumber";
	public static final String FIELD_FIELDNAME="fieldname";
	public static final String FIELD_DATATYPE="datatype";
	public static final String FIELD_FIELDUNVISIBLE="fieldunvisible";
	public static final String FIELD_DATASOURCEENTITY="datasourceentity";
	public static final String FIELD_CALCULATEEXC="calculateexc";
	public static final String FIELD_CALCULATETEXT="calculatetext";
	public static final String FIELD_CALCULATEEXC_TAG="calculateexc_tag";
	public static final String FIELD_SRCDSNUMBER="srcdsnumber";
	public static final String FIELD_ISDYNAMICFIELD="isdynamicfield";
	public static final String FIELD_IS_FILTER_FIELD="isfilterfield";
	public static final String FIELD_FIELDPARAM="fieldparam";
	public static final String FIELD_FIELDPARAM_TAG="fieldparam_tag";
	public static final String FIELD_ENTRYMATCHDIMENSIONS="entrymatchdimensions";
	public static final int MAXONSIZE=5;
	
	/**
	 * The value is issyssetfield, which is not the same as FIELD_ISSYSSET's issysset.
	 */
	public static final String FIELD_ISSTSSETFIELD = "issyssetfield";
	public static final String FIELD_CONVERTTYPE="converttype";
	
	public static final String FIELD_EXTENTITY="extentity";
	public static final String FIELD_FILTERRULE="filterrule";
	public static final String FIELD_FILTERRULEVALUE_TAG="filterrulevalue_tag";
	public static final String FIELD_DSNUMBER="dsnumber";
	
//操作
	public static final String OP_UPDATECOLUMN = "updatecolumn";
	/**
	 * OP_ keys are operation identifiers. Several share their text with field keys, such as enable
	 * and FIELD_ENABLE, so operation lookups and field lookups must stay apart.
	 */
	public static final String OP_DELETECOLUMNENTRY = "deletecolumnentry";
	public static final String OP_ADDDYNAMICFIELD = "adddynamicfield";
	public static final String OP_NEWENTRY = "newentry";
	public static final String OP_INSERTENTRY = "insertentry";
	public static final String OP_DELETEENTRY = "deleteentry";
	public static final String OP_NEWMATCHENTRY = "newmatchentry";
	public static final String OP_DELETEMATCHENTRY = "deletematchentry";
	public static final String OP_NEWENTRY_MATCH="newentry_match";
	public static final String OP_INSERTENTRY_MATCH="insertentry_match";
	/**
	 * These values carry a btn prefix, matching the BUTTON in their names, unlike the other OP_
	 * keys.
	 */
	public static final String OP_BUTTON_SET_TOP = "btnsettop";
	public static final String OP_BUTTON_SET_BOTTOM = "btnsetbottom";
	public static final String OP_ADDDYNAMICFIELD_DSCOLUMN = "adddynamicfield_dscolumn";
	public static final String OP_ENABLE = "enable";
	public static final String OP_AUDIT = "audit";
	public static final String OP_SAVE = "save";
	public static final String OP_SUBMIT = "submit";
	
	//字段参数属性名
	public static final String FIELDPARAM_FIELDTYPE = "fieldtype";
	/**
	 * The value is spelled fieldnumer, so it does not equal FIELD_FIELDNUMBER's fieldnumber. Use
	 * this constant rather than retyping either literal.
	 */
	public static final String FIELDPARAM_FIELDNUMBER = "fieldnumer";
	public static final String FIELDPARAM_FIELDNAME = "fieldname";
	public static final String FIELDPARAM_ENTITYOBJECT = "entityobject";
	public static final String FIELDPARAM_DISPLAYPROP = "displayprop";
	public static final String FIELDPARAM_REFBASEDATAPROP = "refbasedataprop";
	public static final String FIELDPARAM_REFPROP = "refprop";
	public static final String FIELDPARAM_ZEROSHOW = "zeroshow";
	public static final String FIELDPARAM_BIGDECIMALSCALE = "bigdecimalscale";
	public static final String FIELDPARAM_MEASUREUNITFIELD = "measureunitfield";
	public static final String FIELDPARAM_DATEFORMATMASK = "dateformatmask";
	/**
	 * Key of the entry inside a field parameter that holds combination statuses, with
	 * COMBSTATUSNAME and COMBSTATUSVALUE as its fields.
	 */
	public static final String FIELDPARAM_ENTRY_COMBSTATUS = "statusentryentity";
	public static final String FIELDPARAM_COMBSTATUSNAME = "combstatusname";
	public static final String FIELDPARAM_COMBSTATUSVALUE = "combstatusvalue";
	public static final String FIELDPARAM_FLEXTYPE = "flextype";
	public static final String FIELDPARAM_ISDYNAMICFIELD = "isdynamicfield";
	public static final String FIELDPARAM_ISLOCK = "islock";
	public static final String FIELDPARAM_ISSYS = "issys";
	public static final String FIELDPARAM_REPORTENTITY = "reportentity";
	
		
	/**
	 * The value is mixed case and matches case-sensitively. KEY_TRUE and KEY_FALSE below give flag
	 * values in text form.
	 */
	public static final String KEY_NOLISTENER = "isIgnoreChangeListener";
	/**
	 * Text forms of the two flag values. equals compares them case-sensitively, while
	 * Boolean.parseBoolean also accepts TRUE.
	 */
	public static final String KEY_TRUE = "true";
	public static final String KEY_FALSE = "false"; 

	public static final String KEY_DYNAMICFIELDS = "dynamicfields";
	
	/**
	 * The ds_ prefix keeps the data source's dynamic fields apart from the report's own
	 * dynamicfields key.
	 */
	public static final String KEY_DS_DYNAMICFIELDS = "ds_dynamicfields";
	public static final String KEY_ENTRY = "entry";
	public static final String KEY_REPORTENTRYAP = "reportlistap";//报表列表控件标识
	/**
	 * Keys of the BOM batch forward and backward search reports; they differ only in forward
	 * versus back.
	 */
	public static final String KEY_BOMBATCHFORWARD_REPORT = "pdm_batchbomforwardsearch";//BOM批量正查
	public static final String KEY_BOMBATCHBACK_REPORT = "pdm_batchbombacksearch";//BOM批量反查
	
	public static final String KEY_FILTERGRID="filtergridap";	//FilterGrid 控件标识
	
	public static final String KEY_EMPTY_ENTITY_NUMBER = "msplan_report_emptyentity";//空实体编码
	
	//存储于实体过滤条件中的实体编码
	public static final String KEY_FILTER_ENTITY_NUMBER = "msplan_report_filtergrid";
	
	//报表主模型配置id
	public static final String PARAM_REPORT_MODEL_CONFIG_ID = "reportModelConfigId";

	//动态过滤条件
	public static final String PARAM_DYNAMIC_FILTER_CONDITION = "dynamicFilterCondition";

}
