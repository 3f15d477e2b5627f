/*
 * Drives the execution-rule form's cascading dropdowns from the chosen log entity. Picking a log
 * entity, or binding data, collects every combo property of that entity and of its entry entities
 * into the logstatus dropdown. The options of the chosen combo then fill the start, finish and
 * error status dropdowns. Two page-cache JSON maps, logstatusMap and statusMap, carry
 * value-to-label lookups from the fill methods to propertyChanged, which writes the matching *_txt
 * text fields. afterBindData runs the log-status fill first and the status-type fill second.
 */
package kd.mpscmm.msplan.formplugin.schedule;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 计划排程-执行规则，单据插件
 * 日志对象字段的引入、下拉字段的处理
 */
public class ExecuteRuleFormPlugin extends AbstractFormPlugin implements AfterF7SelectListener {

	@Override
	public void initialize() {
		super.initialize();
		// 注册监听
		BasedataEdit bd = (BasedataEdit) getControl("logentity");
		// Makes afterF7Select run whenever a log entity is picked, so the logstatus options follow
		// the new entity.
		bd.addAfterF7SelectListener(this);
		ComboEdit ce = (ComboEdit) getControl("logstatus");
		ce.addItemClickListener(this);
	}

	@Override
	public void afterF7Select(AfterF7SelectEvent event) {
		// 根据日志对象，初始化可选日志状态
		setLogStatusComboItemsForLogentity();
	}

	/**
	 * 根据日志对象，初始化可选日志状态（主实体及明细实体中的下拉属性）
	 */
	private void setLogStatusComboItemsForLogentity() {
		// 配单信息
		DynamicObject model = getModel().getDataEntity();
		// 日志对象
		DynamicObject logEntity = model.getDynamicObject("logentity");

		// The list stays empty when no log entity is chosen, so the logstatus dropdown is cleared
		// instead of keeping the previous entity's options.
		List<ComboItem> items = new ArrayList<ComboItem>(3);
		if (logEntity != null) {
			// 日志实体类型（可能带有明细实体）
			MainEntityType mt = MetadataServiceHelper
					.getDataEntityType(logEntity.getString("number"));
			// 遍历所有的实体,找出其中所有的下拉属性
			Map<String, String> logstatusMap = new HashMap<String, String>(8);
			// getAllEntities holds the main entity under the log entity's number and each entry
			// entity under its own key. The header is recognised by comparing the key with that
			// number.
			for (Map.Entry<String, EntityType> entry : mt.getAllEntities().entrySet()) {
				DataEntityPropertyCollection entryPros = entry.getValue().getProperties();
				String key = entry.getKey();
				for (IDataEntityProperty prop : entryPros)
					// 下拉类型属性
					if ((prop instanceof ComboProp)) {
						// 主实体下拉属性，用属性Name 如status；用属性DisplayName(展示名称）作显示文本
						if (logEntity.getString("number").equals(key)) {
							// Example: a header combo "status" gets the value "status", while an
							// entry combo "entrystatus" in "entryentity" gets
							// "entryentity.entrystatus". The dot later decides which branch
							// setStatusTypeComboItemsForLogStatus takes.
							items.add(new ComboItem(prop.getDisplayName(), prop.getName()));
						} else {
							// 明细实体下拉属性，实体Key.状态属性 ，如entryentity.entrystatus
							String name = key + "." + prop.getName();
							items.add(new ComboItem(prop.getDisplayName(), name));
						}
						// Reads back the value of the item just appended, so both branches share
						// one map write. A repeated value overwrites the earlier label.
						logstatusMap.put(items.get(items.size() - 1).getValue(), prop.getDisplayName().toString());
					}
			}
			// The map is keyed by the combo value (a header field's name, or entityKey.propName for
			// an entry field), as propertyChanged looks it up.
			getPageCache().put("logstatusMap", SerializationUtils.toJsonString(logstatusMap));
		}
		ComboEdit ce = (ComboEdit) getControl("logstatus");
		ce.setComboItems(items);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 初始化可选日志状态
		setLogStatusComboItemsForLogentity();
		// 初始化状态类型
		setStatusTypeComboItemsForLogStatus();
	}

