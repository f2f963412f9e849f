package kd.fi.cas.business.opservice.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.ReceredtypeEnum;

/**
 * Hand links between bank transaction details and business bills. A link is a botp_link row
 * from the detail (source) to the bill (target).
 */
public class HandLinkBillHelper {

    private static final String DETAIL = "bei_transdetail_cas";

    /** The entities a linked detail can be listed under. */
    private static final List<String> DETAIL_ENTITIES = Arrays.asList(DETAIL, "bei_transdetail", "bei_intelrec", "bei_intelpay");

    /** The union of the sets; null sets are skipped. */
    @SafeVarargs
    public static Set<Long> mergerSet(Set<Long>... sets) {
        // Always a new set, so the caller may change it without touching the inputs. It is empty
        // when no sets are given or all are null.
        Set<Long> merged = new HashSet<>();
        for (Set<Long> set : sets) {
            if (set != null) {
                merged.addAll(set);
            }
        }
        return merged;
    }

    /** Whether a value changed: references by id, amounts by value. */
    public static Boolean recognitionBillChange(Object oldValue, Object newValue) {
        // References are compared by pk, so two loaded copies of the same record count as
        // unchanged.
        if (oldValue instanceof DynamicObject) {
            oldValue = ((DynamicObject) oldValue).getPkValue();
        }
        if (newValue instanceof DynamicObject) {
            newValue = ((DynamicObject) newValue).getPkValue();
        }
        // compareTo ignores scale, so 1.0 and 1.00 count as unchanged, where equals would call
        // them changed.
        if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
            return ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) != 0;
        }
        // Two nulls count as unchanged. A null against a value counts as changed.
        return !Objects.equals(oldValue, newValue);
    }

    /**
     * Removes the hand links between the details (a JSON array of their ids) and the bill, and
     * puts the details back to pending.
     */
    public static void dealHandLinkExChange(String detailIdsJson, String billEntity, Object billId) {
        // A null or empty id list means there is nothing to unlink.
        if (detailIdsJson == null || detailIdsJson.isEmpty()) {
            return;
        }
        List<Long> detailIds = JSON.parseArray(detailIdsJson, Long.class);
        // Only links from these details to this one bill are deleted.
        DeleteServiceHelper.delete("botp_link", new QFilter[] {new QFilter("sourceentity", "in", DETAIL_ENTITIES),
            new QFilter("sourceid", "in", detailIds), new QFilter("targetentity", "=", billEntity),
            new QFilter("targetid", "=", billId)});
        DynamicObject[] details = BusinessDataServiceHelper.load(DETAIL, "id,ishandlink,isreced,receredtype,recedbilltype,recedbillnumber",
            new QFilter[] {new QFilter("id", "in", detailIds)});
        // Each detail is reset in full: not hand-linked, not posted, back to Pending, with no
        // posted bill type or number.
        for (DynamicObject detail : details) {
            detail.set("ishandlink", false);
            detail.set("isreced", false);
            detail.set("receredtype", ReceredtypeEnum.Pending.getValue());
            detail.set("recedbilltype", null);
            detail.set("recedbillnumber", null);
        }
        SaveServiceHelper.save(details);
    }

    /**
     * After a manual reconciliation, journals without a bank check flag take the flags of the
     * statements they were checked with (joined with ",").
     */
    public static void bankStatementWritBankJournal(Set<Long> statementIds, Set<Long> journalIds) {
        // With no statements or no journals there is nothing to write.
        if (statementIds.isEmpty() || journalIds.isEmpty()) {
            return;
        }
        // For example, statements flagged "A" and "B" give "A,B", and every journal filled gets
        // that same string.
        StringJoiner flags = new StringJoiner(",");
        for (DynamicObject statement : QueryServiceHelper.query("cas_bankstatement", "bankcheckflag",
                new QFilter[] {new QFilter("id", "in", statementIds)})) {
            String flag = statement.getString("bankcheckflag");
            if (flag != null && !flag.isEmpty()) {
                flags.add(flag);
            }
        }
        // When no statement has a flag, the journals are left untouched.
        if (flags.length() == 0) {
            return;
        }
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject journal : BusinessDataServiceHelper.load("cas_bankjournal", "id,bankcheckflag",
                new QFilter[] {new QFilter("id", "in", journalIds)})) {
            String flag = journal.getString("bankcheckflag");
            // A journal that already has a flag keeps it.
            if (flag == null || flag.isEmpty()) {
                journal.set("bankcheckflag", flags.toString());
                changed.add(journal);
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    /** The ids of the details linked to the bills. */
    public static Set<Long> showBotpRtansDetails(Object[] billIds, String billEntity) {
        Set<Long> detailIds = new HashSet<>();
        // A detail linked to several bills is counted once.
        for (DynamicObject link : links(billIds, billEntity)) {
            detailIds.add(link.getLong("sourceid"));
        }
        return detailIds;
    }

    /** The receipt numbers of the details linked to the bills. */
    public static List<String> getReceiptNoByDetails(Object[] billIds, String billEntity) {
        List<String> receiptNos = new ArrayList<>();
        Set<Long> detailIds = showBotpRtansDetails(billIds, billEntity);
        if (detailIds.isEmpty()) {
            return receiptNos;
        }
        for (DynamicObject detail : QueryServiceHelper.query(DETAIL, "receiptno", new QFilter[] {new QFilter("id", "in", detailIds)})) {
            String receiptNo = detail.getString("receiptno");
            // Receipt numbers keep the order in which they are first found. Blank and repeated
            // numbers are dropped.
            if (receiptNo != null && !receiptNo.isEmpty() && !receiptNos.contains(receiptNo)) {
                receiptNos.add(receiptNo);
            }
        }
        return receiptNos;
    }

    /** The bank check flags of the bills that no detail is linked to, joined with ",". */
    public static String getBankCheckFlagNoDetail(Object[] billIds, String billEntity) {
        // A bill counts as linked when any detail links to it.
        Set<Long> linkedBills = new HashSet<>();
        for (DynamicObject link : links(billIds, billEntity)) {
            linkedBills.add(link.getLong("targetid"));
        }
        StringJoiner flags = new StringJoiner(",");
        for (DynamicObject bill : QueryServiceHelper.query(billEntity, "id,bankcheckflag", new QFilter[] {new QFilter("id", "in", billIds)})) {
            String flag = bill.getString("bankcheckflag");
            // For example, bill 1 linked, bill 2 with flag "F2", and bill 3 with no flag gives
            // "F2". The result is an empty string when no bill qualifies.
            if (!linkedBills.contains(bill.getLong("id")) && flag != null && !flag.isEmpty()) {
                flags.add(flag);
            }
        }
        return flags.toString();
    }

    /**
     * Links from any detail entity to the given bills of the entity.
     */
    private static List<DynamicObject> links(Object[] billIds, String billEntity) {
        return QueryServiceHelper.query("botp_link", "sourceid,targetid", new QFilter[] {
            new QFilter("sourceentity", "in", DETAIL_ENTITIES), new QFilter("targetentity", "=", billEntity),
            new QFilter("targetid", "in", billIds)});
    }
}
