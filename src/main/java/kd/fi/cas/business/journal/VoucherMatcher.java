package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Finds the vouchers (gl_voucher) of journal rows: the voucher a journal was booked from, or the
 * vouchers made from the journal's source bill (gl_voucher fields sourcebilltype and sourcebill).
 */
public class VoucherMatcher {

    /** The voucher ids of each journal row; every row given has an entry, maybe empty. */
    public Map<DynamicObject, Collection<Long>> findRelatedVouchers(List<DynamicObject> journals, String journalEntity) {
        // Every journal given gets a key, even one with no vouchers.
        Map<DynamicObject, Collection<Long>> result = new HashMap<>();
        for (DynamicObject journal : journals) {
            result.put(journal, relatedVouchers(storedOrGiven(journal, journalEntity)));
        }
        return result;
    }

    /** The stored version of a journal row, or the row itself when it is not stored. */
    static DynamicObject storedOrGiven(DynamicObject journal, String journalEntity) {
        // One load for each journal row. A row with no stored version uses its own values.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(journal.getPkValue(), journalEntity);
        return stored == null ? journal : stored;
    }

    /** The voucher ids of a journal row as {@link #storedOrGiven} gives it. */
    static Collection<Long> relatedVouchers(DynamicObject source) {
        String sourceBillType = source.getString("sourcebilltype");
        Object sourceBillId = source.get("sourcebillid");
        Collection<Long> voucherIds = new ArrayList<>();
        if ("gl_voucher".equals(sourceBillType)) {
            // For a voucher source, the source bill id is the voucher id. The voucher is not
            // looked up here.
            voucherIds.add(source.getLong("sourcebillid"));
        } else if (sourceBillType != null && sourceBillId != null) {
            // Every voucher made from the source bill is returned, so one bill can give several
            // vouchers.
            for (DynamicObject voucher : QueryServiceHelper.query("gl_voucher", "id", new QFilter[] {
                    new QFilter("sourcebilltype", "=", sourceBillType), new QFilter("sourcebill", "=", sourceBillId)})) {
                voucherIds.add(voucher.getLong("id"));
            }
        }
        return voucherIds;
    }
}
