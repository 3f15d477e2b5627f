/*
 * Supports editing consistency rule definitions, where each entry row names one dimension field.
 * Clicking a row's dimension-field cell opens a modal field picker. The picker is fed a JSON tree
 * of the msplan_consistencyrules entity's fields, built once per page and kept in the page cache.
 * When the picker closes, closedCallBack rejects dotted paths, keys already used in another row
 * and the supplier field. Otherwise it writes the field's localized caption and key into the row.
 * Clearing a key through propertyChanged also clears its caption.
 */
package kd.mpscmm.msplan.formplugin.consistent;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msplan.mrp.business.helper.BillFieldEntityHelper;

/**
 * description:物料需求计划-一致性规则定义编辑插件
 */
public class ConsistentRuleTypeEdit extends AbstractBasePlugIn implements ItemClickListener {

    /**
     * Entity whose fields are offered as dimensions; the picker tree and the caption lookup both
     * read this same metadata, so a key chosen in the tree always resolves here.
     */
    private static final String MSPLAN_CONSISTENCYRULES = "msplan_consistencyrules";
    /**
     * Page cache key for the serialized field tree, so the tree is built only on the first click
     * of a page.
     */
    private static final String CACHE_DESTBILL = "cache_destbilltree";
    /**
     * Action id that links the picker's close callback to the CALLBACK_DESTFIELD branch of
     * closedCallBack.
     */
    private final static String CALLBACK_DESTFIELD = "destfieldcallback";
    private static final String FORMID_SELECTFIELD = "msplan_billfieldselect";
    
    /**
     * 自定义参数：树节点json字符串
     */
    public static final String CUSTPARAM_TREENODES = "treenodes";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the dimenfieldflag control is registered, and click() reacts to no other key.
        this.addClickListeners("dimenfieldflag");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The key is lowercased so that it matches the lowercase literal below.
        String key = c.getKey().toLowerCase();
        //获取选中的行索引
        int row = getModel().getEntryCurrentRowIndex("entryentity");
        if ("dimenfieldflag".equals(key)) {
            // 打开单据字段树
            openBillFieldList(row);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // The row is read again at close time, which assumes the current entry row is still the
        // one that opened the picker.
        int row = getModel().getEntryCurrentRowIndex("entryentity");
        // A null or blank return means the picker closed without a choice, so nothing changes.
        if (returnData == null || StringUtils.isBlank(returnData)) {
            return;// 空值
        }
        if (CALLBACK_DESTFIELD.equals(actionId)) {
            // 维度字段
            String fieldId = String.valueOf(returnData);

            // 通用单据字段
            if (fieldId.contains(".")) {
                // 弹出提示：维度字段不允许配置非单据头或引用属性字段。
                this.getView().showTipNotification(ResManager.loadKDString("维度字段不允许配置非单据头或引用属性字段。","ConsistentRuleTypeEdit_1",
                        "mpscmm-msplan-formplugin",new Object[]{}));
                // A key containing ".", such as multsupplierid.name, is a path below the header or
                // into a referenced object; only plain header keys are accepted.
                return;
            }

            // 检查是否重复，当前分录不能重复
            for (int index = 0; index < this.getModel().getEntryRowCount("entryentity"); index++) {
                DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", index);
                String fieldName = entry.getString("dimenfieldflag");
                // The row being edited is skipped, so choosing again the key it already holds does
                // not count as a duplicate.
                if (index != row && fieldName.equals(fieldId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("规则维度中已配置该维度字段，不允许重复配置。","ConsistentRuleTypeEdit_0",
                            "mpscmm-msplan-formplugin",new Object[]{}));
                    return;// 存在重复
                }
            }
            // “供应商”不允许被选中
            if (fieldId.equals("mulsupplier")) {
                this.getView().showTipNotification(ResManager.loadKDString("“供应商”不允许配置为维度字段。","ConsistentRuleTypeEdit_2",
                        "mpscmm-msplan-formplugin",new Object[]{}));
                return;
            }

            MainEntityType destbillMainType = MetadataServiceHelper.getDataEntityType(MSPLAN_CONSISTENCYRULES);
            // The caption is resolved against the same entity type the picker tree was built from.
            LocaleString fieldCaption = buildPropFullCaption(destbillMainType, fieldId);
            this.getModel().setValue("dimenfieldname", fieldCaption, row);// 字段名称
            this.getModel().setValue("dimenfieldflag", fieldId, row);// 字段标识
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
            // Blanking the key also blanks the caption, so a row never shows a name without a key.
            if ("dimenfieldflag".equals(key) && StringUtils.isBlank(newObject)) {
                this.getModel().setValue("dimenfieldname", null, row);
            }
        }
    }

