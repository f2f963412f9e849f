package kd.fi.cas.util;

import kd.bos.entity.MainEntityType;

/**
 * 字段树选项 (which fields of an entity a field tree offers)
 */
public class EntityFieldTreeOption {

    /**
     * Must be set before the option goes to EntityTreeUtil.getEntityFieldNodes, which reads the
     * entity's name first.
     */
    private MainEntityType entityType;

    /** What the expressions built on the tree are for. */
    private ExpressionType exprType;

    /** Only fields of this property class; all fields when null. */
    private Class<?> fieldType;

    /** Whether the fields of the entity's entries are offered too. */
    private boolean readEntryEntity;

    /**
     * Every setting starts empty: no entity, no expression type, every property class, entries
     * left out.
     */
    public static EntityFieldTreeOption create() {
        return new EntityFieldTreeOption();
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public void setExprType(ExpressionType exprType) {
        this.exprType = exprType;
    }

    public Class<?> getFieldType() {
        return fieldType;
    }

    public void setFieldType(Class<?> fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isReadEntryEntity() {
        return readEntryEntity;
    }

    public void setReadEntryEntity(boolean readEntryEntity) {
        this.readEntryEntity = readEntryEntity;
    }
}
