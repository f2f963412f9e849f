package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 单据关联关系 (links between bills): the host keeps a link as a row of botp_link with the bill
 * it was made from ({@code sourceentity}, {@code sourceid}) and the bill made from it
 * ({@code targetentity}, {@code targetid}).
 */
public class CasBotpHelper {

    private static final Log LOGGER = LogFactory.getLog(CasBotpHelper.class);

    private static final String LINK = "botp_link";

    private static final String LINK_FIELDS = "id,sourceentity,sourceid,targetentity,targetid";

    /**
     * Removes the links of a bill whose own or other side belongs to one of the entities, in
     * either direction.
     */
    public static void deleteRation(Object billId, String[] entities) {
        List<String> entityList = Arrays.asList(entities);
        List<Object> linkIds = new ArrayList<>();
        // billId must print as a long; anything else makes parseLong throw.
        long id = Long.parseLong(String.valueOf(billId));
        // The id is matched on either side of the link. The entity test that follows decides which
        // links go.
        QFilter touches = new QFilter("sourceid", "=", id).or(new QFilter("targetid", "=", id));
        for (DynamicObject link : QueryServiceHelper.query(LINK, LINK_FIELDS, new QFilter[] {touches})) {
            // The link goes when either of its sides is one of the listed entities, whichever side
            // the bill is on.
            if (entityList.contains(link.getString("sourceentity"))
                || entityList.contains(link.getString("targetentity"))) {
                linkIds.add(link.getLong("id"));
            }
        }
        deleteLinks(linkIds);
    }

    /** Removes the links from one bill to another. */
    public static void deleteRation(Long sourceBillId, Long targetBillId) {
        List<Object> linkIds = new ArrayList<>();
        for (DynamicObject link : QueryServiceHelper.query(LINK, LINK_FIELDS, new QFilter[] {
            new QFilter("sourceid", "=", sourceBillId), new QFilter("targetid", "=", targetBillId)})) {
            linkIds.add(link.getLong("id"));
        }
        deleteLinks(linkIds);
    }

    private static void deleteLinks(List<Object> linkIds) {
        // With no links found, no delete is issued.
        if (!linkIds.isEmpty()) {
            DeleteServiceHelper.delete(LINK, new QFilter[] {new QFilter("id", "in", linkIds)});
        }
    }

