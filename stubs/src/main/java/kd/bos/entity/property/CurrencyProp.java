/* Stand-in for the host platform: a reference to base data (CurrencyProp). */
package kd.bos.entity.property;

public class CurrencyProp extends BasedataProp {
}
