/* Stand-in for the host platform: a property holding a collection of dynamic objects (an entry). */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends DynamicProperty {
    protected DynamicObjectType itemType;
    /** The item type under the name the platform's callers read it by (set with the item type). */
    public DynamicObjectType _collectionItemPropertyType;

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    /** Stand-in: the empty collection a data entity starts with for this property. */
    public kd.bos.dataentity.entity.DynamicObjectCollection createCollection(Object owner) {
        return new kd.bos.dataentity.entity.DynamicObjectCollection(itemType, owner);
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
        this._collectionItemPropertyType = itemType;
    }
}
