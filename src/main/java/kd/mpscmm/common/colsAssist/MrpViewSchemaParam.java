/*
 * Carries the settings of an organization view schema as plain properties. These are the id of an
 * existing schema, or 0 for a new one, an optional custom id for a new one, the number and name,
 * the organization type code and id, and a start and end date. No method checks or derives any
 * value.
 */
package kd.mpscmm.common.colsAssist;

import java.util.Date;

/**
 * 组织视图方案参数
 */
public class MrpViewSchemaParam {
    // 已存在方案的ID，0 表示新增
    private long id;
    // 新增方案使用的自定义ID
    private Long customId;
    private String number;
    private String name;
    // 组织类型编码及ID
    private String viewType;
    private long viewTypeId;
    private Date startDate;
    private Date endDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getCustomId() {
        return customId;
    }

    public void setCustomId(Long customId) {
        this.customId = customId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public void setViewTypeId(long viewTypeId) {
        this.viewTypeId = viewTypeId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
