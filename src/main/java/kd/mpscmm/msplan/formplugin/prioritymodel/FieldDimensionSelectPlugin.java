/*
 * Lets the user pick fields of a business entity from an entry grid, mirrors the picks in a
 * selected-items list and hands them back to the calling form. The custom params entityId,
 * isshowall and allowtypes decide which rows initEntryentity and buildRow create, fieldKeyValues
 * preselects rows, and issingleselect switches the grid to single select. The full row set is kept
 * in entrys so that search can rebuild the grid from it with a filter. The current picks live in
 * the page cache under "valueTextItems" as a JSON list of ValueTextItem, read and rewritten by row
 * clicks, removals and the OK button.
 */
package kd.mpscmm.msplan.formplugin.prioritymodel;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;

/**
 * Receives OK clicks, entry-grid row clicks, search-box enters and remove events from the selected
 * list.
 */
public class FieldDimensionSelectPlugin extends AbstractFormPlugin implements F7SelectedListRemoveListener, RowClickEventListener, SearchEnterListener {

    public static final String BTNOK = "btnok";
    public static final String F7SELECTEDLISTAP = "f7selectedlistap";
    public static final String ENTRYENTITY = "entryentity";
    public static final String SEARCHAP = "searchap";

    /**
     * Null until initEntryentity finds a metadata type for the entity; search filters this set
     * rather than the grid's current rows, which may already be filtered.
     */
    private DynamicObjectCollection entrys;

