/* Stand-in for the host platform: what EntityTypeUtil.createFilterColumns offers as filter columns: the
 * fields of an entity type, with or without those that have no database column (a type built in code). */
package kd.bos.entity;

public class GetFilterFieldsParameter {
    private final MainEntityType entityType;
    private boolean needAliasEmptyFieldProp;

    public GetFilterFieldsParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public boolean isNeedAliasEmptyFieldProp() {
        return needAliasEmptyFieldProp;
    }

    public void setNeedAliasEmptyFieldProp(boolean needAliasEmptyFieldProp) {
        this.needAliasEmptyFieldProp = needAliasEmptyFieldProp;
    }
}
