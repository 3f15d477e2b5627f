/* Stand-in for the host platform: an application's parameters for an org, kept as records of the
 * host entity bos_appparameter (application, org, parameters as JSON); the org's record, else the
 * record of no org, else none. */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParamServiceHelper {
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        long org = param.getOrgId() == null ? 0L : param.getOrgId();
        for (long o : new long[] {org, 0L}) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle("bos_appparameter", "params",
                new QFilter[] {new QFilter("appid", "=", param.getAppId()), o == 0L ? QFilter.isNull("org") : new QFilter("org", "=", o)});
            if (row != null) {
                return new HashMap<>(JSON.parseObject(row.getString("params")));
            }
        }
        return new HashMap<>();
    }
}