    @Override
    public void registerListener(EventObject e) {
        // Each control is checked for null, so a form that lacks one of them still opens and only
        // loses that behaviour.
        super.registerListener(e);
        this.addClickListeners(BTNOK);
        F7SelectedList f7SelectedList = (F7SelectedList)this.getControl(F7SELECTEDLISTAP);
        if (f7SelectedList != null) {
            f7SelectedList.addF7SelectedListRemoveListener(this);
            f7SelectedList.addF7SelectedListRemoveAllListener(this);
        }

        EntryGrid entryentity = (EntryGrid) this.getControl(ENTRYENTITY);
        if (entryentity != null) {
            entryentity.addRowClickListener(this);
        }

        Search search = (Search) this.getControl(SEARCHAP);
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        // Only btnok is handled; any other clicked control leaves the view open.
        super.click(evt);
        Control btn = (Control)evt.getSource();
        // A LinkedHashMap keeps the returned pairs in the cached pick order; a repeated value
        // would overwrite the earlier text.
        Map<String, Object> params = new LinkedHashMap(16);
        String key = btn.getKey();
        if (BTNOK.equals(key)) {
            String values = getPageCache().get("valueTextItems");
            // With nothing cached the parent still gets an empty map and the view still closes.
            if (StringUtils.isNotEmpty(values)) {
                List<ValueTextItem> valueTextItems = JSON.parseArray(values, ValueTextItem.class);
                Iterator valueTextItemsIterator = valueTextItems.iterator();
                while(valueTextItemsIterator.hasNext()) {
                    ValueTextItem valueTextItem = (ValueTextItem)valueTextItemsIterator.next();
                    params.put(valueTextItem.getValue(), valueTextItem.getText());
                }
            }
            this.getView().returnDataToParent(params);
            this.getView().close();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The grid must be filled before the preselection step, because selectEntryentityRows
        // matches fieldKeyValues against rows already in the grid; without entityId no rows exist
        // and nothing gets selected.
        super.afterBindData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> parameterParams = parameter.getCustomParams();
        Object entityId = parameterParams.get("entityId");
        if (entityId != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(entityId, "bos_entityobject");
            initEntryentity(dynamicObject);
        }

        // 选中已有的数据
        String fieldKeyValues = (String)parameterParams.get("fieldKeyValues");
        if (StringUtils.isNotBlank(fieldKeyValues)) {
            selectEntryentityRows(fieldKeyValues);
        }

        // 单选、多选
        if ("true".equalsIgnoreCase(String.valueOf(parameterParams.get("issingleselect")))) {
            Map<String, Object> configs = new HashMap();
            configs.put("ismul", false);
            getView().updateControlMetadata(ENTRYENTITY, configs);
        }
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // An empty search text falls to the else branch and shows every row again.
        String searchText = searchEnterEvent.getText();
        DynamicObjectCollection allEntrys = this.getEntrys();
        if (StringUtils.isNotEmpty(searchText) && allEntrys != null) {
            // search uses the snapshot from initEntryentity, rebuilt here when it was not kept
            // from an earlier request; without an entityId there is no snapshot.
            Set<String> set = new HashSet(16);
            Iterator entryIterator = allEntrys.iterator();

            while(entryIterator.hasNext()) {
                DynamicObject dy = (DynamicObject) entryIterator.next();
                String fieldname = dy.getString("fieldname");
                String fieldid = dy.getString("fieldid");
                // Pattern.quote makes the text a literal, so this is a case-sensitive substring
                // test; "qt" matches the field id "qty" and also "billentry.qty".
                Pattern pattern = Pattern.compile(Pattern.quote(searchText));
                Matcher matcherFieldname = pattern.matcher(fieldname);
                Matcher matcherFieldid = pattern.matcher(fieldid);
                if (matcherFieldname.find() || matcherFieldid.find()) {
                    set.add(fieldid);
                }
            }

            this.buildEntryentity(allEntrys, set);
        } else {
            this.buildEntryentity(allEntrys, null);
        }
    }

    private DynamicObjectCollection getEntrys() {
        // Calling initEntryentity here also clears and refills the grid, which the
        // buildEntryentity call that follows then replaces.
        if (this.entrys == null) {
            Object entityId = this.getView().getFormShowParameter().getCustomParams().get("entityId");
            if (entityId != null) {
                initEntryentity(BusinessDataServiceHelper.loadSingleFromCache(entityId, "bos_entityobject"));
            }
        }
        return this.entrys;
    }

    /**
     * A null set means no filter; an empty set leaves the grid with no rows. A null or empty
     * source only clears the grid.
     */
    private void buildEntryentity(DynamicObjectCollection entrys, Set<String> set) {
        getModel().deleteEntryData(ENTRYENTITY);
        if (entrys != null && !entrys.isEmpty()) {
            EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRYENTITY);
            AbstractFormDataModel model = (AbstractFormDataModel)entryGrid.getModel();
            // Rows go in as one batch inside the model's init mode, then the grid is refreshed
            // once at the end.
            model.beginInit();
            // The column names here and the Object[] passed to addRow must stay in the same order.
            TableValueSetter vs = new TableValueSetter(new String[]{"fieldid", "fieldname", "fieldtype", "billnumber", "billname"});

            for(int i = 0; i < entrys.size(); ++i) {
                DynamicObject dynamicObject = entrys.get(i);
                String fieldid = dynamicObject.getString("fieldid");
                if (set == null || set.contains(fieldid)) {
                    String fieldname = dynamicObject.getString("fieldname");
                    String fieldtype = dynamicObject.getString("fieldtype");
                    String billnumber = dynamicObject.getString("billnumber");
                    String billname = dynamicObject.getString("billname");
                    vs.addRow(new Object[]{fieldid, fieldname, fieldtype, billnumber, billname});
                }
            }

            model.batchCreateNewEntryRow(ENTRYENTITY, vs);
            model.endInit();
            this.getView().updateView(ENTRYENTITY);
        }

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        initF7selectedlistap();
    }

