/*
 * Runs a saved composite execution plan as a background task. The plan is looked up by the
 * "number" parameter and locked with a data mutex, and its run state is reset. Its rule entries
 * are then run in ascending run-sequence groups. Each rule dispatches a service call and then
 * polls the log record that the call reports until the record reaches a configured error or finish
 * status. After each poll, progress and raw or display status are written to the matching plan
 * entry and the whole plan is saved. The header moves to runstatus A at start, then to C or B when
 * the run ends.
 */
package kd.mpscmm.msplan.formplugin.schedule;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.MutexFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.msplan.exception.MRPBizException;
import kd.mpscmm.msplan.schedule.model.ExecuteRuleModel;
import kd.mpscmm.msplan.schedule.model.SchedulePlanEntityModel;
import kd.mpscmm.msplan.schedule.utils.ScheduleUtils;

/**
 * <p>
 * <b>描述</b> 综合执行方案后台执行.<br>
 */
public class SchedulePlanExecuteTask extends AbstractTask {
	private Log log = LogFactory.getLog(SchedulePlanExecuteTask.class);

	/**
	 * Entity key of the plan, used for the lookup, the load, the mutex and each save.
	 */
	private static final String ENTITY = "msplan_scheduleplan";

	// 同一个综合执行方案只能有一个实例在运行
	private static final String MRP_MUTEX_GROUP_ID = "mpscmm.msplan";
	// 异常信息字段
	private static final String EXP = "exp";
	/**
	 * Operation key passed to both mutex require and release, so the two calls must keep using the
	 * same key.
	 */
	private static final String MRP_MUTEX_OPERATION_KEY = "edit";
	// 运行状态
	private static final String H_RUNSTATUS = "runstatus";

