/*
 * Validates a resource-check definition record and returns a map whose "result" is true or false
 * and whose "msg" carries the localized reason. checkData first requires a main entity and a
 * well-formed return field tag. Combination records (checkrange "B") then only have their group
 * entries checked. Other records are checked by check type: configuration, SQL script or plugin.
 * When isExec is true, those records are also run through the matching exec service, and unless
 * results are shown directly their result-field mapping is checked. Every helper appends its
 * message to one shared StringBuilder and returns false, and checkData turns the first failing
 * step into the error map.
 */
package kd.mpscmm.msplan.mservice.service.resourcecheck;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msplan.mservice.resourcecheck.IResourceCheckExecService;
import kd.mpscmm.msplan.mservice.service.resourcecheck.exec.ConfigResourceCheckExecService;
import kd.mpscmm.msplan.mservice.service.resourcecheck.exec.JavaResourceCheckExecService;
import kd.mpscmm.msplan.mservice.service.resourcecheck.exec.SqlResourceCheckExecService;
import kd.mpscmm.msplan.resourcecheck.utils.CheckLogicUtils;
import kd.mpscmm.msplan.resourcecheck.utils.ResourceCheckUtils;

/**
 * Description: 资源检查数据校验服务
 */
public class ResourceCheckDataValidService {

  /**
   * Module key passed to every ResManager.loadKDString call, so each localized message is looked
   * up under this application.
   */
  private static final String APPPARAM = "mpscmm-msplan-mservice";

  /** DML关键字列表 */
  private static final String[] DML_CHAR =
      new String[] {"INSERT", "DELETE", "UPDATE", "MODIFY", "TRUNCATE", "ALTER", "DROP"};

  /**
   * 描述：资源检查数据校验
   *
   * @param data 数据实体
   * @param opKey 操作标识
   * @param isExec 是否执行
   * @return 执行结果<br>
   *     返回集合的“result”为true时表示校验成功；<br>
   *     返回集合的“result”为false时，“msg”为校验失败的信息
   */
  public Map<String, Object> checkData(DynamicObject data, String opKey, boolean isExec) {
    // Read and null-checked before anything else because checIdSetFieldData dereferences the main
    // entity's primary key once the tag contains an entry prefix.
    DynamicObject mainEntity = data.getDynamicObject("mainentity");
    String checkRange = data.getString("checkrange");
    String checkType = data.getString("checktype");
    // Only used to label messages; a null number becomes an empty string so String.format does not
    // print the word null.
    String number = data.get("number") == null ? "" : data.getString("number");
    // Shared by all helpers: a helper appends one or more messages and returns false, and the
    // buffer's text becomes the "msg" of the error map.
    StringBuilder errorMsg = new StringBuilder();

    // 校验主实体
    if (mainEntity == null) {
      errorMsg.append(
          String.format(
              ResManager.loadKDString(
                  "编码“%1$s”对应的检查范围为空。", "ResourceCheckDataValidService_01", APPPARAM),
              number));
      return this.buildErrrorResult(errorMsg.toString());
    }

    // 返回字段标识
    if (!this.checIdSetFieldData(errorMsg, data)) {
      // The return field tag is checked for every record, whatever its range or type, before any
      // branch below runs.
      return this.buildErrrorResult(errorMsg.toString());
    }

    // A combination record skips the check-type branches and the result-field check; only its
    // group entries and the referenced items are validated.
    if ("B".equals(checkRange)) {
      // 组合检查
      if (!this.checkGroupCheckEntry(errorMsg, data)) {
        return this.buildErrrorResult(errorMsg.toString());
      }
    } else {
      // 检查类型
      if ("A".equals(checkType)) {
        // 配置方式
        if (!this.checkConfigureData(errorMsg, data, isExec)) {
          // A check type other than "A", "B" or "C" matches no branch, so no type-specific
          // validation runs and control goes straight to the result-field check.
          return this.buildErrrorResult(errorMsg.toString());
        }
      } else if ("B".equals(checkType)) {
        // SQL脚本
        if (!this.checkSqlData(errorMsg, data, isExec)) {
          return this.buildErrrorResult(errorMsg.toString());
        }
      } else if ("C".equals(checkType)) {
        // 插件类型
        if (!this.checkJavaData(errorMsg, data, isExec)) {
          return this.buildErrrorResult(errorMsg.toString());
        }
      }

      // 结果信息
      if (!data.getBoolean("isdirshowresult") && !this.checkResultFieldEntry(errorMsg, data)) {
        return this.buildErrrorResult(errorMsg.toString());
      }
    }

    // Success carries an empty message, so callers only need "msg" when "result" is false.
    return this.buildSuccessResult("");
  }

