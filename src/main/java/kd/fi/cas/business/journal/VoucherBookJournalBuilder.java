package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Builds the journals to book from a voucher: one for each entry that names a bank or cash account.
 */
public class VoucherBookJournalBuilder {

    public List<JournalInfo> getJournalInfoList(DynamicObject voucher) {
        List<JournalInfo> journals = new ArrayList<>();
        for (DynamicObject entry : voucher.getDynamicObjectCollection("entries")) {
            // An entry with neither a bank nor a cash account gives no journal. An entry that
            // names both gives one. Journals keep the order of the entries.
            if (entry.getDynamicObject("accountbank") != null || entry.getDynamicObject("accountcash") != null) {
                journals.add(new JournalInfo(voucher, entry));
            }
        }
        return journals;
    }
}
