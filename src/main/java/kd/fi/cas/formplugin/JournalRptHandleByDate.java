package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.fi.cas.param.JournalParam;

/**
 * The opening figures of a journal report queried by date: the balance before the begin date,
 * and the debit and credit of the begin period booked before that date ("periodBeginDebitAmt",
 * "periodBeginCreditAmt"), which the period totals carry.
 */
public class JournalRptHandleByDate extends JournalRptHandleByPeriod {

    public JournalRptHandleByDate(JournalParam param) {
        super(param);
    }

    @Override
    public Map<String, BigDecimal> getBeginPeriodData() {
        Map<String, BigDecimal> data = new HashMap<>();
        // Counts from the first day of the begin period up to, but not on, the begin date.
        BigDecimal[] amounts = journalAmounts(beginOf(param.getBeginPeriod()), param.getBeginDate());
        // This is the balance up to the day before the begin date, not before the begin period.
        data.put("beginBalance", balanceBefore(param.getBeginDate()));
        data.put("periodBeginDebitAmt", amounts[0]);
        data.put("periodBeginCreditAmt", amounts[1]);
        return data;
    }
}
