/*
 * Stand-in for the host platform's kd.bos.algo.FilterFunction: what DataSet.filter(function)
 * asks for every row; rows for which test is true are kept. Before the first test the data set
 * sets the row meta of the rows it passes, readable with getSourceRowMeta.
 */
package kd.bos.algo;

import java.io.Serializable;

public abstract class FilterFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    private transient RowMeta sourceRowMeta;

    public abstract boolean test(Row row);

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    void setSourceRowMeta(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }
}
