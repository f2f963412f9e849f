// Stand-in for the host platform: the import of bills from data, through the entity's import plugins.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/**
 * Imports bills of an entity from their data as an import file gives it: plain values, a
 * reference as {"number", "name"} ({"bankaccountnumber"} for a bank account), an entry as a list
 * of rows. The import plugins the form list registers under "imports" for the entity get each
 * bill's data (and the import's option, such as "importtype": "new" or "override") in
 * beforeImportData, which may change it or refuse the bill with messages. A bill every plugin
 * lets through is imported by a plugin whose importData saves it, else made (through the plugins
 * of the bill form the import names under "form", see FormView.importBill) and saved by the host,
 * over the stored bill of the same billno when the import overrides; then afterImportData gets the
 * saved ids. A form's import (a manual journal's, say) is registered under the form's id.
 */
public final class DataImport {

    private DataImport() {
    }

    /** Imports the bills; the ids of those saved, in order. */
    public static List<Object> run(String entity, JSONArray bills, Map<String, Object> option) {
        JSONObject imports = FormList.imports(entity);
        List<IImportPlugin> plugins = new ArrayList<>();
        for (Object plugin : FormShowParameter.newInstances(imports == null ? null : imports.getJSONArray("plugins"))) {
            plugins.add((IImportPlugin) plugin);
        }
        plugins.forEach(p -> p.init(option));
        List<Object> pks = new ArrayList<>();
        List<ImportLog> logs = new ArrayList<>();
        for (int i = 0; i < bills.size(); i++) {
            Map<String, Object> data = bills.getJSONObject(i);
            List<ImportLog> billLogs = new ArrayList<>();
            boolean passed = true;
            for (IImportPlugin plugin : plugins) {
                passed = passed && plugin.beforeImportData(data, option, billLogs);
            }
            logs.addAll(billLogs);
            if (!passed) {
                List<String> messages = new ArrayList<>();
                billLogs.forEach(log -> messages.add(log.getMessage()));
                Host.log("import " + entity, "bill " + (i + 1) + " refused: " + String.join("; ", messages));
                continue;
            }
            List<Object> imported = null;
            for (IImportPlugin plugin : plugins) {
                List<Object> saved = plugin.importData(data, option, billLogs);
                imported = saved == null ? imported : saved;
            }
            if (imported != null) {
                pks.addAll(imported);
                Host.log("import " + entity, "bill " + (i + 1) + " imported " + imported);
                continue;
            }
            DynamicObject bill = toObject(FormList.entityType(FormList.entityId(entity)), data);
            if (imports != null && imports.containsKey("form")) {
                // An import through a bill form: the form's plugins make the bill of the data.
                bill = FormView.importBill(imports.getString("form"), bill);
            }
            Object stored = "override".equals(option.get("importtype")) ? storedId(FormList.entityId(entity), bill.getString("billno")) : null;
            if (stored != null) {
                bill.set("id", stored);
            }
            DataStore.save(bill);
            pks.add(bill.getPkValue());
            Host.log("import " + entity, "bill " + (i + 1) + " saved " + DataStore.toJson(bill));
        }
        plugins.forEach(p -> p.afterImportData(pks, logs));
        logs.forEach(log -> Host.log("import " + entity, "log: " + log.getMessage()));
        return pks;
    }

    private static Object storedId(String entity, String billNo) {
        List<DynamicObject> rows = DataStore.select(entity, new QFilter[] {new QFilter("billno", "=", billNo)});
        return rows.isEmpty() ? null : rows.get(0).getPkValue();
    }

    /** A bill from import data: references found by number (or name), entries row by row. */
    private static DynamicObject toObject(DynamicObjectType type, Map<String, Object> data) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> field : data.entrySet()) {
            DynamicProperty property = type.getProperty(field.getKey());
            Object value = field.getValue();
            if (property instanceof EntryProp && value instanceof JSONArray) {
                DynamicObjectType rowType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                for (Object row : (JSONArray) value) {
                    obj.getDynamicObjectCollection(field.getKey()).add(toObject(rowType, (JSONObject) row));
                }
            } else if (value instanceof JSONObject) {
                obj.set(field.getKey(), property instanceof BasedataProp
                    ? find(((BasedataProp) property).getBaseEntityId(), (JSONObject) value) : null);
            } else {
                obj.set(field.getKey(), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        return obj;
    }

    /** The id of the stored row a reference's data names, or null. */
    private static Object find(String entity, JSONObject reference) {
        List<QFilter> filters = new ArrayList<>();
        for (String key : new String[] {"number", "bankaccountnumber", "name"}) {
            if (reference.containsKey(key)) {
                filters.add(new QFilter(key, "=", reference.get(key)));
            }
        }
        List<DynamicObject> rows = DataStore.select(entity, filters.toArray(new QFilter[0]));
        return rows.isEmpty() ? null : rows.get(0).getPkValue();
    }
}
