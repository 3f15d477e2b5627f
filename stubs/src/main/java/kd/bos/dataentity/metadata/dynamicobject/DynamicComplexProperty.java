/* Stand-in for the host platform: a property holding one other dynamic object (a reference). */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicComplexProperty extends DynamicProperty {
    protected DynamicObjectType complexType;

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return complexType;
    }

    /** Stand-in: the referenced object for an id set on a data entity; base data loads it from storage. */
    public Object loadReference(Object id) {
        return null;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }
}
