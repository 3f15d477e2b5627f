/*
 * Serves the rows of the common query report from a data set cached by an earlier step, whose
 * cache id arrives in the filter under "cacheid". When no cache id is given, it returns an empty
 * data set with a single string column "id", so the report still has a row layout.
 */
package kd.mpscmm.msplan.reportext;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.EmptyInput;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;

public class ReportExtCommonQueryPlugin extends ReportExtBaseQueryPlugin {
    @Override
    public DataSet doQuery(ReportQueryParam reportQueryParam, Object nodeId) {
        String cacheId = reportQueryParam.getFilter().getString("cacheid");
        Algo algo = Algo.create(this.getClass().getSimpleName());
        // A blank or missing cache id yields zero rows instead of a cache lookup.
        return StringUtils.isBlank(cacheId)
                ? algo.createDataSet(new Input[]{new EmptyInput(new RowMeta(new Field[]{new Field("id", DataType.StringType)}))})
                : Algo.getCacheDataSet(cacheId).toDataSet(algo, false);
    }

    @Override
    public String getReportEntity(ReportQueryParam queryParam) {
        return "msplan_report_commonquery";
    }
}
