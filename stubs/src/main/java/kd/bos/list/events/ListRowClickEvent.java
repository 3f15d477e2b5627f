/* Stand-in for the host platform: a row of a list was clicked. */
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;

public class ListRowClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRow currentListSelectedRow;
    private int row = -1;

    public ListRowClickEvent(Object source, ListSelectedRow row) {
        super(source);
        this.currentListSelectedRow = row;
    }

    public ListRowClickEvent(Object source, ListSelectedRow row, int rowIndex) {
        this(source, row);
        this.row = rowIndex;
    }

    /** The index of the clicked row among the list's rows (-1: not known). */
    public int getRow() {
        return row;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return currentListSelectedRow;
    }
}
