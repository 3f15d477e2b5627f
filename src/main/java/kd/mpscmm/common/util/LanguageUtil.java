/*
 * Copies column values into multilingual tables keyed by locale, plus a helper that splits large
 * batch executions into chunks. updateAllFieldMapping rebuilds the whole T_MRP_BILLTRANFERENTRY_L
 * table from its base table with the fixed locale zh_CN. updateNewMulLangTable does the same for
 * any source and target pair, replacing rows chunk by chunk under the platform's default locale.
 * synHistoryData hands a fixed list of entities and fields to GLDataServiceHelper.repairData.
 * Every insert fills its primary key from string ids generated beforehand.
 */
package kd.mpscmm.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.id.ID;
import kd.bos.servicehelper.mulilang.GLDataServiceHelper;

public class LanguageUtil {

    /**
     * Tags each queryDataSet call with this class's name.
     */
    private static final String ALGO_KEY = LanguageUtil.class.getName();

    /**
     * Route used by updateAllFieldMapping and synHistoryData's neighbours that do not take a route
     * argument.
     */
    private static final DBRoute DB_ROUTE = DBRoute.of("scm");

    /**
     * In updateNewMulLangTable this is the chunk size, and each full chunk triggers one delete and
     * one batch insert. Elsewhere it only sets an initial list capacity.
     */
    private static final int BATCH_NUM = 1000;

    /**
     * Maximum rows per DB.executeBatch call in batchSave.
     */
    private static final int DEFAULT_BATCHSIZE = 5000;


    public static void updateAllFieldMapping() {
        String queryDropLog = "SELECT FENTRYID, FDESTFIELDNAME, FSOURCEFIELDNAME FROM T_MRP_BILLTRANFERENTRY";
        DataSet dropLogDataSet = DB.queryDataSet(ALGO_KEY, DB_ROUTE, queryDropLog);

        // The rows are counted on a copy so the original DataSet can still be iterated below. One
        // id is generated per row, so pkids[i] stays in range.
        String[] pkids = DB.genStringIds("T_MRP_BILLTRANFERENTRY_L", dropLogDataSet.copy().count("FENTRYID", false));

        List<Object[]> updateParamList = new ArrayList(BATCH_NUM);
        int i = 0;
        for (Row row : dropLogDataSet) {
            Long mappingEntryId = row.getLong("FENTRYID");
            String destfieldname = row.getString("FDESTFIELDNAME");
            String sourcefieldname = row.getString("FSOURCEFIELDNAME");
            // The slot order matches the insert placeholders: new pk, entry id, locale,
            // destination name, source name.
            Object[] param = new Object[5];
            param[0] = pkids[i];
            param[1] = mappingEntryId;
            param[2] = "zh_CN";
            param[3] = destfieldname;
            param[4] = sourcefieldname;
            updateParamList.add(param);
            i++;
        }

        String insertSQL = "INSERT INTO T_MRP_BILLTRANFERENTRY_L(FPKID, FENTRYID, FLOCALEID, FDESTFIELDNAME, FSOURCEFIELDNAME) VALUES (?,?,?,?,?)";

        String deleteSql = "DELETE FROM T_MRP_BILLTRANFERENTRY_L;";
        // The delete empties the entire _L table, not just matching entries. It runs only when
        // there are rows to insert, so an empty base table leaves the existing _L rows untouched.
        if (updateParamList.size() != 0) {
            DB.execute(DB_ROUTE, deleteSql);
            batchSave(DB_ROUTE, insertSQL, updateParamList);
        }
    }

