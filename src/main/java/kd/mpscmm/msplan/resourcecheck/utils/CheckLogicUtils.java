/*
 * Builds a text filter expression from the rows of a check-logic entry collection, to be evaluated
 * against the columns of a DataSet. buildFilter walks the rows in order. Each row is wrapped with
 * bracket text from genChar and holds either a field-to-field comparison, built by genFieldNumber
 * and genConditionStr, or a saved filter that getQFilter turns into a QFilter and
 * buildQFilterToStr renders. Rows are joined with genOrAnd. Top-level date comparisons become
 * named parameters through getDateFilter, whose values go into the caller's params map, shared by
 * all rows of one call. The finished string must pass the parenthesis check in isValid, or a
 * KDBizException is thrown.
 */
package kd.mpscmm.msplan.resourcecheck.utils;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.util.StringUtils;

/**
 * 逻辑组装工具类
 */
public class CheckLogicUtils {

    /**
     * Suffix added to field names whose entity type code is not "A", so those columns are
     * addressed as, for example, "qtyB" in the DataSet.
     */
    public static final String AFTERCHAR = "B";

    public static final String SPACECHAR = " ";

    /**
     * 判断是否为空
     * @param condition
     * @return
     */
    public static boolean isNull(String condition) {
        // "G" is the code genConditionStr renders as an "= null" test.
        return "G".equals(condition);
    }

    /**
     * 判断是否不为空
     * @param condition
     * @return
     */
    public static boolean isNotNull(String condition) {
        // "H" is the code genConditionStr renders as a "<> null" test.
        return "H".equals(condition);
    }

    /**
     * 生成字段名称
     * @param oldFieldNumber
     * @param entityType
     * @return
     */
    public static String genFieldNumber(String oldFieldNumber, String entityType) {
        // Only the code "A" keeps the name as is; any other code, null included, gets the suffix,
        // e.g. "qty" with type "C" becomes "qtyB".
        return "A".equals(entityType) ? oldFieldNumber : oldFieldNumber + AFTERCHAR;
    }

