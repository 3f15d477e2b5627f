/*
 * Edits a consistency configuration plan that is tied to a source bill type (srcbill). The source
 * bill sets the columns of the filter grid, taken from that bill's entity metadata. It also sets
 * the choices of the botp dropdown, which are the conversion rules from that bill to
 * msplan_consistency_record. The grid's condition is stored as JSON in filter_value_tag: it is
 * written before Save, Submit and Audit and read back in afterBindData. Changing the source bill
 * resets the grid, rebuilds the dropdown and blanks botp on every entry row.
 */
package kd.mpscmm.msplan.formplugin.consistent;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.Submit;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msplan.mrp.business.helper.BOTPHelper;
import kd.mpscmm.msplan.mrp.business.helper.MrpEntityTypeUtil;

/**
 * 一致性配置方案
 */
public class ConsistentConfPlanEdit extends AbstractBasePlugIn {

    /**
     * Key of the filter grid control.
     */
    private static final String FILTERGRIDAP = "control_filter";
    /**
     * Model field that holds the grid's condition serialized as JSON.
     */
    private static final String FILTER = "filter_value_tag";
    private static final String SRCBILL ="srcbill";
    private static final String BOTP = "botp";
    private static final String EntryEntity = "entryentity";
    private static final String MSPLAN_CONSISTENCY_RECORD = "msplan_consistency_record";


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A blank value, as on a new plan, leaves an empty condition.
        String billfilterstr = (String) this.getModel().getDataEntity().get(FILTER);
        FilterCondition filterCondition= new FilterCondition();

        if (StringUtils.isNotBlank(billfilterstr)) {
            filterCondition = SerializationUtils.fromJsonString(billfilterstr, FilterCondition.class);
        }

        // initFilterGrid sets the grid's columns from the source bill before it applies the
        // condition. The dropdown is rebuilt afterwards because its items come from the source
        // bill, not from stored data.
        initFilterGrid(filterCondition);
        DynamicObject bill = (DynamicObject) this.getModel().getValue(SRCBILL);
        List<Map<String, Object>> date = this.getDate(bill);
        this.setComboEdit(date);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Copies the grid state into the model before these operations run, so the saved JSON
        // matches what is on screen.
        if (e.getSource() instanceof Audit || e.getSource() instanceof Submit || e.getSource() instanceof Save) {
            this.beforeSave();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // After save-and-new, the grid is pointed at the msplan_consistentcfplan columns and its
        // condition is emptied, so the previous plan's filter does not carry over to the new blank
        // plan.
        if (e.getSource() instanceof SaveAndNew) {
            this.setFilterBySrcBillType("msplan_consistentcfplan");
            // 重置过滤条件
            FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRIDAP);
            filterGrid.SetValue(new FilterCondition());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 属性名称
        String key = e.getProperty().getName();
        // 行索引
        ChangeData[] changeDatas = e.getChangeSet();
        for (ChangeData changeData : changeDatas) {
            int i = changeData.getRowIndex();
            // srcBillPropertyChange runs once for each entry in the change set when the source
            // bill changed.
            if (SRCBILL.equals(key)) {
                this.srcBillPropertyChange();
            }
        }
    }

    /**
     * 初始化筛选框
     */
    private void initFilterGrid(FilterCondition filterCondition) {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRIDAP);