  /**
   * Accepts exactly two shapes: "id" in any letter case, or "<entry>.id" where the entry exists on
   * the main entity. For example "entryentity.id" splits into ["entryentity", "id"], the last part
   * is id, and "entryentity" is looked up; "entryentity" alone or "entryentity.qty" is rejected.
   */
  private boolean checIdSetFieldData(StringBuilder errorMsg, DynamicObject data) {
    String number = data.get("number") == null ? "" : data.getString("number");
    String idSetFieldTag = data.getString("idsetfieldtag");
    if (StringUtils.isEmpty(idSetFieldTag)) {
      errorMsg.append(
          String.format(
              ResManager.loadKDString(
                  "编码“%1$s”的“返回字段标识”未录入。",
                  "ResourceCheckDataValidService_06",
                  APPPARAM),
              number));
      return false;
    }
    if ("id".equalsIgnoreCase(idSetFieldTag)) {
      // 默认
      return true;
    }
    // The regex "[.]" splits on a literal dot; trailing empty parts are dropped, so "entry."
    // yields one element and is rejected by the length test below.
    String[] fieldArray = idSetFieldTag.split("[.]");
    int splitLength = fieldArray.length;
    if (splitLength == 1 || !"id".equalsIgnoreCase(fieldArray[splitLength - 1])) {
      errorMsg.append(
          String.format(
              ResManager.loadKDString(
                  "编码“%1$s”的“返回字段标识”字段录入不符合规范：只允许录入id或者分录标识id的数据。",
                  "ResourceCheckDataValidService_21",
                  APPPARAM),
              number));
      return false;
    }
    String entryField = fieldArray[0];
    // Safe to dereference because checkData already returned on a null main entity; the primary
    // key is cast to String and passed with the entry name to look up the entry's fields.
    DynamicObject mainEntity = data.getDynamicObject("mainentity");
    Map<String, IDataEntityProperty> allFields =
        ResourceCheckUtils.getEntityEntryFields((String) mainEntity.getPkValue(), entryField);
    // A null and an empty field map both mean the entry named before the dot is not part of the
    // main entity.
    if (allFields == null || allFields.isEmpty()) {
      errorMsg.append(
          String.format(
              ResManager.loadKDString(
                  "编码“%1$s”的“返回字段标识”%2$s不存在于检查范围中。",
                  "ResourceCheckDataValidService_22",
                  APPPARAM),
              number,
              idSetFieldTag));
      return false;
    }
    return true;
  }

