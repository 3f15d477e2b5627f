import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;

/** Opens a form through the stand-in host, enters values, saves, and prints what came back. */
public class Example {
    public static void main(String[] args) {
        BaseView view = Host.openForm("mrp_billfieldtransfer");
        view.getModel().setValue("number", "EX-001");
        view.getModel().setValue("name", "需求数量映射");
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("sourcefieldflag", "qty", 0);
        view.getModel().setValue("destfieldflag", "demandqty", 0);
        OperationResult result = view.invokeOperation("save");
        Object id = view.getModel().getValue("id");
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(id, "mrp_billfieldtransfer");
        System.out.println("saved: " + result.isSuccess() + ", id " + id + ", status " + saved.getString("status")
            + ", " + saved.getString("number") + " " + saved.getString("name") + ", rows "
            + saved.getDynamicObjectCollection("entryentity").size());
    }
}
