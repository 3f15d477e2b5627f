/* Stand-in for the host platform: a decimal field (AmountProp); the metadata files name no currency field
 * controlling it. */
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    /** The currency field controlling this one: none here. */
    public String getControlPropName() {
        // The platform's AmountProp returns the currency field set in its metadata here; this stub
        // never does.
        return null;
    }
}
