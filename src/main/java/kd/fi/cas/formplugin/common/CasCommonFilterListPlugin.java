package kd.fi.cas.formplugin.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OrgHelper;

/**
 * The base of the lists filtered by org, account and currency (journals, reconciliation): the
 * filter panel offers only the accounts (of {@link #getAcctEntity()}) and currencies of the
 * chosen orgs. The chosen orgs are kept in the page cache ("selectedOrgIdList", ids as text);
 * after a search the first chosen org, currency and account are kept there too ("org.id",
 * "currency.id", "accountbank.id" / "accountcash.id"), for forms opened from the list.
 */
public abstract class CasCommonFilterListPlugin extends AbstractListPlugin {

    /**
     * Both the org column's field name and the page cache key of the first chosen org.
     */
    protected static final String ORG_FIELD = "org.id";

    /**
     * Page cache key. The value is the JSON list of the chosen org ids, as text.
     */
    private static final String CACHE_SELECTED_ORGS = "selectedOrgIdList";

    /** The orgs chosen in the filter panel, as ids (text). */
    protected List<Object> selectedOrgIdList = new ArrayList<>();

    /** The accounts of the chosen orgs the filter panel offers: id, number, name. */
    protected DynamicObjectCollection acctsShow;

    /** The account entity of the list: "bd_accountbanks" or "cas_accountcash". */
    protected abstract String getAcctEntity();

    /**
     * The orgs must be settled first, because initFilterItems builds the account and currency
     * items from them.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        cacheFirstSelectedOrg(args);
        initFilterItems(args);
    }

    /**
     * Takes the orgs chosen before (page cache), else the org column's start values, else the login
     * org when the column offers it, else the column's first org.
     */
    protected void cacheFirstSelectedOrg(FilterContainerInitArgs args) {
        // A cached list wins, so reopening the filter keeps the orgs of the last search.
        List<Object> cached = getCachedOrgList();
        if (cached != null) {
            selectedOrgIdList = new ArrayList<>(cached);
            return;
        }
        for (FilterColumn column : args.getCommonFilterColumns()) {
            if (!ORG_FIELD.equals(column.getFieldName())) {
                continue;
            }
            selectedOrgIdList = new ArrayList<>();
            for (Object value : column.startValues()) {
                // Ids are kept as text so they compare equal to combo item values and to the
                // cached list.
                selectedOrgIdList.add(value.toString());
            }
            // The fallback runs only when the column has no start values.
            if (selectedOrgIdList.isEmpty() && column instanceof CommonFilterColumn) {
                List<ComboItem> items = ((CommonFilterColumn) column).getComboItems();
                String loginOrg = String.valueOf(RequestContext.get().getOrgId());
                // The login org wins when offered, otherwise the first item. Example: items [100,
                // 200] with login org 200 gives 200; with login org 300 it gives 100.
                String firstOrg = items.isEmpty() ? null : items.get(0).getValue();
                for (ComboItem item : items) {
                    if (loginOrg.equals(item.getValue())) {
                        firstOrg = loginOrg;
                    }
                }
                if (firstOrg != null) {
                    selectedOrgIdList.add(firstOrg);
                    // At init, only this fallback path writes "org.id".
                    getPageCache().put(ORG_FIELD, firstOrg);
                }
            }
            // An empty list is cached too.
            cacheSelectedOrgIdList(selectedOrgIdList);
            // Only the first org column counts.
            break;
        }
    }

    /** Offers, in the account and currency columns, the accounts and currencies of the chosen orgs. */
    protected void initFilterItems(FilterContainerInitArgs args) {
        // No org chosen: the accounts of every offered org are shown. The list is filled here but
        // not cached.
        if (selectedOrgIdList.isEmpty()) {
            selectedOrgIdList.addAll(getAllOrgIdList(args));
        }
        acctsShow = getAcctsShowByOrg(selectedOrgIdList);
        for (FilterColumn column : args.getCommonFilterColumns()) {
            if (!(column instanceof CommonFilterColumn)) {
                continue;
            }
            CommonFilterColumn commonColumn = (CommonFilterColumn) column;
            String fieldName = commonColumn.getFieldName();
            // Bank and cash account columns both get their items from acctsShow.
            if (isBankAccountFilterColumn(fieldName) || fieldName.startsWith("accountcash.")) {
                commonColumn.setComboItems(getAcctItems());
                // Clears the default so no account or currency is preselected.
                commonColumn.setDefValue("");
            } else if (fieldName.startsWith("currency.")) {
                commonColumn.setComboItems(getCurrencyItems());
                commonColumn.setDefValue("");
            }
        }
    }

