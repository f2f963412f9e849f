package kd.fi.cas.formplugin.recclaim;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimAuthorityEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.enums.MergeStatusEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CodeRuleHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.result.InvokeResult;
import kd.fi.cas.util.DateUtils;

/**
 * The checks and actions on claim notices ("cas_claimcenterbill") and claim bills
 * ("cas_claimbill": claimno = the notice's billno, claimtype, creator, billstatus, claimamount)
 * shared by the notice and claim forms and lists.
 *
 * A check answers success, or a message with what the caller needs: "recentDateId" (the
 * person's newest saved bill of the kind, to open instead of a new one), "showMessge" /
 * "showConfirm" (how to show the message), "needUserConfirm" (ask before going on).
 */
public class CommonOperationHandler {

    private static final String NOTICE = "cas_claimcenterbill";

    private static final String CLAIM_BILL = "cas_claimbill";

    private static final String BUNDLE = "fi-cas-formplugin";

    /** A notice may be claimed while waiting, partly claimed or claimed, and not by a second bill. */
    public static InvokeResult beforeClaim(Object noticePk) {
        DynamicObject notice = loadNotice(noticePk);
        if (notice == null) {
            return noticeGone();
        }
        // SURE (posted) is not claimable, even though appeal allows it.
        if (!isStatus(notice, ClaimStatusEnum.WAIT, ClaimStatusEnum.PART, ClaimStatusEnum.CLAIMED)) {
            return InvokeResult.fail(ResManager.loadKDString("只有可认领的记录，才能进行认领操作", "NoticeListPlugin_11", BUNDLE));
        }
        return checkOwnBills(notice.getString("billno"), ClaimTypeEnum.CLAIM);
    }

    /** A notice may be appealed once it is claimed, and not by a second appeal. */
    public static InvokeResult beforeAppeal(Object noticePk) {
        DynamicObject notice = loadNotice(noticePk);
        if (notice == null) {
            return noticeGone();
        }
        // Unlike claiming, an appeal is also allowed after posting (SURE).
        if (!isStatus(notice, ClaimStatusEnum.PART, ClaimStatusEnum.CLAIMED, ClaimStatusEnum.SURE)) {
            return InvokeResult.fail(ResManager.loadKDString("只有已认领的记录，才能进行申诉操作", "CommonOperationHandler_0", BUNDLE));
        }
        return checkOwnBills(notice.getString("billno"), ClaimTypeEnum.APPEAL);
    }

    /** An audited claim bill may be adjusted, and not by a second adjust bill. */
    public static InvokeResult beforeAdjust(Object claimBillPk) {
        return beforeClaimBillChange(claimBillPk, ClaimTypeEnum.ADJUST);
    }

    /** An audited claim bill may be changed, and not by a second change bill. */
    public static InvokeResult beforeChangeClaimBill(Object claimBillPk) {
        return beforeClaimBillChange(claimBillPk, ClaimTypeEnum.CHANGE);
    }

    /**
     * A notice may be posted once it is claimed and every claim on it is audited; an amount left
     * unclaimed asks first.
     */
    public static InvokeResult beforeAccount(Object noticePk) {
        DynamicObject notice = loadNotice(noticePk);
        if (notice == null) {
            // showMessge tells the posting caller to show these as plain messages. Only the
            // unclaimed-amount case below uses showConfirm.
            return noticeGone().put("showMessge", Boolean.TRUE);
        }
        if (isStatus(notice, ClaimStatusEnum.SURE)) {
            return InvokeResult.fail(ResManager.loadKDString("认领通知单已入账。", "CommonOperationHandler_1", BUNDLE))
                .put("showMessge", Boolean.TRUE);
        }
        if (!isStatus(notice, ClaimStatusEnum.PART, ClaimStatusEnum.CLAIMED)) {
            return InvokeResult.fail(ResManager.loadKDString("认领通知单尚未认领，不能入账。", "CommonOperationHandler_2", BUNDLE))
                .put("showMessge", Boolean.TRUE);
        }
        // Saved and submitted claim bills both count as unaudited, and any single one blocks
        // posting.
        QFilter[] unaudited = {new QFilter("claimno", "=", notice.getString("billno")),
            new QFilter("billstatus", "in", new String[] {BillStatusEnum.SAVE.getValue(), BillStatusEnum.SUBMIT.getValue()})};
        if (BusinessDataServiceHelper.load(CLAIM_BILL, "id", unaudited).length > 0) {
            return InvokeResult.fail(ResManager.loadKDString("存在未审核的认领单，请审核后再入账。", "CommonOperationHandler_3", BUNDLE))
                .put("showMessge", Boolean.TRUE);
        }
        BigDecimal unclaimed = notice.getBigDecimal("unclaimamount");
        // Only a positive unclaimed amount asks for confirmation. Zero posts straight away.
        if (unclaimed.signum() > 0) {
            return InvokeResult.fail(String.format(ResManager.loadKDString("尚有未认领金额%s，是否继续入账？",
                "CommonOperationHandler_4", BUNDLE), unclaimed.toPlainString())).put("showConfirm", Boolean.TRUE);
        }
        return InvokeResult.success();
    }

