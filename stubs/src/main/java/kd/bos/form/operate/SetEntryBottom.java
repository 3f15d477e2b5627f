/* Stand-in for the host platform: moves the selected rows of an entry to its bottom. */
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class SetEntryBottom extends SetEntryTop {
    public SetEntryBottom(String entryKey, IFormView view) {
        super(entryKey, view);
    }

    @Override
    public void execute() {
        move(false);
    }
}
