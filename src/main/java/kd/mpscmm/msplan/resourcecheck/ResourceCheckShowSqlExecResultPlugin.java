/*
 * After binding, reads a Base64-serialized resource check from the "resourceCheck" custom
 * parameter, runs its SQL through SqlDirectShowGridPlugin and fills the "entryentity" grid with
 * the columns and rows.
 */
package kd.mpscmm.msplan.resourcecheck;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.portal.util.SerializationUtils;

public class ResourceCheckShowSqlExecResultPlugin  extends AbstractFormPlugin{
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String,Object> param = parameter.getCustomParams();
		// Without the parameter the grid is left as designed and no SQL runs.
		if (param.get("resourceCheck") != null) {
			DynamicObject resourceCheck = (DynamicObject) SerializationUtils.deSerializeFromBase64(param.get("resourceCheck").toString());
			SqlDirectShowGridPlugin showPlugin= new SqlDirectShowGridPlugin();
			showPlugin.execSql(this.getView(),"entryentity", resourceCheck);
		}
	}

}
