/*
 * Drops plan orders into downstream target bills and reverses such drops. For a drop, the loaded
 * plan orders are grouped by business type and by production or purchase organization. Each group
 * gets a drop configuration and a conversion rule, PlanOrderHelper checks and pushes the orders,
 * the target bills are saved in batches, and drop status and time are written back onto the plan
 * orders. Per-order errors collect in one map returned under "error" and successful source ids in
 * a list under "success". Drop-status cache entries are cleared for orders whose push or save
 * fails and for those written back. A cancel reverses drop logs by target bill, subtracting each
 * logged quantity from its plan order inside a new transaction.
 */
package kd.mpscmm.msplan.mservice.service.mrp.planorder;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.common.cache.PlanOrderCacheMrg;
import kd.mpscmm.common.consts.PlanOrderConst;
import kd.mpscmm.common.entity.planorder.PushOrderResult;
import kd.mpscmm.msplan.mrp.business.helper.BOTPHelper;
import kd.mpscmm.msplan.mrp.business.helper.PlanOrderHelper;
import kd.mpscmm.msplan.mservice.mrp.algoregister.api.IDropDataCtrlService;
import kd.mpscmm.msplan.mservice.mrp.planorder.api.IPlanOrderDropService;

/**
 * 投放下游单据
 */
public class PlanOrderDropServiceImpl implements IPlanOrderDropService {

