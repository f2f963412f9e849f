package kd.fi.cas.helper;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 功能权限
 *
 * Whether the current user holds a permission item on an entity in an org. The user holds the
 * permissions of the orgs the host lets the user work in.
 */
public class PermissionHelper {

    /**
     * Any permission item on any entity counts as held in every org the user may work in; the
     * entity and item arguments do not narrow the result.
     */
    public static boolean checkCurrentUserPermission(long orgId, String entityName, String permItemId) {
        return PermissionServiceHelper.getUserOrgs(RequestContext.get().getCurrUserId()).contains(orgId);
    }

    /**
     * The app id does not narrow the check either.
     */
    public static boolean checkCurrentUserPermission(String appId, long orgId, String entityName,
        String permItemId) {
        return checkCurrentUserPermission(orgId, entityName, permItemId);
    }

    /**
     * Add and edit rights both come down to org membership, so they always agree.
     */
    public static boolean hasAddNewRight(long orgId, String entityName) {
        return checkCurrentUserPermission(orgId, entityName, null);
    }

    public static boolean hasEditRight(long orgId, String entityName) {
        return checkCurrentUserPermission(orgId, entityName, null);
    }
}
