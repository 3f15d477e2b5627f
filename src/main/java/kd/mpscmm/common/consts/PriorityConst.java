/*
 * Keys for the priority definition model. They cover element entry fields, helper columns, the
 * entity names and cache keys used in filtering, field metadata, condition-service cache keys, and
 * cache keys for validity dates and database fields. All members are static constants; the class
 * has no state or methods.
 */
package kd.mpscmm.common.consts;

/**
 * 优先级
 */
public class PriorityConst {

	/** 基础字段 */
	public static final String ENTRYENTITY = "entryentity";												// 分录
	public static final String ELEMENTID = "elementid";													// 要素标识
	public static final String ELEMENTOBJECT = "elementobject";											// 要素对象
	public static final String ELEMENTTYPE = "elementtype";												// 要素类型
	public static final String PRIORITYDEFINE = "prioritydefine";										// 优先级定义
	public static final String ELEMENTFIELD = "elementfield";											// 要素字段
    public static final String FIELDFLAG = "fieldflag";											// 字段标识
    public static final String DEMANDBILL = "demandbill";											// 需求单据

	public static final String ELEMENTNAME = "elementname";                                             // 要素名称

	/** 辅助字段 */
	public static final String ELEMENTVAL = "elementval";												// 要素值
	/**
	 * The value entityId is mixed case, unlike the lowercase keys around it. Keys match
	 * case-sensitively, so entityid would not find it.
	 */
	public static final String CUS_ENTITYID = "entityId";												// 缓存字段
	public static final String SORT = "sort";															// 序号列
	public static final String PRIORITYLEVEL = "prioritylevel";											// 优先级级别

	/** QFilter字段 */
	public static final String MSPLAN_FIELDDIMENSION = "msplan_fielddimension";							// 优先级定义模型
	/**
	 * Entity names and cache keys used when building filters. MSPLAN_FIELDDIMENSION and
	 * BOS_ENTITYOBJECT are entity keys, while the other constants in this group name cached
	 * values.
	 */
	public static final String CUS_FIELDKEYVALUES = "fieldKeyValues";									// 缓存所有的键值
	public static final String BOS_ENTITYOBJECT = "bos_entityobject";									// 实体对象模型
	public static final String CACHE_VALUETEXTITEMS = "valueTextItems";									// 键值缓存
	/**
	 * Same text as ELEMENTVAL, so a cache entry and a field read with either key use the same
	 * name.
	 */
	public static final String CACHE_ELEMENTVAL = "elementval";											// 要素值缓存
	public static final String CACHE_CURRENTFIELDS = "currentfields";									// 当前字段缓存

	/** 字段属性信息集合 */
	public static final String FIELDID = "fieldid";														// 字段ID
	/**
	 * Field metadata keys. Several share their text with keys in other classes of this package,
	 * for example fieldname in ReportExtConst.
	 */
	public static final String FIELDNAME = "fieldname";													// 字段名称
	public static final String FIELDTYPE = "fieldtype";													// 字段类型
	public static final String CONDITIONDESC = "conditiondesc";											// 解析后的条件描述
	public static final String PENTRYFRUNCONDITION = "pentryfruncondition";								// 筛选描述

	/** 条件服务缓存 */ 
	public static final String BILLNUMBER = "billnumber";												// 单据编号
	/**
	 * Condition-service cache keys; BILLNUMBER and BILLNAME name the demand bill being described.
	 */
	public static final String BILLNAME = "billname";													// 单据名称
	public static final String CACHE_SEARCH = "cache_search";											// 缓存搜索

	public static final String PRIORITYTYPE = "prioritytype";											// 优先级要素类型（筛选时用）
	public static final String DYNENTRY = "dynentry";													// 动态分录

	/** 缓存 */
	public static final String DATAID = "dataid";														// 单据id
	/**
	 * Kept equal to DATAID plus _id, so both need changing together if DATAID is renamed.
	 */
	public static final String DATAID_ID = "dataid_id";													// 单据id后面拼“_ID”
	public static final String VALID_FROM = "validfrom";												// 有效期从
	public static final String VALID_END = "validend";													// 有效期至
	public static final String DBFIELD = "dbfield";														// 数据库字段
	public static final String DBFIELD_VAL = "dbfieldval";												// 数据库字段值

}
