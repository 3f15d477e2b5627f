/* Stand-in for the host platform: a decimal field (QtyProp). */
package kd.bos.entity.property;

public class QtyProp extends DecimalProp {
}
