/*
 * Holds, as string constants, the field keys of the resource check item form and of its result
 * forms. Each nested class covers one part of a form: the item head, the item's entries, and the
 * result bill with its entries. The nested classes are package-private, so only code in this
 * package can name them. ResourceCheckUtils writes many of the same keys as string literals, so a
 * renamed key must also be changed there.
 */
package kd.mpscmm.msplan.resourcecheck.consts;

/**
 * Keys of the resource check forms, grouped by form part.
 */
public class ResourceCheckConsts {

    /** The id of the single resource check parameter record (msplan_rc_paramset) that ships with its metadata. */
    public static final Long KEY_PARAMDEFID = 1580000000000000001L;

    /**
     * 校验结果记录
     */
    static class BIZRESULT {

        /**
         * 校验结果记录编码
         */
        public static final String BILLNO = "billno";
        /**
         * 单据状态
         */
        public static final String BILLSTATUS = "billstatus";
        /**
         * 创建人
         */
        public static final String CREATOR = "creator";
        /**
         * 创建时间
         */
        public static final String CREATETIME = "createtime";
        /**
         * 修改人
         */
        public static final String MODIFIER = "modifier";
        /**
         * 修改时间
         */
        public static final String MODIFYTIME = "modifytime";
        /**
         * 校验单据内码
         */
        public static final String BIZBILLID = "bizbillid";
        /**
         * 校验单据编号
         */
        public static final String BIZBILLNO = "bizbillno";
        /**
         * 业务组织
         */
        public static final String BIZORG = "bizorg";
        /**
         * 业务物料
         */
        public static final String BIZMATERIAL = "bizmaterial";
        /**
         * 校验分组标识
         */
        public static final String BIZIDTAG = "bizidtag";
        /**
         * 校验实体
         */
        public static final String BIZENTRY = "bizentity";
        /**
         * SQL表（临时数据库）ID
         */
        public static final String TAGID = "tagid";
        /**
         * 校验状态
         */
        public static final String CHECKRESULT = "checkresult";
        /**
         * id
         */
        public static final String ID = "id";
        /**
         * 校验备注
         */
        public static final String CHECKREMARK = "checkremark";
        /**
         * 来源校验主规则记录
         */
        public static final String SRCRESOURCECHECK = "srcresourcecheck";
    }

    /**
     * Rows that link a record to the check item that examined it and to the result bill, by both
     * id and number.
     */
    static class BIZRESULTENTRY {

        public static final String ENTRYRESOURCECHECK = "entryresourcecheck"; // 校验主规则记录
        public static final String ENTRYCHECKRESULT = "entrycheckresult"; // 校验结果详情
        public static final String ENTRYRESULTBILLID = "entryresultbillid"; // 校验结果
        public static final String ENTRYRESULTBILLNO = "entryresultbillno"; // 校验结果单据编号
        /**
         * The same "seq" value appears in most groups. Only the nested class tells which entry a
         * key belongs to.
         */
        public static final String SEQ = "seq";//排序
    }

    /**
     * One row per condition: a left field, a condition, and a right field or filter value, inside
     * optional brackets, joined to the next row by ORAND and ordered by SEQ.
     */
    static class CHECKLOGICENTRY {

        public static final String LEFTCHAR = "leftchar";//左括号
        public static final String ENTRYFILTERTYPE = "entryfiltertype";//类型
        /**
         * The left and right sides each carry their own entity level and entity. A condition can
         * compare fields from different levels of the bill.
         */
        public static final String ENTRYLEFTENTITYTYPE = "entryleftentitytype";//实体层级
        public static final String ENTRYLEFTENTITY = "entryleftentity";//实体
        public static final String ENTRYLEFTFIELDNUMBER = "entryleftfieldnumber";//左侧字段
        public static final String ENTRYLEFTFIELDNAME = "entryleftfieldname";//左字段名称
        public static final String CONDITION = "condition";//条件
        public static final String ENTRYRIGHTENTITYTYPE = "entryrightentitytype";//实体层级
        public static final String ENTRYRIGHTENTITY = "entryrightentity";//实体
        public static final String ENTRYRIGHTFIELDNUMBER = "entryrightfieldnumber";//右侧字段
        public static final String ENTRYRIGHTFIELDNAME = "entryrightfieldname";//右字段名称
        public static final String RIGHTCHAR = "rightchar";//右括号
        public static final String ENTRYFILTERRULE = "entryfilterrule";//筛选规则
        public static final String ENTRYFILTERVALUE = "entryfiltervalue";//筛选值
        /**
         * Paired with ENTRYFILTERVALUE by adding "_tag" to the same key, and both hold the filter
         * value. When renaming one, rename the other with it.
         */
        public static final String ENTRYFILTERVALUE_TAG = "entryfiltervalue_tag";//筛选值
        public static final String ORAND = "orand";//与或
        public static final String SEQ = "seq";//排序
    }

    /**
     * Filter rows that narrow the data of one entity through a filter rule and its value. The
     * value again has a "_tag" companion.
     */
    static class FILTERENTRY {

