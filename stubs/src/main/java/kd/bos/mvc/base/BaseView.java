/* Stand-in for the host platform: an open form page. It builds the model from the form's metadata,
 * creates the form's plug-ins and fires their events, and keeps what a user would see (messages,
 * confirm boxes, opened child forms, control states) so a caller can read it. The stand-in's user
 * acts on it through click, itemClick, f7Select, cellClick, hyperLinkClick, answerConfirm and close. */
package kd.bos.mvc.base;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.*;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.*;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.*;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.cache.PageCache;
import kd.bos.standin.FormActions;
import kd.bos.standin.FormModel;
import kd.bos.standin.Host;
import kd.bos.standin.Metadata;
import kd.bos.standin.Operations;

public class BaseView implements IFormView {
    private static final Map<String, BaseView> OPEN = new ConcurrentHashMap<>();

    /** A message a user would see: its kind (tip, success, error, message, operation) and text. */
    public record Message(String kind, String text) {
    }

    protected final FormShowParameter parameter;
    protected final JSONObject meta;
    protected final BaseView parent;
    protected FormModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Object> controls = new HashMap<>();
    private final PageCache pageCache;
    private final List<Message> messages = new ArrayList<>();
    private final List<BaseView> shownForms = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<Object[]> clientActions = new ArrayList<>();
    private ConfirmCallBackListener pendingConfirm;
    private String confirmMessage;
    private Object returnData;
    private boolean closed;
    private boolean cancelled;

