// Stand-in for the host platform: opens forms, keeps the log of what a person sees, resets a run.
package kd.bos.stub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public final class Host {

    private static final List<String> LOG = new ArrayList<>();

    private Host() {
    }

    /** Starts a run afresh: an empty store, app cache and log. */
    public static void reset() {
        DataStore.reset();
        AppCache.clear();
        LOG.clear();
    }

    public static void log(String form, String text) {
        LOG.add("[" + form + "] " + text);
    }

    /** The log lines since the last call. */
    public static List<String> takeLog() {
        List<String> lines = new ArrayList<>(LOG);
        LOG.clear();
        return lines;
    }

    /**
     * Opens a form with the custom params its opener would pass; a bill or base data form opens
     * as a bill, and with a pk it opens that bill to change it.
     */
    public static FormView open(String formId, Object pk, Map<String, Object> params) {
        FormShowParameter parameter = pk == null && !FormList.isBill(formId) ? new FormShowParameter() : new BillShowParameter();
        if (pk != null) {
            ((BillShowParameter) parameter).setPkId(pk);
            parameter.setStatus(OperationStatus.EDIT);
        }
        parameter.setFormId(formId);
        parameter.getCustomParams().putAll(params);
        return open(parameter);
    }

    /** Opens the list of a bill or base data entity. */
    public static ListView openList(String billFormId, Map<String, Object> params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(billFormId);
        parameter.getCustomParams().putAll(params);
        return (ListView) open(parameter);
    }

    private static FormView open(FormShowParameter parameter) {
        log(FormView.nameOf(parameter), "open " + parameter.getCustomParams());
        return FormView.open(parameter, null);
    }

    /**
     * Pushes stored source bills to the target entity by the conversion the form list registers
     * for the pair; the log shows each target bill made. With save, the targets are stored.
     */
    public static List<DynamicObject> push(String source, String target, boolean save, Object... pks) {
        List<DynamicObject> targets = convert(source, target, pks);
        for (DynamicObject bill : targets) {
            if (save) {
                DataStore.save(bill);
            }
            log(source + ">" + target, (save ? "saved " : "made ") + DataStore.toJson(bill));
        }
        return targets;
    }

    /** The target bills the conversion the form list registers makes of stored source bills, unsaved. */
    public static List<DynamicObject> convert(String source, String target, Object... pks) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(source);
        args.setTargetEntityNumber(target);
        List<ListSelectedRow> rows = new ArrayList<>();
        for (Object pk : pks) {
            rows.add(new ListSelectedRow(pk));
        }
        args.setSelectedRows(rows);
        return ConvertServiceHelper.push(args).getTargets();
    }

    /** How the log shows a value: a reference by id and number, rows by their ids. */
    public static String display(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            return obj.getPkValue() + (obj.get("number") == null ? "" : " " + obj.get("number"));
        }
        if (value instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                items.add(display(row.containsProperty(MulBasedataProp.BASEDATA_ID) ? row.get(MulBasedataProp.BASEDATA_ID) : row));
            }
            return items.toString();
        }
        if (value instanceof Object[]) {
            List<String> items = new ArrayList<>();
            for (Object item : (Object[]) value) {
                items.add(display(item));
            }
            return items.toString();
        }
        if (value instanceof ListSelectedRowCollection) {
            return Arrays.toString(((ListSelectedRowCollection) value).getPrimaryKeyValues());
        }
        if (value instanceof Map) {
            List<String> items = new ArrayList<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                items.add(entry.getKey() + "=" + display(entry.getValue()));
            }
            return "{" + String.join(", ", items) + "}";
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return String.valueOf(value);
    }
}
