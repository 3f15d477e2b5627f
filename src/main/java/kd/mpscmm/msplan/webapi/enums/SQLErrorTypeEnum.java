/*
 * Enumerates categories of SQL script and table-metadata errors, pairing each with a string code
 * from "0" to "9" and a multi-language display name. Callers store or pass the code, getName
 * resolves the localized label when asked, and getByValue maps a stored code back to its constant.
 */
package kd.mpscmm.msplan.webapi.enums;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum SQLErrorTypeEnum {
    /**
     * EMPTY is also the fallback that getByValue returns when a code matches no constant.
     */
    EMPTY("0", new MultiLangEnumBridge("空", "SQLErrorTypeEnum_0", "mpscmm-msplan-webapi")),
    TABLE_MISS_ERROR("1", new MultiLangEnumBridge("缺表/缺主键/缺字段", "SQLErrorTypeEnum_1", "mpscmm-msplan-webapi")),
    TABLE_NOT_BOUND_META("2", new MultiLangEnumBridge("数据表未绑定元数据", "SQLErrorTypeEnum_2", "mpscmm-msplan-webapi")),
    FIELD_TYPE_INCONSISTENT("3", new MultiLangEnumBridge("元数据数据表字段类型不一致。", "SQLErrorTypeEnum_3", "mpscmm-msplan-webapi")),
    APPLICATION_INCONSISTENT("4", new MultiLangEnumBridge("元数据数据表所属应用不一致。", "SQLErrorTypeEnum_4", "mpscmm-msplan-webapi")),
    SQL_EXCEPTION("5", new MultiLangEnumBridge("SQL句末缺分号/脚本异常。", "SQLErrorTypeEnum_5", "mpscmm-msplan-webapi")),
    SQL_FILE_ENCODING_ERROR("6", new MultiLangEnumBridge("脚本文件编码格式错误", "SQLErrorTypeEnum_6", "mpscmm-msplan-webapi")),
    TABLE_FIELD_NOT_UPPER("7", new MultiLangEnumBridge("表名/字段名未大写", "SQLErrorTypeEnum_7", "mpscmm-msplan-webapi")),
    BIZ_CREATE_BOS_TABLE("8", new MultiLangEnumBridge("业务创建平台控制策略相关数据表", "SQLErrorTypeEnum_8", "mpscmm-msplan-webapi")),
    SQL_VIOLATION_NOTNULL("9", new MultiLangEnumBridge("字段设置了NOT NULL，但默认值为空字符串。", "SQLErrorTypeEnum_9", "mpscmm-msplan-webapi"));

    private final String value;
    private final MultiLangEnumBridge alias;

    SQLErrorTypeEnum(String value, MultiLangEnumBridge alias) {
        this.value = value;
        this.alias = alias;
    }

    public String getValue() {
        return this.value;
    }

    public String getName() {
        // Resolves the label through the bridge on each call instead of keeping it in a field.
        return this.alias.loadKDString();
    }

    /**
     * Scans all ten constants in declaration order, and the first code that matches wins. Any
     * value matching no code, such as "10", falls through to EMPTY rather than null.
     */
    public static SQLErrorTypeEnum getByValue(String value) {
        for (SQLErrorTypeEnum sqlErrorTypeEnum : SQLErrorTypeEnum.values()) {
            if (StringUtils.equals(sqlErrorTypeEnum.getValue(), value)) {
                return sqlErrorTypeEnum;
            }
        }
        return EMPTY;
    }
}
