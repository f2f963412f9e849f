package kd.fi.cas.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

/**
 * Asks the source bill's product whether an operation on a payment bill may run.
 */
public class WriteBackServiceImpl {

    /**
     * The instance holds no state, so one instance serves every caller.
     */
    private static final WriteBackServiceImpl INSTANCE = new WriteBackServiceImpl();

    public static WriteBackServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * The refusal message of the source bill's product, or null when the operation may run. The
     * source bills' products have no write-back receivers here, so none refuses.
     */
    public String validate(DynamicObject bill, WriteBackOperateEnum operate, Class<?> consumer, String sourceBillType) {
        // This always returns null, so every operation may run. The arguments are not read.
        return null;
    }
}
