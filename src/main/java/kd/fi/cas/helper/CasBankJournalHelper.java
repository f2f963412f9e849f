package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 日记账公共方法 (journal rows, cas_bankjournal or cas_cashjournal). A journal's amount sits on
 * its debit or its credit side ({@code debitamount} / {@code creditamount}, with
 * {@code localamount} in the base currency); its {@code entry} rows split it by fund-flow item
 * ({@code e_amount}, {@code e_localamount}).
 */
public class CasBankJournalHelper {

    private static final Log LOGGER = LogFactory.getLog(CasBankJournalHelper.class);

    /**
     * Makes each journal's amounts the sum of its entry rows, on the side that holds its amount
     * (credit when only the credit side is set, else debit), and saves the journals that changed.
     * Journals without entry rows keep their amounts.
     */
    public static void updateBillValue(DynamicObject[] journals) {
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject journal : journals) {
            DynamicObjectCollection rows = journal.getDynamicObjectCollection("entry");
            // Such journals are skipped and so keep their amounts.
            if (rows == null || rows.isEmpty()) {
                continue;
            }
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal localAmount = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                amount = amount.add(row.getBigDecimal("e_amount"));
                localAmount = localAmount.add(row.getBigDecimal("e_localamount"));
            }
            // The side is credit only when debit is zero and credit is not. With both zero, the
            // sum goes to debit.
            boolean credit = journal.getBigDecimal("debitamount").signum() == 0
                && journal.getBigDecimal("creditamount").signum() != 0;
            String side = credit ? "creditamount" : "debitamount";
            // compareTo ignores scale, so 100 and 100.00 are equal and do not count as a change.
            // For example, rows of 40 and 60 on a journal with credit 90 set credit to 100.
            if (amount.compareTo(journal.getBigDecimal(side)) != 0
                || localAmount.compareTo(journal.getBigDecimal("localamount")) != 0) {
                journal.set(side, amount);
                journal.set("localamount", localAmount);
                changed.add(journal);
            }
        }
        if (!changed.isEmpty()) {
            // All changed journals are saved in one call.
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Balances of accounts are worked out from the journal rows when they are asked for (reports
     * and the balance services read the rows), so a new or changed journal only needs noting.
     */
    public static void updateBalance(DynamicObject[] journals) {
        LOGGER.info("journal balances follow " + journals.length + " journals of " + accountKeys(journals));
    }

    /** As {@link #updateBalance}: the deleted journals simply no longer count. */
    public static void deleteBalance(DynamicObject[] journals) {
        LOGGER.info("journal balances drop " + journals.length + " journals of " + accountKeys(journals));
    }

    private static Set<String> accountKeys(DynamicObject[] journals) {
        // The set holds each account/currency pair once, in the order first seen.
        Set<String> keys = new LinkedHashSet<>();
        for (DynamicObject journal : journals) {
            keys.add(journal.getLong("accountbank") + "/" + journal.getLong("currency"));
        }
        return keys;
    }
}
