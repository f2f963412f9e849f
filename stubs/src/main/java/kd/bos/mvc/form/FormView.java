// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormList;
import kd.bos.stub.Host;

/**
 * An open form: it runs the plugins the form list registers for it and records what a person
 * would see (notifications, shown forms, enabled and visible fields) in the host's log.
 */
public class FormView implements IFormView {

    private static final Map<String, Supplier<Control>> CONTROL_KINDS = new HashMap<>();

    static {
        CONTROL_KINDS.put("control", Control::new);
        CONTROL_KINDS.put("button", Button::new);
        CONTROL_KINDS.put("basedata", BasedataEdit::new);
        CONTROL_KINDS.put("billlist", BillList::new);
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

    private FormDataModel model;

    private ConfirmCallBackListener confirm;

    private Object returnData;

    private boolean closed;

    protected FormView(FormShowParameter showParameter, JSONObject meta, String entityId, FormView parent) {
        this.showParameter = showParameter;
        this.meta = meta == null ? new JSONObject() : meta;
        this.entityId = entityId;
        this.parent = parent;
    }

    /** Opens a form through the form list, as the host does, and runs its opening events. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        FormView view;
        if (parameter instanceof ListShowParameter) {
            ListShowParameter listParameter = (ListShowParameter) parameter;
            JSONObject form = FormList.form(listParameter.getBillFormId());
            JSONObject list = form == null || listParameter.isLookUp() ? null : form.getJSONObject("list");
            view = new ListView(listParameter, list, FormList.entityId(listParameter.getBillFormId()), parent);
        } else {
            view = new FormView(parameter, FormList.form(parameter.getFormId()),
                FormList.entityId(parameter.getFormId()), parent);
        }
        view.createPlugins();
        view.start();
        return view;
    }

    private void createPlugins() {
        for (Object className : meta.getJSONArray("plugins") == null ? Collections.emptyList() : meta.getJSONArray("plugins")) {
            try {
                AbstractFormPlugin plugin =
                    (AbstractFormPlugin) Class.forName((String) className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plugin " + className, e);
            }
        }
    }

    protected void start() {
        model = new FormDataModel(FormList.entityType(entityId), this::propertyChanged);
        EventObject e = new EventObject(this);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        Object pk = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
        if (pk == null) {
            model.createNewData();
            plugins.forEach(p -> p.afterCreateNewData(e));
        } else {
            model.load(pk);
        }
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
    }

    private void propertyChanged(PropertyChangedArgs args) {
        int row = args.getChangeSet()[0].getRowIndex();
        log(args.getProperty().getName() + (row < 0 ? "" : "[" + row + "]") + " = "
            + Host.display(args.getChangeSet()[0].getNewValue()));
        plugins.forEach(p -> p.propertyChanged(args));
    }

    /** The name the log gives a form: its id, and for a list the entity listed. */
    public static String nameOf(FormShowParameter parameter) {
        return parameter instanceof ListShowParameter
            ? parameter.getFormId() + ":" + ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
    }

    protected void log(String text) {
        Host.log(nameOf(showParameter), text);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            JSONObject kinds = meta.getJSONObject("controls");
            String kind = kinds == null || !kinds.containsKey(k) ? "control" : kinds.getString(k);
            Control control = CONTROL_KINDS.get(kind).get();
            control.bind(k, this);
            return control;
        });
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        log("show " + nameOf(parameter) + " " + parameter.getOpenStyle().getShowType() + " "
            + parameter.getCustomParams());
        shownForms.add(open(parameter, this));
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

    @Override
    public void showSuccessNotification(String text) {
        notify("success", text);
    }

    @Override
    public void showMessage(String text) {
        notify("message", text);
    }

    @Override
    public void showConfirm(String text, MessageBoxOptions options, ConfirmTypes types,
        ConfirmCallBackListener listener) {
        confirm = listener;
        notify("confirm", text + " " + options);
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

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /**
     * Runs an operation: beforeDoOperation on every plugin (which may cancel it), then the host's
     * standard operation the form list maps the key to (the key itself when it maps none), then
     * afterDoOperation with the result.
     */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate operate = new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, getSelectedRows());
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            log("operation " + operateKey + " cancelled");
            return result;
        }
        JSONObject operations = meta.getJSONObject("operations");
        String type = operations == null || !operations.containsKey(operateKey) ? operateKey : operations.getString(operateKey);
        result.setSuccessPkIds(execute(type));
        log("operation " + operateKey + " (" + type + ") " + (result.isSuccess() ? "succeeded " : "failed ")
            + result.getSuccessPkIds() + " " + option);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.afterDoOperation(after);
        }
        return result;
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

    /** The host's standard operations; any other key does nothing and succeeds. */
    private List<Object> execute(String type) {
        List<Object> pks = targets();
        switch (type) {
        case "save":
            return Collections.singletonList(DataStore.save(model.getDataEntity()).getPkValue());
        case "delete":
            DataStore.delete(entityId, pks);
            return pks;
        case "refresh":
            refresh();
            return pks;
        case "enable":
        case "disable":
            for (Object pk : pks) {
                DynamicObject row = DataStore.find(entityId, pk);
                row.set("enable", "enable".equals(type) ? "1" : "0");
                DataStore.save(row);
            }
            return pks;
        default:
            return pks;
        }
    }

    public void refresh() {
    }

    /** A person's click on a toolbar item: beforeItemClick, then itemClick unless cancelled. */
    public void clickItem(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        for (AbstractFormPlugin plugin : plugins) {
            plugin.beforeItemClick(before);
        }
        if (!before.isCancel()) {
            plugins.forEach(p -> p.itemClick(new ItemClickEvent(this, itemKey)));
        }
    }

    /** A person's answer to the confirm box the form shows. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirm;
        confirm = null;
        log("answered " + result);
        ((AbstractFormPlugin) listener.getPlugin())
            .confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closes the form; the opener's close callback gets the data returned to it. */
    @Override
    public void close() {
        closed = true;
        log("closed, returning " + Host.display(returnData));
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (callBack == null) {
            return;
        }
        ClosedCallBackEvent evt = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
        if (callBack.getPlugin() instanceof BasedataEdit) {
            ((BasedataEdit) callBack.getPlugin()).closedCallBack(evt);
        } else {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(evt);
        }
    }

    /** The form a person works in now: the last shown form still open, else this one. */
    public FormView active() {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            if (!shownForms.get(i).closed) {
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
