/* Stand-in for the host platform: a decimal field (PriceProp). */
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
}
