/*
 * Drives the edit form for a priority type whose detail rows each pair an element type with an
 * element object and chosen fields. Clicking the element field opens a modal field-dimension
 * picker for the row's element object, and closedCallBack writes the picker's selection back into
 * the current entry row. Property changes keep the dependent values of a row consistent. Save and
 * submit are blocked while any row of element type "2" lacks an element object. After a successful
 * save or submit, every priority model that references this type is rewritten so its entries
 * follow the form's rows.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msplan.formplugin.prioritymodel.MsplanPriorityModelEditPlugin;

/**
 * @desc 优先级类型 编辑
 * @see MsplanPriorityModelEditPlugin
 */
public class PriorityTypeEdit extends AbstractFormPlugin {
  private static final String TYPE = "elementtype";
  private static final String ENTRY = "entryentity";
  private static final String OBJECT = "elementobject";
  private static final String SEQ = "seq";
  private static final String FORMID = "msplan_verify_tips";
  private static final String ERRORMESSAGE = "errorMsg";
  private static final String TITLE = "title";
  private static final String Num_Type = "0";
  private static final String Date_Type = "1";
  private static final String Entity_Type = "2";
  private static final String SPSELECTDIMENSION_CALLBACK = "spselectdimension_callback";

  @Override
  public void registerListener(EventObject event) {
    super.registerListener(event);

    // The element field must be registered here, otherwise click is never raised for it and the
    // dimension picker cannot be opened.
    this.addClickListeners(new String[] { "elementfield" });
  }

  public void click(EventObject event) {
    super.click(event);
    Control control = (Control) event.getSource();
    String name = control.getKey();
    if ("elementfield".equals(name)) {
      // This index is used only for the error message and the lookup of elementval; closedCallBack
      // reads the current row again rather than keeping this value.
      int row = this.getModel().getEntryCurrentRowIndex("entryentity");
      if (this.getModel().getValue("elementobject") != null) {
        DynamicObject elementObject = (DynamicObject) this.getModel().getValue("elementobject");
        String billNumber = elementObject.getString("number");
        String selectField = "";
        // Field keys already stored in elementval are handed to the picker as fieldKeyValues, and
        // an empty string is sent when none were chosen yet.
        if (getModel().getValue("elementval", row) != null) {
          selectField = (String) this.getModel().getValue("elementval", row);
        }
        openSelectDimensionView(billNumber, selectField, SPSELECTDIMENSION_CALLBACK);
      } else {
        // The message shows row + 1, so row index 0 is reported to the user as row 1.
        String message = String.format(
            ResManager.loadKDString("详细信息中第%1$s行的要素对象为空，请先维护要素对象数据。", "PriorityTypeEdit_9", "mpscmm-msplan-formplugin"),
            row + 1);
        this.getView().showTipNotification(message);
      }
    }
  }

