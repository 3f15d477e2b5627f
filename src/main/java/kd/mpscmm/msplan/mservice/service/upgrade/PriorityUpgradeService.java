/*
 * Fills in blank element names on plan priority definitions. A left-join query finds definition
 * rows whose felementname is a single space and whose priority type is nonzero, and takes the name
 * from the priority entries of element type '2' that match on object and priority id. Rows with a
 * usable name and id are gathered into batches of up to 1000 and written back through a
 * parameterized batch update. Any exception is caught and reported in the returned UpgradeResult
 * rather than rethrown.
 */
package kd.mpscmm.msplan.mservice.service.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @Description 回填 t_msplan_pdefine 中为空的 felementname 字段
 */
public class PriorityUpgradeService implements IUpgradeService {
    private static final String ALGO_KEY = PriorityUpgradeService.class.getName();
    private static final DBRoute DB_ROUTE = DBRoute.of("scm");
    private static final int BATCH_NUM = 1000;

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            upgrade();
            result.setSuccess(true);
            result.setLog("PriorityUpgradeService upgrade success");
        } catch (Exception e) {
            result.setSuccess(false);
            // Only the exception message reaches the result, so the cause is reported as text.
            result.setErrorInfo(e.getMessage());
            result.setLog("PriorityUpgradeService upgrade failed");
        }
        return result;
    }

    private void upgrade() {
        //查询要素名称为空的优先级定义及其对应的要素名称
        String queryPdefineInfo = "select t.fid,s.felementname from t_msplan_pdefine t " +
                "left join (select e.felementname,p.fid,e.fobjectid from t_mrp_priority p " +
                "left join t_mrp_priorityentry e on p.fid = e.fid where e.felementtype = '2') s " +
                "on s.fobjectid = t.ffobjectid and s.fid = t.fprioritytype where t.felementname = ' ' and t.fprioritytype != 0;";

        DataSet dropLogDataSet = DB.queryDataSet(ALGO_KEY, DB_ROUTE, queryPdefineInfo);

        List<Object[]> updateParamList = new ArrayList<>(BATCH_NUM);
        for (Row row : dropLogDataSet) {
            Object[] param = new Object[2];
            String felementname = row.getString("felementname");
            // A definition with no matching priority entry gets a null name from the left join, so
            // it is skipped and keeps its current value.
            if (!StringUtils.isNotBlank(felementname)){
                continue;
            }

            // The array order must match the update placeholders: the name comes first, then the
            // fid.
            param[0] = felementname;
            Long fid = row.getLong("fid");
            // Rows with a zero id are skipped so that they never become update targets.
            if (fid == 0L){
                continue;
            }
            param[1] = fid;
            updateParamList.add(param);
            // The batch is written only when it reaches BATCH_NUM. For example, 2500 qualifying
            // rows are written at 1000 and at 2000, and the last 500 are written after the loop.
            if (updateParamList.size() < BATCH_NUM ){
                continue;
            }
            handleBatch(updateParamList);
            // Clearing the list starts the next batch, so rows already sent are not sent again.
            updateParamList.clear();
        }
        if (!updateParamList.isEmpty()) {
            handleBatch(updateParamList);
        }
    }

    private void handleBatch(List<Object[]> planOrderIdSet) {
        // A null or empty list is ignored, so no update runs without parameters.
        if (planOrderIdSet == null || planOrderIdSet.isEmpty()) {
            return;
        }
        if (!planOrderIdSet.isEmpty()) {
            String updateDropLog = "update t_msplan_pdefine set felementname = ? where fid = ?;";
            DB.executeBatch(DB_ROUTE, updateDropLog, planOrderIdSet);
        }
    }
}