    /**
     * 生成筛选条件sql字符串
     * @param conditionCombType
     * @param LeftFieldNumber
     * @param rightFieldNumber
     * @return
     */
    public static String genConditionStr(String conditionCombType, String LeftFieldNumber, String rightFieldNumber, Field fieldType) {
        // Output has the form " ( left op right)", with the right name appended directly after the
        // operator for codes A to F; e.g. code "D", left "qty", right "stockB" gives " ( qty >=
        // stockB)".
        StringBuilder sb = new StringBuilder();
        // fieldType must be non-null because its data type is read here, so the left field has to
        // exist in the DataSet row meta.
        String nullValue = getNullValueByFieldType(fieldType);
        sb.append(" ( ").append(LeftFieldNumber);
        switch (conditionCombType) {
            case "A":
                sb.append(" = ");
                break;
            case "B":
                sb.append(" <> ");
                break;
            case "C":
                sb.append(" > ");
                break;
            case "D":
                sb.append(" >= ");
                break;
            case "E":
                sb.append(" < ");
                break;
            case "F":
                sb.append(" <= ");
                break;
            case "G":
                // For a numeric column "qty" this yields " ( qty = null  or qty = 0)", so the
                // type's empty value counts as empty too; boolean and date columns get only the
                // null test.
                sb.append(" = null ");
                if(nullValue != null) {
                    sb.append(" or ").append(LeftFieldNumber).append(" = ").append(nullValue);
                }
                break;
            case "H":
                // The inverse of "G": the value must be non-null and also differ from the type's
                // empty value, joined with and.
                sb.append(" <> null ");
                if(nullValue != null) {
                    sb.append(" and ").append(LeftFieldNumber).append(" <> ").append(nullValue);
                }
                break;
        }
        // For codes G and H the caller passes null, so nothing is appended after the null test.
        if(!StringUtils.isEmpty(rightFieldNumber)) {
            sb.append(rightFieldNumber);
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * 根据字段类型来获得对应的空值
     */
    public static String getNullValueByFieldType(Field fieldType) {
        // Boolean, date and timestamp columns have no empty value besides null, numeric columns
        // use 0, and every other type uses the quoted empty text ''.
        if (DataType.BooleanType.equals(fieldType.getDataType())
                || DataType.DateType.equals(fieldType.getDataType())
                || DataType.TimestampType.equals(fieldType.getDataType())) {
            return null;
        } else if (DataType.IntegerType.equals(fieldType.getDataType())
                || DataType.LongType.equals(fieldType.getDataType())
                || DataType.BigDecimalType.equals(fieldType.getDataType())
                || DataType.DoubleType.equals(fieldType.getDataType())) {
            return "0";
        } else {
            return "''";
        }
    }

    /**
     * 生成括号
     * @param charCombType
     * @param isLeft
     * @return
     */
    public static String genChar(String charCombType, boolean isLeft) {
        // Code "C" gives two brackets, "B" one, and anything else none, compared without case;
        // opening and closing rows use the same mapping, so matching codes balance.
        if(isLeft) {
            return "C".equalsIgnoreCase(charCombType) ? "((" : "B".equalsIgnoreCase(charCombType) ? "(" : "";
        } else {
            return "C".equalsIgnoreCase(charCombType) ? "))" : "B".equalsIgnoreCase(charCombType) ? ")" : "";
        }
    }

    /**
     * 生成逻辑连接符
     * @param orandCombType
     * @return
     */
    public static String genOrAnd(String orandCombType) {
        // Only "A", in any case, yields "and"; every other value, null included, yields "or".
        return "A".equalsIgnoreCase(orandCombType) ? "and" : "or";
    }

    /**
     * 构建校验查询条件
     * @param resourceCheckObj
     * @return
     */
    public static String buildFilter(DynamicObject resourceCheckObj, DataSet ds, Map<String, Object> params) {
        //处理校验逻辑
        DynamicObjectCollection checkLogicEntryColl = resourceCheckObj.getDynamicObjectCollection("checklogicentry");
        // Each row is emitted as left bracket, space, condition, space, right bracket, and the
        // connector is added only between rows, so the last row's orand is never used.
        int size = checkLogicEntryColl.size();
        StringBuilder filterSb = new StringBuilder();
        for (int i = 0; i < size; i++) {
            DynamicObject checkLogicEntry = checkLogicEntryColl.get(i);
            String filterType = checkLogicEntry.getString("entryfiltertype");
            String leftChar = checkLogicEntry.getString("leftchar");
            String entryLeftEntityType = checkLogicEntry.getString("entryleftentitytype");
            // Every row needs entryleftentity set, field-comparison rows included, because its
            // primary key is read here as the entity name string.
            String entryLeftEntityNumber = (String) checkLogicEntry.getDynamicObject("entryleftentity").getPkValue();
            String entryLeftFieldNumber = checkLogicEntry.getString("entryleftfieldnumber");
            String condition = checkLogicEntry.getString("condition");
            String entryRightEntityType = checkLogicEntry.getString("entryrightentitytype");
            String entryRightFieldNumber = checkLogicEntry.getString("entryrightfieldnumber");
            String filterValue = checkLogicEntry.getString("entryfiltervalue_tag");
            String rightChar = checkLogicEntry.getString("rightchar");
            String orAnd = checkLogicEntry.getString("orand");
            filterSb.append(genChar(leftChar, true));
            filterSb.append(SPACECHAR);
            // Type "A" compares two DataSet columns directly; any other type parses
            // entryfiltervalue_tag as a serialized filter on the left entity.
            if("A".equals(filterType)) {
                String leftFieldNumber = CheckLogicUtils.genFieldNumber(entryLeftFieldNumber, entryLeftEntityType);
                String rightFieldNumber = CheckLogicUtils.genFieldNumber(entryRightFieldNumber, entryRightEntityType);
                // Null tests have no right operand, so any configured right field is dropped.
                if(CheckLogicUtils.isNull(condition) || CheckLogicUtils.isNotNull(condition)) {
                    rightFieldNumber = null;
                }
                // The left column is looked up under its suffixed name to choose the empty value
                // used by the null tests.
                filterSb.append(CheckLogicUtils.genConditionStr(condition, leftFieldNumber, rightFieldNumber, ds.getRowMeta().getField(leftFieldNumber)));
            } else {
                QFilter qfilter = getQFilter(filterValue, entryLeftEntityNumber);
                // Left entity type "A" selects the unsuffixed path, matching how genFieldNumber
                // treats "A".
                filterSb.append(CheckLogicUtils.buildQFilterToStr(qfilter, "A".equals(entryLeftEntityType), ds, params));
            }
            filterSb.append(SPACECHAR);
            filterSb.append(CheckLogicUtils.genChar(rightChar, false));
            if (i < size - 1) {
                filterSb.append(CheckLogicUtils.genOrAnd(orAnd));
            }
        }
        String expression = filterSb.toString();
        // isValid returns "" when the brackets balance; any message aborts with both the message
        // and the full expression.
        String validResult = CheckLogicUtils.isValid(expression);
        if(!StringUtils.isEmpty(validResult)) {
            throw new KDBizException(new ErrorCode("isValid", String.format(ResManager.loadKDString("检查逻辑的字符串校验失败：%1$s，表达式为：%2$s。", "CheckLogicUtils_01", "mpscmm-msplan-common"), validResult, expression)));
        }
        return expression;
    }

    /**
     * 判断过滤条件是否为日期字段条件
     * @param qfilter
     * @param ds
     * @return
     */
    private static boolean isDateField(QFilter qfilter, DataSet ds) {
        // The property is looked up in the DataSet row meta under the name the filter holds at
        // call time, which is the suffixed name on the non-main path.
        Object value = qfilter.getValue();
        String field = qfilter.getProperty();
        DataType fieldType = ds.getRowMeta().getField(field,false).getDataType();
        // This checks only the top-level filter; getDateFilter passes nested values through as
        // they are.
        return (DataType.DateType.equals(fieldType) || DataType.TimestampType.equals(fieldType)) && value instanceof Date;
    }

    /**
     * QFilter过滤条件转成字符串
     * @param qfilter
     * @param isMainEntity
     * @return
     */
    public static String buildQFilterToStr(QFilter qfilter, boolean isMainEntity, DataSet ds, Map<String, Object> params) {
        // Both branches start from tryConvertToAlgoExpression and switch to the parameterized form
        // only when the top-level filter is a date comparison.
        String filterExpress = "";
        if (isMainEntity) {
            filterExpress = qfilter.tryConvertToAlgoExpression();
            if (isDateField(qfilter, ds)) {
                filterExpress = getDateFilter(qfilter, params);
            }
        } else {
            // Properties are rewritten in place with the suffix, so the QFilter passed in is
            // itself changed; the property "1" is left as it is.
            QFilter[] qs = qfilter.toArray();
            for (QFilter qf : qs) {
                String fieldNumber = qf.getProperty();
                if (!"1".equals(fieldNumber)) {
                    qf.__setProperty(qf.getProperty() + AFTERCHAR);
                }
                // Nested filters get the same suffix, so the whole expression refers to suffixed
                // columns.
                List<QFilter.QFilterNest> allFilters = qf.getNests(true);
                for (QFilter.QFilterNest sub : allFilters) {
                    QFilter qfSub = sub.getFilter();
                    String subfieldNumber = qfSub.getProperty();
                    if (!"1".equals(subfieldNumber)) {
                        qfSub.__setProperty(subfieldNumber + AFTERCHAR);
                    }
                }
            }
            filterExpress = qfilter.tryConvertToAlgoExpression();
            if (isDateField(qfilter, ds)) {
                filterExpress = getDateFilter(qfilter, params);
            }
        }
        // Removes backslashes and turns the quoted forms '""' and '''' into '' so an empty string
        // literal appears as ''.
        if(filterExpress != null) {
            filterExpress = filterExpress.replace("\\","");
            filterExpress = filterExpress.replace("'\"\"'" ,"''");
            filterExpress = filterExpress.replace("''''" ,"''");
        }
        return filterExpress;
    }

    /**
     * 日期过滤条件转成参数化表达式，参数值放入params
     * @param headFilter
     * @param params
     * @return
     */
    public static String getDateFilter(QFilter headFilter, Map<String, Object> params) {
        StringBuilder filter = new StringBuilder();

        // Parameter names are the property plus a counter starting at params.size()+1; with two
        // entries already present and property "bizdate", the top filter uses "bizdate3" and the
        // first nest gets the suffix 4.
        int i = params.size() + 1;
        // The top-level value must be a Date, which isDateField checks before this is called.
        Date date = (Date) headFilter.getValue();
        String dateFieldName = headFilter.getProperty() + i;
        // Numbering continues from the current size of params, so date filters on the same field
        // in one buildFilter call get separate slots.
        params.put(dateFieldName, date);

        // Emits, for example, "bizdate >= bizdate3 ", using the filter's compare operator and the
        // parameter name in place of the literal.
        filter.append(headFilter.getProperty()).append(" ").append(headFilter.getCP()).append(" ").append(dateFieldName).append(" ");//列、等于、参数

        List<QFilter.QFilterNest> nests = headFilter.getNests(true);
        for (QFilter.QFilterNest nest : nests) {
            i++;

            QFilter qFilter = nest.getFilter();
            Object date2 = qFilter.getValue();
            String dateFieldName2 = qFilter.getProperty() + i;
            params.put(dateFieldName2, date2);

            // Each nest adds its own and/or, then property, operator and parameter name, with no
            // added brackets, in the order getNests returns.
            filter.append(nest.getOp()).append(" ").append(qFilter.getProperty())
                    .append(" ").append(qFilter.getCP()).append(" ").append(dateFieldName2)
                    .append(" ");//and/or、列、等于、参数
        }

        return filter.toString();
    }
    /**
     * 检验表达式是否合法
     * @param expression
     * @return
     */
    public static String isValid(String expression) {
        // Counts parentheses only; every other character is ignored.
        Stack<Character> stack = new Stack<>();
        int size = expression.length();
        for (int i = 0; i < size; i++) {
            char c = expression.charAt(i);
            if (c == '(') {
                stack.push(c);
            } else if (c == ')') {
                if (stack.isEmpty()) {
                    // The reported position is the zero-based index of the unmatched ')'.
                    return String.format(ResManager.loadKDString("在位置%1$s处缺少左括号。", "CheckLogicUtils_02", "mpscmm-msplan-common"), i);
                }
                stack.pop();
            }
        }
        if (!stack.isEmpty()) {
            // The position is the length minus the number of unmatched '(' characters, e.g. "((a)"
            // has length 4 and one left open, giving 3.
            return String.format(ResManager.loadKDString("在位置%1$s处缺少右括号。", "CheckLogicUtils_03", "mpscmm-msplan-common"), expression.length() - stack.size());
        }
        // An empty string means valid, which buildFilter tests with StringUtils.isEmpty.
        return "";
    }

    /**
     * 获取过滤条件中的所有字段
     * @param qfilter
     * @return
     */
    public static Set<String> getQFilterFields(QFilter qfilter) {
        // Walks the same filters and nests as buildQFilterToStr but only reads them, collecting
        // unsuffixed property names other than "1"; the HashSet drops duplicates.
        QFilter[] qs = qfilter.toArray();
        Set<String> sets = new HashSet<>(16);
        for(QFilter qf : qs) {
            String fieldNumber = qf.getProperty();
            if(!"1".equals(fieldNumber)) {
                sets.add(fieldNumber);
            }
            List<QFilter.QFilterNest> allFilters = qf.getNests(true);
            for (QFilter.QFilterNest sub : allFilters) {
                QFilter qfSub = sub.getFilter();
                String subfieldNumber = qfSub.getProperty();
                if (!"1".equals(subfieldNumber)) {
                    sets.add(subfieldNumber);
                }
            }
        }
        return sets;
    }

    /**
     * 根据entityname实体对应的filtercontent转换为QFilter
     * @param filterContent
     * @param entityName
     * @return
     */
    public static QFilter getQFilter(String filterContent, String entityName)	{
        // The filter JSON is resolved against the named entity's metadata before it is converted
        // to a QFilter.
        FilterBuilder fb = getFilterBuilder(filterContent, entityName);
        return fb.getQFilter();
    }
    /**
     * 根据entityname实体对应的filtercontent构建过滤条件
     * @param filterContent
     * @param entityName
     * @return
     */
    public static FilterBuilder getFilterBuilder(String filterContent, String entityName)	{
        // entityName must be an entity number that MetadataServiceHelper can resolve to a
        // MainEntityType.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterContent, FilterCondition.class);
        FilterBuilder fb = new FilterBuilder(entityType, filterCondition);
        // The user service is attached before buildFilter(false) runs, so the builder already has
        // it while it builds.
        UserService userService = new UserService();
        fb.setUserService(userService);
        fb.buildFilter(false);
        return fb;
    }
}
