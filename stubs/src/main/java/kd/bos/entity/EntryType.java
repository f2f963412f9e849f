// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The type of an entry's rows.
 */
public class EntryType extends DynamicObjectType {

    public EntryType(String name) {
        super(name);
    }
}
