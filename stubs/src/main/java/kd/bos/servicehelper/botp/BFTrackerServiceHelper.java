// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormList;

/**
 * Links between bills: stored rows of botp_link with fields sourceentity and sourceid (the bill a
 * bill was made from) and targetentity and targetid (the bill made from it).
 */
public final class BFTrackerServiceHelper {

    private BFTrackerServiceHelper() {
    }

    /**
     * The bills made from the given bills, by target entity. Links are kept under the entity whose
     * rows the bills are, so another view of those rows finds them too.
     */
    public static Map<String, HashSet<Long>> findTargetBills(String sourceEntity, Long[] sourceIds) {
        Map<String, HashSet<Long>> targets = new HashMap<>();
        for (DynamicObject link : QueryServiceHelper.query("botp_link", "targetentity,targetid", new QFilter[] {
            new QFilter("sourceentity", "=", FormList.tableOf(sourceEntity)), new QFilter("sourceid", "in", sourceIds)})) {
            targets.computeIfAbsent(link.getString("targetentity"), k -> new HashSet<>()).add(link.getLong("targetid"));
        }
        return targets;
    }
}
