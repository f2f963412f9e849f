package kd.fi.cas.util;

/**
 * 表达式类型 (what an expression built on a field tree is for)
 */
public enum ExpressionType {

    /**
     * Expressions used as conditions; the only kind there is.
     */
    Condition
}
