/* Stand-in for the host platform's operation service: runs an operation of an entity as its
 * metadata ("operations") declares it: the operation plug-ins and rule actions (onPreparePropertys,
 * onAddValidators), the validators (theirs and those the metadata's "validators" names; an entity
 * with an error is left out), then
 * beforeExecuteOperationTransaction, and in a transaction beginOperationTransaction, the standard
 * action of the operation's type, endOperationTransaction; then afterExecuteOperationTransaction.
 * Standard actions: save (a blank bill number is taken from the entity's code rule, if any); submit,
 * unsubmit, audit, unaudit (status B, A, C, B and save); enable,
 * disable (enable 1 / 0 and save); delete; donothing. The entities a plug-in leaves in
 * beginOperationTransaction go on; errors the plug-ins add make the result unsuccessful. */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.*;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public final class Operations {
    private static final List<String> STANDARD = List.of("save", "submit", "unsubmit", "audit", "unaudit", "delete",
        "enable", "disable", "donothing");

    private Operations() {
    }

    private static JSONObject spec(JSONObject meta, String operateKey) {
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        return ops == null ? null : ops.getJSONObject(operateKey);
    }

    /** The type of an operation: its metadata's "type", or the key itself for a standard one. */
    public static String type(JSONObject meta, String operateKey) {
        JSONObject spec = spec(meta, operateKey);
        if (spec != null && spec.getString("type") != null) {
            return spec.getString("type");
        }
        return STANDARD.contains(operateKey) ? operateKey : "donothing";
    }

    /** The form-side object of an operation, of the class of its type (Save, Submit, ...). */
    public static FormOperate formOperate(JSONObject meta, String operateKey) {
        String type = type(meta, operateKey);
        FormOperate o;
        switch (type) {
            case "save": o = new Save(); break;
            case "submit": o = new Submit(); break;
            case "unsubmit": o = new UnSubmit(); break;
            case "audit": o = new Audit(); break;
            case "unaudit": o = new UnAudit(); break;
            case "delete": o = new Delete(); break;
            case "enable": o = new Enable(); break;
            case "disable": o = new Disable(); break;
            case "saveandnew": o = new SaveAndNew(); break;
            case "donothing": o = new Donothing(); break;
            default: o = new FormOperate(); break;
        }
        o.setOperateKey(operateKey);
        o.setType(type);
        return o;
    }

    public static OperationResult execute(String operateKey, String entity, DynamicObject[] dataEntities, OperateOption option) {
        JSONObject meta = Metadata.form(entity);
        JSONObject spec = spec(meta, operateKey);
        String type = type(meta, operateKey);
        MainEntityType entityType = Metadata.exists(entity) ? Metadata.entityType(entity) : null;
        OperationResult result = new OperationResult();
        OperateOption opt = option == null ? OperateOption.create() : option;
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        if (spec != null && spec.getJSONArray("plugins") != null) {
            for (String name : spec.getJSONArray("plugins").toJavaList(String.class)) {
                try {
                    AbstractOperationServicePlugIn p =
                        (AbstractOperationServicePlugIn) Class.forName(name).getDeclaredConstructor().newInstance();
                    p.initialize(entityType, operateKey, opt, result);
                    plugins.add(p);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("操作插件 " + name + " 无法创建", e);
                }
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        plugins.forEach(p -> p.onAddValidators(validatorArgs));
        if (spec != null && spec.getJSONArray("validators") != null) {
            for (String name : spec.getJSONArray("validators").toJavaList(String.class)) {
                try {
                    validatorArgs.addValidator((AbstractValidator) Class.forName(name).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("校验器 " + name + " 无法创建", e);
                }
            }
        }

        List<DynamicObject> valid = new ArrayList<>(Arrays.asList(dataEntities));
        Set<Integer> failed = new LinkedHashSet<>();
        for (AbstractValidator v : validatorArgs.getValidators()) {
            List<ExtendedDataEntity> extended = new ArrayList<>();
            for (int i = 0; i < dataEntities.length; i++) {
                if (!failed.contains(i)) {
                    extended.add(new ExtendedDataEntity(dataEntities[i], i, 0));
                }
            }
            v.setEntityKey(entity);
            v.setOperateKey(operateKey);
            v.setOperationName(spec == null ? operateKey : spec.getString("name"));
            v.setOption(opt);
            v.setDataEntities(extended.toArray(new ExtendedDataEntity[0]));
            v.setValidateResult(new ValidateResult());
            v.initializeConfiguration();
            v.validate();
            for (ValidationErrorInfo e : v.getValidateResult().getAllErrorInfo()) {
                if (e.getLevel() != ErrorLevel.Warning && e.getDataEntityIndex() >= 0) {
                    failed.add(e.getDataEntityIndex());
                }
            }
            result.getValidateResult().addValidateError(v.getValidateResult());
        }
        valid.clear();
        for (int i = 0; i < dataEntities.length; i++) {
            if (!failed.contains(i)) {
                valid.add(dataEntities[i]);
            }
        }
        if (!failed.isEmpty()) {
            result.setSuccess(false);
        }
        if (valid.isEmpty() && dataEntities.length > 0) {
            result.setSuccess(false);
            return result;
        }
        DynamicObject[] data = valid.toArray(new DynamicObject[0]);
        BeforeOperationArgs before = new BeforeOperationArgs(operateKey, data);
        plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            return result;
        }
        try (TXHandle tx = TX.required("operation " + operateKey)) {
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operateKey, data);
                plugins.forEach(p -> p.beginOperationTransaction(begin));
                data = begin.getDataEntities();
                standardAction(type, entityType, data);
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(operateKey, data);
                plugins.forEach(p -> p.endOperationTransaction(end));
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        for (DynamicObject d : data) {
            if (d.getPkValue() != null) {
                result.getSuccessPkIds().add(d.getPkValue());
            }
        }
        result.setBillCount(data.length);
        if (!result.getAllErrorInfo().isEmpty()) {
            result.setSuccess(false);
        }
        AfterOperationArgs after = new AfterOperationArgs(operateKey, data);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        return result;
    }

    private static void standardAction(String type, MainEntityType entityType, DynamicObject[] data) {
        if (entityType == null || entityType.getAlias() == null || data.length == 0) {
            return;
        }
        String status = entityType.getProperties().containsKey("billstatus") ? "billstatus"
            : entityType.getProperties().containsKey("status") ? "status" : null;
        switch (type) {
            case "save":
                save(entityType, data, null, null);
                break;
            case "submit":
                save(entityType, data, status, "B");
                break;
            case "unsubmit":
                save(entityType, data, status, "A");
                break;
            case "audit":
                save(entityType, data, status, "C");
                break;
            case "unaudit":
                save(entityType, data, status, "B");
                break;
            case "enable":
                save(entityType, data, entityType.getProperties().containsKey("enable") ? "enable" : null, "1");
                break;
            case "disable":
                save(entityType, data, entityType.getProperties().containsKey("enable") ? "enable" : null, "0");
                break;
            case "delete":
                Storage.delete(entityType, Arrays.stream(data).map(DynamicObject::getPkValue).toList());
                break;
            default:
                break;
        }
    }

    private static void save(MainEntityType t, DynamicObject[] data, String field, String value) {
        long user = RequestContext.get().getCurrUserId();
        Date now = new Date();
        for (DynamicObject d : data) {
            if (field != null) {
                d.set(field, value);
            }
            if (t.getProperties().containsKey("creator") && d.get("creator_id") == null) {
                d.set("creator_id", user);
            }
            if (t.getProperties().containsKey("createtime") && d.get("createtime") == null) {
                d.set("createtime", now);
            }
            if (t.getProperties().containsKey("modifier")) {
                d.set("modifier_id", user);
            }
            if (t.getProperties().containsKey("modifytime")) {
                d.set("modifytime", now);
            }
            if (t.getProperties().containsKey("billno") && (d.getString("billno") == null || d.getString("billno").isBlank())) {
                Object org = t.getProperties().containsKey("org") ? d.get("org_id") : null;
                String billno = CodeRuleServiceHelper.getNumber(t.getName(), d, org == null ? null : org.toString());
                if (billno != null) {
                    d.set("billno", billno);
                }
            }
        }
        Storage.save(Arrays.asList(data));
    }
}
