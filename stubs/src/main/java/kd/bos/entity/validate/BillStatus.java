/* Stand-in for the host platform: the status values of a bill. */
package kd.bos.entity.validate;

public enum BillStatus {
    A, B, C
}