        public static final String ENTITYTYPE = "entitytype";//类型
        public static final String FILTERENTITY = "filterentity";//实体
        public static final String FILTERRULE = "filterrule";//筛选规则
        public static final String FILTERRULEVALUE = "filterrulevalue";//筛选值
        public static final String FILTERRULEVALUE_TAG = "filterrulevalue_tag";//筛选值标签
        public static final String SEQ = "seq";//排序
    }

    /**
     * Rows of a combined check item. ResourceCheckUtils reads RESOURCECHECKITEM from the
     * "groupcheckentry" rows to find the members, and it skips rows whose item is empty.
     */
    static class GROUPENTRY {

        public static final String RESOURCECHECKITEM = "resourcecheckitem"; // 校验规则
        public static final String SEQ = "seq"; // 显示排序
    }

    /**
     * Head fields of the check item form. ResourceCheckUtils loads them from the form key
     * "msplan_resourcecheck".
     */
    static class HEAD {

        public static final String NUMBER = "number";
        public static final String NAME = "name";
        public static final String STATUS = "status";
        public static final String ENABLE = "enable";//是否启用
        /**
         * ResourceCheckUtils treats the value "B" as a combined check whose members come from the
         * group entry rows. Any other value means the check covers only itself.
         */
        public static final String CHECKRANGE = "checkrange";//校验范围
        public static final String CHECKTYPE = "checktype";//执行校验类型
        public static final String ONETYPE = "onetype";//单次校验方式
        /**
         * setDefaultValue groups checks by the primary key of this entity. Setting one check as
         * default clears the other default checks of the same main entity.
         */
        public static final String MAINENTITY = "mainentity";//主单据实体
        public static final String SRCENTITY = "srcentity";//源单主实体
        public static final String REMARK = "remark";//校验说明
        public static final String ID = "id";
        public static final String CREATOR = "creator";
        public static final String CREATETIME = "createtime";
        public static final String AUDITOR = "auditor";
        public static final String AUDITTIME = "audittime";
        public static final String ENABLEUSER = "enableuser";
        public static final String ENABLETIME = "enabletime";
        public static final String DISABLEUSER = "disableuser";
        public static final String DISABLETIME = "disabletime";
        public static final String LASTCHECKER = "lastchecker";
        public static final String LASTCHECKTIME = "lastchecktime";
        public static final String LASTCHECKRESULT = "lastcheckresult";
        public static final String LASTCHECKRESULTID = "lastcheckresultid";
        /**
         * Together with ERRCOUNTLIMIT and SQLTIMEOUT, this holds a limit on a run rather than
         * check logic.
         */
        public static final String CHECKLOGSAVEDAYS = "checklogsavedays";//校验过程记录保留时间
        public static final String ERRCOUNTLIMIT = "errcountlimit";//校验错误个数限制
        public static final String OPNUMBER = "opnumber";//操作编号
        public static final String OPNAME = "opname";//操作名称
        public static final String IDSETFIELDTAG = "idsetfieldtag";//单据ID集合字段标签（非持久）
        public static final String FIELDAPPID = "fieldappid";//业务应用
        public static final String SQLEXECDB = "sqlexecdb";//SQL执行数据库
        public static final String TXTSQL = "txtsql";
        /**
         * The "_tag" companion of TXTSQL. CODESQL holds the same SQL encoded as JSON.
         */
        public static final String TXTSQL_TAG = "txtsql_tag";
        public static final String CODESQL = "codesql";//JSON编码SQL
        /**
         * JAVAPLUGINCLASS, JAVAFILTERRULE and the filter value with its "_tag" companion configure
         * a check item that runs a Java plugin.
         */
        public static final String JAVAPLUGINCLASS = "javapluginclass";//java规则插件
        public static final String JAVAFILTERRULE = "javafilterrule";//筛选方式
        public static final String JAVAFILTERRULEVALUE = "javafilterrulevalue";//筛选值
        public static final String JAVAFILTERRULEVALUE_TAG = "javafilterrulevalue_tag";//筛选值标签
        /**
         * The form that result bills of this check are created in. buildResultData reads its
         * "number", and uses "msplan_checkresult" when the field is empty.
         */
        public static final String RESULTENTITYNUMBER = "resultentitynumber";//校验结果记录实体
        /**
         * Written only by setDefaultValue, which sets it on the selected checks and clears it on
         * other defaults of the same main entity.
         */
        public static final String ISDEFAULT = "isdefault";//是否默认
        public static final String BIZRESULTFIELDNAME = "bizresultfieldname";//记录业务实体
        public static final String BIZRESULTFIELDNUMBER = "bizresultfieldnumber";//记录业务实体
        public static final String SQLTIMEOUT = "sqltimeout";//SQL执行超时时长
        public static final String ISDIRSHOWRESULT = "isdirshowresult";//是否直接显示校验结果
    }

    /**
     * Rows that map a source entity field to a target entity field, either through a conversion
     * type or through a calculation expression with a "_tag" companion.
     */
    static class MATCHENTRY {

