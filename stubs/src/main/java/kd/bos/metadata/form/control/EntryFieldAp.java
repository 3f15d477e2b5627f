/* Stand-in for the host platform: a column of a grid (an entry's field, or a report list's column). */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp<EntryFieldAp> {
    public EntryFieldAp(String id, String key, String parentId) {
        super(id, key, parentId);
    }
}
