package kd.fi.cas.formplugin.payapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.helper.PayApplyBillHelper;
import kd.fi.cas.enums.SettleMentTypeEnum;

/**
 * The rules of a payment application's pay rows ("cas_payinfo"): draft settlement (the row's
 * drafts make up its settlement number and amount) and letter-of-credit arrival settlement (the
 * row's arrival bill and its unlocked amount), and the channels a payer account allows. The
 * batch input form keeps the same rules for its own rows.
 */
public class PayApplyEntryEdit {

    private static final String PAYINFO = "cas_payinfo";

    /** Whether the settlement type settles with drafts: check, commercial or bank draft. */
    public static boolean isDraftbillSettlement(DynamicObject settleType) {
        return PayApplyBatchInputPlugin.isDraftbillSettlement(settleType);
    }

    /** Whether the settlement type settles by a letter of credit's arrival. */
    public static boolean isArrivalSettlement(DynamicObject settleType) {
        return PayApplyBatchInputPlugin.isArrivalSettlement(settleType);
    }

    /** The drafts' total of the current pay row is computed, never typed. */
    public static void initDraftAmtTotal(IFormView view) {
        int rowIndex = view.getModel().getEntryCurrentRowIndex(PAYINFO);
        view.setEnable(false, rowIndex, "entry_draftamttotal");
    }

    /** The arrival's unlocked amount of the current pay row is read, never typed. */
    public static void initArrivalUnlockAmt(IFormView view) {
        int rowIndex = view.getModel().getEntryCurrentRowIndex(PAYINFO);
        view.setEnable(false, rowIndex, "entry_arrivalunlockamt");
    }

    /** A message when the payer account lacks what the channel needs; null when it may be used. */
    public static String checkPaymentChannel(DynamicObject payerAccBank, String paymentChannel) {
        return PayApplyBatchInputPlugin.checkPaymentChannel(payerAccBank, paymentChannel);
    }

    /**
     * The arrivals (lc_arrival) a pay row may settle against: confirmed arrivals of the org, payee
     * and currency with unlocked room for the amount. Only letter-of-credit settlement has any.
     */
    public static QFilter getArrivalNoQFilter(DynamicObject org, DynamicObject currency, String payeeType,
        Long payeeId, String payeeName, BigDecimal payeeAmount, String settlementType) {
        if (!SettleMentTypeEnum.CREDIT.getValue().equals(settlementType)) {
            // An "in" over an empty list matches no arrival, so rows not settled by letter of
            // credit get an empty lookup rather than a null filter.
            return new QFilter("id", "in", new ArrayList<Long>());
        }
        // A null payee id is passed on as 0L.
        return PayApplyBatchInputPlugin.getArrivalNoQFilter(org, currency, payeeType,
            payeeId == null ? 0L : payeeId, payeeName, payeeAmount);
    }

    /** The drafts a pay row may choose (see the batch input form's rule). */
    public static QFilter getDraftBillQFilter(DynamicObject org, DynamicObject settleType, DynamicObject currency,
        String payeeType, Long payeeId, String payeeName, Object pkValue, List<Long> ids) {
        return PayApplyBatchInputPlugin.getDraftBillQFilter(org, settleType, currency, payeeType,
            payeeId == null ? 0L : payeeId, payeeName, pkValue, ids);
    }

    /** The drafts of the pay rows; with isClancel, rows whose payment was cancelled are left out. */
    public static List<Long> getDraftBillList(DynamicObjectCollection payInfos, boolean isClancel) {
        return PayApplyBillHelper.getDraftBillList(payInfos, isClancel);
    }

    /**
     * One message per arrival-settled pay row whose amount is more than its arrival's unlocked
     * amount (to do less locked).
     */
    public static List<String> checkArrivalUnlockAmt(DynamicObjectCollection payInfos) {
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < payInfos.size(); i++) {
            DynamicObject payInfo = payInfos.get(i);
            Object arrivalId = payInfo.get("entry_arrivalno");
            // The arrival field may hold the loaded arrival or only its id. Both come down to the
            // id here.
            if (arrivalId instanceof DynamicObject) {
                arrivalId = ((DynamicObject) arrivalId).getPkValue();
            }
            // Only arrival-settled rows with an arrival chosen are checked. Every other row gives
            // no message.
            if (!isArrivalSettlement(payInfo.getDynamicObject("entry_settlementtype")) || arrivalId == null) {
                continue;
            }
            DynamicObject arrival = BusinessDataServiceHelper.loadSingle(arrivalId, "lc_arrival");
            // An arrival that no longer loads gives no message for its row.
            if (arrival == null) {
                continue;
            }
            BigDecimal unlocked = arrival.getBigDecimal("todoamount").subtract(arrival.getBigDecimal("lockamount"));
            if (payInfo.getBigDecimal("entry_payeeamount").compareTo(unlocked) > 0) {
                // The row number in the message is 1-based. toPlainString keeps the amount out of
                // exponent form.
                messages.add(String.format(ResManager.loadKDString("付款信息第%1$s行：收款金额大于到账单%2$s的未锁定金额%3$s。",
                    "PayApplyEntryEdit_7", "fi-cas-formplugin"), i + 1, arrival.getString("arrivalno"),
                    unlocked.toPlainString()));
            }
        }
        return messages;
    }

    /** Sets the arrival of the entry row with this primary key. */
    public static void setEntryArrivalNo(IDataModel model, String entryName, Object rowPk, Object arrivalId) {
        DynamicObjectCollection rows = model.getEntryEntity(entryName);
        for (int i = 0; i < rows.size(); i++) {
            // Keys are compared as strings, so a Long key and its text form match. A null rowPk
            // matches no row, so nothing is set. Only the first matching row is set.
            if (rowPk != null && String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(rowPk))) {
                model.setValue("entry_arrivalno", arrivalId, i);
                return;
            }
        }
    }
}
