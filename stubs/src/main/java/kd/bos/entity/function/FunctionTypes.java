/* Stand-in for the host platform: the function list of the formula editor. The common functions are
 * those the project's formula editors offer (math, text and date functions); serializeToXML writes a
 * list as the editor reads it: <FunctionTypes><FunctionType Id=".." GroupId=".." .../>...</FunctionTypes>. */
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionTypes {
    /** id, group, definition, return type. */
    private static final String[][] COMMON = {
        {"ROUND", "Math", "ROUND(number, digits)", "decimal"}, {"ABS", "Math", "ABS(number)", "decimal"},
        {"INT", "Math", "INT(number)", "long"},
        {"STRING", "Text", "STRING(value)", "string"}, {"LEFT", "Text", "LEFT(text, count)", "string"},
        {"RIGHT", "Text", "RIGHT(text, count)", "string"}, {"LOWER", "Text", "LOWER(text)", "string"},
        {"UPPER", "Text", "UPPER(text)", "string"}, {"CONCAT", "Text", "CONCAT(text1, text2)", "string"},
        {"REPLACE", "Text", "REPLACE(text, from, to)", "string"}, {"LEN", "Text", "LEN(text)", "long"},
        {"NOW", "DateTime", "NOW()", "datetime"}, {"TO_DATE", "DateTime", "TO_DATE(text, format)", "datetime"},
        {"DATE", "DateTime", "DATE(year, month, day)", "date"}, {"YMDDATE", "DateTime", "YMDDATE(date)", "date"},
        {"YEAR", "DateTime", "YEAR(date)", "long"}, {"MONTH", "DateTime", "MONTH(date)", "long"},
        {"DAY", "DateTime", "DAY(date)", "long"}, {"QUARTER", "DateTime", "QUARTER(date)", "long"},
        {"DATEDIF", "DateTime", "DATEDIF(startdate, enddate, unit)", "long"},
        {"DATEADD", "DateTime", "DATEADD(unit, count, date)", "datetime"},
        {"TO_CHAR", "DateTime", "TO_CHAR(date, format)", "string"}};

    private final List<FunctionType> functionTypes = new ArrayList<>();

    public static FunctionTypes getCommonFuncs() {
        FunctionTypes types = new FunctionTypes();
        for (int i = 0; i < COMMON.length; i++) {
            FunctionType t = new FunctionType();
            t.setId(COMMON[i][0]);
            t.setGroupId(COMMON[i][1]);
            t.setDef(COMMON[i][2]);
            t.setReturnType(COMMON[i][3]);
            t.setSeq(i + 1);
            t.setName(new LocaleString(COMMON[i][0]));
            t.setDesc(new LocaleString(COMMON[i][2]));
            types.functionTypes.add(t);
        }
        return types;
    }

    public List<FunctionType> getFunctionTypes() {
        return functionTypes;
    }

    public static String serializeToXML(FunctionTypes types) {
        StringBuilder xml = new StringBuilder("<FunctionTypes>");
        for (FunctionType t : types.getFunctionTypes()) {
            xml.append("<FunctionType");
            attr(xml, "Id", t.getId());
            attr(xml, "GroupId", t.getGroupId());
            attr(xml, "Def", t.getDef());
            attr(xml, "Seq", String.valueOf(t.getSeq()));
            attr(xml, "ReturnType", t.getReturnType());
            attr(xml, "Name", t.getName() == null ? null : t.getName().getLocaleValue());
            attr(xml, "Desc", t.getDesc() == null ? null : t.getDesc().getLocaleValue());
            xml.append("/>");
        }
        return xml.append("</FunctionTypes>").toString();
    }

    private static void attr(StringBuilder xml, String name, String value) {
        if (value != null) {
            xml.append(' ').append(name).append("=\"").append(value.replace("&", "&amp;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;")).append('"');
        }
    }
}
