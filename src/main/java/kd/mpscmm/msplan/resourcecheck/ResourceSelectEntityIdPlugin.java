/*
 * A selection popup that lists field number and name pairs passed in under the custom parameter
 * "list". On OK it returns the first selected row's fieldnumber and fieldname to the parent view
 * and closes, or shows a tip and stays open if no row is selected.
 */
package kd.mpscmm.msplan.resourcecheck;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 计算条目选择字段输出界面插件
 * 
 *
 */
public class ResourceSelectEntityIdPlugin extends AbstractFormPlugin {
	private static final String BTNOK = "btnok";
	private static final String ENTRYENTITY = "entry";
	private static final String KEY_FIELDNUMBER = "fieldnumber";
    private static final String KEY_FIELDNAME = "fieldname";
	
	/**
	 * 获取事件
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTNOK);
	}
	/**
	 * 监听按钮点击事件
	 */
    @Override
	public void click(EventObject evt) {
        Control btn = (Control) evt.getSource();
        String key = btn.getKey();
        if (BTNOK.equals(key)) {
        	IFormView view = this.getView();
            FormShowParameter showParam = view.getFormShowParameter();
            //获取选择的列表
            EntryGrid entryGrid = (EntryGrid)view.getControl(ENTRYENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            // With no row selected, a tip is shown and the form stays open, so the parent gets no
            // data.
            if (selectRows.length == 0) {
            	view.showTipNotification(ResManager.loadKDString("请选择一行数据。", "ResourceSelectEntityIdPlugin_01", "mpscmm-msplan-formplugin"));
            	return;
            }
            IDataModel model = this.getModel();
            // The map sent back is the custom-params map, so it also carries the incoming entries
            // such as "list", with fieldnumber and fieldname added or overwritten.
            Map<String,Object> param = showParam.getCustomParams();
            // Only the first selected row is used, even when several are selected.
            param.put(KEY_FIELDNUMBER, model.getValue(KEY_FIELDNUMBER, selectRows[0]));
            param.put(KEY_FIELDNAME, model.getValue(KEY_FIELDNAME, selectRows[0]));
            //传参
            view.returnDataToParent(param);
            view.close();
        }

    }
	/**
	 * 接受外部传入参数并赋值给模型
	 * 
	 * @param e
	 */
    @Override
	public void afterCreateNewData(EventObject e) {
		
		//外部参数获取
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String,Object> param = parameter.getCustomParams();
		//获取模型
		IDataModel model = this.getModel();
		//数据赋值
		setData(model,param);
	}
    /**
     * 给模型赋值
     * @param model 实体模型
     * @param param 外部传入的参数
     */
	@SuppressWarnings("unchecked")
	private void setData(IDataModel model, Map<String,Object> param) {
		// The grid is cleared first so that row i written below lines up with entry i of the
		// incoming list.
		model.deleteEntryData(ENTRYENTITY);
		// Expects a list of maps keyed fieldnumber and fieldname; a missing or empty list leaves
		// the grid with no rows.
		List<Map<String,String>> mapList = (List<Map<String,String>>) param.get("list");
		if (mapList != null && !mapList.isEmpty()) {
			for( int i=0; i<mapList.size();i++) {
				//创建分录数据
				model.createNewEntryRow(ENTRYENTITY);
				Map<String,String> map = mapList.get(i);
				model.setValue(KEY_FIELDNUMBER, map.get(KEY_FIELDNUMBER), i);
	            model.setValue(KEY_FIELDNAME, map.get(KEY_FIELDNAME), i);
			}
		}
	}	

}
