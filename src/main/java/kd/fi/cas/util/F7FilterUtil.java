package kd.fi.cas.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.helper.OrgHelper;

/**
 * 组织F7过滤 (limits an organization picker to the organizations the user may use)
 */
public class F7FilterUtil {

    /**
     * Limits the picker to the fund organizations the current user holds the permission item on
     * for the entity, and to the given organizations unless they are null (an empty list offers
     * none).
     */
    public static ListShowParameter bankrollOrgF7QFilter(BeforeF7SelectEvent event, String appId, String entity,
            String permItem, List<Long> orgIds) {
        List<Long> authorized = OrgHelper.getAuthorizedBankOrgId(currentUserId(), appId, entity, permItem);
        return filter(event, authorized, orgIds);
    }

    /**
     * Limits the picker to the accounting organizations the current user holds the permission item
     * on for the entity, and to the given organizations unless they are null (an empty list offers
     * none).
     */
    public static ListShowParameter accountingOrgF7QFilter(BeforeF7SelectEvent event, String appId, String entity,
            String permItem, List<Long> orgIds) {
        List<Long> authorized = OrgHelper.getIdList(
                OrgHelper.getAuthorizedAcctOrg(currentUserId(), appId, entity, permItem));
        return filter(event, authorized, orgIds);
    }

    private static ListShowParameter filter(BeforeF7SelectEvent event, List<Long> authorized, List<Long> orgIds) {
        // Null puts no limit beyond the user's permission; the order stays that of the authorized
        // list.
        List<Long> allowed = orgIds == null ? authorized
                : authorized.stream().filter(orgIds::contains).collect(Collectors.toList());
        // The cast holds for pickers that open a list.
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        // Set rather than added, so a filter set earlier on the list filter parameter is replaced.
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", allowed));
        return showParameter;
    }

    private static Long currentUserId() {
        return Long.valueOf(RequestContext.get().getUserId());
    }
}
