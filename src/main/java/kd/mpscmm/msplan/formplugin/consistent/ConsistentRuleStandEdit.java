/*
 * Lets the user pick a quota scheme for a consistency rule through a text field. Clicking the
 * field opens the list of enabled msbd_quotascheme records. The chosen row's id is stored in
 * quotaschemeid, and the text shows its number and name. afterBindData rebuilds that text from the
 * stored id.
 */
package kd.mpscmm.msplan.formplugin.consistent;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ConsistentRuleStandEdit  extends AbstractBasePlugIn {

    @Override
    public void registerListener(EventObject e) {
        // The click listener routes clicks on this field to beforeClick.
        TextEdit edit =  this.getControl("quotascheme");
        edit.addClickListener(this);
    }

    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control)evt.getSource();
        String fieldKey = source.getKey();
        if("quotascheme".equals(fieldKey)){
            this.showListForm();
        }
    }

    private void showListForm(){
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(
                "msbd_quotascheme", false ,0);

        // The field key serves as the action id that closedCallBack matches.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "quotascheme"));
        // 获取查询方案的过滤参数
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        filters.add(qFilterEnable);
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if("quotascheme".equals(e.getActionId()) && e.getReturnData() != null && e.getReturnData() instanceof ListSelectedRowCollection){
            ListSelectedRowCollection col =  (ListSelectedRowCollection) e.getReturnData();
            // Only the first selected row is used.
            Long primaryKeyValue = (Long) col.get(0).getPrimaryKeyValue();
            setQuotaSchemeValue(primaryKeyValue);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long quotaSchemeId =  (Long) this.getModel().getValue("quotaschemeid");
        // Zero means no scheme has been chosen yet.
        if(quotaSchemeId != 0){
            setQuotaSchemeValue(quotaSchemeId);
        }
    }

    private void setQuotaSchemeValue(Object primaryKeyValue){
        QFilter qFilter = new QFilter("id", "=", primaryKeyValue);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("msbd_quotascheme", "number,name", qFilter.toArray());
        // If no scheme matches the id, both fields are left as they were.
        if(dynamicObject == null){
            return;
        }
        // Shows the number and name joined by a hyphen; for example, number Q01 and name Main give
        // "Q01-Main". The id is kept separately for afterBindData.
        this.getModel().setValue("quotascheme",dynamicObject.getString("number") + "-" + dynamicObject.getString("name"));
        this.getModel().setValue("quotaschemeid", primaryKeyValue);
    }
}
