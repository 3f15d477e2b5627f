/* Stand-in for the host platform: a decimal field (BaseUnitqtyProp). */
package kd.bos.entity.property;

public class BaseUnitqtyProp extends QtyProp {
    private String relatedMaterielKey;

    /** The material field whose base unit this quantity is in (none unless set). */
    public String getRelatedMaterielKey() {
        return relatedMaterielKey;
    }

    public void setRelatedMaterielKey(String relatedMaterielKey) {
        this.relatedMaterielKey = relatedMaterielKey;
    }
}
