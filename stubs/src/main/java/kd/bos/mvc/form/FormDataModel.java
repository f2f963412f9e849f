// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.mvc.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormList;

/**
 * The data of a form: one object of the form's entity. A value that really changes is reported to
 * the form, which hands it to its plugins' propertyChanged (not between beginInit and endInit). A
 * reference set by id is read from the store; an id the store does not hold leaves the field
 * empty. Each entry has a current row; an entry field named without a row means that row. Row
 * changes reach the form's plugins as entry-row events. An amount or decimal field holds a
 * BigDecimal: a number set in it is kept as one, and clearing it sets its starting value (zero,
 * or none for one declared to start empty); a combo holds text and a flag a boolean.
 */
public class FormDataModel extends AbstractFormDataModel {

    /** The header fields a rate field fills itself from. */
    private static final List<String> RATE_SOURCES = Arrays.asList("currency", "basecurrency", "exratetable",
        "exratedate");

    private final FormView view;

    private final DynamicObjectType type;

    private final Consumer<PropertyChangedArgs> changed;

    private DynamicObject dataEntity;

    /** The current row of each entry a plugin or an added row has focused. */
    private final Map<String, Integer> currentRows = new HashMap<>();

    /** The entries worked on through the model. */
    private final Set<String> usedEntries = new LinkedHashSet<>();

    /** The entry whose rows were worked on last. */
    private String lastEntry;

    private boolean initializing;

    private boolean dataChanged;

    /** Whether the form's data was made or read: until then the model has no data entity. */
    private boolean dataMade;

    protected FormDataModel(FormView view, DynamicObjectType type, Consumer<PropertyChangedArgs> changed) {
        this.view = view;
        this.type = type;
        this.changed = changed;
        // Plugins may read the model while they register their listeners, before any data is made.
        this.dataEntity = new DynamicObject(type);
    }

    /** The model of a form: a bill's model for a bill or base data form, else a plain one. */
    public static FormDataModel create(FormView view, DynamicObjectType type, Consumer<PropertyChangedArgs> changed) {
        return FormList.isBill(view.getFormShowParameter().getFormId())
            ? new BillModel(view, type, changed) : new FormDataModel(view, type, changed);
    }

    /**
     * Makes a new object, a bill's id 0 until it is saved; the entries the form list gives "rows"
     * start with that many empty rows, its "mainorg" field holds the user's org, and the form's
     * "defaults" (field to value, "@org" the user's org) fill the new object and rows. A bill an
     * import fills tells its bill plugins first (initImportData).
     */
    public void createNewData() {
        if (this instanceof BillModel && ((BillModel) this).isFromImport()) {
            billPlugins().forEach(p -> p.initImportData(new InitImportDataEventArgs(view)));
        }
        dataEntity = new DynamicObject(type);
        if (this instanceof BillModel) {
            // A new bill's id is 0 until it is saved.
            dataEntity.set("id", 0L);
        }
        currentRows.clear();
        JSONObject form = FormList.form(view.getFormShowParameter().getFormId());
        JSONObject rows = form == null ? null : form.getJSONObject("rows");
        fillDefaults(dataEntity);
        for (String entry : rows == null ? new HashSet<String>() : rows.keySet()) {
            for (int i = 0; i < rows.getIntValue(entry); i++) {
                fillDefaults(dataEntity.getDynamicObjectCollection(entry).addNew());
            }
            currentRows.put(entry, 0);
        }
        // The main org field the form list names ("mainorg") starts as the user's org.
        String mainOrg = form == null ? null : form.getString("mainorg");
        if (mainOrg != null && type.getProperty(mainOrg) instanceof BasedataProp) {
            dataEntity.set(mainOrg, reference(((BasedataProp) type.getProperty(mainOrg)).getBaseEntityId(),
                RequestContext.get().getOrgId()));
        }
        dataChanged = false;
        dataMade = true;
    }

    /** Takes the data given (a pushed bill) as the form's new object. */
    public void createNewData(DynamicObject data) {
        dataEntity = data;
        currentRows.clear();
        dataChanged = false;
        dataMade = true;
    }

    /** Sets the form's default values of the object's own fields, as the host does for new data. */
    private void fillDefaults(DynamicObject obj) {
        JSONObject form = FormList.form(view.getFormShowParameter().getFormId());
        JSONObject defaults = form == null ? null : form.getJSONObject("defaults");
        for (String name : defaults == null ? new HashSet<String>() : defaults.keySet()) {
            DynamicProperty property = obj.getDataEntityType().getProperty(name);
            if (property != null) {
                Object value = defaults.get(name);
                obj.set(name, convert(obj, property, "@org".equals(value) ? RequestContext.get().getOrgId() : value));
            }
        }
    }

