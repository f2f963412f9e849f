// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.servicehelper.botp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.ExtendedDataEntitySet;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormList;

/**
 * Pushes source bills to target bills by the conversion the form list registers under
 * "conversions" as "source&gt;target": its "plugins" and its field mapping "fields" (target field:
 * source field, each a header or entry field named by its key, an expression such as 'A', or
 * "@user" the current user and "@now" the time).
 * The conversion reads one source row per source entry row (one per bill when no entry field is
 * read), keyed by field ("id" the bill, "entry.id" an entry row), makes one target bill per
 * source bill (and per value of each entry field a header field is mapped from, but for a number,
 * which sums the bill's rows) with one target entry row per source row when entry fields are
 * mapped, and calls its plugins' events on the way. The targets are not saved.
 */
public final class ConvertServiceHelper {

    /** The name under which a target bill carries its source rows. */
    private static final String CONVERT_SOURCE = "ConvertSource";

    private ConvertServiceHelper() {
    }

    public static ConvertOperationResult push(PushArgs args) {
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        JSONObject conversion = FormList.conversion(source, target);
        if (conversion == null) {
            throw new IllegalArgumentException("no conversion " + source + ">" + target);
        }
        MainEntityType targetType = FormList.entityType(target);
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (Object plugin : FormShowParameter.newInstances(conversion.getJSONArray("plugins"))) {
            ((AbstractConvertPlugIn) plugin).setTgtMainType(targetType);
            plugins.add((AbstractConvertPlugIn) plugin);
        }
        JSONObject fields = conversion.containsKey("fields") ? conversion.getJSONObject("fields") : new JSONObject();

        AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs();
        plugins.forEach(p -> p.afterBuildQueryParemeter(query));
        Set<String> read = new LinkedHashSet<>();
        read.add("id");
        String sourceEntry = entryOf(FormList.entityType(source), fields.values());
        if (sourceEntry != null) {
            read.add(sourceEntry + ".id");
        }
        fields.values().stream().filter(field -> !((String) field).startsWith("@")).forEach(field -> read.add((String) field));
        for (String added : query.getSrcFields()) {
            for (String field : added.split(",")) {
                read.add(field.trim());
            }
        }
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        read.forEach(field -> fldProperties.put(field, new DynamicProperty(field)));

        plugins.forEach(p -> p.beforeGetSourceData(new BeforeGetSourceDataEventArgs()));
        List<Object> pks = new ArrayList<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            pks.add(DataStore.key(row.getPrimaryKeyValue()));
        }
        List<DynamicObject> sourceRows = new ArrayList<>(DataStore.query(source, String.join(",", read),
            new QFilter[] {new QFilter("id", "in", pks)}, null, -1));
        AfterGetSourceDataEventArgs got = new AfterGetSourceDataEventArgs(sourceRows, fldProperties);
        plugins.forEach(p -> p.afterGetSourceData(got));

