/*
 * Plain holder of one dynamic report field's parameters: id, name, comma-separated base data
 * reference properties, base entity id, combo items and flex type. It does no checking.
 */
package kd.mpscmm.msplan.business.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.entity.commonfield.ComboItem;

/**
 * 动态字段业务数据：由报表扩展模型的字段参数填充，供各动态字段创建器读取
 */
public class DynamicFieldBo {

	/**
	 * 字段标识（动态属性名）
	 */
	private String id;

	/**
	 * 字段名称
	 */
	private String name;

	/**
	 * 基础资料引用属性，逗号分隔
	 */
	private String refProp;

	/**
	 * 基础资料实体标识
	 */
	private String baseEntityId;

	/**
	 * 下拉选项
	 */
	private List<ComboItem> comboItems = new ArrayList<>(10);

	/**
	 * 弹性域类型
	 */
	private long flexType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRefProp() {
		return refProp;
	}

	public void setRefProp(String refProp) {
		this.refProp = refProp;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public void setBaseEntityId(String baseEntityId) {
		this.baseEntityId = baseEntityId;
	}

	/**
	 * Returns the list itself, so changes made through it change this object. The list starts
	 * empty rather than null.
	 */
	public List<ComboItem> getComboItems() {
		return comboItems;
	}

	/**
	 * Replaces the list reference; a null argument makes getComboItems return null.
	 */
	public void setComboItems(List<ComboItem> comboItems) {
		this.comboItems = comboItems;
	}

	public long getFlexType() {
		return flexType;
	}
}
