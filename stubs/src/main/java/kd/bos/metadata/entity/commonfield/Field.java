/* Stand-in for the host platform: a field of an entity's designer metadata (the base of the typed
 * field kinds below; the project names them as type arguments of its dynamic field creators). */
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {
    public Field(String key) {
        super(key);
    }
}
