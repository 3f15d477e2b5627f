/*
 * Drives a batch-edit dialog in which the user picks an edit-field configuration and enters one
 * new value to apply to the bills passed in by the opener. Choosing a configuration in batchopera
 * shows the one input control named by its mapping and gives it the configuration's caption. That
 * input is remembered in the page cache under "currentField", so the next choice can hide and
 * clear it. The batchupdate operation reads that input's value and opens the modal msplan_batchupd
 * form with the bill map, entity number, configuration id and value, plus a progress plugin
 * resolved in initialize. When that form closes with data, the dialog returns "success" to its
 * parent and closes itself.
 */
package kd.mpscmm.msplan.formplugin.batchupd;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * 批量编辑基础扩展插件
 */
public class BatchUpdateBasePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static Log logger = LogFactory.getLog(BatchUpdateBasePlugin.class);

    /**
     * Used both as the custom-parameter key for the bill id to bill number map and as the action
     * id of the close callback checked in closedCallBack.
     */
    private static final String BATCHUPDFIELD = "batchupdfield";

    private static final String MSPLAN_BATCHUPD = "msplan_batchupd";

    /**
     * Custom-parameter key for the number of the entity whose bills are edited; it is read in
     * initialize, propertyChanged, afterDoOperation and beforeF7Select.
     */
    private static final String ENTITYNUMBER = "entitynumber";

    private static final String BATCHOPERA = "batchopera";

    private static final String NEWVALUE = "newvalue";


    /**
     * Class name of the progress plugin added to msplan_batchupd; it is set in initialize from the
     * entity number, so it is in place before batchupdate runs.
     */
    private String progressPluginClass;

    @Override
    public void initialize() {
        String pluginType = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
        // The same entity number later filters configurations in beforeF7Select and loads field
        // metadata in propertyChanged.
        progressPluginClass = BatchUpdateFactory.getProgressPlugin(pluginType);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 基础资料
        BasedataEdit handlersEdit = (BasedataEdit) this.getControl(BATCHOPERA);
        handlersEdit.addBeforeF7SelectListener(this);

        BasedataEdit updatevaluetracknumber = (BasedataEdit) this.getControl("updatevaluetracknumber");
        // Both lookups share beforeF7Select, which applies the enable filter to each of them and
        // the source filter only to batchopera.
        updatevaluetracknumber.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Every value input starts hidden; propertyChanged shows only the one named by the chosen
        // configuration's mapping.
        this.getView().setVisible(false, new String[]{"updatevaluecombo", "updatevaluemulcombo", "updatevaluecheckbox",
                "measureunit", "updatevalueqty", "updatevaluetext", "updatevaluetracknumber", "updatevaluelongdate",
                "updatevaluedecimal", "updatevaluedate", "prompt"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        IDataEntityProperty property = e.getProperty();
        if (StringUtils.equals(property.toString(), BATCHOPERA)) {
            // 清空上一个输入框数据
            String hide = this.getPageCache().get("currentField");
            // This is null on the first selection, when nothing has been shown yet. Setting the
            // old input to null keeps a value typed for one configuration from reaching
            // afterDoOperation under another. For example, switching from a configuration mapped
            // to updatevaluetext to one mapped to updatevaluedate hides and empties
            // updatevaluetext before updatevaluedate appears.
            if (hide != null) {
                this.getView().setVisible(false, new String[]{hide});
                this.getModel().setValue(hide, null);
            }

            // 当切换所选字段时 更改右侧显示字段名称及类型
            DynamicObject batchopera = (DynamicObject) model.getValue(BATCHOPERA);
            // Clearing the lookup leaves the previous input hidden and emptied. The return skips
            // the caption update and the cache write at the end, so currentField still names that
            // input.
            if(batchopera == null){
                // 防止切换时 变为null
                return;
            }
            String field = batchopera.getString("field");
            // "field" is the property key on the target entity, while "mapping" is the key of the
            // input control on this form.
            if("orderqty".equals(field)){
                //计划订单计划订单修改订单数量时，组件标准用量不会修改的tip提示
                QtyEdit control = (QtyEdit) this.getControl("updatevalueqty");
                Tips tips = new Tips();
                tips.setContent(ResManager.getLocaleString("计划订单“锁定订单物料”开启时，修改订单数量，订单物料分录组件标准用量不会同步修改。","BatchUpdateBasePlugin_1","mpscmm-msplan-formplugin"));
                tips.setType("text");
                control.addTips(tips);
            }else{
                // Any other field selection passes null to addTips in place of the order-quantity
                // message.
                QtyEdit control = (QtyEdit) this.getControl("updatevalueqty");
                control.addTips(null);
            }
            String mapping = batchopera.getString("mapping");
            String name = batchopera.getLocaleString("name").getLocaleValue();
            String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entitynumber);

            this.getView().setVisible(true,new String[]{mapping});
            // Each branch below sets this input's caption to the configuration's localized name,
            // so the shared input reads as the target field.
            Control control = this.getControl(mapping);
            // 改变字段名称
            if (control instanceof DecimalEdit) {
                DecimalEdit edit = (DecimalEdit) control;
                edit.setCaption(new LocaleString(name));
            } else if (control instanceof TextEdit) {
                TextEdit edit = (TextEdit) control;
                edit.setCaption(new LocaleString(name));
            } else if (control instanceof DateTimeEdit) {
                DateTimeEdit edit = (DateTimeEdit) control;
                edit.setCaption(new LocaleString(name));
            } else if (control instanceof DateEdit) {
                DateEdit edit = (DateEdit) control;
                edit.setCaption(new LocaleString(name));
            } else if (control instanceof MulComboEdit) {
                // MulComboEdit is tested before ComboEdit because setComboValue accepts it as a
                // ComboEdit. Both branches load their items from the target entity's combo
                // property named by field, so the choices match that field's stored values.
                MulComboEdit edit = (MulComboEdit) control;
                edit.setCaption(new LocaleString(name));
                // 先加载元数据信息的comboItems 整理后再对本控件的comboItems属性赋值
                ComboProp comboProp = (ComboProp) dataEntityType.getProperty(field);
                List<ValueMapItem> comboItems = comboProp.getComboItems();
                setComboValue(edit, comboItems);

            } else if (control instanceof ComboEdit) {
                ComboEdit edit = (ComboEdit) control;
                edit.setCaption(new LocaleString(name));
                // 先加载元数据信息的comboItems 整理后再对本控件的comboItems属性赋值
                ComboProp comboProp = (ComboProp) dataEntityType.getProperty(field);
                List<ValueMapItem> comboItems = comboProp.getComboItems();
                setComboValue(edit, comboItems);
            }else if (control instanceof QtyEdit) {
                QtyEdit edit = (QtyEdit) control;
                edit.setCaption(new LocaleString(name));
            }else if (control instanceof FieldEdit) {
                // Reached by field controls of any type not tested above.
                FieldEdit edit = (FieldEdit) control;
                edit.setCaption(new LocaleString(name));
            }

            // mapping 用于判断在清空数据时 那个数据要被隐藏
            this.getPageCache().put("currentField",mapping);
        }
    }


    /**
     * Rebuilds the control's dropdown from the entity's value map and drops items marked
     * invisible. Each kept item keeps its value and caption, so the visible flag it copies is
     * always true.
     */
    private void setComboValue(ComboEdit comboEdit, List<ValueMapItem> comboItems2){
        // 根据字段字典 转化为控件的comboItems
        List<ComboItem> comboItems = new ArrayList<>(comboItems2.size());
        for (ValueMapItem entry : comboItems2) {
            if(!entry.isItemVisible()){
                // 跳过不可见项
                continue;
            }
            // 与下拉框项一致的 ComboItem 对象可以用来设置下拉框项
            ComboItem item = new ComboItem();
            // 给下拉框项设置 字段类型编码
            item.setValue(entry.getValue());
            // 下拉框项的显示名称
            item.setCaption(entry.getName());
            // 设置项的可见性 true 控制项的可见性（true-可见，false-不可见）
            item.setItemVisible(entry.isItemVisible());
            comboItems.add(item);
        }
        comboEdit.setComboItems(comboItems);
    }

    /**
     * Callback procession after the form is closed
     *
     * @param closedCallBackEvent closed callback event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // Matches, ignoring case, the action id set by batchUpdFieldData; if the progress form
        // closes without return data, this dialog stays open.
        if (StringUtils.equalsIgnoreCase(BATCHUPDFIELD, key) && closedCallBackEvent.getReturnData() != null) {
            //返回父页面提示信息
            this.getView().returnDataToParent("success");
            this.getView().invokeOperation("close");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        logger.info("batch operation save start......");
        // Only batchupdate triggers the update; other operations produce just the log line above.
        if (operateKey.equals("batchupdate")) {

            // Bill ids mapped to bill numbers, handed in by the form that opened this dialog.
            Map<Long, String> idBillnoMap = (Map) this.getView().getFormShowParameter().getCustomParam(BATCHUPDFIELD);
            String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);

            DynamicObject batchopera = (DynamicObject) this.getModel().getValue(BATCHOPERA);
            if(batchopera == null){
                this.getView().showTipNotification(ResManager.loadKDString("请选择编辑字段。", "BatchUpdateBasePlugin_0", "mpscmm-msplan-formplugin", new Object[0]));
                return;
            }
            String modelField = batchopera.getString("mapping");
            // The new value is read from whichever input the configuration maps to, which is the
            // same one propertyChanged revealed.
            Object newValue = this.getModel().getValue(modelField);
            //执行更新操作
            this.batchUpdFieldData(idBillnoMap, entitynumber, batchopera, newValue);
        }
    }

    /**
     * run update operation
     */
    private void batchUpdFieldData(Map<Long, String> idBillnoMap, String entitynumber,
                                   DynamicObject batchopera, Object newValue){
        Map<String, Object> customParams = new HashMap<>();
        customParams.put(BATCHUPDFIELD, idBillnoMap);
        customParams.put(ENTITYNUMBER, entitynumber);
        // Only the configuration's id is passed, alongside the entity number and the bill map.
        customParams.put(BATCHOPERA, batchopera.getLong("id"));

        customParams.put(NEWVALUE, newValue);

        FormShowParameter showParameter = new FormShowParameter();

        showParameter.setFormId(MSPLAN_BATCHUPD);
        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //设置进度条插件
        showParameter.addCustPlugin(progressPluginClass);
        // This action id ties the closing of the progress form back to closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, BATCHUPDFIELD);
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        String entitynumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITYNUMBER);

        // The list's filter collection is changed in place, so the added filters apply to the F7
        // list about to open.
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // 获取查询方案的过滤参数
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        filters.add(qFilterEnable);
        // 编辑字段只显示当前单据的配置
        if (StringUtils.equals(BATCHOPERA,name)) {
            // Limits edit-field configurations to those whose source is the entity being edited;
            // the track number lookup gets only the enable filter.
            QFilter qFilter = new QFilter("source", "=", entitynumber);
            filters.add(qFilter);
        }
    }
}
