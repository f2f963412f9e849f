package kd.fi.cas.formplugin.workbench;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.Control;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.enums.ReceredtypeEnum;
import kd.fi.cas.enums.TabRecordStatusEnum;
import kd.fi.cas.formplugin.common.CasCommonFilterListPlugin;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.DateUtils;

/**
 * The base of the workbenches (payment, receipt, passive payment): a filter panel of orgs, bank
 * accounts and a business date range, cards of figures for the choice ({@link #viewCard()}) and,
 * where the form has one, the list "billlistap" of the bank details to post, limited to the
 * choice, to the direction the posting form handles ({@link #entryFormId()}) and to the posted or
 * not-posted tab ("recordbotn").
 */
public abstract class WorkbenchList extends CasCommonFilterListPlugin {

    private static final String LIST = "billlistap";

    private static final String ACCOUNT_FIELD = "accountbank.id";

    private static final String DATE_FIELD = "bizdate";

    /**
     * The page cache holds only text, so accounts are kept as JSON and dates in DATE_PATTERN;
     * writers and readers must use the same keys and pattern.
     */
    private static final String CACHE_ACCOUNTS = "workbench_accounts";

    private static final String CACHE_BEGIN_DATE = "workbench_begindate";

    private static final String CACHE_END_DATE = "workbench_enddate";

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    @Override
    protected String getAcctEntity() {
        return "bd_accountbanks";
    }

    /** The form that posts this workbench's details: "cas_intelrec" (receipts, credit details). */
    public String entryFormId() {
        // Returning "cas_intelpay" makes the list count debit amounts instead of credit amounts.
        return "cas_intelrec";
    }

    /** Fills the cards for the orgs, accounts and dates chosen. */
    protected abstract void viewCard();

    /** Reads the details list again (when the form has one) and fills the cards. */
    protected void refresh() {
        Control list = getControl(LIST);
        // Forms without the details list return something else or null, which fails instanceof, so
        // only the cards are filled.
        if (list instanceof BillList) {
            ((BillList) list).refresh();
        }
        viewCard();
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        for (FilterColumn column : args.getCommonFilterColumns()) {
            if (DATE_FIELD.equals(column.getFieldName())) {
                // The panel's starting dates are cached here so that cards filled before the first
                // search use the default range.
                cacheDates(column.startValues());
            }
        }
    }

