// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A field of a data entity.
 */
public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();

    /** The type that declares the field. */
    IDataEntityType getParent();
}
