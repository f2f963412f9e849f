package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织
 *
 * The orgs a user may work in for a permission item, and an org's cash settings. Permission
 * follows the orgs the host lets the user work in.
 */
public class OrgHelper {

    /**
     * The fund orgs ("bos_org" rows: id, number, name) the user holds the permission in; an org
     * marked as no fund org (fisbankroll "0") is left out.
     */
    public static DynamicObjectCollection getAuthorizedBankOrg(long userId, String... appEntityAndPermItem) {
        // Only orgs the host lets the user work in are queried. Of those, only orgs whose fund
        // flag is exactly "0" are dropped; any other value is kept.
        return userOrgs(userId, new QFilter("fisbankroll", "!=", "0"));
    }

    public static List<Long> getAuthorizedBankOrgId(long userId, String... appEntityAndPermItem) {
        return getIdList(getAuthorizedBankOrg(userId, appEntityAndPermItem));
    }

    /** The accounting orgs the user holds the permission in. */
    public static DynamicObjectCollection getAuthorizedAcctOrg(long userId, String... appEntityAndPermItem) {
        return userOrgs(userId, null);
    }

    private static DynamicObjectCollection userOrgs(long userId, QFilter kind) {
        return QueryServiceHelper.query("bos_org", "id,number,name",
            new QFilter[] {new QFilter("id", "in", PermissionServiceHelper.getUserOrgs(userId)), kind});
    }

    /**
     * The ids of the rows: plain rows by their id, rows of a multi-reference field by the row
     * they refer to.
     */
    public static List<Long> getIdList(DynamicObjectCollection rows) {
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // Rows read from a multi-reference field carry the referenced id in fbasedataid, so
            // that id wins over the row's own id when the field is present.
            ids.add(row.containsProperty("fbasedataid") ? row.getLong("fbasedataid") : row.getLong("id"));
        }
        return ids;
    }

    /** The orgs, among these, that finished their init in the given init entity. */
    public static List<Long> getInitCasOrgIds(String initEntity, List<Long> orgIds) {
        List<Long> ids = new ArrayList<>();
        // Orgs with no init in this entity, or with an init that is not finished, are left out, so
        // the result can be shorter than orgIds.
        for (DynamicObject init : QueryServiceHelper.query(initEntity, "org",
            new QFilter[] {new QFilter("org", "in", orgIds), new QFilter("isfinishinit", "=", Boolean.TRUE)})) {
            ids.add(init.getLong("org"));
        }
        return ids;
    }

    /** The org's base currency: the standard currency of its cash management init, or null. */
    public static DynamicObject getBaseCurrency(long orgId) {
        DynamicObject init = PeriodHelper.getCasInitInfo(orgId);
        // Null when the org has no cash management init.
        return init == null ? null : init.getDynamicObject("standardcurrency");
    }
}
