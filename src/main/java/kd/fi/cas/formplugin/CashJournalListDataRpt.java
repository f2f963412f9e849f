package kd.fi.cas.formplugin;

/**
 * The grid of the cash journal report: the rows of cas_cashjournal for each cash account node,
 * laid out as the bank journal's.
 */
public class CashJournalListDataRpt extends BankJournalListDataRpt {

    public CashJournalListDataRpt() {
        // The bank constructor runs first; these three values replace the ones it set.
        this.acctPropertyName = "accountcash";
        this.journalEntity = "cas_cashjournal";
        this.type = "cash";
    }
}
