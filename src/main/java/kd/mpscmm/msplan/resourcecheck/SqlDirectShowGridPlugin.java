/*
 * A plain helper, not a form plugin, that runs a resource check's SQL through
 * SqlResourceCheckExecService and draws the result in a grid control of the given view. execSql
 * keeps the view and grid key in fields, checks the result map keys "result" and "msg", then reads
 * "columnList" and "dataList". It first sends the client a createGridColumns call with a hidden rk
 * column, a seq column and one column per SQL column, then sets the grid's data in one page-free
 * payload. Dots in column names become "·" in both steps. The static showSQLResultGrid opens a
 * modal form carrying the check serialized to Base64.
 */
package kd.mpscmm.msplan.resourcecheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.sql.formplugin.Column;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.msplan.mservice.service.resourcecheck.exec.SqlResourceCheckExecService;

public class SqlDirectShowGridPlugin {
	
	/**
	 * Set at the start of each execSql call and read by createGrid and setGridData, so one
	 * instance serves one call at a time.
	 */
	private IFormView VIEW ;
	private String TABLE_KEY_ENTRYENTITY;

	private static final String FSEQ_NAME = "fseq"; // 序号字段名称R
	private static final String DATAINDEX = "dataIndex";
	private static final String HEADER = "header";
	/**
	 * Reported to the client as the page size, though all rows are sent together with isSplitPage
	 * false.
	 */
	private static final int PAGE_ROW = 100; // 每页行数

	private static final String APPPARAM = "mpscmm-msplan-formplugin";
	
	/**
	 * 执行SqlExec
	 * 
	 * @param view
	 * @param entityEntry
	 * @param resourceCheck
	 */
	public void execSql(IFormView view, String entityEntry, DynamicObject resourceCheck) {
		this.VIEW = view;
		this.TABLE_KEY_ENTRYENTITY = entityEntry;
		try {
			SqlResourceCheckExecService service = new SqlResourceCheckExecService();
			Map<String, Object> execResultMap = service.exec(resourceCheck, null); // 审核对象
			// Only an explicit result of false counts as failure: msg is shown as a tip and no
			// grid is drawn; a missing result key goes on.
			if (isError(execResultMap)) {
				// 获取测试结果
				VIEW.showTipNotification(getErrorMsg(execResultMap));
				return;
			}
			// A null or empty result map ends quietly with no tip.
			if (execResultMap == null || execResultMap.isEmpty()) {
				return;
			}
			
			@SuppressWarnings("unchecked")
			List<Column> columnList = (ArrayList<Column>) execResultMap.get("columnList");
			@SuppressWarnings("unchecked")
			List<List<Object>> rs = (ArrayList<List<Object>>) execResultMap.get("dataList");
			// Without columns nothing is drawn, even if rows came back.
			if (columnList == null || columnList.isEmpty()) {
				return;
			}
			// 生成grid 信息
			createGrid(this.getCoulumnList(columnList), TABLE_KEY_ENTRYENTITY);
			// With columns but a null row list, the columns are created and no data is sent.
			if (rs != null) {
				// 设置数据到grid
				setGridData(getCoulumnList(columnList), rs, TABLE_KEY_ENTRYENTITY);
			}
		}catch (Exception ex) {
			// Any exception, including a failed cast of the result map entries, ends in a tip with
			// the stack trace message.
			VIEW.showTipNotification(String.format(
					ResManager.loadKDString("SQL执行发生错误：%1$s", "SqlDirectShowGridPlugin_01", APPPARAM), ExceptionUtils.getExceptionStackTraceMessage(ex)));
		}
	}
	
	@SuppressWarnings("static-method")
    private boolean isError(Map<String, Object> execResultMap) {
		// Example: {"result": false, "msg": "x"} is an error, while {"result": true} or a map
		// without "result" is not.
		return execResultMap != null && execResultMap.get("result") != null && !(Boolean) execResultMap.get("result");
	}
	
	@SuppressWarnings("static-method")
    private String getErrorMsg(Map<String, Object> execResultMap) {
		return execResultMap == null ? "" : execResultMap.get("msg") == null ? "" : (String) execResultMap.get("msg");
	}
	
	private List<String> getCoulumnList(List<Column> columnList){
		List<String> returnList = null;
		if (columnList != null) {
			returnList = new ArrayList<String>(10);
			for (Column column : columnList) {
				// Example: "t.name" becomes "t·name"; names without a dot pass unchanged.
				if (column.getName().indexOf(".") != -1) {
					returnList.add(column.getName()
							.replace(".", "·"));
				}else {
					returnList.add(column.getName());
				}
			}
		}
		// A null list gives null; execSql checks for null and empty before calling.
		return returnList;
	}
	

	/**
	 * 创建grid
	 * 
	 * @param colNames
	 * @param gridKey
	 */
	@SuppressWarnings("hiding")
	private void createGrid(final List<String> colNames, final String gridKey) {
		// Asks the client to run createGridColumns on the grid, passing rk as the row key field,
		// fseq as the sequence field and the built columns.
		Map<String, Object> meta = new HashMap<>();
		meta.put("key", gridKey);
		meta.put("methodname", "createGridColumns");
		Map<String, Object> args = new HashMap<>();
		args.put("rk", "rk");
		args.put("seq", FSEQ_NAME);
		args.put("columns", createColumns(colNames));
		meta.put("args", new Map[] { args });
		IClientViewProxy clientViewProxy = this.VIEW.getService(IClientViewProxy.class);
		clientViewProxy.addAction("InvokeControlMethod", meta);
	}