    /**
     * The audited claims of the notice that may be rejected, as "rejectData": one {claim bill
     * number, claimer name} per claim.
     */
    public static InvokeResult beforeRejectClaim(String noticeBillNo) {
        List<Object[]> rejectData = new ArrayList<>();
        // "creator.name claimperson" gives the creator's name the alias read just below.
        for (DynamicObject claim : QueryServiceHelper.query(CLAIM_BILL, "billno,creator.name claimperson", new QFilter[] {
            new QFilter("claimno", "=", noticeBillNo), new QFilter("claimtype", "=", ClaimTypeEnum.CLAIM.getValue()),
            new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())})) {
            rejectData.add(new Object[] {claim.getString("billno"), claim.getString("claimperson")});
        }
        if (rejectData.isEmpty()) {
            return InvokeResult.fail(ResManager.loadKDString("没有可驳回的认领结果。", "CommonOperationHandler_5", BUNDLE));
        }
        return InvokeResult.success().put("rejectData", rejectData);
    }

    /**
     * Rejects the claims chosen ("rejectbill": claim bill numbers joined by ",", each possibly
     * followed by its claimer; "rejectreason"): the claim bills go back to saved with the reason,
     * their rows leave the notice, and their amount is unclaimed again.
     */
    public static void rejectClaim(Map returnData, Object noticePk) {
        // The set drops repeated numbers and keeps their order.
        Set<String> billNos = new LinkedHashSet<>();
        for (String item : String.valueOf(returnData.get("rejectbill")).split(",")) {
            // Each item is cut at its first run of two or more whitespace characters. For example,
            // "CL001  claimer" gives "CL001". A single space stays part of the number.
            String billNo = item.trim().split("\\s{2,}")[0];
            if (!billNo.isEmpty()) {
                billNos.add(billNo);
            }
        }
        DynamicObject notice = BusinessDataServiceHelper.loadSingle(noticePk, NOTICE);
        // Nothing changes when the notice is gone or no number was chosen.
        if (notice == null || billNos.isEmpty()) {
            return;
        }
        DynamicObject[] claims = BusinessDataServiceHelper.load(CLAIM_BILL, "id,billno,billstatus,claimamount,rejectreason",
            new QFilter[] {new QFilter("billno", "in", billNos), new QFilter("claimno", "=", notice.getString("billno"))});
        BigDecimal rejected = BigDecimal.ZERO;
        Object reason = returnData.get("rejectreason");
        for (DynamicObject claim : claims) {
            rejected = rejected.add(claim.getBigDecimal("claimamount"));
            claim.set("billstatus", BillStatusEnum.SAVE.getValue());
            claim.set("rejectreason", reason);
        }
        // The claim bills are saved before the notice, in a separate save.
        SaveServiceHelper.save(claims);
        DynamicObjectCollection rows = notice.getDynamicObjectCollection("entryentity");
        // Notice rows are linked to claim bills through the bill number in e_claimbill.
        rows.removeIf(row -> billNos.contains(row.getString("e_claimbill")));
        // claimedamount is floored at zero, while unclaimamount grows by the full amount. Example:
        // claimed 500 and rejected 800 give claimed 0 and unclaimed + 800.
        BigDecimal claimed = notice.getBigDecimal("claimedamount").subtract(rejected).max(BigDecimal.ZERO);
        notice.set("claimedamount", claimed);
        notice.set("unclaimamount", notice.getBigDecimal("unclaimamount").add(rejected));
        // After a reject the status is only WAIT (nothing claimed left) or PART, never CLAIMED.
        notice.set("claimstatus", claimed.signum() == 0 ? ClaimStatusEnum.WAIT.getValue() : ClaimStatusEnum.PART.getValue());
        SaveServiceHelper.save(new DynamicObject[] {notice});
    }

    /** Lets these users (id to name) claim the notices too, and tells them. */
    public static void transpond(Map<Object, String> users, Object[] noticeIds) {
        // With no users or no notices, nothing is saved and no message is sent.
        if (users == null || users.isEmpty() || noticeIds == null) {
            return;
        }
        Map<Object, Map<String, List<Object>>> receivers = new HashMap<>();
        List<DynamicObject> changed = new ArrayList<>();
        for (Object noticeId : noticeIds) {
            DynamicObject notice = BusinessDataServiceHelper.loadSingle(noticeId, NOTICE);
            if (notice == null) {
                continue;
            }
            DynamicObjectCollection scope = notice.getDynamicObjectCollection("entryentity1");
            Set<String> named = new HashSet<>();
            for (DynamicObject row : scope) {
                // Only USER rows count as already named. A user reached through a group, org or
                // role still gets a row of its own.
                if (ClaimAuthorityEnum.USER.getValue().equals(row.getString("claimtype"))) {
                    named.add(row.getString("claimtypeid"));
                }
            }
            for (Map.Entry<Object, String> user : users.entrySet()) {
                // Keys are compared as strings, so a user already listed is not added twice. The
                // key must parse as a long.
                if (named.add(String.valueOf(user.getKey()))) {
                    DynamicObject row = scope.addNew();
                    row.set("claimtype", ClaimAuthorityEnum.USER.getValue());
                    row.set("claimtypeid", Long.valueOf(String.valueOf(user.getKey())));
                    row.set("claimtypename", user.getValue());
                }
            }
            // Each loaded notice is saved and messaged even when it gained no row, and every given
            // user is a receiver.
            changed.add(notice);
            Map<String, List<Object>> kinds = new HashMap<>();
            kinds.put("userids", new ArrayList<>(users.keySet()));
            receivers.put(notice.getPkValue(), kinds);
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        RecClaimHelper.sendClaimNoticeMessage(receivers, "notice");
    }

    /**
     * Merges waiting, unmerged notices of one org, currency and business type into a new notice
     * (mergestatus ALMARGE) with their amounts and claimers; the notices merged get mergestatus
     * MARFED and "mergeid". Different trade dates ask first while isNotConfirm (the person has
     * not confirmed yet). Success gives the new notice's "generateNumber" and "pkId".
     */
    public static InvokeResult mergeClaimAnnounceBill(Object[] noticeIds, boolean isNotConfirm) {
        // A null array, or fewer than two ids, fails before anything loads.
        if (noticeIds == null || noticeIds.length < 2) {
            return InvokeResult.fail(ResManager.loadKDString("请至少选择两条认领通知单进行并案。", "CommonOperationHandler_6", BUNDLE));
        }
        List<DynamicObject> notices = new ArrayList<>();
        Set<String> groups = new HashSet<>();
        Set<Date> tradeDays = new HashSet<>();
        for (Object noticeId : noticeIds) {
            DynamicObject notice = BusinessDataServiceHelper.loadSingle(noticeId, NOTICE);
            if (notice == null) {
                // One missing notice stops the whole merge before anything is saved.
                return noticeGone();
            }
            String mergeStatus = notice.getString("mergestatus");
            if (!isStatus(notice, ClaimStatusEnum.WAIT)
                || !(CasHelper.isEmpty(mergeStatus) || MergeStatusEnum.UNMARGE.getValue().equals(mergeStatus))) {
                return InvokeResult.fail(ResManager.loadKDString("只有待认领且未并案的认领通知单才能并案。", "CommonOperationHandler_7", BUNDLE));
            }
            // The org, currency and business type form one key. A second distinct key fails the
            // merge.
            groups.add(notice.getLong("org") + "|" + notice.getLong("currency") + "|" + notice.getString("businesstype"));
            // Trade times are compared by day, so different times on the same day do not ask.
            tradeDays.add(DateUtils.truncateDate(notice.getDate("tradetime")));
            notices.add(notice);
        }
        if (groups.size() > 1) {
            return InvokeResult.fail(ResManager.loadKDString("只有组织、币别和业务类型相同的认领通知单才能并案。", "CommonOperationHandler_8", BUNDLE));
        }
        // With isNotConfirm false, differing trade dates are accepted.
        if (tradeDays.size() > 1 && isNotConfirm) {
            return InvokeResult.fail(ResManager.loadKDString("所选认领通知单的交易日期不一致，是否继续并案？", "CommonOperationHandler_9", BUNDLE))
                .put("needUserConfirm", Boolean.TRUE);
        }
        // The header fields, tradetime included, come from the first id given.
        DynamicObject first = notices.get(0);
        DynamicObject merged = BusinessDataServiceHelper.newDynamicObject(NOTICE);
        for (String field : new String[] {"org", "currency", "businesstype", "oppunit", "billstatus", "tradetime"}) {
            merged.set(field, first.get(field));
        }
        BigDecimal payAmount = BigDecimal.ZERO;
        BigDecimal reAmount = BigDecimal.ZERO;
        BigDecimal unclaimed = BigDecimal.ZERO;
        DynamicObjectCollection scope = merged.getDynamicObjectCollection("entryentity1");
        Set<String> named = new HashSet<>();
        for (DynamicObject notice : notices) {
            // Amounts are summed. For example, unclaimed 100 and 250 give 350. claimedamount
            // starts at 0 because every notice was waiting.
            payAmount = payAmount.add(notice.getBigDecimal("payamount"));
            reAmount = reAmount.add(notice.getBigDecimal("reamount"));
            unclaimed = unclaimed.add(notice.getBigDecimal("unclaimamount"));
            for (DynamicObject row : notice.getDynamicObjectCollection("entryentity1")) {
                // Claimers are deduplicated by type and id across notices, and the first name seen
                // is kept.
                if (named.add(row.getString("claimtype") + "|" + row.getString("claimtypeid"))) {
                    DynamicObject copy = scope.addNew();
                    copy.set("claimtype", row.get("claimtype"));
                    copy.set("claimtypeid", row.get("claimtypeid"));
                    copy.set("claimtypename", row.get("claimtypename"));
                }
            }
        }
        merged.set("payamount", payAmount);
        merged.set("reamount", reAmount);
        merged.set("unclaimamount", unclaimed);
        merged.set("claimedamount", BigDecimal.ZERO);
        merged.set("claimstatus", ClaimStatusEnum.WAIT.getValue());
        merged.set("mergestatus", MergeStatusEnum.ALMARGE.getValue());
        // The number comes from the code rule, keyed by the first notice's org id.
        String number = CodeRuleHelper.generateNumber(NOTICE, merged, String.valueOf(first.getLong("org")), null);
        merged.set("billno", number);
        merged.set("creator", RequestContext.get().getCurrUserId());
        merged.set("createtime", new Date());
        // The new notice is saved before the source notices are marked, so mergeid points to a
        // saved notice.
        SaveServiceHelper.save(new DynamicObject[] {merged});
        for (DynamicObject notice : notices) {
            notice.set("mergestatus", MergeStatusEnum.MARFED.getValue());
            notice.set("mergeid", merged.getPkValue());
        }
        SaveServiceHelper.save(notices.toArray(new DynamicObject[0]));
        return InvokeResult.success().put("generateNumber", number).put("pkId", merged.getLong("id"));
    }

    /** A merge may be undone while its notice is not claimed; success gives the notice ("claimCenterBill"). */
    public static InvokeResult beforeCancleMerge(Object noticePk) {
        DynamicObject notice = BusinessDataServiceHelper.loadSingle(noticePk, NOTICE);
        if (notice == null) {
            return noticeGone();
        }
        // Only the notice a merge made (ALMARGE) can be undone, not the notices merged into it
        // (MARFED).
        if (!MergeStatusEnum.ALMARGE.getValue().equals(notice.getString("mergestatus"))) {
            return InvokeResult.fail(ResManager.loadKDString("只有并案生成的认领通知单才能取消并案。", "CommonOperationHandler_10", BUNDLE));
        }
        if (!isStatus(notice, ClaimStatusEnum.WAIT)) {
            return InvokeResult.fail(ResManager.loadKDString("已认领的认领通知单不能取消并案。", "CommonOperationHandler_11", BUNDLE));
        }
        return InvokeResult.success().put("claimCenterBill", notice);
    }

    /** Checks a claim bill before an adjust or change bill is made for it. */
    private static InvokeResult beforeClaimBillChange(Object claimBillPk, ClaimTypeEnum type) {
        // An empty key is treated as a missing claim bill.
        DynamicObject claim = CasHelper.isEmpty(claimBillPk) ? null
            : BusinessDataServiceHelper.loadSingle(claimBillPk, CLAIM_BILL, "id,billstatus,claimno");
        if (claim == null) {
            return InvokeResult.fail(ResManager.loadKDString("认领单不存在，请刷新后重试。", "CommonOperationHandler_12", BUNDLE));
        }
        if (!BillStatusEnum.AUDIT.getValue().equals(claim.getString("billstatus"))) {
            return InvokeResult.fail(ResManager.loadKDString("只有已审核的认领单才能调整或变更。", "CommonOperationHandler_13", BUNDLE));
        }
        return checkOwnBills(claim.getString("claimno"), type);
    }

    /**
     * The current user may start a bill of the kind for the notice unless one is already submitted
     * (a message) or saved (its newest one is given as "recentDateId" to open instead).
     */
    private static InvokeResult checkOwnBills(String noticeBillNo, ClaimTypeEnum type) {
        // Only this user's bills of this kind on this notice count. Other people's bills never
        // block.
        QFilter own = new QFilter("claimno", "=", noticeBillNo)
            .and(new QFilter("creator", "=", RequestContext.get().getCurrUserId()))
            .and(new QFilter("claimtype", "=", type.getValue()));
        QFilter submitted = new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getValue());
        // Submitted bills are checked first, so they block even when saved ones also exist.
        if (BusinessDataServiceHelper.load(CLAIM_BILL, "id", new QFilter[] {own, submitted}).length > 0) {
            return InvokeResult.fail(ResManager.loadKDString("存在已提交的认领单，请撤销提交后修改，无需新增新认领单。", "NoticeListPlugin_9", BUNDLE));
        }
        QFilter saved = new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue());
        List<DynamicObject> savedBills = new ArrayList<>();
        Collections.addAll(savedBills, BusinessDataServiceHelper.load(CLAIM_BILL, "id,createtime", new QFilter[] {own, saved}));
        if (savedBills.isEmpty()) {
            return InvokeResult.success();
        }
        // The newest createtime wins. A bill with no createtime only stays chosen when none has
        // one, and ties keep the first loaded.
        DynamicObject recent = savedBills.get(0);
        for (DynamicObject bill : savedBills) {
            Date created = bill.getDate("createtime");
            if (created != null && (recent.getDate("createtime") == null || created.after(recent.getDate("createtime")))) {
                recent = bill;
            }
        }
        return InvokeResult.fail(ResManager.loadKDString("存在暂存的认领单，已帮您打开，无需新增新认领单。", "NoticeListPlugin_10", BUNDLE))
            .put("recentDateId", recent.getPkValue());
    }

    private static DynamicObject loadNotice(Object noticePk) {
        // Only id, billno, claimstatus and unclaimamount are loaded. Callers must read no other
        // field.
        return CasHelper.isEmpty(noticePk) ? null
            : BusinessDataServiceHelper.loadSingle(noticePk, NOTICE, "id,billno,claimstatus,unclaimamount");
    }

    /**
     * True when the status equals any listed value. A null status matches none.
     */
    private static boolean isStatus(DynamicObject notice, ClaimStatusEnum... statuses) {
        String status = notice.getString("claimstatus");
        for (ClaimStatusEnum candidate : statuses) {
            if (candidate.getValue().equals(status)) {
                return true;
            }
        }
        return false;
    }

    private static InvokeResult noticeGone() {
        return InvokeResult.fail(ResManager.loadKDString("认领通知单不存在，请刷新后重试。", "CommonOperationHandler_14", BUNDLE));
    }
}
