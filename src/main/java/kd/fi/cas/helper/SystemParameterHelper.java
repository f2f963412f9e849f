package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 出纳系统参数
 *
 * Reads an org's application parameters (cash management "cas", draft management "cdm", account
 * management "am") and converts them to the type the caller needs.
 */
public class SystemParameterHelper {

    /** Parameter view type of org-level parameters. */
    private static final String VIEW_TYPE = "08";

    /** Cash parameter: the most a confirmed payment may be fine-tuned, as a percentage. */
    private static final String KEY_TUNING_RATE = "cs1047";

    /**
     * Cash parameter: how the org keeps its journals. Its values are the JOURNAL_* codes below;
     * with no value journals are booked from bills.
     */
    private static final String KEY_JOURNAL_MODE = "journalmode";

    /** Journals are booked from the cash bills. */
    private static final String JOURNAL_BILL = "bill";

    /** Journals are booked from vouchers. */
    private static final String JOURNAL_VOUCHER = "voucher";

    /** Journals are entered by hand. */
    private static final String JOURNAL_MANUAL = "manual";

    /** Journals are booked from vouchers and may also be entered by hand. */
    private static final String JOURNAL_VOUCHER_MIX = "vouchermix";

    /** Journals are booked from bank trade details and may also be entered by hand. */
    private static final String JOURNAL_TRADE_MIX = "trademix";

    /**
     * Reads a cash parameter. It is true only for the values that toBoolean accepts.
     */
    public static boolean getParameterBoolean(long orgId, String key) {
        return toBoolean(getParameter("cas", orgId, key));
    }

    public static boolean getCdmParameterBoolean(long orgId, String key) {
        return toBoolean(getParameter("cdm", orgId, key));
    }

    /** A number parameter; 0 when it is not set. */
    public static int getParameterInteger(long orgId, String key) {
        Object value = getParameter("cas", orgId, key);
        // A stored number is truncated to an int. Text is trimmed and parsed, so text that is not
        // an integer, such as "2.5", throws NumberFormatException.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return CasHelper.isEmpty(value) ? 0 : Integer.parseInt(value.toString().trim());
    }

    /**
     * Gives null when the value is not set, unlike the fcs helper, which gives empty text.
     */
    public static String getParameterString(Long orgId, String key) {
        Object value = getParameter("cas", orgId, key);
        return value == null ? null : value.toString();
    }

    /**
     * The options chosen in a multi-select parameter, stored as a list or as comma-separated text
     * such as ",1,3,".
     */
    public static Set<String> getParameterComboxs(long orgId, String key) {
        Object value = getParameter("cas", orgId, key);
        Set<String> options = new LinkedHashSet<>();
        // Options stored as a list are kept as their string forms.
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                options.add(String.valueOf(item));
            }
        } else if (value != null) {
            // ",1,3," gives {"1", "3"}. Blank items are dropped, duplicates collapse and the
            // first-seen order is kept.
            for (String item : value.toString().split(",")) {
                if (!item.trim().isEmpty()) {
                    options.add(item.trim());
                }
            }
        }
        return options;
    }

    /** The fine-tuning limit in percent; zero, when not set, allows no fine-tuning. */
    public static BigDecimal getTuningRate(long orgId) {
        Object value = getParameter("cas", orgId, KEY_TUNING_RATE);
        // "5" gives 5, meaning fine-tuning of up to 5 percent. Text that is not a number throws
        // NumberFormatException.
        return CasHelper.isEmpty(value) ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
    }

    /** Whether internal accounts may be used, by the account management parameter. */
    public static boolean isShowInternalAccount(long orgId) {
        return toBoolean(getParameter("am", orgId, "isshowinternalaccount"));
    }

    public static boolean isBillBookJournal(long orgId) {
        return JOURNAL_BILL.equals(getJournalMode(orgId));
    }

    public static boolean isVoucherBookJournal(long orgId) {
        return JOURNAL_VOUCHER.equals(getJournalMode(orgId));
    }

    public static boolean isManualJournal(long orgId) {
        return JOURNAL_MANUAL.equals(getJournalMode(orgId));
    }

    public static boolean isVoucherMixBookJournal(long orgId) {
        return JOURNAL_VOUCHER_MIX.equals(getJournalMode(orgId));
    }

    public static boolean isTradeMixHandJournal(long orgId) {
        return JOURNAL_TRADE_MIX.equals(getJournalMode(orgId));
    }

    private static String getJournalMode(long orgId) {
        Object value = getParameter("cas", orgId, KEY_JOURNAL_MODE);
        // An unset mode counts as bill mode, so isBillBookJournal is true and every other is*
        // check is false.
        return CasHelper.isEmpty(value) ? JOURNAL_BILL : value.toString();
    }

    private static Object getParameter(String appNumber, long orgId, String key) {
        return SystemParamServiceHelper.getAppParameter(AppMetadataCache.getAppInfo(appNumber).getId(), VIEW_TYPE,
            orgId, key);
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Only Boolean true, "1" or "true" in any case are true. "0", "yes", empty text and null
        // are false.
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }
}
