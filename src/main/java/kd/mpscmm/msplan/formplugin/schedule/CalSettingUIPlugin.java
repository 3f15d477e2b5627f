/*
 * Edits the run settings of a schedule plan. When opened with an "id" custom parameter, it loads
 * that msplan_scheduleplan record and copies the running type, predetermined time, repeat flag,
 * lose date and repeat pattern onto the form. Property changes keep dependent fields consistent: a
 * new running type resets the predetermined time and sets whether it is required and enabled, and
 * a change to repeat or repeat type clears every weekday and month-day checkbox. A lose date that
 * is not after now is cleared, and cron text is validated as it changes. OK checks the cron, the
 * predetermined time and the day selections, then returns every setting with op 0. Cancel returns
 * only op 2.
 */
package kd.mpscmm.msplan.formplugin.schedule;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TimeEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msplan.schedule.utils.CalSetingUtils;

import org.quartz.Calendar;
import org.quartz.TriggerUtils;
import org.quartz.impl.triggers.CronTriggerImpl;

public class CalSettingUIPlugin extends AbstractBillPlugIn {
	private static final String BTNCANCEL = "btncancel";
	private static final String BTNOK = "btnok";
	private static final String BTNRUNNING = "btnrunning";

	/**
	 * These are the checkbox keys for days of the month. getDays strips the leading "m", so "m15"
	 * becomes "15".
	 */
	private static final String[] MONTHDAY = { "m1", "m2", "m3", "m4", "m5", "m6", "m7", "m8", "m9", "m10", "m11",
			"m12", "m13", "m14", "m15", "m16", "m17", "m18", "m19", "m20", "m21", "m22", "m23", "m24", "m25", "m26",
			"m27", "m28", "m29", "m30", "m31" };
	/**
	 * getDays strips the three-letter "day" prefix, so the week list yields "7","1",...,"6" in
	 * this order. initData adds the prefix back to stored values.
	 */
	private static final String[] WEEKDAY = { "day7", "day1", "day2", "day3", "day4", "day5", "day6" };

	private static final String RUNNINGTYPE = "runningtype";
	private static final String PREDTIME = "predtime";
	private static final String REPEAT = "repeat";
	private static final String LOSEDATE = "losedate";
	private static final String REPEATTYPE = "repeattype";

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		FormShowParameter p = this.getView().getFormShowParameter();
		Map<String, Object> params = p.getCustomParams();

