/*
 * Reads formula and condition text to collect the field paths they reference. It also lists an
 * entity's properties by path and builds field parameters for material conversion.
 * getFormulaVariable is a single left-to-right scan, and getConditionFormulaVariable reuses it
 * unchanged. getAllEntityProp walks the entity and its entries through addEntityProps.
 * transMaterial expects a path-to-property map such as the one getAllEntityProp returns.
 */
package kd.mpscmm.msplan.mservice.service.datafetch.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.common.util.ReportExtUtils;

/**
 * 取数工具类：解析公式中引用的字段
 */
public class DataSourceFetchDataUtil {

    /** Words of an expression that are not fields. */
    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "in", "is", "null", "like", "case", "when",
            "then", "else", "end", "between", "as", "true", "false", "cast", "distinct");

    /**
     * 解析公式：公式中引用的字段（如 qty、material.number）加入 outFields，返回数据集可计算的公式。
     * Quoted text, numbers, function names (a name followed by "(") and the type after "as" are no
     * fields. The data set reads field paths as its column names, so the expression comes back as
     * it is, trimmed.
     */
    public static String getFormulaVariable(String expression, Set<String> outFields) {
        if (expression == null) {
            return null;
        }
        int n = expression.length();
        // Last name token seen. Any other non-blank character clears it, so only a name directly
        // after "as" is skipped as a type.
        String previous = "";
        // Each branch sets j to the end of its token, and i jumps there.
        for (int i = 0; i < n; ) {
            char c = expression.charAt(i);
            int j = i + 1;
            if (c == '\'' || c == '"') {
                while (j < n && expression.charAt(j) != c) {
                    j++;
                }
                // Steps past the closing quote. For an unterminated quote, j becomes n + 1 and the
                // scan ends.
                j++;
            } else if (Character.isDigit(c)) {
                // A number such as 1.5 or 1e3 is consumed whole, so "e3" is never taken as a
                // field.
                while (j < n && (Character.isLetterOrDigit(expression.charAt(j)) || expression.charAt(j) == '.')) {
                    j++;
                }
            } else if (Character.isLetter(c) || c == '_') {
                // A dot joins the name only when a name character follows, so "material.number" is
                // one token while a trailing "." ends it.
                while (j < n && (isNamePart(expression.charAt(j))
                        || (expression.charAt(j) == '.' && j + 1 < n && isNamePart(expression.charAt(j + 1))))) {
                    j++;
                }
                String name = expression.substring(i, j);
                int k = j;
                // Blanks are skipped before checking for "(", so both "sum(qty)" and "sum (qty)"
                // mark sum as a function.
                while (k < n && Character.isWhitespace(expression.charAt(k))) {
                    k++;
                }
                boolean isFunction = k < n && expression.charAt(k) == '(';
                // Keywords are compared in lower case, so "AND" is skipped too. Example: "cast(qty
                // as decimal) + material.number" adds qty and material.number, but not cast or
                // decimal.
                if (!isFunction && !KEYWORDS.contains(name.toLowerCase(Locale.ENGLISH)) && !"as".equalsIgnoreCase(previous)) {
                    outFields.add(name);
                }
                previous = name;
                i = j;
                continue;
            }
            if (!Character.isWhitespace(c)) {
                previous = "";
            }
            i = j;
        }
        return expression.trim();
    }

    /**
     * 解析条件公式（FilterBuilder.buildFilterScript 生成的条件）：条件中引用的字段加入 outFields，返回数据集可计算的条件。
     * The condition names the entity's fields by their paths, as the data set does, so it is read like a formula.
     */
    public static String getConditionFormulaVariable(String condition, Set<String> outFields, MainEntityType entityType) {
        // The condition goes through the same scan, so the rules for quotes, functions and
        // keywords are the same as for formulas.
        return getFormulaVariable(condition, outFields);
    }

    /**
     * 实体的全部属性，键为属性路径：单据头属性为属性名，分录属性为“分录.属性”，子分录属性为“分录.子分录.属性”。
     */
    public static Map<String, IDataEntityProperty> getAllEntityProp(MainEntityType entityType) {
        // Insertion order is kept: properties appear in the order the type lists them, and entry
        // properties appear where their entry is declared.
        Map<String, IDataEntityProperty> props = new LinkedHashMap<>(64);
        addEntityProps(entityType, "", props);
        return props;
    }

    private static void addEntityProps(DynamicObjectType type, String prefix, Map<String, IDataEntityProperty> props) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop instanceof EntryProp) {
                // The entry property itself gets no key; only its item properties do, under
                // "entry." plus the name. Sub-entries recurse again.
                addEntityProps(((DynamicCollectionProperty) prop).getItemType(), prefix + prop.getName() + ".", props);
            } else {
                props.put(prefix + prop.getName(), prop);
            }
        }
    }

    /**
     * 物料转换：同 ReportExtUtils.transMaterial，字段以属性给出（由属性生成字段参数后交给它处理）。
     */
    public static String transMaterial(Set<Long> masterIdSet, QFilter filter, Map<String, IDataEntityProperty> allFields,
            String formulaStr) {
        Map<String, JSONObject> fieldParams = new HashMap<>(8);
        // Tries the path and each shorter prefix. Example: "material.number" tries
        // "material.number" and then "material". A path whose only dot is at position 0 stops
        // after itself.
        for (String path = formulaStr; path != null; path = path.lastIndexOf('.') > 0 ? path.substring(0, path.lastIndexOf('.')) : null) {
            IDataEntityProperty prop = allFields.get(path);
            if (prop != null) {
                // Only paths that exist in allFields get a parameter, keyed by that path.
                fieldParams.put(path, ReportExtUtils.convertJsonObject(ReportExtUtils.buildJsonByProp(prop, path, path)));
            }
        }
        return ReportExtUtils.transMaterial(masterIdSet, filter, fieldParams, formulaStr);
    }

    private static boolean isNamePart(char c) {
        // Letters, digits and underscore may continue a name.
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
