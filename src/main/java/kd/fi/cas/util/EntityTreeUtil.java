package kd.fi.cas.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

/**
 * 实体字段树 (the fields of an entity as a tree, for a condition editor)
 */
public class EntityTreeUtil {

    /**
     * The entity's fields as nodes whose parent is the entity: header fields first, then each
     * entry with its fields as children ("entry.field") when the option reads entries. Fields of
     * another property class than the option's, and entries not read, are left out and named in
     * the result's non-fields.
     */
    public static EntityFieldTreeResult getEntityFieldNodes(EntityFieldTreeOption option) {
        MainEntityType entityType = option.getEntityType();
        // Header field and entry nodes name the entity as parent; buildBillTree reads it back from
        // the first node.
        String entityKey = entityType.getName();
        List<TreeNode> nodes = new ArrayList<>();
        Set<String> nonFields = new LinkedHashSet<>();
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof EntryProp) {
                EntryProp entry = (EntryProp) property;
                if (!option.isReadEntryEntity()) {
                    // An entry not read goes to the non-fields by its own name only, none of its
                    // fields.
                    nonFields.add(entry.getName());
                    continue;
                }
                TreeNode entryNode = new TreeNode(entityKey, entry.getName(), caption(entry));
                for (IDataEntityProperty field : entry.getDynamicCollectionItemPropertyType().getProperties()) {
                    // Child keys carry the entry: field "amount" of entry "entry" gives
                    // "entry.amount", with the entry's name as parent.
                    String key = entry.getName() + "." + field.getName();
                    if (accepts(option, field)) {
                        entryNode.addChild(new TreeNode(entry.getName(), key, caption(field)));
                    } else {
                        nonFields.add(key);
                    }
                }
                // An entry node is kept even when none of its fields pass the class test.
                nodes.add(entryNode);
            } else if (accepts(option, property)) {
                nodes.add(new TreeNode(entityKey, property.getName(), caption(property)));
            } else {
                nonFields.add(property.getName());
            }
        }
        return new EntityFieldTreeResult(nodes, nonFields);
    }

    /** A root for the entity holding the nodes; an empty root when there are none. */
    public static TreeNode buildBillTree(List<TreeNode> nodes) {
        // An empty list gives a root whose id and caption are empty.
        String entityKey = nodes.isEmpty() ? "" : nodes.get(0).getParentid();
        TreeNode root = new TreeNode("", entityKey, entityKey);
        for (TreeNode node : nodes) {
            root.addChild(node);
        }
        return root;
    }

    private static boolean accepts(EntityFieldTreeOption option, IDataEntityProperty property) {
        // isInstance lets subclasses of the option's class pass too.
        return option.getFieldType() == null || option.getFieldType().isInstance(property);
    }

    private static String caption(IDataEntityProperty property) {
        LocaleString displayName = property.getDisplayName();
        // Falls back to the field key when there is no caption for the current locale.
        return displayName == null || displayName.getLocaleValue() == null ? property.getName()
                : displayName.getLocaleValue();
    }
}
