package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * 收款退款退票
 *
 * A received amount can go back to where it came from. A renote (退票) returns a payment of ours
 * that bounced: the paid payment bill, agent payment or internal settlement bill that was paid
 * from the receiving account. A refund (退款) returns money the payer sent back: a paid bill to the
 * receipt's payer. Candidates are in the receipt's org and currency.
 */
public class RefundHelper {

    private static final String REC_FIELDS = "id,org,currency,accountbank,payer,billstatus,isrefund";

    /** Whether the receipt has been received. */
    public static boolean isPaid(Long recBillId) {
        DynamicObject recBill = loadRecBill(recBillId);
        // A missing or unknown id gives false.
        return recBill != null && BillStatusEnum.PAY.getValue().equals(recBill.getString("billstatus"));
    }

    /** Whether the receipt has already been refunded or renoted: its own refunded flag says so. */
    public static boolean isRefund(Long recBillId) {
        DynamicObject recBill = loadRecBill(recBillId);
        return recBill != null && recBill.getBoolean("isrefund");
    }

    /** Whether the receipt is settled, as main or assistant bill of a receivable settlement. */
    public static boolean isSettled(Long recBillId) {
        Object[] ids = new Object[] {recBillId};
        // Being settled on either side is enough. No extra filter is applied.
        return SettleRecordQueryHelperForCas.isExistsSettlesByMain("ar_settlerecord", "cas_recbill", ids, null)
            || SettleRecordQueryHelperForCas.isExistsSettlesByAsst("ar_settlerecord", "cas_recbill", ids, null);
    }

    /** Whether a payment bill or agent payment exists that the receipt can renote. */
    public static boolean isExistPayBills(Long recBillId) {
        return isExistPaidBills(loadRecBill(recBillId), true);
    }

    /** Whether a payment bill or agent payment exists that the receipt can refund. */
    public static boolean isExistPayBillsRefund(Long recBillId) {
        return isExistPaidBills(loadRecBill(recBillId), false);
    }

    /** Whether a payment bill, else an agent payment, exists that the receipt can renote or refund. */
    private static boolean isExistPaidBills(DynamicObject recBill, boolean renote) {
        // Payment bills are checked first. Agent payments are queried only when no payment bill is
        // found.
        return loadPaidBills("cas_paybill", recBill, new ArrayList<>(), renote).length > 0
            || loadPaidBills("cas_agentpaybill", recBill, new ArrayList<>(), renote).length > 0;
    }

    /** Whether an internal settlement bill exists that the receipt can renote. */
    public static boolean isExistTransHandleBillsRefund(Long recBillId) {
        DynamicObject recBill = loadRecBill(recBillId);
        // For a renote, the internal settlement bill must have paid from the receiving account.
        return recBill != null && !loadIfmTransHandleBills(recBill, Collections.singletonList(
            new QFilter("agentpayeraccount.id", "=", recBill.getLong("accountbank")))).isEmpty();
    }

    /** Whether an internal settlement bill exists that the receipt can refund. */
    public static boolean isExistTransHandleBillsRefundMoney(Long recBillId) {
        DynamicObject recBill = loadRecBill(recBillId);
        // For a refund, the internal settlement bill must have paid the receipt's payer.
        return recBill != null && !loadIfmTransHandleBills(recBill, Collections.singletonList(
            new QFilter("payee", "=", recBill.getLong("payer")))).isEmpty();
    }

    /** The paid payment bills to the receipt's payer that it can refund. */
    public static DynamicObject[] loadPaymentBillsRefund(Long recBillId, List<QFilter> filters) {
        return loadPaidBills("cas_paybill", loadRecBill(recBillId), filters, false);
    }

    /** The paid payment bills from the receiving account that the receipt can renote. */
    public static DynamicObject[] loadPaymentBillsRenote(Long recBillId, List<QFilter> filters) {
        return loadPaidBills("cas_paybill", loadRecBill(recBillId), filters, true);
    }

    /** The paid agent payments the receipt can refund. */
    public static DynamicObject[] loadAgentPayBillsRefund(Long recBillId, List<QFilter> filters) {
        return loadPaidBills("cas_agentpaybill", loadRecBill(recBillId), filters, false);
    }

    /** The paid agent payments from the receiving account that the receipt can renote. */
    public static DynamicObject[] loadAgentPayBillsRenote(Long recBillId, List<QFilter> filters) {
        return loadPaidBills("cas_agentpaybill", loadRecBill(recBillId), filters, true);
    }

    /** The paid internal settlement bills in the receipt's currency that pass the filters. */
    public static DynamicObjectCollection loadIfmTransHandleBills(DynamicObject recBill, List<QFilter> filters) {
        // The caller's list is copied, so it is not changed. It must not be null. Unlike
        // loadPaidBills, there is no org condition here.
        List<QFilter> all = new ArrayList<>(filters);
        // recBill must be non-null. Both public callers check this before calling.
        all.add(new QFilter("currency", "=", recBill.getLong("currency.id")));
        all.add(new QFilter("billstatus", "=", BillStatusEnum.PAY.getValue()));
        return QueryServiceHelper.query("ifm_transhandlebill",
            "id,billno,payeracctbank.number,currency.id,actpayamt,payeename,payeebanknum,description,usage,"
                + "sourcebilltype",
            all.toArray(new QFilter[0]));
    }

    private static DynamicObject[] loadPaidBills(String entityName, DynamicObject recBill, List<QFilter> filters,
        boolean renote) {
        // A missing or unknown receipt gives no candidates, so every isExist check is false.
        if (recBill == null) {
            return new DynamicObject[0];
        }
        List<QFilter> all = new ArrayList<>(filters);
        all.add(new QFilter("org", "=", recBill.getLong("org")));
        all.add(new QFilter("currency", "=", recBill.getLong("currency")));
        all.add(new QFilter("billstatus", "=", BillStatusEnum.PAY.getValue()));
        // Renote: paid from the receiving account. Refund of a payment bill: paid to the receipt's
        // payer. Refund of an agent payment: no payee condition, so any paid agent payment in the
        // org and currency qualifies.
        if (renote) {
            all.add(new QFilter("payeracctbank", "=", recBill.getLong("accountbank")));
        } else if ("cas_paybill".equals(entityName)) {
            all.add(new QFilter("payee", "=", recBill.getLong("payer")));
        }
        return BusinessDataServiceHelper.load(entityName, "id", all.toArray(new QFilter[0]));
    }

    private static DynamicObject loadRecBill(Long recBillId) {
        // Only the REC_FIELDS fields are loaded. Reading any other field of the receipt needs them
        // added there.
        return recBillId == null ? null : BusinessDataServiceHelper.loadSingle(recBillId, "cas_recbill", REC_FIELDS);
    }
}
