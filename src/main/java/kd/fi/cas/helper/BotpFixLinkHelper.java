package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 修复行关联 (entry rows of a bill pushed from a whole source bill: each row is tied to the
 * source entry row in the same position).
 */
public class BotpFixLinkHelper {

    /**
     * Gives every entry row of the bill that has no source entry id the id of the source entry
     * row in its position. The source bill is the one with this id in the entity the bill's
     * {@code sourceTypeField} names; rows beyond the source's rows keep no link.
     */
    public void fixRowLink(DynamicObject bill, String entryName, String sourceTypeField, String sourceBillId,
        String sourceEntryName, String sourceEntryIdField) {
        String sourceEntity = bill.getString(sourceTypeField);
        // sourceBillId must pass isNum before Long.valueOf parses it. Without a source type there
        // is no entity to load.
        if (CasHelper.isEmpty(sourceEntity) || !CasHelper.isNum(sourceBillId)) {
            return;
        }
        DynamicObject source = BusinessDataServiceHelper.loadSingle(Long.valueOf(sourceBillId), sourceEntity);
        if (source == null) {
            return;
        }
        DynamicObjectCollection sourceRows = source.getDynamicObjectCollection(sourceEntryName);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryName);
        // Rows are paired by position, and the loop stops at the shorter of the two lists. A
        // source with no such entry links nothing.
        for (int i = 0; i < rows.size() && sourceRows != null && i < sourceRows.size(); i++) {
            // A row that already has a source entry id keeps it. Changes stay on the bill in
            // memory; nothing is saved here.
            if (CasHelper.isEmpty(rows.get(i).get(sourceEntryIdField))) {
                rows.get(i).set(sourceEntryIdField, sourceRows.get(i).getPkValue());
            }
        }
    }
}
