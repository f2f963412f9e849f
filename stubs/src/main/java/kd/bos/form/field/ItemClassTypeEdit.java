// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.field;

/**
 * The combo that picks which entity an item class field refers to.
 */
public class ItemClassTypeEdit extends ComboEdit {

    /** Selects one of the items: it becomes the field's value (in the entry's current row). */
    public void selectedStore(ComboItem item) {
        getView().getModel().setValue(getKey(), item.getValue());
    }
}
