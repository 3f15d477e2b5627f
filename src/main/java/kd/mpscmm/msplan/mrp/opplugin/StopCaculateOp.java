/*
 * Manually stops running calculation records and marks them as terminated. Before the operation,
 * the framework is asked to load the status, progress, plan program and time fields. Inside the
 * transaction, each record's stored status is read again. Records not in status "D" get an error.
 * The rest are set to status "C", get their progress and elapsed minutes filled in, and ask two
 * remote services to stop work when the plan or record id is positive. Each of those records is
 * then saved, and only these records remain as the operation's data entities.
 */
package kd.mpscmm.msplan.mrp.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 终止运算操作
 **/
public class StopCaculateOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Every field that beginOperationTransaction reads or overwrites is listed here, so it is
		// loaded with the data entities.
		e.getFieldKeys().add("calculatestatus");
		e.getFieldKeys().add("calculatepro");
		e.getFieldKeys().add("plangram");
		e.getFieldKeys().add("startdate");
		e.getFieldKeys().add("enddate");
		e.getFieldKeys().add("summin");
		e.getFieldKeys().add("plangramentity");
	}


	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {

		// Holds only the records that passed the status check; it replaces the operation's data
		// entities at the end.
		List<DynamicObject> successObjs = new ArrayList<>();

		for (DynamicObject obj : e.getDataEntities()) {
			Long id = (Long) obj.getPkValue();
			// 状态分析
			QFilter qFilter = new QFilter("id", "=", id);
			String entityType = obj.getDynamicObjectType().getName();
			// The status is read from the database by id rather than taken from the loaded entity,
			// so the check uses the value stored at this moment.
			DynamicObject log = QueryServiceHelper.queryOne(entityType, "id,calculatestatus", new QFilter[] { qFilter });
			String calculatestatus = log.getString("calculatestatus");
			// Only status "D" may be stopped; any other record gets an error, is not saved and is
			// left out of successObjs.
			if (!"D".equals(calculatestatus)) {
				operationResult.addErrorInfo(this.buildErrMessage(obj, new KDBizException(new ErrorCode(ResManager.loadKDString("终止运算", "StopCaculateOp_3", "mpscmm-msplan-opplugin", new Object[0]), ResManager.loadKDString("计算状态非运行中，禁止手动终止。", "StopCaculateOp_2", "mpscmm-msplan-opplugin", new Object[0])), new Object[0])));
				continue;
			}

			obj.set("calculatestatus", "C");

			// 进度
			BigDecimal calculatepro = obj.getBigDecimal("calculatepro");
			// A missing, zero or negative progress becomes 50; a positive progress is kept as it
			// is.
			if (calculatepro == null || calculatepro.compareTo(BigDecimal.ZERO) <= 0) {
				obj.set("calculatepro", 50.0);
			}

			Date startDate = obj.getDate("startdate");
			Date endDate = obj.getDate("enddate");
			// Each missing date falls back to the current time, so a record with neither date ends
			// up with about zero elapsed minutes.
			startDate = (startDate == null ? new Date() : startDate);
			endDate = (endDate == null ? new Date() : endDate);
			long milli = endDate.getTime()-startDate.getTime();

			// Milliseconds become minutes with two decimals, rounded up; for example 90001 ms /
			// 60000 = 1.50002, stored as 1.51.
			BigDecimal sumMin = new BigDecimal(milli + "").divide(new BigDecimal("60000"), 2, RoundingMode.UP);
			// The defaulted dates are written back so the stored dates match the stored minutes.
			obj.set("startdate", startDate);
			obj.set("enddate", endDate);
			obj.set("summin", sumMin);

			// 停止plangram计算，根据参数：plangramentity,plangram
			long plan = obj.getLong("plangram");
			String plangramentity = obj.getString("plangramentity");
			stopCalc(plan, plangramentity);

			// 终止计划计算
			stopMsplanCalc(id);

			// Saved one record at a time, after both stop calls for that record have returned.
			SaveServiceHelper.update(new DynamicObject[] { obj });

			successObjs.add(obj);
		}

		e.setDataEntities(successObjs.toArray(new DynamicObject[0]));
	}

	/**
	 * 停止plan产生的计划
	 */
	private void stopCalc(long plan, String plangramentity) {
		// A plan id of zero or less means no plan program, so nothing is called; a blank
		// plangramentity selects the one-argument form of the call.
		if (plan > 0) {
			if (StringUtils.isBlank(plangramentity)) {
				DispatchServiceHelper.invokeBizService("mmc", "mrp",
						"IMRPStopCalcService", "stopCalc",
						new Object[] { String.valueOf(plan) });
			} else {
				DispatchServiceHelper.invokeBizService("mmc", "mrp",
						"IMRPStopCalcService", "stopCalc",
						new Object[] { String.valueOf(plan), plangramentity });
			}
		}
	}


	/**
	 * 根据logid终止本模块生成的计划
	 */
	private void stopMsplanCalc(long logid) {
		// 根据logid停止
		if (logid > 0) {
			DispatchServiceHelper.invokeBizService("mpscmm", "msplan",
					"IMRPCalcRuntimeService", "stopCalc",
					new Object[] { logid });
		}
	}

	/**
	 * 构建错误信息
	 */
	private ValidationErrorInfo buildErrMessage(DynamicObject obj, KDBizException exp) {
		Object pkId = obj.getPkValue();
		int dataIndex = 0;
		int rowIndex = 0;
		ErrorLevel errorLevel = ErrorLevel.Error;
		String msg = exp.getMessage();

		ValidationErrorInfo info;

		// The error is tied to the record's primary key with data and row index 0, and carries the
		// same localized title as the ErrorCode built in beginOperationTransaction.
		info = new ValidationErrorInfo("", pkId, dataIndex, rowIndex, this.getClass().getName(),
				ResManager.loadKDString("终止运算",
						"StopCaculateOp_3", "mpscmm-msplan-opplugin", new Object[0]), msg, errorLevel);

		return info;
	}
}
