/*
 * Offers downloadable Excel templates in an entry grid. When new data is created, two rows get a
 * name, description, usage text and a classpath path. On OK, each selected row's file is opened
 * from the classpath, read into a POI workbook and written to the temp file cache. A download
 * action is sent to the client for each file, and the form then closes.
 */
package kd.mpscmm.msplan.formplugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.TimeServiceHelper;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DownTemPlugin extends AbstractFormPlugin {
    public void afterCreateNewData(EventObject e) {
        // Fills the rows at new-data time, so the grid already lists the templates before any
        // click.
        setEntityValue();
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
    }

    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            this.dowmTem();
            // Runs only if dowmTem returns normally; an exception leaves the form open with the
            // error shown.
            this.getView().close();
        }

    }

    private void dowmTem() {
        EntryGrid entryentity = (EntryGrid)this.getControl("entryentity");
        int[] selectRows = entryentity.getSelectRows();
        // An empty selection stops here before any file is read.
        if (selectRows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请先选择模板。", "DownTemPlugin_0", "mpscmm-msplan-formplugin", new Object[0]));
        } else {
            // Each selected row produces its own download action, so picking both rows downloads
            // two files.
            for(int i = 0; i < selectRows.length; ++i) {
                DynamicObject temp = getModel().getEntryRowEntity("entryentity", selectRows[i]);
                try {
                    // The url column holds a classpath path, resolved with this plugin's class
                    // loader.
                    InputStream in = this.getClass().getClassLoader().getResourceAsStream(temp.getString("url"));
                    // The try and finally below close the stream: a close error is added as
                    // suppressed to an earlier failure, and is thrown on its own when no failure
                    // came before.
                    Throwable primaryError = null;

                    try {
                        XSSFWorkbook book = new XSSFWorkbook(in);
                        // The second and third hyphen-separated parts of today's formatted date
                        // are placed after the template name in the file name.
                        String[] split = TimeServiceHelper.formatToday().split("-");
                        this.getView().getService(IClientViewProxy.class).addAction("download", this.writeFile(book, String.format(ResManager.loadKDString("数据模板_%1$s%2$s%3$s", "DownTemPlugin_11", "mpscmm-msplan-formplugin", new Object[0]), temp.getString("name"), split[1], split[2])));
                    } catch (Throwable t) {
                        primaryError = t;
                        throw t;
                    } finally {
                        if (in != null) {
                            if (primaryError != null) {
                                try {
                                    in.close();
                                } catch (Throwable closeError) {
                                    primaryError.addSuppressed(closeError);
                                }
                            } else {
                                in.close();
                            }
                        }

                    }
                } catch (Exception ex) {
                    // Any failure, including IOException, reaches the user as KDBizException
                    // carrying only the original message.
                    throw new KDBizException(ex.getMessage());
                }
            }

        }
    }

    /**
     * Serializes the workbook into memory and copies the bytes into an input stream. The cache
     * stores that stream as fileName plus ".xlsx", passing 10000 as the last argument, and returns
     * the URL that the caller hands to the client's download action.
     */
    public String writeFile(XSSFWorkbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;

        String url;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", inStream, 10000);
        } finally {
            if (outStream != null) {
                outStream.close();
            }

            if (inStream != null) {
                inStream.close();
            }

        }

        return url;
    }

    private void setEntityValue() {
        String describe = ResManager.loadKDString("系统预置模板", "DownTemPlugin_8", "mpscmm-msplan-formplugin", new Object[0]);
        // Two rows must exist before indexes 0 and 1 are written; adding a template means raising
        // this count and adding a call with the next index.
        this.getModel().batchCreateNewEntryRow("entryentity", 2);
        this.setFieldValue(ResManager.loadKDString("供应网络导入模板", "DownTemPlugin_1", "mpscmm-msplan-formplugin", new Object[0]), describe, ResManager.loadKDString("该模板仅支持在表格视图内的供应网络表导入。", "DownTemPlugin_12", "mpscmm-msplan-formplugin", new Object[0]), ResManager.loadKDString("multiorgsupdem/供应关系网络模板.xlsx", "DownTemPlugin_2", "mpscmm-msplan-formplugin", new Object[0]), 0);
        this.setFieldValue(ResManager.loadKDString("库存供应策略导入模板", "DownTemPlugin_5", "mpscmm-msplan-formplugin", new Object[0]), describe, ResManager.loadKDString("该模板仅支持在表格视图内的库存供应策略表导入。", "DownTemPlugin_13", "mpscmm-msplan-formplugin", new Object[0]), ResManager.loadKDString("multiorgsupdem/库存供应策略导入模板.xlsx", "DownTemPlugin_6", "mpscmm-msplan-formplugin", new Object[0]), 1);
    }

    /**
     * Writes the four grid columns on an existing row index; dowmTem later reads name and url back
     * from that row.
     */
    public void setFieldValue(String name, String description, String mudes, String url, int row) {
        this.getModel().setValue("name", name, row);
        this.getModel().setValue("description", description, row);
        this.getModel().setValue("mudes", mudes, row);
        this.getModel().setValue("url", url, row);
    }
}
