package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * 数据互斥锁
 *
 * Locks bills for an operation, so two users cannot run it on the same bill at once. A lock is
 * held by bill id, entity and operation until it is released.
 */
public class MutexServiceHelper {

    /**
     * The locks live only in this process's memory, and the set itself is the monitor.
     */
    private static final Set<String> LOCKS = new HashSet<>();

    /** Locks each bill; the result tells, by id, whether its lock was got. */
    public static Map<String, Boolean> batchRequest(List<String> ids, String entityName, String operateKey) {
        // The ids must not be null.
        Map<String, Boolean> result = new HashMap<>(ids.size());
        // A whole batch is taken under one monitor, so two batches never interleave.
        synchronized (LOCKS) {
            for (String id : ids) {
                // add returns false when another holder has the key already.
                result.put(id, LOCKS.add(lockKey(id, entityName, operateKey)));
            }
        }
        return result;
    }

    /** Releases the locks of these bills. */
    public static void batchRelease(List<String> ids, String entityName, String operateKey) {
        // A null list releases nothing. Releasing a lock that is not held has no effect.
        if (ids == null) {
            return;
        }
        synchronized (LOCKS) {
            for (String id : ids) {
                LOCKS.remove(lockKey(id, entityName, operateKey));
            }
        }
    }

    /**
     * The ids of the bills whose lock was got; each bill whose lock was not got adds an error
     * naming it.
     */
    public static List<String> getRequestResultList(DynamicObject[] bills, List<OperateErrorInfo> errors,
        Map<String, Boolean> request) {
        List<String> locked = new ArrayList<>();
        for (DynamicObject bill : bills) {
            String id = String.valueOf(bill.getPkValue());
            // The text of the key must match the ids given to batchRequest.
            Boolean got = request.get(id);
            if (Boolean.TRUE.equals(got)) {
                locked.add(id);
            } else if (got != null) {
                String message = String.format(ResManager.loadKDString("单据%s正在被其他用户处理，请稍后再试。",
                    "MutexServiceHelper_0", "fi-cas-business"), bill.getString("billno"));
                errors.add(CasHelper.getOperateErrorInfo(bill.getPkValue(), message, null));
            }
        }
        return locked;
    }

    private static String lockKey(String id, String entityName, String operateKey) {
        // For example, "cas_paybill/audit/123". Different operations on one bill do not block each
        // other.
        return entityName + "/" + operateKey + "/" + id;
    }
}
