/* Stand-in for the host platform: a flexible (auxiliary dimension) field, a reference to its value set. */
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    private long flexTypeId;
    private String basePropertyKey;

    public long getFlexTypeId() {
        return flexTypeId;
    }

    public void setFlexTypeId(long flexTypeId) {
        this.flexTypeId = flexTypeId;
    }

    public String getBasePropertyKey() {
        return basePropertyKey;
    }

    public void setBasePropertyKey(String basePropertyKey) {
        this.basePropertyKey = basePropertyKey;
    }
}
