/* Stand-in for the host platform: a reference to base data (UnitProp). */
package kd.bos.entity.property;

public class UnitProp extends BasedataProp {
}
