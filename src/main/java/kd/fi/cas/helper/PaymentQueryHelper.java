package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 付款单查询
 */
public class PaymentQueryHelper {

    /**
     * Turns each filter on the bill number of the payment bill list into a filter on the ids of
     * the bills it picks, which the list queries faster.
     */
    public static void enhanceNumFilterToIdFilter(List<QFilter> filters) {
        ListIterator<QFilter> it = filters.listIterator();
        // The list iterator replaces the filter in place, so the order and the other filters stay.
        // A number that matches no bill gives an id filter with no values.
        while (it.hasNext()) {
            QFilter filter = it.next();
            if (filter != null && "billno".equals(filter.getProperty())) {
                List<Long> ids = new ArrayList<>();
                // Each number filter runs as one query, used exactly as given.
                for (DynamicObject row : QueryServiceHelper.query("cas_paybill", "id", new QFilter[] {filter})) {
                    ids.add(row.getLong("id"));
                }
                it.set(new QFilter("id", "in", ids));
            }
        }
    }
}