    /** Keeps the search's orgs, and its first org, currency and account, in the page cache. */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> values = getFilterValues(args);
        // Only a search that names orgs changes the chosen orgs and acctsShow. The column items
        // are not rebuilt here.
        if (values.containsKey(ORG_FIELD)) {
            selectedOrgIdList = new ArrayList<>();
            for (Object value : values.get(ORG_FIELD)) {
                selectedOrgIdList.add(value.toString());
            }
            cacheSelectedOrgIdList(selectedOrgIdList);
            acctsShow = getAcctsShowByOrg(selectedOrgIdList);
        }
        // Every key is rewritten on each search, and a field left empty becomes null. Only the
        // first value is kept. Example: orgs [100, 200] give "org.id" = "100".
        for (String field : new String[] {ORG_FIELD, "currency.id", "accountbank.id", "accountcash.id"}) {
            List<Object> fieldValues = values.get(field);
            getPageCache().put(field, CasHelper.isEmpty(fieldValues) ? null : String.valueOf(fieldValues.get(0)));
        }
    }

    /** The values of the search's fields by field name; an empty value is left out. */
    protected Map<String, List<Object>> getFilterValues(FilterContainerSearchClickArgs args) {
        Map<String, List<Object>> values = new LinkedHashMap<>();
        // Each "customfilter" condition holds a "FieldName" list and a "Value" list.
        List<Map<String, List<Object>>> conditions = args.getSearchClickEvent().getFilterValues().get("customfilter");
        if (conditions == null) {
            return values;
        }
        for (Map<String, List<Object>> condition : conditions) {
            List<Object> fieldNames = condition.get("FieldName");
            List<Object> fieldValues = new ArrayList<>();
            for (Object value : condition.get("Value") == null ? new ArrayList<>() : condition.get("Value")) {
                // Null and empty-text values are dropped. A condition left with no values is
                // skipped entirely.
                if (value != null && !value.toString().isEmpty()) {
                    fieldValues.add(value);
                }
            }
            if (fieldNames != null && !fieldNames.isEmpty() && !fieldValues.isEmpty()) {
                // A later condition on the same field replaces an earlier one.
                values.put(String.valueOf(fieldNames.get(0)), fieldValues);
            }
        }
        return values;
    }

    /** The orgs chosen before on this page, or null when none were kept. */
    protected List<Object> getCachedOrgList() {
        String cached = getPageCache().get(CACHE_SELECTED_ORGS);
        // Null or empty text means nothing cached, so the caller falls back to the org column.
        if (CasHelper.isEmpty(cached)) {
            return null;
        }
        @SuppressWarnings("unchecked")
        List<Object> orgIds = SerializationUtils.fromJsonString(cached, List.class);
        return orgIds;
    }

    protected void cacheSelectedOrgIdList(List<Object> orgIds) {
        getPageCache().put(CACHE_SELECTED_ORGS, SerializationUtils.toJsonString(orgIds));
    }

    /** Every org the org column offers; with no offer, the fund orgs the user may work in. */
    protected List<Object> getAllOrgIdList(FilterContainerInitArgs args) {
        List<Object> orgIds = new ArrayList<>();
        for (FilterColumn column : args.getCommonFilterColumns()) {
            if (ORG_FIELD.equals(column.getFieldName()) && column instanceof CommonFilterColumn) {
                for (ComboItem item : ((CommonFilterColumn) column).getComboItems()) {
                    orgIds.add(item.getValue());
                }
            }
        }
        if (orgIds.isEmpty()) {
            // With no org offered, the user's authorized orgs are checked against the list's bill
            // form.
            String entity = ((ListShowParameter) getView().getFormShowParameter()).getBillFormId();
            // Converted to text like the combo values.
            for (Long orgId : OrgHelper.getAuthorizedBankOrgId(Long.parseLong(RequestContext.get().getUserId()),
                entity, "47150e89000000ac")) {
                orgIds.add(String.valueOf(orgId));
            }
        }
        return orgIds;
    }

    /** The accounts these orgs use that are not closed: id, number (the bank account number), name. */
    protected DynamicObjectCollection getAcctsShowByOrg(List<Object> orgIds) {
        List<Long> ids = new ArrayList<>(orgIds.size());
        for (Object orgId : orgIds) {
            // Every id must parse as a long, or NumberFormatException is thrown.
            ids.add(Long.valueOf(orgId.toString()));
        }
        if ("bd_accountbanks".equals(getAcctEntity())) {
            // Bank accounts are shown under the alias "number", which is their bank account
            // number, and sorted by it.
            return QueryServiceHelper.query(getAcctEntity(), "id,bankaccountnumber number,name",
                new QFilter[] {AccountBankHelper.getAccountBankFilterByOrg(ids), AccountBankHelper.getUsableFilter()},
                "bankaccountnumber");
        }
        return QueryServiceHelper.query(getAcctEntity(), "id,number,name",
            new QFilter[] {new QFilter("org", "in", ids), AccountCashHelper.getUsableFilter()}, "number");
    }

    /** The offered accounts as filter items: the number and name shown, the id as value. */
    protected List<ComboItem> getAcctItems() {
        List<ComboItem> items = new ArrayList<>();
        if (acctsShow != null) {
            for (DynamicObject acct : acctsShow) {
                // Shown as "number name", for example "6222 Main"; the value is the id as text.
                items.add(new ComboItem(new LocaleString(acct.getString("number") + " " + acct.getString("name")),
                    acct.getString("id")));
            }
        }
        return items;
    }

    /** The currencies the offered accounts hold, as filter items. */
    protected List<ComboItem> getCurrencyItems() {
        List<ComboItem> items = new ArrayList<>();
        // No accounts means no currencies, and no query with an empty "in" list.
        if (acctsShow == null || acctsShow.isEmpty()) {
            return items;
        }
        List<Long> acctIds = OrgHelper.getIdList(acctsShow);
        for (DynamicObject currency : QueryServiceHelper.query("bd_currency", "id,name", new QFilter[] {
            new QFilter("id", "in", AccountBankHelper.getCurrencyPks(getAcctEntity(), acctIds))}, "number")) {
            items.add(new ComboItem(new LocaleString(currency.getString("name")), currency.getString("id")));
        }
        return items;
    }

    /** Whether the filter column is one on the bank account. */
    protected boolean isBankAccountFilterColumn(String fieldName) {
        // A null field name gives false.
        return fieldName != null && fieldName.startsWith("accountbank.");
    }
}
