/*
 * Backs a resource check result bill whose two summary lists drive two detail lists. Clicking a
 * row in either summary list reloads the matching detail list with a filter built from the
 * selected keys. After data loads, every list gets a filter derived from the result entity and its
 * resourcecheck reference, and the check range decides which result list starts empty. The page
 * cache remembers the last handled list and row, so clicking the same row again does not query
 * again. In direct-show mode (isdirshowresult true and checktype "B") the lists are not loaded;
 * the check's SQL output is shown in a grid and two tab pages are hidden.
 */
package kd.mpscmm.msplan.resourcecheck;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 资源审核结果表单界面插件类
 * 
 *
 */
public class ResourceCheckResultFormPlugin extends AbstractBillPlugIn implements ListRowClickListener{
	
	/**
	 * Page cache key holding "<list key>_<row index>" for the last summary row click that was
	 * handled.
	 */
	public static final String PC_LASTINDEX = "lastindex";
	
	//明细业务数据 单据列表控件
	public static final String PROP_DETIALBIZBILLLISTAP = "bizresultdetialbilllistap";
	//汇总业务单据数据 单据列表控件
	public static final String PROP_SUMBIZBILLLISTAP = "bizresultsumbilllistap";
	//资源审核结果明细 grid控件
	public static final String PROP_DETIALRESULTBILLLISTAP = "resultdetialistgridviewap";
	//资源审核结果汇总 单据列表控件
	public static final String PROP_SUMRESULTBILLLISTAP = "resultsumbilllistap";
	
	/**
	 * Intercepted in beforeDoOperation, which lists every business row for the check in the detail
	 * list.
	 */
	private static final String OP_SHOWALLBIZDATA = "showallbizdata";//按钮：业务数据全量查询
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		//添加事件监听
		BillList sumBizBillListAp = (BillList)this.getControl(PROP_SUMBIZBILLLISTAP);
		// Only the two summary lists get the row click listener; the detail lists are only ever
		// refreshed from code.
		sumBizBillListAp.addListRowClickListener(this);
		