    /**
     * 批量更新sql，内部限制5000条/批
     *
     * @param dbRoute
     * @param sql
     * @param values
     */
    public static void batchSave(DBRoute dbRoute, String sql, List<Object[]> values) {
        // Example with 12001 values: 12001 / 5000 gives 2 with remainder 2001, so times becomes 3
        // and the sublists are [0,5000), [5000,10000) and [10000,12001). Lists of 5000 or fewer go
        // in a single call.
        int totalCount = values.size();
        if (totalCount > DEFAULT_BATCHSIZE) {
            int times = totalCount / DEFAULT_BATCHSIZE;
            times = totalCount % DEFAULT_BATCHSIZE == 0 ? times : times + 1;
            for (int i = 0; i < times; i++) {
                int startIndex = i * DEFAULT_BATCHSIZE;
                int endIndex = Math.min(startIndex + DEFAULT_BATCHSIZE, totalCount);
                DB.executeBatch(dbRoute, sql, values.subList(startIndex, endIndex));
            }
        } else {
            DB.executeBatch(dbRoute, sql, values);
        }
    }


    public static void synHistoryData() {

        // Entities are repaired in the listed order. Any exception skips the remaining entities
        // and is swallowed, so callers get no failure signal.
        try {
            List<String> billfieldtransferFields = new ArrayList(1);
            billfieldtransferFields.add("name");
            GLDataServiceHelper.repairData("mrp_billfieldtransfer", billfieldtransferFields);

            List<String> caculatelogFields = new ArrayList(2);
            caculatelogFields.add("name");
            GLDataServiceHelper.repairData("mrp_caculatelog", caculatelogFields);

            List<String> definitionexceptionFields = new ArrayList(2);
            definitionexceptionFields.add("name");
            GLDataServiceHelper.repairData("mrp_definitionexception", definitionexceptionFields);

            List<String> demandpriority_groupFields = new ArrayList(2);
            demandpriority_groupFields.add("name");
            GLDataServiceHelper.repairData("mrp_demandpriority_group", demandpriority_groupFields);

            List<String> plancalendarFields = new ArrayList(2);
            plancalendarFields.add("name");
            GLDataServiceHelper.repairData("mrp_plancalendar", plancalendarFields);

            List<String> resource_dataconfigFields = new ArrayList(2);
            resource_dataconfigFields.add("name");
            GLDataServiceHelper.repairData("mrp_resource_dataconfig", resource_dataconfigFields);

            List<String> wasteratioFields = new ArrayList(2);
            wasteratioFields.add("name");
            GLDataServiceHelper.repairData("mrp_wasteratio", wasteratioFields);

            // This is the only entity that repairs two fields.
            List<String> dataconfigFields = new ArrayList(2);
            dataconfigFields.add("fieldname");
            dataconfigFields.add("name");
            GLDataServiceHelper.repairData("msplan_dataconfig", dataconfigFields);

            List<String> ds_settingsFields = new ArrayList(2);
            ds_settingsFields.add("name");
            GLDataServiceHelper.repairData("msplan_ds_settings", ds_settingsFields);

            List<String> ds_versionFields = new ArrayList(2);
            ds_versionFields.add("name");
            GLDataServiceHelper.repairData("msplan_ds_version", ds_versionFields);

            List<String> linerulesFields = new ArrayList(2);
            linerulesFields.add("name");
            GLDataServiceHelper.repairData("msplan_linerules", linerulesFields);

            List<String> planprogramFields = new ArrayList(2);
            planprogramFields.add("name");
            GLDataServiceHelper.repairData("mrp_planprogram", planprogramFields);

        } catch (Exception e) {
            return;
        }

    }

