/*
 * Turns the distinct non-null values of one column of a data set into batched inputs built by a
 * caller-supplied function, then merges all the inputs into a single data set.
 */
package kd.mpscmm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;

/**
 * 数据集工具类
 */
public class DataSetUtils {

    /**
     * The largest number of values passed to the function in one call.
     */
    private static final int BATCH_SIZE = 5000;

    /**
     * 按数据集中某字段的值分批构建输入并合并为一个数据集：取字段的非空不重复值（读的是数据集的副本，原数据集仍可使用），
     * 每批调用一次 function 得到输入（返回前即调用完毕），没有值时以空批次调用一次，使结果仍有输入的列。
     *
     * @param ds 数据集
     * @param field 取值字段
     * @param function 由一批值构建输入
     * @return 所有输入合并的数据集
     */
    public static DataSet batchCreateByInput(DataSet ds, String field, Function<Set<Object>, ? extends Input> function) {
        // The LinkedHashSet drops duplicate values and keeps the order in which they were first
        // seen.
        Set<Object> values = new LinkedHashSet<>(16);
        // try-with-resources closes the copy once the values have been read.
        try (DataSet copy = ds.copy()) {
            for (Row row : copy) {
                Object value = row.get(field);
                if (value != null) {
                    values.add(value);
                }
            }
        }
        List<Input> inputs = new ArrayList<>(16);
        Set<Object> batch = new LinkedHashSet<>(16);
        for (Object value : values) {
            batch.add(value);
            // With 12001 distinct values, the function is called with 5000, 5000 and 2001 values,
            // giving three inputs.
            if (batch.size() >= BATCH_SIZE) {
                inputs.add(function.apply(batch));
                // A new set is started for each batch, so a batch already passed to the function
                // is never changed afterwards.
                batch = new LinkedHashSet<>(16);
            }
        }
        // With exactly 10000 values, the last batch is empty and no extra call is made.
        if (!batch.isEmpty() || inputs.isEmpty()) {
            inputs.add(function.apply(batch));
        }
        return Algo.create(DataSetUtils.class.getName()).createDataSet(inputs.toArray(new Input[0]));
    }
}
