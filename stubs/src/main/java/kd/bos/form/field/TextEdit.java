// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

/**
 * A text field; its button (if any) is clicked like a control.
 */
public class TextEdit extends FieldEdit {

    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
