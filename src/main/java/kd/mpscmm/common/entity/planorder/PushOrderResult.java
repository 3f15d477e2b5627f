/*
 * Holds the outcome of pushing plan orders as five independent properties with plain getters and
 * setters. No field is initialized here, so each getter returns null until its setter has run.
 * Failure texts and drop logs are keyed by plan order id, while target orders and saved ids are
 * plain lists.
 */
package kd.mpscmm.common.entity.planorder;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 计划订单投放结果：投放/保存的目标单据、失败信息（计划订单id-错误）、通过校验的计划订单、保存成功的目标单据id及投放日志
 */
public class PushOrderResult {

	private List<DynamicObject> targetOrders;
	private Map<Long, String> errorMap;
	private List<Long> planOrderIds;
	private List<Object> successPkIds;
	/**
	 * Each plan order id maps to its own map of named log values.
	 */
	private Map<Long, Map<String, Object>> dropLogMap;

	public List<DynamicObject> getTargetOrders() {
		return targetOrders;
	}

	public void setTargetOrders(List<DynamicObject> targetOrders) {
		this.targetOrders = targetOrders;
	}

	public Map<Long, String> getErrorMap() {
		return errorMap;
	}

	public void setErrorMap(Map<Long, String> errorMap) {
		this.errorMap = errorMap;
	}

	public List<Long> getPlanOrderIds() {
		return planOrderIds;
	}

	public void setPlanOrderIds(List<Long> planOrderIds) {
		this.planOrderIds = planOrderIds;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}

	public void setSuccessPkIds(List<Object> successPkIds) {
		this.successPkIds = successPkIds;
	}

	public Map<Long, Map<String, Object>> getDropLogMap() {
		return dropLogMap;
	}

	public void setDropLogMap(Map<Long, Map<String, Object>> dropLogMap) {
		this.dropLogMap = dropLogMap;
	}
}
