/*
 * Drives the embedded filter grid page that the report form opens in its container. The page reads
 * the "reportModelConfigId" custom parameter, loads that report model configuration and builds a
 * dynamic entity type from it. That entity type supplies the grid's filter columns when data is
 * bound, and again whenever an F7 lookup is clicked. When no configuration applies, the grid is
 * pointed at an empty placeholder entity.
 */
package kd.mpscmm.msplan.reportext;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.FilterGridF7ClickEvent;
import kd.bos.form.control.events.FilterGridF7ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mpscmm.common.util.ConvertUtils;
import kd.mpscmm.msplan.business.report.ReportExtHelper;

public class ReportExtFilterFormPlugin extends AbstractFormPlugin implements FilterGridF7ClickListener {
    @Override
    public void initialize() {
        super.initialize();

        // The listener is registered during initialize, so F7 clicks are routed to
        // filterGridF7Click before any data binding happens.
        FilterGrid filterGrid = getFilterGrid();
        if (filterGrid != null) {
            filterGrid.addFilterGridF7ClickEvents(this);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FilterGrid filterGrid = getFilterGrid();
        if (filterGrid == null) {
            return;
        }

        // A null result covers both a zero configuration id and an id with no stored
        // configuration, and both fall back to the placeholder entity.
        MainEntityType dynamicEntityType = newDynamicEntityType();
        if (dynamicEntityType == null) {
            filterGrid.setEntityNumber("msplan_report_emptyentity");
            return;
        }

        GetFilterFieldsParameter filterFieldsParameter = new GetFilterFieldsParameter(dynamicEntityType);
        // Empty-alias field properties are requested so that fields without an alias still get
        // filter columns.
        filterFieldsParameter.setNeedAliasEmptyFieldProp(true);
        List<Map<String, Object>> columnsMap = EntityTypeUtil.createFilterColumns(filterFieldsParameter);
        filterGrid.setFilterColumns(columnsMap);
        // 过滤字段永远都是空条件
        filterGrid.SetValue(new FilterCondition());

        // The main entity type is set after the columns, so later F7 clicks and condition parsing
        // resolve against the same dynamic type.
        filterGrid.setMainEntityType(dynamicEntityType);
    }

    @Override
    public void filterGridF7Click(FilterGridF7ClickEvent filterGridF7ClickEvent) {
        FilterGrid filterGrid = (FilterGrid) filterGridF7ClickEvent.getSource();

        // The entity type is rebuilt from the configuration on every click rather than kept
        // between events, so the lookup always sees the current configuration.
        MainEntityType dynamicEntityType = newDynamicEntityType();
        filterGrid.setMainEntityType(dynamicEntityType);
    }

    private FilterGrid getFilterGrid() {
        return getControl("filtergridap");
    }

    private MainEntityType newDynamicEntityType() {
        // The id comes from the show parameter set by ReportExtFormPlugin.reloadFilterView, which
        // passes 0 when no report model configuration matched the report header.
        Long reportModelConfigId = ConvertUtils.toLong(
                this.getView().getFormShowParameter().getCustomParam("reportModelConfigId"));
        if (reportModelConfigId == 0L) {
            return null;
        }

        DynamicObject reportModelConfig = ReportExtHelper.getReportModelConfig(reportModelConfigId);
        if (reportModelConfig == null) {
            return null;
        }
        return ReportExtHelper.createMainEntityType(reportModelConfig);
    }
}