    public BaseView(FormShowParameter parameter, BaseView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.meta = Metadata.form(parameter.getFormId());
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            parameter.setRootPageId(parent.getFormShowParameter().getRootPageId());
            if (parameter.getParentFormId() == null) {
                parameter.setParentFormId(parent.getFormShowParameter().getFormId());
            }
        }
        this.pageCache = new PageCache(parameter.getPageId());
        OPEN.put(parameter.getPageId(), this);
    }

    /** The plug-in classes of this page: the form's own and those the opener added. */
    protected List<String> pluginClasses() {
        List<String> names = new ArrayList<>();
        if (meta != null && meta.getJSONArray("plugins") != null) {
            names.addAll(meta.getJSONArray("plugins").toJavaList(String.class));
        }
        names.addAll(parameter.getCustPlugins());
        return names;
    }

    /** The entity whose data this page shows. */
    protected String entityNumber() {
        return parameter.getFormId();
    }

    /** The entity type of the page's model (null: the page has none). */
    protected MainEntityType modelType() {
        return meta != null && Metadata.exists(entityNumber()) ? EntityMetadataCache.getDataEntityType(entityNumber()) : null;
    }

    /** Stand-in: opens the page: creates the plug-ins and fires the opening events in the host's order. */
    public BaseView open() {
        for (String name : pluginClasses()) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("插件 " + name + " 无法创建", e);
            }
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(this, parameter);
        firePlugins(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            cancelled = true;
            if (pre.getCancelMessage() != null) {
                messages.add(new Message("error", pre.getCancelMessage()));
            }
            return this;
        }
        MainEntityType type = modelType();
        if (type != null) {
            // the model (still without data) that the plug-ins and controls see until the data is loaded
            model = new FormModel(this, type);
        }
        firePlugins(AbstractFormPlugin::initialize);
        firePlugins(p -> p.registerListener(new EventObject(this)));
        if (type != null) {
            GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(this, type);
            firePlugins(p -> p.getEntityType(typeArgs));
            model = new FormModel(this, typeArgs.getNewEntityType() != null ? typeArgs.getNewEntityType() : type);
        }
        loadData();
        firePlugins(p -> p.beforeBindData(new EventObject(this)));
        firePlugins(p -> p.afterBindData(new EventObject(this)));
        return this;
    }

    /** Stand-in: a user action is a new request to the platform, which builds the model's entity type
     * again (getEntityType, now with the data loaded). */
    protected void newRequest() {
        if (model != null && model.isDataLoaded()) {
            GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(this, EntityMetadataCache.getDataEntityType(entityNumber()));
            firePlugins(p -> p.getEntityType(typeArgs));
            if (typeArgs.getNewEntityType() != null) {
                model.setEntityType(typeArgs.getNewEntityType());
            }
        }
    }

    /** Stand-in: fills the page's data (a form: its stored object or a new one). */
    protected void loadData() {
        if (model == null) {
            return;
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null && !(pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            model.load(pk);
            if (model.getDataEntity() != null) {
                if (parameter.getStatus() == OperationStatus.ADDNEW) {
                    parameter.setStatus(OperationStatus.EDIT);
                }
                firePlugins(p -> p.afterLoadData(new EventObject(this)));
                return;
            }
        }
        BizDataEventArgs args = new BizDataEventArgs(this);
        firePlugins(p -> p.createNewData(args));
        model.createNewData(args.getDataEntity() != null ? args.getDataEntity() : model.getDataEntityType().createInstance());
        firePlugins(p -> p.afterCreateNewData(new EventObject(this)));
    }

    /** Stand-in: calls an event on every plug-in of the page, in order. */
    public void firePlugins(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    // ------------------------------------------------------------ IFormView

    public String getPageId() {
        return parameter.getPageId();
    }

    public String getEntityId() {
        return model == null ? parameter.getFormId() : model.getDataEntityType().getName();
    }

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    protected Control createControl(String key) {
        Control c = newControl(key);
        c.setKey(key);
        c.setView(this);
        return c;
    }

    private Control newControl(String key) {
        JSONObject declared = meta == null ? null : meta.getJSONObject("controls");
        if (declared != null && declared.containsKey(key)) {
            String kind = declared.getString(key);
            switch (kind) {
                case "toolbar": return new Toolbar();
                case "entrygrid": return new EntryGrid();
                case "treeentrygrid": return new TreeEntryGrid();
                case "subentrygrid": return new SubEntryGrid();
                case "billlist": return new BillList();
                case "treeview": return new TreeView();
                case "search": return new Search();
                case "progressbar": return new ProgressBar();
                case "label": return new Label();
                case "button": return new Button();
                default:
                    try {
                        return (Control) Class.forName(kind).getDeclaredConstructor().newInstance();
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("控件类型 " + kind, e);
                    }
            }
        }
        if (meta != null && meta.getJSONObject("toolbars") != null && meta.getJSONObject("toolbars").containsKey(key)) {
            return new Toolbar();
        }
        // before the model exists (initialize, registerListener), a field's control comes from the entity's type
        IDataEntityProperty p = model != null ? model.getDataEntityType().findProperty(key)
            : meta != null && Metadata.exists(entityNumber()) ? Metadata.entityType(entityNumber()).findProperty(key) : null;
        if (p instanceof EntryProp) {
            return ((EntryProp) p).getItemType() instanceof SubEntryType ? new SubEntryGrid() : new EntryGrid();
        }
        if (p instanceof FlexProp) {
            return new FlexEdit();
        }
        if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
            return new BasedataEdit();
        }
        if (p instanceof MulComboProp) {
            return new MulComboEdit();
        }
        if (p instanceof ComboProp) {
            return new ComboEdit();
        }
        if (p instanceof DateProp) {
            return new DateEdit();
        }
        if (p instanceof DateTimeProp) {
            return new DateTimeEdit();
        }
        if (p instanceof QtyProp) {
            return new QtyEdit();
        }
        if (p instanceof DecimalProp) {
            return new DecimalEdit();
        }
        if (p instanceof TimeProp) {
            return new TimeEdit();
        }
        if (p instanceof TextProp) {
            return new TextEdit();
        }
        if (p != null) {
            return new FieldEdit();
        }
        return new Button();
    }

    public IFormView getView(String pageId) {
        return OPEN.get(pageId);
    }

    public IFormView getParentView() {
        return parent;
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        // Only IClientViewProxy is served in this stub, and any other class throws. The proxy's
        // actions are only recorded in clientActions for a caller to read, while the platform
        // sends them to the client.
        if (serviceClass == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                public void addAction(String action, Object param) {
                    clientActions.add(new Object[] {action, param});
                }

                public void setEntryProperty(String entryKey, String property, Object value) {
                    clientActions.add(new Object[] {"setEntryProperty", entryKey + "." + property, value});
                }
            };
        }
        throw new IllegalArgumentException("服务 " + serviceClass.getName() + " 不存在");
    }

    /**
     * This does nothing in this stub, and neither do the keyed overloads below, because no client
     * is drawn; the platform sends the control's current values to the client.
     */
    public void updateView() {
    }

    public void updateView(String key) {
    }

    public void updateView(String key, int row) {
    }

    public void updateControlMetadata(String key, Map<String, Object> config) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(config);
    }

    /**
     * This does nothing in this stub, where getControl creates a control for any key on demand;
     * the platform registers the keys as controls added while the page runs.
     */
    public void addCustomControls(String... keys) {
    }

    public void setVisible(Boolean isVisible, String... keys) {
        for (String k : keys) {
            visible.put(k, isVisible);
        }
    }

    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            enabled.put(k, enable);
        }
    }

    /**
     * The state is stored under key#row, so only isEnable called with that composite key reads it;
     * the platform disables the field in that row on the client.
     */
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String k : keys) {
            enabled.put(k + "#" + row, enable);
        }
    }

    /**
     * On the platform the client opens the form after this request's response. Here the child page
     * comes from Host.open within this call and is kept in shownForms for a caller to read.
     */
    public void showForm(FormShowParameter p) {
        shownForms.add(Host.open(p, this));
    }

    public void showTipNotification(String message) {
        messages.add(new Message("tip", message));
    }

    /**
     * The delay is ignored in this stub; the platform hides the tip once the delay has passed.
     */
    public void showTipNotification(String message, int delay) {
        showTipNotification(message);
    }

    public void showSuccessNotification(String message) {
        messages.add(new Message("success", message));
    }

    public void showSuccessNotification(String message, int delay) {
        showSuccessNotification(message);
    }

    public void showErrorNotification(String message) {
        messages.add(new Message("error", message));
    }

    public void showMessage(String message) {
        messages.add(new Message("message", message));
    }

    /**
     * The type is ignored in this stub, and the detail is joined to the text after a newline in
     * one message; the platform shows the message in the manner of its type.
     */
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add(new Message("message", detail == null ? message : message + "\n" + detail));
    }

    /**
     * The error code is dropped in this stub and only the text is kept as an error message; the
     * platform shows the code with it.
     */
    public void showErrMessage(String errorCode, String message) {
        messages.add(new Message("error", message));
    }

    /**
     * Only the latest confirm is kept: a second call replaces the pending listener and its text
     * until answerConfirm. The platform shows the box on the client instead.
     */
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirmMessage = message;
        pendingConfirm = listener;
    }

    /**
     * The detail is dropped in this stub, as are the type and button captions in the overload
     * below; the platform shows them in the confirm box.
     */
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    public void showConfirm(String message, MessageBoxOptions options, MessageTypes type, ConfirmCallBackListener listener,
                            Map<Integer, String> buttonCaptions) {
        showConfirm(message, options, listener);
    }

    /**
     * The platform shows a result dialog. Here the result's message and each error or validation
     * message each become a separate operation message, and a result with neither adds nothing.
     */
    public void showOperationResult(OperationResult result) {
        if (result.getMessage() != null) {
            messages.add(new Message("operation", result.getMessage()));
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(new Message("operation", info.getMessage()));
        }
    }

    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        newRequest();
        FormOperate operate = Operations.formOperate(meta, operateKey);
        operate.setView(this);
        operate.setEntityId(getEntityId());
        operate.setOption(option);
        prepareOperate(operate);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        firePlugins(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult cancelled = new OperationResult();
            cancelled.setSuccess(false);
            cancelled.setMessage(before.getCancelMessage());
            return cancelled;
        }
        OperationResult result = runOperation(operate);
        if (result != null && !result.isSuccess()) {
            showOperationResult(result);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        firePlugins(p -> p.afterDoOperation(after));
        return result;
    }

    /** Stand-in: sets what a list passes to an operation (its selected rows). */
    protected void prepareOperate(FormOperate operate) {
    }

    /** Stand-in: runs the operation service on this page's data. */
    protected OperationResult runOperation(FormOperate operate) {
        OperationResult own = FormActions.run(this, meta, operate);
        if (own != null) {
            return own;
        }
        if (model == null || model.getDataEntity() == null) {
            return Operations.execute(operate.getOperateKey(), getEntityId(), new DynamicObject[0], operate.getOption());
        }
        DynamicObject data = model.getDataEntity();
        OperationResult result = Operations.execute(operate.getOperateKey(), getEntityId(), new DynamicObject[] {data},
            operate.getOption());
        if (result.isSuccess() && parameter.getStatus() == OperationStatus.ADDNEW) {
            parameter.setStatus(OperationStatus.EDIT);
        }
        return result;
    }

    public void returnDataToParent(Object data) {
        returnData = data;
    }

    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        firePlugins(p -> p.beforeClosed(before));
        if (before.isCancel()) {
            return;
        }
        closed = true;
        OPEN.remove(getPageId());
        if (parent != null && parameter.getCloseCallBack() != null) {
            parent.closedCallBack(parameter.getCloseCallBack(), returnData);
        }
    }

    void closedCallBack(kd.bos.form.CloseCallBack callBack, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (callBack.getPlugin() == null ? p.getClass().getName().equals(callBack.getClassName()) : callBack.getPlugin() == p) {
                p.closedCallBack(e);
            }
        }
    }

    /**
     * Recorded in clientActions only, as is openUrl below; on the platform the client downloads
     * the file or opens the URL.
     */
    public void download(String url) {
        clientActions.add(new Object[] {"download", url});
    }

    public void openUrl(String url) {
        clientActions.add(new Object[] {"openUrl", url});
    }

    /**
     * This does nothing in this stub; the platform sends the other view's pending client actions
     * along with this page's response.
     */
    public void sendFormAction(IFormView view) {
    }

    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    public OperationStatus getStatus() {
        return parameter.getStatus();
    }

    // ------------------------------------------------------------ the stand-in's user and what it sees

    public void click(String key) {
        newRequest();
        getControl(key).click();
    }

    /** The user clicks a toolbar item; an item bound to an operation (metadata "toolbars") runs it. */
    public void itemClick(String itemKey) {
        newRequest();
        String toolbar = "tbmain";
        String operation = null;
        JSONObject bars = meta == null ? null : meta.getJSONObject("toolbars");
        if (bars != null) {
            for (String bar : bars.keySet()) {
                if (bars.getJSONObject(bar).containsKey(itemKey)) {
                    toolbar = bar;
                    operation = bars.getJSONObject(bar).getString(itemKey);
                }
            }
        }
        Control c = getControl(toolbar);
        if (c instanceof Toolbar && ((Toolbar) c).itemClick(itemKey, operation) && operation != null) {
            invokeOperation(operation);
        }
    }

    public boolean f7Select(String fieldKey, int row, Object... pks) {
        newRequest();
        return ((BasedataEdit) getControl(fieldKey)).f7Select(row, pks);
    }

    public void cellClick(String entryKey, String fieldKey, int row) {
        newRequest();
        ((EntryGrid) getControl(entryKey)).cellClick(fieldKey, row);
    }

    public void hyperLinkClick(String entryKey, String fieldKey, int row) {
        ((EntryGrid) getControl(entryKey)).hyperLinkClick(fieldKey, row);
    }

    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(this, key, eventName, eventArgs);
        firePlugins(p -> p.customEvent(e));
    }

    /** The user answers the open confirm box. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        pendingConfirm = null;
        confirmMessage = null;
        if (listener == null) {
            throw new IllegalStateException("没有待确认的提示");
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (listener.getPlugin() == null || listener.getPlugin() == p) {
                p.confirmCallBack(e);
            }
        }
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public List<BaseView> getShownForms() {
        return shownForms;
    }

    public BaseView lastShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    public Object getReturnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnable(String key) {
        return enabled.getOrDefault(key, true);
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.getOrDefault(key, new HashMap<>());
    }

    public List<Object[]> getClientActions() {
        return clientActions;
    }
}
