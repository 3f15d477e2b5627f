/* Stand-in for the host platform: a report column showing one field of the query's rows (a base
 * data column: the entity its ids refer to and the property it shows; hidden columns stay in the list). */
package kd.bos.entity.report;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ReportColumn extends AbstractReportColumn {
    private static final long serialVersionUID = 1L;
    private String fieldKey;
    private String fieldType;
    private boolean zeroShow;
    private int scale;
    private boolean hide;
    private String entityId;
    private String displayProp;
    private String refBasedataProp;
    private String measureUnitField;
    private int checkBoxReportShowStyle;
    private transient IDataEntityProperty fieldProperty;
    private ColumnStyle style;

    /** A base data column: the field holds ids of the entity. */
    public static ReportColumn createBaseDataColumn(String fieldKey, String entityId) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(fieldKey);
        column.setFieldType("basedata");
        column.entityId = entityId;
        return column;
    }

    /** A column showing a property of the base data another column (refBasedataProp) refers to. */
    public static ReportColumn createBaseDataPropColumn(String fieldKey, String refBasedataProp, String displayProp) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(fieldKey);
        column.setFieldType("basedataprop");
        column.refBasedataProp = refBasedataProp;
        column.displayProp = displayProp;
        return column;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public void setMeasureUnitField(String measureUnitField) {
        this.measureUnitField = measureUnitField;
    }

    public void setCheckBoxReportShowStyle(int checkBoxReportShowStyle) {
        this.checkBoxReportShowStyle = checkBoxReportShowStyle;
    }

    public void setFieldProperty(IDataEntityProperty fieldProperty) {
        this.fieldProperty = fieldProperty;
    }

    public void setStyle(ColumnStyle style) {
        this.style = style;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
