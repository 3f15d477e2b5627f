/*
 * Drives the planned-order date update form: row fills the entry grid, the confirm button runs the
 * date check, and the form's messages are compared in row order before the updatedate operation is
 * expected to fail.
 */
package kd.mpscmm.msplan.mrp.opplugin.planexecute;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.base.BaseView;
import kd.bos.standin.Host;

/** The date check of the planned-order date update. */
class PlanOrderUpdateDateValidatorTest {
    /**
     * Milliseconds per hour and per day, used by at.
     */
    private static final long HOUR = 3600L * 1000;
    private static final long DAY = 24 * HOUR;

    /**
     * Offsets a fixed base instant by whole days and hours; for example, at(1, 10) is 10 hours
     * after at(1, 0).
     */
    private static Date at(int day, int hour) {
        return new Date(1_767_225_600_000L + day * DAY + hour * HOUR);
    }

    private static void row(IDataModel model, String billno, Date prepare, Date start, Date end) {
        int row = model.createNewEntryRow("entryentity");
        model.setValue("billno", billno, row);
        model.setValue("orderdate", prepare, row);
        model.setValue("startdate", start, row);
        model.setValue("enddate", end, row);
    }

    @Test
    void refusesMissingDatesAndAStartOutsidePreparationAndEnd() {
        BaseView view = Host.openForm("mrp_planorderupdatedate");
        IDataModel model = view.getModel();
        // P1 starts two hours before its preparation time on the same day, yet no message is
        // expected for it, so this check does not refuse a same-day earlier start.
        row(model, "P1", at(1, 10), at(1, 8), at(1, 9));
        row(model, "P2", at(1, 0), null, at(3, 0));
        // P3 starts a day before its preparation, and P4 starts a day after its end; P2 and P5
        // lack the start and the end.
        row(model, "P3", at(3, 0), at(2, 0), at(4, 0));
        row(model, "P4", at(1, 0), at(3, 0), at(2, 0));
        row(model, "P5", at(1, 0), at(1, 0), null);
        view.itemClick("btnok");

        List<String> messages = view.getMessages().stream().map(BaseView.Message::text).toList();
        assertEquals(List.of("计划订单（编号：P2）的“计划开始日期”不允许为空。",
            "计划订单（编号：P3）的“计划开始日期”须晚于或等于“计划准备日期”，请修改。",
            "计划订单（编号：P4）未满足条件：“计划开始日期”≤“计划完成日期”。",
            "计划订单（编号：P5）的“计划完成日期”不允许为空。"), messages);
        assertFalse(view.invokeOperation("updatedate").isSuccess());
    }
}
