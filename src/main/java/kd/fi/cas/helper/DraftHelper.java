package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.SettleMentTypeEnum;

/**
 * 票据 (drafts: checks, promissory notes and bills of exchange). A payment or receipt bill
 * settled by draft lists its drafts in the multi-reference {@code draftbill}; a draft's
 * {@code rptype} tells a receivable draft ("receivebill") from a payable one ("paybill").
 */
public class DraftHelper {

    /**
     * getKey gives its own key only for CHECK and PROMISSORY. Any other type listed here maps to
     * "isdraft".
     */
    private static final List<String> DRAFT_SETTLE_TYPES = Arrays.asList(SettleMentTypeEnum.CHECK.getValue(),
        SettleMentTypeEnum.PROMISSORY.getValue(), SettleMentTypeEnum.DRAFT.getValue(),
        SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue());

    private static final String RECEIVABLE = "receivebill";

    private static final String PAYABLE = "paybill";

    /** Whether the settlement type is settled by draft (check, promissory note or acceptance draft). */
    public static boolean isSettle(Object settleType) {
        // Only a reference row is read. A bare id or code gives false.
        return settleType instanceof DynamicObject
            && DRAFT_SETTLE_TYPES.contains(((DynamicObject) settleType).getString("settlementtype"));
    }

    /** Whether the stored bill of the entity is settled by draft. */
    public static boolean isDraftBill(Long billId, String billEntity) {
        // Only settletype is loaded. A bill that is not stored gives false.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, billEntity, "settletype");
        return bill != null && isSettle(bill.getDynamicObject("settletype"));
    }

    /**
     * The draft parameter of the draft product that governs the settlement type: "ischeck" for
     * checks, "ispromissorynote" for promissory notes, "isdraft" for bills of exchange and
     * acceptance drafts; null for any other type.
     */
    public static String getKey(Object settleType) {
        if (!isSettle(settleType)) {
            return null;
        }
        String code = ((DynamicObject) settleType).getString("settlementtype");
        if (SettleMentTypeEnum.CHECK.getValue().equals(code)) {
            return "ischeck";
        }
        if (SettleMentTypeEnum.PROMISSORY.getValue().equals(code)) {
            return "ispromissorynote";
        }
        // Drafts, business and bank acceptance drafts share one parameter.
        return "isdraft";
    }

    /** Whether the org of the stored bill has the draft parameter of the bill's settlement type on. */
    public static boolean isParameterDraftOn(Long billId, String billEntity) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, billEntity, "org,settletype");
        if (bill == null || bill.getDynamicObject("org") == null) {
            return false;
        }
        String key = getKey(bill.getDynamicObject("settletype"));
        // No key means the type is not settled by draft, so the answer is false without reading
        // parameters.
        return key != null && SystemParameterHelper.getCdmParameterBoolean(bill.getDynamicObject("org").getLong("id"), key);
    }

    /**
     * The enabled draft types (cdm_billtype) that go with the settlement type: those listing it
     * in {@code settlementtypebd} or carrying its code in {@code settlementtype}.
     */
    public static List<Object> getBillTypeIdList(Object settleTypeId, String settleTypeCode) {
        // A type may be linked either through the multi-reference or through its code. Both ways
        // match.
        QFilter match = new QFilter("settlementtypebd.fbasedataid.id", "=", settleTypeId)
            .or(new QFilter("settlementtype", "=", settleTypeCode));
        // Ids keep the query order, and a type matched more than once is listed once.
        Set<Object> ids = new LinkedHashSet<>();
        for (DynamicObject billType : QueryServiceHelper.query("cdm_billtype", "id",
            new QFilter[] {new QFilter("enable", "=", "1"), match})) {
            ids.add(billType.getLong("id"));
        }
        return new ArrayList<>(ids);
    }

    public static boolean isHasRecDrafBill(DynamicObjectCollection draftBills) {
        return countByType(draftBills, RECEIVABLE) > 0;
    }

    public static boolean isHasPayDrafBill(DynamicObjectCollection draftBills) {
        return countByType(draftBills, PAYABLE) > 0;
    }

    /** Whether the bill has drafts and every one of them is payable. */
    public static boolean isAllPayDrafBill(DynamicObjectCollection draftBills) {
        // A null or empty collection gives false. A row without a draft is not payable, so it also
        // makes the answer false.
        return draftBills != null && !draftBills.isEmpty() && countByType(draftBills, PAYABLE) == draftBills.size();
    }

    private static int countByType(DynamicObjectCollection draftBills, String rpType) {
        int count = 0;
        // A null collection counts zero rows.
        for (DynamicObject row : draftBills == null ? new DynamicObjectCollection() : draftBills) {
            DynamicObject draft = row.getDynamicObject("fbasedataid");
            if (draft != null && rpType.equals(draft.getString("rptype"))) {
                count++;
            }
        }
        return count;
    }

    /**
     * The numbers (draftbillno) of the payable drafts of the payment bill that another payment
     * bill lists already.
     */
    public static Set<String> getRelatedBillNoSet(DynamicObject payBill) {
        // Receivable drafts are ignored.
        Set<Object> draftIds = new HashSet<>();
        Set<String> related = new LinkedHashSet<>();
        for (DynamicObject row : payBill.getDynamicObjectCollection("draftbill")) {
            DynamicObject draft = row.getDynamicObject("fbasedataid");
            if (draft != null && PAYABLE.equals(draft.getString("rptype"))) {
                draftIds.add(draft.getPkValue());
            }
        }
        // Without payable drafts there is nothing to look up, so no query runs.
        if (draftIds.isEmpty()) {
            return related;
        }
        // An unsaved bill has no id to leave out, so every stored bill listing these drafts
        // counts.
        QFilter others = CasHelper.isEmpty(payBill.getPkValue()) ? null : new QFilter("id", "!=", payBill.getPkValue());
        // Only bills of the payment bill's own entity are searched.
        for (DynamicObject other : BusinessDataServiceHelper.load(payBill.getDataEntityType().getName(), "id,draftbill",
            new QFilter[] {others, new QFilter("draftbill.fbasedataid.id", "in", draftIds)})) {
            for (DynamicObject row : other.getDynamicObjectCollection("draftbill")) {
                DynamicObject draft = row.getDynamicObject("fbasedataid");
                // The other bill may list further drafts. Only those shared with this bill are
                // reported.
                if (draft != null && draftIds.contains(draft.getPkValue())) {
                    // A draft listed by several bills is reported once, by its number.
                    related.add(draft.getString("draftbillno"));
                }
            }
        }
        return related;
    }
}
