package kd.fi.cas.business.helper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.SettleRecordQueryHelperForCas;

/**
 * 付款单（及收款单）的查询帮助
 */
public class PayBillHepler {

    /**
     * The settlement records of a payment or receipt bill, on the main or the assistant side:
     * ap_settlerecord for a payment bill, ar_settlerecord for a receipt bill. An unsaved bill has
     * none.
     */
    public static Collection<Long> getViewSettle(DynamicObject bill) {
        Object pk = bill.getPkValue();
        // An unsaved bill has a pk of null or 0. It can have no settlement records, so no query is
        // made.
        if (pk == null || "0".equals(pk.toString())) {
            return Collections.emptySet();
        }
        String billEntity = bill.getDataEntityType().getName();
        // Any entity other than cas_recbill is looked up in ap_settlerecord.
        String settleEntity = "cas_recbill".equals(billEntity) ? "ar_settlerecord" : "ap_settlerecord";
        // The main side and the assistant side go into one set, so a record found on both sides is
        // returned once.
        Set<Long> settleIds = new HashSet<>(SettleRecordQueryHelperForCas.getSettleIdsByMain(settleEntity, billEntity, new Object[] {pk}));
        settleIds.addAll(SettleRecordQueryHelperForCas.getSettleIdsByAsst(settleEntity, billEntity, new Object[] {pk}));
        return settleIds;
    }

    /** Whether the settlement type is a credit (letter of credit) settlement. */
    public static boolean isCreditSettlement(DynamicObject settleType) {
        return settleType != null && SettleMentTypeEnum.CREDIT.getValue().equals(settleType.getString("settlementtype"));
    }

    /**
     * Whether every draft chosen on a payment bill is held by the payment apply bill it was
     * pushed from (sourcebillid).
     */
    public static boolean checkDraftAllInPayApplyBill(DynamicObject payBill, List<Long> draftIds) {
        // When no apply bill is found the answer is false, even for an empty draft list.
        DynamicObject applyBill = BusinessDataServiceHelper.loadSingle(payBill.get("sourcebillid"), "cas_payapplybill");
        if (applyBill == null) {
            return false;
        }
        List<Long> applyDraftIds = PayApplyBillHelper.getDraftBillList(applyBill.getDynamicObjectCollection("cas_payinfo"), true);
        // An empty draft list is true once the apply bill exists. Duplicate ids in the list do not
        // matter.
        return applyDraftIds.containsAll(draftIds);
    }
}