        // A header field mapped from an entry field splits a bill's rows by its value, but for a
        // number, which is the sum of the target bill's rows.
        List<String> splitBy = new ArrayList<>();
        List<String> summed = new ArrayList<>();
        fields.forEach((targetField, sourceField) -> {
            if (entryOf(targetType, targetField) == null && entryOf(FormList.entityType(source), (String) sourceField) != null) {
                (targetType.getProperty(targetField) instanceof DecimalProp ? summed : splitBy).add((String) sourceField);
            }
        });
        Map<Object, List<DynamicObject>> byBill = new LinkedHashMap<>();
        for (DynamicObject row : sourceRows) {
            List<Object> key = new ArrayList<>(Collections.singletonList(DataStore.key(row.get("id"))));
            splitBy.forEach(field -> key.add(DataStore.key(row.get(field))));
            byBill.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        ConvertOperationResult result = new ConvertOperationResult();
        for (List<DynamicObject> rows : byBill.values()) {
            ExtendedDataEntity bill = new ExtendedDataEntity(new DynamicObject(targetType));
            bill.setValue(CONVERT_SOURCE, rows);
            targets.add(target, bill);
            result.getTargets().add(bill.getDataEntity());
        }
        plugins.forEach(p -> p.afterCreateTarget(new AfterCreateTargetEventArgs(fldProperties, targets)));

        for (ExtendedDataEntity bill : targets.FindByEntityKey(target)) {
            @SuppressWarnings("unchecked")
            List<DynamicObject> rows = (List<DynamicObject>) bill.getValue(CONVERT_SOURCE);
            DynamicObject targetBill = bill.getDataEntity();
            // A pushed bill has its id from the start, as the host gives one to each new target.
            targetBill.set("id", DataStore.newId());
            for (DynamicObject row : rows) {
                // Each source row gives one row in every target entry the mapping fills.
                Map<String, DynamicObject> entryRows = new LinkedHashMap<>();
                for (Map.Entry<String, Object> field : fields.entrySet()) {
                    String name = field.getKey().substring(field.getKey().lastIndexOf('.') + 1);
                    String entry = field.getKey().contains(".") ? field.getKey().split("\\.")[0]
                        : entryOf(targetType, field.getKey());
                    if (entry != null) {
                        entryRows.computeIfAbsent(entry, e -> targetBill.getDynamicObjectCollection(e).addNew())
                            .set(name, value(row, (String) field.getValue()));
                    } else if (row == rows.get(0)) {
                        targetBill.set(name, summed.contains(field.getValue()) ? rows.stream()
                            .map(r -> r.getBigDecimal((String) field.getValue())).reduce(BigDecimal.ZERO, BigDecimal::add)
                            : value(row, (String) field.getValue()));
                    }
                }
            }
        }
        plugins.forEach(p -> p.afterFieldMapping(new AfterFieldMappingEventArgs(fldProperties, targets)));
        return result;
    }

    /**
     * Draws source bills into the bill a form edits: the conversion the form list registers for
     * the pair makes the target bill as a push does, and its values go into the model as a person
     * would enter them (so the form's plugins hear of each): the header fields it filled, then its
     * entry rows, the first into the row the draw was started from (the entry's current row), the
     * others as new rows. With no conversion registered nothing is drawn.
     */
    public static ConvertOperationResult draw(PushArgs args, IDataModel model) {
        if (FormList.conversion(args.getSourceEntityNumber(), args.getTargetEntityNumber()) == null) {
            return new ConvertOperationResult();
        }
        ConvertOperationResult result = push(args);
        Set<String> filled = new LinkedHashSet<>();
        for (DynamicObject bill : result.getTargets()) {
            bill.values().forEach((name, value) -> {
                if (!(value instanceof DynamicObjectCollection) && !"id".equals(name)) {
                    model.setValue(name, value);
                }
            });
            bill.values().forEach((name, value) -> {
                if (value instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        int current = filled.add(name) ? model.getEntryCurrentRowIndex(name) : -1;
                        int index = current >= 0 ? current : model.createNewEntryRow(name);
                        row.values().forEach((field, rowValue) -> model.setValue(field, rowValue, index));
                    }
                }
            });
        }
        return result;
    }

    /** A mapped value: the source row's field, the current user ("@user") or the time ("@now"). */
    private static Object value(DynamicObject row, String source) {
        return "@user".equals(source) ? RequestContext.get().getCurrUserId()
            : "@now".equals(source) ? new Date() : row.get(source);
    }

    /** The entry of the type that one of these fields belongs to, or null. */
    private static String entryOf(DynamicObjectType type, Collection<?> fields) {
        for (Object field : fields) {
            if (entryOf(type, (String) field) != null) {
                return entryOf(type, (String) field);
            }
        }
        return null;
    }

    /** The entry a field ("field" or "entry.field") belongs to, or null for a header field. */
    private static String entryOf(DynamicObjectType type, String field) {
        String head = field.split("\\.")[0];
        if (field.contains(".") && type.getProperty(head) instanceof EntryProp) {
            return head;
        }
        return type.getProperty(field) == null ? DataStore.entryOf(type, field) : null;
    }
}
