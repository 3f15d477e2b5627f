/* Stand-in for the host platform: a reference to base data; the value is the referenced object,
 * stored as its id and loaded from storage when read. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataProp extends DynamicComplexProperty implements IFieldHandle {
    protected String baseEntityId;
    protected String displayProp = "name";
    protected String numberProp = "number";
    protected boolean mustInput;
    protected DynamicSimpleProperty refIdProp;
    protected String refIdPropName;
    protected String tableGroup;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public String getNumberProp() {
        return numberProp;
    }

    public void setNumberProp(String numberProp) {
        this.numberProp = numberProp;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public DynamicSimpleProperty getRefIdProp() {
        if (refIdProp == null) {
            refIdProp = createRefIDProp();
        }
        return refIdProp;
    }

    /** The id property of this reference (x_id); on an object it reads and sets the reference's id. */
    public DynamicSimpleProperty createRefIDProp() {
        return new DynamicSimpleProperty(getRefIdPropName(), Object.class, null);
    }

    public void setRefIdProp(DynamicSimpleProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public String getRefIdPropName() {
        return refIdPropName == null ? name + "_id" : refIdPropName;
    }

    public void setRefIdPropName(String refIdPropName) {
        this.refIdPropName = refIdPropName;
    }

    public String getTableGroup() {
        return tableGroup;
    }

    public void setTableGroup(String tableGroup) {
        this.tableGroup = tableGroup;
    }

    @Override
    public DynamicObjectType getComplexType() {
        if (complexType == null && baseEntityId != null) {
            complexType = EntityMetadataCache.getDataEntityType(baseEntityId);
        }
        return complexType;
    }

    @Override
    public DynamicObjectType getDynamicComplexPropertyType() {
        return getComplexType();
    }

    @Override
    public Object loadReference(Object id) {
        return baseEntityId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(id, baseEntityId);
    }
}
