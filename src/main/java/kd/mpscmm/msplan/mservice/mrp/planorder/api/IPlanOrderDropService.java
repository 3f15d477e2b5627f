package kd.mpscmm.msplan.mservice.mrp.planorder.api;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计划订单投放下游单据服务
 */
public interface IPlanOrderDropService {

	/**
	 * 取消投放：按目标单据冲回计划订单的投放数量、状态，并标记投放日志
	 * @param targetOrderIds 目标单据id
	 * @param entityNumber 计划订单实体
	 */
	void canelDropPlanOrder(List<Long> targetOrderIds, String entityNumber);

	/**
	 * 投放计划订单
	 * @param orderIds 计划订单id
	 * @param entityNumber 计划订单实体
	 * @param dropConfigure 数据投放配置，为空时按组织取
	 * @param planOrderIdQty 计划订单id-本次投放数量，为空时投放剩余数量
	 * @return error：计划订单id-错误信息，success：投放成功的计划订单id
	 */
	Map<String, Object> dropPlanOrder(List<Long> orderIds, String entityNumber, DynamicObject dropConfigure,
			Map<Long, BigDecimal> planOrderIdQty);

	/**
	 * 按指定转换规则投放计划订单
	 * @param loadRuleId 转换规则id，为空或不大于0时按投放配置取
	 */
	Map<String, Object> batchDropPlanOrder(List<Long> orderIds, String entityNumber, DynamicObject dropConfigure,
			Map<Long, BigDecimal> planOrderIdQty, Long loadRuleId);
}
