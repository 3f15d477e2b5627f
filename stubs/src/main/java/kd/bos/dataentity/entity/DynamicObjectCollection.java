/* Stand-in for the host platform: the rows of an entry (or a query result), each a DynamicObject. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType itemType;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent, Collection<DynamicObject> items) {
        this(itemType, parent);
        addAll(items);
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    private DynamicObject adopt(DynamicObject o) {
        if (o != null && parent != null) {
            o.setParent(parent);
        }
        return o;
    }

    @Override
    public boolean add(DynamicObject o) {
        return super.add(adopt(o));
    }

    @Override
    public void add(int index, DynamicObject o) {
        super.add(index, adopt(o));
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> c) {
        for (DynamicObject o : c) {
            adopt(o);
        }
        return super.addAll(c);
    }

    public DynamicObject addNew() {
        DynamicObject o = (DynamicObject) itemType.createInstance();
        add(o);
        return o;
    }
}
