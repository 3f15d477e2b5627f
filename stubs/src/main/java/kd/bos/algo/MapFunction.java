/*
 * Stand-in for the host platform's kd.bos.algo.MapFunction: what DataSet.map(function) applies
 * to every row. map gives the new row's values, laid out as getResultRowMeta describes.
 */
package kd.bos.algo;

import java.io.Serializable;

public abstract class MapFunction implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract Object[] map(Row row);

    public abstract RowMeta getResultRowMeta();
}
