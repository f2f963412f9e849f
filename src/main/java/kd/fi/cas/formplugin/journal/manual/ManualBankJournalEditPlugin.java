package kd.fi.cas.formplugin.journal.manual;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.helper.AccountBankHelper;

/**
 * The manual bank journal (cas_manualbankjournal): its rows are saved as cas_bankjournal records
 * of one bank account, picked among the real accounts the org uses.
 */
public class ManualBankJournalEditPlugin extends ManualJournalEditPlugin {

    @Override
    protected String getBillType() {
        return "cas_manualbankjournal";
    }

    @Override
    protected QFilter[] getAcctFilter(boolean isContainClosed, List<Long> orgIds) {
        // Only accounts the orgs use, and never virtual ones.
        QFilter filter = AccountBankHelper.getAccountBankFilterByOrg(orgIds).and(VisibleVirtualAcctHelper.notVirtualAcctQf());
        // Closed accounts are kept only when isContainClosed is true; otherwise just usable
        // accounts.
        return new QFilter[] {isContainClosed ? filter : filter.and(AccountBankHelper.getUsableFilter())};
    }
}
