package kd.mpscmm.msplan.webapi.extpoint;

import java.io.File;

import kd.mpscmm.msplan.webapi.helper.CheckToolParam;

/**
 * Extension of the SQL script scan: further checks of each script file and of each statement, and
 * the whitelist key of the error type the plug-in reports.
 */
public interface IScriptCheckExtPlugin {

    /**
     * Builds the key compared against the whitelist. The same builder serves check logs and
     * whitelist rows through OnlyGetMap.
     */
    String getWhiteListUniqueKey(CheckToolParam.OnlyGetMap onlyGetMap);

    void scriptFileCheckExtPoint(File sqlFile, CheckToolParam checkToolParam);

    void sqlScriptCheckExtPoint(String fileName, String sql, CheckToolParam checkToolParam);
}
