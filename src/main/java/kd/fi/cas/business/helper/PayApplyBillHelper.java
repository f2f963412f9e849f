package kd.fi.cas.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cas.enums.PayStatusEnum;

/**
 * 付款申请单帮助
 */
public class PayApplyBillHelper {

    /**
     * The draft ids held by the rows of a payment apply bill (multi-reference entry_draftbill).
     * With {@code isClancel}, rows whose pay status is cancelled are left out: their drafts are
     * free again.
     */
    public static List<Long> getDraftBillList(DynamicObjectCollection payInfos, boolean isClancel) {
        List<Long> draftIds = new ArrayList<>();
        if (payInfos == null) {
            return draftIds;
        }
        for (DynamicObject payInfo : payInfos) {
            // Cancelled rows are skipped only when isClancel is set.
            if (isClancel && PayStatusEnum.CLANCEL.getValue().equals(payInfo.getString("entry_paystatus"))) {
                continue;
            }
            DynamicObjectCollection drafts = payInfo.getDynamicObjectCollection("entry_draftbill");
            if (drafts == null) {
                continue;
            }
            for (DynamicObject draft : drafts) {
                Long draftId = draft.getLong("fbasedataid");
                // Id 0 means no draft. Repeated ids are kept once, in first-seen order: rows
                // holding 5,7 and 7,9 give 5,7,9.
                if (draftId != 0L && !draftIds.contains(draftId)) {
                    draftIds.add(draftId);
                }
            }
        }
        return draftIds;
    }
}
