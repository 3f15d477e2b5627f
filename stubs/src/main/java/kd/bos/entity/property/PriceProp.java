/* Stand-in for the host platform: a decimal field (PriceProp); the metadata files name no currency field
 * controlling it. */
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
    /** The currency field controlling this one: none here. */
    public String getControlPropName() {
        return null;
    }
}