        DynamicObject bill = (DynamicObject) this.getModel().getValue(SRCBILL);
        // Without a source bill there are no columns to filter on, so the grid is emptied and
        // disabled.
        if (bill != null) {
            this.getView().setEnable(true, new String[]{FILTERGRIDAP});
            String number = bill.getString("number");
            this.setFilterBySrcBillType(number);
            filterGrid.SetValue(filterCondition);
        } else {
            //重置过滤条件
            filterGrid.SetValue(new FilterCondition());
            this.getView().setEnable(false, new String[]{FILTERGRIDAP});
        }
        this.getView().updateView(FILTERGRIDAP);
    }

    /**
     * 修改单据属期类型
     */
    private void srcBillPropertyChange() {
        // The stored condition belongs to the old bill's columns, so an empty condition is used.
        this.initFilterGrid(new FilterCondition());
        DynamicObject bill = (DynamicObject) this.getModel().getValue(SRCBILL);

        // 动态设置生成BOTP规则
        List<Map<String, Object>> date = this.getDate(bill);
        this.setComboEdit(date);
        // Existing rows may hold rule ids of the old bill that are no longer dropdown choices.
        this.clearBotpId();
    }

    /**
     * 保存前处理FilterOperator
     */
    protected void beforeSave() {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRIDAP);
        FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();

        // This JSON is what afterBindData turns back into a FilterCondition.
        String filterString = SerializationUtils.toJsonString(filterGridState.getFilterCondition());
        this.getModel().setValue(FILTER, filterString);
    }

    /**
     * 根据不同类型生成过滤row
     */
    protected void setFilterBySrcBillType(String number) {
        // A null number leaves the grid's columns as they were.
        if(number != null) {
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(number);
            MrpEntityTypeUtil helper = new MrpEntityTypeUtil();
            List<Map<String, Object>> cols = helper.getFilterColumns(mainEntityType);
            FilterGrid filterGrid = (FilterGrid) this.getView().getControl(FILTERGRIDAP);
            //设置内置元数据
            filterGrid.setEntityNumber(mainEntityType.getName());
            //设置自定义元数据
            filterGrid.setFilterColumns(cols);
            this.getView().updateView(FILTERGRIDAP);
        }

    }

    /**
     * 切换单据类型时，清空botp_id
     */
    private void clearBotpId(){
        // Sets botp to an empty string on rows 0 through the row count minus one; with no rows,
        // nothing changes.
        int entrySize = this.getModel().getEntryRowCount(EntryEntity);
        int i = 0;
        while (i < entrySize) {
            this.getModel().setValue(BOTP,"",i);
            i ++;
        }
    }

    /**
     * 获取生成规则
     */
    private List<Map<String, Object>> getDate(DynamicObject srcbill){
        List<Map<String, Object>> list = new ArrayList<>(2);
        // A null bill or a bill with no rules gives an empty list, which leaves the dropdown with
        // no items.
        List<ConvertRuleElement> loadRules = srcbill == null ? null
                : BOTPHelper.getRules(srcbill.getString("number"), MSPLAN_CONSISTENCY_RECORD);

        if (loadRules == null || loadRules.isEmpty()){
            return list;
        }
        for (ConvertRuleElement rule : loadRules) {
            Map<String, Object> map = new HashMap<>(2);
            String id = rule.getId();
            String name = rule.getName().getLocaleValue();
            map.put("id",id);
            map.put("name",name);
            list.add(map);
        }
        return list;
    }
    /**
     * 动态获取生成规则
     */
    private void setComboEdit(List<Map<String, Object>> dataList){

        ComboEdit combo = (ComboEdit) this.getView().getControl(BOTP);
        this.setComboValue(combo, this.setComboItems(dataList));
    }
    private void setComboValue(ComboEdit comboEdit, Map<String, LocaleString> value){
        List<ComboItem> comboItems = new ArrayList<>(value.size());
        for (Map.Entry<String, LocaleString> entry : value.entrySet()) {
            ComboItem item = new ComboItem();
            item.setValue(entry.getKey());
            item.setCaption(entry.getValue());
            comboItems.add(item);
        }
        comboEdit.setComboItems(comboItems);
    }
    /**
     * The map is a HashMap keyed by rule id, so a repeated id keeps only the last name, and the
     * dropdown order follows the map rather than the rule order.
     */
    private Map<String, LocaleString> setComboItems(List<Map<String, Object>> list){
        Map<String, LocaleString> comboItems = new HashMap<>();
        if(list != null){
            for (Map<String, Object> map : list){
                String id = (String) map.get("id");
                String fName = (String) map.get("name");
                comboItems.put(id, new LocaleString(fName));
            }
        }
        return  comboItems;
    }
}
