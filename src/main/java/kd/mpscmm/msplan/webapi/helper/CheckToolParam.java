package kd.mpscmm.msplan.webapi.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * What one scan of an application's scripts collects, handed to the checks and the extension
 * plug-ins: the error text, the check logs, the log entity every finding is cloned from, the
 * not-upper-case names per script file and the whitelist keys per error type.
 */
public class CheckToolParam {

    private final StringBuilder error;

    private final List<DynamicObject> checkLogs;

    private final SQLScriptScanHelper.CheckLogEntity checkLogEntity;

    private Map<String, List<Map<String, Object>>> file2NotUpperInfo = new HashMap<>(16);

    private Map<String, Set<String>> errorType2WhiteList = new HashMap<>(8);

    /**
     * The builder and the list are kept by reference, not copied, so whatever the checks append is
     * visible to the caller that passed them in.
     */
    public CheckToolParam(StringBuilder error, List<DynamicObject> checkLogs, SQLScriptScanHelper.CheckLogEntity checkLogEntity) {
        this.error = error;
        this.checkLogs = checkLogs;
        this.checkLogEntity = checkLogEntity;
    }

    public StringBuilder getError() {
        return error;
    }

    public List<DynamicObject> getCheckLogs() {
        return checkLogs;
    }

    public SQLScriptScanHelper.CheckLogEntity getCheckLogEntity() {
        return checkLogEntity;
    }

    public Map<String, List<Map<String, Object>>> getFile2NotUpperInfo() {
        return file2NotUpperInfo;
    }

    /**
     * This replaces the map. A reference obtained earlier from the getter still points at the old
     * map and no longer sees new entries.
     */
    public void setFile2NotUpperInfo(Map<String, List<Map<String, Object>>> file2NotUpperInfo) {
        this.file2NotUpperInfo = file2NotUpperInfo;
    }

    public Map<String, Set<String>> getErrorType2WhiteList() {
        return errorType2WhiteList;
    }

    /**
     * Same as the other setter: holders of the previous map are cut off from later updates.
     */
    public void setErrorType2WhiteList(Map<String, Set<String>> errorType2WhiteList) {
        this.errorType2WhiteList = errorType2WhiteList;
    }

    /**
     * Read-only view of a check log or of a whitelist row, so that one key builder serves both.
     */
    public static class OnlyGetMap {

        private final DynamicObject data;

        private final Row row;

        public OnlyGetMap(DynamicObject data) {
            this.data = data;
            this.row = null;
        }

        public OnlyGetMap(Row row) {
            this.data = null;
            this.row = row;
        }

        public String getString(String key) {
            // Each constructor sets exactly one source. If null is passed to either constructor,
            // both fields are null, and this then throws NullPointerException.
            return data != null ? data.getString(key) : row.getString(key);
        }
    }
}
