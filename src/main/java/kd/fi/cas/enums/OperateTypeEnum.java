package kd.fi.cas.enums;

/**
 * 新增方式 (how a bill copied from a list is filled: the constant's name is passed as "operate")
 */
public enum OperateTypeEnum {

    /**
     * There is no value field. name() is the string passed, so renaming a constant changes what is
     * passed.
     */
    COPY,
    OFFSET
}
