package kd.fi.cas.formplugin.journal.manual;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.fi.cas.helper.AccountCashHelper;

/**
 * The manual cash journal (cas_manualcashjournal): its rows are saved as cas_cashjournal records
 * of one cash account of the org.
 */
public class ManualCashJournalEditPlugin extends ManualJournalEditPlugin {

    @Override
    protected String getBillType() {
        return "cas_manualcashjournal";
    }

    @Override
    protected QFilter[] getAcctFilter(boolean isContainClosed, List<Long> orgIds) {
        // Cash accounts are selected by org only.
        QFilter filter = new QFilter("org", "in", orgIds);
        // Closed accounts are kept only when isContainClosed is true; otherwise just usable
        // accounts.
        return new QFilter[] {isContainClosed ? filter : filter.and(AccountCashHelper.getUsableFilter())};
    }
}
