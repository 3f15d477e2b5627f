/*
 * Runs one synchronization for a data-version record. It reads the record's settings rows, loads
 * each row's entity metadata and saved filter, and sorts the types into bill and basedata sets.
 * Bill tasks run first on a single-thread pool, then basedata tasks on another; bill results can
 * add related basedata types to the second pass. Per-setting history rows and per-table row counts
 * are written into the new history entry, then the version is saved and its lock released. Updates
 * to the shared history and statistics maps are serialized by synchronizing on dataVer.
 */
package kd.mpscmm.msplan.mservice.service.datasync.func;

import com.alibaba.fastjson.JSON;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.WaitingRejectedHandler;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.service.datasync.MMCDataSyncService;
import kd.mpscmm.msplan.mservice.service.datasync.model.ICallableResult;
import kd.mpscmm.msplan.mservice.service.datasync.utils.DataSyncUtils;

/**
 * 同步执行器。
 */
public class DataSyncRunnable implements Runnable, Thread.UncaughtExceptionHandler {
	private static final Log logger = LogFactory.getLog(DataSyncRunnable.class);
	
	/**
	 * Entity types with these names get no task in execute, although in the cancel path they still
	 * get history rows.
	 */
	private static final Set<String> EXCLUDE_ENTITIES = newSet( //
			"bos_billmainentity"	// 基础信息设计器基础单据主实体
	);

	/**
	 * Filters per entity type; a type with an empty list is synced without a filter, which is how
	 * types added by mergeFilters are handled.
	 */
	private Map<MainEntityType, List<FilterCondition>> filters = new HashMap<>();
	/**
	 * Maps each parsed condition to its settings id and is passed to every task; an empty filter
	 * string yields a null key here.
	 */
	private Map<FilterCondition, Long> filterMap = new HashMap<>();
	/**
	 * Settings rows per entity type, used by initHisEntrys to create one history sub-row per
	 * setting.
	 */
	private final Map<MainEntityType, List<DynamicObject>> settingsMap = new HashMap<>();
	/**
	 * History sub-rows per entity type; initHisEntrys must fill this for a type before any update
	 * method runs for it, otherwise the lookup returns null.
	 */
	private final Map<MainEntityType, List<DynamicObject>> hisMap = new HashMap<>();
	private final Set<BillEntityType> bills = new HashSet<>();
	private final Set<BasedataEntityType> basedatas = new HashSet<>();
	/**
	 * One counter handed to every task of both passes, so all tasks share it.
	 */
	private final AtomicInteger offset = new AtomicInteger();
	private final DynamicObject dataVer;
	private final DynamicObject newHisEntry;
	/**
	 * Per-table statistics rows, reused across tasks so counts from several tasks for the same
	 * entity add up.
	 */
	private final Map<String/* entity code */, DynamicObject> dataStatsEntrys = new HashMap<>();
	/**
	 * Raw filter JSON per settings id, kept for the history rows.
	 */
	private final Map<Long, String> settingsFilters = new HashMap<>();
	/**
	 * Stays "S" unless a failure sets "F" or a cancellation sets "C"; the last of those calls
	 * decides the value.
	 */
	private String finalStatus = "S";
	
	public DataSyncRunnable(DynamicObject dataVer, DynamicObject newHisEntry) {
		this.dataVer = dataVer;
		this.newHisEntry = newHisEntry;
	}
	
