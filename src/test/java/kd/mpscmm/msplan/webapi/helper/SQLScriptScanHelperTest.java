/*
 * Writes a data-model package for one application to disk, with one script per fault kind. It runs
 * the SQL script scan and reads back the log rows saved for the branch. The first test scans the
 * folder directly and compares each log's type, level, script, table and whitelist flag. It also
 * checks that the returned text holds exactly the messages of logs that are neither level A nor
 * whitelisted. The second test zips the same package and serves it from a local HTTP server named
 * in a system property. It checks for one download, the same log count and no leftover temp
 * folder.
 */
package kd.mpscmm.msplan.webapi.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class SQLScriptScanHelperTest {

    /**
     * 2_checklog.sql is built from these columns with no primary key constraint, which the other
     * CREATE TABLE scripts below do include.
     */
    private static final String CHECKLOG_COLUMNS = "FID BIGINT NOT NULL, FBUILDID NVARCHAR(50) DEFAULT ' ' NOT NULL, "
        + "FGITBRANCH NVARCHAR(100) DEFAULT ' ' NOT NULL, FAPPID NVARCHAR(50) DEFAULT ' ' NOT NULL, FEXCEPTIONINFO NVARCHAR(2000), "
        + "FSQLNAME NVARCHAR(255), FSQLROW NVARCHAR(10), FLEVEL CHAR(1) DEFAULT '' NOT NULL, FMETADATAKEY NVARCHAR(100), "
        + "FTABLENAME NVARCHAR(100), FERRORTYPE NVARCHAR(10)";

    /** After a comment of 952 bytes the first byte of '已' is byte 1023: the character spans the first 1024 bytes' end. */
    private static final String LOWER_CASE_SQL = "alter table t_msplan_metasql_checklog add fsql nvarchar(1000) default '已检查'";

    @Test
    void aDataModelFolderGivesExactlyItsFaultsAndLeavesTheWhitelistedOneOut(@TempDir Path root) throws Exception {
        // A fresh branch per run keeps this run's logs and whitelist rows apart, since logs()
        // selects by branch.
        String branch = "scan-" + System.nanoTime();
        // Whitelists error type 5 for 4_nosemicolon.sql, so that log is saved with iswhitelist
        // true.
        whitelist(branch, "5", "4_nosemicolon.sql");
        writePackage(root, "msplan");
        // The scan runs in another thread and fails the test after 30 seconds, so a hang shows up
        // as a failure.
        String error = assertTimeoutPreemptively(Duration.ofSeconds(30),
            () -> SQLScriptScanHelper.scanMetadataAndSqlFile(root, "b1", branch, "msplan"));

        List<DynamicObject> logs = logs(branch);
        // Each entry reads errortype|level|sqlname|tablename|iswhitelist, sorted as text.
        // 10_missing.sql is listed in the xml but never written, and 2_checklog.sql appears under
        // two types.
        assertEquals(Arrays.asList(
            "0|C|10_missing.sql||false",
            "1|C||T_MSPLAN_BATCHTASK_LOGENTRY|false",
            "1|C||T_MSPLAN_BATCHTASK_LOG|false",
            "1|C||T_MSPLAN_METASQL_CHECKLOG|false",
            "1|C||T_MSPLAN_METASQL_CHECKLOG|false",
            "2|A|8_unbound.sql|T_MSPLAN_UNBOUND|false",
            "3|B|2_checklog.sql|T_MSPLAN_METASQL_CHECKLOG|false",
            "4|C|9_otherapp.sql|T_BD_MATERIAL|false",
            "5|C|4_nosemicolon.sql||true",
            "5|C|5_parseerror.sql||false",
            "6|C|6_gbk.sql||false",
            "7|C|3_checklog_fsql.sql||false",
            "8|B|7_forbidden.sql|T_MSPLAN_METASQL_WHITELIST_U|false",
            "9|C|2_checklog.sql||false"),
            logs.stream().map(l -> String.join("|", l.getString("errortype"), l.getString("level"), l.getString("sqlname"),
                l.getString("tablename"), String.valueOf(l.getBoolean("iswhitelist")))).sorted().collect(Collectors.toList()));
        // The returned text holds one message per CRLF-separated line.
        List<String> returned = Arrays.asList(error.split("\r\n"));
        // Level A logs and whitelisted ones stay out of the returned text. So 8_unbound.sql and
        // 4_nosemicolon.sql show only in the logs.
        assertEquals(logs.stream().filter(l -> !"A".equals(l.getString("level")) && !l.getBoolean("iswhitelist"))
            .map(l -> l.getString("exceptioninfo")).sorted().collect(Collectors.toList()),
            returned.stream().sorted().collect(Collectors.toList()));
        assertTrue(error.contains("FISWHITELIST") && error.contains("不存在创建主键脚本") && error.contains("文件编码格式为“GBK”"), error);
        // The type 7 log saves the statement of 3_checklog_fsql.sql without its leading comment
        // and with a semicolon appended.
        assertEquals(LOWER_CASE_SQL + ";", logs.stream().filter(l -> "7".equals(l.getString("errortype"))).findFirst().get().getString("sql"));
    }

    @Test
    void aBranchPackageIsDownloadedFromTheConfiguredServerScannedAndCleanedUp(@TempDir Path work) throws Exception {
        String branch = "dl-" + System.nanoTime();
        Path source = work.resolve("src");
        writePackage(source, "msplan");
        Path zip = work.resolve("mpscmm-msplan-dm-1.x.zip");
        zip(source, zip);
        // Port 0 lets the system pick a free port, read back from the server address below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        // Every request under /datamodel/ gets the same zip. Each path is recorded to check which
        // file the helper asked for.
        server.createContext("/datamodel/", x -> {
            asked.add(x.getRequestURI().getPath());
            byte[] bytes = Files.readAllBytes(zip);
            x.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The set of mmc_sql_script_temp_ folders before the check. An equal set afterwards shows
        // the helper removed what it created.
        Set<String> tempBefore = tempDirs();
        String key = "msplan.metasql.artifactsurl." + branch;
        // The artifacts URL is read per branch from a system property. The finally block clears it
        // and stops the server even if the check throws.
        System.setProperty(key, "http://127.0.0.1:" + server.getAddress().getPort() + "/datamodel");
        String error;
        try {
            error = SQLScriptScanHelper.metadataAndSqlCheck4GitBranch("b2", branch, "mpscmm-msplan");
        } finally {
            System.clearProperty(key);
            server.stop(0);
        }
        // Exactly one request, for mpscmm-msplan-dm-1.x.zip under the configured base path.
        assertEquals(Collections.singletonList("/datamodel/mpscmm-msplan-dm-1.x.zip"), asked);
        // Fourteen logs, the same count as the folder scan. With no whitelist row here, the
        // 4_nosemicolon.sql message reaches the returned text.
        assertEquals(14, logs(branch).size());
        assertTrue(error.contains("4_nosemicolon.sql") && error.contains("FISWHITELIST"), error);
        assertEquals(tempBefore, tempDirs());
    }

    private static Set<String> tempDirs() {
        // Keeps names only, so the sets compare equal across the two calls.
        File[] files = new File(System.getProperty("java.io.tmpdir")).listFiles((d, n) -> n.startsWith("mmc_sql_script_temp_"));
        return Arrays.stream(files).map(File::getName).collect(Collectors.toSet());
    }

    private static void whitelist(String branch, String errorType, String sqlName) {
        DynamicObject w = BusinessDataServiceHelper.newDynamicObject("msplan_metasql_whitelist");
        w.set("gitbranch", branch);
        w.set("appid", "msplan");
        w.set("errortype", errorType);
        w.set("sqlname", sqlName);
        SaveServiceHelper.save(new DynamicObject[] {w});
    }

    private static List<DynamicObject> logs(String branch) {
        Object[] ids = QueryServiceHelper.query("msplan_metasql_checklog", "id", new QFilter[] {new QFilter("gitbranch", "=", branch)})
            .stream().map(r -> r.get("id")).toArray();
        // The query returns only ids; load then fetches whole objects so fields such as sql and
        // exceptioninfo can be read.
        return Arrays.asList(BusinessDataServiceHelper.load(ids, BusinessDataServiceHelper.newDynamicObject("msplan_metasql_checklog").getDynamicObjectType()));
    }

    /** A data-model package of one application: one good script per folder and one of each fault. */
    private static void writePackage(Path root, String app) throws IOException {
        // Scripts go under datamodel/1.5/main/<app>, with an xml listing every script path, one of
        // which is never written.
        Path dir = root.resolve("datamodel/1.5/main/" + app);
        write(dir.resolve(app + ".xml"), "<scripts>\n" + Arrays.stream(new String[] {"dbschema/1_whitelist.sql", "dbschema/2_checklog.sql",
            "dbschema/3_checklog_fsql.sql", "dbschema/4_nosemicolon.sql", "dbschema/5_parseerror.sql", "dbschema/6_gbk.sql",
            "dbschema/7_forbidden.sql", "dbschema/8_unbound.sql", "dbschema/9_otherapp.sql", "dbschema/10_missing.sql",
            "preinsdata/1_whitelist_data.sql"}).map(s -> "  <script>" + s + "</script>\n").collect(Collectors.joining()) + "</scripts>\n");
        // Each entity gets a minimal dym file holding only its number.
        for (String entity : new String[] {"msplan_metasql_whitelist", "msplan_metasql_checklog", "msplan_batchtask_log", "msplan_not_deployed"}) {
            write(dir.resolve("metadata/" + entity + ".dym"), "<DeployMetadata number=\"" + entity + "\"/>\n");
        }
        Path db = dir.resolve("dbschema");
        write(db.resolve("1_whitelist.sql"), "-- 豁免项\nCREATE TABLE T_MSPLAN_METASQL_WHITELIST (FID BIGINT NOT NULL, "
            + "FGITBRANCH NVARCHAR(100) DEFAULT ' ' NOT NULL, FAPPID NVARCHAR(50) DEFAULT ' ' NOT NULL, FERRORTYPE NVARCHAR(10) DEFAULT ' ' NOT NULL, "
            + "FSQLNAME NVARCHAR(255) DEFAULT ' ' NOT NULL, FMETADATAKEY NVARCHAR(100) DEFAULT ' ' NOT NULL, FTABLENAME NVARCHAR(100) DEFAULT ' ' NOT NULL, "
            + "CONSTRAINT PK_MSPLAN_METASQL_WHITELIST PRIMARY KEY (FID));\n");
        write(db.resolve("2_checklog.sql"), "CREATE TABLE T_MSPLAN_METASQL_CHECKLOG (" + CHECKLOG_COLUMNS + ");\n");
        // 2 + 948 + 2 = 952 bytes of comment come before the statement.
        write(db.resolve("3_checklog_fsql.sql"), "/*" + "x".repeat(948) + "*/" + LOWER_CASE_SQL + ";\n");
        // The first UPDATE has no semicolon and runs straight into the second line.
        write(db.resolve("4_nosemicolon.sql"), "UPDATE T_MSPLAN_METASQL_WHITELIST SET FAPPID = 'msplan' WHERE FID = 0\n"
            + "UPDATE T_MSPLAN_METASQL_WHITELIST SET FGITBRANCH = 'patch' WHERE FID = 0;\n");
        // The doubled comma makes this CREATE TABLE unparsable; it is logged as type 5.
        write(db.resolve("5_parseerror.sql"), "CREATE TABLE T_MSPLAN_BROKEN (FID BIGINT NOT NULL,, FNAME NVARCHAR(50));\n");
        // Written as GBK bytes rather than UTF-8, unlike every other file here.
        Files.write(db.resolve("6_gbk.sql"), "-- 初始化\nUPDATE T_MSPLAN_METASQL_WHITELIST SET FAPPID = 'msplan' WHERE FID = 0;\n"
            .getBytes(Charset.forName("GBK")));
        // Declares an FUSEORGID column; it is logged as type 8, level B.
        write(db.resolve("7_forbidden.sql"), "CREATE TABLE T_MSPLAN_METASQL_WHITELIST_U (FID BIGINT NOT NULL, FUSEORGID BIGINT DEFAULT 0 NOT NULL, "
            + "CONSTRAINT PK_MSPLAN_METASQL_WHITELIST_U PRIMARY KEY (FID));\n");
        // Logged as type 2, level A, which keeps it out of the returned text.
        write(db.resolve("8_unbound.sql"), "CREATE TABLE T_MSPLAN_UNBOUND (FID BIGINT NOT NULL, CONSTRAINT PK_MSPLAN_UNBOUND PRIMARY KEY (FID));\n");
        // Updates T_BD_MATERIAL, a table without the T_MSPLAN prefix; it is logged as type 4.
        write(db.resolve("9_otherapp.sql"), "UPDATE T_BD_MATERIAL SET FMODELNUM = ' ' WHERE FMODELNUM IS NULL;\n");
        write(dir.resolve("preinsdata/1_whitelist_data.sql"),
            "INSERT INTO T_MSPLAN_METASQL_WHITELIST (FID, FGITBRANCH, FAPPID) VALUES (1, 'patch', 'msplan');\n");
    }

    /**
     * Creates the parent folders first; the text is always written as UTF-8.
     */
    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The walk is collected and closed before writing. Entry names are relative to dir and use
     * forward slashes, so the zip has datamodel/ at its root on any OS.
     */
    private static void zip(Path dir, Path zip) throws IOException {
        List<Path> files;
        try (java.util.stream.Stream<Path> walk = Files.walk(dir)) {
            files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            for (Path f : files) {
                out.putNextEntry(new ZipEntry(dir.relativize(f).toString().replace(File.separatorChar, '/')));
                out.write(Files.readAllBytes(f));
                out.closeEntry();
            }
        }
    }
}