    /**
     * Reads the stored object with this primary key; the bill plugins then get afterLoadData, while
     * the object is still being loaded (values they set reach no propertyChanged).
     */
    public void load(Object pk) {
        dataEntity = DataStore.find(type.getName(), pk);
        currentRows.clear();
        dataChanged = false;
        dataMade = true;
        initializing = true;
        try {
            billPlugins().forEach(p -> p.afterLoadData(new EventObject(this)));
        } finally {
            initializing = false;
        }
    }

    /**
     * Makes a new object from the stored one with this primary key: its values and entry rows,
     * without their ids, its bill number and its bill status.
     */
    public void copy(Object pk) {
        // The store reads out a copy already.
        DynamicObject stored = DataStore.find(type.getName(), pk);
        createNewData();
        for (Map.Entry<String, Object> value : stored.values().entrySet()) {
            if (!Arrays.asList("id", "billno", "billstatus").contains(value.getKey())) {
                dataEntity.set(value.getKey(), value.getValue());
            }
        }
        for (String entry : entries().keySet()) {
            if (entries().get(entry) == null) {
                for (DynamicObject row : dataEntity.getDynamicObjectCollection(entry)) {
                    row.set("id", null);
                }
            }
        }
        dataChanged = false;
    }

    /** The form's data, or null before it is made or read (its fields then read empty). */
    @Override
    public DynamicObject getDataEntity() {
        return dataMade ? dataEntity : null;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return getDataEntity();
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) type;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        IDataEntityProperty property = type.getProperty(name);
        String entry = declaringEntry(name);
        if (property == null && entry != null) {
            property = itemType(entry).getProperty(name);
        }
        if (property == null && (dataEntity.containsProperty(name) || holdingEntry(name) != null)) {
            property = new DynamicProperty(name);
        }
        return property;
    }

    /** A field's value; an entry field named without a row reads empty while the entry has none. */
    @Override
    public Object getValue(String name) {
        String entry = declaringEntry(name);
        if (entry != null && type.getProperty(name) == null && getEntryCurrentRowIndex(entry) < 0) {
            return null;
        }
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        DynamicObject owner = owner(name, rowIndex, -1);
        return owner == null ? null : owner.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        setValue(name, value, rowIndex, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex, int parentRowIndex) {
        String rowEntry = rowIndex < 0 ? null : entryOf(name);
        if (rowEntry != null && rowIndex >= entry(rowEntry, parentRowIndex).size()) {
            // A value for a row the entry does not have is dropped, as the host drops it.
            return;
        }
        DynamicObject owner = owner(name, rowIndex, parentRowIndex);
        if (owner == null) {
            return;
        }
        DynamicProperty property = owner.getDataEntityType().getProperty(name);
        if (property == null) {
            property = new DynamicProperty(name);
        }
        Object oldValue = owner.get(name);
        Object newValue = convert(owner, property, value);
        if (Objects.equals(ids(oldValue), ids(newValue))
            || property instanceof TextProp && "".equals(oldValue) && newValue == null) {
            return;
        }
        owner.set(name, newValue);
        dataChanged = true;
        if (!initializing) {
            int row = owner == dataEntity ? -1 : rowOf(owner);
            changed.accept(new PropertyChangedArgs(property,
                new ChangeData[] {new ChangeData(row, owner, oldValue, newValue)}));
            if (owner == dataEntity && RATE_SOURCES.contains(name)) {
                fillRates();
            }
        }
    }

    /** Sets each rate field of the header to the bill's rate, when its rate table holds one. */
    private void fillRates() {
        for (IDataEntityProperty property : type.getProperties()) {
            BigDecimal rate = property instanceof FormList.RateProp ? rate() : null;
            if (rate != null) {
                setValue(property.getName(), rate);
            }
        }
    }

    /** The rate from the bill's currency to its base currency in its rate table on its rate date, or null. */
    private BigDecimal rate() {
        long currency = dataEntity.getLong("currency.id");
        long baseCurrency = dataEntity.getLong("basecurrency.id");
        return currency == 0 || baseCurrency == 0 ? null : BaseDataServiceHelper.getExchangeRate(
            dataEntity.getLong("exratetable.id"), currency, baseCurrency, dataEntity.getDate("exratedate"));
    }

    /** Sets a reference field to the stored row of its entity with this number (none: empty). */
    @Override
    public void setItemValueByNumber(String name, String number, int rowIndex) {
        DynamicObject owner = owner(name, rowIndex, -1);
        IDataEntityProperty property = owner == null ? null : owner.getDataEntityType().getProperty(name);
        DynamicObject row = null;
        if (property instanceof BasedataProp) {
            List<DynamicObject> rows = DataStore.select(((BasedataProp) property).getBaseEntityId(owner),
                new QFilter[] {new QFilter("number", "=", number)});
            row = rows.isEmpty() ? null : rows.get(0);
        }
        setValue(name, row, rowIndex);
    }

    /**
     * The object a field belongs to: the header, or a row of the entry that holds the field (named
     * without a row: the entry declaring it, or one whose rows hold it while the header does not);
     * null for a row the entry does not have.
     */
    private DynamicObject owner(String name, int rowIndex, int parentRowIndex) {
        String entry = rowIndex < 0 ? declaringEntry(name) : entryOf(name);
        if (rowIndex < 0 && entry == null && type.getProperty(name) == null && !dataEntity.containsProperty(name)) {
            entry = holdingEntry(name);
        }
        if (entry == null) {
            return dataEntity;
        }
        int row = rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex;
        DynamicObjectCollection rows = entry(entry, parentRowIndex);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    private int rowOf(DynamicObject row) {
        for (String entry : entries().keySet()) {
            int index = indexOf(entry(entry, -1), row);
            if (index >= 0) {
                return index;
            }
        }
        return -1;
    }

    private static int indexOf(List<DynamicObject> rows, DynamicObject row) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == row) {
                return i;
            }
        }
        return -1;
    }

    private static Object convert(DynamicObject owner, DynamicProperty property, Object value) {
        if (property instanceof BasedataProp) {
            return reference(((BasedataProp) property).getBaseEntityId(owner), value);
        }
        if (property instanceof MulBasedataProp) {
            DynamicObjectCollection rows = new DynamicObjectCollection(
                ((MulBasedataProp) property).getDynamicCollectionItemPropertyType(), null);
            Collection<?> items = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            for (Object item : items == null ? new ArrayList<>() : items) {
                if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty(MulBasedataProp.BASEDATA_ID)) {
                    // A row of such a field stands for the row its reference id names.
                    item = ((DynamicObject) item).get(MulBasedataProp.BASEDATA_ID + "_id");
                }
                rows.addNew().set(MulBasedataProp.BASEDATA_ID,
                    reference(((MulBasedataProp) property).getBaseEntityId(), item));
            }
            return rows;
        }
        if (property instanceof DecimalProp && value == null) {
            // A number set to nothing holds 0; one that may be empty ("amount?") is empty.
            return property.getDefaultValue() == null ? null : BigDecimal.ZERO;
        }
        if (property instanceof DecimalProp && (value instanceof Number || value instanceof String)) {
            // A number field holds a decimal, whatever number or text a person typed.
            String text = value.toString().trim();
            return text.isEmpty() ? convert(owner, property, null) : new BigDecimal(text);
        }
        if (property instanceof BigIntProp && (value instanceof Number || value instanceof String)) {
            // A long (an id) holds a long, whatever number or text it is given.
            String text = value.toString().trim();
            return value instanceof Number ? (Object) ((Number) value).longValue()
                : text.isEmpty() ? property.getDefaultValue() : Long.valueOf(text);
        }
        if (property instanceof TextProp && value instanceof Number) {
            // A text holds text, whatever number (an id, say) it is given.
            return value.toString();
        }
        if (value == null && (property.getDefaultValue() instanceof Boolean || property instanceof BigIntProp)) {
            // A flag set to nothing is off and a long (an id) 0; a text or whole number is cleared.
            return property.getDefaultValue();
        }
        if (property.getDefaultValue() instanceof Boolean && (value instanceof String || value instanceof Number)) {
            // A flag holds true or false, whatever "1", "0", 1 or "true" it is given.
            return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
        }
        if (property instanceof DateTimeProp && value instanceof String) {
            // A date field holds a date, whatever text ("yyyy-MM-dd[ HH:mm[:ss]]") it is given.
            return ((String) value).trim().isEmpty() ? null : DataStore.date((String) value);
        }
        if (property instanceof ComboProp && (value instanceof Number || value instanceof Boolean)) {
            // A combo holds its item's text.
            return value.toString();
        }
        return value;
    }

    private static DynamicObject reference(String entity, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        return DataStore.find(entity, value);
    }

    /** What a value stands for when compared: a reference by its id, rows by their ids. */
    private static Object ids(Object value) {
        if (value instanceof DynamicObject) {
            return DataStore.key(value);
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                ids.add(ids(row.get(MulBasedataProp.BASEDATA_ID)));
            }
            return ids;
        }
        return value;
    }

    /**
     * The entries of the form's entity, each with the entry its rows belong to (null: the header):
     * those the form list declares, then header entries only worked on through the model.
     */
    private Map<String, String> entries() {
        Map<String, String> entries = new LinkedHashMap<>();
        collectEntries(type, null, entries);
        for (String entry : usedEntries) {
            entries.putIfAbsent(entry, null);
        }
        return entries;
    }

    private static void collectEntries(DynamicObjectType owner, String parent, Map<String, String> entries) {
        for (Object property : owner.getProperties()) {
            if (property instanceof EntryProp) {
                EntryProp entry = (EntryProp) property;
                entries.put(entry.getName(), parent);
                collectEntries(entry.getDynamicCollectionItemPropertyType(), entry.getName(), entries);
            }
        }
    }

    private DynamicObjectType itemType(String entryName) {
        DynamicObjectType owner = entries().get(entryName) == null ? type : itemType(entries().get(entryName));
        DynamicProperty property = owner.getProperty(entryName);
        return property instanceof EntryProp ? ((EntryProp) property).getDynamicCollectionItemPropertyType() : null;
    }

    /** The entry whose declared fields include this one, or null. */
    private String declaringEntry(String name) {
        for (String entry : entries().keySet()) {
            if (itemType(entry) != null && itemType(entry).getProperty(name) != null) {
                return entry;
            }
        }
        return null;
    }

    /** An entry whose rows already hold a value for this field, or null. */
    private String holdingEntry(String name) {
        for (String entry : entries().keySet()) {
            for (DynamicObject row : entry(entry, -1)) {
                if (row.containsProperty(name)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * The entry a field named with a row belongs to: the one declaring it; none for a header field;
     * else one whose rows hold it, the only entry, or the entry worked on last.
     */
    private String entryOf(String name) {
        String entry = declaringEntry(name);
        if (entry != null || type.getProperty(name) != null) {
            return entry;
        }
        entry = holdingEntry(name);
        if (entry == null) {
            entry = entries().size() == 1 ? entries().keySet().iterator().next() : lastEntry;
        }
        if (entry == null) {
            throw new IllegalArgumentException("no entry holds " + name);
        }
        return entry;
    }

    /**
     * The rows of an entry, each numbered by its place ("seq", from 1); a sub-entry's rows are
     * those of its parent's row (current by default).
     */
    private DynamicObjectCollection entry(String entryName, int parentRowIndex) {
        usedEntries.add(entryName);
        String parent = entries().get(entryName);
        DynamicObjectCollection rows;
        if (parent == null) {
            rows = dataEntity.getDynamicObjectCollection(entryName);
        } else {
            int parentRow = parentRowIndex < 0 ? getEntryCurrentRowIndex(parent) : parentRowIndex;
            if (parentRow < 0) {
                // A parent entry with no rows has no sub-entry rows.
                return new DynamicObjectCollection(itemType(entryName), null);
            }
            rows = entry(parent, -1).get(parentRow).getDynamicObjectCollection(entryName);
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
        return rows;
    }

    private EntryProp entryProp(String entryName) {
        String parent = entries().get(entryName);
        DynamicProperty property = (parent == null ? type : itemType(parent)).getProperty(entryName);
        return property instanceof EntryProp ? (EntryProp) property
            : new EntryProp(entryName, entry(entryName, -1).getDynamicObjectType());
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryName) {
        return entry(entryName, -1);
    }

    /** The entry's row at this index; null for a row the entry does not have. */
    @Override
    public DynamicObject getEntryRowEntity(String entryName, int rowIndex) {
        DynamicObjectCollection rows = entry(entryName, -1);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryName, int rowIndex, int parentRowIndex) {
        return entry(entryName, parentRowIndex).get(rowIndex);
    }

    @Override
    public int getEntryRowCount(String entryName) {
        return entry(entryName, -1).size();
    }

    /** The row focused last (clamped to the rows there are); the first row when none was focused. */
    @Override
    public int getEntryCurrentRowIndex(String entryName) {
        int size = getEntryRowCount(entryName);
        Integer row = currentRows.get(entryName);
        return row == null ? (size > 0 ? 0 : -1) : Math.min(row, size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryName, int rowIndex) {
        currentRows.put(entryName, rowIndex);
        lastEntry = entryName;
    }

    /** Adds a row at the end of the entry; it becomes the current row. */
    @Override
    public int createNewEntryRow(String entryName) {
        DynamicObjectCollection rows = entry(entryName, -1);
        DynamicObject row = rows.addNew();
        fillDefaults(row);
        int index = rows.size() - 1;
        setEntryCurrentRowIndex(entryName, index);
        afterAddRow(entryName, new RowDataEntity[] {new RowDataEntity(index, row)});
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryName, TableValueSetter valueSetter) {
        DynamicObjectCollection rows = entry(entryName, -1);
        DynamicObjectType itemType = rows.getDynamicObjectType();
        int[] indexes = new int[valueSetter.getCount()];
        RowDataEntity[] added = new RowDataEntity[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = rows.addNew();
            for (int j = 0; j < valueSetter.getFields().size(); j++) {
                String field = valueSetter.getFields().get(j);
                DynamicProperty property = itemType.getProperty(field);
                Object value = valueSetter.getValue(i, j);
                row.set(field, convert(row, property == null ? new DynamicProperty(field) : property, value));
            }
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i], row);
        }
        dataChanged = true;
        lastEntry = entryName;
        afterAddRow(entryName, added);
        return indexes;
    }

    /** Adds count empty rows at the end of the entry; returns their indexes. */
    @Override
    public int[] batchCreateNewEntryRow(String entryName, int count) {
        return appendEntryRow(entryName, getEntryRowCount(entryName) - 1, count);
    }

    /** Inserts count rows after the row given; returns their indexes. */
    @Override
    public int[] appendEntryRow(String entryName, int rowIndex, int count) {
        DynamicObjectCollection rows = entry(entryName, -1);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            indexes[i] = rowIndex + 1 + i;
            rows.add(indexes[i], row);
            added[i] = new RowDataEntity(indexes[i], row);
        }
        lastEntry = entryName;
        afterAddRow(entryName, added);
        return indexes;
    }

    private void afterAddRow(String entryName, RowDataEntity[] rows) {
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entryName), rows);
        billPlugins().forEach(p -> p.afterAddRow(args));
    }

    @Override
    public void deleteEntryRow(String entryName, int rowIndex) {
        deleteEntryRows(entryName, new int[] {rowIndex});
    }

    /** Deletes the rows unless a plugin's beforeDeleteRow cancels it. */
    @Override
    public void deleteEntryRows(String entryName, int[] rowIndexs) {
        EntryProp entryProp = entryProp(entryName);
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp, rowIndexs);
        for (AbstractFormPlugin plugin : view.plugins) {
            plugin.beforeDeleteRow(before);
        }
        if (before.isCancel()) {
            return;
        }
        DynamicObjectCollection rows = entry(entryName, -1);
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            // A row the entry does not have is not there to delete.
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        dataChanged = true;
        lastEntry = entryName;
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entryProp, rowIndexs);
        billPlugins().forEach(p -> p.afterDeleteRow(after));
    }

    @Override
    public void deleteEntryData(String entryName) {
        entry(entryName, -1).clear();
        currentRows.remove(entryName);
        AfterDeleteEntryEventArgs args = new AfterDeleteEntryEventArgs(entryProp(entryName));
        billPlugins().forEach(p -> p.afterDeleteEntry(args));
    }

    /** Moves the rows to the top of the entry, in the order given. */
    @Override
    public void setEntryRowTop(String entryName, int[] rowIndexs) {
        DynamicObjectCollection rows = entry(entryName, -1);
        List<DynamicObject> moved = take(rows, rowIndexs);
        rows.addAll(0, moved);
    }

    /** Moves the rows to the bottom of the entry, in the order given. */
    @Override
    public void setEntryRowBottom(String entryName, int[] rowIndexs) {
        DynamicObjectCollection rows = entry(entryName, -1);
        List<DynamicObject> moved = take(rows, rowIndexs);
        rows.addAll(moved);
    }

    private static List<DynamicObject> take(DynamicObjectCollection rows, int[] rowIndexs) {
        List<DynamicObject> taken = new ArrayList<>();
        for (int index : rowIndexs) {
            taken.add(rows.get(index));
        }
        for (DynamicObject row : taken) {
            rows.remove(indexOf(rows, row));
        }
        return taken;
    }

    private List<AbstractBillPlugIn> billPlugins() {
        return view.pluginsOf(AbstractBillPlugIn.class);
    }

    /** Values set from now until endInit do not reach propertyChanged. */
    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    /** The model is the form's only copy of its data here, so there is no cache to write. */
    @Override
    public void updateCache() {
    }

    /** Nothing here sets context variables on a model. */
    @Override
    public Object getContextVariable(String name) {
        return null;
    }
}
