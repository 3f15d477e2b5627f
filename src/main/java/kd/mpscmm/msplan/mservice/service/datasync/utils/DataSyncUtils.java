/*
 * Turns a throwable's printed stack trace, including its causes, into a String.
 */
package kd.mpscmm.msplan.mservice.service.datasync.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 数据同步工具
 */
public class DataSyncUtils {

    /**
     * 异常的完整堆栈文本
     */
    public static String getStackTrace(Throwable e) {
        // Writes to an in-memory buffer, so there is nothing to close.
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
