/* Stand-in for the host platform: the direction of a bill conversion (push from the source, draw
 * into the target). */
package kd.bos.entity.botp;

public enum ConvertOpType {
    Push, Draw
}
