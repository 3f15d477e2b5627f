/*
 * Keeps a plan program edit form consistent. The "must input" flags of several controls follow
 * switches on the form, and changing the purchase quota switch clears both quota selections. Two
 * text fields each get a quota scheme picked from a list. registerListener hooks the two text
 * edits, and beforeClick opens the list with a callback keyed by the field. closedCallBack reads
 * the chosen row's key, and setValue looks up number and name to fill both the display text and
 * the id field. beforeBindData rebuilds the display text from stored ids and reapplies the
 * required flags on load.
 */
package kd.mpscmm.msplan.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 编辑：需求计划方案事件处理
 */
public class PlanProgramFormPlugin extends AbstractFormPlugin {

	/**
	 * 数据改变事件
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		// 启用自动安排采购申请
		if ("ispurquota".equals(propertyName)) {
			// Ids go to 0 and text to empty, which beforeBindData reads as "nothing selected" and
			// skips.
			getModel().setValue("outquotaschemeid", 0L);
			getModel().setValue("outquotascheme", "");
			getModel().setValue("outsourcequotaid", 0L);
			getModel().setValue("outsourcequota", "");
		} else if ("isautoauditplanbill".equals(propertyName)) {
			setAuditOrderTypeMustInput();
		} else if ("isautodropplanbill".equals(propertyName)) {
			setDropOrderTypeMustInput();
		} else if ("appmode".equals(propertyName)) {
			// A new appmode forces computemode to "B" and drops any chosen priority model;
			// prioritymodel is then required only while appmode is "B".
			getModel().setValue("computemode", "B");
			getModel().setValue("prioritymodel", null);
			BasedataEdit bde = (BasedataEdit) getControl("prioritymodel");
			bde.setMustInput("B".equals(getModel().getValue("appmode")));
		} else if ("advtype".equals(propertyName)) {
			((DecimalEdit)getControl("advdays")).setMustInput("B".equals(getModel().getValue("advtype")));;
		}
	}

	/**
	 * 事件组件绑定数据
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Only the id is relied on: the "number-name" text is rebuilt from it on every bind, so a
		// renamed scheme shows its current name.
		Long outquotaschemeid = (Long) getModel().getValue("outquotaschemeid");
		if (outquotaschemeid != 0) {
			setValue("outquotascheme", "outquotaschemeid", outquotaschemeid);
		}

		Long outsourcequotaid = (Long) getModel().getValue("outsourcequotaid");
		if (outsourcequotaid != 0) {
			setValue("outsourcequota", "outsourcequotaid", outsourcequotaid);
		}
		// 启用自动计划单审核
		setAuditOrderTypeMustInput();
		// 自动下达计划单
		setDropOrderTypeMustInput();
		
		// If ignoreadvdays is set, advtype is optional; otherwise an empty advtype is defaulted to
		// "A" directly on the data entity and becomes required.
		Boolean isDisable = (Boolean)getModel().getDataEntity().getBoolean("ignoreadvdays");
        if (isDisable != null&&isDisable.booleanValue()) {
        	((ComboEdit)getControl("advtype")).setMustInput(false);
        }
        else {
			String advtype = getModel().getDataEntity().getString("advtype");
			if(StringUtils.isEmpty(advtype)) getModel().getDataEntity().set("advtype", "A");
			((ComboEdit)getControl("advtype")).setMustInput(true);
        }		
	}

	@Override
	public void registerListener(EventObject e) {
		TextEdit edit = this.getControl("outquotascheme");
		edit.addClickListener(this);

		TextEdit edit1 = this.getControl("outsourcequota");
		edit1.addClickListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}

	public void beforeClick(BeforeClickEvent evt) {
		Control source = (Control) evt.getSource();
		String fieldKey = source.getKey();
		// Both fields open the same list and differ only in the action id that comes back to
		// closedCallBack.
		if ("outquotascheme".equals(fieldKey)) {
			showListForm("outquotascheme");
		} else if ("outsourcequota".equals(fieldKey)) {
			showListForm("outsourcequota");
		}
	}

	/**
	 * 显示采购配额/委外配额
	 * 
	 */
	private void showListForm(String actionId) {

		// The list shows msbd_quotascheme, the same entity setValue later queries by id.
		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("msbd_quotascheme", false, 0);

		// The action id is the field key, so closedCallBack knows which text/id pair to fill.
		listShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));

		List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
		// Only enabled schemes are offered.
		filters.add(new QFilter("enable", "=", "1"));

		this.getView().showForm(listShowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {

		if ("outquotascheme".equals(e.getActionId())) { // 采购配额设置
			if (e.getReturnData() != null && e.getReturnData() instanceof ListSelectedRowCollection) {
				ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
				// Only the first selected row is used; null or non-row return data leaves both
				// fields unchanged.
				Long primaryKeyValue = (Long) col.get(0).getPrimaryKeyValue();
				this.setValue("outquotascheme", "outquotaschemeid", primaryKeyValue);
			}
		} else if ("outsourcequota".equals(e.getActionId())) { // 委外配额设置
			if (e.getReturnData() != null && e.getReturnData() instanceof ListSelectedRowCollection) {
				ListSelectedRowCollection col = (ListSelectedRowCollection) e.getReturnData();
				Long primaryKeyValue = (Long) col.get(0).getPrimaryKeyValue();
				this.setValue("outsourcequota", "outsourcequotaid", primaryKeyValue);
			}
		}
	}

	/**
	 * Example: id 5 with number "Q01" and name "Main" sets the text to "Q01-Main" and the id field
	 * to 5; if no row has that id, nothing is changed.
	 */
	private void setValue(String filed, String filedId, Object primaryKeyValue) {

		QFilter qFilter = new QFilter("id", "=", primaryKeyValue);
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("msbd_quotascheme", "number,name", qFilter.toArray());

		if (dynamicObject == null) {
			return;
		}

		getModel().setValue(filed, dynamicObject.getString("number") + "-" + dynamicObject.getString("name"));
		getModel().setValue(filedId, primaryKeyValue);
	}
	
	
	/**
	 * 设置自动审核单据单据类型必录
	 */
	private void setAuditOrderTypeMustInput(){
		// Called on bind and on every checkbox change, so auditordertype is required exactly while
		// automatic audit is on.
		boolean isAutoAuditPlanBill = (boolean) getModel().getValue("isautoauditplanbill");
		ComboEdit auditOrderTypeCtrl = (ComboEdit) this.getControl("auditordertype");
		auditOrderTypeCtrl.setMustInput(isAutoAuditPlanBill);
	}
	
	/**
	 * 设置自动下达单据单据类型必录
	 */
	private void setDropOrderTypeMustInput(){
		// Same pattern as the audit flag: dropordertype is required exactly while automatic drop
		// is on.
		boolean isAutoDropPlanBill = (boolean) getModel().getValue("isautodropplanbill");
		ComboEdit dropOrderTypeCtrl = (ComboEdit) this.getControl("dropordertype");
		dropOrderTypeCtrl.setMustInput(isAutoDropPlanBill);
	}


}
