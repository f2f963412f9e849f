package kd.fi.cas.formplugin.workbench;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A workbench card's figures: how many bills (or details) and their amount.
 */
public class BillSummaryInfo {

    private final int count;

    private final BigDecimal amount;

    public BillSummaryInfo(int count, BigDecimal amount) {
        this.count = count;
        this.amount = amount;
    }

    public int getCount() {
        return count;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    /** This summary and another one added up. */
    BillSummaryInfo add(BillSummaryInfo other) {
        // Neither amount may be null, since BigDecimal.add throws on null; the result is a new
        // object and both inputs stay unchanged.
        return new BillSummaryInfo(count + other.count, amount.add(other.amount));
    }

    /** The count of the distinct rows of the entity that pass the filters, and their amounts' sum. */
    static BillSummaryInfo query(String entity, String amountField, List<QFilter> filters) {
        return of(amounts(entity, amountField, filters));
    }

    /** The amount of each distinct row of the entity that passes the filters, by "entity:id". */
    static Map<Object, BigDecimal> amounts(String entity, String amountField, List<QFilter> filters) {
        Map<Object, BigDecimal> amounts = new LinkedHashMap<>();
        // The amount field is aliased to "amount", so the same read below works for actpayamt,
        // payamount, debitamount or creditamount.
        for (DynamicObject row : QueryServiceHelper.query(entity, "id," + amountField + " amount",
            filters.toArray(new QFilter[0]))) {
            // The key carries the entity, so payment and agent payment bills with the same id stay
            // apart when maps are merged. An id returned twice counts once, and the later amount
            // replaces the earlier: ids 7, 7, 9 with 100, 100, 50 give count 2 and amount 150.
            amounts.put(entity + ":" + row.get("id"), row.getBigDecimal("amount"));
        }
        return amounts;
    }

    /** The count of the rows and their amounts' sum. */
    static BillSummaryInfo of(Map<Object, BigDecimal> amounts) {
        // An empty map gives count 0 and amount ZERO.
        BigDecimal amount = BigDecimal.ZERO;
        for (BigDecimal value : amounts.values()) {
            amount = amount.add(value);
        }
        return new BillSummaryInfo(amounts.size(), amount);
    }
}
