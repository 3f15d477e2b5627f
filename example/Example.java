/*
 * Drives the priority type form from start to finish. It opens mrp_priority_type, sets a number
 * and a name, adds two element rows and submits. It then prints whether the submit succeeded, the
 * status and id read back from the model, each row's seq, name and priority method, and every
 * message the view collected.
 */
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.standin.Host;

/** Opens the priority type form through the stand-in host, enters a type with two rows, submits it
 * and prints what came back. */
public class Example {
    public static void main(String[] args) {
        BaseView view = Host.openForm("mrp_priority_type");
        // The millisecond timestamp suffix gives each run a different number.
        view.getModel().setValue("number", "EX-" + System.currentTimeMillis());
        view.getModel().setValue("name", "示例优先级类型");
        // Each row holds the element name, the element type code and the referenced entity. Per
        // ElementTypeEnum, "0" is the quantity type and "2" the entity type, and only the entity
        // row names an object.
        String[][] rows = {{"需求数量", "0", null}, {"物料", "2", "bd_material"}};
        for (String[] r : rows) {
            // createNewEntryRow returns the new row's index, which the setValue calls below use to
            // address that row.
            int row = view.getModel().createNewEntryRow("entryentity");
            view.getModel().setValue("elementname", r[0], row);
            view.getModel().setValue("elementtype", r[1], row);
            view.getModel().setValue("sort", "1", row);
            view.getModel().setValue("elementobject", r[2], row);
        }
        OperationResult result = view.invokeOperation("submit");
        System.out.println("submit: " + (result.isSuccess() ? "ok" : "refused") + ", status "
            + view.getModel().getValue("status") + ", id " + view.getModel().getValue("id"));
        view.getModel().getEntryEntity("entryentity").forEach(r -> System.out.println("  row " + r.getInt("seq") + ": "
            + r.getString("elementname") + ", priority method " + r.getString("prioritydefine")));
        view.getMessages().forEach(m -> System.out.println("  " + m.kind() + ": " + m.text()));
    }
}
