// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

/**
 * A control of a form, found by its key.
 */
public class Control {

    private String key;

    private IFormView view;

    /** Every listener list of the control, which a new request to its form empties. */
    private final List<List<?>> listenerLists = new ArrayList<>();

    private final List<ClickListener> clickListeners = listeners();

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    /** Binds the control to its form; the view calls it when it creates the control. */
    public void bind(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    /** Takes down in the host's log what a person sees the control show. */
    protected void log(String text) {
        ((FormView) view).log(key + ": " + text);
    }

    /** A new list of listeners, emptied when the form gets a new request. */
    protected final <T> List<T> listeners() {
        List<T> listeners = new ArrayList<>();
        listenerLists.add(listeners);
        return listeners;
    }

    /** A new request to the form: the listeners the last request's plugins added are dropped. */
    public void clearListeners() {
        listenerLists.forEach(List::clear);
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** A person's click on the control: beforeClick on every listener, then click unless cancelled. */
    public void click() {
        if (!beforeClick()) {
            return;
        }
        for (ClickListener listener : clickListeners) {
            listener.click(new EventObject(this));
        }
    }

    /** Fires beforeClick on every listener; false (and the log says so) when one cancels the click. */
    protected boolean beforeClick() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener listener : clickListeners) {
            listener.beforeClick(before);
        }
        if (before.isCancel()) {
            log("click cancelled");
        }
        return !before.isCancel();
    }
}
