/*
 * Stand-in for the host platform's kd.bos.algo.datatype.IntegerType: the Integer column type of a data
 * set (stored as INT by the data-set engine). Equal to DataType.IntegerType.
 */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class IntegerType extends DataType {
    private static final long serialVersionUID = 1L;

    public IntegerType() {
        super("Integer", "INT");
    }
}