	 private static final Log log = LogFactory.getLog(PlanOrderDropServiceImpl.class);
	 /**
	  * Entity holding drop logs; each row links a plan order id to a target bill id, with the
	  * quantity dropped and a drop status.
	  */
	 private static final  String  MRP_DROPPLANORDERLOG="mrp_dropplanorderlog";
	/* (non-Javadoc)
	 * @see kd.mpscmm.msplan.mservice.mrp.planorder.api.IPlanOrderDropService#canelDropPlanOrder(java.util.List, java.lang.String)
	 */
	@Override
	public void canelDropPlanOrder(List<Long> targetOrderIds, String entityNumber) {
		// Null or empty input means there is nothing to cancel, so no log is loaded and nothing is
		// saved.
		if(targetOrderIds==null||targetOrderIds.size()<=0){
			return;
		}
		//取消该目标单据的投放日志
		DynamicObject[] loginfos = BusinessDataServiceHelper.load(MRP_DROPPLANORDERLOG, "billno,dropqty,planorderid,dropstatus,targetorderid,targetorder,soureorder",
				new QFilter[] { new QFilter("targetorderid", "in", targetOrderIds)});
		// Target bill ids that already have a log in status C; every log of such a target is
		// skipped below, even its D logs.
		Map<Long, Boolean> isCancelMap  = new HashMap<>(loginfos.length);
		// Logs in status D, keyed as targetId_planOrderId, each holding the values to record
		// again; a second log with the same pair overwrites the first.
		Map<String, Map<String, Object>> datas = new HashMap<>(loginfos.length);
		List<Long> planOrderIds = new ArrayList<>(loginfos.length);
		//获取原日志
		for(DynamicObject loginfo : loginfos ) {
			// Only logs in status C or D take part; logs in any other status are ignored.
			if(PlanOrderConst.DropStatusEnum.C.name().equals(loginfo.getString("dropstatus"))) {
				isCancelMap.put(loginfo.getLong("targetorderid"),Boolean.TRUE);
			}else if(PlanOrderConst.DropStatusEnum.D.name().equals(loginfo.getString("dropstatus"))){
				Map<String, Object> data = new HashMap<>();
				data.put("billno", loginfo.getString("billno"));
				data.put("dropqty", loginfo.getBigDecimal("dropqty"));
				data.put("targetorderid", loginfo.getLong("targetorderid"));
				data.put("targetorder", loginfo.getLong("targetorder"));
				data.put("soureorder", loginfo.getLong("soureorder"));
				//目标单据+计划订单
				datas.put(loginfo.getLong("targetorderid") + "_" + loginfo.getLong("planorderid"), data);
				//取计划订单id
				planOrderIds.add(loginfo.getLong("planorderid"));
			}
		}
		if(datas!=null&&datas.size()>0) {
			// TX.requiresNew opens a transaction of its own, separate from any transaction the
			// caller holds.
			try (TXHandle txHandle = TX.requiresNew()) {
				try {
					String selectFields = "id,billno,dropstatus,schedule,qty,billstatus,materialspread,entryentity,proorpurorg,bom,orderqty,unfoldbomdate,"
							+ "startdate,material,dropqty,ordertype,tracknumber,billtype,org,planscope,unit,configuredcode,supplier,planoperatenum";
					// Loads every plan order named by a D log in one query; the same object is
					// reused for all logs of that plan order, so their quantities subtract
					// cumulatively, e.g. dropqty 100 with logs of 30 and 50 ends at 20.
					DynamicObject[] planOrders = BusinessDataServiceHelper.load(entityNumber, selectFields,
							new QFilter[] { new QFilter("id", "in", planOrderIds)});
					Map<Long, DynamicObject> planOrderMaps = new HashMap<>(planOrders.length);
					for(DynamicObject planOrder : planOrders){
						Long orderId = planOrder.getLong("id");
						planOrderMaps.put(orderId, planOrder);
					}
					Map<Long, Map<String, Object>> dropLogMap = new HashMap<>(datas.size());
					//计划订单数据
					List<DynamicObject> planOrderLists =new ArrayList<>(datas.size());
					for (Entry<String, Map<String, Object>> data : datas.entrySet()) {
						//后面需要将目的单写入日志中
						String key = data.getKey();
						// The key splits back into target id and plan order id; both are numeric,
						// so the separator cannot occur inside them.
						String[] id = key.split("_");
						Long targetorderid = Long.valueOf(id[0]);
						Boolean isCancel = isCancelMap.get(targetorderid);
						if(isCancel!=null&&isCancel) {
							//已取消的跳过
							continue;
						}
						// A fresh map on each pass, so it holds at most the current log, and only
						// when that log repeats a plan order already seen.
						Map<Long, Map<String, Object>> repeatdropLogMap = new HashMap<>(datas.size());
						Long planorderid = Long.valueOf(id[1]);
						// Non-null when an earlier log for the same plan order was already taken
						// in this loop.
						Map<String, Object> repeatdropLog = dropLogMap.get(planorderid);
						Map<String, Object> dropLog = data.getValue();
						DynamicObject planOrder = planOrderMaps.get(planorderid);
						//更新日志中计划订单信息
						PlanOrderHelper.updateDropLogInfo(dropLog,planOrder);
						BigDecimal qty = (BigDecimal) dropLog.get("dropqty");
						BigDecimal dropQty = planOrder.getBigDecimal("dropqty");
						String billstatus = planOrder.getString("billstatus");
						String schedule = planOrder.getString("schedule");
						BigDecimal newdropQty = dropQty.subtract(qty);
						// A plan order in bill status D is set back to C before the quantity
						// check, whether or not that check passes.
						if("D".equals(billstatus)){
							planOrder.set("billstatus",BillStatus.C.name());
						}
						// Example: plan order dropqty 100 and logged 30 give 70 and status C;
						// logged 100 gives 0 and status A; logged 120 exceeds 100, so the plan
						// order is not added for saving and the log is not recorded again.
						if(dropQty.compareTo(qty)>=0){
							planOrder.set("dropqty",newdropQty);
							//计划订单更新了，修改过状态
							if(newdropQty.compareTo(BigDecimal.ZERO) > 0) {
								planOrder.set("dropstatus", PlanOrderConst.DropStatusEnum.C.name());
							}else if(newdropQty.compareTo(BigDecimal.ZERO) == 0){
								planOrder.set("dropstatus", PlanOrderConst.DropStatusEnum.A.name());
							}
							if(StringUtils.isNotBlank(schedule)){
								// The schedule is cleared by writing a single space rather than
								// null.
								planOrder.set("schedule"," ");
							}
							// The same object may be added more than once when a plan order has
							// several logs.
							planOrderLists.add(planOrder);
							//查找开始有值的，放在最前，重复的修改状态
							if(repeatdropLog == null) {
								dropLogMap.put(planorderid,dropLog);
							}else {
								repeatdropLogMap.put(planorderid,dropLog);
							}
							// Records a repeated log with status C straight away; on passes where
							// the log was the first for its plan order, the map passed here is
							// empty.
							PlanOrderHelper.recordDropPlanorderLog(repeatdropLogMap,PlanOrderConst.DropStatusEnum.C.name()," ");
						}
					}
					// First logs are recorded and plan orders saved only after the whole loop, so
					// a failure anywhere in the loop saves nothing.
					PlanOrderHelper.recordDropPlanorderLog(dropLogMap,PlanOrderConst.DropStatusEnum.C.name()," ");
					SaveServiceHelper.save(planOrderLists.toArray(new DynamicObject[0]));
				} catch (Throwable e) {
					// Any failure rolls back the whole new transaction, so log updates and plan
					// order saves are kept together or not at all. The error is logged and
					// rethrown to the caller.
					log.error("取消投放计划订单失败，" + e.getMessage(), e);
					txHandle.markRollback();
					if (e instanceof RuntimeException) {
						throw (RuntimeException) e;
					}
					throw new RuntimeException(e);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see kd.mpscmm.msplan.mservice.mrp.planorder.api.IPlanOrderDropService#dropPlanOrder(java.util.List, java.lang.String, kd.bos.dataentity.entity.DynamicObject, java.util.Map)
	 */
	@Override
	public Map<String, Object> dropPlanOrder(List<Long> orderIds, String entityNumber, DynamicObject dropConfigure,
			Map<Long, BigDecimal> planOrderIdQty) {
		// Passes no preset rule, so a rule is chosen per business type from the drop
		// configuration.
		return dropPlanOrder(orderIds, entityNumber, dropConfigure, planOrderIdQty,null);
	}

	@Override
	public Map<String, Object> batchDropPlanOrder(List<Long> orderIds, String entityNumber, DynamicObject dropConfigure,
			Map<Long, BigDecimal> planOrderIdQty,Long loadRuleId) {
		ConvertRuleElement loadRule = null;
		// A rule is loaded only for a positive id; otherwise loadRule stays null and the rule is
		// chosen per business type.
		if(StringUtils.isNotBlank(loadRuleId)&&loadRuleId>0){
			loadRule =  ConvertMetaServiceHelper.loadRule(loadRuleId.toString());
		}
		return dropPlanOrder(orderIds, entityNumber, dropConfigure, planOrderIdQty,loadRule);
	}

	public Map<String, Object> dropPlanOrder(List<Long> orderIds, String entityNumber, DynamicObject dropConfigure,
			Map<Long, BigDecimal> planOrderIdQty, ConvertRuleElement loadRule){
		Map<String, Object> result = new HashMap<>(8);
		StringBuilder selectfield = new  StringBuilder("id,billno,dropstatus,schedule,qty,billstatus,");
		selectfield.append("materialspread,entryentity,proorpurorg,bom,orderqty,unfoldbomdate,");
		selectfield.append("startdate,material,dropqty,ordertype,tracknumber,billtype,org,planscope,unit,configuredcode,supplier,planoperatenum");
		DynamicObject[] orders = BusinessDataServiceHelper.load(entityNumber, selectfield.toString(),
				new QFilter[] { new QFilter("id", "in", orderIds)});
		// When no plan order is found, the returned map stays empty, without "error" or "success"
		// keys.
		if(orders==null||orders.length==0){
			return result;
		}
		//记录失败结果信息
		Map<Long, String> errorMap = new HashMap<>(8);
		result.put("error", errorMap);
		List<Long> successIds = new ArrayList<>(100);
		result.put("success", successIds);
		//按组织、业务类型分组 ordertype - 计划单据
		Map<Long,Map<String, List<Long>>> orgOrderIdByTypeMaps = new HashMap<>(orders.length);
		//按业务类型分组 ordertype - 计划单据
		Map<String, List<Long>> orderIdByTypeMaps = Maps.newHashMapWithExpectedSize(orders.length);
		//单据id,单据编号
		Map<Long, String> orderIdNumberMap = new HashMap<>(orders.length);
		//业务类型,转换规则
		Map<String,ConvertRuleElement> orderIdloadRuleMap = new HashMap<>(orders.length);
		// Organization of the last order that has a business type; it is used for every group when
		// configuration is not looked up per organization, and stays 0 if no order has a business
		// type.
		Long defOrg = 0L;
		// Holds every loaded plan order, including those without a business type, and is handed to
		// the fail-log helpers.
		Map<Long, DynamicObject> orderMap = Arrays.stream(orders).collect(Collectors.toMap(v -> v.getLong("id"), v -> v));
		for(DynamicObject order : orders){
			String ordertype = order.getString("ordertype");
			// Orders without a business type are left out of every group and get no error entry.
			if(StringUtils.isBlank(ordertype)){
				//缺少业务类型，不参与转换
				continue;
			}
			Long orderId = order.getLong("id");
			List<Long> planorderIds = orderIdByTypeMaps.computeIfAbsent(ordertype, k ->new ArrayList<>());
			planorderIds.add(orderId);

			// Precondition: proorpurorg must be set, since its id is read without a null check.
			Long proorpurorg = order.getDynamicObject("proorpurorg").getLong("id");
			//按生产/采购组织分组
			Map<String,List<Long>> orgDataMap =  orgOrderIdByTypeMaps.computeIfAbsent(proorpurorg, k ->new HashMap<>());
			//同一组织、同一业务类型
			List<Long> orderIdLists  = orgDataMap.computeIfAbsent(ordertype, k ->new ArrayList<>());
			orderIdLists.add(orderId);
			orgDataMap.put(ordertype, orderIdLists);
			orderIdNumberMap.put(orderId, order.getString("billno"));
			orgOrderIdByTypeMaps.put(proorpurorg, orgDataMap);
			// With a preset rule, each business type maps to it, which later makes
			// dealPlanOrderByOrderType skip the rule lookup.
			if(loadRule!=null){
				//业务类型，转换规则
				orderIdloadRuleMap.put(ordertype,loadRule);
			}
			defOrg = proorpurorg;
		}
		// A configuration given by the caller is used for every group; otherwise one is looked up
		// per organization or for defOrg.
		boolean isDefDropConfigure = false;
		if(dropConfigure!=null){
			isDefDropConfigure = true;
		}
		QFilter qFilterStatus =  new QFilter("status", "=", "C");

		QFilter qFilterEnable = new QFilter("enable", "=", "1");
		QFilter qFilterOrg = new QFilter("createorg", "in", orgOrderIdByTypeMaps.keySet());
		QFilter qFilterCtrlstrategy = new QFilter("ctrlstrategy", "=", "7");//数据管控
		//数据投放配置找到数据管控了
		if( orgOrderIdByTypeMaps.size() > 1 && QueryServiceHelper.exists("msplan_dropconfigure", new QFilter[] {qFilterOrg,qFilterStatus,qFilterEnable,qFilterCtrlstrategy})){
			for(Entry<Long, Map<String, List<Long>>> map : orgOrderIdByTypeMaps.entrySet()){
				Long proorpurorg = map.getKey();
				// The configuration is reassigned for each organization when not given, so one
				// organization's configuration never carries over to the next.
				if(!isDefDropConfigure){
					//获取数据投放配置
					 dropConfigure = PlanOrderHelper.getDropConfigure(proorpurorg,null);
				}
				// Without a configuration, every order of this organization fails with the same
				// message and goes to the rerun fail log; other organizations still proceed.
				if(dropConfigure==null){
					//未找到数据投放配置
					String error = ResManager.loadKDString("投放下游单据时失败：计划订单编码“%s”未匹配到相应的投放配置。",
							"PlanOrderDropServiceImpl_0","mpscmm-msplan-mservice",new Object[0]);
					Map<Long, String> errMapToLog = new HashMap<>(map.getValue().size());
					for(List<Long> planorderIds : map.getValue().values()){
						setError(error, planorderIds, orderIdNumberMap, errorMap,errMapToLog);
					}
					//未找到数据投放配置的，记录到重跑日志中
					PlanOrderHelper.recordDropFailLog(orderIds, errMapToLog, orderMap, entityNumber, planOrderIdQty);
					continue;
				}
				for(Entry<String, List<Long>> entry : map.getValue().entrySet()){
					String ordertype =  entry.getKey();
					List<Long> orderIdsList =  entry.getValue();
					// Each business type of the organization is dropped separately, using the
					// organization's configuration.
					dealPlanOrderByOrderType(proorpurorg, ordertype, orderIdsList, orderIdloadRuleMap, dropConfigure, orderIds, orderMap, entityNumber, planOrderIdQty, orderIdNumberMap, errorMap, selectfield, successIds,loadRule);
				}
			}
		}else{
			// Every business type here uses defOrg's configuration; when it is not given, it is
			// looked up again for each type with the same organization.
			for(Entry<String, List<Long>> entry : orderIdByTypeMaps.entrySet()){
				if(!isDefDropConfigure){
					dropConfigure = PlanOrderHelper.getDropConfigure(defOrg,null);
				}
				if(dropConfigure==null){
					//未找到数据投放配置
					String error = ResManager.loadKDString("投放下游单据时失败：计划订单编码“%s”未匹配到相应的投放配置。",
							"PlanOrderDropServiceImpl_0","mpscmm-msplan-mservice",new Object[0]);
					Map<Long, String> errMapToLog = new HashMap<>(orderIdByTypeMaps.size());
					setError(error, entry.getValue(), orderIdNumberMap, errorMap,errMapToLog);
					//未找到数据投放配置的，记录到重跑日志中
					PlanOrderHelper.recordDropFailLog(orderIds, errMapToLog, orderMap, entityNumber, planOrderIdQty);
					continue;
				}
				String ordertype =  entry.getKey();
				List<Long> orderIdsList =  entry.getValue();
				dealPlanOrderByOrderType(defOrg, ordertype, orderIdsList, orderIdloadRuleMap, dropConfigure, orderIds, orderMap, entityNumber, planOrderIdQty, orderIdNumberMap, errorMap, selectfield, successIds,loadRule);
			}
		}
		// The maps were filled by the helpers through the shared errorMap and successIds.
		return result;
	}

	/**
	 * 业务类型相同的，按数据投放配置转换成一个目标数据
	 * @param ordertype
	 * @param orderIdsList
	 * @param orderIdloadRuleMap 缓存的转换规则
	 * @param dropConfigure
	 * @param orderIds  传入的所有计划订单
	 * @param orderMap  所有计划订单的信息
	 * @param entityNumber
	 * @param planOrderIdQty  投放数据
	 * @param orderIdNumberMap  传入的所有计划订单的单据编号
	 * @param errorMap   返回错误信息
	 * @param selectfield   查询字段
	 * @param successIds   返回成功信息
	 * @param loadRule 投放的转换规则
	 */
	private void dealPlanOrderByOrderType(Long proorpurorg,String ordertype, List<Long> orderIdsList, Map<String,ConvertRuleElement> orderIdloadRuleMap,DynamicObject dropConfigure,List<Long> orderIds, Map<Long, DynamicObject> orderMap,String entityNumber,
										  Map<Long, BigDecimal> planOrderIdQty, Map<Long, String> orderIdNumberMap, Map<Long, String> errorMap, StringBuilder selectfield, List<Long> successIds, ConvertRuleElement loadRule){
		 String targetEntity = null;
		// A cached rule exists only when the caller passed one; then every order of the type goes
		// straight to dealLoadRuleData with it.
		if(orderIdloadRuleMap.get(ordertype)==null){
			//不会重复取到
			targetEntity =  PlanOrderHelper.getTargetEntityByorderType(ordertype,dropConfigure);
			// 数据投放配置的目标实体 与转换规则的目标实体一致，具有排他性 一个业务类型只会取出一个转换规则
			// 若自定义做到数据管控中需考虑一个业务类型对应的目标实体和目标实体的转换规则信息
			List<ConvertRuleElement> rules = BOTPHelper.getRules(entityNumber, targetEntity);
			// excludeConvertRule splits the orders among the rules, so each rule is pushed
			// separately with only the orders assigned to it; the orders no rule matches are left
			// in orderIdsList and fail, the others are still pushed.
			Map<ConvertRuleElement, Set<Long>> ruleIds = BOTPHelper.excludeConvertRule(rules, orderIdsList, entityNumber);
			// Checked after the split; any id still in the list gets the "no matching or disabled
			// rule" error and a fail-log entry.
			if(orderIdsList != null && orderIdsList.size() > 0){
				String error = ResManager.loadKDString("计划订单投放下游单据时失败：计划订单编码“%s”不存在匹配的转换规则，或者原始转换规则被禁用。",
						"PlanOrderDropServiceImpl_1","mpscmm-msplan-mservice",new Object[0]);
				Map<Long, String> errMapToLog = new HashMap<>(orderIdsList.size());
				setError(error, orderIdsList, orderIdNumberMap, errorMap,errMapToLog);
				//转换规则不存在与非启用状态，记录到重跑日志中
				PlanOrderHelper.recordDropFailLog(orderIds,errMapToLog, orderMap, entityNumber, planOrderIdQty);
			}
			//按转换规则分别投放
			for(Entry<ConvertRuleElement, Set<Long>> rule : ruleIds.entrySet()){
				ConvertRuleElement key = rule.getKey();
				// Each rule gets its own list, so the pushes and saves for one rule do not mix
				// with another's.
				List<Long> planorderIds = new ArrayList<>(rule.getValue());
				dealLoadRuleData(key,planorderIds,orderIdNumberMap,errorMap,entityNumber,planOrderIdQty,
						selectfield,successIds,dropConfigure,orderMap);
			}
		}else{
			dealLoadRuleData(loadRule,orderIdsList,orderIdNumberMap,errorMap,entityNumber,planOrderIdQty,
					selectfield,successIds,dropConfigure,orderMap);
		}
	}

	private void dealLoadRuleData(ConvertRuleElement loadRule,List<Long> orderIdsList,Map<Long, String> orderIdNumberMap,
								  Map<Long, String> errorMap,String entityNumber, Map<Long, BigDecimal> planOrderIdQty,
								  StringBuilder selectfield ,List<Long> successIds,DynamicObject dropConfigure,
								  Map<Long, DynamicObject> orderMap){
		String billtoconfig = loadRule.getId();
		String targetEntity = loadRule.getTargetEntityNumber();
		List<Long> planOrderIds = new ArrayList<>(orderIdsList.size());
		// The source load field comes from the rule; without it, no order in this list is pushed
		// and all get the same error.
		String sourceLoadField = PlanOrderHelper.getSourceLoadField(loadRule);
		if(StringUtils.isBlank(sourceLoadField)){
			String error = ResManager.loadKDString("计划订单投放下游单据失败：计划订单编码“%s”的转换规则未设置来源字段，请参考预设转换规则配置。",
					"PlanOrderDropServiceImpl_2","mpscmm-msplan-mservice",new Object[0]);
			Map<Long, String> errMapToLog = new HashMap<>(orderIdsList.size());
			setError(error, orderIdsList, orderIdNumberMap, errorMap,errMapToLog);
			//转换规则未设置来源字段，记录到重跑日志中
			PlanOrderHelper.recordDropFailLog(orderIdsList, errMapToLog, orderMap, entityNumber, planOrderIdQty);
			return;
		}

		// An empty map is used when no quantities are given, so the helpers always receive a
		// non-null map; otherwise the caller's map instance is passed on.
		Map<Long, BigDecimal> planOrderIdQtyMap  = new HashMap<>(orderIdsList.size());
		if(planOrderIdQty!=null&&planOrderIdQty.size()>0){
			planOrderIdQtyMap = planOrderIdQty;
		}
		Map<Long, Map<String, Object>> dropLogMap =new HashMap<>(orderIdsList.size());
		// Ids rejected here come back in the error map and the rest in getPlanOrderIds; dropLogMap
		// is handed in and later passed on to push and save.
		PushOrderResult dropPlanOrderResult = PlanOrderHelper.dropPlanOrder(orderIdsList,
				entityNumber, selectfield.toString(),planOrderIdQtyMap,dropLogMap,targetEntity);
		Map<Long, String> errors = dropPlanOrderResult.getErrorMap();
		// Cache type for drop status; entries of this type are cleared for ids that fail from here
		// on, and for those written back.
		String type = PlanOrderCacheMrg.getType4PlanOrderDropStatus();
		if(errors!=null && errors.size()>0){
			errorMap.putAll(errors);
			updateFailResultInfo(errors,type);
		}
		planOrderIds = dropPlanOrderResult.getPlanOrderIds();
		// Reloads only the accepted orders; if none remain, push is skipped.
		DynamicObject[] planorders = BusinessDataServiceHelper.load(entityNumber, selectfield.toString(),
				new QFilter[] { new QFilter("id", "in", planOrderIds)});
		if(planorders==null||planorders.length<=0){
			return;
		}
		doBizOp(planorders, type, planOrderIdQtyMap, orderIdNumberMap,dropLogMap,billtoconfig,targetEntity,
				successIds,errorMap,entityNumber,sourceLoadField,dropConfigure,loadRule);
	}

	/**
	 * 设置错误信息（单据编号不同，共用一个错误信息）
	 * @param error
	 * @param orderIdsList
	 * @param orderIdNumberMap
	 * @param errorMap
	 * @param errorMapToLog
	 */
	private void setError(String error,List<Long> orderIdsList,Map<Long, String> orderIdNumberMap,Map<Long, String> errorMap,Map<Long, String> errorMapToLog){
		// Formats the same message with each order's bill number; an id missing from
		// orderIdNumberMap formats as "null".
		for(Long orderId : orderIdsList){
			String number  = orderIdNumberMap.get(orderId);
			errorMap.put(orderId, String.format(error, number));
			errorMapToLog.put(orderId, String.format(error, number));
		}
	}

	/**
	 * 执行投放业务操作
	 * @param orders
	 * @param type
	 * @param planOrderIdQtyMap
	 * @param planOrderIdBillNo
	 * @param dropLogMap
	 * @param billtoconfig
	 * @param targetEntity
	 * @param successIds
	 * @param errorMap
	 * @param entityNumber
	 * @param sourceLoadField
	 * @param dropConfigure
	 * @param loadRule
	 */
	private void doBizOp(DynamicObject[] orders, String type,
						 Map<Long, BigDecimal> planOrderIdQtyMap, Map<Long, String> planOrderIdBillNo,
						 Map<Long, Map<String, Object>> dropLogMap, String billtoconfig, String targetEntity,
						 List<Long> successIds, Map<Long, String> errorMap,String entityNumber,String sourceLoadField,
						 DynamicObject dropConfigure,ConvertRuleElement loadRule){
		// sourceBillPks starts with every order id; ids found as sources of target bills are
		// removed later, leaving the orders that got no target bill.
		List<Long> sourceBillPks = new ArrayList<>(orders.length);
		List<String> orderidsstr = new ArrayList<>(orders.length);
		Map<Long, DynamicObject> orderMap = new HashMap<>(orders.length);
		for( DynamicObject order : orders) {
			Long id = order.getLong("id");
			sourceBillPks.add(id);
			orderidsstr.add(id.toString());
			orderMap.put(id,order);
		}
		//自定义算法接口目标实体与调用方自定义实体可不同
		IDropDataCtrlService dropDataCtrlService = getDropDataCtrlPlugin(dropConfigure.getDynamicObject("algoregister"));
		//实际数据实体与目标实体可不同
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);

		// Push returns target bills and per-order errors; errors are merged into errorMap and
		// their cache entries cleared.
		PushOrderResult pushResult = PlanOrderHelper.push(entityNumber, targetEntity, sourceBillPks,
				orders,planOrderIdQtyMap,
				dropLogMap, billtoconfig,dataEntityType);
		List<DynamicObject> targetBills = pushResult.getTargetOrders();
		if(pushResult.getErrorMap()!=null&&pushResult.getErrorMap().size()>0){
			errorMap.putAll(pushResult.getErrorMap());
			updateFailResultInfo(pushResult.getErrorMap(),type);
		}
		// With no target bill nothing is saved, and the cache entries of all these orders are
		// cleared.
		if(targetBills==null||targetBills.isEmpty() ){
			PlanOrderCacheMrg.clearCaches(type, orderidsstr.toArray(new String[0]));
			return;
		}

		DynamicObject[] dynamicObjects = new DynamicObject[targetBills.size()];
		targetBills.toArray(dynamicObjects);
		Date nowdate = new Date();
		List<DynamicObject> planOrdersList = new ArrayList<>(targetBills.size());
		//配置中分批处理最多的数量
		int batchQty = dropConfigure.getInt("batchqty");
		//获取是否合单，进行调整分批处理的数量
		int batchSaveQty = PlanOrderHelper.getBatchSaveQty(targetEntity,dropConfigure);
		if(batchSaveQty>0){
			batchQty = batchSaveQty;
		}
		// Targets are saved with the plain "save" operation unless a plugin names its own
		// operation for the target entity.
		String customOperation = "save";
		if(dropDataCtrlService!=null){
			//自定义动作
			customOperation = dropDataCtrlService.getCustomOperation(targetEntity);
		}
		// targetOrderMap holds the current batch keyed by target id; allTargetOrderMap keeps every
		// batch after it is cleared, for the write-back lookup.
		Map<Object, DynamicObject> targetOrderMap = new HashMap<>(batchQty);
		List<Object> successPkIds = new ArrayList<>(16);
		Map<Long, Map<String, Object>> dropSuccessLogMap =new HashMap<>(16);
		Map<Long, String> errorSaveMap = new HashMap<>(16);
		List<Long> sourceBillAllIds = new ArrayList<>(16);
		if(targetBills==null || targetBills.size()<1){
			return;
		}
		// Target bills are saved in batches of batchQty. Each time the index reaches a multiple of
		// batchQty, everything collected so far is saved and the buffers are cleared. For example,
		// with batchQty 50, bill 50 triggers saving bills 0 to 49, bill 100 bills 50 to 99, and the
		// remainder is saved after the loop.
		Map<Object, DynamicObject> allTargetOrderMap = new HashMap<>(targetBills.size());
		for(int i=0;i<targetBills.size();i++){
			// Math.max covers a batch size of 0 or less, which would otherwise make the modulo
			// divide by zero.
			if(i > 0 && i % Math.max(batchQty, 1) == 0){
				//目标单据数量大于配置中批量处理的数量，先进行处理
				batchSaveTargetOrder(planOrdersList, targetEntity, targetOrderMap.values().
								toArray(new DynamicObject[0]), targetOrderMap, planOrderIdQtyMap,
						dropLogMap, nowdate, sourceLoadField, dataEntityType, customOperation,
						successPkIds, dropSuccessLogMap, errorSaveMap);
				//保存完清除
				allTargetOrderMap.putAll(targetOrderMap);
				targetOrderMap.clear();
				planOrdersList.clear();
			}
			DynamicObject targetBill = targetBills.get(i);
			//不能各个直接保存，需要等待全部投放完成。
			//原因1：未完成部分多次保存，会出现重复处理数据，
			// 比如：A虚拟件X，B半成品Y，A和B建立了父子关系，则B会被处理2次
			//原因2： 如果部分部分保存，为将下游与计划订单关系记录下次，则保存错误原上游计划单未修改信息
			List<Long> sourceBillIds = PlanOrderHelper.getAllSourceBillIds(targetBill);
			// A target bill with no source ids is not put in targetOrderMap, so it is never saved.
			if(sourceBillIds.isEmpty()){
				continue;
			}
			//先确保计划订单能全部取到
			for(Long sourceBillId : sourceBillIds ) {
				DynamicObject planOrder = orderMap.get(sourceBillId);
				if(orderMap.get(sourceBillId)!=null) {
					planOrdersList.add(planOrder);
				}
			}
			// All source ids count as covered, whether or not their plan order was found, when
			// orders without a target bill are worked out.
			sourceBillAllIds.addAll(sourceBillIds);
			// Every bill in this run gets the same creation time, which is also passed to saving
			// and write-back.
			targetBill.set("createtime", nowdate);
			// For these two target entities only, each material id on treeentryentity is logged;
			// material may hold a loaded object or a raw id, and anything else logs 0.
			if("om_mftorder".equals(targetEntity) || "pom_mftorder".equals(targetEntity)){
				DynamicObjectCollection materialentrys = targetBill.getDynamicObjectCollection("treeentryentity");
				for(DynamicObject materialentry : materialentrys){
					if(materialentry==null){
						continue;
					}
					Long material = 0L;
					if((materialentry.get("material") instanceof DynamicObject)){
						material = ((DynamicObject) materialentry.get("material")).getLong("id");
					}else if((materialentry.get("material") instanceof Long)) {
						material = (Long) materialentry.get("material");
					}
					log.info("来源单"+targetBill.get("billno")+"下推查询物料业务信息id为"+material);
				}
			}
			//目标单据主键与目标单据对应
			targetOrderMap.put(targetBill.getLong("id"),targetBill);
		}
		//排除没有取到计划订单的目标单据
		sourceBillPks.removeAll(sourceBillAllIds);
		// Orders that are the source of no kept target bill fail with "no target bill generated"
		// and go to the fail log.
		if(!sourceBillPks.isEmpty()){
			String error = ResManager.loadKDString("计划订单（编号：%s）投放下游单据失败，未生成目标单据。",
					"PlanOrderDropServiceImpl_5","mpscmm-msplan-mservice",new Object[0]);
			Map<Long, String> errMapToLog = new HashMap<>(sourceBillPks.size());
			setError(error, sourceBillPks, planOrderIdBillNo, errorMap,errMapToLog);
			//未生成目标单据，记录到重跑日志中
			PlanOrderHelper.recordDropFailLog(sourceBillPks, errMapToLog, orderMap, entityNumber, planOrderIdQtyMap);
		}
		PushOrderResult saveResult = new PushOrderResult();
		// Saves the remainder left after the last full batch.
		if(!planOrdersList.isEmpty()){
			batchSaveTargetOrder(planOrdersList, targetEntity, targetOrderMap.values().
							toArray(new DynamicObject[0]), targetOrderMap, planOrderIdQtyMap,
					dropLogMap, nowdate, sourceLoadField, dataEntityType, customOperation,
					successPkIds, dropSuccessLogMap, errorSaveMap);
		}
		allTargetOrderMap.putAll(targetOrderMap);
		// At this point planOrdersList holds only the plan orders of the last batch, so
		// failCustomHanleData receives those.
		if(errorSaveMap!=null && errorSaveMap.size()>0){
			errorMap.putAll(errorSaveMap);
			saveResult.setErrorMap(errorMap);
			updateFailResultInfo(errorSaveMap,type);
			if(dropDataCtrlService!=null){
				//自定义保存失败异常处理
				dropDataCtrlService.failCustomHanleData(planOrdersList.toArray(new DynamicObject[0]),errorMap,targetEntity);
			}
		}
		//写回计划订单
		if(successPkIds!=null&&successPkIds.size()>0){
			// Links each source plan order id to the target pk saved for it; if two saved bills
			// share a source, the later one overwrites the earlier.
			Map<Object, Object> map = new HashMap<>(successPkIds.size());
			List<String> successIdStrs = new ArrayList<>(successPkIds.size());
			List<Long> currentSuccessIds = new ArrayList<>(successPkIds.size());
			for(Object successPkId : successPkIds){
				DynamicObject targetOrder = allTargetOrderMap.get(successPkId);
				List<Long> sourceBillIds = PlanOrderHelper.getAllSourceBillIds(targetOrder);
				// The caller's successIds gets every source id of each saved bill, repeats
				// included; successIdStrs is deduplicated only within one bill.
				successIds.addAll(sourceBillIds);
				currentSuccessIds.addAll(sourceBillIds);
				Set<Long> ids = new HashSet<>(sourceBillIds);
				for (Long sourceBillId :ids){
					successIdStrs.add(sourceBillId.toString());
					// Each source plan order is mapped to its own target bill.
					map.put(sourceBillId, successPkId);
				}
			}
			if(successIdStrs.size()>0){
				writeBackPlanOrder(currentSuccessIds, dropSuccessLogMap, dropDataCtrlService, nowdate,
						dataEntityType, errorMap, planOrderIdQtyMap, saveResult, successPkIds, allTargetOrderMap,
						map, targetEntity);
				// Cache entries are cleared after write-back has run, also when write-back failed
				// and handled the error itself.
				PlanOrderCacheMrg.clearCaches(type, successIdStrs.toArray(new String[0]));
			}
		}
	}

	/**
	 * 批量保存目标单据
	 * @param targetOrderMap
	 * @param targetEntity
	 */
	private void batchSaveTargetOrder(List<DynamicObject> planOrdersList,String targetEntity,DynamicObject[] dynamicObjects, Map<Object, DynamicObject> targetOrderMap,
			Map<Long, BigDecimal> planOrderIdQtyMap, Map<Long, Map<String, Object>> dropLogMap,
			Date nowdate, String sourceLoadField, MainEntityType dataEntityType,String customOperation,
			List<Object> successPkIds, Map<Long, Map<String, Object>> dropSuccessLogMap, Map<Long, String> errorSaveMap){
		// With no plan orders for this batch, nothing is saved, even if target bills were
		// collected.
		if(planOrdersList==null || planOrdersList.size()==0 ) {
			return;
		}
		//保存目标单据
		PushOrderResult saveResult = PlanOrderHelper.saveTargetOrder(planOrdersList.toArray(new DynamicObject[0]),
				targetEntity, dynamicObjects,
				targetOrderMap, planOrderIdQtyMap, dropLogMap, nowdate, sourceLoadField,
				dataEntityType,customOperation);
		//保存成功数据
		if (saveResult.getSuccessPkIds() != null) {
			successPkIds.addAll(saveResult.getSuccessPkIds());
		}
		//日志
		if (saveResult.getDropLogMap() != null) {
			dropSuccessLogMap.putAll(saveResult.getDropLogMap());
		}
		//保存失败数据
		if (saveResult.getErrorMap() != null) {
			errorSaveMap.putAll(saveResult.getErrorMap());
		}
	}

	/**
	 * 计划订单更新
	 * @param successIds
	 * @param dropSuccessLogMap
	 * @param dropDataCtrlService
	 * @param nowdate
	 * @param dataEntityType
	 * @param errorMap
	 * @param planOrderIdQtyMap
	 * @param saveResult
	 * @param successPkIds
	 * @param targetOrderMap
	 * @param map
	 */
	private void writeBackPlanOrder(List<Long> successIds, Map<Long, Map<String, Object>> dropSuccessLogMap,
			IDropDataCtrlService dropDataCtrlService, Date nowdate, MainEntityType dataEntityType, Map<Long, String> errorMap,
			Map<Long, BigDecimal> planOrderIdQtyMap, PushOrderResult saveResult, List<Object> successPkIds,
			Map<Object, DynamicObject> targetOrderMap, Map<Object, Object> map,String targetEntity ){
		 DynamicObject[] planorders = null;
		try {
			// Loads the full plan orders by id using the plan order metadata, not the field
			// selection used elsewhere.
			planorders = BusinessDataServiceHelper.load(successIds.toArray(new Object[0]), dataEntityType);
			for(DynamicObject planorder : planorders) {
				//判断是否投放完成
				BigDecimal orderQty = planorder.getBigDecimal("orderqty");
				BigDecimal dropQty = planorder.getBigDecimal("dropqty");
				// Bill status D marks a fully dropped order, e.g. orderqty 100 and dropqty 100 set
				// D, while dropqty 60 leaves the status as it was.
				if(dropQty.compareTo(orderQty)==0) {
					planorder.set("billstatus", "D");
				}
				// Every written-back order gets a cleared schedule and the run's drop time.
				planorder.set("schedule"," ");
				planorder.set("droptime", nowdate);
				PlanOrderHelper.dealDropRequireqty(planorder,dropQty);
			}
			List<DynamicObject> customHanleData = new ArrayList<>();
			Collections.addAll(customHanleData,planorders);
			if(dropDataCtrlService!=null){
				// The plugin may return a different list, and only that list is saved.
				customHanleData = dropDataCtrlService.customHanleData(planorders,map,targetOrderMap,targetEntity);
			}
			SaveServiceHelper.save(customHanleData.toArray(new DynamicObject[0]));
			// Success logs are recorded with status D only after the save succeeds; an exception
			// before this skips them.
			PlanOrderHelper.recordDropPlanorderLog(dropSuccessLogMap,PlanOrderConst.DropStatusEnum.D.name()," ");
		} catch (Exception e) {
			log.error("计划订单投放下游单据时保存失败，"+e.getMessage(),e);
			// The first resource string keeps its %s unformatted here, while the second is
			// formatted with the exception message and appended.
			String errorStr = ResManager.loadKDString("计划订单投放下游单据时保存失败：计划订单编码“%s”投放系统繁忙，异常信息为",
					"PlanOrderDropServiceImpl_3","mpscmm-msplan-mservice",new Object[0]);
			StringBuilder error = new StringBuilder();
			error.append(errorStr);
			error.append(String.format(ResManager.loadKDString("%s，请稍后再试。",
					"PlanOrderDropServiceImpl_4","mpscmm-msplan-mservice",new Object[0]),e.getMessage()));
			PlanOrderHelper.failInfoUpdate(error.toString(), planorders, saveResult, errorMap, planOrderIdQtyMap, dropSuccessLogMap);
			if(dropDataCtrlService!=null){
				//自定义保存失败异常处理
				dropDataCtrlService.failCustomHanleData(planorders,errorMap,targetEntity);
			}
		}
	}

	/**
	 * 获取数据管控自定义插件或者是算法中，可按是单据自定保存
	 * @param dynamicObject
	 * @return
	 */
	private IDropDataCtrlService getDropDataCtrlPlugin(DynamicObject dynamicObject) {
		IDropDataCtrlService dropDataCtrlService = null;
		try {
			if(dynamicObject != null) {
				// Instantiates the registered class by name through its no-argument constructor; a
				// missing or unknown class name, or a class that cannot be instantiated or
				// accessed, is logged and yields null.
				String algoimpletcalss = dynamicObject.getString("algoimpletcalss");
				dropDataCtrlService =  (IDropDataCtrlService)Class.forName(algoimpletcalss).newInstance();
			}
		} catch (IllegalAccessException | ClassNotFoundException | InstantiationException | NullPointerException exp) {
			log.error(exp.getMessage(), exp);
		}
		return dropDataCtrlService;
	}


	/**
	 * 更新缓存失败结果信息
	 * @param errorMap
	 * @param type
	 */
	private void updateFailResultInfo(Map<Long, String> errorMap,String type) {
		// Null or empty input clears nothing.
		if(errorMap==null || errorMap.size()==0 ){
			return;
		}
		List<String> errorIds = new ArrayList<>(errorMap.size());
		// Cache keys are the ids as strings, matching the string ids passed to clearCaches
		// elsewhere.
		for(Long id : errorMap.keySet()){
			errorIds.add(id.toString());
		}
		PlanOrderCacheMrg.clearCaches(type, errorIds.toArray(new String[0]));
	}

}