  /**
   * 校验配置方式的数据
   *
   * @param errorMsg 错误信息
   * @param data 数据实体
   * @param isExec 是否执行
   * @return 是否校验通过
   */
  private boolean checkConfigureData(StringBuilder errorMsg, DynamicObject data, boolean isExec) {
    // Requires either a check object with at least one field-match row, or no check object with
    // "single business check" ticked; then validates each match row and each check-logic row,
    // stopping at the first bad row.
    String number = data.get("number") == null ? "" : data.getString("number");
    // 字段匹配信息
    DynamicObjectCollection matchColl = data.getDynamicObjectCollection("fieldmatchentry");
    boolean oneType = data.getBoolean("onetype");
    DynamicObject srcEntity = data.getDynamicObject("srcentity");
    if (srcEntity != null) {
      // 检查对象录入了，字段匹配信息必须维护
      if (matchColl == null || matchColl.isEmpty()) {
        errorMsg.append(
            String.format(
                ResManager.loadKDString(
                    "编码“%1$s”存在检查对象，但是未维护字段匹配信息分录数据，不允许操作。",
                    "ResourceCheckDataValidService_15",
                    APPPARAM),
                number));
        return false;
      }
    } else {
      // 检查对象没录入，必须勾选“单一业务检查”
      if (!oneType) {
        errorMsg.append(
            String.format(
                ResManager.loadKDString(
                    "编码“%1$s”未勾选“单一业务检查”，且未维护“检查对象”，不允许操作。",
                    "ResourceCheckDataValidService_28",
                    APPPARAM),
                number));
        return false;
      }
    }

    // 字段匹配信息
    for (int i = 0; i < matchColl.size(); i++) {
      // Every row needs a target field. Convert type "0" also needs a source field and "1" a
      // formula text; any other convert type needs only the target field. Row numbers in messages
      // are 1-based (i + 1).
      DynamicObject matchEntry = matchColl.get(i);
      String targetFieldNumber = matchEntry.getString("targetfieldnumber");
      String srcFieldNumber = matchEntry.getString("srcfieldnumber");
      String calculateText = matchEntry.getString("calculatetext");

      if (StringUtils.isEmpty(targetFieldNumber)) {
        errorMsg.append(
            String.format(
                ResManager.loadKDString(
                    "编码“%1$s”的字段匹配信息分录中，第“%2$s”行未维护检查范围字段编码数据，不允许操作。",
                    "ResourceCheckDataValidService_16",
                    APPPARAM),
                number,
                i + 1));
        return false;
      }

      String converttype = matchEntry.getString("converttype");
      if ("0".equals(converttype)) {
        if (StringUtils.isEmpty(srcFieldNumber)) {
          errorMsg.append(
              String.format(
                  ResManager.loadKDString(
                      "编码“%1$s”的字段匹配信息分录中，第“%2$s”行映射类型为源单字段，但未维护检查对象字段编码，不允许操作。",
                      "ResourceCheckDataValidService_17",
                      APPPARAM),
                  number,
                  i + 1));
          return false;
        }
      } else if ("1".equals(converttype)) {
        if (StringUtils.isEmpty(calculateText)) {
          errorMsg.append(
              String.format(
                  ResManager.loadKDString(
                      "编码“%1$s”的字段匹配信息分录中，第“%2$s”行映射类型为计算公式，但未维护计算公式信息，不允许操作。",
                      "ResourceCheckDataValidService_18",
                      APPPARAM),
                  number,
                  i + 1));
          return false;
        }
      }
    }

    // 检查逻辑分录,如果有，必须维护对应的字段信息
    DynamicObjectCollection checkLogicColl = data.getDynamicObjectCollection("checklogicentry");
    // Rows are checked in order and the first incomplete one ends validation; an empty collection
    // skips the loop.
    if (!checkLogicColl.isEmpty()) {
      int size = checkLogicColl.size();
      for (int i = 0; i < size; i++) {
        DynamicObject logicEntry = checkLogicColl.get(i);
        String filterType = logicEntry.getString("entryfiltertype");
        String leftFieldNumber = logicEntry.getString("entryleftfieldnumber");
        String rightFieldNumber = logicEntry.getString("entryrightfieldnumber");
        String condition = logicEntry.getString("condition");
        // Filter type "A" compares fields, so the left field and a condition are required before
        // the right-hand field rule can be decided.
        if ("A".equals(filterType)) {
          if (StringUtils.isEmpty(leftFieldNumber)) {
            errorMsg.append(
                String.format(
                    ResManager.loadKDString(
                        "编码“%1$s”的字段检查逻辑分录中，第%2$s行未录入“源实体字段”数据。",
                        "ResourceCheckDataValidService_19",
                        APPPARAM),
                    number,
                    i + 1));
            return false;
          }
          if (StringUtils.isEmpty(condition)) {
            errorMsg.append(
                String.format(
                    ResManager.loadKDString(
                        "编码“%1$s”的字段检查逻辑分录中，第%2$s行未录入“条件”字段数据。",
                        "ResourceCheckDataValidService_24",
                        APPPARAM),
                    number,
                    i + 1));
            return false;
          }
          // Conditions that CheckLogicUtils reports as null or not-null tests take no right-hand
          // field, so one being present is an error; every other condition requires it.
          if (CheckLogicUtils.isNull(condition) || CheckLogicUtils.isNotNull(condition)) {
            if (!StringUtils.isEmpty(rightFieldNumber)) {
              errorMsg.append(
                  String.format(
                      ResManager.loadKDString(
                          "编码“%1$s”的字段检查逻辑分录中，第%2$s行不允许录入“检查范围字段”数据。",
                          "ResourceCheckDataValidService_23",
                          APPPARAM),
                      number,
                      i + 1));
              return false;
            }
          } else if (StringUtils.isEmpty(rightFieldNumber)) {
            errorMsg.append(
                String.format(
                    ResManager.loadKDString(
                        "编码“%1$s”的字段检查逻辑分录中，第%2$s行未录入“检查范围字段”数据。",
                        "ResourceCheckDataValidService_20",
                        APPPARAM),
                    number,
                    i + 1));
            return false;
          }
        } else {
          // Any filter type other than "A" is a value filter and only needs its filter value text.
          String filterValue = logicEntry.getString("entryfiltervalue_tag");
          if (StringUtils.isEmpty(filterValue)) {
            errorMsg.append(
                String.format(
                    ResManager.loadKDString(
                        "编码“%1$s”的字段检查逻辑分录中，第%2$s行未录入“值过滤条件”数据。",
                        "ResourceCheckDataValidService_25",
                        APPPARAM),
                    number,
                    i + 1));
            return false;
          }
        }
      }
    }

    // 校验执行
    if (isExec) {
      // Only with isExec is the record run through ConfigResourceCheckExecService; a reported
      // failure becomes this check's message.
      return isExec
          ? this.validDataByService(errorMsg, data, isExec, new ConfigResourceCheckExecService())
          : true;
    }

    return true;
  }

