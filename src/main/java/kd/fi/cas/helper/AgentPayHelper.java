package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 代发单与交易明细的匹配 (agent-payment bills matched to bank transactions).
 */
public class AgentPayHelper {

    /**
     * Whether the whole bill is matched: the header carries a bank check flag and so does every
     * one of its entry rows.
     */
    public static boolean isMatched(DynamicObject agentPayBill) {
        // The header flag is checked first, so an unflagged header fails without reading the rows.
        if (CasHelper.isEmpty(agentPayBill.getString("bankcheckflag"))) {
            return false;
        }
        DynamicObjectCollection rows = agentPayBill.getDynamicObjectCollection("entry");
        // A bill with no entry rows is never matched, even when its header is flagged.
        if (rows == null || rows.isEmpty()) {
            return false;
        }
        for (DynamicObject row : rows) {
            if (CasHelper.isEmpty(row.getString("e_bankcheckflag"))) {
                return false;
            }
        }
        return true;
    }
}
