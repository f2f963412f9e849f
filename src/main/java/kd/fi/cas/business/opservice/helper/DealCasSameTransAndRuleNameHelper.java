package kd.fi.cas.business.opservice.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 取消入账时处理按规则入账的交易明细
 */
public class DealCasSameTransAndRuleNameHelper {

    /**
     * Details whose posting to bills of the entity is cancelled lose the way they were posted
     * (receredway), so a later posting by rule or by hand records its own. The caller saves them.
     */
    public static void dealCancleRuleSameNameTrans(List<DynamicObject> details, String billEntity) {
        // Every detail given is cleared, whatever bill it was posted to. The caller picks the
        // details and saves them.
        for (DynamicObject detail : details) {
            detail.set("receredway", null);
        }
    }
}
