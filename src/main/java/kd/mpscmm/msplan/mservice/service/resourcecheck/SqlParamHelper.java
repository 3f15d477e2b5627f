/*
 * Replaces ${code} placeholders in a check SQL with SQL literal text built from parameter values.
 * The parameter set record is loaded once per call, each placeholder code is looked up in its
 * entry rows, and the found parameter supplies either its stored text or the value returned by a
 * plugin created by reflection. toSql then renders that value as a literal or a comma-joined list.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.resourcecheck.sqlparam.AbstractSqlParamService;
import kd.mpscmm.msplan.resourcecheck.consts.ResourceCheckConsts;

/**
 * SQL参数：检查项 SQL 中的参数占位符 ${编码} 由资源检查参数设置（msplan_rc_paramset）中登记的 SQL 参数（msplan_rc_sqlparam）
 * 取值填入：固定参数（A）由取数插件取值，固定值（B）为录入的值。文本与日期加单引号，集合以逗号相连（用于 in）。
 */
public class SqlParamHelper {

    /**
     * Codes are letters, digits and underscores, e.g. ${ORG_ID} captures ORG_ID; a text like
     * ${a-b} does not match and stays as written.
     */
    private static final Pattern PARAM = Pattern.compile("\\$\\{([A-Za-z0-9_]+)}");

    /**
     * SQL 语句填入参数值；没有登记的占位符保持原样
     */
    public static String formatParamSql(String sql) {
        // Null, empty or placeholder-free SQL is returned unchanged without loading anything.
        if (StringUtils.isEmpty(sql) || !PARAM.matcher(sql).find()) {
            return sql;
        }
        // If this load gives null, findParam returns null for every code, so the SQL comes back
        // unchanged.
        DynamicObject paramSet = BusinessDataServiceHelper.loadSingle(ResourceCheckConsts.KEY_PARAMDEFID, "msplan_rc_paramset");
        Matcher m = PARAM.matcher(sql);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            DynamicObject param = findParam(paramSet, m.group(1));
            // quoteReplacement makes $ and \ in values literal instead of group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(param == null ? m.group() : toSql(getParamValue(param))));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static DynamicObject findParam(DynamicObject paramSet, String number) {
        if (paramSet == null) {
            return null;
        }
        for (DynamicObject row : paramSet.getDynamicObjectCollection("paramentry")) {
            DynamicObject param = row.getDynamicObject("sqlparam");
            // Codes match ignoring case; the first matching row wins when two rows share a code.
            if (param != null && number.equalsIgnoreCase(param.getString("number"))) {
                return param;
            }
        }
        return null;
    }

    private static Object getParamValue(DynamicObject param) {
        // Any type other than A, including a missing type, uses the stored text, which toSql then
        // quotes, e.g. a stored 100 becomes '100'.
        if (!"A".equals(param.getString("type"))) {
            return param.getString("paramvalue");
        }
        String pluginClass = param.getString("pluginclass");
        try {
            // A new plugin instance is created for each placeholder, so a code used twice runs its
            // plugin twice.
            return ((AbstractSqlParamService) Class.forName(pluginClass).getDeclaredConstructor().newInstance()).getParamValue();
        } catch (ReflectiveOperationException | ClassCastException | NullPointerException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("SQL参数“%1$s”的取数插件“%2$s”执行失败：%3$s。",
                    "SqlParamHelper_01", "mpscmm-msplan-mservice"), param.getString("number"), pluginClass, e));
        }
    }

    private static String toSql(Object value) {
        if (value == null) {
            return "NULL";
        }
        // Elements are rendered recursively and joined by commas with no parentheses, so the SQL
        // supplies them, e.g. in (${IDS}) with [1, "a"] gives in (1,'a'); an empty collection
        // gives an empty string.
        if (value instanceof Collection || value instanceof Object[]) {
            StringJoiner joiner = new StringJoiner(",");
            for (Object v : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value)) {
                joiner.add(toSql(v));
            }
            return joiner.toString();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        if (value instanceof Boolean) {
            // Booleans become the quoted text '1' or '0'.
            return (Boolean) value ? "'1'" : "'0'";
        }
        // Dates are formatted to the second; other values use toString, and single quotes are
        // doubled, e.g. it's becomes 'it''s'.
        String text = value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) : value.toString();
        return "'" + text.replace("'", "''") + "'";
    }
}
