/* Stand-in for the host platform: a report list on a report form. Its query plug-in is named in the
 * form's metadata ("reportLists": list key -> plug-in class); a query runs the plug-in and keeps the
 * rows, the columns the plug-in gives (it is asked for them before the query, when the list lays out its
 * grid, and again after it) and the message the query left, which a caller can read (getData,
 * getColumns, getMessage) or export (exportExcel writes an .xlsx file and returns its path). */
package kd.bos.report;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskParam;
import kd.bos.form.control.Control;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.standin.Metadata;

public class ReportList extends Control {
    private List<String> fields = new ArrayList<>();
    private List<Object[]> rows = new ArrayList<>();
    private List<AbstractReportColumn> columns = new ArrayList<>();
    private String message;

    public ReportListModel getReportModel() {
        return new ReportListModel(view.getPageId());
    }

    public String getReportPluginClassName() {
        JSONObject lists = Metadata.form(view.getFormShowParameter().getFormId()).getJSONObject("reportLists");
        return lists == null ? null : lists.getString(key);
    }

    /** Where the list's rows come from: its query plug-in. */
    public String getDataSource() {
        return "plugin";
    }

    public String getDataSourceId() {
        return getReportPluginClassName();
    }

    /** Stand-in: runs the list's query plug-in with this parameter (what a report query does). */
    public void query(ReportQueryParam queryParam) {
        run(getReportPluginClassName(), queryParam);
    }

    /** Runs the list's query task: the plug-in and parameter registered for this page and list, else the list's own. */
    public void submitTask(ReportQueryParam queryParam, String taskId) {
        ReportTaskParam task = ReportCacheManager.getInstance().getCache().getReportTaskParam(view.getPageId(), key);
        if (task == null) {
            run(getReportPluginClassName(), queryParam);
        } else {
            run(task.getPluginClassName(),
                task.getOtherParam() instanceof ReportQueryParam ? (ReportQueryParam) task.getOtherParam() : queryParam);
        }
    }

    private void run(String pluginClass, ReportQueryParam queryParam) {
        try {
            AbstractReportListDataPlugin plugin =
                (AbstractReportListDataPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
            plugin.setQueryParam(queryParam);
            plugin.getColumns(new ArrayList<>());
            List<Object[]> data = new ArrayList<>();
            List<String> names = new ArrayList<>();
            try (DataSet ds = plugin.query(queryParam, null)) {
                RowMeta meta = ds.getRowMeta();
                for (int i = 0; i < meta.getFieldCount(); i++) {
                    names.add(meta.getField(i).getName());
                }
                while (ds.hasNext()) {
                    kd.bos.algo.Row r = ds.next();
                    Object[] values = new Object[names.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = r.get(i);
                    }
                    data.add(values);
                }
            }
            fields = names;
            rows = data;
            columns = plugin.getColumns(new ArrayList<>());
            message = queryParam.getMessage();
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException("报表查询失败：" + e.getMessage(), e);
        }
    }

    public void initEmptyGrid() {
        fields = new ArrayList<>();
        rows = new ArrayList<>();
        columns = new ArrayList<>();
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }

    /** Stand-in: the message the last query left for the user (ReportQueryParam.setMessage), or null. */
    public String getMessage() {
        return message;
    }

    /** Stand-in: the rows the list shows, by field name. */
    public List<Map<String, Object>> getData() {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Object[] r : rows) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < r.length; i++) {
                m.put(fields.get(i), r[i]);
            }
            data.add(m);
        }
        return data;
    }

    /** Writes the list (column captions, then the rows) to an .xlsx file and returns its path. */
    public String exportExcel() {
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet(key);
            Row head = sheet.createRow(0);
            for (int i = 0; i < fields.size(); i++) {
                head.createCell(i).setCellValue(caption(fields.get(i)));
            }
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r + 1);
                for (int i = 0; i < fields.size(); i++) {
                    Object v = rows.get(r)[i];
                    row.createCell(i).setCellValue(v == null ? "" : v.toString());
                }
            }
            File file = File.createTempFile(key + "-", ".xlsx");
            try (FileOutputStream out = new FileOutputStream(file)) {
                book.write(out);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private String caption(String field) {
        for (AbstractReportColumn c : columns) {
            if (c instanceof ReportColumn && field.equals(((ReportColumn) c).getFieldKey()) && c.getCaption() != null) {
                return c.getCaption().getLocaleValue();
            }
        }
        return field;
    }
}