	/**
	 * Builds the type groups, runs both passes, then sets the entry's status; the finally block
	 * saves and releases the lock even when an exception occurs.
	 */
	@Override
	public void run() {
		try {
			// extract datasync-settings and classify entity-type into bills and masterdata
			DynamicObjectCollection settingsList = dataVer.getDynamicObjectCollection("entryentity");
			for (DynamicObject settings: settingsList) {
				// Each entry row is replaced by its linked settings object; the rest of the loop
				// reads that object.
				settings = settings.getDynamicObject("settings");
				DynamicObject et = settings.getDynamicObject("entitytype");
				String etStr = et.getString("number");
				MainEntityType mainType;
				// A metadata lookup that throws or cannot be cloned skips this setting only, so it
				// gets no filter, group or history row.
				try {
					mainType = (MainEntityType) MetadataServiceHelper.getDataEntityType(etStr).clone();
				} catch (CloneNotSupportedException e) {
					logger.error(String.format("mmc-datasync, clone-not-supported, mt: %s", etStr), e);
					continue;
				} catch (Throwable e) {
					logger.error(String.format("mmc-datasync, unknown-entity-type: %s, class: %s", etStr, (String) null), e);
					continue;
				}
				
				// extract filter
				Long id = settings.getLong("id");
				// 这里取得filtervalue_tag的内容，而不是filtervalue
				String filterStr = BusinessDataServiceHelper.loadSingle(id, "msplan_ds_settings", "id, filtervalue_tag").getString("filtervalue_tag");
				// The filter comes from a fresh load of the settings by id, not from the row in
				// memory.
				settingsFilters.put(id, filterStr);
				FilterCondition f = parseFilter(mainType, filterStr);
				// An empty filter string gives a null condition, which is still added to the
				// type's list below.
				filterMap.put(f, id);

				// 按实体类型归并设定方案和过滤条件
				if (filters.get(mainType) != null) {
					// Several settings for one type share a list, and execute later splits them
					// into one task each.
					filters.get(mainType).add(f);
				} else {
					List<FilterCondition> list = new ArrayList<>();
					list.add(f);
					filters.put(mainType, list);
				}
				
				// put entity type into single parent
				if (mainType instanceof BasedataEntityType) {
					// A type that is neither basedata nor bill is only logged and joins no pass,
					// although its filters and settings stay recorded.
					BasedataEntityType bt = (BasedataEntityType) mainType;
					basedatas.add(bt);
				} else if (mainType instanceof BillEntityType) {
					BillEntityType bt = (BillEntityType) mainType;
					bills.add(bt);
				} else {
					logger.warn(String.format("mmc-datasync, unknown-entity-type: %s, class: %s", etStr, mainType.getClass()));
				}
				
				// map entity type to datasync-settings entry
				List<DynamicObject> list = settingsMap.get(mainType);
				// Passing the new list back through the assignment lets a single add serve both
				// the new-list and existing-list cases.
				if (list == null) {
					settingsMap.put(mainType, list = new ArrayList<>());
				}
				list.add(settings);
			}

			// call for bill-entity synchronizer
			Long versionId = (Long) dataVer.getLong("id");
			// Bills run first so that mergeFilters can add related basedata types before the
			// basedata pass; the bill task does not receive the statistics map.
			execute(versionId, bills, "bill",
					(type, ver, filters, offset, creates, param) -> new BillEntitySyncCallable(type, ver, filters, offset, param),
					result -> this.mergeFilters(result.getRelations()));
			// call for basedata-entity synchronizer
			execute(versionId, basedatas, "metadata",
					(type, ver, filters, offset, creates, param) -> new BasedataEntitySyncCallable(type, ver, filters, offset, creates, param),
					result -> {});
			// update datasync-version again to indicate sync-task is done
			newHisEntry.set("syncstatus", finalStatus);
			// Only a run with no failure or cancellation becomes active, and then one previously
			// active history row is demoted to "B".
			if ("S".equals(this.finalStatus)) {
				newHisEntry.set("activestatus", "A");

				// 寻找active entry并设置为inactive
				DynamicObjectCollection hisEntrys = dataVer.getDynamicObjectCollection("hisentity");
				// The scan starts at the second row and stops at the first active row, so at most
				// one row is demoted.
				for (int i = 1; i < hisEntrys.size(); i++) {
					DynamicObject e = hisEntrys.get(i);
					String status = e.getString("activestatus");
					if ("A".equals(status)) {
						e.set("activestatus", "B");
						break;
					}
				}
			} else {
				newHisEntry.set("activestatus", "B");
			}
		} catch (Throwable e) {
			// update datasync-version for exceptions again to indicate sync-task is done
			newHisEntry.set("syncstatus", "F");
			newHisEntry.set("activestatus", "B");
			String msgTag = "msg: " + e.getMessage();
			// The message is cut to 254 characters; a 300-character message keeps its first 254,
			// and the full stack trace goes to synclog_tag.
			if (msgTag.length() > 255) {
				msgTag = msgTag.substring(0, 255 - 1);
			}
			newHisEntry.set("synclog", msgTag);
			newHisEntry.set("synclog_tag", DataSyncUtils.getStackTrace(e));
		} finally {
			// update datasync-version finally to indicate sync-task is really done
			newHisEntry.set("finishdatetime", System.currentTimeMillis());
			// The whole version record is written, including the history entry and its sub-rows
			// changed during the run.
			BusinessDataWriter.save(dataVer.getDataEntityType(), new Object[] {dataVer});

			// Called from finally so the version lock is freed on success, failure or cancellation
			// alike.
			MMCDataSyncService.releasLock(dataVer.getLong("id"));
		}
	}

