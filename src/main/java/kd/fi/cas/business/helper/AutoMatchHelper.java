package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.MatchBizTypeEnum;
import kd.fi.cas.enums.ResultSaveAutoMatchStatus;
import kd.fi.cas.util.DateUtils;

/**
 * Auto matching of bank transaction details (bei_transdetail_cas) with receipt or payment bills
 * by the default match plan: same currency, same bank account, the detail's amount equal to the
 * bill's actual amount and the same business date. Bills must still be matchable (matchflag 0
 * or 2). Each match is saved as a cas_autocalresult row of the operation number with two entry
 * rows: the detail, then the bill.
 */
public class AutoMatchHelper {

    private static final String DETAIL = "bei_transdetail_cas";

    /** Matches the selected details; true when at least one found a bill. */
    public static boolean autoMatch(ListSelectedRowCollection selectedRows, MatchBizTypeEnum bizType, String opNumber) {
        boolean isRec = bizType == MatchBizTypeEnum.REC;
        // Only receipt and payment matching are handled. Any other type matches nothing.
        if (!isRec && bizType != MatchBizTypeEnum.PAY) {
            return false;
        }
        String billEntity = bizType.getValue();
        // Bills already matched in this call, so that no bill is taken by two details.
        Set<Object> usedBills = new HashSet<>();
        boolean matched = false;
        for (DynamicObject detail : BusinessDataServiceHelper.load(DETAIL,
                "id,billno,accountbank,currency,creditamount,debitamount,bizdate",
                new QFilter[] {new QFilter("id", "in", selectedRows.getPrimaryKeyValues())})) {
            // A receipt matches the detail's credit amount, a payment its debit amount.
            BigDecimal amount = detail.getBigDecimal(isRec ? "creditamount" : "debitamount");
            // Payment bills are matched on the payer account and the dpcurrency field. Bills in
            // CHARGEBANK or DEAD status are left out.
            QFilter filter = new QFilter(isRec ? "accountbank" : "payeracctbank", "=", detail.getLong("accountbank"))
                .and(new QFilter(isRec ? "currency" : "dpcurrency", "=", detail.getLong("currency")))
                .and(new QFilter(isRec ? "actrecamt" : "actpayamt", "=", amount))
                .and(new QFilter("matchflag", "in", Arrays.asList("0", "2")))
                .and(new QFilter("billstatus", "not in", Arrays.asList(BillStatusEnum.CHARGEBANK.getValue(), BillStatusEnum.DEAD.getValue())));
            for (DynamicObject bill : BusinessDataServiceHelper.load(billEntity, "id,billno,bizdate", new QFilter[] {filter})) {
                // The same-day test runs here on the loaded bills, not in the filter. Only the
                // first fitting bill is taken.
                if (!usedBills.contains(bill.getPkValue()) && DateUtils.isSameDay(detail.getDate("bizdate"), bill.getDate("bizdate"))) {
                    usedBills.add(bill.getPkValue());
                    saveResult(opNumber, detail, bill, billEntity, amount);
                    matched = true;
                    break;
                }
            }
        }
        return matched;
    }

    private static void saveResult(String opNumber, DynamicObject detail, DynamicObject bill, String billEntity, BigDecimal amount) {
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("cas_autocalresult");
        result.set("number", opNumber);
        result.set("name", detail.getString("billno"));
        // Saved as UNMATCH. Both entries carry the detail's amount.
        result.set("matchstatus", ResultSaveAutoMatchStatus.UNMATCH.getValue());
        DynamicObjectCollection entries = result.getDynamicObjectCollection("entryentity");
        addEntry(entries, detail, DETAIL, amount);
        addEntry(entries, bill, billEntity, amount);
        SaveServiceHelper.save(new DynamicObject[] {result});
    }

    /**
     * Used for the detail as well as the bill, whatever the parameter name says.
     */
    private static void addEntry(DynamicObjectCollection entries, DynamicObject bill, String entity, BigDecimal amount) {
        DynamicObject entry = entries.addNew();
        entry.set("billid", bill.getPkValue());
        entry.set("billno", bill.getString("billno"));
        entry.set("record", entity);
        entry.set("amount", amount);
    }
}
