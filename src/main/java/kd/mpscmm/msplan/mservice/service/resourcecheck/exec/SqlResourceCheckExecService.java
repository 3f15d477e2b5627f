/*
 * Runs a configured SQL check against a chosen database route. validData rejects statements whose
 * select list names a column found in the system sensitive-column map, then opens a one-row test
 * query. exec may first run a timed probe, then runs the full query under a timeout inside a
 * thread-read context. In ID mode the handler collects first-column IDs into a set, filtered by
 * data range and capped at the error limit. In display mode it builds masked rows. Every failure
 * becomes a buildErrrorResult map instead of an exception.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck.exec;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.base.sql.formplugin.Column;
import kd.bos.base.sql.formplugin.DataBaseSystemTableInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ksql.dom.SqlSelect;
import kd.bos.ksql.dom.SqlSelectItem;
import kd.bos.ksql.dom.expr.SqlBinaryOpExpr;
import kd.bos.ksql.exception.ParserException;
import kd.bos.ksql.parser.SqlStmtParser;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.bos.xdb.QueryTimeout;
import kd.mpscmm.msplan.mservice.service.resourcecheck.SqlParamHelper;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * SQL检查项执行服务
 */
public class SqlResourceCheckExecService extends AbstractResourceCheckExecService {

    private static final Log log = LogFactory.getLog(SqlResourceCheckExecService.class);
    /**
     * Written in place of any value whose column name is a key of the sensitive-column map, and
     * only when results are shown directly.
     */
    private static final String SQL_SECRET = "******";

    /**
     * 执行资源检查方案
     *
     * @param resourceCheckObj 资源检查方案数据
     * @param resultTableDataObj 记录检查结果数据
     * @return 修改完成的检查结果数据
     */
    @Override
    public Map<String, Object> exec(DynamicObject resourceCheckObj, DynamicObject resultTableDataObj) throws KDException {
        StringBuilder errorMsg = new StringBuilder();
        // The superclass map is the normal return value; it is extended with columnList and
        // dataList only when results are shown directly.
        Map<String, Object> resultMap = super.exec(resourceCheckObj,resultTableDataObj);
        // 获取sql执行库
        String dbRoutes = resourceCheckObj.getString("sqlexecdb");
        // 获取sql语句并格式化参数
        String txtSql = resourceCheckObj.getString("txtsql_tag");
        // The formatted statement is what every later step runs and what error messages quote.
        String formatSql = SqlParamHelper.formatParamSql(txtSql);

        // Filled by execSqlWithResult with first-column IDs only when results are not shown
        // directly; in display mode it stays empty.
        Set<Object> queryIdSet = new HashSet<>(64);

        // 获取错误数上限
        int limitCount = getErrorLimitCount();

        DBRoute dbRoute = new DBRoute(dbRoutes);
        // 检查是否登记超时参数
        int queryTimeOut = getTimeOut(resourceCheckObj);
        // getTimeOut turns negatives into 0, so the probe runs only for a positive timeout; for
        // example, -5 skips the probe and the full query then gets the 36000-second default.
        if (queryTimeOut > 0) {
            // 不为0，才需要真正去先试执行一遍下sql
            try {
                // 做一下简单的sql性能测试
                tryExecSql(dbRoute, formatSql, queryTimeOut);
            } catch (Exception ex) {
                // 直接抛出错误提示
                return buildErrrorResult(ResourceCheckUtils.getSimpleExceptionString(ex));
            }
        }

        // 获取是否直接展示结果
        boolean isDirShowResult = chkIsDirShowResult(resourceCheckObj);
        // Filled in the result handler with one entry per result column in both modes, but
        // returned only in display mode.
        List<Column> columnList = new ArrayList<>(16);
        try {
            // 执行sql，并获取结果集
            List<List<Object>> dataList = execSqlWithResult(dbRoute, formatSql, queryTimeOut, limitCount, columnList, queryIdSet, isDirShowResult);
            // In ID mode dataList is empty and queryIdSet carries the hits; in display mode it is
            // the reverse.
            if (resultTableDataObj != null) {
                addToResultTable(queryIdSet, null, dataList, isDirShowResult);
            }
            if (isDirShowResult) {
                resultMap.put("columnList",columnList);
                resultMap.put("dataList",dataList);
                return  resultMap;
            }
            return resultMap;
        } catch (Exception ex) {
            // The message carries the full stack trace plus the formatted SQL, so the statement
            // text reaches the caller.
            String ext = ExceptionUtils.getExceptionStackTraceMessage(ex);
            errorMsg.append(String.format(ResManager.loadKDString("SQL执行时发生错误：%1$s，SQL语句如下：%2$s。",
                    "SqlResourceCheckExecService_01", "mpscmm-msplan-mservice", new Object[0]), ext, formatSql));
            return buildErrrorResult(errorMsg.toString());
        }
    }

