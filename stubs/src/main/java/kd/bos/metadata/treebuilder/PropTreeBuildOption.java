/* Stand-in for the host platform: what a property tree of an entity lists (its primary key, its
 * entries). */
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {
    private boolean includePKField;
    private boolean includeChildEntity = true;

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public boolean isIncludeChildEntity() {
        return includeChildEntity;
    }

    public void setIncludeChildEntity(boolean includeChildEntity) {
        this.includeChildEntity = includeChildEntity;
    }
}
