/* Stand-in for the host platform: builds the parameter that opens an entity's list or picker. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect) {
        return createShowListForm(entityNumber, isMultiSelect, 0);
    }

    /** The application of the form being shown: the parameter's, else that of the form's metadata. */
    public static String getBizAppId(FormShowParameter parameter) {
        return parameter.getAppId() != null ? parameter.getAppId()
            : kd.bos.servicehelper.devportal.BizAppServiceHelp.getAppIdByFormNum(parameter.getFormId());
    }

    /** A list of the entity opened as a picker (look-up), single or multi-select; f7Style is the layout. */
    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect, int f7Style) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(entityNumber);
        p.setLookUp(true);
        p.setMultiSelect(isMultiSelect);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }
}
