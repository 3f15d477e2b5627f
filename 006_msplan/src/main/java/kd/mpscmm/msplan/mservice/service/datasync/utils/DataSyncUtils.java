package kd.mpscmm.msplan.mservice.service.datasync.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 数据同步工具。
 */
public class DataSyncUtils {

    /**
     * 异常的完整堆栈文本（记录到同步历史的日志字段）。
     */
    public static String getStackTrace(Throwable e) {
        StringWriter out = new StringWriter();
        try (PrintWriter writer = new PrintWriter(out)) {
            e.printStackTrace(writer);
        }
        return out.toString();
    }
}
