package kd.fi.cas.prop;

/**
 * 银行日记账下载 (the bank journal download dialog)
 */
public class BankJournalDownload {

    /** How long the download result message stays, in milliseconds. */
    public static final int SHOW_MESSAGE_TIME = 5000;

    /**
     * No instances; the class only holds constants.
     */
    private BankJournalDownload() {
    }
}
