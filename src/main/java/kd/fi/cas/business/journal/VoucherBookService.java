package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Voucher numbers for journal rows.
 */
public class VoucherBookService {

    /**
     * The source numbers of journal rows: the related vouchers as "type number" joined with ","
     * and, for a journal booked from a voucher, the voucher numbers as its bill number;
     * otherwise the journal's own source bill number. A journal with no voucher found has no
     * entry, so it keeps its own source bill number.
     */
    public Map<DynamicObject, SourceNumber> getSourceNumbers(List<DynamicObject> journals, String journalEntity) {
        Map<DynamicObject, DynamicObject> sources = new HashMap<>();
        Map<DynamicObject, Collection<Long>> related = new HashMap<>();
        for (DynamicObject journal : journals) {
            // The stored row is preferred, so the source fields come from the database. An unsaved
            // row uses its own values.
            DynamicObject source = VoucherMatcher.storedOrGiven(journal, journalEntity);
            sources.put(journal, source);
            // One load for each journal, plus one voucher query for each journal that has a
            // non-voucher source bill.
            related.put(journal, VoucherMatcher.relatedVouchers(source));
        }
        // The vouchers of all journals are read in one query.
        Map<Long, DynamicObject> vouchers = queryVouchers(related, "vouchertype.name,billno");
        Map<DynamicObject, SourceNumber> result = new HashMap<>();
        for (Map.Entry<DynamicObject, Collection<Long>> entry : related.entrySet()) {
            List<String> typeNumbers = new ArrayList<>();
            List<String> numbers = new ArrayList<>();
            for (Long voucherId : entry.getValue()) {
                DynamicObject voucher = vouchers.get(voucherId);
                // Voucher ids with no voucher found are skipped.
                if (voucher != null) {
                    typeNumbers.add(voucher.getString("vouchertype.name") + " " + voucher.getString("billno"));
                    numbers.add(voucher.getString("billno"));
                }
            }
            // A journal with no voucher found gets no entry in the result, so it keeps its own
            // source bill number.
            if (typeNumbers.isEmpty()) {
                continue;
            }
            DynamicObject journal = entry.getKey();
            DynamicObject source = sources.get(journal);
            // Taken from the same source row used to find the vouchers, so the type matches.
            String sourceBillType = source.getString("sourcebilltype");
            SourceNumber sourceNumber = new SourceNumber();
            sourceNumber.setSourceType(sourceBillType);
            // For example, vouchers "Rec 1" and "Rec 2" give "Rec 1,Rec 2". For a gl_voucher
            // source the bill number is then "1,2".
            sourceNumber.setVoucherNo(String.join(",", typeNumbers));
            sourceNumber.setBillno("gl_voucher".equals(sourceBillType) ? String.join(",", numbers)
                : source.getString("sourcebillnumber"));
            result.put(journal, sourceNumber);
        }
        return result;
    }

    /** The vouchers named in the map, by id, with the fields asked for. */
    public Map<Long, DynamicObject> queryVouchers(Map<DynamicObject, Collection<Long>> voucherIdsByJournal, String fields) {
        // A voucher related to several journals is queried once.
        Set<Long> voucherIds = new HashSet<>();
        voucherIdsByJournal.values().forEach(voucherIds::addAll);
        Map<Long, DynamicObject> vouchers = new HashMap<>();
        if (voucherIds.isEmpty()) {
            // Nothing to look up, so no query is made.
            return vouchers;
        }
        for (DynamicObject voucher : QueryServiceHelper.query("gl_voucher", "id," + fields,
                new QFilter[] {new QFilter("id", "in", voucherIds)})) {
            vouchers.put(voucher.getLong("id"), voucher);
        }
        return vouchers;
    }
}
