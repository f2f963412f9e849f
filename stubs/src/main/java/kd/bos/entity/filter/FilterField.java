// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A field a filter can name: its full name ("org.number"), the field it ends at and its caption.
 */
public class FilterField {

    private final String fullFieldName;

    private final IDataEntityProperty fieldProp;

    private final LocaleString caption;

    public FilterField(String fullFieldName, IDataEntityProperty fieldProp, LocaleString caption) {
        this.fullFieldName = fullFieldName;
        this.fieldProp = fieldProp;
        this.caption = caption;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    public LocaleString getCaption() {
        return caption;
    }

    /** Whether the field has no stored column; every field here is stored. */
    public boolean isFieldPropAliasEmpty() {
        return false;
    }
}
