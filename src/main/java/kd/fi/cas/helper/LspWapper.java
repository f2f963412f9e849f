package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 列表显示参数包装 (a list or picker about to open: its filters, plugins and open style).
 */
public class LspWapper {

    private final ListShowParameter parameter;

    public LspWapper(ListShowParameter parameter) {
        this.parameter = parameter;
    }

    /** The picker that a reference field is about to open. */
    public LspWapper(BeforeF7SelectEvent event) {
        // The event's show parameter must be a list show parameter, or the cast throws.
        this((ListShowParameter) event.getFormShowParameter());
    }

    /** Adds the filters to those the list has. */
    public void setFilters(QFilter[] filters) {
        // Existing filters stay, and these are appended.
        parameter.getListFilterParameter().getQFilters().addAll(Arrays.asList(filters));
    }

    /** Replaces the list's filters by these. */
    public void coverFilters(List<QFilter> filters) {
        // The list is copied, so later changes to the given list do not reach the parameter.
        parameter.getListFilterParameter().setQFilters(new ArrayList<>(filters));
    }

    public void coverFilters(QFilter[] filters) {
        coverFilters(Arrays.asList(filters));
    }

    /** Drops the plugins the list would run. */
    public void clearPlugins() {
        // This must come before registerPlugin, or it drops the plugins just added.
        parameter.clearPlugins();
    }

    /** Adds a plugin to those the list runs. */
    public void registerPlugin(String className) {
        parameter.addPlugin(className);
    }

    /** Opens the list as a page of the parent's window: a new tab under the parent page. */
    public void setStyleWithParentView(IFormView parentView) {
        // The parent page id ties the new tab to the page that opened it.
        parameter.setParentPageId(parentView.getPageId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    }
}
