/*
 * Edits a parameter grid "entryentity" whose rows hold a type "ptype", a stored value "pvalue",
 * its display text "pvalue_txt" and an entity "pentity". The button on "pvalue_txt" is registered
 * in initialize, which click needs before it can fire. The button opens a parameter form prepared
 * by ScheduleUtils.setInitParameter from the current row. The "paramdefcallback" close callback
 * writes the chosen value back into the first selected row. Changing "ptype" clears all three
 * value fields, and emptying "pvalue_txt" clears "pvalue".
 */
package kd.mpscmm.msplan.formplugin.schedule;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msplan.schedule.utils.ScheduleUtils;

public class algoregisterPaFormPlugin extends AbstractFormPlugin {

	@Override
	public void initialize() {
		super.initialize();
		//给按钮添加点击事件
		TextEdit pv = getControl("pvalue_txt");
        pv.addButtonClickListener(this);
	}
	
	@Override
    public void click(EventObject evt) {
        // The dialog opens only for the "pvalue_txt" button and only while a grid row is selected,
        // because the callback needs that selection to know where to write.
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        if ("pvalue_txt".equals(key)) {
        	EntryGrid entryGrid = this.getView().getControl("entryentity");
        	int[] rowIdx= entryGrid.getSelectRows();
            if(rowIdx.length==0) {
            	return;
            }
            
        	pValueTxtClick();
        }
    }
	
	
	/**
     * 参数值按钮点击事件
     */
    private void pValueTxtClick() {
        // The dialog is seeded from the current row, while the callback writes to the first
        // selected row, so both are expected to be the same row.
        FormShowParameter parameter = new FormShowParameter();
        // 当前分录行
        int entryRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        // 类型
        String paramType = (String)this.getModel().getValue("ptype", entryRowIndex);
        // 值
        String value = (String)this.getModel().getValue("pvalue", entryRowIndex);
        // 实体
        DynamicObject pentity = (DynamicObject)this.getModel().getValue("pentity", entryRowIndex);
        // 初始化参数设置页面
        ScheduleUtils.setInitParameter(parameter, paramType, value, pentity, false);
        // 设置返回监听
        parameter.setCloseCallBack(new CloseCallBack(this, "paramdefcallback"));
        this.getView().showForm(parameter);
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // The returned map nests the parameter map under "returnData"; anything that is not a map
        // is ignored. For "basedata", "pvalue" gets the chosen id and "pentity" gets the
        // "bos_entityobject" record looked up by the returned "number". For every other type, both
        // "pvalue" and "pvalue_txt" get the plain "paramvalue" text.
        Object returnData = evt.getReturnData();
        // 参数定义保存
        if (StringUtils.equals(evt.getActionId(), "paramdefcallback") && returnData != null) {
        	EntryGrid entryGrid = this.getView().getControl("entryentity");
        	int[] rowIdx= entryGrid.getSelectRows();
            if(rowIdx.length==0) {
            	return;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> dataMap = (Map<String, Object>)returnData;
            // 取出参数
            Object returnDataMap = dataMap.get("returnData");
            if (returnDataMap instanceof Map<?, ?>) {
                @SuppressWarnings("unchecked")
                Map<String, Object> param = (Map<String, Object>)returnDataMap;
                // 类型
                String type = (String)param.get("type");
                // 参数值
                String paramValue = (String)param.get("paramvalue");
               
                // 特殊处理基础资料类型
                if ("basedata".equals(type)) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> basedatavalue = (Map<String, Object>)param.get("basedatavalue");
                    if (basedatavalue != null) {                    	
                    	getModel().setValue("pvalue", basedatavalue.get("id"), rowIdx[0]);
                        String formId  = (String)basedatavalue.get("number");   
                        getModel().setValue("pentity", BusinessDataServiceHelper.loadSingleFromCache(formId, "bos_entityobject"), rowIdx[0]);
                    }
                    getModel().setValue("pvalue_txt", paramValue,rowIdx[0]);
                }else {
                	getModel().setValue("pvalue_txt", paramValue,rowIdx[0]);
                	getModel().setValue("pvalue", paramValue,rowIdx[0]);
                }
            }
        }
    }
    
    @Override
	public void propertyChanged(PropertyChangedArgs event) {
		// Null events and changes without a property name are ignored. Each changed row is then
		// handled separately with the shared property name.
		if (event == null) {
			return;
		}
		super.propertyChanged(event);
		IDataEntityProperty dataEntityProperty = event.getProperty();
		String propertyName = dataEntityProperty == null ? null : dataEntityProperty.getName();
		if (StringUtils.isBlank(propertyName)) {
			return;
		}
		// 值修改事件列表
		ChangeData[] changeDatas = event.getChangeSet();
		for (ChangeData changeData : changeDatas)
			propertyChanged(changeData, propertyName);
	}
    
    private void propertyChanged(ChangeData changeData, String propertyName) {
        Object oldObject = changeData.getOldValue();
        Object newObject = changeData.getNewValue();
        changeData.getDataEntity();
    	// Skips changes whose old and new text differ only in case, so "Abc" becoming "abc" clears
    	// nothing. A change to or from null always proceeds.
    	if (oldObject != null && newObject != null && oldObject.toString().equalsIgnoreCase(newObject.toString())) {
            return;
        }
    	// 行
        int rowIndex = changeData.getRowIndex();
        if ("ptype".equals(propertyName)) {
            pTypeChange(rowIndex, newObject);
        }
        if ("pvalue_txt".equals(propertyName))
        {    
            String value = (String)newObject;
            // An emptied display text also clears the stored value, so no hidden value stays
            // behind.
            if (value == null || value.length() == 0 )
            {
                this.getModel().setValue("pvalue", null, rowIndex);
            }
        }
    }
    
    /**
     * Returns the first selected row index, or -1 when nothing is selected.
     */
    private int getSelectRows(String key)
    {
        EntryGrid grid = this.getView().getControl(key);
        int[] i = grid.getSelectRows();
        if (i.length > 0)
        {
            return i[0];
        }
        return -1;
    }
    
    private void pTypeChange(int rowIndex, Object newObject)
    {
        // The selection only decides whether to clear; the fields cleared are those of the row
        // that changed, not of the selected row.
        int i = getSelectRows("entryentity");
        if (i >= 0 )
        {
            //重置值
            getModel().setValue("pvalue_txt", null, rowIndex);
            getModel().setValue("pvalue", null, rowIndex);
            getModel().setValue("pentity", null, rowIndex);
        }
    }
}
