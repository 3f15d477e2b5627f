/* Stand-in for the host platform: a decimal field (AmountProp). */
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
}