	/**
	 * This instance is given to the thread factory of each pool created in execute.
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		logger.error("mmc-datasync, uncaught-error, thread: " + t.getName(), e);
	}

	/**
	 * Runs one pass over a set of types: it submits tasks, waits for them, then turns each future
	 * into a history update through the resolver.
	 */
	private <P extends MainEntityType, V extends ICallableResult> void execute(Long versionId, Set<P> metas,
			String typeWord, TaskCreator<P, V> creator, TaskResolver<V> resolver) {
		// If the version no longer exists, no task runs and every type's history rows are created
		// and marked cancelled, which sets finalStatus to "C".
		if (!MMCDataSyncService.exist(versionId)) {
			for (P bt : metas) {
				// 初始化同步子历史记录
				initHisEntrys(newHisEntry, bt);
				// 取消同步子历史记录
				this.updateCancelHisEntry(newHisEntry, bt);
			}
			return;
		}

		// call for synchronizer
		String poolName = String.format("MMC-%s-DataSync-Executor-%s", typeWord, dataVer.getString("number"));
		// A single worker means the pass's tasks run one after another, in submission order.
		int poolSize = 1;
		int maxSize = 1;
		// The queue size comes from a system property and defaults to 100000.
		ExecutorService executor = ThreadLifeCycleManager
				.wrapExecutorService(//
						new ThreadPoolExecutor(//
								poolSize,
								maxSize,
								0L,
								TimeUnit.MILLISECONDS,
								new LinkedBlockingQueue<>(Integer.getInteger("threadpool.fix.maxqueue.size", 100000)),
								new ContextAwareableThreadFactory(poolName, this),
								new WaitingRejectedHandler()
						)
				);
		Map<P, List<Future<V>>> futures = new HashMap<>(metas.size());
		// create tasks for synchronizer
		for (P bt : metas) {
			// Excluded types get no history rows and no future, so the result loop never sees
			// them.
			if (EXCLUDE_ENTITIES.contains(bt.getName())) {
				continue;
			}
			// 初始化同步子历史记录
			initHisEntrys(newHisEntry, bt);

			List<FilterCondition> tmp = filters.get(bt);
			// With zero or one filter, one task gets the whole array, which is empty for zero.
			// With two or more, each filter gets its own task, so three settings for one type give
			// three tasks.
			if (CollectionUtils.isEmpty(tmp) || tmp.size() == 1) {
				Future<V> result = executor.submit(creator.createTask(bt, newHisEntry,
						tmp == null ? new FilterCondition[0] : tmp.toArray(new FilterCondition[0]), offset,
						dataStatsEntrys, filterMap));
				List<Future<V>> futures1 = futures.computeIfAbsent(bt, k -> new ArrayList<>(1));
				futures1.add(result);
			} else {
				for (int i = 0; i < tmp.size(); i++) {
					FilterCondition filter = tmp.get(i);
					Future<V> result = executor.submit(creator.createTask(bt, newHisEntry,
							new FilterCondition[] { filter }, offset, dataStatsEntrys, filterMap));
					List<Future<V>> futures1 = futures.computeIfAbsent(bt, k -> new ArrayList<>(1));
					futures1.add(result);
				}
			}
		}
		/** 线程池使用完后一定要调用shutdown方法或shutdownNow方法 **/
		executor.shutdown();
		// 等待任务结束，同步版本被移除时中止任务
		int seconds = 0;
		try {
			// Polls every 5 seconds, warns every 60, and stops running tasks with shutdownNow once
			// the version record has disappeared; the loop ends only when the pool terminates.
			while (!executor.awaitTermination(5L, TimeUnit.SECONDS)) {
				seconds += 5;
				if (seconds % 60 == 0) {
					logger.warn(String.format("mmc-datasync, %s executor not finished after %s seconds", typeWord, seconds));
				}
				if (!MMCDataSyncService.exist(versionId)) {
					executor.shutdownNow();
				}
			}
		} catch (InterruptedException e) {
			// The interrupt flag is restored after stopping the pool so callers can still see it.
			executor.shutdownNow();
			Thread.currentThread().interrupt();
		}
		
		// resolve results of calls of synchronizer
		for (Map.Entry<P, List<Future<V>>> entry : futures.entrySet()) {
			P bt = entry.getKey();
			for (Future<V> future : entry.getValue()) {
				// Several futures for one type all update the same history rows, so those rows
				// show the outcome of the last future handled.
				if (future.isDone()) {
					// 任务完成
					V result = null;
					Throwable e = null;
					try {
						result = future.get();
						// A null result makes this call throw, and that exception is then handled
						// as the task's failure.
						e = result.getError();
					} catch (Throwable ex) {
						e = ex;
					}
					if (e != null) {
						// 任务执行时抛出异常
						this.updateFailHisEntry(newHisEntry, bt, result, e);
					} else {
						// 任务执行正常完成
						resolver.resolveTask(result);
						// 更新完成的历史记录
						this.updateSuccessHisEntry(newHisEntry, bt, result);
					}
					continue;
				}
				if (future.isCancelled()) {
					// 任务被取消
					this.updateCancelHisEntry(newHisEntry, bt);
					continue;
				}
			}
		}
	}