	/**
	 * Being synchronized, concurrent calls on one task instance run one at a time, while the data
	 * mutex below keeps separate instances off the same plan.
	 */
	@Override
	public synchronized void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
		DynamicObject obj = checkRunable(params);
		log.info(String.format("\u7efc\u5408\u6267\u884c\u65b9\u6848\u8ba1\u5212\u8c03\u5ea6[%s]\u5f00\u59cb\u6267\u884c", obj.getString("number")));
		if (obj == null) {
			return;
		}
		// The lock is keyed by plan id. When it is refused, an MRPBizException carrying the plan
		// number is thrown before initRunMsg runs, so another run's header state is left
		// untouched.
		boolean flag = MutexFactory.createDataMutex().require(obj.getString("id"), MRP_MUTEX_GROUP_ID, ENTITY,
				MRP_MUTEX_OPERATION_KEY, true);
		if (!flag) {
			ErrorCode FAILED_REQUEST_MUTEX = new ErrorCode("FAILED_REQUEST_MUTEX", ResManager
					.loadKDString("\u8be5\u7efc\u5408\u6267\u884c\u65b9\u6848\u201c%s\u201d\u5b58\u5728\u6b63\u5728\u8fd0\u884c\u7684\u8ba1\u5212\uff0c\u8bf7\u7b49\u5f85\u8fd0\u7b97\u7ed3\u675f\u6216\u7ec8\u6b62\u8fd0\u7b97\u540e\u518d\u8fdb\u884c\u8ba1\u7b97\u3002",
							"SchedulePlanExecuteTask_1",
							"mpscmm-msplan-formplugin", new Object[0]));
			throw new MRPBizException(FAILED_REQUEST_MUTEX, new Object[] { obj.getString("number") });
		}
		log.info(String.format("\u8ba1\u5212\u8c03\u5ea6[%s]\u540e\u53f0\u6267\u884c", obj.getString("number")));
		// The running state is saved before any rule is called, so the plan shows runstatus A
		// while its rules execute.
		initRunMsg(obj);
		// Rules run under a not-supported transaction handle, so the saves made while polling are
		// not held in one surrounding transaction.
		try (TXHandle handle = TX.notSupported()) {
			innerExecute(obj, params);
			// send catches its own failures and records them on the entry, so the header reaches C
			// even when a rule failed. Only an exception escaping innerExecute leads to B.
			obj.set(H_RUNSTATUS, "C");
			obj.set(EXP, "");
			obj.set("endtime", new Date());
			obj.get("starttime");
			SaveServiceHelper.update(obj);
		} catch (Exception e) {
			log.warn(String.format("\u7efc\u5408\u6267\u884c\u65b9\u6848\u8ba1\u5212\u8c03\u5ea6[%s]\u540e\u53f0\u6267\u884c,\u5f02\u5e38:%s", obj.getString("number"), e));
			ExceptionUtils.getExceptionStackTraceMessage(e);
			// A KDException whose error code is TASK_STOPED_BY_USER marks this task stopped. A
			// null error code is compared as an empty code and never matches.
			if (e instanceof KDException
					&& 
					"TASK_STOPED_BY_USER".equals(((KDException) e).getErrorCode() == null ? ""
							: ((KDException) e).getErrorCode().getCode())) {
				this.stop();
			}
			
			// The stored error text is capped at 200 characters. For example, a 350-character
			// message keeps its first 200. A null message falls back to the exception's toString,
			// capped the same way.
			obj.set(H_RUNSTATUS, "B");
			if (e != null) {
				if (e.getMessage() != null)
					if (e.getMessage().length() > 200) {
						obj.set(EXP, e.getMessage().substring(0, 200));
					} else {
						obj.set(EXP, e.getMessage());
					}
				else if (e.toString().length() > 200) {
					obj.set(EXP, e.toString().substring(0, 200));
				} else {
					obj.set(EXP, e.toString());
				}
			}
			obj.set("endtime", new Date());

			SaveServiceHelper.update(obj);
			log.warn(e);
		} finally {
			// The lock is released whether the rules succeeded or threw. The group id is not
			// passed here.
			MutexFactory.createDataMutex().release(obj.getString("id"), ENTITY, MRP_MUTEX_OPERATION_KEY);
		}
	}

	private void innerExecute(DynamicObject obj, Map<String, Object> params) {
		// The plan's tree entries become models, which are grouped by run sequence and sorted by
		// key into a LinkedHashMap. For example, entries a, b and c with sequences 2, 1 and 2 give
		// {1:[b], 2:[a, c]}, which run as b, then a and c.
		final DynamicObjectCollection dynCollection = obj.getDynamicObjectCollection("treeentryentity");
		// 初始化SchedulePlanEntityModel
		final List<SchedulePlanEntityModel> schedulePlanEntityModels = ScheduleUtils
				.initSchedulePlanEntityModel(dynCollection);
		
		// 运行顺序分组
		final Map<Integer, List<SchedulePlanEntityModel>> groupedSchedulePlans = schedulePlanEntityModels.stream()
				// 按运行顺序分组 Collectors.groupingBy
				.collect(Collectors.groupingBy(SchedulePlanEntityModel::getRunseq))
				// 转流,Map.Entry
				.entrySet().stream()
				// 按key排序 Map.Entry.comparingByKey()
				.sorted(Map.Entry.comparingByKey()).collect(
				// 用LinkedHashMap保持排序后的顺序
						Collectors.toMap(Entry::getKey, Entry::getValue, (oldVal, newVal) -> oldVal, LinkedHashMap::new));

		// AtomicBoolean is used only as a mutable flag that the loop can read and set.
		AtomicBoolean stopFlag = new AtomicBoolean(false);

		// Groups run in ascending run-sequence order, and each rule in a group runs one after
		// another. A failed rule without the ignore-error flag lets the rest of its group finish,
		// and only then skips every later group. A stopped task calls no further rule.
		for (Entry<Integer, List<SchedulePlanEntityModel>> groupEntry : groupedSchedulePlans.entrySet()) {
			if (stopFlag.get()) {
				break;
			}
			final List<SchedulePlanEntityModel> sequences = groupEntry.getValue();
			for (SchedulePlanEntityModel schedulePlanEntityModel : sequences) {
				if (this.isStop()) {
					break;
				}
				boolean shouldStop = send(obj, schedulePlanEntityModel);
				// send returns true on success, so here a false result means the rule failed.
				if (!schedulePlanEntityModel.getIsignoreerror() && !shouldStop) {
					stopFlag.set(true);
				}
			}
		}

	}

	/**
	 * Maps one-letter codes to parameter classes: A to Boolean, B to String, C to BigDecimal, D to
	 * Long, E to Date. Any other text is loaded as a fully qualified class name. For example,
	 * ["B", "E", "java.lang.Integer"] gives [String, Date, Integer]. A name that cannot be loaded
	 * leaves null in its slot, and convertParamValues then passes that value through as text.
	 */
	private Class<?>[] convertParamTypes(List<String> typeNames) {
		return typeNames.stream().map(typeName -> {
			switch (typeName) {
			case "A":
				return Boolean.class;
			case "B":
				return String.class;
			case "C":
				return BigDecimal.class;
			case "D":
				return Long.class;
			case "E":
				return Date.class;
			default:
				try {
					return Class.forName(typeName);
				} catch (ClassNotFoundException e) {
					log.warn("");
					return null;
				}
			}
		}).toArray(Class[]::new);
	}

	/**
	 * 参数值类型转换
	 * 
	 * @param rawValues 原始参数值列表
	 * @param paramTypes 参数类型列表
	 * @return 转换后的参数值数组
	 */
	private Object[] convertParamValues(List<Object> rawValues, Class<?>[] paramTypes) {
		// Both lists come from the same loop in send, so index i of values and types describe the
		// same parameter.
		Object[] args = new Object[rawValues.size()];
		for (int i = 0; i < rawValues.size(); i++) {
			// A null raw value stays null; an empty or null value becomes null, false, 0L, the text
			// itself or null depending on the target type.
			String value = rawValues.get(i) == null ? null : rawValues.get(i).toString();
			Class<?> targetType = paramTypes[i];
//按 Boolean,String,Long,BigDecimal,Date 转换,其余类型保留原值
			if (targetType == BigDecimal.class) {
				if (value == null || value.length() == 0) {
					args[i] = null;
				} else {
					// Non-numeric text throws NumberFormatException. convertParamValues runs
					// before send's try block, so that exception ends the whole run through
					// execute's catch.
					args[i] = new BigDecimal(value);
				}
			} else if (targetType == Boolean.class) {
				if (value == null || value.length() == 0) {
					args[i] = false;
				} else {
					// parseBoolean gives true only for "true", ignoring case. Any other text gives
					// false.
					args[i] = Boolean.parseBoolean(value);
				}
			} else if (targetType == Long.class) {
				if (value == null || value.length() == 0) {
					args[i] = 0L;
				} else {
					// Text that is not a whole number, such as "1.5", throws
					// NumberFormatException, with the same reach as the BigDecimal case.
					args[i] = Long.parseLong(value);
				}

			} else if (targetType == String.class) {
				if (value == null || value.length() == 0) {
					args[i] = value;
				} else {
					args[i] = value;
				}

			} else if (targetType == Date.class) {
				if (value == null || value.length() == 0) {
					args[i] = null;
				} else {
					// The text must contain both date and time in this pattern. A value with only
					// a date fails to parse, is logged, and leaves its slot null.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try {
						args[i] = sdf.parse(value);
					} catch (ParseException e) {
						log.info("SchedulePlanExecuteTask date is error:" + value);
					}
				}

			} else {
				// Types other than the five listed receive the value's text form, not the original
				// object.
				args[i] = value;// 默认保留原值
			}
		}
		return args;
	}

	/**
	 * 单个执行事件 调用服务 并轮询日志
	 * 
	 * @param scheduleplan
	 *            控制主对象
	 * @param schedulePlanEntityModel
	 *            执行规则分录
	 * @return 是否执行成功
	 */
	private Boolean send(DynamicObject scheduleplan, SchedulePlanEntityModel schedulePlanEntityModel) {
		final Object workerLock = new Object(); // 轮询等待用
		final Date starttime = new Date(); // 开始时间
		boolean success = true;

		// With no parameters, object stays null and the service is called with null arguments.
		Object[] object = null;
		ExecuteRuleModel executeRuleModel = schedulePlanEntityModel.getExecuteRuleModel();
		List<Map<String, Object>> parameters = executeRuleModel.getParameters();
		if (parameters != null && parameters.size() > 0) {
			final List<String> typeNames = new ArrayList<>(parameters.size());
			final List<Object> rawValues = new ArrayList<>(parameters.size());
			for (Map<String, Object> map : parameters) {
				// Entries without a pruletype are skipped for both lists, which keeps types and
				// values aligned.
				if (map.get("pruletype") != null) {
					typeNames.add((String) map.get("pruletype"));
					rawValues.add(map.get("pvalue"));
				}
			}
			object = convertParamValues(rawValues, convertParamTypes(typeNames));

			// iscb: 第一个参数保留,其余参数合并为一个列表作为第二个参数
			if ("iscb".equals(executeRuleModel.getAppid()) && object.length > 1) {
				// For appid iscb, the first value is kept and the rest are packed into one list.
				// For example, [x, y, z] becomes [x, [y, z]].
				Object[] newObject = new Object[2];
				List<Object> newList = new ArrayList<>(parameters.size());
				newObject[0] = object[0];
				for (int i = 1; i < object.length; i++) {
					newList.add(object[i]);
				}
				newObject[1] = newList;
				object = newObject;
			}
		}

		try {
			// 调用服务
			String cloud = executeRuleModel.getCloud().toLowerCase();
			Object result;
			// Algotype "5" replaces the lowercased cloud with the rule's src and calls
			// invokeService. Every other algotype calls invokeBizService, with the cloud forced to
			// "isc" for appid iscb.
			if ("5".equals(executeRuleModel.getAlgotype())) {
				cloud = executeRuleModel.getSrc();

				log.info("invokeBizService cloud:" + cloud + ",Appid:" + executeRuleModel.getAppid() + ",Triggerevent:"
						+ executeRuleModel.getTriggerevent() + ",getMethod:" + executeRuleModel.getMethod());
				result = DispatchServiceHelper.invokeService(cloud, executeRuleModel.getAppid(),
						executeRuleModel.getTriggerevent(), executeRuleModel.getMethod(), object);
			} else {
				log.info("invokeBizService cloud:" + cloud + ",Appid:" + executeRuleModel.getAppid() + ",Triggerevent:"
						+ executeRuleModel.getTriggerevent() + ",getMethod:" + executeRuleModel.getMethod());
				if ("iscb".equals(executeRuleModel.getAppid())) {
					cloud = "isc";
				}
				result = DispatchServiceHelper.invokeBizService(cloud, executeRuleModel.getAppid(),
						executeRuleModel.getTriggerevent(), executeRuleModel.getMethod(), object);
			}

			Object logId;
			int entryIndex = 0;
			// An iscb call returns the log id itself. Any other call must return a Map holding
			// logId and an optional entryIndex, which defaults to 0. A non-Map result throws
			// ClassCastException, which the catch below records as a failure.
			if ("iscb".equals(executeRuleModel.getAppid())) {
				logId = result;// iscb 直接返回logId
			} else {
				final Map<String, Object> resultmap = (Map<String, Object>) result;
				logId = resultmap.get("logId");
				Object index = resultmap.get("entryIndex");
				if (index != null) {
					entryIndex = (int) index;
				}
			}
			// A null log id writes an error text to the entry, but success stays true.
			if (logId != null) {
				boolean flag = true;
				DynamicObject logObj = null;
				// Polls every 15 seconds with nothing to notify workerLock, so each turn is a
				// plain timed sleep. The loop ends when the task is stopped, the log record is gone
				// or its status falls into the error or finish lists; any other status keeps polling.
				while (flag && !this.isStop()) {
					synchronized (workerLock) {
						workerLock.wait(15000L);
					}
					if (!QueryServiceHelper.exists(executeRuleModel.getLogentity(), logId)) {
						flag = false;
						success = false;
						updateScheduleplan(scheduleplan, schedulePlanEntityModel, null,
								ResManager.loadKDString("\u65e5\u5fd7\u751f\u6210\u5931\u8d25\u3002", "SchedulePlanExecuteTask_7",
										"mpscmm-msplan-formplugin", new Object[0]),
								starttime, new Date(), null);
						continue;
					}
					logObj = BusinessDataServiceHelper.loadSingle(logId, executeRuleModel.getLogentity());
					// Both status lists are comma-separated strings. For example, "C,D" gives {C,
					// D}.
					Set<String> errorstatus = new HashSet<>(
							Arrays.asList(executeRuleModel.getErrorstatus().split(",")));
					Set<String> finishstatus = new HashSet<>(
							Arrays.asList(executeRuleModel.getFinishstatus().split(",")));
					String status = schedulePlanEntityModel.getExecuteRuleModel().getLogstatus();
					String logStatus = null;
					// 如果status 包含小圆点 则为分录上的状态字段
					if (status.indexOf(46) > -1) {
						String entry = status.substring(0, status.indexOf(46));
						DynamicObject dyn = logObj.getDynamicObjectCollection(entry).get(entryIndex);
						if (dyn != null)
							logStatus = dyn.getString(status.substring(status.indexOf(46) + 1));
					} else {
						logStatus = logObj.getString(status);
					}
					Date endtime = null;
					// A status that is in neither list keeps the loop polling with a null end
					// time, which is written to the entry on every save.
					if (errorstatus.contains(logStatus)) {
						flag = false;
						success = false;
						endtime = new Date();
					} else if (finishstatus.contains(logStatus)) {
						flag = false;
						endtime = new Date();
					}
					// 更新执行方案
					updateScheduleplan(scheduleplan, schedulePlanEntityModel, logObj, null, starttime, endtime,
							logStatus);
				}
			} else {
				updateScheduleplan(scheduleplan, schedulePlanEntityModel, null,
						ResManager.loadKDString("\u65e5\u5fd7\u751f\u6210\u5931\u8d25\u3002",
								"SchedulePlanExecuteTask_7", "mpscmm-msplan-formplugin", new Object[0]),
						starttime, new Date(), null);
			}
		} catch (Exception e) {
			// Any failure in the call or the polling, including an interrupted wait, is recorded
			// on the entry with the exception message and marks the rule failed.
			log.warn("invokeBizService error" + e.getMessage());
			updateScheduleplan(scheduleplan, schedulePlanEntityModel, null,
					String.format(ResManager.loadKDString("\u5fae\u670d\u52a1\u8c03\u7528\u53d1\u751f\u5f02\u5e38\uff1a%s\u3002",
							"SchedulePlanExecuteTask_9",
							"mpscmm-msplan-formplugin", new Object[0]), e.getMessage()),
					starttime, new Date(), null);
			success = false;
		}
		return success;
	}

	/**
	 * Turns the raw log status into the display name of the matching combo item in the log
	 * entity's metadata. It then writes to the plan entry whose id equals the model's id and saves
	 * the whole plan. It is called with a log record and no error text, or with an error text and
	 * no log record.
	 */
	private synchronized void updateScheduleplan(DynamicObject scheduleplan,
			SchedulePlanEntityModel schedulePlanEntityModel, DynamicObject logObj, String e, Date starttime, Date endtime,
			String sstatus) {
		final DynamicObjectCollection dynCollection = scheduleplan.getDynamicObjectCollection("treeentryentity");
		if (dynCollection != null) {
			final String statusField = schedulePlanEntityModel.getExecuteRuleModel().getLogstatus();
			String status = null;
			if (e == null) {
				final MainEntityType mainType = MetadataServiceHelper
						.getDataEntityType(schedulePlanEntityModel.getExecuteRuleModel().getLogentity());
				// For a dotted field, only the entity whose key equals the part before the dot is
				// searched, and its combo items are compared with the raw status passed in.
				if (statusField.indexOf(46) > -1) {
					final HashSet<String> selectedEntity = new HashSet<>(8);
					for (String entityKey : mainType.getAllEntities().keySet()) {
						selectedEntity.add(entityKey);
					}
					for (Entry<String, EntityType> entry : mainType.getAllEntities().entrySet()) {
						final DataEntityPropertyCollection entryPros = entry.getValue().getProperties();
						String key = entry.getKey();
						String entryKeyOfStatus = statusField.substring(0, statusField.indexOf("."));
						if (key.equals(entryKeyOfStatus)) {
							String propName = statusField.substring(statusField.indexOf(".") + 1);
							final IDataEntityProperty dp = entryPros.get(propName);
							if (dp instanceof ComboProp) {
								final ComboProp comboProp = (ComboProp) dp;
								List<ValueMapItem> candidates = comboProp.getComboItems();
								for (ValueMapItem item : candidates) {
									// When several items match, the last one wins. If nothing
									// matches or the property is not a combo, the display status
									// stays null.
									if (logObj != null && item.getValue().equals(sstatus)) {
										status = item.getName().toString();
									}
								}
							}
						}
					}
				} else {

					DataEntityPropertyCollection props = mainType.getProperties();
					if (!StringUtils.isEmpty(statusField)) {
						IDataEntityProperty dp = props.get(statusField);
						if (dp instanceof ComboProp) {
							final ComboProp comboProp = (ComboProp) dp;
							List<ValueMapItem> candidates = comboProp.getComboItems();
							for (ValueMapItem item : candidates) {
								// For a plain field, the combo value is compared with that field
								// read directly from the log record.
								if (logObj != null && item.getValue().equals(logObj.getString(statusField))) {
									status = item.getName().toString();
								}
							}
						}
					}
				}
			}

			for (DynamicObject dyn : dynCollection) {
				// Only the entry with this rule's id is updated. If no entry matches, the plan is
				// still saved unchanged.
				if (dyn.getLong("id") == schedulePlanEntityModel.getId().longValue()) {
					if (logObj != null) {
						dyn.set("lognumber", logObj.get("number"));
						dyn.set("logid", logObj.get("id"));
						dyn.set("logstatustxt",status);
						dyn.set("tstarttime", starttime);
						dyn.set("tendtime", endtime);
						dyn.set("flogstatus", sstatus);
					} else {
						dyn.set("texp", e);
					}
				}
			}
			SaveServiceHelper.update(scheduleplan);
		}
	}

	/**
	 * ScheduleUtils.clearLogAndStatus is applied to the plan, which is then saved with runstatus A
	 * and a fresh start time before any rule runs.
	 */
	private void initRunMsg(DynamicObject obj) {
		obj.set(H_RUNSTATUS, "A");
		obj.set(EXP, "");
		ScheduleUtils.clearLogAndStatus(obj);
		obj.set("starttime", new Date());
		SaveServiceHelper.update(obj);
	}

	/**
	 * The plan must match the given number, be in status C and have enable "1", or a KDException
	 * NUMBER_NOT_EXIST naming the number is thrown.
	 */
	private DynamicObject checkRunable(Map<String, Object> params) {
		// 校验调度执行参数
		QFilter qf1 = new QFilter("number", "=", params.get("number"));
		QFilter qf2 = new QFilter("status", "=", "C");
		QFilter qf3 = new QFilter("enable", "=", "1");
		if (!QueryServiceHelper.exists(ENTITY, new QFilter[] { qf1, qf2, qf3 })) {
			throw new KDException(
					new ErrorCode(
							"NUMBER_NOT_EXIST",
							String.format(
									ResManager.loadKDString(
											"\u7f16\u7801\u4e3a:\u201c%s\u201d\u7684\u7efc\u5408\u6267\u884c\u65b9\u6848\u4e0d\u5b58\u5728\u6216\u6570\u636e\u72b6\u6001\u4e0d\u4e3a\u201c\u5ba1\u6838\u201d\u4f7f\u7528\u72b6\u6001\u4e0d\u4e3a\u201c\u53ef\u7528\u201d\u3002",
											"SchedulePlanExecuteTask_6",
											"mpscmm-msplan-formplugin", new Object[0]),
									params.get("number"))),
					new Object[0]);
		}
		// 需要执行的综合执行方案
		DynamicObject obj = QueryServiceHelper.queryOne(ENTITY, "id", new QFilter[] { qf1, qf2, qf3 });
		// queryOne returns only the id, so the full plan is loaded here for the later edits and
		// saves.
		obj = BusinessDataServiceHelper.loadSingle(obj.get("id"), ENTITY);

		if ("A".equals(obj.getString("runstatus"))) {
		}
		return obj;
	}
}