  /**
   * 获取调用服务的执行结果是否错误
   *
   * @param execResultMap 执行结果信息
   * @return 是否错误
   */
  private boolean isError(Map<String, Object> execResultMap) {
    // A null map or a missing "result" counts as success; only an explicit false is an error. The
    // cast unboxes the value, so a non-Boolean throws inside validDataByService's try and is
    // reported through its catch.
    return execResultMap != null
        && execResultMap.get("result") != null
        && !((boolean) execResultMap.get("result"));
  }

  /**
   * 获取执行结果中的错误消息
   *
   * @param execResultMap 执行结果信息
   * @return 错误消息
   */
  private String getErrorMsg(Map<String, Object> execResultMap) {
    // Falls back to an empty string for a null map or a missing "msg", so appending never adds the
    // text "null".
    return execResultMap == null
        ? ""
        : (execResultMap.get("msg") == null ? "" : (String) execResultMap.get("msg"));
  }

  /**
   * 校验插件类型的数据
   *
   * @param errorMsg 错误信息
   * @param data 数据实体
   * @param isExec 是否执行
   * @return 是否校验通过
   */
  private boolean checkJavaData(StringBuilder errorMsg, DynamicObject data, boolean isExec) {
    // Only the plugin class name is required here; whether the class can run is decided by
    // JavaResourceCheckExecService when isExec is true.
    String number = data.get("number") == null ? "" : data.getString("number");
    String classPlugin = data.getString("javapluginclass");
    if (StringUtils.isEmpty(classPlugin)) {
      errorMsg.append(
          String.format(
              ResManager.loadKDString(
                  "编码“%1$s”的检查插件类为空，不允许操作。",
                  "ResourceCheckDataValidService_09",
                  APPPARAM),
              number));
      return false;
    }
    return isExec
        ? this.validDataByService(errorMsg, data, isExec, new JavaResourceCheckExecService())
        : true;
  }