	/**
	 * 构造初始table column结构数据
	 * @param colNames
	 * @return
	 */
	public List<Map<String, Object>> createColumns(final List<String> colNames) {
		Map<String, Integer> dataIndex = new LinkedHashMap<String, Integer>(16);
		List<Map<String, Object>> cols = new ArrayList<Map<String, Object>>(10);
		cols.add(genRKColumn());
		cols.add(genSeqColumn());
		// Columns come in order rk, seq, then one per SQL column. For names [a, b, a] the data
		// keys are a, b and a_2, while each header keeps the name as given.
		for (int i = 0; i < colNames.size(); ++i) {
			// 列名重复时追加序号，保证dataIndex唯一
			String dataIndex_key = colNames.get(i);
			String view_key = colNames.get(i);
			if (dataIndex.containsKey(dataIndex_key)) {
				dataIndex_key = dataIndex_key + "_" + i;
			}
			dataIndex.put(dataIndex_key, i + 2);
			cols.add(createColumn(dataIndex_key, view_key));
		}
		return cols;
	}
	
	/**
	 * 生成rk字段
	 * 
	 * @return
	 */
	public static Map<String, Object> genRKColumn() {
		Map<String, Object> map = new HashMap<String, Object>(16);
		map.put(DATAINDEX, "rk");
		map.put(HEADER, new LocaleString("rk"));
		// The row key column is sent hidden.
		map.put("visible", Boolean.FALSE);
		map.put("width", "50");
		return map;
	}
	
	/**
	 * @param view_key 字段名 ；dataIndex_key 字段别名
	 * @return
	 */
	public Map<String, Object> createColumn(String dataIndex_key,String view_key) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("visible", true);
		map.put(DATAINDEX, dataIndex_key);
		map.put(HEADER, new LocaleString(view_key));
		return map;
	}
	
	/**
	 * 创建序号列
	 * @return
	 */
	public static Map<String, Object> genSeqColumn() {
		Map<String, Object> map = new HashMap<String, Object>(16);
		map.put(DATAINDEX, FSEQ_NAME);
		map.put(HEADER, new LocaleString(ResManager.loadKDString("序号", "SqlDirectShowGridPlugin_02", APPPARAM)));
		// The sequence column is a number field fixed in place when the grid pages columns.
		map.put("isColPageFixed",true);
		map.put("type", "numberfield");
		map.put("width", 100);
		return map;
	}
	
	/**
	 * Maps each data key to its position in a row list: rk 0, fseq 1, and SQL columns from 2. For
	 * [a, b, a] that gives a 2, b 3 and a_2 4, matching the keys made in createColumns.
	 */
	private Map<String, Integer> getDataIndex(final List<String> colNames) {
		Map<String, Integer> dataIndex = new LinkedHashMap<String, Integer>(16);
		dataIndex.put("rk", 0);
		dataIndex.put(FSEQ_NAME, 1);
		for (int i = 0; i < colNames.size(); ++i) {
			String key = colNames.get(i);
			if (dataIndex.containsKey(key)) {
				key = key + "_" + i;
			}
			dataIndex.put(key, i + 2);
		}
		return dataIndex;
	}
	
	/**
	 * 设置grid 数据
	 * 
	 * @param colNames
	 * @param rs
	 * @param gridKey
	 */
	private void setGridData(List<String> colNames, List<List<Object>> rs, String gridKey) {
		// All rows go to the client in one "data" property, together with paging fields that state
		// page 1 of pagecount.
		Map<String, Object> data = new HashMap<>();
		data.put("dataindex", getDataIndex(colNames));
		data.put("rows", rs);
		data.put("datacount", rs.size());
		data.put("isSelectedAll", Boolean.FALSE);
		data.put("isSplitPage", Boolean.FALSE);
		data.put("pagerows", PAGE_ROW);
		data.put("pageindex", 1);
		// Example: 250 rows at 100 per page give 3 pages.
		int pageCount = this.getPageCount(PAGE_ROW, rs.size());
		data.put("pagecount", pageCount);
		data.put("realPageCount", pageCount);
		// Set to the page size, not the number of rows returned.
		data.put("rowcount", PAGE_ROW);
		
		IClientViewProxy clientViewProxy = this.VIEW.getService(IClientViewProxy.class);
		clientViewProxy.setEntryProperty(this.TABLE_KEY_ENTRYENTITY, "data", data);
	}

	/**
	 * 获取页数
	 * 
	 * @param pageRow 页行数
	 * @param total 总行数
	 * @return 页数
	 */
	@SuppressWarnings("static-method")
	private int getPageCount(int pageRow, int total) {
		int pageCount = 0;

		// Rounds up: 250 / 100 = 2, with remainder 50 making it 3; 200 gives 2 and 0 gives 0.
		pageCount = total / pageRow;

		if (total % pageRow > 0) {
			pageCount++;
		}

		// 小于0都归零处理
		if (pageCount < 0) {
			pageCount = 0;
		}
		return pageCount;
	}
	
	/**
	 * 弹出sql运行结果
	 * @param plugin
	 * @param view
	 * @param resourceCheck
	 */
	public static void showSQLResultGrid(IFormPlugin plugin, IFormView view,
			DynamicObject resourceCheck) {
		// Also used as the close callback's action id, so the calling plugin can tell this form's
		// close from others.
		String showEntity = "msplan_rc_showsqlresult";
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(showEntity);
		// The whole check is passed to the popup as a Base64 string under "resourceCheck".
		showParameter.getCustomParams().put("resourceCheck",SerializationUtils.serializeToBase64(resourceCheck));
		showParameter.setCloseCallBack(new CloseCallBack(plugin, showEntity));
		// Opened modal at 960 by 680.
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss css = new StyleCss();
		css.setHeight("680");
		css.setWidth("960");
		showParameter.getOpenStyle().setInlineStyleCss(css);
		view.showForm(showParameter);
	}
	
}
