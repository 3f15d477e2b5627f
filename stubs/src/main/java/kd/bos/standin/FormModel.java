/* Stand-in for the host platform's form data model: the form's data entity, values by field key
 * (an entry field at the entry's current row or at a given row), entry rows; changing a value fires
 * propertyChanged on the form's plug-ins, adding and deleting rows fire their row events. */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;

public class FormModel extends AbstractFormDataModel {
    private final BaseView view;
    private MainEntityType type;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initDepth;
    private boolean dataChanged;

    public FormModel(BaseView view, MainEntityType type) {
        this.view = view;
        this.type = type;
    }

    /** Stand-in: uses this object as the form's data (no events). */
    public void setDataEntity(DynamicObject data) {
        this.data = data;
        if (data != null) {
            data.setReferenceCache(new HashMap<>());
        }
        currentRows.clear();
    }

    /** Stand-in: the entity type the form's plug-ins gave for a new request (same properties, same order). */
    public void setEntityType(MainEntityType type) {
        this.type = type;
    }

    public Object createNewData() {
        return createNewData(type.createInstance());
    }

    public Object createNewData(Object dataEntity) {
        setDataEntity((DynamicObject) dataEntity);
        return data;
    }

    public void load(Object pkValue) {
        setDataEntity(Orm.loadOne(type, pkValue));
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * includeEntries is ignored, and the whole object with all its entry rows is always returned.
     * The platform gives every entry row only for true.
     */
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public IDataEntityProperty getProperty(String key) {
        return type.findProperty(key);
    }

    public String getPageId() {
        return view.getPageId();
    }

    private IDataEntityProperty property(String key) {
        IDataEntityProperty p = type.findProperty(key);
        int dot = key.indexOf('.');
        if (p == null && dot > 0 && type.getAllEntities().containsKey(key.substring(0, dot))) {
            p = type.getAllEntities().get(key.substring(0, dot)).getProperties().get(key.substring(dot + 1));
        }
        if (p == null) {
            throw new IllegalArgumentException(String.format("表单 %s 没有字段 %s", type.getName(), key));
        }
        return p;
    }

    /** The entry (or header) collection that holds a field's rows, for a row of the parent entry. */
    private DynamicObjectCollection rowsOf(IDataEntityType owner, int parentRow) {
        if (owner instanceof SubEntryType) {
            EntryType parentEntry = (EntryType) owner.getParent();
            int pr = parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(parentEntry.getName());
            DynamicObjectCollection parents = data.getDynamicObjectCollection(parentEntry.getName());
            return pr < 0 || pr >= parents.size() ? null : parents.get(pr).getDynamicObjectCollection(owner.getName());
        }
        return data.getDynamicObjectCollection(owner.getName());
    }

    private DynamicObject target(IDataEntityProperty p, int row, int parentRow) {
        IDataEntityType owner = p.getParent();
        if (!(owner instanceof EntryType)) {
            return data;
        }
        DynamicObjectCollection rows = rowsOf(owner, parentRow);
        int r = row >= 0 ? row : getEntryCurrentRowIndex(owner.getName());
        return rows == null || r < 0 || r >= rows.size() ? null : rows.get(r);
    }

    public Object getValue(String key) {
        return getValue(key, -1, -1);
    }

    public Object getValue(String key, int row) {
        return getValue(key, row, -1);
    }

    public Object getValue(String key, int row, int parentRow) {
        IDataEntityProperty p = property(key);
        DynamicObject target = target(p, row, parentRow);
        return target == null ? null : target.get(p);
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    public void setValue(String key, Object value, int row, int parentRow) {
        IDataEntityProperty p = property(key);
        DynamicObject target = target(p, row, parentRow);
        if (target == null) {
            return;
        }
        Object old = target.get(p);
        if (p instanceof MulBasedataProp) {
            DynamicObjectCollection rows = target.getDynamicObjectCollection(p);
            rows.clear();
            for (Object id : ids(value)) {
                DynamicObject r = rows.addNew();
                r.set("fbasedataid", id instanceof DynamicObject ? id : Orm.loadOne(Orm.type(((MulBasedataProp) p).getBaseEntityId()), id));
            }
        } else if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            target.set(p, value);
            target.get(p);
        } else {
            target.set(p, value);
        }
        Object now = target.get(p);
        if (p instanceof MulBasedataProp || !Query.equalValues(old, now)) {
            dataChanged = true;
            if (initDepth == 0) {
                int r = row >= 0 ? row : p.getParent() instanceof EntryType ? getEntryCurrentRowIndex(p.getParent().getName()) : 0;
                ChangeData change = new ChangeData(r, target, old, now, parentRow);
                PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[] {change});
                view.firePlugins(pl -> pl.propertyChanged(args));
            }
        }
    }

