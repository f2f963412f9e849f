// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/**
 * The filter panel of a form. Its fields here are the form's own fields, so the entity it filters
 * and its title change nothing.
 */
public class FilterContainer extends Control {

    public void setEntityId(String entityId) {
    }

    public void setTitle(LocaleString title) {
    }
}