    /**
     * 校验SQL合规性
     */
    @Override
    public Map<String, Object> validData(DynamicObject resourceCheckObj) throws KDException {
        StringBuilder errorMsg = new StringBuilder();
        Map<String, Object> resultMap = super.validData(resourceCheckObj);
        // 获取sql执行库
        String dbRoute = resourceCheckObj.getString("sqlexecdb");
        // 获取sql语句
        String txtSql = resourceCheckObj.getString("txtsql_tag");
        // 格式化sql语句中的参数
        String formatSql = SqlParamHelper.formatParamSql(txtSql);
        // 检查SQL语句是否存在隐私字段，存在直接抛错误提示
        String validField = chkHasPrivateField(formatSql);
        // A sensitive-column hit stops validation before any SQL reaches the database.
        if (!StringUtils.isEmpty(validField)) {
            errorMsg.append(String.format(ResManager.loadKDString("当前SQL语句存在隐私字段“%1$s”，不允许查询。",
                    "SqlResourceCheckExecService_03", "mpscmm-msplan-mservice", new Object[0]), validField));
            return buildErrrorResult(errorMsg.toString());
        }

        // limit(0, 1) caps the data set at one row and the body reads nothing, so only an
        // exception raised while building or closing the data set fails validation.
        try (DataSet ds = DB.queryDataSet(SqlResourceCheckExecService.class.getName() + "_checkSqlData", new DBRoute(dbRoute), formatSql).limit(0, 1)) {

        } catch (Exception ex) {
            String ext = ExceptionUtils.getExceptionStackTraceMessage(ex);
            errorMsg.append(String.format(ResManager.loadKDString("SQL执行时发生错误：%1$s，SQL语句如下：%2$s。",
                    "SqlResourceCheckExecService_01", "mpscmm-msplan-mservice", new Object[0]), ext, formatSql));
            return buildErrrorResult(errorMsg.toString());
        }
        return resultMap;
    }

    /**
     * 获取超时时间
     */
    private int getTimeOut(DynamicObject resourceCheckObj) {
        int timeOut = resourceCheckObj.getInt("sqltimeout");
        // 0 stands for "no timeout configured"; both the probe decision and the 36000-second
        // default rely on that value.
        return timeOut < 0 ? 0 : timeOut;
    }

    /**
     * 是否直接显示查询结果
     */
    private boolean chkIsDirShowResult(DynamicObject resourceCheckObj) {
        return resourceCheckObj.getBoolean("isdirshowresult");
    }

    /**
     * 生成执行sql语句的线程名称
     */
    private String getExecThreadname() {
        // A short UUID suffix gives each call its own thread-read context name.
        return String.format("mmc-ResourceCheck_Sql_%s", Uuid8.generateShortUuid());
    }

    /**
     * 基于超时设置，做一次简单的性能测试
     */
    private void tryExecSql(DBRoute dbRoute, String sql, int timeOut) {
        String threadName = getExecThreadname();
        //设置sql超时时间
        try (QueryTimeout q = DB.timeout(timeOut);) {
            try (ThreadReadWriteContext ctx = DB.beginThreadRead(threadName);) {
                // The handler reads at most one row and its result is discarded, so the call only
                // tests whether the statement finishes within timeOut.
                DB.query(dbRoute, sql, rs -> {
                    //不需要提取数据
                    return rs.next();
                });
            }
        } catch (KDException e) {
            //写入日志
            log.error(e);
            // Only the timeout error code gets the localized message with the seconds; other
            // KDExceptions are rethrown with code and message, and non-KDException errors
            // propagate to exec's catch.
            if ((e.getErrorCode() != null) && (e.getErrorCode().toString().equals("bos.sQLRWTimeOut"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("SQL查询超时%s秒，取消当前操作。",
                        "SqlResourceCheckExecService_02", "mpscmm-msplan-mservice", new Object[0]), timeOut));
            } else {
                throw new KDBizException("ErrorCode:" + e.getErrorCode() + "\n" + e.getMessage());
            }
        }
    }