	/**
	 * For each setting of the type, adds a history sub-row to the new entry with its source,
	 * filter and column list, and records it in hisMap.
	 */
	private void initHisEntrys(DynamicObject newHisEntry, MainEntityType bt) {
		synchronized (this.dataVer) {
			List<DynamicObject> settingList = settingsMap.get(bt);
			// Types with no settings, such as those added by mergeFilters, get an empty list so
			// later status updates have nothing to change.
			if (settingList == null) {
				hisMap.put(bt, new ArrayList<>());
				return;
			}

			DynamicObjectCollection hisentitys = dataVer.getDynamicObjectCollection("hisentity");
			// Finds the latest earlier history row by start time, skipping the new entry itself
			// and rows whose status is "D"; it supplies the data source when a setting is not
			// synced from fresh data.
			DynamicObject maxObject = hisentitys.stream().filter(h -> !Objects.equals(h.getPkValue(), this.newHisEntry.getPkValue())
					&& !Objects.equals(h.get("activestatus"), "D")).max((t1, t2) -> {
						return t1.getDate("startdatetime").compareTo(t2.getDate("startdatetime"));
					}).orElse(null);
					DynamicObjectCollection settingsList = dataVer.getDynamicObjectCollection("entryentity");
					// Collectors.toMap throws IllegalStateException if the same settings object
					// appears twice in the entry rows.
					Map<Object, Object> setSyncMap = settingsList.stream().collect(Collectors.toMap(t -> t.getDynamicObject("settings").getPkValue(), t -> t.get("issync")));
					DynamicObjectCollection subs = newHisEntry.getDynamicObjectCollection("subentryentity");
					for (DynamicObject settings : settingList) {
						DynamicObject logEntry = (DynamicObject) subs.getDynamicObjectType().createInstance();
						// A new entry loaded from the database, or a setting flagged issync, is
						// labelled as latest data; otherwise the source is the earlier row's
						// number, or is left unset if there is no earlier row.
						if (Objects.equals(newHisEntry.get("isfromdb"), Boolean.TRUE) || Objects.equals(setSyncMap.get(settings.getPkValue()), Boolean.TRUE)) {
							logEntry.set("datasource", ResManager.loadKDString("最新数据", "DataSyncRunnable_01", "mpscmm-msplan-mservice"));
						} else if (Objects.nonNull(maxObject)) {
							// 数据来源
							logEntry.set("datasource", maxObject.get("sycnno"));
						}
						// 方案
						logEntry.set("hissettings", settings);
						// 状态
						logEntry.set("hisstatus", "A");
						// 开始时刻
						logEntry.set("hisstarttime", new Timestamp(System.currentTimeMillis()));
						// 实体
						logEntry.set("hismainentity", settings.getDynamicObject("entitytype"));
						// 过滤条件
						String filterStr = settingsFilters.get(((Long) settings.getLong("id")));
						// Short fields hold at most 254 characters, and the matching _tag field
						// keeps the full text.
						logEntry.set("hisfilter", filterStr == null ? null : filterStr.substring(0, Math.min(filterStr.length(), 254)));
						logEntry.set("hisfilter_tag", filterStr);
						// 列设置
						DynamicObjectCollection fields = settings.getDynamicObjectCollection("entryentity");
						List<String> list = new ArrayList<>();
						for (DynamicObject row : fields) {
							String key = row.getString("field");
							list.add(key);
						}
						// Columns are stored as a JSON array of the setting's field keys.
						String allTags = JSON.toJSONString(list);
						logEntry.set("hiscols", allTags.substring(0, Math.min(254, allTags.length())));
						logEntry.set("hiscols_tag", allTags);
						subs.add(logEntry);

						// 映射到对象
						List<DynamicObject> entrys = hisMap.get(bt);
						if (entrys == null) {
							hisMap.put(bt, entrys = new ArrayList<>());
						}
						entrys.add(logEntry);
					}
		}
	}

