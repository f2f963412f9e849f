// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.ValueMapItem;

/**
 * A field whose value is one of fixed items.
 */
public class ComboProp extends FieldProp {

    private final List<ValueMapItem> comboItems;

    public ComboProp(String name, List<ValueMapItem> comboItems) {
        super(name);
        this.comboItems = comboItems;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