    /**
     * 基于SQL语句从库中获取数据
     *
     * @param dbRoute        执行sql的库
     * @param sql            执行的sql语句
     * @param timeOut        设置sql的超时时间
     * @param limitCount     限制条数
     * @param columnList     用于记录字段
     */
    private List<List<Object>> execSqlWithResult(DBRoute dbRoute, String sql, int timeOut, int limitCount,
                                                                     List<Column> columnList, Set<Object> queryIdSet, boolean isDirShowResult) throws Exception {
        String threadName = getExecThreadname();

        // 将是否含有数据范围的标识放到外部，避免内部每行判断一次
        Set<Long> idSet = getDataRangeIdSet();
        // Computed once here so the per-row loop only tests a boolean; an empty set means no range
        // filter.
        boolean hasRangeData = !idSet.isEmpty();
        // 未设置超时时间时，默认36000秒
        if (timeOut <= 0) {
            // 36000 seconds is ten hours, used when no timeout is set.
            timeOut = 36000;
        }
        //设置sql超时时间
        try (QueryTimeout q = DB.timeout(timeOut);) {
            try (ThreadReadWriteContext ctx = DB.beginThreadRead(threadName);) {
                return DB.query(dbRoute, sql, new ResultSetHandler<List<List<Object>>> () {
                    @Override
                    public  List<List<Object>> handle(ResultSet rs) throws Exception {
                        List<List<Object>> data = new ArrayList<>();
                        ResultSetMetaData meta = rs.getMetaData();
                        //整理返回列信息
                        int columnNumber = meta.getColumnCount();
                        for (int i = 1; i <= columnNumber; i++) {
                            Column column = new Column();
                            column.setName(meta.getColumnName(i)); //字段名称
                            column.setcType(meta.getColumnType(i)); //字段类型
                            columnList.add(column);
                        }
                        // A single counter shared by both modes, counting only rows that are kept.
                        int i = 0;
                        Map<String, String> tableColumnMap = new HashMap<>(16);
                        if(isDirShowResult){
                             // The map is loaded only in display mode because masking happens only
                             // there.
                             tableColumnMap = DataBaseSystemTableInfo.getTableColumnMap();
                        }
                        while (rs.next()) {
                            // 取记录集中的ID字段
                            if (!isDirShowResult) {
                                // 取第一个字段作为ID
                                Long id = rs.getLong(1);
                                // 如果有数据范围就判断是不是在数据范围内
                                if (hasRangeData && !idSet.contains(id)) {
                                    // Out-of-range rows are skipped before the counter moves, so
                                    // they do not use up the limit.
                                    continue;
                                }
                                // Pre-increment: with limitCount 3, rows one to three are added
                                // and the fourth kept row makes i 4 and ends the loop; a limit of
                                // 0 or less collects nothing.
                                if (++i > limitCount) {
                                    break;
                                }
                                queryIdSet.add(id);
                            } else {
                                List<Object> row = new ArrayList<>(64);
                                int index = ++i;
                                if (index > limitCount) {
                                    break;
                                }
                                // The row number is stored twice ahead of the column values, so
                                // the third row starts [3, 3, ...].
                                row.add(index);
                                row.add(index);
                                for (int n = 1; n <= columnNumber; n++) {
                                    // The column name is lower-cased with the English locale
                                    // before the lookup, so masking ignores the case of the name.
                                    if (tableColumnMap.containsKey(meta.getColumnName(n).toLowerCase(Locale.ENGLISH))) {
                                        row.add(SQL_SECRET);
                                    } else {
                                        // Non-masked values are stringified, and SQL NULL becomes
                                        // an empty string.
                                        row.add(rs.getObject(n) == null ? "" : rs.getObject(n).toString());
                                    }
                                }
                                data.add(row);
                            }
                        }
                        return data;
                    }
                });
            }
        } catch (KDException e) {
            // Only KDException is rewrapped here; any other exception propagates to the catch in
            // exec.
            throw new KDBizException("ErrorCode:" + e.getErrorCode() + "\n" + e.getMessage());
        }
    }

    /**
     * 检查是否存在隐私字段
     */
    private  String chkHasPrivateField(String sql){
        Map<String, String> tableColumnMap = DataBaseSystemTableInfo.getTableColumnMap();
        // With no sensitive-column map there is nothing to match, so every statement passes.
        if (tableColumnMap == null || tableColumnMap.isEmpty()) {
            return "";
        }
        try {
            SqlStmtParser parser = new SqlStmtParser(sql);
            // The cast expects a SELECT; a parse error, a failed cast or any other exception is
            // logged and returns "", so the statement passes this check and relies on the test
            // query.
            SqlSelect sqlSelect = (SqlSelect) parser.select();
            for (Object item : sqlSelect.selectList) {
                SqlSelectItem sqlItem = (SqlSelectItem) item;
                if (sqlItem.expr == null) {
                    continue;
                }
                // A plain item, such as a bare column, is matched by its original text.
                if (!(sqlItem.expr instanceof SqlBinaryOpExpr)) {
                    //非二元表达式，直接校验字段本身是否命中隐私字段
                    if (isExists(tableColumnMap, sqlItem.expr.getOrgValue())) {
                        return sqlItem.expr.getOrgValue();
                    }
                    continue;
                }
                // Only the two direct operands of a binary expression are matched, each by its
                // original text, left first.
                SqlBinaryOpExpr sqlExpr =  (SqlBinaryOpExpr) sqlItem.expr;
                //如果左边为非关键字，校验是否命中隐私字段
                if(sqlExpr.left != null && isExists( tableColumnMap, sqlExpr.left.getOrgValue())){
                    return sqlExpr.left.getOrgValue();
                }
                //如果右边为非关键字，校验是否命中隐私字段
                if(sqlExpr.right != null && isExists( tableColumnMap, sqlExpr.right.getOrgValue())){
                    return sqlExpr.right.getOrgValue();
                }
            }
        }catch (ParserException e) {
            //抛异常就不管了
            log.info(e.getMessage());
            return "";
        }catch (Exception e) {
            //抛异常就不管了
            log.info(e.getMessage());
            return "";
        }
        return "";
    }

    /**
     * 判断是否为隐私字段
     */
    private boolean isExists(Map<String, String> tableColumnMap, String field) {
        // Null or empty names never match; other names are lower-cased with the default locale
        // before the key lookup.
        if(field == null || "".equals(field) || !tableColumnMap.containsKey(field.toLowerCase() )){
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

}
