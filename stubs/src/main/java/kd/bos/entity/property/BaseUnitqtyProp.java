/* Stand-in for the host platform: a decimal field (BaseUnitqtyProp). */
package kd.bos.entity.property;

public class BaseUnitqtyProp extends DecimalProp {
}
