/* Stand-in for the host platform: a big integer field, held as a long. */
package kd.bos.entity.property;

public class BigIntProp extends LongProp {
}
