/* Stand-in for the host platform: the rows picked in a list or an F7 picker. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().toArray();
    }

    /** One row per selected bill (the first row of each primary key). */
    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        ListSelectedRowCollection bills = new ListSelectedRowCollection();
        java.util.Set<Object> seen = new java.util.HashSet<>();
        for (ListSelectedRow r : this) {
            if (seen.add(r.getPrimaryKeyValue())) {
                bills.add(r);
            }
        }
        return bills;
    }

    public Object[] getEntryPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getEntryPrimaryKeyValue).toArray();
    }
}
