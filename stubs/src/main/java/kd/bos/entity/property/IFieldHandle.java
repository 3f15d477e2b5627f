/* Stand-in for the host platform: marks a property that is a field of a form. */
package kd.bos.entity.property;

public interface IFieldHandle {
}
