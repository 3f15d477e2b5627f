/*
 * Exercises the planning set-up operations end to end through the platform's service helpers. Each
 * test builds objects with obj or saved and runs an operation, either in a batch through run or on
 * a form opened with Host. It then reads back stored records, the validation errors of each
 * data-entity index through errors, and matching operation-log descriptions through logs. Batches
 * mix failing and passing bills, so each index shows one rule and the success pk list shows which
 * bills went through. Numbers come from uniq, so repeated runs never clash on a unique number.
 */
package kd.mpscmm.msplan.mrp.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.log.api.AppLogInfo;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.mpscmm.common.consts.PlanScopeInitConst;

/** The planning set-up operations: org-view schemas, dimensions, programmes, waste ratios, data configs, Gantt sources. */
class PlanSetupOperationsTest {

    /**
     * Appends a freshly generated long id to the prefix, so "PD" becomes "PD" followed by digits
     * and every call yields a distinct number.
     */
    private static String uniq(String prefix) {
        return prefix + ID.genLongId();
    }

    /** A new object of an entity with the given field values (pairs), entries left to the caller. */
    private static DynamicObject obj(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        // kv is read as alternating field name and value; an odd length makes kv[i + 1] throw, and
        // a non-String key fails the cast.
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    /**
     * Persists at once, so callers can read the id or pk of the returned object and reference it
     * from other records.
     */
    private static DynamicObject saved(String entity, Object... kv) {
        DynamicObject o = obj(entity, kv);
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    private static OperationResult run(String op, String entity, DynamicObject... data) {
        // Uses a fresh default option each time; errors and success pk ids refer to the objects by
        // their position in data.
        return OperationServiceHelper.executeOperate(op, entity, data, OperateOption.create());
    }

    /** The error messages of each data entity of an operation, by its index. */
    private static List<String> errors(OperationResult r, int index) {
        // Keeps only the errors whose data-entity index matches, so a test can assert each bill's
        // messages separately; an index with no errors yields an empty list, as the waste-ratio
        // test expects for its first and last rows.
        return r.getValidateResult().getAllErrorInfo().stream().filter(e -> e.getDataEntityIndex() == index)
            .map(ValidationErrorInfo::getMessage).collect(Collectors.toList());
    }

    private static List<String> logs(String text) {
        // Matches by substring of the operation description, so asserting a size of 1 also proves
        // the event was logged exactly once.
        return LogServiceHelper.logs().stream().map(AppLogInfo::getOpDescription).filter(d -> d.contains(text))
            .collect(Collectors.toList());
    }

    /**
     * Builds an unsaved dimension with one entry row per association object; repeated names give
     * repeated rows, which the duplicate case relies on.
     */
    private static DynamicObject dimension(boolean preset, String... objects) {
        DynamicObject d = obj("msplan_plandimension", "number", uniq("PD"), "issystempreset", preset);
        for (String o : objects) {
            d.getDynamicObjectCollection("entryentity").addNew().set("associationobject_id", o);
        }
        return d;
    }

    @Test
    void savingAPlanningOrgViewKeepsTheSchemaLogsRefreshesThePlanOrgsAndCreatesTheirPlanScopes() {
        // The tree built below makes parent a root, adds child under it, and moves the third org
        // under parent through the update list.
        long parent = saved("bos_org", "number", uniq("O"), "name", "总部").getLong("id");
        long child = saved("bos_org", "number", uniq("O"), "name", "工厂").getLong("id");
        long moved = saved("bos_org", "number", uniq("O"), "name", "仓库").getLong("id");
        // Child already has a type A plan scope, so the later exactly-one check also shows that
        // saving adds no second scope for it.
        saved("msplan_planscope", "createorg_id", child, "number", uniq("S"), "type", "A");
        // Turns plan scopes on in the shared init record; the finally block turns them off again
        // even if the save fails.
        DynamicObject init = BusinessDataServiceHelper.loadSingle(PlanScopeInitConst.PRE_INS_ID, "msplan_planscopeinit");
        init.set("enableplanscope", true);
        SaveServiceHelper.save(new DynamicObject[] {init});
        String number = uniq("V");
        try {
            BaseView view = Host.openForm("bos_org_viewschema");
            view.getModel().setValue("number", number);
            view.getModel().setValue("name", number);
            OperateOption option = OperateOption.create();
            // The option JSON names added nodes with their parent (empty for the root) and updated
            // nodes with their new parent, filled with the three org ids.
            option.setVariableValue("_org_option_params_", String.format("{\"_addNode_\":[{\"id\":\"%d\",\"parentid\":\"\"},"
                + "{\"id\":\"%d\",\"parentid\":\"%d\"}],\"_updateNode_\":[{\"id\":\"%d\",\"parentid\":\"%d\"}]}",
                parent, child, parent, moved, parent));
            // Saving through the form runs its plugins, which set the status and tree type, log
            // the save, refresh the cache and create the scopes checked below.
            assertTrue(view.invokeOperation("save", option).isSuccess());
        } finally {
            init.set("enableplanscope", false);
            SaveServiceHelper.save(new DynamicObject[] {init});
        }
        DynamicObject schema = BusinessDataServiceHelper.loadSingle("bos_org_viewschema", "id",
            new QFilter[] {new QFilter("number", "=", number)});
        // The tree type is checked both as a string and as a long field.
        assertEquals("C", schema.getString("status"));
        assertEquals("16", schema.getString("treetype"));
        assertEquals(16L, schema.getLong("treetypeid"));
        assertEquals(1, logs("编码" + number + "，保存成功。").size());
        // The plan-org ids are cached under a key built from the account id, in the region named
        // by the second argument, as a JSON array of longs.
        String cached = (String) CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache()
            .get("Plan_Org_" + RequestContext.get().getAccountId(), "PlanViewOrgHelper");
        assertTrue(JSON.parseArray(cached, Long.class).containsAll(List.of(parent, child, moved)));
        // Each of the three orgs ends with exactly one type A scope, whether it was created by the
        // save or, for child, already existed.
        for (long org : new long[] {parent, child, moved}) {
            assertEquals(1, QueryServiceHelper.query("msplan_planscope", "id",
                new QFilter[] {new QFilter("createorg", "=", org), new QFilter("type", "=", "A")}).size());
        }

        // an existing schema is updated, not refused as a repeated number
        BaseView edit = Host.openForm("bos_org_viewschema", schema.getPkValue());
        // Reopening by pk edits the stored schema, so its own number must not count as a repeat.
        edit.getModel().setValue("name", number + "改");
        assertTrue(edit.invokeOperation("save").isSuccess());
        assertEquals(number + "改", BusinessDataServiceHelper.loadSingle(schema.getPkValue(), "bos_org_viewschema")
            .getString("name"));

        // a new schema with a number in use is refused, and the refusal logged
        BaseView copy = Host.openForm("bos_org_viewschema");
        copy.getModel().setValue("number", number);
        copy.getModel().setValue("name", uniq("N"));
        // A repeated number on a new schema is refused by a thrown KDBizException, not by a failed
        // result; the message embeds the number.
        KDBizException e = assertThrows(KDBizException.class, () -> copy.invokeOperation("save"));
        assertEquals("保存失败，" + number + "：编码在组织视图方案中已存在，请重新输入。", e.getMessage());
        // The exact exception message must appear in exactly one log entry.
        assertEquals(1, logs(e.getMessage()).size());

        // delete: the schema goes, is logged, and its orgs leave the plan-org cache
        assertTrue(Host.openForm("bos_org_viewschema", schema.getPkValue()).invokeOperation("delete").isSuccess());
        // After the delete, the pk no longer exists in storage.
        assertFalse(QueryServiceHelper.exists("bos_org_viewschema", schema.getPkValue()));
        assertEquals(1, logs("编码" + number + "删除成功").size());
        // The cache is read again after the delete; it must no longer hold parent.
        cached = (String) CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache()
            .get("Plan_Org_" + RequestContext.get().getAccountId(), "PlanViewOrgHelper");
        assertFalse(JSON.parseArray(cached, Long.class).contains(parent));
    }

    @Test
    void planDimensionSaveChecksEveryBillOfTheBatch() {
        // Four bills in one save: duplicate association objects, no business unit, material group
        // without its standard, and a complete one.
        DynamicObject repeated = dimension(false, "bos_org", "bd_material", "bd_material");
        DynamicObject noOrg = dimension(false, "bd_material");
        DynamicObject noStandard = dimension(false, "bos_org", "bd_materialgroup");
        DynamicObject good = dimension(false, "bos_org", "bd_materialgroup", "bd_materialgroupstandard");
        OperationResult r = run("save", "msplan_plandimension", repeated, noOrg, noStandard, good);
        assertEquals(List.of("单据体中存在重复的关联对象，请修改。"), errors(r, 0));
        assertEquals(List.of("关联对象为“业务单元”加“物料”或“物料分类”的维度才允许保存。"), errors(r, 1));
        assertEquals(List.of("关联对象缺少“物料分类标准”。"), errors(r, 2));
        // Only the complete bill is saved; the failures of the others do not stop it.
        assertEquals(List.of(good.getPkValue()), r.getSuccessPkIds());
        // Submit applies the same business-unit rule as save, with its own wording.
        assertEquals(List.of("关联对象为“业务单元”加“物料”或“物料分类”的维度才允许提交。"),
            errors(run("submit", "msplan_plandimension", noOrg), 0));
    }

    @Test
    void planDimensionUnauditAndDisableRefusePresetAndInventoryLevelDimensions() {
        // All three are saved together; only used is then referenced by an inventory-level record.
        DynamicObject preset = dimension(true, "bos_org", "bd_material");
        DynamicObject used = dimension(false, "bos_org", "bd_material");
        DynamicObject free = dimension(false, "bos_org", "bd_material");
        SaveServiceHelper.save(new DynamicObject[] {preset, used, free});
        saved("msplan_invlevel", "number", uniq("IL"), "dimension_id", used.getPkValue());
        // Preset data and dimensions referenced by an inventory level are refused; free passes
        // unaudit.
        OperationResult unaudit = run("unaudit", "msplan_plandimension", preset, used, free);
        assertEquals(List.of("系统预置数据不允许反审核。"), errors(unaudit, 0));
        assertEquals(List.of("被引用的库存水位维度不允许反审核。"), errors(unaudit, 1));
        assertEquals(List.of(free.getPkValue()), unaudit.getSuccessPkIds());
        OperationResult disable = run("disable", "msplan_plandimension", preset, used, free);
        assertEquals(List.of("系统预置数据不允许禁用。"), errors(disable, 0));
        assertEquals(List.of("被引用的库存水位维度不允许禁用。"), errors(disable, 1));
        // Free ends disabled, with an enable value of "0".
        assertEquals("0", BusinessDataServiceHelper.loadSingle(free.getPkValue(), "msplan_plandimension").getString("enable"));
    }

    @Test
    void planProgrammeSaveRequiresTheOrderTypesOfItsAutoFlagsAndDropWithinAudit() {
        // The first bill turns on auto audit with no types, and the second turns on auto drop with
        // only separators. The third sets no flags, yet its drop types A,B exceed its audit types
        // A. The fourth drops B within audit A,B.
        OperationResult r = run("save", "mrp_planprogram",
            obj("mrp_planprogram", "number", uniq("PP"), "isautoauditplanbill", true, "auditordertype", ""),
            obj("mrp_planprogram", "number", uniq("PP"), "isautodropplanbill", true, "dropordertype", ",,"),
            obj("mrp_planprogram", "number", uniq("PP"), "auditordertype", ",A,", "dropordertype", ",A,B,"),
            obj("mrp_planprogram", "number", uniq("PP"), "isautoauditplanbill", true, "auditordertype", ",A,B,",
                "isautodropplanbill", true, "dropordertype", ",B,"));
        assertEquals(List.of("请录入投放参数中的“自动审核订单类型”。"), errors(r, 0));
        assertEquals(List.of("请录入“投放参数>自动投放订单类型”。"), errors(r, 1));
        assertEquals(List.of("自动投放订单类型范围不可超过自动审核订单类型范围。"), errors(r, 2));
        // Only the fourth programme is saved, so the range rule applies even when no auto flag is
        // set.
        assertEquals(1, r.getSuccessPkIds().size());
    }

    @Test
    void wasteRatioAuditRefusesARepeatedOrgAndMaterialClassInTheBatchOrAlreadyAudited() {
        long org = saved("bos_org", "number", uniq("O"), "name", "工厂").getLong("id");
        DynamicObject g1 = saved("bd_materialgroup", "number", uniq("G"), "name", "钢材");
        DynamicObject g2 = saved("bd_materialgroup", "number", uniq("G"), "name", "塑料");
        DynamicObject g3 = saved("bd_materialgroup", "number", uniq("G"), "name", "木材");
        // An audited, enabled ratio already exists for this org and g1.
        saved("mrp_wasteratio", "number", uniq("W"), "createorg_id", org, "materialtype_id", g1.getPkValue(),
            "status", "C", "enable", "1");
        DynamicObject[] rows = new DynamicObject[4];
        // Row 1 repeats row 0's group within the batch, row 2 clashes with the stored audited g1
        // ratio, and row 3 uses an unused group.
        Object[] groups = {g2, g2, g1, g3};
        for (int i = 0; i < rows.length; i++) {
            rows[i] = saved("mrp_wasteratio", "number", uniq("W"), "createorg_id", org, "materialtype", groups[i]);
        }
        OperationResult r = run("audit", "mrp_wasteratio", rows);
        // The first of the repeated pair is audited without error; only the second gets the repeat
        // message.
        assertEquals(List.of(), errors(r, 0));
        assertEquals(List.of("物料分类编码”" + g2.getString("number") + "”：同时选择2条数据，默认将第一条设置为已”审核”状态。"),
            errors(r, 1));
        assertEquals(List.of("物料分类编码“" + g1.getString("number") + "“：已存在已审核可用的物料分类，不允许审核。"),
            errors(r, 2));
        assertEquals(List.of(), errors(r, 3));
        // Once row 0 is audited with g2, enabling row 1 with the same group is refused.
        assertEquals(List.of("物料分类编码“" + g2.getString("number") + "“：已存在已审核可用的物料分类，不允许启用。"),
            errors(run("enable", "mrp_wasteratio", rows[1]), 0));
    }

    @Test
    void dataConfigSaveCallsTheConfiguredServiceAndRefusesAFailingCall() {
        // The save calls the service named by these fields; the name resolves to no
        // implementation, so the call fails.
        DynamicObject failing = obj("msplan_dataconfig", "number", uniq("DC"), "classpath", "kd.mpscmm.msplan.servicehelper",
            "appid", "msplan", "servicename", "INoSuchService", "methodname", "check");
        // With no service fields set, no call is made and the bill saves.
        DynamicObject noService = obj("msplan_dataconfig", "number", uniq("DC"));
        OperationResult r = run("save", "msplan_dataconfig", failing, noService);
        // The error quotes the path, app id, service name, method and the exception that the call
        // raised.
        assertEquals(List.of("微服务调用失败path“kd.mpscmm.msplan.servicehelper”，appid“msplan”，servicename[INoSuchService]，"
            + "method[check]，exception：java.lang.RuntimeException: 未找到INoSuchService服务实现。"), errors(r, 0));
        assertEquals(List.of(noService.getPkValue()), r.getSuccessPkIds());
    }

    @Test
    void ganttDataSourceSaveRefusesRepeatedViewsAndLabelPositionsAndMarksAGoodOneChanged() {
        DynamicObject bad = obj("msplan_ganttdatasource", "number", uniq("GD"));
        // View id 7 appears twice and is reported as a repeated alias.
        for (long v : new long[] {7L, 8L, 7L}) {
            bad.getDynamicObjectCollection("entityselect").addNew().set("viewid", v);
        }
        DynamicObject cross = bad.getDynamicObjectCollection("crossset").addNew();
        // Label position "top" appears twice within the first cross-set row.
        for (String seat : new String[] {"left", "top", "top"}) {
            cross.getDynamicObjectCollection("crosscontententry").addNew().set("lableseat", seat);
        }
        DynamicObject good = obj("msplan_ganttdatasource", "number", uniq("GD"));
        good.getDynamicObjectCollection("entityselect").addNew().set("viewid", 7L);
        OperationResult r = run("save", "msplan_ganttdatasource", bad, good);
        assertEquals(List.of("视图方案第1行数据别名重复,请至少修改一项。",
            "横道对象配置第1行，横道类型标签设置第2行数据标签内容位置重复，请至少修改一项。"), errors(r, 0));
        // The failing bill is not stored at all.
        assertNull(QueryServiceHelper.queryOne("msplan_ganttdatasource", "id",
            new QFilter[] {new QFilter("number", "=", bad.getString("number"))}));
        // The passing bill is saved with its change flag set.
        assertTrue(BusinessDataServiceHelper.loadSingle(good.getPkValue(), "msplan_ganttdatasource").getBoolean("ischange"));
        // Compared as sets, so the order of the success ids does not matter.
        assertEquals(Set.of(good.getPkValue()), Set.copyOf(r.getSuccessPkIds()));
    }
}
