/* Stand-in for the host platform: the main entity of a form, with its entries, built from
 * metadata/<number>.json. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends RefEntityType implements Cloneable {
    protected String appId;
    protected String formKind;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** Stand-in: the kind of form in the metadata file (bill, base, form, report, ...). */
    public String getFormKind() {
        return formKind;
    }

    public void setFormKind(String formKind) {
        this.formKind = formKind;
    }

    /** The main entity and every entry (sub-entries included), by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collectEntities(this, all);
        return all;
    }

    private static void collectEntities(DynamicObjectType type, Map<String, EntityType> all) {
        all.put(type.getName(), (EntityType) type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() instanceof EntryType) {
                collectEntities(((DynamicCollectionProperty) p).getItemType(), all);
            }
        }
    }

    /** Every field of the main entity and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType e : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> f : e.getFields().entrySet()) {
                fields.putIfAbsent(f.getKey(), f.getValue());
            }
        }
        return fields;
    }

    /** A property of the main entity or of any entry, by name; an entry's own name gives its entry property. */
    public IDataEntityProperty findProperty(String name) {
        if (name == null) {
            return null;
        }
        for (EntityType e : getAllEntities().values()) {
            IDataEntityProperty p = e.getProperties().get(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    @Override
    public DynamicProperty getProperty(String propName) {
        return super.getProperty(propName);
    }

    public void addProperty(IDataEntityProperty p) {
        super.addProperty((DynamicProperty) p);
    }

    /** A copy whose properties and entries may be changed apart from this type (a metadata file's
     * type is built anew; any other gets its own property list). */
    @Override
    public MainEntityType clone() throws CloneNotSupportedException {
        if (kd.bos.standin.Metadata.exists(name) && kd.bos.standin.Metadata.entityType(name) == this) {
            return kd.bos.standin.Metadata.newEntityType(name);
        }
        try {
            MainEntityType copy = (MainEntityType) super.clone();
            java.lang.reflect.Field f = DynamicObjectType.class.getDeclaredField("properties");
            f.setAccessible(true);
            kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection props =
                new kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection();
            getProperties().forEach(props::add);
            f.set(copy, props);
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
