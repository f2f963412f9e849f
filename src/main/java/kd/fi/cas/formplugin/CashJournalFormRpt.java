package kd.fi.cas.formplugin;

import java.util.List;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.helper.AccountCashHelper;

/**
 * The cash journal report form (cas_cashjournalformrpt): the journal report filter over the cash
 * accounts of the chosen orgs, which opens cas_cashjournal and the manual cash journal.
 */
public class CashJournalFormRpt extends BankJournalBaseFormRpt {

    public CashJournalFormRpt() {
        this.rptEntity = "cas_cashjournalformrpt";
        this.acctEntity = "cas_accountcash";
        this.acctControlName = "accountcash";
        this.journalEntity = "cas_cashjournal";
    }

    @Override
    protected String getOrgControlName(String queryOrgType) {
        // Cash accounts are always found by using org, whatever the org type chosen.
        return "org";
    }

    @Override
    protected QFilter[] getAcctFilter(List<Long> orgIdList) {
        QFilter filter = new QFilter("org", "in", orgIdList);
        // Unless closed accounts are included, only accounts passing the helper's usable filter
        // are listed.
        return new QFilter[] {containsClosed() ? filter : filter.and(AccountCashHelper.getUsableFilter())};
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("addnew".equals(args.getOperateKey())) {
            // After addnew, the manual cash journal form opens for a row entered by hand.
            openManualJournalNewViewBy("cas_manualcashjournal");
        }
    }
}