  /**
   * 打开字段维度选择页面
   */
  private void openSelectDimensionView(String billNumber, String selectField, String callBackActionId) {
    // Opens the picker modally with the element object's number as entityId. The callback carries
    // callBackActionId, so closedCallBack can tell this picker's result apart from other closed
    // forms.
    FormShowParameter showParameter = new FormShowParameter();
    showParameter.setFormId("msplan_fielddimension");
    showParameter.getCustomParams().put("entityId", billNumber);
    showParameter.getCustomParams().put("fieldKeyValues", selectField);
    showParameter.setCloseCallBack(new CloseCallBack(this, callBackActionId));
    showParameter.getOpenStyle().setShowType(ShowType.Modal);
    this.getView().showForm(showParameter);
  }

  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    super.closedCallBack(closedCallBackEvent);
    Object returnData = closedCallBackEvent.getReturnData();
    // Only a non-blank Map result is handled, so closing the picker without returning data leaves
    // the row unchanged.
    if (!StringUtils.isBlank(returnData) && returnData instanceof Map) {
      String actionId = closedCallBackEvent.getActionId();
      if (SPSELECTDIMENSION_CALLBACK.equals(actionId)) {
        int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        @SuppressWarnings("unchecked")
        Map<String, String> data = (Map) returnData;
        // Keys and values are joined in the map's iteration order, so the i-th key in elementval
        // matches the i-th label in elementfield. For example, {a=A, b=B} yields elementval "a,b"
        // and elementfield "A；B".
        String keys = String.join(",", data.keySet());
        String jsonData = String.join("；", data.values());
        this.getModel().setValue("elementval", keys, rowIndex);
        this.getModel().setValue("elementfield", jsonData, rowIndex);
      }
    }
  }

  /**
   * 属性变化：清空要素字段，并按要素类型维护优先级定义方式。
   */
  @Override
  public void propertyChanged(PropertyChangedArgs event) {
    super.propertyChanged(event);
    String fieldName = event.getProperty().getName();
    int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
    // Changing the element type invalidates the chosen fields, so elementfield and elementval are
    // cleared before the defining mode is reset.
    if (TYPE.equals(fieldName)) {
      String elementType = "";
      // 清空对应的要素属性值
      this.getModel().setValue("elementfield", "", rowIndex);
      this.getModel().setValue("elementval", "", rowIndex);
      if (this.getModel().getValue(TYPE, rowIndex) != null) {
        elementType = (String) this.getModel().getValue(TYPE, rowIndex);
      }
      // Type "2" gets prioritydefine "0", and any other or blank type gets "1". The combo list is
      // then rebuilt with the options "1", "2" and "0" in that order.
      if (StringUtils.isNotBlank(elementType) && Entity_Type.equals(elementType)) {
        this.getModel().setValue("prioritydefine", Num_Type, rowIndex);
      } else {
        this.getModel().setValue("prioritydefine", Date_Type, rowIndex);
      }
      List<ComboItem> lists = new ArrayList<>(3);
      lists.add(new ComboItem(new LocaleString(
          ResManager.loadKDString("排序", "PriorityTypeEdit_6", "mpscmm-msplan-formplugin")), Date_Type));
      lists.add(new ComboItem(new LocaleString(
          ResManager.loadKDString("步长", "PriorityTypeEdit_7", "mpscmm-msplan-formplugin")), Entity_Type));
      lists.add(new ComboItem(new LocaleString(
          ResManager.loadKDString("定义优先级", "PriorityTypeEdit_8", "mpscmm-msplan-formplugin")), Num_Type));
      ComboEdit comboEdit = (ComboEdit) this.getControl("prioritydefine");
      comboEdit.setComboItems(lists);
    } else if (OBJECT.equals(fieldName)) {
      // 清空对应的要素属性值
      this.getModel().setValue("elementfield", "", rowIndex);
      this.getModel().setValue("elementval", "", rowIndex);
      if (this.getModel().getValue(OBJECT, rowIndex) != null) {
        DynamicObject elementObj = (DynamicObject) this.getModel().getValue(OBJECT, rowIndex);
        String entityId = elementObj.getString("id");
        // The element object's id serves as the entity key for the metadata lookup. If that entity
        // lacks either a number or a name property, the user is warned and the element object is
        // cleared.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        // 要素对象不包含名称和编码字段 给出提示
        if (!(mainEntityType.findProperty("number") != null && mainEntityType.findProperty("name") != null)) {
          String message = String.format(ResManager.loadKDString(
              "详细信息中%1$s行要素对象不包含编码(number)，名称(name)字段，请重新选择。\n", "PriorityTypeEdit_4",
              "mpscmm-msplan-formplugin"), rowIndex + 1);
          this.getView().showTipNotification(message);
          this.getModel().setValue(OBJECT, null, rowIndex);
        }
      }
    } else if ("elementfield".equals(fieldName)) {
      // Clearing the element field also clears elementval, so stored keys never remain without
      // their visible labels.
      if (this.getModel().getValue("elementfield", rowIndex) == null
          || StringUtils.isBlank(this.getModel().getValue("elementfield", rowIndex))) {
        this.getModel().setValue("elementval", "", rowIndex);
      }
    }
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs event) {
    super.beforeDoOperation(event);
    // Only Save and Submit are validated; every other operation passes through unchecked.
    if (event.getSource() instanceof Save || event.getSource() instanceof Submit) {
      DynamicObjectCollection coll = getModel().getEntryEntity("entryentity");
      List<Integer> bdLis = new ArrayList<>(3);
      // 校验数据：实体类型的行必须维护要素对象
      for (DynamicObject priority : coll) {
        int seq = priority.getInt("seq");
        String type = priority.getString("elementtype");
        type = type == null ? "" : type;
        // Only element type "2" requires an element object. A null type is mapped to "" first
        // because a switch on a null string would throw.
        switch (type) {
        case "2":
          if (priority.get("elementobject") == null) {
            bdLis.add(seq);
          }
          break;
        }
      }
      StringBuilder sb = new StringBuilder();
      if (bdLis.size() > 0) {
        // The collected seq numbers are formatted with the list's own toString, so missing objects
        // in rows 2 and 5 appear as "[2, 5]" in a single message.
        sb.append(String.format(ResManager.loadKDString(
            "<br>详细信息中第%s行实体要素类型对应的要素对象不能为空。<br>", "PriorityTypeEdit_0", "mpscmm-msplan-formplugin"), bdLis));
      }
      if (sb.length() > 0) {
        showErrorForm(event, sb.toString());
      }
    }
  }

  /**
   * Cancels the pending operation and shows the text in the modal msplan_verify_tips form with a
   * fixed title. An empty message leaves the operation running.
   */
  private void showErrorForm(BeforeDoOperationEventArgs event, String errormessage) {
    if (errormessage.length() > 0) {
      event.setCancel(true);
      FormShowParameter showParameter = new FormShowParameter();
      showParameter.setFormId(FORMID);
      showParameter.setCustomParam(ERRORMESSAGE, errormessage);
      showParameter.getOpenStyle().setShowType(ShowType.Modal);
      showParameter.setCustomParam(TITLE, ResManager.loadKDString("优先级类型定义", "PriorityTypeEdit_3",
          "mpscmm-msplan-formplugin"));
      this.getView().showForm(showParameter);
    }
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs event) {
    super.afterDoOperation(event);
    // Runs only after a save or submit has succeeded, so priority models are never synced to rows
    // that were not stored.
    if (("submit".equals(event.getOperateKey()) || "save".equals(event.getOperateKey()))
        && event.getOperationResult() != null && event.getOperationResult().isSuccess()) {
      ORM orm = ORM.create();
      // Loads every priority model whose prioritytype equals this record's id, so each one can be
      // aligned with the rows just saved.
      DynamicObjectCollection models = orm.query("msplan_priority_model",
          new QFilter[] { new QFilter("prioritytype", QCP.equals, getModel().getValue("id")) });
      for (DynamicObject model : models) {
        DynamicObjectCollection entrys = model.getDynamicObjectCollection("entryentity");
        // Model entries are indexed by elementname. When two entries share a name, only the later
        // one is kept in the map.
        Map<String, DynamicObject> relateFields = new HashMap<>(entrys.size());
        int seq;
        for (DynamicObject entry : entrys) {
          relateFields.put(entry.getString("elementname"), entry);
        }
        // seq restarts at 1 for each model and follows the form's row order. With form rows A, B,
        // C and model entries C, X, the result is A=1 (new), B=2 (new), C=3 (renumbered), and X is
        // removed below.
        seq = 1;
        for (DynamicObject entry : getModel().getEntryEntity("entryentity")) {
          // The remove call both finds the match and marks it as kept, so afterwards relateFields
          // holds only names absent from the form. A name repeated on the form finds nothing the
          // second time and gets a new entry.
          DynamicObject old = relateFields.remove(entry.getString("elementname"));
          if (old != null) {
            old.set(SEQ, seq++);
            continue;
          }
          DynamicObject newRow = entrys.addNew();
          newRow.set(SEQ, seq++);
          newRow.set("elementid", entry.get("id"));

          String elementname = entry.getString("elementname");
          newRow.set("elementname", elementname);

          String elementType = entry.getString("elementtype");
          newRow.set("elementtype", elementType);

          String sort = entry.getString("sort");
          newRow.set("sort", sort);

          String elementObject = "";
          if (entry.get("elementobject") != null) {
            DynamicObject entity = entry.getDynamicObject("elementobject");
            elementObject =  entity.getString("id");
            newRow.set("elementobject", elementObject);

            // The prioritydefine id is looked up by this type's id and the element object. If
            // several definitions match, each one overwrites the last, and the final row read
            // remains.
            QFilter typeFilter = new QFilter("prioritytype", QCP.equals, getModel().getDataEntity().getLong("id"));
            QFilter entityFilter = new QFilter("elementobject", QCP.equals, elementObject);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                MsplanPriorityModelEditPlugin.class.getName(), "msplan_priority_define", "id, elementname, elementobject",
                new QFilter[]{ typeFilter, entityFilter }, null)) {
              while (dataSet.hasNext()) {
                Row row = dataSet.next();
                newRow.set("prioritydefine", row.getLong("id"));
              }
            }
          }
          // Validity dates are copied only into new entries; matched entries keep their existing
          // dates.
          newRow.set("validfrom", entry.get("validfrom"));
          newRow.set("validend", entry.get("validend"));

        }
        // Entries left in relateFields have no form row with their name and are dropped from the
        // model.
        for (DynamicObject entry : relateFields.values()) {
          entrys.remove(entry);
        }
      }

      // All models are written back in one update after every model has been adjusted.
      orm.update(models);
    }
  }

}
