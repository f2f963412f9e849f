// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/**
 * The type of a basedata entity: rows with a number and a name.
 */
public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return "name";
    }

    public String getNumberProperty() {
        return "number";
    }

    public LocaleString getDisplayName() {
        return new LocaleString(getName());
    }
}
