// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

/**
 * A combo field and the items it offers now.
 */
public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
        log("items " + comboItems);
    }
}
