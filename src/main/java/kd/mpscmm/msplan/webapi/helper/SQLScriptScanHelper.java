package kd.mpscmm.msplan.webapi.helper;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.dialect.mysql.parser.MySqlStatementParser;
import com.alibaba.druid.sql.dialect.mysql.visitor.MySqlSchemaStatVisitor;
import com.alibaba.druid.sql.parser.SQLStatementParser;
import com.alibaba.druid.stat.TableStat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.SecurityUtils;
import kd.mpscmm.msplan.webapi.enums.SQLErrorTypeEnum;
import kd.mpscmm.msplan.webapi.extpoint.IScriptCheckExtPlugin;
import kd.mpscmm.msplan.webapi.extpoint.ScriptCheckExtFactory;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FilenameUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * @Description sql脚本检查工具
 */
public class SQLScriptScanHelper {

    private final static Log log = LogFactory.getLog(SQLScriptScanHelper.class);
    private final static String dbSchema = "dbschema";
    private final static String preInsData = "preinsdata";
    private final static String metadata = "metadata";
    private final static String KSQL_PRE = "KSQL_";
    private final static Set<String> ignoreFields = new HashSet<>(4);
    private final static Set<String> ignoreApps = new HashSet<>(4);
    private final static Set<String> ignoreDbFields = new HashSet<>(4);
    private final static Set<String> ignoreDbApps = new HashSet<>(2);
    private final static Set<String> ignorePreInsertTables = new HashSet<>(16);
    private final static String customDirPrefix = "mmc_sql_script_temp_";
    private final static String BOS_DEVP_TABLEDICTION = "bos_devp_tablediction";

    static {
        ignoreFields.add("sourcedata");
        ignoreFields.add("bitindex");
        ignoreFields.add("srcindex");
        ignoreFields.add("srccreateorg");
        ignoreDbFields.add("fsourcedataid");
        ignoreDbFields.add("fbitindex");
        ignoreDbFields.add("fsourcebitindex");
        ignoreDbFields.add("fsrccreateorgid");
        ignoreApps.add("pcb_");
        ignoreDbApps.add("f_pcb");
        ignorePreInsertTables.add("T_BOS");
        ignorePreInsertTables.add("T_META_");
        ignorePreInsertTables.add("T_BAS_");
        ignorePreInsertTables.add("T_PERM_");
        ignorePreInsertTables.add("T_BD_DEFAULTCTRL");
        ignorePreInsertTables.add("T_CR_CODERULE");
        ignorePreInsertTables.add("T_EVT_");
        ignorePreInsertTables.add("T_SCH_");
        ignorePreInsertTables.add("T_OPEN_");
        ignorePreInsertTables.add("T_BOTP_");
        ignorePreInsertTables.add("T_ORG_");
        ignorePreInsertTables.add("T_BD_IGNOREREFCHECK");
        ignorePreInsertTables.add("T_SBD_BIZTYPE");
        ignorePreInsertTables.add("T_BD_BIZTYPE");
        ignorePreInsertTables.add("T_BAL_");
        ignorePreInsertTables.add("T_WF_");
        ignorePreInsertTables.add("T_PRIVACY_");
        ignorePreInsertTables.add("T_WARN_");
        ignorePreInsertTables.add("T_BD_LINETYPEENTRY");
        ignorePreInsertTables.add("T_SVC_");
        ignorePreInsertTables.add("T_OPENAPI_");
        ignorePreInsertTables.add("T_CBS_");
        ignorePreInsertTables.add("T_BPM_");
    }

    public static void main(String[] args) {
        metadataAndSqlCheck4GitBranch("", "patch");
    }

    public static String metadataAndSqlCheck4GitBranch(String buildId, String gitBranch) {
        return metadataAndSqlCheck4GitBranch(buildId, gitBranch, null);
    }

    public static String metadataAndSqlCheck4GitBranch(String buildId, String gitBranch, String appName) {
        log.info(String.format("metadataAndSqlCheck4GitBranch-begin-------> branch:%s", gitBranch));
        long startTime = System.currentTimeMillis();
        Map<String, List<String>> cloud2apps = initCheckApps(appName);
        StringBuilder error = new StringBuilder();
        Path path = null;
        try {
            //1、创建临时目录
            path = Files.createTempDirectory(customDirPrefix);
            long endCreateTempDir = System.currentTimeMillis();
            log.info(String.format("metadataAndSqlCheck4GitBranch-tempDirectory:%s-------> timecost: %s(MS)", path, endCreateTempDir - startTime));
            //2、下载元数据zip包
            downloadMetadataZip(gitBranch, cloud2apps, path);
            long endDownLoad = System.currentTimeMillis();
            log.info(String.format("metadataAndSqlCheck4GitBranch-downloadMetadataZip-------> timecost: %s(MS)", endDownLoad - endCreateTempDir));
            //3、解压元数据zip包
            File dir = path.toFile();
            if (null != dir.listFiles()) {
                for (File f : Objects.requireNonNull(dir.listFiles())) {
                    dealZip(f, path);
                }
            }
            long endDealZip = System.currentTimeMillis();
            log.info(String.format("metadataAndSqlCheck4GitBranch-dealZip-------> timecost: %s(MS)", endDealZip - endDownLoad));
            //4、获取解压缩后的元数据和脚本目录，进行校验
            for (Map.Entry<String, List<String>> entry : cloud2apps.entrySet()) {
                for (String app : entry.getValue()) {
                    log.info(String.format("metadataAndSqlCheck4GitBranch-check-------> appId:%s", app));
                    try {
                        if (error.length() > 0) {
                            error.append("\r\n");
                        }
                        error.append(scanMetadataAndSqlFile(path, buildId, gitBranch, app));
                    } catch (Exception e) {
                        log.error(String.format("metadataAndSqlCheck4GitBranch-check-error,appId:%s.", app), e);
                        error.append(ExceptionUtils.getExceptionStackTraceMessage(e));
                    }
                }
            }
            log.info("metadataAndSqlCheck4GitBranch-end------->");
        } catch (IOException e) {
            log.error("metadataAndSqlCheck4GitBranch-error.", e);
            error.append(ExceptionUtils.getExceptionStackTraceMessage(e));
        } finally {
            //5、删除临时文件目录
            if (path != null) {
                deleteFile(path.toFile());
            }
        }
        return error.toString();
    }