		BillList sumResultBillListAp = (BillList)this.getControl(PROP_SUMRESULTBILLLISTAP);
		sumResultBillListAp.addListRowClickListener(this);
	}

	@Override
	public void listRowClick(ListRowClickEvent evt) {
		ListRowClickListener.super.listRowClick(evt);
		BillList billList = (BillList)evt.getSource();
		IPageCache pc = this.getPageCache();
		//如果是业务数据
		if (StringUtils.equals(PROP_SUMBIZBILLLISTAP, billList.getEntryKey())
				|| StringUtils.equals(PROP_SUMRESULTBILLLISTAP, billList.getEntryKey()) ) {
			// A negative index means no row and is skipped by the check below.
			int index = evt.getRow();
			String lastindex = "";
			if (StringUtils.isNotEmpty(pc.get(PC_LASTINDEX))) {
				lastindex = pc.get(PC_LASTINDEX);
			}
			// For example "bizresultsumbilllistap_3"; the list key keeps row 3 of one summary list
			// apart from row 3 of the other.
			String currentIndex = billList.getEntryKey() + "_" + index;
			if (index >= 0 && !currentIndex.equals(lastindex)) {
				// The business summary puts all selected keys into an "in" filter, while the
				// result summary uses only the first key, cast to Long.
				Object[] selectIds = billList.getSelectedRows().getPrimaryKeyValues();
				if (StringUtils.equals(PROP_SUMBIZBILLLISTAP, billList.getEntryKey())) {
					QFilter qfilter = new QFilter("id","in",selectIds);
					this.queryBillListData(qfilter, PROP_DETIALBIZBILLLISTAP);
				}else if (StringUtils.equals(PROP_SUMRESULTBILLLISTAP, billList.getEntryKey())) {
					
					this.queryBillListData(buildResultDetialQueryFilter((Long)selectIds[0]), PROP_DETIALRESULTBILLLISTAP);
				}
				// Stored only after the query, so a repeat click on the same row does nothing
				// until another row or list is clicked.
				pc.put(PC_LASTINDEX, currentIndex);
			}
		}
		
	}
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// In direct-show mode the lists stay untouched and afterBindData fills the SQL grid
		// instead.
		if (!this.checkIsDirShowResult()) {
			// A null filter becomes id = 0 in queryBillListData, so the detail list stays blank
			// until a summary row is clicked.
			this.queryBillListData(null, PROP_DETIALBIZBILLLISTAP);
			this.queryBillListData(buildBizQueryFilter(), PROP_SUMBIZBILLLISTAP);
			// Group check: the result summary lists rows with this header and the detail list
			// waits for a click; otherwise the summary is blanked and the detail list shows the
			// result record itself.
			if (isGroupCheck()) {
				this.queryBillListData(null, PROP_DETIALRESULTBILLLISTAP);
				this.queryBillListData(buildResultAllQueryFilter(), PROP_SUMRESULTBILLLISTAP);
			}else {
				this.queryBillListData(null, PROP_SUMRESULTBILLLISTAP);
				this.queryBillListData(buildResultDetialQueryFilter(null), PROP_DETIALRESULTBILLLISTAP);
			}
		}
	}
	
	/**
	 * 是否分组校验
	 * @return
	 */
	public boolean isGroupCheck() {
		DynamicObject resourceCheck = this.getResourceCheck();
		return "B".equals(resourceCheck.getString("checkrange"));
	}

	/**
	 * 构造资源审核结果查询条件
	 * @return
	 */
	public QFilter buildResultAllQueryFilter() {
		DynamicObject resultObj = this.getModel().getDataEntity();
		// Matches result rows whose headid is the key of the loaded result entity.
		return new QFilter("headid","=",resultObj.getPkValue());
	}

	/**
	 * 构造资源审核结果查询条件
	 * @param groupEntryId 分组明细
	 * @return
	 */
	public QFilter buildResultDetialQueryFilter(Long groupEntryId) {
		DynamicObject resultObj = this.getModel().getDataEntity(true);
		//获取资源审核工具的资源审核对象
		DynamicObject resourceCheck = resultObj.getDynamicObject("resourcecheck");
		//如果存在分组,则将分组明细作为查询用的资源审核工具
		if (groupEntryId != null && !groupEntryId.equals(0L)) {
			//循环分录明细,找出匹配分组Id,并获取对应的资源审核对象
			DynamicObjectCollection groupEntryColl = resultObj.getDynamicObjectCollection("sumentry");
			// If no sumentry row has a matching key, resourceCheck keeps the header's reference.
			for (DynamicObject groupEntry : groupEntryColl) {
				if (groupEntry.getPkValue().equals(groupEntryId)) {
					resourceCheck = groupEntry.getDynamicObject("detialitem");
					break;
				}
			}
			//获取审核资源的索引id
			Long resourceCheckId = resourceCheck.getLong("id");
			Long tagId = resultObj.getLong("tagid");
			// Example: tagid 5 and a group row whose detialitem has id 42 give tagid = 5 and
			// resourcecheck = 42.
			QFilter qfilter = new QFilter("tagid","=",tagId);
			qfilter.and(new QFilter("resourcecheck","=",resourceCheckId));
			return qfilter;
		}
		return new QFilter("id","=",resultObj.getPkValue());
	}

	/**
	 * 获取业务数据的查询条件
	 * @return
	 */
	public QFilter buildBizQueryFilter() {
		//获取当前
		DynamicObject resultObj = this.getModel().getDataEntity();
		//获取资源审核工具的资源审核对象
		DynamicObject resourceCheck = resultObj.getDynamicObject("resourcecheck");
		//获取审核对象的主实体（单据编码）
		String entityNumber =  (String)resourceCheck.getDynamicObject("mainentity").getPkValue();
		
		//获取审核资源的索引id
		QFilter qfilter = new QFilter("tagid","=",resultObj.getLong("tagid"));
		// Business rows must share the result's tagid, the primary key of the check's mainentity
		// (cast to String), and the check's own key as srcresourcecheck.
		qfilter.and(new QFilter("bizentity","=",entityNumber));
		qfilter.and(new QFilter("srcresourcecheck","=",resourceCheck.getPkValue()));
		return qfilter;
	}

	/**
	 * 根据过滤条件查询单据列表数据
	 * @param qFilter
	 * @param listApName
	 */
	public void queryBillListData(QFilter qFilter,String listApName) {
		BillList billList = (BillList) this.getControl(listApName);
		// Cached page rows for this page and list are cleared before the filter changes and the
		// list refreshes.
		PageRowCacheUtils.clearPageRowcache(this.getView().getPageId(), listApName);
		if (qFilter == null) {
			// A null filter becomes id = 0 on both the list filter and the filter parameter, so
			// null never lifts the filter.
			billList.setFilter(new QFilter("id","=",0L));
			qFilter = new QFilter("id","=",0L);
		} else {
			billList.setFilter(qFilter);
		}
		// The same filter goes into the FilterParameter too, so both settings match before
		// refreshData.
		FilterParameter filterParameter = new FilterParameter();
		filterParameter.setFilter(qFilter);
		billList.setFilterParameter(filterParameter);
		billList.refreshData();
		
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String key = ((AbstractOperate)e.getSource()).getOperateKey();
		// Unlike a row click, this lists the whole business filter rather than only the selected
		// summary rows.
		if (OP_SHOWALLBIZDATA.equals(key)) {
			//显示全部业务单据
			this.queryBillListData(buildBizQueryFilter(), PROP_DETIALBIZBILLLISTAP);
		}
	}
	
	private boolean checkIsDirShowResult() {
		DynamicObject resourceCheck = this.getResourceCheck();
		// Both conditions must hold; isdirshowresult alone does not switch to direct-show mode.
		return resourceCheck.getBoolean("isdirshowresult")
				&& "B".equals(resourceCheck.getString("checktype"));
	}
	
	private  DynamicObject getResourceCheck() {
		//获取当前
		DynamicObject resultObj = this.getModel().getDataEntity();
		//获取资源审核工具的资源审核对象
		return resultObj.getDynamicObject("resourcecheck");
	}
	
	private void querySqlResultData() {
		DynamicObject oldRsCheck = getResourceCheck();
		if (oldRsCheck != null) {
			SqlDirectShowGridPlugin showPlugin= new SqlDirectShowGridPlugin();
			// The check is loaded again by its key and entity type name, so execSql gets the
			// loaded object, not the reference held in the result entity.
			DynamicObject rsCheck = BusinessDataServiceHelper.loadSingleFromCache(oldRsCheck.getPkValue(),
					oldRsCheck.getDynamicObjectType().getName());
			showPlugin.execSql(this.getView(),"sqlexecentity", rsCheck);
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Shows the SQL output in the "sqlexecentity" grid, then hides the two tab pages that hold
		// the lists.
		if (checkIsDirShowResult()) {
			querySqlResultData();
			this.getView().setVisible(false, "tabpageap1", "tabpageap2");
		}
	}
}