    /**
     * @description 在单据实体中通过属性全名查询本地化的属性显示名称。
     * @param mainType
     *            数据实体主类型
     * @param fullPropName
     *            属性全名，从单据头开始的属性名，如：multsupplierid.name
     * @return 本地化属性显示名称
     */
    private LocaleString buildPropFullCaption(MainEntityType mainType, String fullPropName) {
        // findPropertys maps property names to properties for the given path. Each entry yields
        // its display name, or the property name itself when that is null or the property is not a
        // DynamicProperty. Only the first caption in the map's iteration order is returned, and
        // null comes back when the map is empty.
        List<LocaleString> captions = new ArrayList<>();
        Map<String, IDataEntityProperty> props = BillFieldEntityHelper.findPropertys(mainType, fullPropName);
        for (Map.Entry<String, IDataEntityProperty> item : props.entrySet()) {
            LocaleString displayCaption;
            LocaleString defLocalStr = new LocaleString(item.getKey());
            IDataEntityProperty property = item.getValue();
            if (property instanceof DynamicProperty) {
                displayCaption = ((DynamicProperty) property).getDisplayName();
                captions.add(displayCaption == null ? defLocalStr : displayCaption);
            } else {// 非字段型
                captions.add(defLocalStr);
            }
        }
        return captions.isEmpty() ? null : captions.get(0);
    }

    /**
     * @description 打开单据字段树条件维护页面
     * @param row
     *            行索引
     */
    private void openBillFieldList(int row) {
        MainEntityType destbillMainType = MetadataServiceHelper.getDataEntityType(MSPLAN_CONSISTENCYRULES);
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(destbillMainType);
        // The tree includes the primary key field and non-physical fields, not only stored
        // columns.
        parameter.setIncludePKField(true);// 显示对象唯一标识字段
        parameter.setOnlyPhysicsField(false);// 全部字段
        // A negative index means no entry row is selected, so no picker opens.
        if (row >= 0) {
            // On the first click the tree is built, serialized and cached; later clicks reuse the
            // cached JSON.
            if (StringUtils.isBlank(this.getPageCache().get(CACHE_DESTBILL))) {
                TreeNode destBillNode = buildBillTreeNodes(parameter);
                String nodesJson = SerializationUtils.toJsonString(destBillNode);
                this.getPageCache().put(CACHE_DESTBILL, nodesJson);
                showBillFieldForm(nodesJson);
            } else {
                String nodesJson = this.getPageCache().get(CACHE_DESTBILL);
                showBillFieldForm(nodesJson);
            }
        }
    }

    /**
     * @description 构建单据主类型树形节点
     * @param parameter
     *            树构建参数
     * @return TreeNode 单据主类型树形节点
     */
    private TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        MainEntityType mainType = parameter.getMainType();
        // The root has an empty id; field nodes whose parent is not in the list hang directly
        // under it.
        TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
        billNode.setIsOpened(true);
        List<TreeNode> fldNodes = BillFieldEntityHelper.buildFldTreeNodes(parameter);
        // Two passes are used: every node is indexed by id first and then linked, so a child
        // listed before its parent still finds it. For example, nodes A (parent "x", unknown) and
        // B (parent "A") become root→A→B.
        Map<String, TreeNode> nodeMap = new HashMap<String, TreeNode>(16);
        for (TreeNode node : fldNodes) {
            nodeMap.put(node.getId(), node);
        }
        for (TreeNode node : fldNodes) {
            TreeNode parentNode = nodeMap.get(node.getParentid());
            if (parentNode == null) {
                node.setParentid(billNode.getId());
                billNode.addChild(node);
            } else {
                parentNode.addChild(node);
            }
        }
        return billNode;
    }

    /**
     * @description 打开单据字段列表条件维护页面
     * @param nodesJson
     *            自定义参数：树节点组json字符串
     */
    private void showBillFieldForm(String nodesJson) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_SELECTFIELD);
        // The picker form reads the tree from the treenodes custom parameter.
        showParameter.getCustomParams().put(CUSTPARAM_TREENODES, nodesJson);
        // Closing the picker routes its return value into closedCallBack under CALLBACK_DESTFIELD.
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_DESTFIELD));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

}
