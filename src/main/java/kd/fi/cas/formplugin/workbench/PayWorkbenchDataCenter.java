package kd.fi.cas.formplugin.workbench;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.fi.cas.enums.BeBillStatusEnum;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * The figures of the payment workbench: payment bills and agent payment bills of the chosen
 * payer accounts with a business date in the chosen range, by payment state, and the bank debit
 * details of those accounts. The states are read as the workbench's drill-down lists read them.
 */
public class PayWorkbenchDataCenter {

    private static final String PAYBILL = "cas_paybill";

    private static final String AGENTPAYBILL = "cas_agentpaybill";

    private static final String TRANSDETAIL = "bei_transdetail_cas";

    private final List<Long> accountPks;

    private final Date beginDate;

    private final Date endDate;

    /**
     * This applies only to bill queries; bank transaction details ignore it.
     */
    private final QFilter extraFilter;

    /**
     * @param extraFilter a further condition every bill must meet; null for none
     */
    public PayWorkbenchDataCenter(List<Long> accountPks, Date beginDate, Date endDate, QFilter extraFilter) {
        this.accountPks = accountPks;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.extraFilter = extraFilter;
    }

    /**
     * Payment and agent payment bills in any of these states, together; a bill in two states (sent
     * to the bank and failed there) counts once.
     */
    public BillSummaryInfo getPayableTotalSummaryData(PayStatusEnum... statuses) {
        // Keys are "entity:id", so a bill matching two states merges into one entry: paybill 5 in
        // TOSYNC and FAILD gives "cas_paybill:5" once, count 1. No states gives count 0 and amount
        // 0.
        Map<Object, BigDecimal> amounts = new LinkedHashMap<>();
        for (PayStatusEnum status : statuses) {
            for (String entity : new String[] {PAYBILL, AGENTPAYBILL}) {
                amounts.putAll(BillSummaryInfo.amounts(entity, amountField(entity), billFilters(entity, status)));
            }
        }
        return BillSummaryInfo.of(amounts);
    }

    /** Payment and agent payment bills of each state, in the order given. */
    public Map<PayStatusEnum, BillSummaryInfo> getPayableStatusGroupSummaryData(PayStatusEnum... statuses) {
        // Unlike the total, states here are summed separately, so a bill in two states counts in
        // both groups and the groups can add up to more than the total. A state given twice keeps
        // its first position.
        Map<PayStatusEnum, BillSummaryInfo> summaries = new LinkedHashMap<>();
        for (PayStatusEnum status : statuses) {
            summaries.put(status, statusSummary(status));
        }
        return summaries;
    }

    /**
     * The bills of one entity in one state.
     *
     * @param fromTransDetail true: only bills made from bank transaction details; false: only the
     *        others; null: both
     */
    public BillSummaryInfo getPayableSummaryData(String entity, PayStatusEnum status, Boolean fromTransDetail) {
        List<QFilter> filters = billFilters(entity, status);
        if (fromTransDetail != null) {
            filters.add(new QFilter("sourcebilltype", fromTransDetail ? "=" : "!=", TRANSDETAIL));
        }
        return BillSummaryInfo.query(entity, amountField(entity), filters);
    }

    private static String amountField(String entity) {
        // Any entity other than the payment bill reads payamount.
        return PAYBILL.equals(entity) ? "actpayamt" : "payamount";
    }

    /**
     * The bank debit details of the accounts in the range.
     *
     * @param toAccount true: only those not handled yet (to be posted)
     */
    public BillSummaryInfo getTransdetailSummaryData(boolean toAccount) {
        // Unlike the bills, these rows are not limited by extraFilter.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("accountbank", "in", accountPks));
        filters.add(new QFilter("bizdate", ">=", beginDate));
        filters.add(new QFilter("bizdate", "<=", endDate));
        // Only debit rows (money going out) count here; the receipt workbench counts credit rows.
        filters.add(new QFilter("debitamount", ">", 0));
        // Rows with iskdretflag set are left out of every card.
        filters.add(new QFilter("iskdretflag", "!=", true));
        if (toAccount) {
            filters.add(new QFilter("isreced", "=", false));
        }
        return BillSummaryInfo.query(TRANSDETAIL, "debitamount", filters);
    }

    private BillSummaryInfo statusSummary(PayStatusEnum status) {
        // The two entities are queried separately, so equal ids in both are both counted.
        return getPayableSummaryData(PAYBILL, status, null).add(getPayableSummaryData(AGENTPAYBILL, status, null));
    }

    /** The bills of the accounts and range in the state. */
    private List<QFilter> billFilters(String entity, PayStatusEnum status) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("payeracctbank", "in", accountPks));
        filters.add(new QFilter("bizdate", ">=", beginDate));
        filters.add(new QFilter("bizdate", "<=", endDate));
        if (extraFilter != null) {
            filters.add(extraFilter);
        }
        boolean agent = AGENTPAYBILL.equals(entity);
        // The status must not be null. TOSYNC and FAILD overlap for payment bills: committed to
        // the bank, not PAY, and bank state TF matches both.
        switch (status) {
            case TOSUBMIT:
                filters.add(new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue()));
                break;
            case TOAUDIT:
                filters.add(new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getValue()));
                break;
            case TOPAY:
                filters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
                break;
            case TOSYNC:
                filters.add(new QFilter("billstatus", "!=", BillStatusEnum.PAY.getValue()));
                filters.add(new QFilter("iscommitbe", "=", true));
                break;
            case FAILD:
                // Agent bills read failure from their entry rows, payment bills from
                // bankpaystatus, because the two entities keep the bank result in different
                // fields.
                filters.add(new QFilter("iscommitbe", "=", true));
                if (agent) {
                    filters.add(new QFilter("billstatus", "=", BillStatusEnum.PAY.getValue()));
                    filters.add(new QFilter("entry.e_issuccess", "=", false));
                } else {
                    filters.add(new QFilter("bankpaystatus", "=", BeBillStatusEnum.TF.getValue()));
                }
                break;
            // This branch serves PAYED and any later constant, so a new state needs its own case
            // or it is counted as paid. Agent bills also need a successful entry row.
            default:
                filters.add(new QFilter("billstatus", "=", BillStatusEnum.PAY.getValue()));
                if (agent) {
                    filters.add(new QFilter("entry.e_issuccess", "=", true));
                }
                break;
        }
        return filters;
    }
}