    private void initEntryentity(DynamicObject entity) {
        this.getModel().deleteEntryData(ENTRYENTITY);
        // The bos_entityobject record's primary key is passed as the entity number to load the
        // entity's runtime metadata.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType((String)entity.getPkValue());
        if (dataEntityType != null) {
            Map<String, EntityType> allFields = dataEntityType.getAllEntities();
            // A HashSet collapses a field name found in several entities into one row, and rows
            // then follow hash order rather than metadata order.
            Set<String> fieldSet = new HashSet(allFields.size());
            FormShowParameter parameter = this.getView().getFormShowParameter();
            Map<String, Object> parameterParams = parameter.getCustomParams();
            // With isshowall every entity contributes, header and entries alike; otherwise only
            // MainEntityType entries do.
            boolean isshowall = "true".equalsIgnoreCase(String.valueOf(parameterParams.get("isshowall")));
            String allowTypes = (String)parameterParams.get("allowtypes");

            for (Map.Entry<String, EntityType> entry : allFields.entrySet()) {
                EntityType mainEntity = entry.getValue();
                if (isshowall) {
                    // 显示所有实体的字段，可按允许的类型过滤
                    Collection<IDataEntityProperty> propertyColl = mainEntity.getFields().values();
                    for (IDataEntityProperty property : propertyColl) {
                        // Base data fields, fields without an alias, and the number and name
                        // fields are skipped. allowtypes is tested with contains against the
                        // property type's class name, so it may be a string listing several class
                        // names; empty allowtypes accepts every type.
                        if (!(property instanceof BasedataProp) && StringUtils.isNotBlank(property.getAlias()) && !"number".equals(property.getName()) && !"name".equals(property.getName()) && (StringUtils.isEmpty(allowTypes) || allowTypes.contains(property.getPropertyType().getName()))) {
                            fieldSet.add(property.getName());
                        }
                    }
                    continue;
                }

                if (!(mainEntity instanceof MainEntityType) && !isshowall) {
                    continue;
                }

                Collection<IDataEntityProperty> propertyColl = ((MainEntityType)mainEntity).getFields().values();
                for (IDataEntityProperty property : propertyColl) {
                    if (!(property instanceof BasedataProp) && StringUtils.isNotBlank(property.getAlias()) && !"number".equals(property.getName()) && !"name".equals(property.getName())) {
                        fieldSet.add(property.getName());
                    }
                }
            }

            if (fieldSet.size() > 0) {
                // Creates that many blank rows first; buildRow then fills each one by its
                // zero-based index.
                this.getModel().batchCreateNewEntryRow(ENTRYENTITY, fieldSet.size());
                int rowIndex = 0;
                Iterator<String> fieldIterator = fieldSet.iterator();

                while(fieldIterator.hasNext()) {
                    String field = fieldIterator.next();
                    this.buildRow(dataEntityType, rowIndex++, field, entity);
                }
            }

            // Keeps a copy of the freshly built rows as the unfiltered source used by search (the
            // grid's own rows are cleared by every search).
            DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY);
            this.entrys = new DynamicObjectCollection(rows.getDynamicObjectType(), null, rows);
            this.getView().updateView(ENTRYENTITY);
        }
    }

    private void buildRow(MainEntityType dataEntityType, int rowIndex, String field, DynamicObject entity) {
        // For a field that sits in an entry, fieldid becomes the entry name plus a dot plus the
        // field, e.g. entry "billentry" and field "qty" give "billentry.qty"; header fields keep
        // the plain name.
        DynamicProperty findProperty = (DynamicProperty)dataEntityType.findProperty(field);
        this.getModel().setValue("fieldid", field, rowIndex);
        EntryType entry;
        if (findProperty.getParent() instanceof EntryType) {
            entry = (EntryType)findProperty.getParent();
            this.getModel().setValue("fieldid", new StringBuffer().append(entry.getName()).append('.').append(field).toString(), rowIndex);
        } else {
            this.getModel().setValue("fieldid", field, rowIndex);
        }

        LocaleString displayName = findProperty.getDisplayName();
        this.getModel().setValue("fieldname", displayName, rowIndex);
        String dataType = BillFieldEntityHelper.getMetaDataFieldType(findProperty);
        this.getModel().setValue("fieldtype", dataType, rowIndex);
        // The bill number and name come from the entity record itself, so they are the same on
        // every row.
        this.getModel().setValue("billnumber", entity.getString("number"), rowIndex);
        this.getModel().setValue("billname", entity.getString("name"), rowIndex);
    }

    private void selectEntryentityRows(String fieldKeyValues) {
        // Values are matched exactly after the split, with no trimming, so "qty, price" would not
        // match a row whose fieldid is "price".
        String[] values = fieldKeyValues.split(",");
        List<String> list = Arrays.asList(values);
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRYENTITY);
        List<Integer> selectRows = new ArrayList();
        Iterator entryIterator = entrys.iterator();

        while(entryIterator.hasNext()) {
            DynamicObject entry = (DynamicObject) entryIterator.next();
            if (list.contains(entry.getString("fieldid"))) {
                // seq is 1-based and rows are in seq order, so seq 3 maps to grid index 2.
                selectRows.add(entry.getInt("seq") - 1);
            }
        }

        EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRYENTITY);
        entryGrid.selectRows(selectRows.stream().mapToInt(Integer::valueOf).toArray(), 0);
        this.initF7selectedlistap();
    }

    public List<ValueTextItem> getCurrentValueItems() {
        // Always returns a modifiable list, empty when the cache key is absent, so callers can add
        // to it.
        String values = this.getPageCache().get("valueTextItems");
        List<ValueTextItem> valueTextItems = new ArrayList(16);
        if (StringUtils.isNotEmpty(values)) {
            valueTextItems = JSON.parseArray(values, ValueTextItem.class);
        }

        return valueTextItems;
    }

    private void initF7selectedlistap() {
        List<ValueTextItem> valueTextItems = this.getCurrentValueItems();
        DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRYENTITY);
        EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRYENTITY);
        F7SelectedList f7SelectedList = (F7SelectedList)this.getView().getControl(F7SELECTEDLISTAP);
        // Indexes refer to the grid's current rows, which after a search are only the filtered
        // ones; that is why the lookup uses the model's entry collection and not the entrys
        // snapshot.
        int[] rows = entryGrid.getSelectRows();

        for(int index = 0; index < rows.length; ++index) {
            int i = rows[index];
            String fileldis = entrys.get(i).getString("fieldid");
            // A row is added only if its fieldid is not yet among the cached values, so repeated
            // clicks do not create duplicates.
            boolean isMatch = valueTextItems.stream().anyMatch((t) ->
            {
                return StringUtils.equals(t.getValue(), fileldis);
            });
            if (!isMatch) {
                ValueTextItem item = new ValueTextItem(entrys.get(i).getString("fieldid"), entrys.get(i).getString("fieldname"));
                valueTextItems.add(item);
            }
        }

        // The whole merged list is sent, earlier picks first and new ones in selection order, and
        // the same list is written back to the cache.
        f7SelectedList.addItems(valueTextItems);
        this.getPageCache().put("valueTextItems", JSON.toJSONString(valueTextItems));
    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent f7SelectedListRemoveEvent) {
        EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRYENTITY);
        // A non-null param is the value of the single item removed; a null param clears the grid's
        // selection state and drops the cached picks entirely.
        if (f7SelectedListRemoveEvent.getParam() != null) {
            String param = (String)f7SelectedListRemoveEvent.getParam();
            DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRYENTITY);
            Iterator rowIterator = entrys.iterator();

            while(rowIterator.hasNext()) {
                DynamicObject entry = (DynamicObject)rowIterator.next();
                // Only the first grid row with that fieldid is unselected; if search has hidden
                // the row, the grid is untouched but the item still leaves the cache below.
                if (StringUtils.equals(entry.getString("fieldid"), param)) {
                    List<Integer> rows = Arrays.stream(entryGrid.getSelectRows()).boxed().collect(Collectors.toList());
                    rows = rows.stream().filter((f) ->
                    {
                        // seq minus one turns the row's 1-based sequence into the grid index kept
                        // in the selected-row list.
                        return entry.getInt("seq") - 1 != f;
                    }).collect(Collectors.toList());
                    entryGrid.selectRows(rows.stream().mapToInt(Integer::valueOf).toArray(), 0);
                    break;
                }
            }

            String values = this.getPageCache().get("valueTextItems");
            if (StringUtils.isNotEmpty(values)) {
                List<ValueTextItem> valueTextItems = JSON.parseArray(values, ValueTextItem.class);
                valueTextItems.removeIf((f) -> {
                    return StringUtils.equals(param, f.getValue());
                });
                this.getPageCache().put("valueTextItems", JSON.toJSONString(valueTextItems));
            }
        } else {
            entryGrid.clearEntryState();
            this.getPageCache().remove("valueTextItems");
        }

    }
}
