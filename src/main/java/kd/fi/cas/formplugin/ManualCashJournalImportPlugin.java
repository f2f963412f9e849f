package kd.fi.cas.formplugin;

/**
 * The import of manual cash journals (cas_manualcashjournal): each row is checked and saved as a
 * cas_cashjournal of the cash account it names by number.
 */
public class ManualCashJournalImportPlugin extends ManualJournalImportPlugin {

    public ManualCashJournalImportPlugin() {
        // Imported rows resolve their account on this cash account field.
        this.accountName = "accountcash";
    }
}