    /**
     * 多语言中表动态更新
     */
    public static void updateNewMulLangTable(DBRoute dbRoute, String srcTableName, String srcPkField, List<String> srcTableFieldList, String targetTableName, String pkField) {
        // 查询原始数据
        Set<String> srcFields = new HashSet(srcTableFieldList.size());
        // The set drops a duplicate when the key also appears in the field list. Column order in
        // the select does not matter because values are read by name.
        srcFields.add(srcPkField);
        srcFields.addAll(srcTableFieldList);
        String srcSelectFields = String.join(",", srcFields);
        String querySrcDataSql = String.format("select %1$s from %2$s;", srcSelectFields, srcTableName);
        DataSet srcDataSet = DB.queryDataSet(ALGO_KEY, dbRoute, querySrcDataSql);

        String defaultLocaleId = GLDataServiceHelper.getDefaultLocaleId();
        List<Object> srcPkList = new ArrayList(BATCH_NUM);
        List<Object[]> insertParamList = new ArrayList(BATCH_NUM);
        // Three leading slots hold the new pk, the source pk and the locale, followed by one slot
        // per source field in list order.
        int mulLangTableFieldCnt = 3 + srcTableFieldList.size();

        String insertFieldStr = String.join(",", srcTableFieldList);
        // Builds one placeholder per field, for example "?,?,?" for three fields.
        StringBuilder placeHolderStr = new StringBuilder();
        for (int i = 0; i < srcTableFieldList.size(); i++) {
            if (placeHolderStr.length() > 0) {
                placeHolderStr.append(",");
            }
            placeHolderStr.append("?");
        }

        // Example: target T_X_L, pkField fpkid, srcPkField fid and fields [fname] give "INSERT
        // INTO T_X_L (fpkid, fid, flocaleid, fname) VALUES(?, ?, ?, ?);".
        String insertMulLangSql = String.format("INSERT INTO %1$s (%2$s, %3$s, flocaleid, %4$s) VALUES(?, ?, ?, %5$s);"
                , targetTableName, pkField, srcPkField, insertFieldStr, placeHolderStr.toString());

        for (Row row : srcDataSet) {
            Object srcPk = row.get(srcPkField);
            srcPkList.add(srcPk);

            Object[] insertParam = new Object[mulLangTableFieldCnt];
            // Slot 0 stays empty until the chunk is flushed, when ids are generated for exactly
            // that many rows.
            insertParam[1] = srcPk;
            insertParam[2] = defaultLocaleId;
            int paramIdx = 3;
            for (String srcField : srcTableFieldList) {
                insertParam[paramIdx++] = row.get(srcField);
            }
            insertParamList.add(insertParam);

            // Before inserting, existing target rows for this chunk's source keys are deleted,
            // whatever their locale. This lets reruns replace rows instead of duplicating them.
            if (insertParamList.size() >= BATCH_NUM) {
                SqlBuilder deleteMulLangSql = new SqlBuilder();
                deleteMulLangSql.append(String.format("delete from %s where ", targetTableName));
                deleteMulLangSql.appendIn(String.format(" %s ", srcPkField), srcPkList);
                DB.execute(dbRoute, deleteMulLangSql);

                String[] mulLangPks = ID.genStringIds(insertParamList.size());
                for (int pkIdx = 0; pkIdx < insertParamList.size(); pkIdx++) {
                    Object[] param = insertParamList.get(pkIdx);
                    param[0] = mulLangPks[pkIdx];
                }

                DB.executeBatch(dbRoute, insertMulLangSql, insertParamList);

                // Both lists are cleared together so srcPkList keeps matching insertParamList row
                // for row in the next chunk.
                srcPkList.clear();
                insertParamList.clear();
            }
        }

        // Flushes the last partial chunk. With 2500 source rows, two chunks of 1000 are written in
        // the loop and the remaining 500 here. An empty source writes and deletes nothing.
        if (!insertParamList.isEmpty()) {
            SqlBuilder deleteMulLangSql = new SqlBuilder();
            deleteMulLangSql.append(String.format("delete from %s where ", targetTableName));
            deleteMulLangSql.appendIn(String.format(" %s ", srcPkField), srcPkList);
            DB.execute(dbRoute, deleteMulLangSql);

            String[] mulLangPks = ID.genStringIds(insertParamList.size());
            for (int pkIdx = 0; pkIdx < insertParamList.size(); pkIdx++) {
                Object[] param = insertParamList.get(pkIdx);
                param[0] = mulLangPks[pkIdx];
            }

            DB.executeBatch(dbRoute, insertMulLangSql, insertParamList);
        }
    }


}
