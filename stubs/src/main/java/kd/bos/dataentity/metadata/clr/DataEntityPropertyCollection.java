/* Stand-in for the host platform: the ordered properties of a type, reachable by index or by name. */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;
    private final Map<String, IDataEntityProperty> byName = new LinkedHashMap<>();

    public DataEntityPropertyCollection() {
    }

    /** A collection of the given properties (the owner and the flag are not kept by the stand-in). */
    public DataEntityPropertyCollection(java.util.Collection<? extends IDataEntityProperty> properties, Object owner, boolean flag) {
        for (IDataEntityProperty p : properties) {
            add(p);
        }
    }

    @Override
    public boolean add(IDataEntityProperty p) {
        byName.put(p.getName().toLowerCase(), p);
        return super.add(p);
    }

    @Override
    public boolean addAll(java.util.Collection<? extends IDataEntityProperty> properties) {
        boolean changed = false;
        for (IDataEntityProperty p : properties) {
            changed |= add(p);
        }
        return changed;
    }

    @Override
    public boolean remove(Object o) {
        if (o instanceof IDataEntityProperty) {
            byName.remove(((IDataEntityProperty) o).getName().toLowerCase(), o);
        }
        return super.remove(o);
    }

    public IDataEntityProperty get(String name) {
        return name == null ? null : byName.get(name.toLowerCase());
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
