/* Stand-in for the host platform: whether a data entity came from the database and was changed. */
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;
    private boolean bizChanged;
    private final java.util.Set<Integer> bizChangedProps = new java.util.HashSet<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean isBizChanged() {
        return bizChanged;
    }

    public void setBizChanged(boolean bizChanged) {
        this.bizChanged = bizChanged;
    }

    /** Marks one property (by ordinal) as changed or not. */
    public void setBizChanged(int ordinal, boolean changed) {
        if (changed) {
            bizChangedProps.add(ordinal);
        } else {
            bizChangedProps.remove(ordinal);
        }
    }

    public boolean isBizChanged(int ordinal) {
        return bizChangedProps.contains(ordinal);
    }

    public void setDirty(boolean dirty) {
        this.bizChanged = dirty;
    }
}