  /**
   * 校验SQL类型的数据
   *
   * @param errorMsg 错误信息
   * @param data 数据实体
   * @param isExec 是否执行
   * @return 是否校验通过
   */
  private boolean checkSqlData(StringBuilder errorMsg, DynamicObject data, boolean isExec) {
    // Rejects an empty script or one containing a listed keyword, then optionally executes it
    // through SqlResourceCheckExecService.
    String number = data.get("number") == null ? "" : data.getString("number");
    // 检查范围
    String txtSql = data.getString("txtsql_tag");
    if (StringUtils.isEmpty(txtSql)) {
      errorMsg.append(
          String.format(
              ResManager.loadKDString(
                  "编码“%1$s”的SQL语句未录入，不允许操作。",
                  "ResourceCheckDataValidService_07",
                  APPPARAM),
              number));
      return false;
    }
    // The SQL is upper-cased with a fixed locale so keyword matching does not depend on the server
    // locale. Whitespace characters are treated as spaces. A keyword is rejected only when the
    // statement starts with it or it stands between two spaces; for example
    // "SELECT * FROM T WHERE UPDATED = 1" passes because "UPDATED" is not followed by a space.
    String tmpsql = txtSql.toUpperCase(Locale.ENGLISH).replaceAll("\\s", " ");
    // Keywords are tried in array order and the first hit names the message. For example "SELECT A
    // FROM T\nDROP TABLE T" becomes "SELECT A FROM T DROP TABLE T", which contains " DROP " and is
    // rejected naming DROP.
    for (String dmlStr : DML_CHAR) {
      int firstIndex = tmpsql.indexOf(dmlStr);
      if (firstIndex == 0 || tmpsql.contains(" " + dmlStr + " ")) {
        errorMsg.append(
            String.format(
                ResManager.loadKDString(
                    "SQL语句不允许包含“%1$s”等字符。",
                    "ResourceCheckDataValidService_27",
                    APPPARAM),
                dmlStr));
        return false;
      }
    }

    // Without isExec the script is accepted on the keyword scan alone and never run.
    return isExec
        ? this.validDataByService(errorMsg, data, isExec, new SqlResourceCheckExecService())
        : true;
  }

  /**
   * 校验数据
   *
   * @param errorMsg 错误信息
   * @param data 数据实体
   * @param isExec 是否执行
   * @param service 服务类
   * @return 是否校验通过
   */
  private boolean validDataByService(
      StringBuilder errorMsg,
      DynamicObject data,
      boolean isExec,
      IResourceCheckExecService service) {
    // A service result that is not an explicit failure returns true. A failure appends the
    // service's own message and falls through to the final false. Any exception is caught and
    // reported with its full stack trace text.
    try {
      Map<String, Object> execResultMap = service.validData(data);
      if (!this.isError(execResultMap)) {
        return true;
      } else {
        errorMsg.append(this.getErrorMsg(execResultMap));
      }
    } catch (Exception ex) {
      // 错误信息
      String ext = ExceptionUtils.getExceptionStackTraceMessage(ex);
      errorMsg.append(
          String.format(
              ResManager.loadKDString(
                  "校验执行发生错误：%1$s。", "ResourceCheckDataValidService_08", APPPARAM),
              ext));
      return false;
    }
    return false;
  }

  /**
   * Lists exactly the properties checkGroupCheckEntry reads from each reloaded item: id, return
   * field tag, main entity and number.
   */
  private String getChildSelectProperties() {
    StringBuilder sb = new StringBuilder();
    sb.append("id");
    sb.append(",").append("idsetfieldtag");
    sb.append(",").append("mainentity");
    sb.append(",").append("number");
    return sb.toString();
  }

