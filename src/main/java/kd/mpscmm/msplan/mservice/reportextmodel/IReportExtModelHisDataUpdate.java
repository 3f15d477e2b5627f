package kd.mpscmm.msplan.mservice.reportextmodel;

/**
 * 报表取数模型历史数据更新服务
 */
public interface IReportExtModelHisDataUpdate {

    /**
     * 执行历史数据更新
     *
     * @return 保存失败的模型及原因，全部成功时为空串
     */
    String execUpdate();
}
