package kd.mpscmm.msplan.mservice.mrp.algoregister.api;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数据投放管控自定义接口（算法注册中配置实现类，由数据投放配置引用）
 */
public interface IDropDataCtrlService {

	/**
	 * 保存目标单据所用的操作
	 * @param targetEntity 目标单据实体
	 */
	String getCustomOperation(String targetEntity);

	/**
	 * 投放成功后回写前处理计划订单
	 * @param planOrders 计划订单
	 * @param planOrderTargetMap 计划订单id-目标单据id
	 * @param targetOrderMap 目标单据id-目标单据
	 * @param targetEntity 目标单据实体
	 * @return 要保存的计划订单
	 */
	List<DynamicObject> customHanleData(DynamicObject[] planOrders, Map<Object, Object> planOrderTargetMap,
			Map<Object, DynamicObject> targetOrderMap, String targetEntity);

	/**
	 * 投放失败的处理
	 * @param planOrders 计划订单
	 * @param errorMap 计划订单id-错误信息
	 * @param targetEntity 目标单据实体
	 */
	void failCustomHanleData(DynamicObject[] planOrders, Map<Long, String> errorMap, String targetEntity);
}
