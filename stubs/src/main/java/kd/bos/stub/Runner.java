// Stand-in for the host platform: the program's start. Runs a JSON script against the forms.
package kd.bos.stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Script: "data" (entity id to rows), "form" (with "list": true for its list, "pk" for a stored
 * bill), "params" (the opener's custom params) and "actions", each applied to the form a person
 * works in now, and followed by what the log took down:
 * {"open": form, with "list", "pk" and "params" as above} (later actions go to that form),
 * {"set": field, "value": v, "row": n (first focused)}, {"click": control, "row": n (an entry's row)},
 * {"item": toolbar item}, {"operation": key}, {"select": [pks]} (with "grid": a form's list grid,
 * whose rows are ticked), {"addRow": entry}, {"deleteRow": entry, "row": n},
 * {"selectRows": entry grid or report grid, "rows": [n]}, {"link": field, "row": n, "grid": entry
 * or list grid (none: the list's rows)}, {"dblclick": row} in a list or report, {"openBill": pk
 * (null: a new bill)} in a list, {"search": filter field, "values": [v]} and {"picker": filter
 * field} in a list, {"search": true} and {"node": tree node id} in a report, {"cellClick": entry
 * grid, "row": n}, {"show": [fields], "row": n (for entry fields)} (prints what the fields show),
 * {"tab": tab control, "page": tab page key}, {"enter": search box, "text": t, "fields": [fields searched]},
 * {"print": form, "pk": stored bill
 * (none: the open one)}, {"upload": image control, "urls": [file paths]} or {"upload": toolbar,
 * "key": callback key, "urls": [file paths]}, {"confirm": "Yes"|"No"},
 * {"close": true, "data": returned data (for a list: the chosen pks; in fields, whole numbers are
 * long but for the fields "ints" names, and the fields "sets" names are sets)},
 * {"push": "source>target", "pks": [source bills], "save": true|false} (a conversion; no form needed),
 * {"import": entity or form, "bills": [bill data], "option": {"importtype": "new"|"override"}} (no form needed),
 * {"service": "cloud.app.service.method", "args": [arguments as data]} (another product's call of a
 * service of this module; no form needed),
 * {"stored": entity} (prints the entity's stored rows).
 * A business error a plugin throws is shown on the form as an error.
 */
public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws IOException {
        JSONObject script = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8),
            Feature.OrderedField);
        Host.reset();
        if (script.containsKey("data")) {
            DataStore.load(script.getJSONObject("data"));
        }
        FormView root = script.containsKey("form") ? open(script, script.getString("form")) : null;
        print();
        JSONArray actions = script.containsKey("actions") ? script.getJSONArray("actions") : new JSONArray();
        for (int i = 0; i < actions.size(); i++) {
            JSONObject action = actions.getJSONObject(i);
            System.out.println("> " + action.toJSONString());
            if (action.containsKey("open")) {
                root = open(action, action.getString("open"));
            } else if (action.containsKey("push")) {
                String[] pair = action.getString("push").split(">");
                Host.push(pair[0], pair[1], action.getBooleanValue("save"), action.getJSONArray("pks").toArray());
            } else if (action.containsKey("stored")) {
                for (DynamicObject row : DataStore.select(action.getString("stored"), null)) {
                    Host.log(action.getString("stored"), "stored " + DataStore.toJson(row));
                }
            } else if (action.containsKey("service")) {
                // Another product calls a service of this module.
                String[] name = action.getString("service").split("\\.");
                Object result = DispatchServiceHelper.invokeBizService(name[0], name[1], name[2], name[3],
                    action.getJSONArray("args").toArray());
                Host.log("service " + action.getString("service"), "returned " + JSON.toJSONString(result));
            } else if (action.containsKey("import")) {
                Map<String, Object> option = action.containsKey("option") ? action.getJSONObject("option") : new HashMap<>();
                DataImport.run(action.getString("import"), action.getJSONArray("bills"), option);
            } else {
                FormView view = root.active();
                // Each action is a request to the form.
                view.request();
                try {
                    apply(view, action);
                } catch (KDException e) {
                    // The host shows a business error thrown by a plugin and stops the action.
                    view.showErrorNotification(e.getMessage());
                }
            }
            print();
        }
    }

    private static FormView open(JSONObject spec, String formId) {
        Map<String, Object> params = new HashMap<>();
        if (spec.containsKey("params")) {
            // Whole numbers are ids here, which openers pass as long.
            spec.getJSONObject("params").forEach((name, value) -> params.put(name, id(value)));
        }
        return spec.getBooleanValue("list") ? Host.openList(formId, params) : Host.open(formId, spec.get("pk"), params);
    }

    private static void apply(FormView view, JSONObject action) {
        int row = action.containsKey("row") ? action.getIntValue("row") : -1;
        if (action.containsKey("set")) {
            if (row >= 0) {
                focusRow(view, action.getString("set"), row);
            }
            view.getModel().setValue(action.getString("set"), action.get("value"), row);
        } else if (action.containsKey("click")) {
            if (row >= 0) {
                focusRow(view, action.getString("click"), row);
            }
            view.getControl(action.getString("click")).click();
        } else if (action.containsKey("item")) {
            view.clickItem(action.getString("item"));
        } else if (action.containsKey("operation")) {
            view.invokeOperation(action.getString("operation"));
        } else if (action.containsKey("select") && action.containsKey("grid")) {
            ((BillList) view.getControl(action.getString("grid"))).tickRows(action.getJSONArray("select").toArray());
        } else if (action.containsKey("select")) {
            ((ListView) view).select(action.getJSONArray("select").toArray());
        } else if (action.containsKey("addRow")) {
            view.getModel().createNewEntryRow(action.getString("addRow"));
        } else if (action.containsKey("deleteRow")) {
            view.getModel().deleteEntryRow(action.getString("deleteRow"), row);
        } else if (action.containsKey("selectRows")) {
            int[] rows = action.getJSONArray("rows").stream().mapToInt(n -> ((Number) n).intValue()).toArray();
            Control grid = view.getControl(action.getString("selectRows"));
            if (grid instanceof ReportList) {
                ((ReportList) grid).selectRows(rows);
            } else {
                ((EntryGrid) grid).selectRows(rows);
            }
        } else if (action.containsKey("link") && action.containsKey("grid")
            && view.getControl(action.getString("grid")) instanceof BillList) {
            ((BillList) view.getControl(action.getString("grid"))).clickHyperLink(action.getString("link"), row);
        } else if (action.containsKey("link") && action.containsKey("grid")) {
            ((EntryGrid) view.getControl(action.getString("grid"))).hyperLinkClick(action.getString("link"), row);
        } else if (action.containsKey("link")) {
            ((ListView) view).getGrid().clickHyperLink(action.getString("link"), row);
        } else if (action.containsKey("dblclick") && view instanceof ReportView) {
            ((ReportList) view.getControl(ReportView.LIST)).doubleClickRow(action.getIntValue("dblclick"));
        } else if (action.containsKey("dblclick")) {
            ((ListView) view).getGrid().doubleClickRow(action.getIntValue("dblclick"));
        } else if (action.containsKey("openBill")) {
            ((ListView) view).getGrid().showBill(DataStore.key(action.get("openBill")));
        } else if (action.containsKey("search") && view instanceof ReportView) {
            ((ReportView) view).search();
        } else if (action.containsKey("search")) {
            ((ListView) view).search(action.getString("search"), action.getJSONArray("values"));
        } else if (action.containsKey("picker")) {
            ((ListView) view).openFilterPicker(action.getString("picker"));
        } else if (action.containsKey("node")) {
            ((ReportView) view).selectNode(action.getString("node"));
        } else if (action.containsKey("upload") && view.getControl(action.getString("upload")) instanceof Toolbar) {
            // Each file is described by its name and, as its id, its path.
            List<Map<String, Object>> attachInfos = new ArrayList<>();
            for (Object url : action.getJSONArray("urls")) {
                Map<String, Object> attachInfo = new HashMap<>();
                attachInfo.put("name", Paths.get((String) url).getFileName().toString());
                attachInfo.put("uid", url);
                attachInfos.add(attachInfo);
            }
            ((Toolbar) view.getControl(action.getString("upload"))).upload(action.getString("key"),
                action.getJSONArray("urls").toArray(), attachInfos);
        } else if (action.containsKey("upload")) {
            Image image = view.getControl(action.getString("upload"));
            image.upload(action.getString("upload"), action.getJSONArray("urls").toArray(), new ArrayList<>());
        } else if (action.containsKey("enter")) {
            // A person types a text into a search box to search the fields given; no text clears it.
            String text = action.getString("text");
            List<Map<String, Object>> searchFields = null;
            if (text != null && !text.isEmpty()) {
                Map<String, Object> field = new HashMap<>();
                field.put("fieldName", action.getJSONArray("fields"));
                field.put("value", new ArrayList<>(Collections.singletonList(text)));
                searchFields = new ArrayList<>(Collections.singletonList(field));
            }
            ((Search) view.getControl(action.getString("enter"))).enter(text, searchFields);
        } else if (action.containsKey("cellClick")) {
            ((EntryGrid) view.getControl(action.getString("cellClick"))).cellClick(row, false);
        } else if (action.containsKey("print")) {
            // Without a pk the bill open in the form is printed from it.
            Print.run(action.containsKey("pk") ? null : view, action.getString("print"),
                action.containsKey("pk") ? action.get("pk") : view.getModel().getDataEntity().getPkValue());
        } else if (action.containsKey("show")) {
            // What the form shows in these fields now (an entry field in the row given).
            for (Object field : action.getJSONArray("show")) {
                IDataEntityProperty property = view.getModel().getProperty((String) field);
                boolean entry = property != null && property.getParent() instanceof EntryType;
                view.log("shows " + field + (entry ? "[" + row + "]" : "") + " = "
                    + Host.display(entry ? view.getModel().getValue((String) field, row) : view.getModel().getValue((String) field)));
            }
        } else if (action.containsKey("tab")) {
            ((Tab) view.getControl(action.getString("tab"))).select(action.getString("page"));
        } else if (action.containsKey("confirm")) {
            view.answerConfirm(MessageBoxResult.valueOf(action.getString("confirm")));
        } else if (action.containsKey("close")) {
            Object data = action.get("data");
            if (view instanceof ListView && data instanceof JSONArray) {
                // A person picks rows the list shows, and the list returns them as it shows them.
                ((ListView) view).select(((JSONArray) data).toArray());
                data = ((ListView) view).getSelectedRows();
            } else if (data instanceof JSONObject) {
                // A dialog hands its opener a plain map; whole numbers are ids, which the host hands
                // over as long, but for the fields "ints" names (counts, say); the fields "sets"
                // names are handed over as sets (of ids); a field the closing form declares as a
                // reference is handed over as the row it refers to (a value no row has, such as a
                // typed name, stays as it is).
                MainEntityType type = view.getModel().getDataEntityType();
                DynamicObject declared = DataStore.toObject(type, (JSONObject) data);
                Map<String, Object> fields = new LinkedHashMap<>();
                List<Object> ints = action.containsKey("ints") ? action.getJSONArray("ints") : new ArrayList<>();
                List<Object> sets = action.containsKey("sets") ? action.getJSONArray("sets") : new ArrayList<>();
                ((JSONObject) data).forEach((k, v) -> fields.put(k, type.getProperty(k) instanceof BasedataProp
                    && declared.get(k) != null ? declared.get(k)
                    : sets.contains(k) ? ((JSONArray) v).stream().map(Runner::id).collect(Collectors.toCollection(LinkedHashSet::new))
                    : ints.contains(k) ? v : id(v)));
                data = fields;
            }
            view.returnDataToParent(data);
            view.close();
        } else {
            throw new IllegalArgumentException("unknown action " + action);
        }
    }

    /** A whole number of a script is an id, which the host hands over as long. */
    private static Object id(Object value) {
        return value instanceof Integer ? Long.valueOf((Integer) value) : value;
    }

    /** A click or an edit in an entry row first makes that row the entry's current one. */
    private static void focusRow(FormView view, String field, int row) {
        IDataEntityProperty property = view.getModel().getProperty(field);
        if (property != null && property.getParent() instanceof EntryType) {
            view.getModel().setEntryCurrentRowIndex(((EntryType) property.getParent()).getName(), row);
        }
    }

    private static void print() {
        for (String line : Host.takeLog()) {
            System.out.println("  " + line);
        }
    }
}
