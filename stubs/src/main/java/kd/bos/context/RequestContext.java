// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.context;

/**
 * The signed-in user and org of the running request.
 */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private final long currUserId = 1L;

    private final long orgId = 1L;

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
}
