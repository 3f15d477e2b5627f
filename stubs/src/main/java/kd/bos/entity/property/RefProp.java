/* Stand-in for the host platform: a property of the referenced entity that a base data field carries. */
package kd.bos.entity.property;

public class RefProp {
    private final String name;

    public RefProp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
