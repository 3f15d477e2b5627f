/*
 * Validates the audit, submit and enable operations on waste ratio records. validate picks a
 * localized operation label from the operate key and passes it to verifyAudit; submit is given the
 * audit label. For each row, verifyAudit rejects the second and any later rows in the same batch
 * that share a create org and material type. It also rejects a row when an enabled record in
 * status "C" with the same pair already exists. No other operation keys are checked.
 */
package kd.mpscmm.msplan.mrp.opplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 损耗率审核/启用校验
 */
public class WasteratioAuditValidator extends AbstractValidator {

	/**
	 * Entity queried for existing audited, enabled records.
	 */
	private static final String MRPWASTERATIO = "mrp_wasteratio";
	private static final String AUDIT = "audit";
	private static final String ENABLE = "enable";
	private static final String SUBMIT = "submit";

	public void validate() {
		String operate = this.getOperateKey();

		// Submit falls through to the audit case, so it is checked and worded exactly like audit.
		switch (operate) {
			case AUDIT:
			case SUBMIT:
				String op = ResManager.loadKDString("审核", "WasteratioAuditValidator_0",
						"mpscmm-msplan-opplugin", new Object[0]);
				verifyAudit(op);
				break;

			case ENABLE:
				String opt = ResManager.loadKDString("启用", "WasteratioAuditValidator_1",
						"mpscmm-msplan-opplugin", new Object[0]);
				verifyAudit(opt);
				break;

			default:
				break;
		}
	}

	/**
	 * 单据启用/审核校验
	 * @param operate 操作
	 */
	private void verifyAudit(String operate) {
		// Counts rows per "org_materialtype" key within this one call, so duplicates are only
		// detected inside the current batch.
		Map<String, Integer> map = new HashMap<>();

		for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
			DynamicObject wasteratio = rowDataEntity.getDataEntity();
			DynamicObject createorg = wasteratio.getDynamicObject("createorg");
			// 物料分类
			DynamicObject materialtype = wasteratio.getDynamicObject("materialtype");

			// The label passed in is compared with the same localized strings to choose the
			// wording of the duplicate message.
			boolean isEnable = StringUtils.equalsIgnoreCase(ResManager.loadKDString("启用", "WasteratioAuditValidator_1",
					"mpscmm-msplan-opplugin", new Object[0]), operate);
			boolean isAudit = StringUtils.equalsIgnoreCase(ResManager.loadKDString("审核", "WasteratioAuditValidator_0",
					"mpscmm-msplan-opplugin", new Object[0]), operate);

			if (isEnable || isAudit) {
				// Duplicates are counted by create org and material type: the second row of a pair in
				// the same batch fails.
				String key = createorg.getPkValue() + "_" + materialtype.getPkValue();
				// The first row of a key stores 1 and passes; each later row increments the count
				// and is rejected. For example, the third row reads 2, stores 3 and reports 3
				// rows.
				Integer i = map.get(key);
				if (i != null) {
					map.put(key, i + 1);
					StringBuilder sb = new StringBuilder();
					if (isEnable) {
						sb.append(String.format(ResManager.loadKDString("物料分类编码“%1$s“：同时%2$s多条数据，默认将第一条设置为可用状态。",
								"WasteratioAuditValidator_3", "mpscmm-msplan-opplugin", new Object[0]),
								materialtype.getString("number"), operate));
					} else {
						sb.append(String.format(ResManager.loadKDString("物料分类编码”%1$s”：同时选择%2$s条数据，默认将第一条设置为已”%3$s”状态。",
								"WasteratioAuditValidator_4", "mpscmm-msplan-opplugin", new Object[0]),
								materialtype.getString("number"), i + 1, operate));
					}

					addErrorMessage(rowDataEntity, sb.toString());
					// A rejected duplicate skips the database check, so it gets only one message.
					continue;
				} else {
					map.put(key, 1);
				}
			}

			// 已存在同组织同物料分类的已审核可用数据，不允许操作
			QFilter[] qfArr = new QFilter[4];
			// All four filters must match: same create org, same material type, enabled, and
			// status 'C'.
			qfArr[0] = new QFilter("createorg", "=", createorg.getPkValue());
			qfArr[1] = new QFilter("materialtype", "=", materialtype.getPkValue());
			qfArr[2] = new QFilter("enable", "=", true);
			qfArr[3] = new QFilter("status", "=", 'C');

			// A row that passed the batch check can still fail here when a matching record is
			// already stored.
			if (QueryServiceHelper.exists(MRPWASTERATIO, qfArr)) {
				StringBuilder sb = new StringBuilder();
				sb.append(String.format(ResManager.loadKDString("物料分类编码“%1$s“：已存在已审核可用的物料分类，不允许%2$s。",
						"WasteratioAuditValidator_2", "mpscmm-msplan-opplugin", new Object[0]),
						materialtype.getString("number"), operate));
				addErrorMessage(rowDataEntity, sb.toString());
			}
		}
	}
}