	/**
	 * Marks all of the type's history rows as succeeded, then adds the task's row counts.
	 */
	private void updateSuccessHisEntry(DynamicObject newHisEntry, MainEntityType bt, ICallableResult result) {
		synchronized (this.dataVer) {
			List<DynamicObject> entrys = hisMap.get(bt);
			for (DynamicObject logEntry : entrys) {
				// 完成时刻
				logEntry.set("hisfinishtime", new Timestamp(System.currentTimeMillis()));
				// 结果
				logEntry.set("hisstatus", "S");
			}

			// 更新"数据统计":数据实体,数据百分比... datastats
			this.updateTableRecords(result);
		}
	}

	/** datastats */
	private void updateTableRecords(ICallableResult result) {
		// Statistics rows are keyed by entity code, and counts add up across calls. If two tasks
		// report 120 and 30 rows for the same table, datacount ends at 150, and a table with no
		// reported count adds 0.
		if (result == null) {
			return;
		}
		// 拿出数据对象
		Map<String, String> tables = result.getTableNames();
		if (tables == null ) {
			return;
		}
		Map<String, Integer> rowCounts = result.getRowCounts();
		// 更新同步记录的datastats
		DynamicObjectCollection subs = newHisEntry.getDynamicObjectCollection("tblsubentryentity");
		// 遍历
		for (Map.Entry<String, String> entry : tables.entrySet()) {
			String key = entry.getKey();
			DynamicObject logEntry = dataStatsEntrys.get(key);
			if (logEntry == null) {
				dataStatsEntrys.put(key, logEntry = (DynamicObject) subs.getDynamicObjectType().createInstance());
				subs.add(logEntry);
			}
			// 实体
			logEntry.set("syncentity", key);
			// 数据表
			String newTableName = entry.getValue();
			logEntry.set("tablename", newTableName);
			// 数据量
			int last = logEntry.getInt("datacount");
			Integer rc = rowCounts == null || !rowCounts.containsKey(newTableName) ? 0 : rowCounts.get(newTableName);
			logEntry.set("datacount", last + rc);
		}
	}

