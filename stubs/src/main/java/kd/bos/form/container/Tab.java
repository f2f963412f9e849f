// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.container;

import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/**
 * Tab pages (the items) of which one shows: the first until another is made active.
 */
public class Tab extends Container {

    private String currentTab;

    private final List<TabSelectListener> tabSelectListeners = listeners();

    public String getCurrentTab() {
        if (currentTab == null && !getItems().isEmpty()) {
            return getItems().get(0).getKey();
        }
        return currentTab;
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        log("shows " + tabKey);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    /** A person picks a tab page. */
    public void select(String tabKey) {
        activeTab(tabKey);
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        tabSelectListeners.forEach(l -> l.tabSelected(evt));
    }
}
