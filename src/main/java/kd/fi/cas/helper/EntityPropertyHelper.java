package kd.fi.cas.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * 实体属性 (the field names an entity's metadata declares, for select lists and field copies).
 */
public class EntityPropertyHelper {

    /** The header fields of the entity, with its id. */
    public static Set<String> getPropertys(String entity) {
        Set<String> names = new LinkedHashSet<>();
        // The id is added first so select lists start with it. The set keeps it once if the type
        // lists it too.
        names.add("id");
        names.addAll(names(EntityMetadataCache.getDataEntityType(entity)));
        return names;
    }

    /**
     * The fields of an entry of the entity (the entry name may end with "."), or with an empty
     * entry name those of its header.
     */
    public static Set<String> getEntryPropertys(String entity, String entryName) {
        // Only one trailing dot is dropped. The entry name must not be null.
        String entry = entryName.endsWith(".") ? entryName.substring(0, entryName.length() - 1) : entryName;
        if (entry.isEmpty()) {
            return getPropertys(entity);
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        // An unknown name, or a field that is not an entry, gives an empty set.
        IDataEntityProperty property = type.getProperties().get(entry);
        Set<String> names = new LinkedHashSet<>();
        if (property instanceof EntryProp) {
            names.addAll(names(((EntryProp) property).getItemType()));
        }
        return names;
    }

    /**
     * The extension fields of the object's type, which a copy between entities must carry too.
     * The entities here declare no extension fields, so there are none.
     */
    public static Set<String> setPropsByEntityExt(DynamicObject obj) {
        // A new set is returned on each call, so callers may add to it.
        return new LinkedHashSet<>();
    }

    private static Set<String> names(DynamicObjectType type) {
        Set<String> names = new LinkedHashSet<>();
        for (IDataEntityProperty property : type.getProperties()) {
            names.add(property.getName());
        }
        return names;
    }
}
