// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.chart.PieChart;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.EntryState;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomPrintDataObjectArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormList;
import kd.bos.stub.Host;

/**
 * An open form: it runs the plugins the form list registers for it and records what a person
 * would see (notifications, shown forms, enabled and visible fields) in the host's log. A control
 * is of the class its kind in the form list names; a kind written "kind:a,b" also lists the
 * controls the container (tab, panel, grid) holds.
 */
public class FormView implements IFormView {

    private static final Map<String, Supplier<Control>> CONTROL_KINDS = new HashMap<>();

    /**
     * The operations on an entry's rows ("newentry:entry", "deleteentry:entry", "copyentryrow:entry",
     * "moveentryup:entry", "moveentrydown:entry").
     */
    private static final List<String> ENTRY_OPERATIONS = Arrays.asList("newentry", "deleteentry", "copyentryrow",
        "moveentryup", "moveentrydown");

    /** An operation type "push:target" pushes to that target entity. */
    private static final String PUSH = "push:";

    static {
        CONTROL_KINDS.put("control", Control::new);
        CONTROL_KINDS.put("button", Button::new);
        CONTROL_KINDS.put("label", Label::new);
        CONTROL_KINDS.put("image", Image::new);
        CONTROL_KINDS.put("toolbar", Toolbar::new);
        CONTROL_KINDS.put("search", Search::new);
        CONTROL_KINDS.put("entrygrid", EntryGrid::new);
        CONTROL_KINDS.put("operationcolumn", OperationColumn::new);
        CONTROL_KINDS.put("filtergrid", FilterGrid::new);
        CONTROL_KINDS.put("attachmentpanel", AttachmentPanel::new);
        CONTROL_KINDS.put("splitcontainer", SplitContainer::new);
        CONTROL_KINDS.put("container", Container::new);
        CONTROL_KINDS.put("tab", Tab::new);
        CONTROL_KINDS.put("piechart", PieChart::new);
        CONTROL_KINDS.put("field", FieldEdit::new);
        CONTROL_KINDS.put("text", TextEdit::new);
        CONTROL_KINDS.put("amount", AmountEdit::new);
        CONTROL_KINDS.put("combo", ComboEdit::new);
        CONTROL_KINDS.put("basedata", BasedataEdit::new);
        CONTROL_KINDS.put("mulbasedata", MulBasedataEdit::new);
        CONTROL_KINDS.put("itemclass", ItemClassEdit::new);
        CONTROL_KINDS.put("itemclasstype", ItemClassTypeEdit::new);
        CONTROL_KINDS.put("billlist", BillList::new);
        CONTROL_KINDS.put("filtercontainer", FilterContainer::new);
        CONTROL_KINDS.put("reportlist", ReportList::new);
        CONTROL_KINDS.put("reportfilter", ReportFilter::new);
        // A control the form does not have: getControl gives null.
        CONTROL_KINDS.put("none", () -> null);
    }

    private final FormShowParameter showParameter;

    /** The form's entry in the form list (the list part for a list form), or an empty one. */
    protected final JSONObject meta;

    protected final String entityId;

    private final FormView parent;

    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();

    private final Map<String, Control> controls = new HashMap<>();

    private final List<String> notifications = new ArrayList<>();

    private final List<FormView> shownForms = new ArrayList<>();

    private final Map<String, Boolean> enabled = new HashMap<>();

    private final Map<String, Boolean> visible = new HashMap<>();

    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();

    private final Map<String, String> pageCache = new LinkedHashMap<>();

    /** What the client is asked to do once the running operation is over (such as signing). */
    private final List<Runnable> clientCalls = new ArrayList<>();

    private FormDataModel model;

    /** The data a new bill starts with instead of new data, or null. */
    private DynamicObject startData;

    private ConfirmCallBackListener confirm;

    private Object returnData;

    private boolean closed;

    /** The list rows the running operation acts on, as its beforeDoOperation left them. */
    protected ListSelectedRowCollection operationRows;