  /**
   * 组合检查
   * @param errorMsg 错误信息
   * @param data 数据实体
   * @return 是否校验通过
   */
  private boolean checkGroupCheckEntry(StringBuilder errorMsg, DynamicObject data) {
    // Unlike the other helpers, per-row problems use continue, so messages for several rows
    // accumulate before the result is decided. errorMsg is empty on entry because the earlier tag
    // check appends only when it fails, so the final length test reflects this method alone.
    String number = data.get("number") == null ? "" : data.getString("number");
    // 组合检查信息
    DynamicObjectCollection checkColl = data.getDynamicObjectCollection("groupcheckentry");
    if (checkColl == null || checkColl.isEmpty()) {
      errorMsg.append(
          String.format(
              ResManager.loadKDString(
                  "编码“%1$s”为组合检查，但资源检查组合项分录无数据。",
                  "ResourceCheckDataValidService_02",
                  APPPARAM),
              number));
      return false;
    }

    // Ids are gathered for duplicate detection and the later status query; entity and number sets
    // are filled only for rows that pass every row check.
    Set<Long> repeatIdSet = new HashSet<>(16);
    Set<String> repeatNumberSet = new HashSet<>(16);
    Set<String> repeatEntityNumberSet = new HashSet<>(16);
    int size = checkColl.size();
    String itemSelectProperties = this.getChildSelectProperties();
    // 得到当前单的返回字段标识
    String idSetFieldTag = data.getString("idsetfieldtag");
    for (int i = 0; i < size; i++) {
      DynamicObject checkItemEntry = checkColl.get(i);
      DynamicObject checkItem = checkItemEntry.getDynamicObject("resourcecheckitem");
      if (checkItem == null) {
        errorMsg.append(
            String.format(
                ResManager.loadKDString(
                    "编码“%1$s”的组合检查分录中，第%2$s行未设置“资源检查项编码”。",
                    "ResourceCheckDataValidService_03",
                    APPPARAM),
                number,
                i + 1));
        continue;
      }

      // Set.add returns false on a repeat, so the first row holding an item is kept and each later
      // row with the same item is reported; for example, if rows 1 and 3 share an item, row 3 is
      // named.
      if (!repeatIdSet.add((Long) checkItem.getPkValue())) {
        errorMsg.append(
            String.format(
                ResManager.loadKDString(
                    "编码“%1$s”的组合检查分录中，第%2$s行的“资源检查项编码”重复。",
                    "ResourceCheckDataValidService_04",
                    APPPARAM),
                number,
                i + 1));
        continue;
      }
      // Reloads the item by primary key with only the properties from getChildSelectProperties so
      // its tag, main entity and number can be read.
      checkItem =
          BusinessDataServiceHelper.loadSingleFromCache(
              checkItem.getPkValue(), "msplan_resourcecheck", itemSelectProperties);
      // 组合项的返回字段标识与自己的不一致
      if (!idSetFieldTag.equalsIgnoreCase(checkItem.getString("idsetfieldtag"))) {
        // Compared case-insensitively with this record's tag. A mismatched row is reported and
        // skipped, so its number never reaches the status check below even though its id is still
        // in repeatIdSet.
        errorMsg.append(
            String.format(
                ResManager.loadKDString(
                    "编码“%1$s”的组合检查分录中，第%2$s行的“返回字段标识”与组合项的“返回字段标识”不一致。",
                    "ResourceCheckDataValidService_10",
                    APPPARAM),
                number,
                i + 1));
        continue;
      }
      
      // All accepted items must share one main entity; collecting their entity keys lets the size
      // test below detect a mix.
      repeatEntityNumberSet.add((String) checkItem.getDynamicObject("mainentity").getPkValue());
      repeatNumberSet.add(checkItem.getString("number"));
    }

    // Reports every distinct entity key collected, printed in Set form such as "[a, b]", and
    // validation carries on to the status check.
    if (repeatEntityNumberSet.size() > 1) {
      errorMsg.append(
          String.format(
              ResManager.loadKDString(
                  "编码“%1$s”的组合检查分录中，存在不同的“检查范围实体”的组合项。%2$s",
                  "ResourceCheckDataValidService_11",
                  APPPARAM),
              number,
              repeatEntityNumberSet));
    }

    // Queries the collected ids for items that are enabled ("1") and have status "C", and removes
    // their numbers from the accepted set. For example, if X, Y and Z are accepted and the query
    // returns X and Z, the message lists [Y].
    if (!repeatIdSet.isEmpty()) {
      // 获取已审核且可用状态的数据编码
      QFilter qfilter = new QFilter("id", "in", repeatIdSet);
      qfilter.and(new QFilter("enable", "=", "1"));
      qfilter.and(new QFilter("status", "=", "C"));
      DynamicObjectCollection coll =
          QueryServiceHelper.query("msplan_resourcecheck", "number,id", new QFilter[] {qfilter});
      // 差集得到不满足条件的数据
      Set<String> enableNumberSet =
          coll.stream().map(p -> p.getString("number")).collect(Collectors.toSet());
      // Skips removeAll when the query found nothing, leaving every accepted number to be
      // reported.
      if (!enableNumberSet.isEmpty()) {
        // 过滤
        repeatNumberSet.removeAll(enableNumberSet);
      }

      if (!repeatNumberSet.isEmpty()) {
        errorMsg.append(
            String.format(
                ResManager.loadKDString(
                    "编码“%1$s”的组合检查分录中，资源检查项编码“%2$s”不处于已审核且可用状态。",
                    "ResourceCheckDataValidService_05",
                    APPPARAM),
                number,
                repeatNumberSet));
      }
    }

    // Any message appended by a row, entity or status check makes the whole combination invalid.
    if (errorMsg.length() != 0) {
      return false;
    }

    return true;
  }

