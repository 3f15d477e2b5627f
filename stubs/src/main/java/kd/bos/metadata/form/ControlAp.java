/* Stand-in for the host platform: a control of a form's runtime metadata (its id, key and the id of
 * the control that holds it). */
package kd.bos.metadata.form;

public class ControlAp<T> {
    private final String id;
    private final String key;
    private final String parentId;

    public ControlAp(String id, String key, String parentId) {
        this.id = id;
        this.key = key;
        this.parentId = parentId;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getParentId() {
        return parentId;
    }
}