	/**
	 * 设置状态类型
	 */
	private void setStatusTypeComboItemsForLogStatus() {
		// 配单信息
		DynamicObject model = getModel().getDataEntity();
		// 日志对象（用于获取要配单的日志实体类型）
		DynamicObject logEntity = model.getDynamicObject("logentity");
		if (logEntity != null) {
			// 日志实体类型（单据头+子单据体）
			MainEntityType mt = MetadataServiceHelper
					.getDataEntityType(logEntity.getString("number"));
			// 实体类型属性集合
			DataEntityPropertyCollection props = mt.getProperties();
			// Items stay empty when logstatus is blank or does not name a combo property, which
			// clears all three status dropdowns.
			List<ComboItem> items = new ArrayList<ComboItem>(3);
			// 配单中选择的日志状态字段
			String statusField = model.getString("logstatus");
			if (StringUtils.isEmpty(statusField)) {
				// 如果该字段为空,状态可用数据为空集合
			}
			// 如果是明细中的字段
			else if (statusField.indexOf('.') > -1) {
				HashSet<String> selectedEntity = new HashSet<String>(8);
				// 所有实体（含明细实体类型）
				for (String entityKey : mt.getAllEntities().keySet()) {
					selectedEntity.add(entityKey);
				}
				// 遍历所有的实体
				for (Map.Entry<String, EntityType> entry : mt.getAllEntities().entrySet()) {
					DataEntityPropertyCollection entryPros = entry.getValue().getProperties();
					String key = entry.getKey();

					// 状态字段所属的实体
					String statusEntityKey = statusField.substring(0, statusField.indexOf("."));
					// Only the entity named by the part before the first dot is examined. For
					// example, "entryentity.entrystatus" gives the entity "entryentity" and the
					// property "entrystatus".
					if (key.equals(statusEntityKey)) {
						String status = statusField.substring(statusField.indexOf(".") + 1);
						IDataEntityProperty dp = entryPros.get(status);
						// 如果是下拉属性
						if ((dp instanceof ComboProp)) {
							ComboProp cp = (ComboProp) dp;
							// Each ValueMapItem's name is the display text and its value is the
							// stored code. statusMap maps code to text for propertyChanged.
							List<ValueMapItem> candidates = cp.getComboItems();
							Map<String, String> statusMap = new HashMap<String, String>(8);
							for (ValueMapItem c : candidates) {
								items.add(new ComboItem(c.getName(), c.getValue()));
								statusMap.put(c.getValue(), c.getName().toString());
							}
							getPageCache().put("statusMap", SerializationUtils.toJsonString(statusMap));
						}
					}
				}
			}
			// 如果是单据体（主单据体）中字段
			else {
				// 下拉属性
				IDataEntityProperty dp = props.get(statusField);
				// A value without a dot is looked up only among the main entity's own properties.
				if ((dp instanceof ComboProp)) {
					ComboProp cp = (ComboProp) dp;
					List<ValueMapItem> candidates = cp.getComboItems();
					Map<String, String> statusMap = new HashMap<String, String>(8);
					for (ValueMapItem c : candidates) {
						items.add(new ComboItem(c.getName(), c.getValue()));
						statusMap.put(c.getValue(), c.getName().toString());
					}
					getPageCache().put("statusMap", SerializationUtils.toJsonString(statusMap));
				}
			}
			// One option list is shared by the start, finish and error status dropdowns.
			ComboEdit ce = (ComboEdit) getControl("startstatus");
			ce.setComboItems(items);
			ce = (ComboEdit) getControl("finishstatus");
			ce.setComboItems(items);
			ce = (ComboEdit) getControl("errorstatus");
			ce.setComboItems(items);
		}
	}

	/**
	 * Copies the labels of the selected codes into the companion *_txt fields using the cached
	 * maps. After any of these four fields changes, it rebuilds the status dropdowns.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// 发生变化的属性对象
		String pName = e.getProperty().getName();
		// 日志状态
		if ("logstatus".equals(pName)) {
			// 可选日志状态
			Map<String, String> logstatusMap = (Map<String, String>) JSON.parse(getPageCache().get("logstatusMap"));
			// Without a cached map the text field is left as it was, but the status options are
			// still rebuilt.
			if (logstatusMap != null)
				// 日志状态（文本）
				getModel().setValue("logstatus_txt", logstatusMap.get((String) getModel().getValue("logstatus")));
			// 更新状态类型
			setStatusTypeComboItemsForLogStatus();
		} else if ("startstatus".equals(pName) || "finishstatus".equals(pName) || "errorstatus".equals(pName)) {
			// 状态Map
			Map<String, String> logstatusMap = (Map<String, String>) JSON.parse(getPageCache().get("statusMap"));
			if (logstatusMap != null) {
				String status = (String) getModel().getValue(pName);
				if ((status != null) && (status.length() > 0)) {
					// 状态值集合(逗号分隔的字符串判定)
					String[] statusSet = status.split(",");
					StringBuilder sb = new StringBuilder();
					for (String string : statusSet) {
						if (string.length() > 0) {
							sb.append(logstatusMap.get(string));
							sb.append(',');
						}
					}
					// If every piece was empty, nothing was appended and the text field is
					// cleared.
					if (sb.length() > 0)
						getModel().setValue(pName + "_txt", sb.substring(0, sb.length() - 1));
					else {
						getModel().setValue(pName + "_txt", null);
					}
				} else {
					getModel().setValue(pName + "_txt", null);
				}
			}
			// 更新可选状态类型
			setStatusTypeComboItemsForLogStatus();
		}
	}
}
