// Stand-in for the host platform: prints a stored bill through its print plugins' data sources.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/**
 * A print of a bill: the "print" of its form in the form list names the print plugins and the sub
 * data sources (none: no print plugins, the main data source alone). The main data source (named
 * by the form id) holds the stored bill; each sub data source starts empty. Printed from the form
 * the bill is open in, the form's plugins first give the objects of a data source they print
 * themselves (customPrintDataObject). The print plugins see each data source in turn, the main
 * one first, and the log takes down the rows each one prints.
 */
public final class Print {

    private Print() {
    }

    /** The rows of each data source, by name. */
    public static Map<String, List<DynamicObject>> run(String formId, Object pk) {
        return run(null, formId, pk);
    }

    /** The rows of each data source of the bill printed from the form it is open in (null: none), by name. */
    public static Map<String, List<DynamicObject>> run(FormView view, String formId, Object pk) {
        JSONObject print = FormList.form(formId).getJSONObject("print");
        List<Object> plugins = FormShowParameter.newInstances(print == null ? null : print.getJSONArray("plugins"));
        Map<String, List<DynamicObject>> sources = new LinkedHashMap<>();
        DynamicObject bill = DataStore.find(FormList.entityId(formId), pk);
        sources.put(formId, fill(plugins, view, formId, true, new ArrayList<>(Collections.singletonList(bill))));
        for (Object name : print == null ? new JSONArray() : print.getJSONArray("datasources")) {
            sources.put((String) name, fill(plugins, view, (String) name, false, new ArrayList<>()));
        }
        for (Map.Entry<String, List<DynamicObject>> source : sources.entrySet()) {
            for (DynamicObject row : source.getValue()) {
                Host.log(formId, "print " + source.getKey() + " "
                    + Host.display(row == bill ? Collections.singletonMap("id", pk) : row.values()));
            }
        }
        return sources;
    }

    private static List<DynamicObject> fill(List<Object> plugins, FormView view, String name, boolean main,
        List<DynamicObject> rows) {
        List<DynamicObject> given = view == null ? null : view.printData(name);
        CustomPrintDataEntitiesArgs args = new CustomPrintDataEntitiesArgs(name, main, given == null ? rows : new ArrayList<>(given));
        for (Object plugin : plugins) {
            ((AbstractPrintServicePlugin) plugin).customPrintDataEntities(args);
        }
        return args.getDataEntities();
    }
}