    /** Links a bill to the bills made from it; a link that exists already is kept as it is. */
    public static void saveRelation(String sourceEntity, Long sourceBillId, String targetEntity, List<Long> targetBillIds) {
        // The ids already linked from this source to this target entity are collected first, so no
        // second link is made for them.
        Set<Long> linked = new HashSet<>();
        for (DynamicObject link : QueryServiceHelper.query(LINK, "targetid", new QFilter[] {
            new QFilter("sourceentity", "=", sourceEntity), new QFilter("sourceid", "=", sourceBillId),
            new QFilter("targetentity", "=", targetEntity), new QFilter("targetid", "in", targetBillIds)})) {
            linked.add(link.getLong("targetid"));
        }
        List<DynamicObject> links = new ArrayList<>();
        for (Long targetBillId : targetBillIds) {
            // Each unlinked id gets a new link for each time it is listed, so an id given twice
            // gets two.
            if (!linked.contains(targetBillId)) {
                DynamicObject link = BusinessDataServiceHelper.newDynamicObject(LINK);
                link.set("sourceentity", sourceEntity);
                link.set("sourceid", sourceBillId);
                link.set("targetentity", targetEntity);
                link.set("targetid", targetBillId);
                links.add(link);
            }
        }
        if (!links.isEmpty()) {
            SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The same, for a single made bill.
     */
    public static void saveRelation(String sourceEntity, Long sourceBillId, String targetEntity, Long targetBillId) {
        saveRelation(sourceEntity, sourceBillId, targetEntity, Collections.singletonList(targetBillId));
    }

    /** The bills of the source entity that the bill was made from. */
    public static Set<Long> getSrcBillByDestBill(Long targetBillId, String targetEntity, String sourceEntity) {
        // Several links to the same source give its id once, in the order found.
        Set<Long> sourceIds = new LinkedHashSet<>();
        for (DynamicObject link : QueryServiceHelper.query(LINK, "sourceid", new QFilter[] {
            new QFilter("targetentity", "=", targetEntity), new QFilter("targetid", "=", targetBillId),
            new QFilter("sourceentity", "=", sourceEntity)})) {
            sourceIds.add(link.getLong("sourceid"));
        }
        return sourceIds;
    }

    /** Whether a bill of the target entity was made from one of the bills. */
    public static Boolean isFindTargetBill(String sourceEntity, String targetEntity, Long[] sourceBillIds) {
        // No particular target bill is asked about; any bill of the target entity made from one of
        // the source bills counts.
        return QueryServiceHelper.exists(LINK, new QFilter[] {new QFilter("sourceentity", "=", sourceEntity),
            new QFilter("sourceid", "in", sourceBillIds), new QFilter("targetentity", "=", targetEntity)});
    }

    /**
     * The ids of the bills linked from the source entity to the target entity: the target bills,
     * or with {@code sourceSide} the source bills.
     */
    public static List<String> getIdByLink(String sourceEntity, String targetEntity, boolean sourceSide) {
        // Each id appears once, in the order first found.
        Set<String> ids = new LinkedHashSet<>();
        for (DynamicObject link : QueryServiceHelper.query(LINK, "sourceid,targetid", new QFilter[] {
            new QFilter("sourceentity", "=", sourceEntity), new QFilter("targetentity", "=", targetEntity)})) {
            ids.add(link.getString(sourceSide ? "sourceid" : "targetid"));
        }
        return new ArrayList<>(ids);
    }

    /**
     * Opens the list of the source entity to pick the rows to draw from; the picked rows come
     * back to the close callback.
     */
    public static void doBeforeDraw(IFormView view, String sourceEntity, String targetEntity, boolean multiSelect,
        QFilter filter, CloseCallBack closeCallBack) {
        ListShowParameter parameter = new ListShowParameter();
        // The lookup list form; the source entity's list is shown in it.
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(sourceEntity);
        parameter.setLookUp(true);
        parameter.setMultiSelect(multiSelect);
        parameter.getListFilterParameter().setFilter(filter);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(closeCallBack);
        // Modal, so the picked rows reach the callback when the list closes.
        view.showForm(parameter);
    }

    /**
     * Draws the picked rows of another product's bill into the open bill by the conversion rule
     * between the two; with no rule the open bill stays as it is and the draw is logged.
     */
    public static void doDraw(IFormView view, String sourceEntity, String targetEntity, ListSelectedRowCollection rows) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(sourceEntity);
        args.setTargetEntityNumber(targetEntity);
        args.setSelectedRows(new ArrayList<>(rows));
        // Without a conversion rule between the entities no target is built. That case is only
        // logged, and the user is not told.
        if (ConvertServiceHelper.draw(args, view.getModel()).getTargets().isEmpty()) {
            LOGGER.info("draw " + sourceEntity + " " + Arrays.toString(rows.getPrimaryKeyValues()) + " into "
                + targetEntity + ": no conversion rule");
        }
    }

    /** Opens the bill a journal row was made from, or tells that it has none. */
    public static void showParamter(String journalEntity, long journalId, String operation, IFormView view) {
        DynamicObject journal = BusinessDataServiceHelper.loadSingle(journalId, journalEntity,
            "sourcebilltype,sourcebillid");
        String sourceEntity = journal == null ? null : journal.getString("sourcebilltype");
        // The checks run in this order so a journal that is missing, or has no source type, stops
        // before getLong is called on it. A source bill that no longer exists also counts as none.
        if (CasHelper.isEmpty(sourceEntity) || CasHelper.isEmpty(journal.getLong("sourcebillid"))
            || BusinessDataServiceHelper.loadSingle(journal.getLong("sourcebillid"), sourceEntity) == null) {
            view.showTipNotification(ResManager.loadKDString("没有可联查的源单。", "CasBotpHelper_0", "fi-cas-business"));
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(sourceEntity);
        parameter.setPkId(journal.getLong("sourcebillid"));
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /** Opens, for each entity, the list of its bills with these ids. */
    public static void showTrackParameter(List<Tuple<String, List<Long>>> bills, IFormView view) {
        // Each entity opens its own list in a new tab, filtered to its ids.
        for (Tuple<String, List<Long>> entityBills : bills) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId(entityBills.getItem1());
            parameter.getListFilterParameter().setFilter(new QFilter("id", "in", entityBills.getItem2()));
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(parameter);
        }
    }
}
