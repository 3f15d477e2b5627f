/* Stand-in for the host platform: a bill that a source converts to (or draws from), as found in
 * the conversion rules. */
package kd.bos.entity.botp;

public class ConvertBill {
    private final String entityNumber;

    public ConvertBill(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