		if (params.get("id") == null) {
			return;
		}
		Object pk = params.get("id");
		initData(pk);
	}

	/**
	 * The stored day strings are comma separated. For example, daysofmon "1,15" checks m1 and m15.
	 * Repeat type "0" restores weekdays, "1" restores month days, and any other value restores the
	 * cron text.
	 */
	private void initData(Object pk) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, "msplan_scheduleplan");
		IDataModel model = this.getModel();
		model.setValue(RUNNINGTYPE, obj.get(RUNNINGTYPE));
		model.setValue(PREDTIME, obj.get(PREDTIME));
		model.setValue(REPEAT, obj.get(REPEAT));
		model.setValue(LOSEDATE, obj.get(LOSEDATE));

		// The repeat pattern is restored only when the stored repeat flag is true.
		if (obj.getBoolean(REPEAT)) {
			model.setValue(REPEATTYPE, obj.getString(REPEATTYPE));
			if ("0".equals(obj.getString(REPEATTYPE))) {
				String str = obj.getString("daysofweek");
				String[] arr = str.split(",");
				for (int i = 0; i < arr.length; i++) {
					model.setValue("day" + arr[i], Boolean.TRUE);
				}
			} else if ("1".equals(obj.getString(REPEATTYPE))) {
				String str = obj.getString("daysofmon");
				String[] arr = str.split(",");
				for (int i = 0; i < arr.length; i++) {
					model.setValue("m" + arr[i], Boolean.TRUE);
				}
			} else {
				model.setValue("cronplan", obj.getString("cronplan"));
			}
		}
	}

	private void clearMonthData() {
		for (String m : MONTHDAY) {
			this.getModel().setValue(m, Boolean.FALSE);
		}
	}

	private void clearWeekData() {
		for (String w : WEEKDAY) {
			this.getModel().setValue(w, Boolean.FALSE);
		}
	}

	public void click(EventObject evt) {
		Control btn = (Control) evt.getSource();
		Map<String, Object> params = new HashMap();
		switch (btn.getKey()) {
		case BTNOK:
			// The cron check runs before the other checks, and the dialog returns data and closes
			// only when both pass. On failure it stays open with the error shown.
			if (!checkCron(this.getModel().getValue("cronplan").toString()))
				return;
			if (validOp(params, 0)) {

				this.getView().returnDataToParent(params);
				this.getView().close();
			}
			break;
		case BTNCANCEL:
			// Cancel sends op 2 with no settings.
			params.put("op", Integer.valueOf(2));
			this.getView().returnDataToParent(params);
			this.getView().close();
			break;
		default:
			break;
		}
	}

	/**
	 * Collects the checked boxes in label order. For example, with m3 and m20 checked the month
	 * result is ["3","20"].
	 */
	private List<String> getDays(String[] label, boolean isWeek) {
		List<String> days = new ArrayList();
		int sub = isWeek ? 3 : 1;
		for (String element : label) {
			boolean day = ((Boolean) this.getModel().getValue(element)).booleanValue();
			if (day) {
				days.add(element.substring(sub));
			}
		}
		return days;
	}

	private List<String> getDaysOfMonth() {
		boolean b = false;
		return getDays(MONTHDAY, false);
	}

	private List<String> getDaysOfWeek() {
		boolean b = true;
		return getDays(WEEKDAY, true);
	}

	private boolean isMust(String t) {
		return Integer.parseInt(t) == 1;
	}

	public void propertyChanged(PropertyChangedArgs e) {
		String dn = e.getProperty().getName();
		switch (dn) {
		case RUNNINGTYPE:
			String type = (String) e.getChangeSet()[0].getNewValue();
			// Running type "1" makes the predetermined time required and enabled; any other number
			// makes it optional and disabled.
			setCustomState(isMust(type));
			break;

		case REPEAT:
			boolean repeated = ((Boolean) e.getChangeSet()[0].getNewValue()).booleanValue();
			repeatedChanged(repeated);
			break;

		case REPEATTYPE:
			repeattypechg();
			break;

		case LOSEDATE:
			Date lost = (Date) e.getChangeSet()[0].getNewValue();
			// The new date is cleared when CalSetingUtils.compare against the current time returns
			// zero or less.
			if ((null != lost) && CalSetingUtils.compare(lost, new Date(System.currentTimeMillis())) <= 0) {
				this.getModel().setValue(LOSEDATE, null);
			}
			break;

		case "cronplan":
			checkCron(e.getChangeSet()[0].getNewValue().toString());
			break;
		default:
			break;
		}
	}

	/**
	 * Only repeat type "2" is validated; a null or other repeat type passes. The text must parse
	 * under the Quartz cron definition, and its first two computed fire times must be at least
	 * 60000 ms apart. For example, "0/30 * * * * ?" gives a 30000 ms gap and is rejected, while "0
	 * 0/5 * * * ?" gives 300000 ms and passes. Any exception shows the format error and returns
	 * false.
	 */
	private boolean checkCron(String cron) {
		if (this.getModel().getValue("repeattype") == null) {
			return true;
		}
		if (!"2".equals(this.getModel().getValue(REPEATTYPE).toString())) {
			return true;
		}
		try {
			CronParser parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
			parser.parse(cron);
			CronTriggerImpl cronTriggerImpl = new org.quartz.impl.triggers.CronTriggerImpl();
			cronTriggerImpl.setCronExpression(cron);
			List<Date> dates = TriggerUtils.computeFireTimes(cronTriggerImpl, (Calendar) null, 2);

			long leadTime = Math.abs(dates.get(1).getTime() - dates.get(0).getTime());
			if (leadTime < 60000) {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("cron表达式的周期设置有误，只支持分钟级别的周期。",
								"CalSettingUIPlugin_6", "mpscmm-msplan-formplugin", new Object[0]));
				return false;
			}
		} catch (Exception e) {
			this.getView()
					.showErrorNotification(ResManager.loadKDString("cron表达式设置错误，请修改。", "CalSettingUIPlugin_7",
							"mpscmm-msplan-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

	public void registerListener(EventObject e) {
		this.addClickListeners(new String[] { BTNOK, BTNRUNNING, BTNCANCEL });
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	}

	/**
	 * Turning repeat on makes the repeat type required. Either way the week and month checkboxes
	 * are cleared.
	 */
	private void repeatedChanged(boolean repeated) {
		ComboEdit te = (ComboEdit) this.getView().getControl(REPEATTYPE);
		te.setMustInput(repeated);
		clearWeekData();
		clearMonthData();
	}

	/**
	 * A new repeat type discards the previous pattern: the day checkboxes and the cron text are
	 * cleared.
	 */
	private void repeattypechg() {
		clearWeekData();
		clearMonthData();
		this.getModel().setValue("cronplan", "");
	}

	/**
	 * The value is reset to -1 on every running-type change, and validAndInit treats -1 as
	 * missing.
	 */
	private void setCustomState(boolean isMust) {
		TimeEdit time = (TimeEdit) this.getView().getControl(PREDTIME);
		time.setMustInput(isMust);
		this.getModel().setValue(PREDTIME, Integer.valueOf(-1));
		this.getView().setEnable(Boolean.valueOf(isMust), new String[] { PREDTIME });
	}

	/**
	 * The map is filled only after both checks pass. The day entries are lists of stripped day
	 * numbers.
	 */
	private boolean validAndInit(Map<String, Object> h) {
		IDataModel model = this.getModel();
		String rt = (String) model.getValue(RUNNINGTYPE);
		Integer pred = (Integer) model.getValue(PREDTIME);
		// The predetermined time must be positive only when the running type is "1".
		if ((pred == null || pred.intValue() <= 0) && "1".equals(rt)) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("预约时间不能为空，请输入预约时间。", "CalSettingUIPlugin_8", "mpscmm-msplan-formplugin", new Object[0]));
			return false;
		}

		if (!validDays()) {
			return false;
		}

		h.put(RUNNINGTYPE, rt);
		h.put(LOSEDATE, model.getValue(LOSEDATE));
		h.put(REPEATTYPE, model.getValue(REPEATTYPE));
		h.put(PREDTIME, model.getValue(PREDTIME));
		h.put(REPEAT, model.getValue(REPEAT));
		h.put("cronplan", model.getValue("cronplan"));
		h.put("daysofweek", getDaysOfWeek());
		h.put("daysofmon", getDaysOfMonth());
		return true;
	}

	/**
	 * Runs only when repeat is on. Repeat type "2" needs no day selection here because checkCron
	 * covers it.
	 */
	private boolean validDays() {
		IDataModel model = this.getModel();
		if (((Boolean) model.getValue(REPEAT)).booleanValue()) {
			String repeattype = (String) model.getValue(REPEATTYPE);
			if ((repeattype == null) || ("".equals(repeattype))) {
				this.getView().showErrorNotification(ResManager.loadKDString("重复运算选择时，时间重复类型不能为空。",
						"CalSettingUIPlugin_9", "mpscmm-msplan-formplugin", new Object[0]));
				return false;
			}
			if (("0".equals(repeattype)) && (getDaysOfWeek().isEmpty())) {
				this.getView().showErrorNotification(ResManager.loadKDString("时间重复类型为周时，请选择周内的计划执行时间。",
						"CalSettingUIPlugin_10", "mpscmm-msplan-formplugin", new Object[0]));
				return false;
			}
			if (("1".equals(repeattype)) && (getDaysOfMonth().isEmpty())) {
				this.getView().showErrorNotification(ResManager.loadKDString("时间重复类型为月时，请选择月内的计划执行时间。",
						"CalSettingUIPlugin_11", "mpscmm-msplan-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}

	/**
	 * OK passes op 0, which is written after the settings.
	 */
	private boolean validOp(Map<String, Object> params, int op) {
		if (!validAndInit(params)) {
			return false;
		}
		params.put("op", Integer.valueOf(op));
		return true;
	}
}
