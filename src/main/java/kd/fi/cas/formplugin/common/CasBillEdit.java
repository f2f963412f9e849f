package kd.fi.cas.formplugin.common;

import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.CasHelper;

/**
 * The base of the payment, receipt and statement bill edit plugins: bills made from a source
 * bill (BOTP), the settlement-type pickers limited by the bill's bank account, and the
 * empty-row flag that a confirmed submit passes on.
 */
public abstract class CasBillEdit extends BillEditPlugin {

    /**
     * Page cache key for the confirmed-empty-row flag. The value is the text "true" or "false".
     */
    private static final String IGNORE_EMPTY_ROW = "IgnoreEmptyRow";

    /** Whether the bill was made from a source bill: it names a source bill type. */
    protected boolean isBotpCreate() {
        return !CasHelper.isEmpty(getString("sourcebilltype"));
    }

    /** Whether the bill was just made from a source bill and is not stored yet. */
    protected boolean isBotpNew() {
        // Reads the status from the form's show parameter, that is, the status the form was opened
        // with.
        return isBotpCreate() && getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW;
    }

    /** The bank account field whose settlement types limit the settlement-type picker; null: none. */
    protected String getControlBankAcctForSettleType() {
        return null;
    }

    /**
     * Limits the "settletype" picker to the settlement types of the chosen bank account (see
     * {@link #getControlBankAcctForSettleType()}); with no account chosen every type is offered.
     */
    protected void setSettlementTypeFilter() {
        addSettleTypeFilter(false);
    }

    /**
     * Limits the "settletype" picker to virtual settlement types: those of the chosen bank account,
     * or, with no account chosen, every virtual type.
     */
    protected void setVirtualSettlementTypeFilter() {
        addSettleTypeFilter(true);
    }

    /** The picker listener of both filters above; virtualOnly adds the virtual-type condition. */
    private void addSettleTypeFilter(boolean virtualOnly) {
        BasedataEdit settleType = getControl("settletype");
        // The filter is built each time the picker opens, so it follows the account chosen at that
        // moment.
        settleType.addBeforeF7SelectListener(event -> {
            String accountField = getControlBankAcctForSettleType();
            // With no controlling account field the picker is never limited, not even to virtual
            // types.
            if (CasHelper.isEmpty(accountField)) {
                return;
            }
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            QFilter virtual = virtualOnly ? new QFilter("settlementtype", "=", SettleMentTypeEnum.VIRTUAL.getValue()) : null;
            DynamicObject account = getDynamicObject(accountField);
            if (account == null) {
                // No account chosen: only the virtual condition applies. When virtualOnly is false
                // this sets a null filter.
                showParameter.getListFilterParameter().setFilter(virtual);
                return;
            }
            Set<Long> ids = settleTypeIds(account);
            // An account with no settlement types leaves the picker's filter untouched, so the
            // virtual condition is not applied either.
            if (!ids.isEmpty()) {
                QFilter filter = new QFilter("id", "in", ids);
                showParameter.getListFilterParameter().setFilter(virtual == null ? filter : filter.and(virtual));
            }
        });
    }

    /** The ids of the settlement types a bank account allows (its "settlementtype" multi-reference). */
    private static Set<Long> settleTypeIds(DynamicObject account) {
        Set<Long> ids = new HashSet<>();
        DynamicObjectCollection types = account.getDynamicObjectCollection("settlementtype");
        if (types != null) {
            for (DynamicObject type : types) {
                // Each row of the multi-reference holds the settlement type under "fbasedataid".
                ids.add(type.getDynamicObject("fbasedataid").getLong("id"));
            }
        }
        return ids;
    }

    /** Whether the current submit goes on with empty entry rows (the person confirmed it). */
    protected boolean ignoreEmptyRow() {
        // With no cached value, parseBoolean(null) gives false.
        return Boolean.parseBoolean(getPageCache().get(IGNORE_EMPTY_ROW));
    }

    /**
     * Stored as text in the page cache, so ignoreEmptyRow reads it back on a later request of the
     * same page.
     */
    protected void setIgnoreEmptyRow(boolean ignore) {
        getPageCache().put(IGNORE_EMPTY_ROW, String.valueOf(ignore));
    }

    /** The options of an operation started from the bill: they carry the empty-row flag. */
    protected OperateOption getOperteOption(String operateKey) {
        OperateOption option = OperateOption.create();
        // Passed on as "true" or "false" under the lower-case variable name "ignoreemptyrow".
        option.setVariableValue("ignoreemptyrow", String.valueOf(ignoreEmptyRow()));
        return option;
    }
}