    public static void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteFile(f);
                } else {
                    deleteF(f);
                }
            }
        }
        deleteF(file);
    }

    private static void deleteF(File file) {
        boolean isDelete = file.delete();
        int count = 1;
        while (!isDelete && count < 10) {
            isDelete = file.delete();
            count++;
        }
        if (!isDelete) {
            file.deleteOnExit();
        }
    }

    private static void downloadMetadataZip(String gitBranch, Map<String, List<String>> cloud2apps, Path path) {

        for (Map.Entry<String, List<String>> entry : cloud2apps.entrySet()) {
            String cloud = entry.getKey();
            for (String app : entry.getValue()) {
                try {
                    String urlPath = getArtifactsUrlPath(gitBranch, cloud, app);
                    URL url = new URL(urlPath);
                    URLConnection urlConnection = url.openConnection();
                    HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
                    httpURLConnection.setConnectTimeout(5000);
                    httpURLConnection.setRequestMethod("GET");
                    httpURLConnection.setRequestProperty("Charset", "UTF-8");
                    httpURLConnection.connect();
                    httpURLConnection.getContentLength();

                    BufferedInputStream bin = null;
                    try {
                        bin = new BufferedInputStream(httpURLConnection.getInputStream());
                        String fileName = String.format("%s-%s-dm-1.x.zip", cloud, app);
                        File file = new File(path.toFile(), FilenameUtils.getName(fileName));
                        try (OutputStream out = new FileOutputStream(file)) {
                            int size = 0;
                            int len = 0;
                            byte[] buf = new byte[2048];
                            while ((size = bin.read(buf)) != -1) {
                                len += size;
                                out.write(buf, 0, size);
                            }
                        }
                    } finally {
                        if (bin != null) {
                            safeClose(bin);
                        }
                    }
                } catch (Exception e) {
                    log.error("metadataAndSqlCheck4GitBranch-error.", e);
                }
            }
        }

    }

    private static String getArtifactsUrlPath(String gitBranch, String cloud, String app) {
        String artifactsPath = "http://203.0.113.10:31085/artifactory/cosmic-cd/patchscm/smoke/prepare/runtime/datamodel";
        switch (gitBranch) {
            case "feature_sit":
                artifactsPath = "http://203.0.113.10:31085/artifactory/cosmic-cd/feature_sit_scm/smoke/prepare/runtime/datamodel";
                break;
            case "release":
                artifactsPath = "http://203.0.113.20:88/baseline/test/prepare/runtime/datamodel";
                break;
            default:
                break;
        }
        // 制品库地址取自参数（先取分支的，再取通用的），未配置时用上面的地址
        artifactsPath = System.getProperty("msplan.metasql.artifactsurl." + gitBranch, System.getProperty("msplan.metasql.artifactsurl", artifactsPath));
        return String.format("%s/%s-%s-dm-1.x.zip", artifactsPath, cloud, app);
    }

    private static void dealZip(File zipSourceFile, Path targetZipPath) {
        File pathFile = targetZipPath.toFile();
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipSourceFile, StandardCharsets.UTF_8);
            for (Enumeration<?> entries = zipFile.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String zipEntryName = entry.getName();
                InputStream in = zipFile.getInputStream(entry);
                try {
                    String outpath = zipEntryName.replace("/",File.separator);
                    //判断路径是否存在,不存在则创建文件路径
                    File file = new File(pathFile, SecurityUtils.normalize(outpath.substring(0, outpath.lastIndexOf(File.separator))));
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    File outPathFile = new File(pathFile, SecurityUtils.normalize(outpath));
                    //文件全路径为文件夹时无需解压
                    if (outPathFile.isDirectory()) {
                        continue;
                    }
                    //输出文件路径信息
                    try (OutputStream out = new FileOutputStream(outPathFile);) {
                        byte[] bf = new byte[2048];
                        int len;
                        while ((len = in.read(bf)) > 0) {
                            out.write(bf, 0, len);
                        }
                    }
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }
        } catch (Exception e) {
            log.error("metadataAndSqlCheck4GitBranch-error.", e);
        } finally {
            if (zipFile != null) {
                safeClose(zipFile);
            }
        }

    }

    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                log.error(e);
            }
        }
    }

    private static Map<String, List<String>> initCheckApps(String appName) {
        Map<String, List<String>> cloud2apps = new HashMap<>(2);
        if (StringUtils.isBlank(appName)) {
            //mmc
            List<String> mmc = cloud2apps.computeIfAbsent("mmc", k -> new ArrayList<>(13));
            mmc.add("fmm");
            mmc.add("mds");
            mmc.add("mps");
            mmc.add("mrp");
            mmc.add("om");
            mmc.add("opm");
            mmc.add("pdm");
            mmc.add("pmqm");
            mmc.add("pmtm");
            mmc.add("pmts");
            mmc.add("pmpd");
            mmc.add("pom");
            mmc.add("sfc");
            //mpscmm
            List<String> mpscmm = cloud2apps.computeIfAbsent("mpscmm", k -> new ArrayList<>(13));
            mpscmm.add("msplan");
            //bd
            List<String> bd = cloud2apps.computeIfAbsent("bd", k -> new ArrayList<>(13));
            bd.add("mpdm");
            //qmc
            List<String> qmc = cloud2apps.computeIfAbsent("qmc", k -> new ArrayList<>(13));
            qmc.add("qcp");
            qmc.add("qcpp");
            qmc.add("qcas");
            qmc.add("qcnp");
            qmc.add("qcqi");
            qmc.add("qcqs");
            qmc.add("qcsp");
            qmc.add("qcbd");
            qmc.add("mobqc");
        } else {
            String[] appParts = appName.split("-");
            List<String> appIds = cloud2apps.computeIfAbsent(appParts[0], k -> new ArrayList<>(1));
            appIds.add(appParts[1]);
        }
        return cloud2apps;
    }

    private static DynamicObject writeCheckLog(CheckLogEntity checkLogEntity, StringBuilder error,
                                               Map<String, Set<String>> errorType2WhiteList) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("msplan_metasql_checklog");
        data.set("buildId", checkLogEntity.buildId);
        data.set("gitbranch", checkLogEntity.gitBranch);
        data.set("appid", checkLogEntity.appId);
        data.set("exceptioninfo", checkLogEntity.exceptionInfo.length() > 2000 ? checkLogEntity.exceptionInfo.substring(0, 2000) : checkLogEntity.exceptionInfo);
        data.set("sqlname", checkLogEntity.sqlName);
        data.set("sqlrow", checkLogEntity.sqlRow);
        data.set("id", ORM.create().genLongId("msplan_metasql_checklog"));
        data.set("level", checkLogEntity.level);
        data.set("metadatakey", checkLogEntity.metadataKey);
        data.set("tablename", checkLogEntity.tableName);
        data.set("errortype", checkLogEntity.errorType);
        data.set("sql", checkLogEntity.sql.length() > 1000 ? checkLogEntity.sql.substring(0, 1000) : checkLogEntity.sql);

        // 确定该日志是否为豁免项
        Set<String> whiteList = errorType2WhiteList.get(checkLogEntity.errorType);
        String key = getKeyBySqlErrorType(checkLogEntity.errorType, new CheckToolParam.OnlyGetMap(data));
        boolean isWhiteList = false;
        if (whiteList != null && key != null) {
            String[] keyParts = key.split("\u0001");
            for (String whiteKey : whiteList) {
                String[] whiteParts = whiteKey.split("\u0001");
                if (keyParts[0].equalsIgnoreCase(whiteParts[0])) {
                    for (int i = 1; i < keyParts.length && i < whiteParts.length; i++) {
                       if (keyParts[i].equalsIgnoreCase(whiteParts[i]) && StringUtils.isNotBlank(whiteParts[i])) {
                           isWhiteList = true;
                           break;
                       }
                    }
                }

                if (isWhiteList) {
                    break;
                }
            }
        }
        data.set("iswhitelist", isWhiteList);

        if (StringUtils.isNotBlank(checkLogEntity.level) && !"A".equals(checkLogEntity.level) && !isWhiteList) {
            if (error.length() > 0) {
                error.append("\r\n");
            }
            error.append(checkLogEntity.exceptionInfo);
        }
        return data;
    }

    public static class CheckLogEntity {
        private final String buildId;
        private final String gitBranch;
        private final String appId;
        private String exceptionInfo = "";
        private String sqlName = "";
        private int sqlRow = 0;
        /**
         * 异常级别：A，B，C；A级不计入返回的错误信息
         */
        private String level = "C";
        private String metadataKey = "";
        private String tableName = "";
        private String errorType = "0";
        private String sql = "";

        public CheckLogEntity(String buildId, String gitBranch, String appId) {
            this.buildId = buildId;
            this.gitBranch = gitBranch;
            this.appId = appId;
        }

        public CheckLogEntity origClone(CheckLogEntity checkLogEntity) {
            return new CheckLogEntity(checkLogEntity.buildId, checkLogEntity.gitBranch, checkLogEntity.appId);
        }

        public void setExceptionInfo(String exceptionInfo) {
            this.exceptionInfo = exceptionInfo;
        }

        public void setSqlName(String sqlName) {
            this.sqlName = sqlName;
        }

        public void setSqlRow(int sqlRow) {
            this.sqlRow = sqlRow;
        }

        public void setLevel(String level) {
            this.level = level;
        }

        public void setMetadataKey(String metadataKey) {
            this.metadataKey = metadataKey;
        }

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }

        public void setErrorType(String errorType) {
            this.errorType = errorType;
        }

        public void setSql(String sql) {
            this.sql = sql;
        }
    }

    public static String scanMetadataAndSqlFile(Path rootPath, String buildId, String gitBranch, String appId) {
        return scanMetadataAndSqlFile(rootPath, buildId, gitBranch, appId, false, true);
    }

    public static String scanMetadataAndSqlFile(Path rootPath, String buildId, String gitBranch, String appId, boolean is_ignore_null,
                                                boolean is_ignore_comp_field) {
        String childPath = String.format("datamodel/1.5/main/%s", appId);
        File rootDir = new File(rootPath.toFile(), childPath);
        StringBuilder error = new StringBuilder();
        CheckLogEntity checkLogEntity = new CheckLogEntity(buildId, gitBranch, appId);
        List<DynamicObject> checkLogs = new ArrayList<>(16);

        if (Objects.requireNonNull(rootDir.listFiles()).length > 0) {
            //读取Xml文件读取应用字段对应的SQL语句
            String xmlName = appId + ".xml";
            File appXmlFile = null;
            File dbSchemaDir = null;
            File preInsDataDir = null;
            File metadataDir = null;
            for (File file : Objects.requireNonNull(rootDir.listFiles())) {
                String fileName = file.getName();
                if (dbSchema.equalsIgnoreCase(fileName)) {
                    dbSchemaDir = file;
                } else if (preInsData.equalsIgnoreCase(fileName)) {
                    preInsDataDir = file;
                } else if (metadata.equalsIgnoreCase(fileName)) {
                    metadataDir = file;
                } else if (xmlName.equalsIgnoreCase(fileName)) {
                    appXmlFile = file;
                }
            }

            if (appXmlFile == null || appXmlFile.isDirectory()) {
                //xml文件必须存在
                String msg = String.format(ResManager.loadKDString(
                        "%1$s文件路径下不存在%2$s应用脚本注册的xml文件。",
                        "SQLScriptScanHelper_1", "mpscmm-msplan-webapi", new Object[0]), rootPath, appId);
                checkLogEntity.setExceptionInfo(msg);
                checkLogs.add(writeCheckLog(checkLogEntity, error, new HashMap<>(0)));
            } else if (metadataDir == null || !metadataDir.isDirectory()) {
                //metadata目录
                String msg = String.format(ResManager.loadKDString(
                        "%1$s文件路径下不存在%2$s元数据目录。",
                        "SQLScriptScanHelper_2", "mpscmm-msplan-webapi", new Object[0]), rootPath, metadata);
                checkLogEntity.setExceptionInfo(msg);
                checkLogs.add(writeCheckLog(checkLogEntity, error, new HashMap<>(0)));
            } else {
                //1、读取元数据文件，得到元数据标识及各数据表的字段信息。
                long startTime = System.currentTimeMillis();
                Map<String, Map<String, List<List<String>>>> metaInfoMap = initMetadataFile(metadataDir);
                log.info(String.format("metadataAndSqlCheck4GitBranch-initMetadataFile-appId: %s -------> timecost: %s(MS)", appId, System.currentTimeMillis() - startTime));
                //2、读取应用脚本对应的Xml文件，解析出注册的脚本文件。
                startTime = System.currentTimeMillis();
                Set<String> entityKeys = metaInfoMap.keySet();
                Map<String, LinkedHashSet<String>> sqlMap = readAppXmlFile(appXmlFile);
                log.info(String.format("metadataAndSqlCheck4GitBranch-readAppXmlFile-appId: %s -------> timecost: %s(MS)", appId, System.currentTimeMillis() - startTime));
                //3、解读应用脚本下的SQL语句的字段、表，判断语句是否可执行。
                startTime = System.currentTimeMillis();
                LinkedHashSet<String> dbSchemaSql = sqlMap.get(dbSchema);
                LinkedHashSet<String> preInsDataSql = sqlMap.get(preInsData);
                LinkedHashMap<String, Set<String>> dbCheckTables = new LinkedHashMap<>();
                LinkedHashMap<String, Set<String>> preCheckTables = new LinkedHashMap<>();
                // 脚本文件中未大写的表名、字段名
                Map<String, List<Map<String, Object>>> file2NotUpperInfo = new HashMap<>(16);
                CheckToolParam checkToolParam = new CheckToolParam(error, checkLogs, checkLogEntity);
                checkToolParam.setFile2NotUpperInfo(file2NotUpperInfo);
                initWhiteList(checkToolParam);
                Map<String, Map<String, String>> table2Columns = getCheckFiles(dbSchemaSql, dbSchemaDir, dbCheckTables, true, checkToolParam);
                getCheckFiles(preInsDataSql, preInsDataDir, preCheckTables, false, checkToolParam);

                addSqlLossErrorMsg(dbSchemaSql, checkToolParam);
                addSqlLossErrorMsg(preInsDataSql, checkToolParam);
                log.info(String.format("metadataAndSqlCheck4GitBranch-checkSQLFile-appId: %s -------> timecost: %s(MS)", appId, System.currentTimeMillis() - startTime));
                //4、通过表名获取元数据对象标识，判断元数据对象是否在元数据目录下存在。
                startTime = System.currentTimeMillis();
                Map<String, String> havCheckTables = new HashMap<>();
                check(entityKeys, dbCheckTables, dbSchema, havCheckTables, is_ignore_null, checkToolParam);
                check(entityKeys, preCheckTables, preInsData, havCheckTables, is_ignore_null, checkToolParam);
                log.info(String.format("metadataAndSqlCheck4GitBranch-checkMetaData-appId: %s -------> timecost: %s(MS)", appId, System.currentTimeMillis() - startTime));
                // 5、检查数据表字段和脚本是否一致
                startTime = System.currentTimeMillis();
                checkTableFields(metaInfoMap, table2Columns, is_ignore_comp_field, checkToolParam);
                log.info(String.format("metadataAndSqlCheck4GitBranch-checkMetaDataField-appId: %s -------> timecost: %s(MS)", appId, System.currentTimeMillis() - startTime));
            }
        }
        // 6、将检查结果发布到库，删除旧的检查结果
        long startTime = System.currentTimeMillis();
        //根据条件删除数据
        QFilter qFilterGitBranch = new QFilter("gitbranch","=",gitBranch);
        QFilter qFilterApp = new QFilter("appid","=",appId);
        DeleteServiceHelper.delete("msplan_metasql_checklog",new QFilter[]{qFilterGitBranch,qFilterApp});
        log.info(String.format("metadataAndSqlCheck4GitBranch-deleteCheckLog-appId: %s -------> timecost: %s(MS)", appId, System.currentTimeMillis() - startTime));
        //插入数据
        startTime = System.currentTimeMillis();
        if (!checkLogs.isEmpty()) {
            SaveServiceHelper.save(checkLogs.toArray(new DynamicObject[0]));
        }
        log.info(String.format("metadataAndSqlCheck4GitBranch-saveCheckLog-appId: %s -------> timecost: %s(MS)", appId, System.currentTimeMillis() - startTime));
        return error.toString();
    }

    private static void initWhiteList(CheckToolParam checkToolParam) {
        QFilter qFilter = new QFilter("gitbranch", "=", checkToolParam.getCheckLogEntity().gitBranch);
        if (StringUtils.isNotBlank(checkToolParam.getCheckLogEntity().appId)) {
            qFilter.and("appid", "=", checkToolParam.getCheckLogEntity().appId);
        }

        Map<String, Set<String>> errorType2WhiteList = new HashMap<>(8);

        try (DataSet dataSet = QueryServiceHelper.queryDataSet("initWhiteList", "msplan_metasql_whitelist", "gitbranch,appid,errortype,sqlname,metadatakey,tablename", new QFilter[] {qFilter}, null)) {
            for (Row row : dataSet) {
                String errorType = row.getString("errortype");
                CheckToolParam.OnlyGetMap onlyGetMap = new CheckToolParam.OnlyGetMap(row);
                String key = getKeyBySqlErrorType(errorType, onlyGetMap);
                if (StringUtils.isNotBlank(key)) {
                    Set<String> keys = errorType2WhiteList.computeIfAbsent(errorType, k -> new HashSet<>(8));
                    keys.add(key);
                }
            }
        }

        checkToolParam.setErrorType2WhiteList(errorType2WhiteList);
    }

    private static String getKeyBySqlErrorType(String sqlErrorType, CheckToolParam.OnlyGetMap onlyGetMap) {
        SQLErrorTypeEnum sqlErrorTypeEnum = SQLErrorTypeEnum.getByValue(sqlErrorType);
        String key = null;
        switch (sqlErrorTypeEnum) {
            case TABLE_MISS_ERROR:
            case FIELD_TYPE_INCONSISTENT:
            case APPLICATION_INCONSISTENT:
            case BIZ_CREATE_BOS_TABLE:
                key = onlyGetMap.getString("appid")
                        + "\u0001" + onlyGetMap.getString("metadatakey")
                        + "\u0001" + onlyGetMap.getString("tablename");
                break;
            case TABLE_NOT_BOUND_META:
                key = onlyGetMap.getString("appid")
                        + "\u0001" + onlyGetMap.getString("tablename");
                break;
            case SQL_EXCEPTION: case TABLE_FIELD_NOT_UPPER: case SQL_FILE_ENCODING_ERROR: case SQL_VIOLATION_NOTNULL:
                key = onlyGetMap.getString("appid")
                        + "\u0001" + onlyGetMap.getString("sqlname");
                break;
            default:
                break;
        }

        // 未明确默认的检查与检查扩展返回的类型，需要获取检查扩展类型豁免项的唯一key
        if (StringUtils.isBlank(key)) {
            IScriptCheckExtPlugin scriptCheckExtPlugin = ScriptCheckExtFactory.getScriptCheckExtPlugin(sqlErrorType);
            if (scriptCheckExtPlugin != null) {
                key = scriptCheckExtPlugin.getWhiteListUniqueKey(onlyGetMap);
            }
        }

        return key;
    }

    /**
     * 检查表字段和脚本字段是否匹配
     *
     * @param metaInfoMap
     * @param table2Columns
     * @param is_ignore_comp_field
     * @param checkToolParam
     */
    private static void checkTableFields(Map<String, Map<String, List<List<String>>>> metaInfoMap,
                                         Map<String, Map<String, String>> table2Columns, boolean is_ignore_comp_field,
                                         CheckToolParam checkToolParam) {
        for (Map.Entry<String, Map<String, List<List<String>>>> entry : metaInfoMap.entrySet()) {
            String entity = entry.getKey();
            for (Map.Entry<String, List<List<String>>> info : entry.getValue().entrySet()) {
                String table = info.getKey();
                Map<String, String> columnFields = table2Columns.get(table);
                if (sqlIsNull(columnFields, entity, table, checkToolParam)) continue;
                for (List<String> field : info.getValue()) {
                    String displayName = field.get(0);
                    String name = field.get(1);
                    String type = field.get(2);
                    Set<String> toDataType = toDataType(type, is_ignore_comp_field, field);
                    String fd = field.get(3).toUpperCase(Locale.ENGLISH);
                    String isGl = field.size()>= 5?field.get(4):"0";
                    if ("ILocaleString".equalsIgnoreCase(type)) {
                        String localStrTable = String.format("%s_L", table);
                        Map<String, String> cLocalFields = table2Columns.get(localStrTable);
                        if (sqlIsNull(cLocalFields, entity, localStrTable, checkToolParam)) continue;
                        sqlTypeMismatch(cLocalFields, entity, localStrTable, fd, toDataType, displayName, name, type, checkToolParam);
                        if ("1".equals(isGl)) {
                            sqlTypeMismatch(columnFields, entity, table, fd, toDataType, displayName, name, type, checkToolParam);
                        }
                    } else {
                        sqlTypeMismatch(columnFields, entity, table, fd, toDataType, displayName, name, type, checkToolParam);
                    }
                }
            }
        }
        // 是否缺少创建主键脚本
        for (Map.Entry<String, Map<String, String>> entry : table2Columns.entrySet()) {
            if (!entry.getValue().containsKey("P_ALTERPK")) {
                String metaEntityKey = getMetadataByTable(metaInfoMap.keySet(), entry.getKey());
                String msg = String.format(ResManager.loadKDString("元数据“%1$s”，数据表“%2$s”，不存在创建主键脚本。",
                        "SQLScriptScanHelper_3", "mpscmm-msplan-webapi", new Object[0]), metaEntityKey, entry.getKey());
                CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
                checkLogEntity.setExceptionInfo(msg);
                checkLogEntity.setErrorType(SQLErrorTypeEnum.TABLE_MISS_ERROR.getValue());
                checkLogEntity.setMetadataKey(metaEntityKey == null ? "" : metaEntityKey);
                checkLogEntity.setTableName(entry.getKey());
                checkToolParam.getCheckLogs().add(writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
            }
        }

        for (Map.Entry<String, List<Map<String, Object>>> entry : checkToolParam.getFile2NotUpperInfo().entrySet()) {
            String fileName = entry.getKey(); // 脚本文件名

            for (Map<String, Object> map : entry.getValue()) {
                String sql = (String) map.get("sql");
                String fileDir = (String) map.get("fileDir");
                Set<String> table = (Set<String>) map.get("table");
                Set<String> field = (Set<String>) map.get("field");
                String msg = String.format(ResManager.loadKDString("脚本%1$s/%2$s，数据表名%3$s，字段名%4$s未大写。",
                        "SQLScriptScanHelper_18", "mpscmm-msplan-webapi", new Object[0]), fileDir, fileName, table.toString(), field.toString());
                writeSqlScriptCheckResult(fileName, sql, msg, checkToolParam, SQLErrorTypeEnum.TABLE_FIELD_NOT_UPPER.getValue());
            }
        }
    }

    private static boolean sqlIsNull(Map<String, String> columnFields, String entity, String table, CheckToolParam checkToolParam) {
        if (columnFields == null) {
            if (!table.endsWith("_LK")) {
                String msg = String.format(ResManager.loadKDString("元数据“%1$s”，数据表“%2$s”，不存在建表脚本。",
                        "SQLScriptScanHelper_4", "mpscmm-msplan-webapi", new Object[0]), entity, table);
                CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
                checkLogEntity.setExceptionInfo(msg);
                checkLogEntity.setErrorType(SQLErrorTypeEnum.TABLE_MISS_ERROR.getValue());
                checkLogEntity.setMetadataKey(entity);
                checkLogEntity.setTableName(table);
                checkToolParam.getCheckLogs().add(writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
            }
            return true;
        }
        return false;
    }

    private static void sqlTypeMismatch(Map<String, String> columnFields, String entity, String table, String fd,
                                        Set<String> toDataType, String displayName, String name, String type,
                                        CheckToolParam checkToolParam) {
        String dataType = columnFields.getOrDefault(fd, "");
        String[] strs = dataType.split("\u0001");
        if (strs.length < 2) {
            String msg = String.format(ResManager.loadKDString("元数据“%1$s“，数据表“%2$s“，脚本缺字段：%3$s“%4$s-%5$s”。",
                    "SQLScriptScanHelper_5", "mpscmm-msplan-webapi", new Object[0]), entity, table, displayName, name, fd);
            CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
            checkLogEntity.setExceptionInfo(msg);
            checkLogEntity.setErrorType(SQLErrorTypeEnum.TABLE_MISS_ERROR.getValue());
            checkLogEntity.setMetadataKey(entity);
            checkLogEntity.setTableName(table);
            checkToolParam.getCheckLogs().add(writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
        } else if (!toDataType.contains(strs[1])) {
            String msg = String.format(ResManager
                            .loadKDString("脚本%1$s/%2$s，元数据[%3$s]，数据表[%4$s]，字段：%5$s[%6$s-%7$s]元数据和脚本字段类型不一致，元数据字段类型：%8$s，脚本字段类型：%9$s。",
                                    "SQLScriptScanHelper_6", "mpscmm-msplan-webapi", new Object[0]), dbSchema, strs[0], entity,
                    table, displayName, name, fd, type, strs[1]);
            CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
            checkLogEntity.setExceptionInfo(msg);
            checkLogEntity.setErrorType(SQLErrorTypeEnum.FIELD_TYPE_INCONSISTENT.getValue());
            checkLogEntity.setSqlName(strs[0]);
            checkLogEntity.setLevel("B");
            checkLogEntity.setMetadataKey(entity);
            checkLogEntity.setTableName(table);
            checkToolParam.getCheckLogs().add(writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
        }
    }

    /**
     * 检查表是否在元数据目录中存在
     *
     * @param entityKeys
     * @param checkTables
     * @param scriptDir
     * @param havCheckTables
     * @param is_ignore_null
     * @param checkToolParam
     */
    private static void check(Set<String> entityKeys, LinkedHashMap<String, Set<String>> checkTables, String scriptDir,
                              Map<String, String> havCheckTables, boolean is_ignore_null,
                              CheckToolParam checkToolParam) {
        Set<String> allTables = new HashSet<>(16);
        for (Set<String> ts : checkTables.values()) {
            allTables.addAll(ts);
        }
        batchGetMetadataByTable(entityKeys, havCheckTables, allTables);

        for (Map.Entry<String, Set<String>> entry : checkTables.entrySet()) {
            String scriptName = entry.getKey();
            Set<String> tables = entry.getValue();
            for (String table : tables) {
                String entity;
                if (havCheckTables.containsKey(table)) {
                    entity = havCheckTables.get(table);
                } else {
                    entity = getMetadataByTable(entityKeys, table);
                    havCheckTables.put(table, entity);
                }
                if (entity == null) {
                    // 以_BIT、_R3、_U、EXC、USEREG结尾的表若能对应到元数据，属于平台控制策略相关表，业务侧不允许创建
                    if (table.endsWith("_BIT") || table.endsWith("_R3") || table.endsWith("_U") || table.endsWith("EXC")
                    || table.endsWith("USEREG")) {
                        String newTable;
                        if (table.endsWith("_BIT")) {
                            newTable = table.substring(0, table.length() - 4);
                        } else if (table.endsWith("_R3") || table.endsWith("EXC")) {
                            newTable = table.substring(0, table.length() - 3);
                        } else if (table.endsWith("_U")) {
                            newTable = table.substring(0, table.length() - 2);
                        } else {
                            newTable = table.substring(0, table.length() - 6);
                        }
                        if (havCheckTables.containsKey(newTable)) {
                            entity = havCheckTables.get(newTable);
                        } else {
                            entity = getMetadataByTable(entityKeys, newTable);
                            havCheckTables.put(newTable, entity);
                        }
                        if (entity != null) {
                            String msg = String.format(ResManager
                                            .loadKDString("脚本%1$s/%2$s，元数据[%3$s]，数据表[%4$s]--业务部门禁止创建平台控制策略相关数据表。",
                                                    "SQLScriptScanHelper_12", "mpscmm-msplan-webapi", new Object[0]),
                                    scriptDir, scriptName, entity, table);
                            CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
                            checkLogEntity.setExceptionInfo(msg);
                            checkLogEntity.setErrorType(SQLErrorTypeEnum.BIZ_CREATE_BOS_TABLE.getValue());
                            checkLogEntity.setSqlName(scriptName);
                            checkLogEntity.setLevel("B");
                            checkLogEntity.setMetadataKey(entity);
                            checkLogEntity.setTableName(table);
                            checkToolParam.getCheckLogs().add(writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
                        }
                    }
                }
                // 表所绑定的元数据必须在当前元数据目录中
                if ((!is_ignore_null || (is_ignore_null && entity != null)) && (entity == null || !entityKeys.contains(entity))) {
                    if (!preInsData.equals(scriptDir) || !isIgnoreApp(table, ignorePreInsertTables)) {
                        String msg = String.format(
                                ResManager.loadKDString("脚本%1$s/%2$s，表“%3$s”所绑定的元数据“%4$s”在元数据目录中未找到。",
                                        "SQLScriptScanHelper_7", "mpscmm-msplan-webapi", new Object[0]), scriptDir, scriptName, table,
                                entity);
                        CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
                        checkLogEntity.setExceptionInfo(msg);
                        checkLogEntity.setErrorType(entity == null ? SQLErrorTypeEnum.TABLE_NOT_BOUND_META.getValue() : SQLErrorTypeEnum.APPLICATION_INCONSISTENT.getValue());
                        checkLogEntity.setSqlName(scriptName);
                        checkLogEntity.setLevel(entity == null ? "A" : "C");
                        checkLogEntity.setMetadataKey(entity == null ? "" : entity);
                        checkLogEntity.setTableName(table);
                        checkToolParam.getCheckLogs().add(writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
                    }
                }
            }
        }
    }

    private static String getMetadataByTable(Set<String> entityKeys, String table) {
        String key = null;
        //数据表转换为元数据对象
        SqlBuilder selectSql = new SqlBuilder();
        selectSql.append("select fmainentityid from t_meta_tablediction where upper(ftablename) = ?", table);
        List<String> mainEntityIds = new ArrayList<>(2);
        try (DataSet dataSet = DB.queryDataSet("SQLScriptScanHelper", DBRoute.meta, selectSql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String fmainentityid = row.getString("fmainentityid");
                mainEntityIds.add(fmainentityid);
            }
        }
        if (!mainEntityIds.isEmpty()) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select fentitykey from t_meta_entityinfo where ");
            sqlBuilder.appendIn("fentityid", mainEntityIds.toArray());
            try (DataSet data = DB.queryDataSet("SQLScriptScanHelper", DBRoute.meta, sqlBuilder);) {
                while (data.hasNext()) {
                    Row row = data.next();
                    key = row.getString("fentitykey");
                    if (entityKeys.contains(key)) {
                        break;
                    }
                }
            }
        }
        return key;
    }

    private static void batchGetMetadataByTable(Set<String> entityKeys, Map<String, String> table2entityKey, Set<String> tables) {
        if (tables.isEmpty()) {
            return;
        }

        tables = new HashSet<>(tables);
        SqlBuilder selectSql = new SqlBuilder();
        selectSql.append("select upper(ftablename) as ftablename,fmainentityid from t_meta_tablediction where ");
        selectSql.appendIn("upper(ftablename)", tables.toArray());
        Map<String, Set<String>> table2mainEntityId = new HashMap<>(tables.size());
        Set<String> allMainEntityIds = new HashSet<>(16);

        try (DataSet dataSet = DB.queryDataSet("SQLScriptScanHelper", DBRoute.meta, selectSql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String fmainentityid = row.getString("fmainentityid");
                String ftablename = row.getString("ftablename");
                Set<String> mainEntityIds = table2mainEntityId.computeIfAbsent(ftablename, k -> new LinkedHashSet<>(2));
                mainEntityIds.add(fmainentityid);
                allMainEntityIds.add(fmainentityid);
                tables.remove(ftablename);
            }
        }

        String key;
        selectSql = new SqlBuilder();
        selectSql.append("select fentityid,fentitykey from t_meta_entityinfo where ");
        selectSql.appendIn("fentityid", allMainEntityIds.toArray());
        Map<String, String> entityId2entityKey = new HashMap<>(allMainEntityIds.size());
        Map<String, String> notContainEntityId2entityKey = new HashMap<>(4);
        try (DataSet data = DB.queryDataSet("SQLScriptScanHelper", DBRoute.meta, selectSql)) {
            while (data.hasNext()) {
                Row row = data.next();
                key = row.getString("fentitykey");
                String fentityid = row.getString("fentityid");
                if (entityKeys.contains(key)) {
                    entityId2entityKey.put(fentityid, key);
                } else {
                    notContainEntityId2entityKey.put(fentityid, key);
                }
            }
        }

        for (Map.Entry<String, Set<String>> entry : table2mainEntityId.entrySet()) {
            String table = entry.getKey();
            putTable2Entity(entityId2entityKey, entry.getValue(), table, table2entityKey);
            if (table2entityKey.get(table) == null) {
                putTable2Entity(notContainEntityId2entityKey, entry.getValue(), table, table2entityKey);
            }
        }

        for (String table : tables) {
            table2entityKey.put(table, null);
        }

    }

    private static void putTable2Entity(Map<String, String> entityId2entityKey, Set<String> entityIds, String table, Map<String, String> table2entityKey) {
        for (String entityId : entityIds) {
            String entityKey = entityId2entityKey.get(entityId);
            if (entityKey != null) {
                table2entityKey.put(table, entityKey);
                break;
            }
        }
    }

    private static Map<String, Map<String, List<List<String>>>> initMetadataFile(File file) {
        Map<String, Map<String, List<List<String>>>> entityKeys = new HashMap<>();
        String entityobjNumber;
        MainEntityType mainEntityType;
        for (File entity : Objects.requireNonNull(file.listFiles())) {
            String entityName = entity.getName();
            if (!entityName.endsWith(".dym")) {
                continue;
            }
            entityobjNumber = entityName.replace(".dym", "");
            if (StringUtils.isBlank(entityobjNumber)) {
                continue;
            }
            // 抛出异常时重新解析，最多重试10次
            mainEntityType = null;
            int waitCount = 0;
            while (mainEntityType == null) {
                try {
                    mainEntityType = EntityMetadataCache.getDataEntityType(entityobjNumber);
                } catch (Exception e) {
                    log.error(String.format("metadataAndSqlCheck4GitBranch-initMetadataFile-getDataEntityType-error, entityNumber: %s.", entityobjNumber), e);
                    waitCount++;
                    if (waitCount > 10) {
                        break;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        // ignore
                    }
                }
            }

            if (mainEntityType == null || StringUtils.isBlank(mainEntityType.getAlias())) {
                //没有数据表的元数据只记录标识，不校验字段
                if (!entityKeys.containsKey(entityobjNumber)) {
                    entityKeys.put(entityobjNumber, Collections.emptyMap());
                }
                continue;
            }
            if (entityKeys.containsKey(entityobjNumber)) {
                continue;
            }
            Map<String, List<List<String>>> resultMap = entityKeys.computeIfAbsent(entityobjNumber, k -> new HashMap<>(2));
            buildDataEntityData(mainEntityType.getProperties(), resultMap, mainEntityType.getAlias(), mainEntityType.getPrimaryKey());
        }
        return entityKeys;
    }

    private static void buildDataEntityData(DataEntityPropertyCollection propertyCollection,
                                            Map<String, List<List<String>>> resultMap,
                                            String tableName, ISimpleProperty primaryKey) {
        tableName = tableName.toUpperCase(Locale.ENGLISH);
        List<List<String>> resultList = resultMap.computeIfAbsent(tableName, k -> new ArrayList<>(16));
        List<EntryProp> list = new LinkedList<>();
        List<MulBasedataProp> mulBasedataPropList = new LinkedList<>();
        List<String> propertyList = null;
        Map<String, Integer> map = new HashMap<>(16);
        Set<String> largeTextPro = new HashSet<>(4);
        for (IDataEntityProperty pro : propertyCollection) {
            if (pro instanceof EntryProp) {
                list.add((EntryProp) pro);
                continue;
            }
            String name = pro.getName();
            String alias = pro.getAlias();
            if (StringUtils.isBlank(name) || StringUtils.isBlank(alias)) {
                continue;
            }
            // 字段名和字段别名同时在忽略列表中，或属于忽略的应用前缀时跳过
            if ((ignoreFields.contains(name) && ignoreDbFields.contains(alias))
                || isIgnoreApp(name, ignoreApps)
                || isIgnoreApp(alias, ignoreDbApps)) {
                continue;
            }
            if (pro instanceof MulBasedataProp) {
                mulBasedataPropList.add((MulBasedataProp) pro);
                continue;
            }
            String type = pro.getPropertyType() != null ? pro.getPropertyType().getSimpleName() : "";
            String displayName = pro.getDisplayName() != null ? pro.getDisplayName().toString() : "";
            int tagIdx = name.lastIndexOf("_tag");
            if (tagIdx >= 0 && largeTextPro.contains(name.substring(0, tagIdx))) {
                type = "largeText";
            }
            if (pro instanceof LargeTextProp) {
                largeTextPro.add(name);
            }
            propertyList = new ArrayList<>(16);
            propertyList.add(displayName);
            propertyList.add(name);
            propertyList.add(type);
            propertyList.add(alias);
            if (pro instanceof MuliLangTextProp) {
                propertyList.add(((MuliLangTextProp) pro).isGL() ? "1" : "0");
            } else {
                propertyList.add("0");
            }

            propertyList.add("seq".equalsIgnoreCase(name) && (pro.getParent() instanceof EntryType) ? "1" : "0");
            boolean isF7Id = StringUtils.isBlank(displayName) && name.endsWith("_id");
            Integer idx = null;
            if (isF7Id) {
                idx = map.get(name.substring(0, name.lastIndexOf("_id")));
                if (idx == null) {
                    continue;
                }
            }
            if (StringUtils.isNotBlank(pro.getTableGroup())) {
                String table_ext = String.format("%s_%s", tableName, pro.getTableGroup().toUpperCase(Locale.ENGLISH));
                List<List<String>> newRes = resultMap.computeIfAbsent(table_ext, k -> new ArrayList<>(16));
                if (isF7Id && idx < newRes.size()) {
                    // datatype must be group table type.
                    newRes.get(idx).set(2, type);
                } else {
                    newRes.add(propertyList);
                    map.put(name, newRes.size() - 1);
                }
            } else {
                if (isF7Id && idx < resultList.size()) {
                    // datatype must be main table type.
                    resultList.get(idx).set(2, type);
                } else {
                    resultList.add(propertyList);
                    map.put(name, resultList.size() - 1);
                }
            }
        }

        for (EntryProp entryProp : list) {
            DataEntityPropertyCollection entryProperties = entryProp._collectionItemPropertyType.getProperties();
            if (StringUtils.isNotBlank(entryProp._collectionItemPropertyType.getAlias())) {
                buildDataEntityData(entryProperties, resultMap,
                        entryProp._collectionItemPropertyType.getAlias(), entryProp._collectionItemPropertyType.getPrimaryKey());
            }
        }
        for (MulBasedataProp prop : mulBasedataPropList) {
            DataEntityPropertyCollection entryProperties = new DataEntityPropertyCollection(
                    prop._collectionItemPropertyType.getProperties(), prop.getParent(), true);
            entryProperties.add(primaryKey);
            if (StringUtils.isNotBlank(prop._collectionItemPropertyType.getAlias())) {
                buildDataEntityData(entryProperties, resultMap,
                        prop._collectionItemPropertyType.getAlias(), prop._collectionItemPropertyType.getPrimaryKey());
            }
        }
    }

    private static boolean isIgnoreApp(String name, Set<String> ignoreapps) {
        boolean isIgnoreApp = false;
        for (String ignoreApp : ignoreapps) {
            if (name.startsWith(ignoreApp)) {
                isIgnoreApp = true;
                break;
            }
        }
        return isIgnoreApp;
    }

    /**
     *
     * @param sqlFiles      脚本名称
     * @param sqlDir        脚本路径
     * @param checkTables   要检查的表（最终结果）
     * @param checkTableField 是否检查表字段
     * @return 表名到字段信息的映射
     */
    private static Map<String, Map<String, String>> getCheckFiles(LinkedHashSet<String> sqlFiles, File sqlDir,
                                                                  LinkedHashMap<String, Set<String>> checkTables,
                                                                  boolean checkTableField, CheckToolParam checkToolParam) {
        // 表名 -> (字段名 -> 脚本文件\u0001字段类型)
        Map<String, Map<String, String>> table2Columns = new HashMap<>(16);

        if (sqlFiles == null || sqlDir == null) {
            return table2Columns;
        }
        File[] files = sqlDir.listFiles();
        if (files == null) {
            return table2Columns;
        }
        Map<String, Integer> sqlFile2Priority = new HashMap<>(sqlFiles.size());
        int priority = 1;
        for (String sqlFile : sqlFiles) {
            sqlFile2Priority.put(sqlFile, priority++);
        }

        Arrays.sort(files, (o1, o2) -> {
            Integer p1 = sqlFile2Priority.getOrDefault(o1.getName(), 0);
            Integer p2 = sqlFile2Priority.getOrDefault(o2.getName(), 0);
            return p1.compareTo(p2);
        });

        for (File file : files) {
            String fileName = file.getName();
            if (!sqlFiles.contains(fileName)) {
                continue;
            }
            //脚本文件编码验证
            String detectEncode = detectEncoding(file.getPath());
            if (StandardCharsets.UTF_8.name().equals(detectEncode)) {
                List<String> execSqlList = loadSql(file, checkToolParam);
                for (String sql : execSqlList) {
                    Set<String> allTableName = checkTables.computeIfAbsent(fileName, k -> new HashSet<>(16));
                    boolean isMultipleSql = isMultipleSql(sql);
                    try {
                        allTableName.addAll(getAllTableNameBySQL(fileName, sql, checkTableField, table2Columns, checkToolParam));
                        if (isMultipleSql) {
                            String msg = String.format(ResManager.loadKDString("脚本%1$s，执行SQL句末缺少分号，请检查脚本的正确性。",
                                    "SQLScriptScanHelper_11", "mpscmm-msplan-webapi", new Object[0]), fileName);

                            writeSqlScriptCheckResult(fileName, sql, msg, checkToolParam, SQLErrorTypeEnum.SQL_EXCEPTION.getValue());
                        } else {
                            sqlScriptCheckExtPoint(fileName, sql, checkToolParam);
                        }
                    } catch (Exception exception) {
                        String msg = isMultipleSql ? String.format(ResManager.loadKDString("脚本%1$s，执行SQL句末缺少分号，请检查脚本的正确性。",
                                "SQLScriptScanHelper_11", "mpscmm-msplan-webapi", new Object[0]), fileName)
                                : String.format(ResManager.loadKDString("脚本%1$s，解析异常：%2$s，请检查脚本的正确性。",
                                "SQLScriptScanHelper_8", "mpscmm-msplan-webapi", new Object[0]), fileName,
                                exception.getMessage());

                        writeSqlScriptCheckResult(fileName, sql, msg, checkToolParam, SQLErrorTypeEnum.SQL_EXCEPTION.getValue());
                    }
                }
                // 通过扩展点对文件进行整体校验
                scriptFileCheckExtPoint(file, checkToolParam);
            } else {
                String msg = String.format(ResManager.loadKDString("脚本“%1$s”，文件编码格式为“%2$s”，请修改为标准的文件编码格式“UTF_8”。",
                        "SQLScriptScanHelper_10", "mpscmm-msplan-webapi", new Object[0]), fileName, detectEncode);
                CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
                checkLogEntity.setExceptionInfo(msg);
                checkLogEntity.setErrorType(SQLErrorTypeEnum.SQL_FILE_ENCODING_ERROR.getValue());
                checkLogEntity.setSqlName(fileName);
                checkToolParam.getCheckLogs().add(writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
            }
            sqlFiles.remove(fileName);
        }
        return table2Columns;
    }

    /**
     * 脚本文件检查扩展点
     * @param sqlFile 脚本的文件
     * @param checkToolParam 工具类，有部分方法可以用
     */
    private static void scriptFileCheckExtPoint(File sqlFile, CheckToolParam checkToolParam) {
        for (IScriptCheckExtPlugin scriptCheckExtPlugin : ScriptCheckExtFactory.getAllScriptCheckExtPlugin()) {
            scriptCheckExtPlugin.scriptFileCheckExtPoint(sqlFile, checkToolParam);
        }
    }

    /**
     * sql脚本检查扩展点
     *
     * @param fileName       执行sql文件名称
     * @param sql            sql语句
     * @param checkToolParam 工具类，有部分方法可以用
     */
    private static void sqlScriptCheckExtPoint(String fileName, String sql, CheckToolParam checkToolParam) {
        // 先检查 NOT NULL 字段默认值为空字符串的情况，再执行扩展检查
        Map<String, String> notNullCheckResultMap = checkSQLViolatNotNull(sql);
        inputExecption(fileName, sql, checkToolParam, notNullCheckResultMap);
        for (IScriptCheckExtPlugin scriptCheckExtPlugin : ScriptCheckExtFactory.getAllScriptCheckExtPlugin()) {
            scriptCheckExtPlugin.sqlScriptCheckExtPoint(fileName, sql, checkToolParam);
        }
    }

    /**
     * 写入sql脚本校验结果
     *
     * @param fileName       执行sql文件名称
     * @param sql            sql语句
     * @param exceptionInfo  异常信息
     * @param checkToolParam 工具类，有部分方法可以用
     * @param sqlErrorType   异常类型
     */
    public static void writeSqlScriptCheckResult(String fileName, String sql, String exceptionInfo, CheckToolParam checkToolParam, String sqlErrorType) {
        CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
        checkLogEntity.setExceptionInfo(exceptionInfo);
        checkLogEntity.setErrorType(sqlErrorType);
        checkLogEntity.setSql(sql);
        checkLogEntity.setSqlName(fileName);
        checkToolParam.getCheckLogs().add(writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
    }

    private static void inputExecption(String fileName, String sql, CheckToolParam checkToolParam, Map<String, String> notNullCheckResultMap) {
        if (MapUtils.isNotEmpty(notNullCheckResultMap)) {
            if (("TRUE").equals(notNullCheckResultMap.get("foundError"))) {
                // 如果有错误
                String errorMsg = notNullCheckResultMap.getOrDefault("msg", "");
                String msg = String.format(ResManager.loadKDString("脚本%1$s，%2$s", "SQLScriptScanHelper_20", "mpscmm-msplan-webapi", new Object[0]), fileName, errorMsg);
                writeSqlScriptCheckResult(fileName, sql, msg, checkToolParam, SQLErrorTypeEnum.SQL_VIOLATION_NOTNULL.getValue());
            }
        }
    }

    /**
     * 检查 ALTER TABLE ADD 和 CREATE TABLE 语句中设置了 NOT NULL 但默认值为空字符串的字段
     * @param sqlScript sql脚本
     * @return 返回异常信息
     */
    private static Map<String, String> checkSQLViolatNotNull(String sqlScript) {
        Map<String, String> result = new HashMap<>(2);
        // ALTER TABLE 语句正则
        String alterTableRegex = "IF NOT EXISTS \\(SELECT 1 FROM [^)]*\\)\\s*ALTER TABLE (\\w+) ADD \\(([^;]+)\\)";

        // CREATE TABLE 语句正则
        String createTableRegex = "(IF NOT EXISTS \\(SELECT 1 FROM [^)]*\\)\\s*)?CREATE TABLE (\\w+) \\(([^;]+)\\)";

        // 编译正则表达式
        Pattern alterTablePattern = Pattern.compile(alterTableRegex, Pattern.CASE_INSENSITIVE);
        Pattern createTablePattern = Pattern.compile(createTableRegex, Pattern.CASE_INSENSITIVE);

        // 匹配sql脚本中所有的ALTER TABLE语句和CREATE TABLE语句
        Matcher alterTableMatcher = alterTablePattern.matcher(sqlScript);
        Matcher createTableMatcher = createTablePattern.matcher(sqlScript);

        boolean foundError = false;

        while (alterTableMatcher.find()) {
            String tableName = alterTableMatcher.group(1);
            String columns = alterTableMatcher.group(2);

            foundError = checkColumns(tableName, columns, result) || foundError;
        }

        while (createTableMatcher.find()) {
            String tableName = createTableMatcher.group(2);
            String columns = createTableMatcher.group(3);

            foundError = checkColumns(tableName, columns, result) || foundError;
        }

        return foundError ? result : Collections.EMPTY_MAP;
    }

    /**
     * 参数方法：checkColumns
     * 该方法接收三个参数：tableName、columns和result。
     * 参数tableName表示表名，columns表示字段名和字段定义，result参数是一个Map类型，用来存储检查结果。
     *
     * @param tableName
     * @param columns
     * @param result
     * @return
     */
    private static boolean checkColumns(String tableName, String columns, Map<String, String> result) {
        //正则表达式定义了一个模式，其中包含三个捕获组。第一个捕获组是字段名，第二个捕获组是字段类型，第三个捕获组是默认值
        String columnRegex = "(\\w+)\\s+(\\w+\\(?\\d*\\)?)\\s+DEFAULT\\s+('')\\s+NOT NULL";

        // 定义正则表达式
        Pattern columnPattern = Pattern.compile(columnRegex, Pattern.CASE_INSENSITIVE);

        // 匹配表达式中的字段和对应的值的对
        Matcher columnMatcher = columnPattern.matcher(columns);

        boolean foundError = false;

        while (columnMatcher.find()) {
            String columnName = columnMatcher.group(1);
            String defaultValue = columnMatcher.group(3);
            if ("''".equals(defaultValue)) {
                foundError = true;
                // 匹配表达式中 字段默认值是否为空字符串
                // 默认值为空字符串，返回异常的字段
                result.put("foundError", "TRUE");
                result.put("msg", String.format(ResManager.loadKDString("表“%1$s”的字段“%2$s”设置了NOT NULL，但默认值为空字符串。", "SQLScriptScanHelper_19", "mpscmm-msplan-webapi", new Object[0]), tableName, columnName));
            }
        }
        return foundError;
    }

    /**
     * 检测文件编码格式
     *
     * @param filePath 文件路径
     * @return 文件编码
     */
    private static String detectEncoding(String filePath) {
        Path path = Paths.get(filePath);
        String defaultEncode = detectDefaultEncoding(path);
        if ("Unsupported charset".equals(defaultEncode)) {
            Map<String, Charset> charsets = Charset.availableCharsets();
            defaultEncode = detectEncoding(path, charsets, Charset.defaultCharset().name());
        }
        return defaultEncode;
    }

    private static String detectDefaultEncoding(Path path) {
        // 尝试 UTF-8 和 GBK 编码
        Map<String, Charset> charsets = new LinkedHashMap<>(2);
        charsets.put(StandardCharsets.UTF_8.name(), StandardCharsets.UTF_8);
        charsets.put("GBK", Charset.forName("GBK"));
        return detectEncoding(path, charsets, "Unsupported charset");
    }

    private static String detectEncoding(Path path, Map<String, Charset> charsets, String defaultEncode) {
        for (Map.Entry<String, Charset> entry : charsets.entrySet()) {
            Charset charset = entry.getValue();
            try (BufferedReader reader = Files.newBufferedReader(path, charset)) {
                String line = reader.readLine();
                if (line != null) {
                    // 匹配到符合条件的编码格式
                    return charset.name();
                }
            } catch (IOException e) {
                // 尝试下一个编码格式
            }
        }
        return defaultEncode;
    }

    private static void addSqlLossErrorMsg(LinkedHashSet<String> sqls, CheckToolParam checkToolParam) {
        if (sqls != null) {
            for (String sql : sqls) {
                String msg = String.format(ResManager.loadKDString("脚本“%s”在xml文件中已注册，但在脚本目录下未找到。",
                        "SQLScriptScanHelper_9", "mpscmm-msplan-webapi", new Object[0]), sql);
                CheckLogEntity checkLogEntity = checkToolParam.getCheckLogEntity().origClone(checkToolParam.getCheckLogEntity());
                checkLogEntity.setExceptionInfo(msg);
                checkLogEntity.setSqlName(sql);
                checkToolParam.getCheckLogs().add(writeCheckLog(checkLogEntity, checkToolParam.getError(), checkToolParam.getErrorType2WhiteList()));
            }
        }
    }

    /**
     * 读取appid.xml获取应用脚本
     *
     * @param file xml文件
     * @return 应用脚本List
     */
    private static Map<String, LinkedHashSet<String>> readAppXmlFile(File file) {
        Map<String, LinkedHashSet<String>> stringListMap = new HashMap<>();
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document document = reader.read(file);
            Element store = document.getRootElement();
            Iterator<Element> it = store.elementIterator();
            while (it.hasNext()) {
                Element element = it.next();
                String data = String.valueOf(element.getData());
                if (data.contains(dbSchema)) {
                    data = data.replaceAll("dbschema/", "");
                    Set<String> sqls = stringListMap.computeIfAbsent(dbSchema, k -> new LinkedHashSet<>());
                    sqls.add(data);
                } else if (data.contains(preInsData)) {
                    data = data.replaceAll("preinsdata/", "");
                    LinkedHashSet<String> sqls = stringListMap.computeIfAbsent(preInsData, k -> new LinkedHashSet<>());
                    sqls.add(data);
                }
            }
        } catch (Exception e) {
            log.error("metadataAndSqlCheck4GitBranch-readAppXmlFile-error.", e);
        }
        return stringListMap;
    }

    /**
     * loadSql 加载sql文件
     *
     * @param sqlFile 加载执行文件
     * @return 读取文件内容（每个sql封装成string）
     */
    private static List<String> loadSql(File sqlFile, CheckToolParam checkToolParam) {
        List<String> sqlList = new ArrayList<>();
        StringBuilder sqlSb = new StringBuilder();
        try {
            sqlSb.append(new String(Files.readAllBytes(sqlFile.toPath()), StandardCharsets.UTF_8));

            // 对所有sql分段处理
            String oriSQL = removeAllNote(sqlSb.toString());
            //按“分号+换行”拆分为单条sql
            String[] sqlArr = oriSQL.split("(;\\s*\\r\\n)|(;\\s*\\n)");
            for (int i = 0; i < sqlArr.length; i++) {
                String sql = sqlArr[i];
                //去除空行
                if (sql.replaceAll("\\s*|\r|\n|\t", "").replace("\u200B", "").trim().equals("")) {
                    continue;
                }
                sqlList.add(sql);
                if (sqlArr.length == 1 && !oriSQL.contains(";")) {
                    String msg = String.format(ResManager
                                    .loadKDString("脚本%1$s，执行SQL句末缺少分号，请检查脚本的正确性。",
                                            "SQLScriptScanHelper_11", "mpscmm-msplan-webapi", new Object[0]),
                            sqlFile.getName());
                    writeSqlScriptCheckResult(sqlFile.getName(), sql, msg, checkToolParam, SQLErrorTypeEnum.SQL_EXCEPTION.getValue());
                }
            }
        } catch (Exception ex) {
            log.error("metadataAndSqlCheck4GitBranch-loadSql-error.", ex);
            String msg = String.format(
                    ResManager.loadKDString("脚本%1$s，解析异常：%2$s，请检查脚本的正确性。",
                            "SQLScriptScanHelper_8", "mpscmm-msplan-webapi", new Object[0]), sqlFile.getName(), ex.getMessage());

            writeSqlScriptCheckResult(sqlFile.getName(), sqlSb.toString(), msg, checkToolParam, SQLErrorTypeEnum.SQL_EXCEPTION.getValue());
        }
        return sqlList;
    }

    /**
     * 去除多行注释、单行注释和BOM，并将制表符替换为空格
     */
    private static String removeAllNote(String sql) {
        sql = removeMultilineNote(sql);
        sql = sql.replaceAll("--.*", "").trim();
        //替换BOM和制表符
        return sql.replace("\uFEFF", "").replace("\t", " ");
    }

    private static String removeMultilineNote(String sql) {
        int leftIdx = sql.indexOf("/*");
        int rightIdx = sql.indexOf("*/") + 1;
        while (leftIdx >= 0 && rightIdx > leftIdx) {
            String start;
            if (leftIdx > 0) {
                start = sql.substring(0, leftIdx);
            } else {
                start = "";
            }
            String end;
            if (rightIdx + 1 >= sql.length()) {
                end = "";
            } else {
                end = sql.substring(rightIdx + 1);
            }
            sql = start + end;
            leftIdx = sql.indexOf("/*");
            rightIdx = sql.indexOf("*/") + 1;
        }
        return sql;
    }

    private static Set<String> getAllTableNameBySQL(String fileName, String sql, boolean checkTableField,
                                                    Map<String, Map<String, String>> table2Columns,
                                                    CheckToolParam checkToolParam) {
        Set<String> allTableName = new HashSet<>();
        if (sql.trim().isEmpty() || sql.replaceAll("\\s*|\r|\n|\t", "").replace("\u200B", "").trim().isEmpty()) {
            return allTableName;
        }
        String oriSql = sql;
        //脚本中未大写的表名、字段名
        Set<String> notUpperTables = new HashSet<>(2);
        Set<String> notUpperFields = new HashSet<>(4);
        SQLStatementParser parser = new MySqlStatementParser(sql);
        SQLStatement sqlStatement = parser.parseStatement();
        MySqlSchemaStatVisitor visitor = new MySqlSchemaStatVisitor();
        sqlStatement.accept(visitor);
        Map<TableStat.Name, TableStat> tables = visitor.getTables();
        Set<String> tableNames = new HashSet<>(tables.size());
        Map<String, Boolean> iCreateTable = new HashMap<>(tables.size());
        for (Map.Entry<TableStat.Name, TableStat> entry : tables.entrySet()) {
            String tableName = entry.getKey().getName().toUpperCase(Locale.ENGLISH);
            //sql中可以是大小写，要全部转换为大写判断
            if (tableName.startsWith(KSQL_PRE)) {
                continue;
            }
            tableNames.add(tableName);
            if (entry.getValue().getCreateCount() > 0) {
                iCreateTable.put(tableName, Boolean.TRUE);
            }
            if (!isUpperCase(entry.getKey().getName())) {
                notUpperTables.add(entry.getKey().getName());
            }
        }

        allTableName.addAll(tableNames);
        String notUpperSql = sql;
        //sql中可以是大小写，要全部转换为大写判断
        sql = sql.toUpperCase(Locale.ENGLISH);
        //自定义解析 P_ALTERCOLUMN、ALTER TABLE ... ADD、P_ALTERPK 语句的字段信息
        int idx = sql.indexOf("ALTER ");
        String sqlType = iCreateTable.isEmpty() ? "" : ResManager.loadKDString("创建数据表", "SQLScriptScanHelper_14",
                "mpscmm-msplan-webapi", new Object[0]);
        Collection<TableStat.Column> columns;
        if (sql.contains(" P_ALTERCOLUMN ")) {
            columns = new ArrayList<>(1);
            idx = sql.indexOf(" P_ALTERCOLUMN ") + 15;
            sql = sql.substring(idx);
            notUpperSql = notUpperSql.substring(idx);
            String[] strs = notUpperSql.split(",");
            String tableName = strs[0].replaceAll("'", "").trim();
            String columnName = strs[1].replaceAll("'", "").trim();
            String dataType = strs[2].replaceAll("'", "").trim();
            idx = dataType.indexOf("(");
            if (idx >= 0) {
                dataType = dataType.substring(0, idx);
            }
            TableStat.Column column = new TableStat.Column(tableName, columnName);
            column.setDataType(dataType);
            columns.add(column);
            sqlType = ResManager.loadKDString("修改字段", "SQLScriptScanHelper_15", "mpscmm-msplan-webapi", new Object[0]);
        } else if (idx >= 0 && !sql.contains(" INDEX ") && sql.contains(" TABLE ") && (sql.contains(" ADD ") || sql.contains(" ADD("))) {
            columns = new ArrayList<>(1);
            sql = sql.substring(idx);
            notUpperSql = notUpperSql.substring(idx);
            int start = sql.indexOf(" TABLE ");
            int end = sql.indexOf(" ADD ");
            if (end < 0) {
                end = sql.indexOf(" ADD(");
            }
            String tableName = notUpperSql.substring(start + 6, end).trim();
            Object[] typeInfo = getDataType(sql);
            String dataType = (String) typeInfo[0];

            String columnName = notUpperSql.substring(end + 5, (Integer) typeInfo[1]).replace("(", "").trim();
            TableStat.Column column = new TableStat.Column(tableName, columnName);
            column.setDataType(dataType);
            columns.add(column);
            sqlType = ResManager.loadKDString("新增字段", "SQLScriptScanHelper_16", "mpscmm-msplan-webapi", new Object[0]);
        } else if (sql.contains(" P_ALTERPK ")) {
            columns = new ArrayList<>(1);
            idx = sql.indexOf(" P_ALTERPK ") + 11;
            sql = sql.substring(idx);
            notUpperSql = notUpperSql.substring(idx);
            String[] strs = notUpperSql.split(",");
            String tableName = strs[1].replaceAll("'", "").trim();
            String dataType = strs[2].replaceAll("'", "").trim();
            TableStat.Column column = new TableStat.Column(tableName, "P_ALTERPK");
            column.setDataType(dataType);
            columns.add(column);
            sqlType = ResManager.loadKDString("创建主键索引", "SQLScriptScanHelper_17", "mpscmm-msplan-webapi", new Object[0]);
        } else {
            columns = visitor.getColumns();
        }
        if (!checkTableField && StringUtils.isNotBlank(sqlType)) {
            String msg = String.format(ResManager.loadKDString("脚本preinsdata/%1$s，不允许预置脚本文件夹（preinsdata）存在%2$s的脚本，请调整脚本文件位置。",
                    "SQLScriptScanHelper_13", "mpscmm-msplan-webapi", new Object[0]), fileName, sqlType);
            writeSqlScriptCheckResult(fileName, oriSql, msg, checkToolParam, SQLErrorTypeEnum.SQL_EXCEPTION.getValue());
        }
        for (TableStat.Column column : columns) {
            if (column.getName() == null || column.getTable() == null || column.getDataType() == null) {
                continue;
            }
            String columnName = column.getName().toUpperCase(Locale.ENGLISH);
            String tableName = column.getTable().toUpperCase(Locale.ENGLISH);
            String dataType = column.getDataType().toUpperCase(Locale.ENGLISH);
            if (!tableNames.contains(tableName)) {
                continue;
            }
            if (!isUpperCase(column.getName())) {
                notUpperFields.add(column.getName());
            }
            if (!isUpperCase(column.getTable())) {
                notUpperTables.add(column.getTable());
            }
            if (checkTableField) {
                Map<String, String> fields = table2Columns.computeIfAbsent(tableName, k -> new HashMap<>(16));
                fields.put(columnName,
                        String.format("%s\u0001%s", fileName, dataType));
                if (column.isPrimaryKey()) {
                    fields.put("P_ALTERPK", columnName);
                }
                if (iCreateTable.getOrDefault(tableName, Boolean.FALSE) && !fields.containsKey("P_ALTERPK") && sql.contains("CONSTRAINT ")
                        && sql.contains(" PRIMARY ") && (sql.contains(" KEY ") || sql.contains(" KEY("))) {
                    String pkClause = sql.substring(sql.indexOf("KEY") + 3);
                    pkClause = pkClause.replaceAll("CLUSTERED ", "");
                    int i = pkClause.indexOf(")");
                    if (i >= 0) {
                        pkClause = pkClause.substring(0,i);
                    }
                    pkClause = pkClause.replaceAll("\\(", "");
                    pkClause = pkClause.replaceAll("\\)", "").trim();
                    fields.put("P_ALTERPK", pkClause);
                }
            }
        }
        // 判断是否有未大写的表名、字段
        if ((checkTableField || StringUtils.isNotBlank(sqlType)) && (!notUpperFields.isEmpty() || !notUpperTables.isEmpty())) {
            Map<String, Object> notUpperInfo = new HashMap<>(4);
            notUpperInfo.put("sql", oriSql);
            notUpperInfo.put("table", notUpperTables);
            notUpperInfo.put("field", notUpperFields);
            notUpperInfo.put("fileDir", checkTableField ? dbSchema : preInsData);
            List<Map<String, Object>> notUpperInfoList = checkToolParam.getFile2NotUpperInfo().computeIfAbsent(fileName, k -> new ArrayList<>(7));
            notUpperInfoList.add(notUpperInfo);
        }
        return allTableName;
    }

    private static boolean isUpperCase(String str) {
        return StringUtils.isBlank(str) || str.equals(str.toUpperCase(Locale.ENGLISH));
    }

    private static boolean isMultipleSql(String sql) {
        //关键字出现多于一次时视为多句SQL合并
        sql = sql.toUpperCase(Locale.ENGLISH);
        Set<String> keyWords = new HashSet<>(4);
        keyWords.add(" P_ALTERPK ");
        keyWords.add(" INDEX ");
        keyWords.add(" TABLE ");
        keyWords.add(" P_ALTERCOLUMN ");
        keyWords.add("DELETE ");
        keyWords.add("INSERT ");
        keyWords.add("UPDATE ");
        int count = 0;
        for (String key : keyWords) {
            count += countSubstringOccurrences(sql, key);
            if (count > 1) {
                break;
            }
        }
        return count > 1;
    }

    private static int countSubstringOccurrences(String str, String subStr) {
        int count = 0;
        int index = 0;
        boolean isBlankStart = subStr.startsWith(" ");
        while ((index = str.indexOf(subStr, index)) != -1) {
            if (!isBlankStart && index > 0) {
                char c = str.charAt(index-1);
                if (!Character.isLetter(c)) {
                    count++;
                }
            } else {
                count++;
            }
            index += subStr.length();
        }
        return count;
    }

    private static Object[] getDataType(String sqlText) {
        Object[] result = new Object[2];
        if (sqlText.contains(" NVARCHAR(")) {
            result[0] = "NVARCHAR";
            result[1] = sqlText.indexOf(" NVARCHAR(");
        } else if (sqlText.contains(" VARCHAR(")) {
            result[0] = "VARCHAR";
            result[1] = sqlText.indexOf(" VARCHAR(");
        } else if (sqlText.contains(" BIGINT")) {
            result[0] = "BIGINT";
            result[1] = sqlText.indexOf(" BIGINT");
        } else if (sqlText.contains(" INT")) {
            result[0] = "INT";
            result[1] = sqlText.indexOf(" INT");
        } else if (sqlText.contains(" NCLOB")) {
            result[0] = "NCLOB";
            result[1] = sqlText.indexOf(" NCLOB");
        } else if (sqlText.contains(" BLOB ")) {
            result[0] = "BLOB";
            result[1] = sqlText.indexOf(" BLOB");
        } else if (sqlText.contains(" DECIMAL(")) {
            result[0] = "DECIMAL";
            result[1] = sqlText.indexOf(" DECIMAL(");
        } else if (sqlText.contains(" CHAR(")) {
            result[0] = "CHAR";
            result[1] = sqlText.indexOf(" CHAR(");
        } else if (sqlText.contains(" DATETIME")) {
            result[0] = "DATETIME";
            result[1] = sqlText.indexOf(" DATETIME");
        } else {
            throw new RuntimeException(String.format("unimplement data type:%s.", sqlText));
        }
        return result;
    }

    /**
     * 将相关字段类型转换的DB中的字段类型
     *
     * @param type
     * @param is_ignore_comp_field
     * @param field
     * @return
     */
    private static Set<String> toDataType(String type, boolean is_ignore_comp_field, List<String> field) {
        Set<String> types = new HashSet<>(2);
        boolean isSeq = "1".equals(field.get(5));
        if (StringUtils.equalsIgnoreCase("long", type) || StringUtils.equalsIgnoreCase("DynamicObject", type)) {
            types.add("BIGINT");
        } else if (StringUtils.equalsIgnoreCase("int", type) || StringUtils.equalsIgnoreCase("Integer", type)) {
            types.add("INT");
            if (is_ignore_comp_field && !isSeq) {
                types.add("BIGINT");
                types.add("DECIMAL");
            }
        } else if (StringUtils.equalsIgnoreCase("BigDecimal", type) || StringUtils.equalsIgnoreCase("Double", type)) {
            types.add("DECIMAL");
        } else if (StringUtils.equalsIgnoreCase("largeText", type)) {
            types.add("NCLOB");
        } else if (StringUtils.equalsIgnoreCase("String", type) || StringUtils.equalsIgnoreCase("ILocaleString", type)) {
            types.add("NVARCHAR");
            types.add("VARCHAR");
            if (is_ignore_comp_field) {
                types.add("NCLOB");
                types.add("CHAR");
            }
        } else if (StringUtils.equalsIgnoreCase("Date", type) || StringUtils.equalsIgnoreCase("Timestamp", type)) {
            types.add("DATETIME");
        } else if (StringUtils.equalsIgnoreCase("Boolean", type)) {
            types.add("CHAR");
            if (is_ignore_comp_field) {
                types.add("NVARCHAR");
                types.add("VARCHAR");
            }
        }
        return types;
    }
}