	/**
	 * Marks the whole run and all of the type's rows as failed, and stores the error on the
	 * statistics row keyed by the type's name.
	 */
	private void updateFailHisEntry(DynamicObject newHisEntry, MainEntityType bt, ICallableResult result, Throwable e) {
		synchronized (this.dataVer) {
			this.finalStatus = "F";
			List<DynamicObject> entrys = hisMap.get(bt);
			for (DynamicObject logEntry : entrys) {
				// 完成时刻
				logEntry.set("hisfinishtime", new Timestamp(System.currentTimeMillis()));
				// 结果
				logEntry.set("hisstatus", "F");
			}

			// 说明
			DynamicObjectCollection subs = newHisEntry.getDynamicObjectCollection("tblsubentryentity");
			String key = bt.getName();
			DynamicObject logEntry = dataStatsEntrys.get(key);
			if (logEntry == null) {
				dataStatsEntrys.put(key, logEntry = (DynamicObject) subs.getDynamicObjectType().createInstance());
				subs.add(logEntry);
			}
			// 实体
			logEntry.set("syncentity", key.equals(bt.getName()) ? key : bt.getName() + "." + key);
			// The same 254-character cut as in run; the full stack trace goes to logdetail_tag.
			String msgTag = "msg: " + e.getMessage();
			if (msgTag.length() > 255) {
				msgTag = msgTag.substring(0, 255 - 1);
			}
			logEntry.set("logdetail", msgTag);
			logEntry.set("logdetail_tag", DataSyncUtils.getStackTrace(e));

			// 更新"数据统计":数据实体,数据百分比... datastats
			this.updateTableRecords(result);
		}
	}
	
	/**
	 * Sets the run to cancelled and marks the type's rows "C"; it needs hisMap already filled for
	 * the type.
	 */
	private void updateCancelHisEntry(DynamicObject newHisEntry, MainEntityType bt) {
		synchronized (this.dataVer) {
			this.finalStatus = "C";
			List<DynamicObject> entrys = hisMap.get(bt);
			for (DynamicObject logEntry : entrys) {
				// 完成时刻
				logEntry.set("hisfinishtime", new Timestamp(System.currentTimeMillis()));
				// 结果
				logEntry.set("hisstatus", "C");
			}
		}
	}

	/**
	 * For each basedata type that a bill task reports with at least one related value, adds it
	 * with no filter to the basedata pass, unless a type of the same name is already present. The
	 * related values themselves are not used.
	 */
	private void mergeFilters(Map<BasedataEntityType, Set<Object>> relations) {
		for (Map.Entry<BasedataEntityType, Set<Object>> entry : relations.entrySet()) {
			final BasedataEntityType key = entry.getKey();
			final Set<Object> val = entry.getValue();
			if (val == null || val.isEmpty()) {
				continue;
			}
			List<FilterCondition> list = filters.get(key);
			if (list == null && filters.keySet().stream().noneMatch(t -> Objects.equals(t.getName(), key.getName()))) {
				list = new ArrayList<>();
				filters.put(key, list);
				basedatas.add(key);
			}
		}
	}
	
	/**
	 * Returns null for an empty string; otherwise deserializes the stored JSON into a condition.
	 */
	private FilterCondition parseFilter(MainEntityType mainType, String filterContent) {
		if (StringUtils.isEmpty(filterContent)) {return null;}

		FilterCondition builder = SerializationUtils.fromJsonString(filterContent, FilterCondition.class);
		return builder;
	}
	
	/**
	 * Turns a condition into a query filter for the given entity type, with time and user services
	 * set so the builder can resolve conditions that use them.
	 */
	public static QFilter parse2QFilter(MainEntityType mainType, FilterCondition condition) {
		FilterBuilder fb = new FilterBuilder(mainType, condition);
		TimeService timeService = new TimeService();
		fb.setTimeService(timeService);
		UserService userService = new UserService();
		fb.setUserService(userService);
		fb.buildFilter(false);
		return fb.getQFilter();
	}
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static Set<String> newSet(String... args) {
		return new HashSet<>(Arrays.asList(args));
	}
	
	/**
	 * Lets each pass build its own task type from the same arguments; the lambdas in run adapt it
	 * to the two task constructors.
	 */
	@FunctionalInterface
	private static interface TaskCreator<P extends MainEntityType, T extends ICallableResult> {
		
		Callable<T> createTask(P bt, DynamicObject ver, FilterCondition[] filter, AtomicInteger offset,
				Map<String, DynamicObject> dataStatsEntrys, Map filterMap);
	}
}
