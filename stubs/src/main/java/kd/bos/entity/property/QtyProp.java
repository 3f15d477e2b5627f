/* Stand-in for the host platform: a decimal field (QtyProp); the metadata files name no unit field
 * related to it. */
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
    /** The unit field of this quantity: none here. */
    public String getRelatedUnit() {
        return null;
    }
}
