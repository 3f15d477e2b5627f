/*
 * Supports editing a customer-specified record tied to one source bill or entry, which arrives
 * through the form's custom parameters. Before opening, an existing record is looked up by source
 * entity, bill id and entry id. If none exists, opening is cancelled unless the source bill
 * matches an audited, enabled consistency record plan of rule type "C". createNewData loads an
 * existing record in place of a blank one. afterCreateNewData fills a new record from the
 * parameters. The material group and supplier F7 lists are limited to groups and suppliers named
 * in the active consistency rules of the source entity's rule type, and that rule type id is
 * cached in the page cache.
 */
package kd.mpscmm.msplan.formplugin.consistent;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.mpscmm.common.util.CustomerSpecifiedUtil;
import kd.mpscmm.msplan.mrp.common.util.DynamicObjDataUtil;

/**
 * description:物料需求计划—客户指定编辑插件
 */
public class CustomerSpecifiedEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Both F7 fields route to beforeF7Select below, which tells them apart by property name.
        super.registerListener(e);
        // 基础资料控件对象
        BasedataEdit basedataEdit = this.getControl("materialgroup");
        basedataEdit.addBeforeF7SelectListener(this); // 注册基础资料F7事件
        // 基础资料控件对象
        basedataEdit = this.getControl("supplier");
        basedataEdit.addBeforeF7SelectListener(this); // 注册基础资料F7事件
    }

    /**
     * @description 新增数据后事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // A positive id means createNewData loaded an existing record, so the parameters are
        // applied only to a new one.
        super.afterCreateNewData(e);
        //从表单参数中获取参数值
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        long pkId = this.getModel().getDataEntity().getLong("id");
        if (customParams != null && pkId <= 0) {
            Object sourceentity = customParams.get("sourceentity");
            Object sourcebillId = customParams.get("sourcebillid");
            Object sourcebillentryid = customParams.get("sourcebillentryid");
            Object sourceBillNo = customParams.get("sourcebillno");
            Object sourceentrykey = customParams.get("sourceentrykey");
            Object org = customParams.get("org");
            Object product = customParams.get("product");
            Object sourceEntrySeq = customParams.get("sourceentryseq");
            // Values the helper reports as null or zero are skipped. Org and product are parsed as
            // long, so non-numeric text raises NumberFormatException.
            if (!DynamicObjDataUtil.isNullStringOr0Long(String.valueOf(org))) {
                this.getModel().setValue("org", Long.valueOf(Long.parseLong(org.toString())));// 组织
            }

            if (!DynamicObjDataUtil.isNullStringOr0Long(String.valueOf(product))) {
                this.getModel().setValue("product", Long.valueOf(Long.parseLong(product.toString())));// 物料编码
            }
            if (StringUtils.isNotBlank(sourceentity)) {
                this.getModel().setValue("sourceentity", sourceentity.toString()); //来源实体标识
            }
            if (StringUtils.isNotBlank(sourceBillNo)) {
                this.getModel().setValue("sourcebillno", sourceBillNo.toString()); //来源单据编号
            }
            if (StringUtils.isNotBlank(sourceentrykey)) {
                this.getModel().setValue("sourceentrykey", sourceentrykey.toString()); //来源单据分录标识
            }
            if (!DynamicObjDataUtil.isNullStringOr0Long(String.valueOf(sourcebillId))) {
                // The source bill and entry ids are stored as strings, unlike org and product,
                // which are set as Long.
                this.getModel().setValue("sourcebillid", sourcebillId.toString());//来源单据内码
            }
            if (!DynamicObjDataUtil.isNullStringOr0Long(String.valueOf(sourcebillentryid))) {
                this.getModel().setValue("sourcebillentryid", sourcebillentryid.toString()); //来源单据分录内码
            }
            // Only an Integer row number is copied; a Long or String value is ignored.
            if (sourceEntrySeq instanceof Integer) {
                this.getModel().setValue("sourceentryseq", sourceEntrySeq); //来源单据分录行号
            }
        }
    }

    /**
     * 页面打开前事件
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        super.preOpenForm(e);
        //从表单参数中获取参数值
        FormShowParameter formShowParameter = e.getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (customParams != null) {
            // When a record already exists for this source, the plan check is skipped and opening
            // goes ahead.
            Long pkId = getExistData(customParams);
            Object sourceentity = customParams.get("sourceentity");
            //判断是不是首次创建
            if (pkId <= 0 && StringUtils.isNotBlank(sourceentity)) {
                // A plan applies when its srcbill equals the source entity key, it is audited
                // ("C") and enabled, and one of its entries has rule type "C". The query returns
                // at most one row.
                QFilter qFilter = new QFilter("srcbill", "=", String.valueOf(sourceentity));
                QFilter qFilterStatus = new QFilter("status", "=", "C");
                qFilterStatus.and("enable", "=", "1");
                QFilter qFilterType = new QFilter("entryentity.ruletype.ruletype", "=", "C");
                String filter = "";
                // try-with-resources closes the DataSet even if reading the row fails.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "msplan_consistentcfplan",
                        "id, filter_value_tag", new QFilter[] { qFilter, qFilterStatus, qFilterType }, null, 1)) {
                    if (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        filter = row.getString("filter_value_tag");
                    }
                }
                String sourceEntryKey = String.valueOf(customParams.get("sourceentrykey"));
                Object sourcebillId = customParams.get("sourcebillid");
                Object sourcebillentryid = customParams.get("sourcebillentryid");
                boolean isContain = false;
                QFilter tmpFilter = null;
                // The source entity's metadata is used both to turn the plan filter into a QFilter
                // and for the display name in the cancel message.
                MainEntityType srcEntity = MetadataServiceHelper.getDataEntityType(String.valueOf(sourceentity));
                // filter_value_tag holds a FilterCondition as JSON. FilterBuilder turns it into a
                // QFilter over the source entity, and the user service is supplied for conditions
                // that depend on the current user.
                if (StringUtils.isNotBlank(filter)) {
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
                    FilterBuilder fb = new FilterBuilder(srcEntity, filterCondition);
                    UserService userService = new UserService();
                    fb.setUserService(userService);
                    fb.buildFilter(false);
                    tmpFilter = fb.getQFilter();
                }
                // Without a plan or a stored filter, an always-true condition is used, so the
                // check only asks whether the source bill or entry exists.
                if (tmpFilter == null) {
                    tmpFilter = new QFilter("1", "=", "1", true);
                }
                List<QFilter> qFilterList = new ArrayList<>(2);
                // The check is narrowed to the given source bill id, and to its entry through
                // "<entry key>.id", each only when that id is present.
                if (!DynamicObjDataUtil.isNullStringOr0Long(String.valueOf(sourcebillId))) {
                    qFilterList.add(new QFilter("id", "=", Long.valueOf(Long.parseLong(sourcebillId.toString()))));
                }
                if (!DynamicObjDataUtil.isNullStringOr0Long(String.valueOf(sourcebillentryid))) {
                    qFilterList.add(new QFilter(sourceEntryKey + ".id", "=",
                            Long.valueOf(Long.parseLong(sourcebillentryid.toString()))));
                }
                qFilterList.add(tmpFilter);
                // When no source row satisfies all conditions, opening is cancelled with a message
                // naming the source entity.
                isContain = QueryServiceHelper.exists(String.valueOf(sourceentity), qFilterList.toArray(new QFilter[] {}));
                if (!isContain) {
                    e.setCancel(true);
                    e.setCancelMessage(String.format(ResManager.loadKDString("业务对象“%s”不存在可用的一致性记录表配置方案。",
                            "CustomerSpecifiedEdit_0", "mpscmm-msplan-formplugin", new Object[] {}),
                            srcEntity.getDisplayName().getLocaleValue()));
                }
            }
        }
    }

    /**
     * @description 创建新数据事件
     * @param e
     * BizDataEventArgs对象
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        // Substituting the loaded record here makes its id positive, which afterCreateNewData then
        // uses to skip filling from parameters.
        super.createNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        if (customParams != null) {
            Long pkId = getExistData(customParams);
            if (pkId > 0) {
                e.setDataEntity(BusinessDataServiceHelper.loadSingle(pkId, "msplan_customer_specified"));
            }
        }
    }

    /**
     * 检查数据是否存在,存在则获取主键
     */
    private Long getExistData(Map<String, Object> customParams) {
        // Returns the id of the matching msplan_customer_specified record, or 0 when there is none
        // or no source entity is given. The bill and entry ids narrow the match only when the
        // helper treats them as non-empty.
        if (customParams != null) {
            Object sourceentity = customParams.get("sourceentity");
            Object sourcebillId = customParams.get("sourcebillid");
            Object sourcebillentryid = customParams.get("sourcebillentryid");
            String sourceBillNo = String.valueOf(customParams.get("sourcebillno"));
            if (StringUtils.isNotBlank(sourceentity)) {
                List<QFilter> qFilterList = new ArrayList<>(2);
                qFilterList.add(new QFilter("sourceentity", "=", sourceentity.toString()));
                if (!DynamicObjDataUtil.isNullStringOr0Long(String.valueOf(sourcebillId))) {
                    qFilterList.add(new QFilter("sourcebillid", "=", sourcebillId.toString()));
                }
                if (!DynamicObjDataUtil.isNullStringOr0Long(String.valueOf(sourcebillentryid))) {
                    qFilterList.add(new QFilter("sourcebillentryid", "=", sourcebillentryid.toString()));
                }
                DynamicObject spData = QueryServiceHelper.queryOne("msplan_customer_specified", "id", qFilterList.toArray(new QFilter[]{}));
                return spData == null ? 0L : spData.getLong("id");
            }
        }
        return 0L;
    }

    /**
     * 获取当前客户指定适用的一致性规则方案信息
     *
     */
    private void initConsistConfPlanInfo() {
        // The rule type is resolved once per page. When there is no source entity or the plan has
        // no rule type, "0" is cached, so later calls do not query again.
        if (this.getPageCache().get("ruletypeid") == null) {
            //客户指定的来源业务实体对象
            DynamicObject sourceentity = (DynamicObject)this.getModel().getValue("sourceentity");
            //获取业务实体对应的一致性规则信息
            Map<String, Object> map = sourceentity != null ? CustomerSpecifiedUtil.getConsistConfPlanInfo(sourceentity.getString("number"))
                    : new HashMap<>(0);
            Object typeId = map.get("ruletype");
            this.getPageCache().put("ruletypeid", typeId != null ? typeId.toString() : "0");
        }
    }

    /**
     * 获取一致性规则方案id
     */
    private Long getRuleTypeId() {
        this.initConsistConfPlanInfo();
        String ruleTypeId = this.getPageCache().get("ruletypeid");
        // A cached "0" or empty value becomes 0L; anything else is parsed as the rule type id.
        return DynamicObjDataUtil.isNullStringOr0Long(ruleTypeId) ? 0L : Long.parseLong(ruleTypeId);
    }

    /**
     * 返回一致性规则定义中的物料分类与供应商映射
     */
    private Map<Long, Set<Long>> getMGroup2Suppliers() {
        // Builds a map from material group id to supplier ids, using audited, enabled rules of the
        // current rule type that have a material group. It is reloaded on every F7 open rather
        // than cached.
        Map<Long, Set<Long>> mGroup2Suppliers = new HashMap<>(2);
        //获取一致性规则方案id
        Long ruleTypeId = this.getRuleTypeId();
        QFilter qFilter = new QFilter("ruletype","=",ruleTypeId);
        qFilter.and("materialgroup",">",0L);
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        qFilterStatus.and("enable", "=", "1");
        DynamicObject[] rules = BusinessDataServiceHelper.load("msplan_consistencyrules","id,materialgroup,mulsupplier",new QFilter[]{qFilter, qFilterStatus});
        for (DynamicObject rule:rules){
            DynamicObject materialgroup = rule.getDynamicObject("materialgroup");
            DynamicObjectCollection mulSuppliers = rule.getDynamicObjectCollection("mulsupplier");
            // Rules with no suppliers add no group, so such a group cannot be picked in the
            // material group F7.
            if (materialgroup != null && !mulSuppliers.isEmpty()){
                // Several rules with the same group merge their suppliers into one set; for
                // example, rules {G1: S1} and {G1: S2} give G1→{S1, S2}.
                Set<Long> sps = mGroup2Suppliers.computeIfAbsent(materialgroup.getLong("id"),k -> new HashSet<>(2));
                for (DynamicObject mulSupplier:mulSuppliers){
                    // mulsupplier is a multi-select base data collection; fbasedataid_id holds
                    // each selected supplier's id.
                    Long supplier = mulSupplier.getLong("fbasedataid_id");
                    sps.add(supplier);
                }
            }
        }
        return mGroup2Suppliers;
    }

    /**
     * @description 基础资料F7事件过滤
     * @param beforeF7SelectEvent
     * BeforeF7SelectEvent对象
     * @see kd.bos.form.field.events.BeforeF7SelectListener#beforeF7Select(kd.bos.form.field.events.BeforeF7SelectEvent)
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        //获取字段key
        String filedKey = beforeF7SelectEvent.getProperty().getName();
        //动态表单列表面板参数列表对象
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        //选中行索引
        int row = beforeF7SelectEvent.getRow();

        // The material group list is limited to the map's keys, so with no matching rules the "in"
        // set is empty.
        if ("materialgroup".equals(filedKey)) {
            //获取物料分类与供应商之间的关系
            Map<Long, Set<Long>> mGroup2Suppliers = this.getMGroup2Suppliers();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id","in",mGroup2Suppliers.keySet()));
        }
        if ("supplier".equals(filedKey)) {
            DynamicObject group = (DynamicObject) getModel().getValue("materialgroup", row);
            // A supplier needs a group on the same row first. The message shows row + 1 because
            // the event's index starts at 0 while users count rows from 1.
            if (group == null){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请先选择第%s行的物料分类。",
                        "CustomerSpecifiedEdit_1", "mpscmm-msplan-formplugin", new Object[]{}),row + 1));
                beforeF7SelectEvent.setCancel(true);
            } else {
                Map<Long, Set<Long>> mGroup2Suppliers = this.getMGroup2Suppliers();
                // A group that is absent from the map gets an empty "in" set.
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id","in",
                        mGroup2Suppliers.getOrDefault(group.getLong("id"),new HashSet<>(0))));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        // 变化的值集合
        ChangeData[] changeDatas = event.getChangeSet();
        // 变化的属性标识
        String key = event.getProperty().getName();
        for (ChangeData changeData : changeDatas) {
            // 事件对象原始值
            Object oldObject = changeData.getOldValue();
            // 事件对象新值
            Object newObject = changeData.getNewValue();
            // 行索引
            int row = changeData.getRowIndex();
            // Supplier choices depend on the row's group, so a real change of group clears that
            // row's supplier.
            if ("materialgroup".equals(key) && !Objects.equals(oldObject,newObject)) {
                this.getModel().setValue("supplier",null,row);
            }
        }
    }
}
