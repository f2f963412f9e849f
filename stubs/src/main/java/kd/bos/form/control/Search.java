// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

/**
 * A search box.
 */
public class Search extends Control {

    private final List<SearchEnterListener> enterListeners = listeners();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** A person enters a text to search these fields for. */
    public void enter(String text, List<Map<String, Object>> searchFields) {
        SearchEnterEvent evt = new SearchEnterEvent(this, text, searchFields);
        for (SearchEnterListener listener : enterListeners) {
            listener.search(evt);
        }
    }
}
