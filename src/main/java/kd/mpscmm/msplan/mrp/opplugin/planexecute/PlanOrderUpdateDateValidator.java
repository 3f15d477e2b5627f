/*
 * Checks the date fields on every row of the entryentity collection of each bill and records a
 * row-level error for each failed rule without stopping the loop. A missing start date or
 * completion date is reported on its own. When the needed pair is present, the preparation date
 * must not be after the start date, and the start date must not be after the completion date. Both
 * comparisons first drop the time of day by formatting to yyyyMMdd and parsing back, so only
 * calendar days are compared.
 */
package kd.mpscmm.msplan.mrp.opplugin.planexecute;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class PlanOrderUpdateDateValidator extends AbstractValidator {
    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void validate() {
        for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
            DynamicObject bill = rowDataEntity.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection(ENTRY_ENTITY);
            for (DynamicObject planOrder : entrys) {
                String billno = planOrder.getString("billno");//计划订单编号
                Date orderDate = planOrder.getDate("orderdate");//计划准备日期
                Date startdate = planOrder.getDate("startdate");//计划开始日期
                // A missing start date is reported here and also skips both comparisons below,
                // since each one needs a non-null start date.
                if(startdate==null){
                    this.addErrorMessage(rowDataEntity,
                            String.format(ResManager.loadKDString("计划订单（编号：%s）的“计划开始日期”不允许为空。", "PlanOrderUpdateDateValidator_0", "mpscmm-msplan-opplugin", new Object[0]), billno));

                }
                if(orderDate!=null && startdate!=null){//计划准备日期、计划开始日期都有值才进行该校验
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    try {
                        // Truncation makes times on the same day equal: a preparation time of
                        // 18:00 and a start time of 09:00 on one day compare as equal and pass.
                        orderDate = sdf.parse(sdf.format(orderDate));//截取到日的计划准备日期
                        // startdate keeps its truncated value, so the completion-date check below
                        // works on it, and truncating it again there gives the same day.
                        startdate = sdf.parse(sdf.format(startdate));//截取到日的计划开始日期
                        if(startdate.compareTo(orderDate)<0) {//不允许计划开始日期早于计划准备日期
                            this.addErrorMessage(rowDataEntity,
                                    String.format(ResManager.loadKDString("计划订单（编号：%s）的“计划开始日期”须晚于或等于“计划准备日期”，请修改。", "PlanOrderUpdateDateValidator_1", "mpscmm-msplan-opplugin", new Object[0]), billno));
                        }
                    } catch (ParseException e) {
                        // A parse failure becomes a row error rather than an exception, so the
                        // remaining rows and rules still run.
                        this.addErrorMessage(rowDataEntity,
                                String.format(ResManager.loadKDString("计划订单（编号：%s）的“计划开始日期”填写有误，请修改。", "PlanOrderUpdateDateValidator_2", "mpscmm-msplan-opplugin", new Object[0]), billno));
                    }
                }

                Date enddate = planOrder.getDate("enddate");//计划完成日期
                if(enddate==null){
                    this.addErrorMessage(rowDataEntity,
                            String.format(ResManager.loadKDString("计划订单（编号：%s）的“计划完成日期”不允许为空。", "PlanOrderUpdateDateValidator_3", "mpscmm-msplan-opplugin", new Object[0]), billno));
                }
                if(startdate!=null && enddate!=null){//计划开始日期、计划完成日期字段都有值才进行该校验
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    try {
                        startdate = sdf.parse(sdf.format(startdate));//截取到日的计划开始日期
                        enddate = sdf.parse(sdf.format(enddate));//截取到日的计划完成日期
                        // Equal days pass; a completion day is rejected only when it falls
                        // strictly before the start day.
                        if(enddate.compareTo(startdate)<0) {//不允许计划完成日期早于计划开始日期
                            this.addErrorMessage(rowDataEntity,
                                    String.format(ResManager.loadKDString("计划订单（编号：%s）未满足条件：“计划开始日期”≤“计划完成日期”。", "PlanOrderUpdateDateValidator_4", "mpscmm-msplan-opplugin", new Object[0]), billno));
                        }
                    } catch (ParseException e) {
                        this.addErrorMessage(rowDataEntity,
                                String.format(ResManager.loadKDString("计划订单（编号：%s）的“计划完成日期”填写有误，请修改。", "PlanOrderUpdateDateValidator_5", "mpscmm-msplan-opplugin", new Object[0]), billno));

                    }
                }
            }
        }
    }
}
