package kd.fi.cas.formplugin.workbench;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ReceredtypeEnum;

/**
 * The figures of the receipt workbench for the chosen bank accounts and business dates: the bank
 * credit details (all, posted, to post) and the receipt bills made from bank details that are not
 * received yet.
 */
public class RecWorkbenchDataCenter {

    private static final String TRANSDETAIL = "bei_transdetail_cas";

    private final List<Long> accountPks;

    private final Date beginDate;

    private final Date endDate;

    public RecWorkbenchDataCenter(List<Long> accountPks, Date beginDate, Date endDate) {
        this.accountPks = accountPks;
        this.beginDate = beginDate;
        this.endDate = endDate;
    }

    /** 已入账: credit details posted. */
    public BillSummaryInfo getRecedTransdetailInfo() {
        // Posted means any receredtype other than Pending, so every non-pending state counts as
        // posted, and this card and the to-post card split the all card.
        return transdetails(new QFilter("receredtype", "!=", ReceredtypeEnum.Pending.getValue()));
    }

    /** 待入账: credit details to post. */
    public BillSummaryInfo getUnrecedTransdetailInfo() {
        return transdetails(new QFilter("receredtype", "=", ReceredtypeEnum.Pending.getValue()));
    }

    /** 全部: every credit detail. */
    public BillSummaryInfo getAllTransdetailInfo() {
        // No state filter: only accounts, dates, credit amount and the flag apply.
        return transdetails(null);
    }

    /** 在途收款单: receipt bills from bank details, saved, submitted, audited or being received. */
    public BillSummaryInfo getRecBillInfo() {
        List<QFilter> filters = range();
        // PAY is left out, so only bills not received yet (saved, submitted, audited, being
        // received) count.
        filters.add(new QFilter("billstatus", "in", new String[] {BillStatusEnum.SAVE.getValue(),
            BillStatusEnum.SUBMIT.getValue(), BillStatusEnum.AUDIT.getValue(), BillStatusEnum.BEING.getValue()}));
        filters.add(new QFilter("sourcebilltype", "=", "bei_transdetail"));
        return BillSummaryInfo.query("cas_recbill", "actrecamt", filters);
    }

    private BillSummaryInfo transdetails(QFilter state) {
        List<QFilter> filters = range();
        // Only credit rows (money coming in) count here.
        filters.add(new QFilter("creditamount", ">", 0));
        filters.add(new QFilter("iskdretflag", "!=", true));
        if (state != null) {
            filters.add(state);
        }
        return BillSummaryInfo.query(TRANSDETAIL, "creditamount", filters);
    }

    private List<QFilter> range() {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("accountbank", "in", accountPks));
        filters.add(new QFilter("bizdate", ">=", beginDate));
        filters.add(new QFilter("bizdate", "<=", endDate));
        return filters;
    }
}
