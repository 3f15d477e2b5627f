/*
 * Stand-in for the host platform's kd.bos.algo.DataSetBuilder: collects rows (one Object[] per
 * row, in the order of the row meta's columns; a shorter row is padded with nulls) and builds an
 * in-memory DataSet of them.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] row) {
        int n = rowMeta.getFieldCount();
        if (row.length > n) {
            throw new IllegalArgumentException("Row has " + row.length + " values, the row meta " + n + " fields");
        }
        rows.add(Arrays.copyOf(row, n));
        return this;
    }

    public DataSet build() {
        return new DataSet(rowMeta, new ArrayList<>(rows));
    }
}