        public static final String ENTRYTARGETENTITY = "entrytargetentity";//实体
        public static final String TARGETFIELDNUMBER = "targetfieldnumber";//选择字段
        public static final String TARGETFIELDNAME = "targetfieldname";//选择字段名称
        public static final String CONVERTTYPE = "converttype";//转换方式
        public static final String ENTRYSRCENTITY = "entrysrcentity";//实体
        public static final String SRCFIELDNUMBER = "srcfieldnumber";//选择字段
        public static final String SRCFIELDNAME = "srcfieldname";//选择字段名称
        public static final String CALCULATETEXT = "calculatetext";
        public static final String CALCULATEEXC = "calculateexc";
        public static final String CALCULATEEXC_TAG = "calculateexc_tag";
        public static final String SEQ = "seq";//排序
    }

    /**
     * Fields that buildResultData fills when it creates a result bill. Each run makes one bill per
     * check that it executes.
     */
    static class RESULT {

        /**
         * Built as the check number, "-", and the run's tag id, so one check gets a different bill
         * number in each run.
         */
        public static final String BILLNO = "billno";//单据编号
        public static final String BILLSTATUS = "billstatus";//单据状态
        /**
         * The id of the executed check item, which is one of the selected checks or one of their
         * members.
         */
        public static final String RESOURCECHECK = "resourcecheck";//校验主规则记录
        public static final String REMARK = "remark";//校验说明
        public static final String COST = "cost";//校验消耗时长
        /**
         * The same generated id on every bill of one run. It is also the value buildResultData
         * returns.
         */
        public static final String TAGID = "tagid";//SQL表（临时数据库）ID
        /**
         * BILLSTATUS and CHECKSTATUS both start as "A" on a new bill.
         */
        public static final String CHECKSTATUS = "checkstatus";//校验状态
        public static final String EXECDATAS = "execdatas";//执行SQL组
        /**
         * A JSON array of the selected business bill ids, or empty when all data is checked.
         * getDataRangeIdSet parses it back into ids.
         */
        public static final String EXECDATAS_TAG = "execdatas_tag";//执行SQL组标签
        public static final String ERRORMSG = "errormsg";//错误信息
        public static final String ERRORMSG_TAG = "errormsg_tag";//错误信息标签
        public static final String ID = "id";
        /**
         * CREATOR is set to the current user, and every bill of one run shares the same
         * CREATETIME.
         */
        public static final String CREATOR = "creator";
        public static final String CREATETIME = "createtime";
        /**
         * The errors found are counted here, next to the head's ERRCOUNTLIMIT.
         */
        public static final String ERRORCOUNT = "errorcount";//校验错误个数
    }

    /**
     * Result detail rows that point at the business bill, down to the entry id, with its
     * organization, material and other information.
     */
    static class RESULTENTRY {

        public static final String BIZBILLID = "bizbillid";//校验单据内码
        public static final String BIZBILLENTRYID = "bizbillentryid";//校验单据分录ID
        public static final String BIZBILLNO = "bizbillno";//校验单据编号
        public static final String BIZORG = "bizorg";//业务组织
        public static final String BIZMATERIAL = "bizmaterial";//业务物料
        public static final String BIZOTHERINFO = "bizotherinfo";//其他业务信息
        public static final String SEQ = "seq";//排序
    }

    /**
     * Rows that map a source field to a result field of the result entity, together with its data
     * type, conversion type and calculation expression.
     */
    static class RESULTFIELDENTRY {

        public static final String RESULTENTITYFLAG = "resultentityflag";
        public static final String RESULTFIELDFLAG = "resultfieldflag";
        public static final String RESULTFIELDDATATYPE = "resultdatatype";//对应字段数据类型
        public static final String RESULTFIELDNAME = "resultfieldname";//对应字段名称
        public static final String RESULTCONVERTTYPE = "resultconverttype";
        public static final String RESULTSRCENTITYFLAG = "resultsrcentityflag";//实体
        public static final String RESULTSRCFIELDFLAG = "resultsrcfieldflag";//选择字段
        public static final String RESULTSRCFIELDNAME = "resultsrcfieldname";//选择字段名称
        public static final String RESULTCALCULATEEXC = "resultcalculateexc";
        /**
         * The "_tag" companion of RESULTCALCULATEEXC. RESULTCALCULATETEXT holds the readable form
         * of the expression.
         */
        public static final String RESULTCALCULATEEXC_TAG = "resultcalculateexc_tag";
        public static final String RESULTCALCULATETEXT = "resultcalculatetext";
        public static final String SEQ = "seq";//排序
    }

    /**
     * Summary rows that buildResultData adds only to the result bill of a combined check. There is
     * one row per member, in the "sumentry" entry, in group row order.
     */
    static class RESULTSUMENTRY {

        /**
         * The key keeps the stored spelling "detialitem". ResourceCheckUtils writes that literal,
         * and it holds the member check id.
         */
        public static final String DETIALITEM = "detialitem";//校验规则详情
        public static final String DETIALITEMERRCOUNT = "detialitemerrcount";//错误个数
        /**
         * Copied from the member check's remark when the bill is built.
         */
        public static final String DETIALITEMREMARK = "detialitemremark";//校验说明
        public static final String SEQ = "seq";//排序
    }
}
