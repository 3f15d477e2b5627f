/*
 * Contract for writing a calculation run's log: set header fields, open and update a step row,
 * save, and read the log's start date.
 */
package kd.mpscmm.msplan.mservice.service.mrp.runner;

import java.util.Date;

/**
 * 运行日志记录：表头字段与步骤分录
 */
public interface IExecuteLogRecorder {

    void initMRPRunLog();

    void createStepLog(int stepIdx, String stepDesc);

    void updateStepLog(String field, Object value);

    void updateRunLog(String field, Object value);

    void saveStepLog(boolean stepEnd);

    Date getLogStartDate();
}
