/*
 * Stand-in for the host platform's kd.bos.algo.datatype.LongType: the Long column type of a data
 * set (stored as BIGINT by the data-set engine). Equal to DataType.LongType.
 */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class LongType extends DataType {
    private static final long serialVersionUID = 1L;

    public LongType() {
        super("Long", "BIGINT");
    }
}
