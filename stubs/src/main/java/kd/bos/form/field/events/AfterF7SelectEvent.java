/* Stand-in for the host platform: rows were picked in a base data picker (F7). */
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRowCollection listSelectedRowCollection;
    private final int row;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection rows, int row) {
        super(source);
        this.listSelectedRowCollection = rows;
        this.row = row;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public int getRow() {
        return row;
    }
}
