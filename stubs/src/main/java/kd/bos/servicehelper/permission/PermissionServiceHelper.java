// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/** Permissions: every user may do everything, in every org. */
public final class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    /** The orgs the user may work in: every stored bos_org row. */
    public static List<Long> getUserOrgs(long userId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", null)) {
            orgs.add(org.getLong("id"));
        }
        return orgs;
    }
}