    private static List<Object> ids(Object value) {
        List<Object> ids = new ArrayList<>();
        if (value instanceof Object[]) {
            for (Object o : (Object[]) value) {
                ids.add(o);
            }
        } else if (value instanceof Collection) {
            for (Object o : (Collection<?>) value) {
                ids.add(o instanceof DynamicObject && ((DynamicObject) o).containsProperty("fbasedataid")
                    ? ((DynamicObject) o).get("fbasedataid") : o);
            }
        } else if (value != null) {
            ids.add(value);
        }
        return ids;
    }

    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    public void setItemValueByID(String key, Object id, int row) {
        setValue(key, id, row);
    }

    public void setItemValueByNumber(String key, String number) {
        setItemValueByNumber(key, number, -1);
    }

    public void setItemValueByNumber(String key, String number, int row) {
        BasedataProp p = (BasedataProp) property(key);
        DynamicObject found = number == null ? null
            : QueryServiceHelper.queryOne(p.getBaseEntityId(), "id", new QFilter[] {new QFilter("number", "=", number)});
        setValue(key, found == null ? null : found.get("id"), row);
    }

    private DynamicCollectionProperty entryProp(String entryKey) {
        IDataEntityProperty p = property(entryKey);
        if (!(p instanceof DynamicCollectionProperty)) {
            throw new IllegalArgumentException(entryKey + " 不是分录");
        }
        return (DynamicCollectionProperty) p;
    }

    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicCollectionProperty p = entryProp(entryKey);
        DynamicObjectCollection rows = rowsOf(p.getItemType(), -1);
        return rows == null ? new DynamicObjectCollection(p.getItemType(), null) : rows;
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row, int parentRow) {
        DynamicObjectCollection rows = rowsOf(entryProp(entryKey).getItemType(), parentRow);
        return rows == null || row < 0 || row >= rows.size() ? null : rows.get(row);
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        int count = data == null ? 0 : getEntryEntity(entryKey).size();
        if (count == 0) {
            return -1;
        }
        return Math.min(currentRows.getOrDefault(entryKey, 0), count - 1);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, getEntryRowCount(entryKey));
    }

    public int insertEntryRow(String entryKey, int row) {
        DynamicCollectionProperty p = entryProp(entryKey);
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject r = (DynamicObject) p.getItemType().createInstance();
        int at = Math.max(0, Math.min(row, rows.size()));
        rows.add(at, r);
        renumber(rows);
        currentRows.put(entryKey, at);
        dataChanged = true;
        if (initDepth == 0) {
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(p, new RowDataEntity[] {new RowDataEntity(at, r)});
            view.firePlugins(pl -> pl.afterAddRow(args));
        }
        return at;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDynamicObjectType().getProperties().containsKey("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = batchCreateNewEntryRow(entryKey, setter.getCount());
        beginInit();
        for (Map.Entry<String, List<Object>> f : setter.getValues().entrySet()) {
            for (int i = 0; i < f.getValue().size(); i++) {
                setValue(f.getKey(), f.getValue().get(i), rows[i]);
            }
        }
        endInit();
        return rows;
    }

    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicCollectionProperty p = entryProp(entryKey);
        if (initDepth == 0) {
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(p, rowIndexes);
            view.firePlugins(pl -> pl.beforeDeleteRow(before));
            if (before.isCancel()) {
                return;
            }
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        List<DynamicObject> removed = new ArrayList<>();
        for (int r : rowIndexes) {
            if (r >= 0 && r < rows.size()) {
                removed.add(rows.get(r));
            }
        }
        rows.removeAll(removed);
        renumber(rows);
        dataChanged = true;
        if (initDepth == 0) {
            AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(p, rowIndexes);
            view.firePlugins(pl -> pl.afterDeleteRow(after));
        }
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    public void moveEntryRowUp(String entryKey, int row) {
        swap(entryKey, row, row - 1);
    }

    public void moveEntryRowDown(String entryKey, int row) {
        swap(entryKey, row, row + 1);
    }

    private void swap(String entryKey, int a, int b) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (a >= 0 && b >= 0 && a < rows.size() && b < rows.size()) {
            DynamicObject x = rows.get(a);
            rows.set(a, rows.get(b));
            rows.set(b, x);
            renumber(rows);
            currentRows.put(entryKey, b);
        }
    }

    /**
     * Does nothing in this stub. The platform uses this to refresh an entry's cached rows after
     * its collection was changed directly, but this model keeps no such cache and always reads the
     * collection itself.
     */
    public void updateEntryCache(DynamicObjectCollection entries) {
    }

    public void beginInit() {
        initDepth++;
    }

    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    public boolean isDataLoaded() {
        return data != null;
    }

    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }
}
