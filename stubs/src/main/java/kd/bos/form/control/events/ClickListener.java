// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    default void beforeClick(BeforeClickEvent evt) {
    }

    void click(EventObject evt);
}
