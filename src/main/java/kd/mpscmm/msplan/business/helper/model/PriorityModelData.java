/*
 * A plain data holder for one item linked to a sub-item. It stores its settings, the ids of its
 * child nodes with their positions, and an optional validity window kept as epoch milliseconds.
 * The children map is created on the first putPosition call. isInValidRange treats a missing bound
 * as always valid.
 */
package kd.mpscmm.msplan.business.helper.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 子项关联的项目
 */
public class PriorityModelData {

	private int seq;

	/**
	 * 项目名称
	 */
	private String elementName;

	/**
	 * 项目类型
	 */
	private String elementtype;

	/**
	 * 项目对象
	 */
	private String elementobject;

	/**
	 * 项目排序
	 */
	private String sort;

	/**
	 * 关联策略
	 */
	private Long prioritydefine;

	private String fieldflag;

	/**
	 * 生效条件
	 */
	private String fruncondition;

	/**
	 * 子节点的id与顺序
	 */
	private Map<Long, Integer> children;

	/**
	 * 有效起
	 */
	private Long validFrom;
	/**
	 * 有效止
	 */
	private Long validEnd;

	/**
	 * Children are appended as "{id: ..., idx: ...}" pairs in HashMap iteration order, and the
	 * brackets stay empty when no child was ever added.
	 */
	@Override
	public String toString() {
		StringBuilder subs = new StringBuilder();
		if (children != null) {
			for (Map.Entry<Long, Integer> entry : children.entrySet()) {
				subs.append(String.format("{id: %s, idx: %s}", entry.getKey(), entry.getValue()));
			}
		}
		return String.format(
				"{seq: %s, elementName: %s, elementtype: %s, elementobject: %s, sort: %s, prioritydefine: %s, fieldflag: %s, fruncondition: %s, validFrom: %s, validEnd: %s, children: [%s]}",
				seq, elementName, elementtype, elementobject, sort,
				prioritydefine, fieldflag, fruncondition, validFrom, validEnd, subs);
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public String getElementName() {
		return elementName;
	}

	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	public String getElementtype() {
		return elementtype;
	}

	public void setElementtype(String elementtype) {
		this.elementtype = elementtype;
	}

	public String getElementobject() {
		return elementobject;
	}

	public void setElementobject(String elementobject) {
		this.elementobject = elementobject;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public Long getPrioritydefine() {
		return prioritydefine;
	}

	public void setPrioritydefine(Long prioritydefine) {
		this.prioritydefine = prioritydefine;
	}

	public String getFieldflag() {
		return fieldflag;
	}

	public void setFieldflag(String fieldflag) {
		this.fieldflag = fieldflag;
	}

	public String getFruncondition() {
		return fruncondition;
	}

	public void setFruncondition(String fruncondition) {
		this.fruncondition = fruncondition;
	}

	/**
	 * The map is created on the first call; putting the same id again replaces its previous
	 * position.
	 */
	public void putPosition(Long bdId, Integer pos) {
		if (children == null) {
			children = new HashMap<>(16);
		}
		children.put(bdId, pos);
	}

	/**
	 * Returns null both when no child was ever added and when this id is unknown.
	 */
	public Integer getPosition(Long bdId) {
		return children == null ? null : children.get(bdId);
	}

	/**
	 * Both dates must be non-null, since getTime is called on each of them; the two bounds are
	 * always set together here.
	 */
	public void setValidRange(Date from, Date end) {
		this.validFrom = from.getTime();
		this.validEnd = end.getTime();
	}

	/**
	 * 是否有效
	 * @param date 当前时间毫秒
	 * @return 是否有效
	 */
	public boolean isInValidRange(Long date) {
		// With either bound missing the item counts as valid at any time.
		if(this.validFrom == null || this.validEnd == null) {
			return true;
		}
		// Both bounds are inclusive: with from 1000 and end 2000, dates 1000 and 2000 pass and
		// 2001 fails. Once both bounds are set, date must not be null, because the comparison
		// unboxes it.
		return this.validFrom <= date && this.validEnd >= date;
	}

	/**
	 * 没有生效日期段
	 */
	public boolean isWithoutValidDate(){
		// Only the start is checked, since setValidRange is the only method that sets the bounds
		// and it sets both of them.
		return this.validFrom == null;
	}
}
