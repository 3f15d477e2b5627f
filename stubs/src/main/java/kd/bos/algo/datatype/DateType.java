/*
 * Stand-in for the host platform's kd.bos.algo.datatype.DateType: the Date column type of a data
 * set (stored as TIMESTAMP by the data-set engine). Equal to DataType.DateType.
 */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class DateType extends DataType {
    private static final long serialVersionUID = 1L;

    public DateType() {
        super("Date", "TIMESTAMP");
    }
}
