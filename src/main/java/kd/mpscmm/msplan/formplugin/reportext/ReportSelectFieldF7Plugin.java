/*
 * Drives a field-selection dialog. On creation it fills the "entry" grid from the "list" custom
 * parameter, one row per map. On OK it puts the first selected row's field number, field name and
 * base-data primary key into the custom-params map and returns that map to the parent form. It
 * then closes the dialog.
 */
package kd.mpscmm.msplan.formplugin.reportext;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ReportSelectFieldF7Plugin extends AbstractFormPlugin {

	// 按钮
	private static final String BTNOK = "btnok";

	// 界面标识
	private static final String ENTRYENTITY = "entry";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTNOK);
	}

	@Override
	public void click(EventObject evt) {
		Control btn = (Control) evt.getSource();
		String key = btn.getKey();

		if (BTNOK.equals(key)) {
			// 获取窗体参数
			IFormView view = this.getView();
			FormShowParameter showParam = view.getFormShowParameter();

			// Only the first selected row is returned. With no selection a tip is shown and the
			// dialog stays open.
			EntryGrid entryGrid = view.getControl(ENTRYENTITY);
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows.length == 0) {
				view.showTipNotification(ResManager.loadKDString("请选择一行数据。", "ReportSelectFieldF7Plugin_01", 
						"mpscmm-msplan-formplugin", new Object[0]));
				return;
			}

			// 设置返回值
			IDataModel model = getModel();

			// The map returned to the parent is the one obtained from the show parameter's custom
			// params, with these three keys put into it.
			Map<String, Object> param = showParam.getCustomParams();
			param.put("fieldnumber", model.getValue("fieldnumber", selectRows[0]));
			param.put("fieldname", model.getValue("fieldname", selectRows[0]));
			
			DynamicObject fileBaseData=(DynamicObject) model.getValue("fieldbasedata", selectRows[0]);
			// An empty base-data cell is returned as an empty string. Otherwise the primary key is
			// cast to String.
			param.put("fieldbasedata", fileBaseData==null?"":(String)fileBaseData.getPkValue());
			view.returnDataToParent(param);
			view.close();
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> param = parameter.getCustomParams();

		IDataModel model = getModel();
		setData(model, param);
	}

	private void setData(IDataModel model, Map<String, Object> param) {
		// Existing rows are removed first, so the row index used below matches the list index.
		model.deleteEntryData(ENTRYENTITY);

		@SuppressWarnings("unchecked")
		List<Map<String, String>> mapList = (List<Map<String, String>>) param.get("list");
		if (mapList == null || mapList.isEmpty()) {
			return;
		}

		// Each createNewEntryRow call adds the row that setValue then fills at index i.
		for (int i = 0; i < mapList.size(); i++) {
			model.createNewEntryRow(ENTRYENTITY);

			Map<String, String> map = mapList.get(i);
			model.setValue("fieldnumber", map.get("fieldnumber"), i);
			model.setValue("fieldname", map.get("fieldname"), i);
			model.setValue("fieldtype", map.get("fieldtype"), i);
			// fieldbasedata is set only when the incoming map carries it, which leaves the cell
			// empty for fields without base data.
			if(map.get("fieldbasedata")!=null) {
				model.setValue("fieldbasedata", map.get("fieldbasedata"), i);	
			}
		}
	}

}
