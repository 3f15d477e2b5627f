/*
 * Stand-in for the host platform's kd.bos.algo.input.EmptyInput: an Input with the given columns
 * and no rows.
 */
package kd.bos.algo.input;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class EmptyInput implements Input {
    private final RowMeta rowMeta;

    public EmptyInput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    @Override
    public DataSet createDataSet(Algo algo) {
        return algo.createDataSetBuilder(rowMeta).build();
    }
}