    protected FormView(FormShowParameter showParameter, JSONObject meta, String entityId, FormView parent) {
        this.showParameter = showParameter;
        this.meta = meta == null ? new JSONObject() : meta;
        this.entityId = entityId;
        this.parent = parent;
    }

    /**
     * Opens a form through the form list, as the host does, and runs its opening events. A plugin
     * that stops the opening in preOpenForm leaves the form closed, with its message shown.
     */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        return open(parameter, parent, null);
    }

    /** Opens a form; a new bill starts with the data given (a pushed bill), when there is some. */
    private static FormView open(FormShowParameter parameter, FormView parent, DynamicObject data) {
        FormView view;
        String formId = parameter.getFormId();
        JSONObject form = FormList.form(formId);
        if (form != null && "list".equals(form.getString("kind")) && !(parameter instanceof ListShowParameter)) {
            parameter = ListShowParameter.of(parameter, form.getString("entity"), form.getString("entry"));
        }
        if (parameter instanceof ListShowParameter) {
            ListShowParameter listParameter = (ListShowParameter) parameter;
            JSONObject billForm = FormList.form(listParameter.getBillFormId());
            JSONObject list = billForm == null || listParameter.isLookUp() ? null : billForm.getJSONObject("list");
            view = new ListView(listParameter, list, FormList.entityId(listParameter.getBillFormId()), parent);
        } else if (form != null && "report".equals(form.getString("kind"))) {
            view = new ReportView(parameter, form, FormList.entityId(formId), parent);
        } else {
            view = new FormView(parameter, form, FormList.entityId(formId), parent);
        }
        if (parent != null && parameter.getParentPageId() == null) {
            parameter.setParentPageId(parent.getPageId());
        }
        if (parent != null && parameter.getParentFormId() == null) {
            parameter.setParentFormId(parent.getFormShowParameter().getFormId());
        }
        serializeParams(parameter);
        view.createPlugins();
        PreOpenFormEventArgs args = new PreOpenFormEventArgs(parameter);
        view.plugins.forEach(p -> p.preOpenForm(args));
        if (args.isCancel()) {
            view.closed = true;
            view.notify("error", args.getCancelMessage());
            return view;
        }
        view.startData = data;
        view.start();
        return view;
    }

    private void createPlugins() {
        JSONArray classes = meta.getJSONArray("plugins");
        if (showParameter instanceof ListShowParameter) {
            // A list's opener may drop or add plugins.
            classes = ((ListShowParameter) showParameter).plugins(classes);
        }
        for (Object plugin : FormShowParameter.newInstances(classes)) {
            ((AbstractFormPlugin) plugin).setView(this);
            plugins.add((AbstractFormPlugin) plugin);
        }
    }

    /**
     * A new request to the form, as each action of a person is: the form's plugins are made anew
     * and run initialize and registerListener, and the controls hear only the new ones. What lasts
     * between requests is the model, the view's state and the page cache.
     */
    public void request() {
        plugins.clear();
        createPlugins();
        controls.values().forEach(Control::clearListeners);
        EventObject e = new EventObject(this);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
    }

    /** This request's plugin of the class of one an earlier request handed on (in a callback). */
    private Object current(Object plugin) {
        for (AbstractFormPlugin own : plugins) {
            if (own.getClass() == plugin.getClass()) {
                return own;
            }
        }
        return plugin;
    }

    /** The form's plugins of this kind (its bill, list or report plugins), in order. */
    protected <T> List<T> pluginsOf(Class<T> kind) {
        List<T> found = new ArrayList<>();
        for (AbstractFormPlugin plugin : plugins) {
            if (kind.isInstance(plugin)) {
                found.add(kind.cast(plugin));
            }
        }
        return found;
    }

    protected void start() {
        createModel(entityId);
        EventObject e = new EventObject(this);
        plugins.forEach(AbstractFormPlugin::initialize);
        Object pk = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
        boolean copy = pk != null && ((BillShowParameter) showParameter).getBillStatus() == BillOperationStatus.COPY;
        boolean stored = pk != null && !copy;
        if (stored) {
            // A stored bill's data is there when the plugins register their listeners, as on
            // every later request to the form.
            model.load(pk);
        }
        plugins.forEach(p -> p.registerListener(e));
        if (pk == null && startData != null) {
            model.createNewData(startData);
        } else if (pk == null) {
            createNewData(e);
        } else if (copy) {
            // A new bill opened as a copy is a copy of that stored bill.
            copyBill(pk, e);
        }
        bindData(e);
    }

    /** Binds the model's data to the form: the plugins' bind events, then the entry grids'. */
    private void bindData(EventObject e) {
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
        for (Control control : new ArrayList<>(controls.values())) {
            if (control instanceof EntryGrid) {
                ((EntryGrid) control).bindData();
            }
        }
    }

    /** Makes the form's model over the fields of this entity. */
    protected void createModel(String modelEntityId) {
        model = FormDataModel.create(this, FormList.entityType(modelEntityId), this::propertyChanged);
    }

    private void propertyChanged(PropertyChangedArgs args) {
        int row = args.getChangeSet()[0].getRowIndex();
        log(args.getProperty().getName() + (row < 0 ? "" : "[" + row + "]") + " = "
            + Host.display(args.getChangeSet()[0].getNewValue()));
        if (!importing()) {
            plugins.forEach(p -> p.propertyChanged(args));
        }
    }

    /** Whether an import fills the form's bill: its values then reach no propertyChanged. */
    private boolean importing() {
        return model instanceof BillModel && ((BillModel) model).isFromImport();
    }

    /**
     * Makes a bill of the form from imported data, as the host's import does: the form's plugins
     * get a new bill marked as imported (initImportData before it is made, afterCreateNewData
     * after), the imported values laid over it, then afterImportData; the values the plugins set
     * meanwhile reach no propertyChanged. The bill made is handed back, not saved.
     */
    public static DynamicObject importBill(String formId, DynamicObject data) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(OperationStatus.ADDNEW);
        FormView view = new FormView(parameter, FormList.form(formId), FormList.entityId(formId), null);
        view.createPlugins();
        view.createModel(view.entityId);
        ((BillModel) view.model).setFromImport(true);
        EventObject e = new EventObject(view);
        view.plugins.forEach(AbstractFormPlugin::initialize);
        view.plugins.forEach(p -> p.registerListener(e));
        view.model.createNewData();
        view.plugins.forEach(p -> p.afterCreateNewData(e));
        DynamicObject bill = view.model.getDataEntity();
        data.values().forEach((name, value) -> {
            if (!"id".equals(name)) {
                bill.set(name, value);
            }
        });
        ImportDataEventArgs args = new ImportDataEventArgs(view);
        view.pluginsOf(AbstractBillPlugIn.class).forEach(p -> p.afterImportData(args));
        return view.model.getDataEntity();
    }

    /** The name the log gives a form: its id, and for a list the entity listed. */
    public static String nameOf(FormShowParameter parameter) {
        return parameter instanceof ListShowParameter
            ? parameter.getFormId() + ":" + ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
    }

    /** Takes down in the host's log what a person sees on this form. */
    public void log(String text) {
        Host.log(nameOf(showParameter), text);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }

            @Override
            public Map<String, String> getAll() {
                return pageCache;
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            JSONObject kinds = meta.getJSONObject("controls");
            String[] spec = (kinds == null || !kinds.containsKey(key) ? "control" : kinds.getString(key)).split(":");
            control = CONTROL_KINDS.get(spec[0]).get();
            if (control == null) {
                return null;
            }
            control.bind(key, this);
            controls.put(key, control);
            for (String item : spec.length > 1 ? spec[1].split(",") : new String[0]) {
                List<Control> items = control instanceof EntryGrid ? ((EntryGrid) control).getItems()
                    : ((Container) control).getItems();
                items.add(getControl(item));
            }
        }
        return (T) control;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    /** The client side of the form (IClientViewProxy); no other service is offered here. */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceType) {
        if (serviceType != IClientViewProxy.class) {
            throw new IllegalArgumentException("no service " + serviceType.getName());
        }
        return (T) new IClientViewProxy() {
            @Override
            public void addAction(String action, Object param) {
                log("client " + action + " " + Host.display(param));
            }

            @Override
            public void invokeControlMethod(String key, String method, Object... args) {
                log(key + ": " + method + " " + Host.display(Arrays.asList(args)));
            }

            /** What the client shows of a control: its metadata, and for a combo its items ("st"). */
            @Override
            public Map<String, Object> getControlMetaState(String key) {
                Map<String, Object> state = new HashMap<>(controlMetadata.getOrDefault(key, new HashMap<>()));
                Control control = controls.get(key);
                if (control instanceof ComboEdit) {
                    List<List<Object>> items = new ArrayList<>();
                    for (ComboItem item : ((ComboEdit) control).getComboItems()) {
                        items.add(Arrays.asList(item.getValue(), item.getCaption()));
                    }
                    state.put("st", items);
                }
                return state;
            }

            @Override
            public EntryState getEntryState(String key) {
                Control control = getControl(key);
                return new EntryState(control instanceof EntryGrid ? ((EntryGrid) control).getSelectRows() : new int[0]);
            }
        };
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // A page already open is brought to the front, not opened twice.
        for (FormView shown : shownForms) {
            if (!shown.closed && shown.getPageId().equals(parameter.getPageId())) {
                log("show again " + nameOf(parameter));
                return;
            }
        }
        // The log shows the params as the form gets them.
        serializeParams(parameter);
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        log("show " + nameOf(parameter) + (pk == null ? "" : " pk " + pk) + " " + parameter.getOpenStyle()
            + (parameter instanceof BillShowParameter ? " " + parameter.getStatus() : "") + " " + parameter.getCustomParams()
            + (parameter.getClientParams().isEmpty() ? "" : " client " + parameter.getClientParams()));
        shownForms.add(open(parameter, this));
    }

    /**
     * Custom params reach the form serialized, as the host carries them between pages: an enum by
     * its name, a map or an array as a JSON object or array, a date as text, an object as JSON (its
     * references as nested objects, its entries as arrays). Serialized params stay as they are.
     */
    private static void serializeParams(FormShowParameter parameter) {
        parameter.getCustomParams().replaceAll((key, value) -> value instanceof Enum ? ((Enum<?>) value).name()
            : value instanceof Map || value != null && value.getClass().isArray() ? JSON.toJSON(value)
            : value instanceof Date || value instanceof DynamicObject ? json(value) : value);
    }

    private static Object json(Object value) {
        if (value instanceof DynamicObject) {
            JSONObject json = new JSONObject(true);
            for (String name : ((DynamicObject) value).values().keySet()) {
                json.put(name, json(((DynamicObject) value).get(name)));
            }
            return json;
        }
        if (value instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(json(row)));
            return rows;
        }
        return value instanceof Date ? DataStore.text((Date) value) : value;
    }

    private void notify(String kind, String text) {
        notifications.add(kind + ": " + text);
        log(kind + ": " + text);
    }

    @Override
    public void showTipNotification(String text) {
        notify("tip", text);
    }

    @Override
    public void showTipNotification(String text, int milliseconds) {
        notify("tip", text);
    }

    @Override
    public void showErrorNotification(String text) {
        notify("error", text);
    }

    /** Shows an operation's result: its errors, else its message. */
    @Override
    public void showOperationResult(OperationResult result) {
        List<String> errors = new ArrayList<>();
        result.getAllErrorOrValidateInfo().forEach(info -> errors.add(info.getMessage()));
        notify(result.isSuccess() ? "success" : "error", errors.isEmpty() ? result.getMessage() : String.join("; ", errors));
    }

    @Override
    public void showSuccessNotification(String text) {
        notify("success", text);
    }

    @Override
    public void showSuccessNotification(String text, int milliseconds) {
        notify("success", text);
    }

    @Override
    public void showMessage(String text) {
        notify("message", text);
    }

    @Override
    public void showMessage(String text, String detail, MessageTypes type) {
        // The message type is ignored in this stub, which records every message the same way; the
        // platform shows the box in the style that type names.
        notify("message", text + " (" + detail + ")");
    }

    @Override
    public void showConfirm(String text, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(text, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String text, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener) {
        confirm = listener;
        notify("confirm", text + " " + options);
    }

    @Override
    public void showConfirm(String text, String detail, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener) {
        showConfirm(text + " (" + detail + ")", options, types, listener);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        Arrays.stream(keys).forEach(key -> visible.put(key, value));
        log("visible " + String.join(",", keys) + " = " + value);
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        Arrays.stream(keys).forEach(key -> enabled.put(key, value));
        log("enabled " + String.join(",", keys) + " = " + value);
    }

    /** Enables or disables entry fields in one row; isEnabled tells them by "key[row]". */
    @Override
    public void setEnable(Boolean value, int rowIndex, String... keys) {
        Arrays.stream(keys).forEach(key -> enabled.put(key + "[" + rowIndex + "]", value));
        log("enabled " + String.join(",", keys) + "[" + rowIndex + "] = " + value);
    }

    @Override
    public void setStatus(OperationStatus status) {
        showParameter.setStatus(status);
        log("status " + status);
    }

    /** The form always shows its model's values here, so there is nothing to redraw. */
    @Override
    public void updateView() {
    }

    /** Redraws a control; for an entry the log shows its rows' filled fields. */
    @Override
    public void updateView(String key) {
        if (model != null && model.getProperty(key) instanceof EntryProp) {
            List<String> rows = new ArrayList<>();
            for (DynamicObject row : model.getEntryEntity(key)) {
                rows.add(displayFilled(row.values()));
            }
            log(key + ": rows " + rows);
        }
    }

    /** How the log shows an object's filled fields: those holding a value other than "". */
    private static String displayFilled(Map<String, Object> values) {
        Map<String, Object> filled = new LinkedHashMap<>(values);
        filled.values().removeIf(value -> value == null || "".equals(value));
        return Host.display(filled);
    }

    /**
     * The body is empty in this stub, so no row is redrawn; the platform redraws that row of the
     * control.
     */
    @Override
    public void updateView(String key, int rowIndex) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(metadata);
        log(key + ": " + Host.display(metadata));
    }

    @Override
    public void download(String url) {
        log("download " + url);
    }

    /** What a form does reaches the person at once here, so there is nothing to send. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * Runs an operation: beforeDoOperation on every plugin (which may cancel it), then the host's
     * standard operation the form list maps the key to (the key itself when it maps none) or the
     * operation plugin it names, then afterDoOperation with the result.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(getSelectedRows());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, rows);
        try {
            for (AbstractFormPlugin plugin : plugins) {
                plugin.beforeDoOperation(before);
            }
        } catch (KDBizException e) {
            // A business error a plugin throws reaches the person as an error and stops the operation.
            notify("error", e.getMessage());
            before.setCancel(true);
        }
        if (before.isCancel()) {
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            log("operation " + operateKey + " cancelled"
                + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            callClient();
            return result;
        }
        JSONObject operations = meta.getJSONObject("operations");
        String type = operations == null || !operations.containsKey(operateKey) ? operateKey : operations.getString(operateKey);
        operationRows = before.getListSelectedData();
        // An operation the form list gives a plugin runs it on the form's object (a list's: on
        // the selected bills).
        OperationResult result = FormList.operationPlugin(entityId, operateKey) == null ? execute(type, option)
            : OperationServiceHelper.executeOperate(operateKey, entityId, operands(), option);
        List<String> errors = new ArrayList<>();
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            errors.add(error.getMessage());
        }
        log("operation " + operateKey + " (" + type + ") " + (result.isSuccess() ? "succeeded " : "failed ")
            + result.getSuccessPkIds() + (errors.isEmpty() ? "" : " " + errors) + " " + option);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
        callClient();
        return result;
    }

    /** Asks the client to do something once the running operation is over. */
    public void callClient(String what, Runnable call) {
        log("client " + what);
        clientCalls.add(call);
    }

    private void callClient() {
        List<Runnable> calls = new ArrayList<>(clientCalls);
        clientCalls.clear();
        calls.forEach(Runnable::run);
    }

    /** Rows a list has selected; a form has none. */
    public ListSelectedRowCollection getSelectedRows() {
        return new ListSelectedRowCollection();
    }

    /** The primary keys an operation acts on: the form's own object once it has an id. */
    protected List<Object> targets() {
        Object pk = DataStore.key(model.getDataEntity().getPkValue());
        return DataStore.isEmptyId(pk) ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(pk));
    }

    /** Whether the form's data is an object of the form's entity (a list's own fields are not). */
    private boolean holdsBill() {
        return model != null && model.getDataEntity() != null
            && entityId.equals(model.getDataEntity().getDataEntityType().getName());
    }

    /** What an operation on stored rows takes: a list's selected bills as stored, a form its own object. */
    private Object[] operands() {
        return this instanceof ListView ? targets().toArray() : new Object[] {model.getDataEntity()};
    }

    /**
     * The host's standard operations, run as OperationServiceHelper runs them on stored rows: save,
     * delete, submit (a form saves its object first), unsubmit, audit, unaudit, pay and cancelpay,
     * after which the form shows the stored bill status; a flag operation sets or clears a flag of
     * the stored bill. Refresh reads again, close closes the form, copy makes a new bill of the
     * stored one, new a fresh bill, enable and disable set "enable"; "newentry:ENTRY",
     * "deleteentry:ENTRY", "copyentryrow:ENTRY", "moveentryup:ENTRY" and "moveentrydown:ENTRY" add a
     * row to the entry, delete its selected rows, copy them to its end and move them a place;
     * "push:target" pushes to the target; pushandsave saves what the conversion naming it makes of
     * the stored bills; any other key is the form's own (executeOther) and succeeds.
     */
    private OperationResult execute(String type, OperateOption option) {
        List<Object> pks = targets();
        String[] entryOperation = type.split(":");
        if (entryOperation.length == 2 && ENTRY_OPERATIONS.contains(entryOperation[0])) {
            executeOnEntry(entryOperation[0], entryOperation[1]);
            OperationResult result = new OperationResult();
            result.setSuccessPkIds(pks);
            return result;
        }
        if (OperationServiceHelper.isFlagOperation(type)) {
            // A bill keeps its values first; then the stored bill's flag moves and the form shows it.
            boolean bill = holdsBill();
            if (bill) {
                DataStore.save(model.getDataEntity());
                pks = targets();
            }
            OperationResult result = OperationServiceHelper.executeOperate(type, entityId, pks.toArray(), option);
            String field = OperationServiceHelper.flagField(type);
            if (bill && !pks.isEmpty()) {
                model.getDataEntity().set(field, DataStore.find(entityId, pks.get(0)).get(field));
            }
            return result;
        }
        switch (type) {
        case "save":
            OperationResult saved = OperationServiceHelper.executeOperate(type, entityId, operands(), option);
            model.setDataChanged(!saved.isSuccess() && model.getDataChanged());
            return saved;
        case "submit":
        case "unsubmit":
        case "audit":
        case "unaudit":
        case "pay":
        case "cancelpay":
            boolean ownBill = holdsBill();
            if (ownBill && "submit".equals(type)) {
                DataStore.save(model.getDataEntity());
                pks = targets();
            }
            OperationResult result = OperationServiceHelper.executeOperate(type, entityId, pks.toArray(), option);
            if (ownBill && !pks.isEmpty()) {
                model.getDataEntity().set("billstatus", DataStore.find(entityId, pks.get(0)).get("billstatus"));
            }
            return result;
        case "delete":
        case "pushandsave":
            return OperationServiceHelper.executeOperate(type, entityId, pks.toArray(), option);
        case "refresh":
            refresh();
            break;
        case "close":
            close();
            break;
        case "copy":
            if (!copy(pks)) {
                executeOther(type, pks);
            }
            break;
        case "new":
            if (!newBill()) {
                executeOther(type, pks);
            }
            break;
        case "enable":
        case "disable":
            for (Object pk : pks) {
                DynamicObject row = DataStore.find(entityId, pk);
                row.set("enable", "enable".equals(type) ? "1" : "0");
                DataStore.save(row);
            }
            break;
        default:
            if (type.startsWith(PUSH)) {
                push(type.substring(PUSH.length()), pks);
            } else {
                executeOther(type, pks);
            }
            break;
        }
        OperationResult result = new OperationResult();
        result.setSuccessPkIds(pks);
        result.setBillCount(pks.size());
        return result;
    }

    /**
     * A stored bill's copy: a copy of it becomes the form's new bill, which the plugins adjust
     * (their values reach no propertyChanged) before it is bound. Another form copies nothing here.
     */
    private boolean copy(List<Object> pks) {
        if (pks.isEmpty() || !holdsBill()) {
            return false;
        }
        showParameter.setStatus(OperationStatus.ADDNEW);
        EventObject e = new EventObject(this);
        copyBill(pks.get(0), e);
        bindData(e);
        return true;
    }

    /** A bill form starts a fresh bill, as it opens one: new data, afterCreateNewData, bind. */
    private boolean newBill() {
        if (!holdsBill()) {
            return false;
        }
        showParameter.setStatus(OperationStatus.ADDNEW);
        if (showParameter instanceof BillShowParameter) {
            ((BillShowParameter) showParameter).setPkId(null);
        }
        EventObject e = new EventObject(this);
        createNewData(e);
        bindData(e);
        return true;
    }

    /** New data and the plugins' afterCreateNewData; what they set leaves the new data unchanged. */
    private void createNewData(EventObject e) {
        model.createNewData();
        plugins.forEach(p -> p.afterCreateNewData(e));
        model.setDataChanged(false);
    }

    /**
     * The stored bill's copy becomes the new bill; the values the plugins set while they adjust it
     * reach no propertyChanged.
     */
    private void copyBill(Object pk, EventObject e) {
        model.copy(pk);
        model.beginInit();
        pluginsOf(AbstractBillPlugIn.class).forEach(p -> p.afterCopyData(e));
        model.endInit();
    }

    /**
     * Pushes the bills the operation acts on to the target entity by the form list's conversion
     * and shows each bill made, new and unsaved, as the host opens a pushed bill.
     */
    private void push(String targetEntity, List<Object> pks) {
        for (DynamicObject target : Host.convert(entityId, targetEntity, pks.toArray())) {
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(targetEntity);
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            log("show " + targetEntity + " " + parameter.getOpenStyle() + " pushed " + displayFilled(DataStore.toJson(target)));
            shownForms.add(open(parameter, this, target));
        }
    }

    /** An operation on the rows of an entry: its grid's selected rows, else its current row. */
    private void executeOnEntry(String type, String entry) {
        Control grid = getControl(entry);
        int[] rows = grid instanceof EntryGrid ? ((EntryGrid) grid).getSelectRows() : new int[0];
        if (rows.length == 0 && model.getEntryCurrentRowIndex(entry) >= 0) {
            rows = new int[] {model.getEntryCurrentRowIndex(entry)};
        }
        if ("newentry".equals(type)) {
            model.createNewEntryRow(entry);
        } else if ("deleteentry".equals(type)) {
            model.deleteEntryRows(entry, rows);
            if (grid instanceof EntryGrid) {
                ((EntryGrid) grid).selectRows();
            }
        } else if ("copyentryrow".equals(type)) {
            for (int row : rows) {
                DynamicObject copy = model.getEntryRowEntity(entry, row).copy(false);
                copy.set("id", null);
                model.getEntryEntity(entry).add(copy);
            }
        } else {
            moveRows(entry, rows, "moveentryup".equals(type) ? -1 : 1);
        }
    }

    /**
     * Moves the rows one place up (-1) or down (1), each past its neighbour, unless one is at the
     * end it moves to; the rows keep their new order in their seq and stay selected.
     */
    private void moveRows(String entry, int[] rows, int step) {
        DynamicObjectCollection entryRows = model.getEntryEntity(entry);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        if (sorted.length == 0 || sorted[0] + step < 0 || sorted[sorted.length - 1] + step >= entryRows.size()) {
            return;
        }
        for (int i = 0; i < sorted.length; i++) {
            int k = step < 0 ? i : sorted.length - 1 - i;
            entryRows.add(sorted[k] + step, entryRows.remove(sorted[k]));
            sorted[k] += step;
        }
        for (int i = 0; i < entryRows.size(); i++) {
            if (entryRows.get(i).containsProperty("seq")) {
                entryRows.get(i).set("seq", i + 1);
            }
        }
        Control grid = getControl(entry);
        if (grid instanceof EntryGrid) {
            ((EntryGrid) grid).selectRows(sorted);
        } else {
            model.setEntryCurrentRowIndex(entry, sorted[sorted.length - 1]);
        }
    }

    /** Runs an operation this form has of its own (a list opens bills); a plain form has none. */
    protected void executeOther(String type, List<Object> pks) {
    }

    /** A stored bill reads its data again and binds it anew; another form has nothing to read. */
    @Override
    public void refresh() {
        Object pk = holdsBill() ? DataStore.key(model.getDataEntity().getPkValue()) : null;
        if (DataStore.isEmptyId(pk) || DataStore.find(entityId, pk) == null) {
            return;
        }
        model.load(pk);
        log("refreshed");
        bindData(new EventObject(this));
    }

    /**
     * A person's click on a toolbar item: beforeItemClick, then (unless cancelled) the operation
     * the form list's "items" binds the item to, if any, and itemClick.
     */
    public void clickItem(String itemKey) {
        JSONObject items = meta.getJSONObject("items");
        String operationKey = items == null ? null : items.getString(itemKey);
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeItemClick(before);
        }
        if (before.isCancel()) {
            log("item " + itemKey + " cancelled");
            callClient();
            return;
        }
        if (operationKey != null) {
            invokeOperation(operationKey);
        }
        plugins.forEach(p -> p.itemClick(new ItemClickEvent(this, itemKey)));
        callClient();
    }

    /** The objects the form's plugins print for a data source (customPrintDataObject), or null. */
    public List<DynamicObject> printData(String dataSourceName) {
        CustomPrintDataObjectArgs args = new CustomPrintDataObjectArgs(dataSourceName);
        plugins.forEach(p -> p.customPrintDataObject(args));
        return args.getDataEntities();
    }

    /** A person's answer to the confirm box the form shows. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        log("answered " + result);
        ((AbstractFormPlugin) current(listener.getPlugin()))
            .confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** The data the form returns to its opener, or null. */
    public Object getReturnData() {
        return returnData;
    }

    /**
     * Closes the form after beforeClosed (unsaved changes are given up, and the log says so unless
     * a plugin said not to check them); the opener's close callback gets the data returned to it.
     */
    @Override
    public void close() {
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(before));
        if (before.isCheckDataChange() && model != null && model.getDataChanged()) {
            log("unsaved changes given up");
        }
        closed = true;
        log("closed, returning " + Host.display(returnData));
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (callBack == null) {
            return;
        }
        ClosedCallBackEvent evt = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
        // The callback is a request to the opener.
        parent.request();
        if (callBack.getPlugin() instanceof BasedataEdit) {
            ((BasedataEdit) callBack.getPlugin()).closedCallBack(evt);
        } else {
            ((AbstractFormPlugin) parent.current(callBack.getPlugin())).closedCallBack(evt);
        }
    }

    /**
     * The form a person works in now: the last shown form still open (one shown inside a panel of
     * this form is part of it), else this one.
     */
    public FormView active() {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            if (!shownForms.get(i).closed
                && shownForms.get(i).getFormShowParameter().getOpenStyle().getShowType() != ShowType.InContainer) {
                return shownForms.get(i).active();
            }
        }
        return this;
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public List<FormView> getShownForms() {
        return shownForms;
    }

    /** Whether a field was enabled or disabled, or null when nothing set it. */
    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }

    public Boolean isVisible(String key) {
        return visible.get(key);
    }
}