    /** Keeps the chosen accounts and dates, then fills the cards again. */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> values = getFilterValues(args);
        List<Object> accounts = values.get(ACCOUNT_FIELD);
        // Clearing the accounts makes getSelectedAccountPks fall back to the accounts of the
        // chosen orgs.
        getPageCache().put(CACHE_ACCOUNTS, accounts == null ? null : SerializationUtils.toJsonString(accounts));
        cacheDates(values.get(DATE_FIELD));
        // This runs after caching, because viewCard reads the choice back through the getSelected
        // methods.
        viewCard();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The panel's orgs and dates limit the details as the chosen accounts and date range below.
        e.getQFilters().removeIf(filter -> ORG_FIELD.equals(filter.getProperty()) || DATE_FIELD.equals(filter.getProperty()));
        List<Long> accounts = getSelectedAccountPks();
        // When no account is found at all, null adds no account condition, so the list is not
        // limited by account.
        if (accounts != null) {
            e.getQFilters().add(new QFilter("accountbank", "in", accounts));
        }
        if (getSelectedBeginDate() != null) {
            e.getQFilters().add(new QFilter(DATE_FIELD, ">=", getSelectedBeginDate()));
        }
        if (getSelectedEndDate() != null) {
            e.getQFilters().add(new QFilter(DATE_FIELD, "<=", getSelectedEndDate()));
        }
        e.getQFilters().add(new QFilter("cas_intelpay".equals(entryFormId()) ? "debitamount" : "creditamount", ">", 0));
        Object tab = getModel().getValue("recordbotn");
        // A tab value that is neither posted nor not posted adds no receredtype condition, so both
        // kinds are shown.
        if (TabRecordStatusEnum.NORECORD.getValue().equals(tab)) {
            e.getQFilters().add(new QFilter("receredtype", "=", ReceredtypeEnum.Pending.getValue()));
        } else if (TabRecordStatusEnum.ALRECORD.getValue().equals(tab)) {
            e.getQFilters().add(new QFilter("receredtype", "!=", ReceredtypeEnum.Pending.getValue()));
        }
    }

    /** The chosen orgs. */
    protected List<Long> getSelectedOrgPks() {
        // The cached org list is used only when nothing is selected. Ids are parsed from their
        // text, so numbers and numeric strings both work; any other text throws
        // NumberFormatException.
        List<Object> orgIds = selectedOrgIdList.isEmpty() && getCachedOrgList() != null ? getCachedOrgList()
            : selectedOrgIdList;
        List<Long> pks = new ArrayList<>(orgIds.size());
        for (Object orgId : orgIds) {
            pks.add(Long.valueOf(orgId.toString()));
        }
        return pks;
    }

    /** The chosen accounts, else every account the chosen orgs use; null when there is none. */
    protected List<Long> getSelectedAccountPks() {
        List<Long> pks = new ArrayList<>();
        String cached = getPageCache().get(CACHE_ACCOUNTS);
        // Cached accounts win over the orgs' accounts; the orgs are asked only when no accounts
        // are cached.
        if (!CasHelper.isEmpty(cached)) {
            // JSON gives the numbers back as generic objects, so each one is read through its
            // text.
            for (Object id : SerializationUtils.fromJsonString(cached, List.class)) {
                pks.add(Long.valueOf(id.toString()));
            }
        } else {
            List<Object> orgIds = new ArrayList<>();
            for (Long orgPk : getSelectedOrgPks()) {
                orgIds.add(orgPk);
            }
            for (DynamicObject acct : getAcctsShowByOrg(orgIds)) {
                pks.add(acct.getLong("id"));
            }
        }
        // An empty result becomes null, which callers take as no account condition.
        return pks.isEmpty() ? null : pks;
    }

    /** The first day of the chosen business dates, or null. */
    protected Date getSelectedBeginDate() {
        return DateUtils.stringToDate(getPageCache().get(CACHE_BEGIN_DATE), DATE_PATTERN);
    }

    /** The last day of the chosen business dates (to its end), or null. */
    protected Date getSelectedEndDate() {
        return DateUtils.stringToDate(getPageCache().get(CACHE_END_DATE), DATE_PATTERN);
    }

    /** Keeps a date range given as its first and last values (dates or "yyyy-MM-dd" texts). */
    private void cacheDates(List<Object> values) {
        // A null or empty range clears both dates, so a removed range stops limiting the list and
        // cards.
        if (CasHelper.isEmpty(values)) {
            getPageCache().put(CACHE_BEGIN_DATE, null);
            getPageCache().put(CACHE_END_DATE, null);
            return;
        }
        Date begin = toDate(values.get(0));
        // The first and last values are taken, so a single value gives the same day as begin and
        // end.
        Date end = toDate(values.get(values.size() - 1));
        getPageCache().put(CACHE_BEGIN_DATE, begin == null ? null
            : DateUtils.formatString(DateUtils.getDataFormat(begin, true), DATE_PATTERN));
        getPageCache().put(CACHE_END_DATE, end == null ? null
            : DateUtils.formatString(DateUtils.getDataFormat(end, false), DATE_PATTERN));
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        // Null or blank gives no date.
        String text = value == null ? null : value.toString().trim();
        if (CasHelper.isEmpty(text)) {
            return null;
        }
        // A date-time text keeps only its first 10 characters, the "yyyy-MM-dd" part, so the time
        // of day is dropped.
        return DateUtils.stringToDate(text.length() > 10 ? text.substring(0, 10) : text, "yyyy-MM-dd");
    }

    /** Runs a save in a new transaction of its own, which is rolled back when the save fails. */
    protected static void saveInNewTransaction(Runnable save) {
        // try-with-resources closes the handle after the save. Marking rollback first makes that
        // close undo only this new transaction, not the caller's.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                save.run();
            } catch (Throwable ex) {
                tx.markRollback();
                // Rethrowing a caught Throwable compiles because Runnable.run throws only
                // unchecked exceptions; the original exception reaches the caller unchanged.
                throw ex;
            }
        }
    }
}
