package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.cas.enums.ClaimAuthorityEnum;
import kd.fi.cas.enums.MergeStatusEnum;

/**
 * 收款认领
 *
 * Claim notices ("cas_claimcenterbill"). Notices merged into one (mergestatus MARFED) keep the id
 * of the notice they were merged into in "mergeid"; that notice has mergestatus ALMARGE. A
 * notice's "sourceid" is the bank trade detail or receivable draft it announces, and its entry
 * "entryentity1" names who may claim it (claimtype, claimtypeid).
 */
public class RecClaimHelper {

    private static final Log LOGGER = LogFactory.getLog(RecClaimHelper.class);

    private static final String NOTICE = "cas_claimcenterbill";

    /** The notices merged into this one, with the source and trade fields their callers show. */
    public static List<DynamicObject> getAllChildNoticeBill(Object noticeId) {
        // Returns an empty list when nothing was merged into the notice. The list is fixed-size,
        // so adding to it throws.
        return Arrays.asList(BusinessDataServiceHelper.load(NOTICE, "id,sourceid,tradedetailno,detailid,bankdetailno,"
            + "accountbank,bank,tradetime,reamount,payamount,oppunit,oppbanknumber,oppbank,datasource,description,"
            + "draftbilltype,draftbillexpiredate,drawername",
            new QFilter[] {new QFilter("mergeid", "=", noticeId),
                new QFilter("mergestatus", "=", MergeStatusEnum.MARFED.getValue())}));
    }

    /**
     * The trade details (or drafts) behind each notice, by notice id: a merged notice's come from
     * the notices merged into it, any other notice's is its own source.
     */
    public static HashMap<Object, List<Object>> getAllChildNoticeBatchBill(DynamicObject[] notices) {
        // Every notice gets an entry, even one with no source, so callers can look up any notice
        // they passed. A notice given twice keeps its last list.
        HashMap<Object, List<Object>> sources = new HashMap<>(notices.length);
        for (DynamicObject notice : notices) {
            List<Object> sourceIds = new ArrayList<>();
            // A merged notice takes its children's sources. Its own sourceid is not added.
            if (MergeStatusEnum.ALMARGE.getValue().equals(notice.getString("mergestatus"))) {
                // This runs one query per merged notice.
                for (DynamicObject child : getAllChildNoticeBill(notice.getPkValue())) {
                    sourceIds.add(child.getLong("sourceid"));
                }
            } else if (CasHelper.isNotEmpty(notice.get("sourceid"))) {
                sourceIds.add(notice.getLong("sourceid"));
            }
            sources.put(notice.getPkValue(), sourceIds);
        }
        return sources;
    }

    /** The notices the current user may claim: those naming the user, or one of the user's orgs. */
    public static QFilter getAuthorityQfilter() {
        long userId = RequestContext.get().getCurrUserId();
        // Matches a notice whose claim entry names the current user directly.
        QFilter byUser = new QFilter("entryentity1.claimtype", "=", ClaimAuthorityEnum.USER.getValue())
            .and(new QFilter("entryentity1.claimtypeid", "=", userId));
        // Matches a notice whose claim entry names one of the orgs the user may work in.
        QFilter byOrg = new QFilter("entryentity1.claimtype", "=", ClaimAuthorityEnum.USERORG.getValue())
            .and(new QFilter("entryentity1.claimtypeid", "in", PermissionServiceHelper.getUserOrgs(userId)));
        // Either match is enough for the user to claim the notice.
        return byUser.or(byOrg);
    }

    /** Opens, read-only, the core bill of a row of the claim entry "entryentity". */
    public static void openCoreBillNo(IFormView view, int rowIndex) {
        IDataModel model = view.getModel();
        Object coreBillType = model.getValue("e_corebilltype", rowIndex);
        Object coreBillId = model.getValue("e_corebillid", rowIndex);
        // The load runs only when both values are present, because the check short-circuits. A
        // bill deleted since it was linked gets the same tip as a missing link.
        if (CasHelper.isEmpty(coreBillType) || CasHelper.isEmpty(coreBillId)
            || BusinessDataServiceHelper.loadSingle(coreBillId, coreBillType.toString(), "id") == null) {
            view.showTipNotification(ResManager.loadKDString("核心单据不存在，请检查该单据是否被删除。",
                "RecClaimHelper_0", "fi-cas-business"));
            return;
        }
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(coreBillType.toString());
        showParameter.setPkId(coreBillId);
        // The bill opens read-only, so it cannot be edited from the claim.
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(showParameter);
    }

    /**
     * Tells those who may claim each notice about it ("notice") or that it was withdrawn
     * ("cancel"). The receivers are given by kind: userids, usergroupids, orgids, roleids. With no
     * message service here, the messages go to the log.
     */
    public static void sendClaimNoticeMessage(Map<Object, Map<String, List<Object>>> receivers, String type) {
        // Writes one log line per notice. An empty map sends nothing, and the type is not checked.
        for (Map.Entry<Object, Map<String, List<Object>>> notice : receivers.entrySet()) {
            LOGGER.info("claim notice {} message \"{}\" to {}", notice.getKey(), type, notice.getValue());
        }
    }
}
