// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * What a list lets through: one filter and a list of filters (all must hold), the entry whose
 * rows it lists, and the order of its rows.
 */
public class ListFilterParameter {

    private QFilter filter;

    private List<QFilter> qFilters = new ArrayList<>();

    private String selectEntity;

    private String orderBy;

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getSelectEntity() {
        return selectEntity;
    }

    public void setSelectEntity(String selectEntity) {
        this.selectEntity = selectEntity;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /** Every filter the parameter holds. */
    public List<QFilter> allFilters() {
        List<QFilter> filters = new ArrayList<>();
        if (filter != null) {
            filters.add(filter);
        }
        filters.addAll(qFilters);
        return filters;
    }
}
