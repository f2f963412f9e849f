package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 结算记录查询
 *
 * Settlement records ("ap_settlerecord", "ar_settlerecord") settle one main bill (header fields
 * mainbillentity, mainbillid) with assistant bills (entry "entry" with asstbillentity, asstbillid);
 * the header's settlerelation tells the kind of settlement.
 */
public class SettleRecordQueryHelperForCas {

    /** The ids of the settlement records in which these bills are the main bill. */
    public static Set<Long> getSettleIdsByMain(String settleEntity, String billEntity, Object[] billIds) {
        // Main bills sit on the header, so each record gives one row. Duplicate ids are still
        // collapsed, in first-seen order.
        return getSettleIds(settleEntity, mainFilter(billEntity, billIds, null));
    }

    /** The ids of the settlement records in which these bills are assistant bills. */
    public static Set<Long> getSettleIdsByAsst(String settleEntity, String billEntity, Object[] billIds) {
        Set<Long> ids = new LinkedHashSet<>();
        // One record can come back once per entry row naming these bills. The set keeps its id
        // once.
        for (DynamicObject row : queryAsst(settleEntity, billEntity, billIds, null)) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** Those of these bills that are the main bill of a settlement record passing the filter. */
    public static List<Long> getBillIdsByMain(String settleEntity, String billEntity, Object[] billIds,
        QFilter otherFilter) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(settleEntity, "mainbillid",
            mainFilter(billEntity, billIds, otherFilter))) {
            // A bill that is main in several records appears once, in the order first found.
            ids.add(row.getLong("mainbillid"));
        }
        return new ArrayList<>(ids);
    }

    /** Those of these bills that are assistant bills of a settlement record passing the filter. */
    public static List<Long> getBillIdsByAsst(String settleEntity, String billEntity, Object[] billIds,
        QFilter otherFilter) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : queryAsst(settleEntity, billEntity, billIds, otherFilter)) {
            ids.add(row.getLong("asstbillid"));
        }
        return new ArrayList<>(ids);
    }

    /**
     * Whether any settlement record has one of these bills as its main bill and also passes the
     * extra filter.
     */
    public static boolean isExistsSettlesByMain(String settleEntity, String billEntity, Object[] billIds,
        QFilter otherFilter) {
        return QueryServiceHelper.exists(settleEntity, mainFilter(billEntity, billIds, otherFilter));
    }

    /**
     * Whether any settlement record has one of these bills as an assistant bill and also passes
     * the extra filter.
     */
    public static boolean isExistsSettlesByAsst(String settleEntity, String billEntity, Object[] billIds,
        QFilter otherFilter) {
        // This loads all matching assistant rows just to test whether any exist.
        return !queryAsst(settleEntity, billEntity, billIds, otherFilter).isEmpty();
    }

    private static Set<Long> getSettleIds(String settleEntity, QFilter[] filters) {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(settleEntity, "id", filters)) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** The assistant rows naming these bills, one row per entry row (id, asstbillid). */
    private static DynamicObjectCollection queryAsst(String settleEntity, String billEntity, Object[] billIds,
        QFilter otherFilter) {
        // The alias "asstbillid" is what getBillIdsByAsst reads back. Renaming it breaks that
        // lookup.
        return QueryServiceHelper.query(settleEntity, "id,entry.asstbillid asstbillid",
            new QFilter[] {new QFilter("entry.asstbillentity", "=", billEntity),
                new QFilter("entry.asstbillid", "in", billIds), otherFilter});
    }

    private static QFilter[] mainFilter(String billEntity, Object[] billIds, QFilter otherFilter) {
        // The entity condition keeps a bill of another type with the same id from matching.
        return new QFilter[] {new QFilter("mainbillentity", "=", billEntity),
            new QFilter("mainbillid", "in", billIds), otherFilter};
    }
}
