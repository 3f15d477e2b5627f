/*
 * Restricts the field-type list by the current app id and parent form, and marks save and submit
 * operations with a list flag and the app id.
 */
package kd.mpscmm.msplan.formplugin;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * 字段字典列表界面插件，按应用及父页面过滤字段类型
 */
public class FieldTypeListPlugin extends AbstractListPlugin {
	
	@Override
	public void setFilter(SetFilterEvent e) {
		
		String appId = this.getView().getFormShowParameter().getAppId();
		QFilter fieldFilter = null;
		String pFromId = this.getView().getFormShowParameter().getParentFormId();
		// && binds before ||, so this means (app is mrp and parent is not mrp_res_scheme) or
		// parent is mrp_appparameter. With app mrp and parent mps_capability_assess, only
		// fieldtype "mps" shows; any other parent here allows "0" or "mrp".
		if("mrp".equals(appId) && !"mrp_res_scheme".equalsIgnoreCase(pFromId) || "mrp_appparameter".equals(pFromId)) {
			if("mps_capability_assess".equals(pFromId)) {
				fieldFilter = new QFilter("fieldtype", QCP.equals, "mps");
			}else {
				fieldFilter = new QFilter("fieldtype", QCP.equals, "0");
				fieldFilter = fieldFilter.or(new QFilter("fieldtype", QCP.equals, "mrp"));
				
			}
		}else if ("msmpmm".equals(appId) || "msplan".equals(appId) || "mrp_res_scheme".equalsIgnoreCase(pFromId)) {
			//如果appid是msmpmm或者msplan或parentFromId是mrp_res_scheme时，不过滤
			
		}else {
			// Any other app sees only its own type, for example app xyz gives fieldtype equal to
			// "xyz".
			fieldFilter = new QFilter("fieldtype", QCP.equals, appId);
		}
		
		// For pom, im and fmm the filter built above is not added.
		if("pom".equals(appId) || "im".equals(appId) || "fmm".equals(appId)){
			//如果appid是pom或者im或fmm,不过滤
		}else{
			e.getCustomQFilters().add(fieldFilter);	
		}
		
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate)args.getSource();
		String operateKey = operate.getOperateKey();
		// 保存或提交时传递列表来源标记及appId
		if ("save".equals(operateKey) || "submit".equals(operateKey)) {
			// Both values are set on the operation options, so they travel with the save or submit
			// request.
			operate.getOption().setVariableValue("operate_list", "list");
			operate.getOption().setVariableValue("appId", this.getView().getFormShowParameter().getAppId());
		}
	}



}
