package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * Drafts (cdm_receivablebill) on receipt bills: the draftbill multi-reference of cas_recbill.
 */
public class RecDraftHelper {

    private static final String REC_BILL = "cas_recbill";

    private static final String DRAFT = "cdm_receivablebill";

    /**
     * Fills the drafts of receipt bills that hold none yet: the drafts whose numbers the bill's
     * settlement number names (numbers separated by "；", ";" or ","), received by the bill's org
     * in its currency, audited, with an available amount and on no other receipt bill. Returns
     * the bills that got drafts; with {@code save} they are also saved.
     */
    public static List<DynamicObject> fillDraft(Object[] recBillIds, boolean save) {
        List<DynamicObject> filled = new ArrayList<>();
        // Shared by all bills in this call, so a draft goes only to the first bill that names it.
        // This matters because getDraftFilter reads other bills from the database and cannot see
        // drafts added earlier in this loop.
        Set<Long> takenIds = new HashSet<>();
        for (DynamicObject recBill : BusinessDataServiceHelper.load(REC_BILL, "id,draftbill,settletnumber,org,currency",
                new QFilter[] {new QFilter("id", "in", recBillIds)})) {
            DynamicObjectCollection drafts = recBill.getDynamicObjectCollection("draftbill");
            String settleNumber = recBill.getString("settletnumber");
            // A bill that already holds drafts, or has no settlement number, is left alone and is
            // not returned.
            if (!drafts.isEmpty() || settleNumber == null || settleNumber.trim().isEmpty()) {
                continue;
            }
            // "A01；A02, ,A03" gives A01, A02 and A03. Blank pieces are dropped.
            List<String> draftNos = Arrays.stream(settleNumber.split("[；;,]")).map(String::trim)
                .filter(s -> !s.isEmpty()).collect(Collectors.toList());
            // With no drafts chosen, no draft passes just for being chosen. Passing the bill's id
            // keeps its own drafts out of those held by others.
            QFilter filter = getDraftFilter(recBill.getPkValue(), new ArrayList<>(), new QFilter("draftbillno", "in", draftNos));
            for (DynamicObject draft : QueryServiceHelper.query(DRAFT, "id", new QFilter[] {filter})) {
                if (takenIds.add(draft.getLong("id"))) {
                    drafts.addNew().set("fbasedataid", draft.getLong("id"));
                }
            }
            // Only bills that found at least one draft are returned and saved.
            if (!drafts.isEmpty()) {
                filled.add(recBill);
            }
        }
        // One save covers all filled bills, and only when the caller asks for it.
        if (save && !filled.isEmpty()) {
            SaveServiceHelper.save(filled.toArray(new DynamicObject[0]));
        }
        return filled;
    }

    /**
     * The drafts a receipt bill may take: received by its org in its currency, audited, with an
     * available amount, held by no other receipt bill; drafts already chosen always pass. The
     * other filter, when given, is added to the conditions.
     */
    public static QFilter getDraftFilter(Object recBillId, List<Long> selectedDraftIds, QFilter otherFilter) {
        DynamicObject recBill = BusinessDataServiceHelper.loadSingle(recBillId, REC_BILL);
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
            .and(new QFilter("availableamount", ">", 0));
        // When the bill is not found, drafts of any org and currency can pass.
        if (recBill != null) {
            filter.and(new QFilter("company", "=", recBill.getLong("org")))
                .and(new QFilter("currency", "=", recBill.getLong("currency")));
        }
        Set<Long> usedIds = new HashSet<>();
        // With no id, no bill is left out when collecting the drafts held by others.
        QFilter otherBills = recBillId == null ? null : new QFilter("id", "!=", recBillId);
        // Every other receipt bill is loaded, so the cost grows with the number of receipt bills.
        for (DynamicObject otherBill : BusinessDataServiceHelper.load(REC_BILL, "id,draftbill",
                otherBills == null ? null : new QFilter[] {otherBills})) {
            for (DynamicObject draft : otherBill.getDynamicObjectCollection("draftbill")) {
                usedIds.add(draft.getLong("fbasedataid"));
            }
        }
        // A draft the caller already chose stays allowed even when another bill holds it.
        usedIds.removeAll(selectedDraftIds);
        if (!usedIds.isEmpty()) {
            filter.and(new QFilter("id", "not in", usedIds));
        }
        if (otherFilter != null) {
            filter.and(otherFilter);
        }
        // Added after every condition, so the chosen drafts pass besides the drafts that meet the
        // conditions.
        if (!selectedDraftIds.isEmpty()) {
            filter.or(new QFilter("id", "in", selectedDraftIds));
        }
        return filter;
    }
}
