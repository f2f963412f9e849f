// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.context;

import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;

/**
 * The signed-in user and org of the running request.
 */
public class RequestContext {

    /**
     * One shared context, user and org 1; the host's is per request.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private final long currUserId = 1L;

    private final long orgId = 1L;

    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    /** The id that ties this request's log lines together. */
    public String getTraceId() {
        return traceId;
    }

    /** The name of the stored user row (bos_user), or null when there is none. */
    public String getUserName() {
        DynamicObject user = DataStore.find("bos_user", currUserId);
        return user == null ? null : user.getString("name");
    }
}
