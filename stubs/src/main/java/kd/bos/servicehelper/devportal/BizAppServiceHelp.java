/* Stand-in for the host platform: the applications of the developer portal (bos_devportal_bizapp). */
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizAppServiceHelp {
    public static String getAppNumByAppId(String appId) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
        return app == null ? null : app.getString("number");
    }

    /** The application a form belongs to (its metadata's appId; the portal's app ids are their numbers). */
    public static String getAppIdByFormNum(String formNum) {
        com.alibaba.fastjson.JSONObject form = kd.bos.standin.Metadata.form(formNum);
        return form == null ? null : form.getString("appId");
    }
}