  /**
   * 校验结果信息
   *
   * @param errorMsg 错误信息
   * @param data 数据实体
   * @return 是否校验通过
   */
  private boolean checkResultFieldEntry(StringBuilder errorMsg, DynamicObject data) {
    // Requires a result entity, at least one mapping row with a source field or formula, and a row
    // that maps the return field tag.
    String number = data.get("number") == null ? "" : data.getString("number");
    // 结果信息
    String resultFieldSetType = "B";

    DynamicObject resultentitynumber = data.getDynamicObject("resultentitynumber");
    if (resultentitynumber == null) {
      errorMsg.append(
          String.format(
              ResManager.loadKDString(
                  "编码“%1$s”结果表实体标识未录入，不允许操作。",
                  "ResourceCheckDataValidService_12",
                  APPPARAM),
              number));
      return false;
    }

    // The tag is non-empty here because checIdSetFieldData already rejected empty tags, so calling
    // equals on it cannot hit null.
    String idTagSet = data.getString("idsetfieldtag");
    // resultFieldSetType is a local constant "B", so the mapping block always runs.
    if ("B".equals(resultFieldSetType)) {
      DynamicObjectCollection fieldColl = data.getDynamicObjectCollection("resultfieldentry");
      if (fieldColl == null || fieldColl.isEmpty()) {
        errorMsg.append(
            String.format(
                ResManager.loadKDString(
                    "编码“%1$s”的结果表字段分录中，未设置字段映射配置分录数据。",
                    "ResourceCheckDataValidService_13",
                    APPPARAM),
                number));
        return false;
      }

      // hasSet turns true when any row has a source field or formula text; idTagSetExists turns
      // true when any row's source field or resultcalculateexc equals the tag exactly. The match
      // is case-sensitive, so tag "entryentity.id" needs a row holding exactly "entryentity.id".
      boolean hasSet = false;
      boolean idTagSetExists = false;
      for (DynamicObject fieldEntry : fieldColl) {
        String srcField = fieldEntry.getString("resultsrcfieldflag");
        String calculatetext = fieldEntry.getString("resultcalculatetext");
        if (!StringUtils.isEmpty(srcField) || !StringUtils.isEmpty(calculatetext)) {
          hasSet = true;
        }
        String calculateExec = fieldEntry.getString("resultcalculateexc");
        if (idTagSet.equals(srcField) || idTagSet.equals(calculateExec)) {
          idTagSetExists = true;
        }
      }

      // Checked before the tag mapping, so an entirely unmapped table is reported with this
      // message rather than the missing-tag one.
      if (!hasSet) {
        errorMsg.append(
            String.format(
                ResManager.loadKDString(
                    "编码“%1$s”的结果表字段分录中，字段映射配置分录数据未设置任何映射关系，不允许操作。",
                    "ResourceCheckDataValidService_14",
                    APPPARAM),
                number));
        return false;
      }
      if (!idTagSetExists) {
        errorMsg.append(
            String.format(
                ResManager.loadKDString(
                    "编码“%1$s”的结果表字段分录中，字段映射配置分录数据未设置“返回字段标识”%2$s对应的数据，不允许操作。",
                    "ResourceCheckDataValidService_26",
                    APPPARAM),
                number,
                idTagSet));
        return false;
      }
    }

    return true;
  }

  /** 异常信息 */
  private Map<String, Object> buildErrrorResult(String errorMsg) {
    // Wraps the accumulated text as "msg" with "result" false, the shape that isError and
    // getErrorMsg read from exec services.
    return this.buildResult(errorMsg, Boolean.FALSE);
  }

  /** 正确信息 */
  private Map<String, Object> buildSuccessResult(String msg) {
    // Same map shape as the error case, with "result" true.
    return this.buildResult(msg, Boolean.TRUE);
  }

  /** 构建返回信息 */
  private Map<String, Object> buildResult(String msg, boolean resultValue) {
    // A new HashMap is built on each call and holds exactly two keys, "msg" and "result"; the
    // boolean is autoboxed.
    Map<String, Object> resultMap = new HashMap<>(16);
    resultMap.put("msg", msg);
    resultMap.put("result", resultValue);
    return resultMap;
  }

}
