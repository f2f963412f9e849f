package kd.fi.cas.util;

import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

/**
 * 字段树结果 (the offered fields as nodes, and the keys of the fields left out)
 */
public class EntityFieldTreeResult {

    private final List<TreeNode> nodes;

    private final Set<String> nonFields;

    /**
     * Only EntityTreeUtil builds results; both collections are kept as given.
     */
    EntityFieldTreeResult(List<TreeNode> nodes, Set<String> nonFields) {
        this.nodes = nodes;
        this.nonFields = nonFields;
    }

    /** The nodes under the entity: one per header field, and per entry one with its fields. */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    /**
     * Header fields and entries not read by their key, entry fields as "entry.field", in the order
     * they were met.
     */
    public Set<String> getNonFields() {
        return nonFields;
    }
}
