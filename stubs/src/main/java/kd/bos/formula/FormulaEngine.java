/* Stand-in for the host platform: runs a formula on variable values. The formula is a data-set
 * expression, so it runs as the data-set engine runs one (kd.bos.algo): on a one-row data set whose
 * columns are the variables (typed by their values; null as text). A condition that comes out
 * unknown (on null values) is false. */
package kd.bos.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.formula.excel.Expr;

public class FormulaEngine {
    private static final String RESULT = "formulaengine_result";

    public static Object execExcelFormula(Expr expr, Map<String, Object> variables) {
        List<Field> fields = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> v : variables.entrySet()) {
            fields.add(new Field(v.getKey(), type(v.getValue())));
            values.add(v.getValue());
        }
        DataSet row = Algo.create(FormulaEngine.class.getName())
            .createDataSet(List.<Object[]>of(values.toArray()), new RowMeta(fields.toArray(new Field[0])));
        try (DataSet result = row.addField(expr.getText(), RESULT)) {
            Row r = result.next();
            Object value = r.get(RESULT);
            return value == null && DataType.BooleanType.equals(result.getRowMeta().getField(RESULT).getDataType()) ? Boolean.FALSE : value;
        }
    }

    private static DataType type(Object v) {
        return v instanceof Long ? DataType.LongType : v instanceof Integer ? DataType.IntegerType
            : v instanceof BigDecimal ? DataType.BigDecimalType : v instanceof Double ? DataType.DoubleType
            : v instanceof Boolean ? DataType.BooleanType : v instanceof Date ? DataType.TimestampType : DataType.StringType;
    }
}
