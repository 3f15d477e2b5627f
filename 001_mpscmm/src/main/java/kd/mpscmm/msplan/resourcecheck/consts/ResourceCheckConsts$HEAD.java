package kd.mpscmm.msplan.resourcecheck.consts;

/**
 * Header field keys of a check rule; these are string keys for entity properties, so renaming one
 * means changing the form metadata too.
 */
class HEAD {

    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String STATUS = "status";
    public static final String ENABLE = "enable";//是否启用
    public static final String CHECKRANGE = "checkrange";//校验范围
    public static final String CHECKTYPE = "checktype";//执行校验类型
    public static final String ONETYPE = "onetype";//单次校验方式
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
     * Number of days that check process records are kept.
     */
    public static final String CHECKLOGSAVEDAYS = "checklogsavedays";//校验过程记录保留时间
    /**
     * Limit on the number of check errors recorded.
     */
    public static final String ERRCOUNTLIMIT = "errcountlimit";//校验错误个数限制
    public static final String OPNUMBER = "opnumber";//操作编号
    public static final String OPNAME = "opname";//操作名称
    /**
     * Not persisted; it only carries the bill ID set while the rule runs.
     */
    public static final String IDSETFIELDTAG = "idsetfieldtag";//单据ID集合字段标签（非持久）
    public static final String FIELDAPPID = "fieldappid";//业务应用
    public static final String SQLEXECDB = "sqlexecdb";//SQL执行数据库
    public static final String TXTSQL = "txtsql";
    /**
     * The _tag fields hold the long-text body, while the field without the suffix holds the short
     * text.
     */
    public static final String TXTSQL_TAG = "txtsql_tag";
    public static final String CODESQL = "codesql";//JSON编码SQL
    public static final String JAVAPLUGINCLASS = "javapluginclass";//java规则插件
    public static final String JAVAFILTERRULE = "javafilterrule";//筛选方式
    public static final String JAVAFILTERRULEVALUE = "javafilterrulevalue";//筛选值
    public static final String JAVAFILTERRULEVALUE_TAG = "javafilterrulevalue_tag";//筛选值标签
    public static final String RESULTENTITYNUMBER = "resultentitynumber";//校验结果记录实体
    public static final String ISDEFAULT = "isdefault";//是否默认
    public static final String BIZRESULTFIELDNAME = "bizresultfieldname";//记录业务实体
    public static final String BIZRESULTFIELDNUMBER = "bizresultfieldnumber";//记录业务实体
    /**
     * Timeout for SQL execution.
     */
    public static final String SQLTIMEOUT = "sqltimeout";//SQL执行超时时长
    public static final String ISDIRSHOWRESULT = "isdirshowresult";//是否直接显示校验结果
}
