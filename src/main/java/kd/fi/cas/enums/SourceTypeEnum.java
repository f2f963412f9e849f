package kd.fi.cas.enums;

/**
 * 来源系统 (the system a bill was made in)
 */
public enum SourceTypeEnum {

    /**
     * There is no value field, so name() is the code.
     */
    CAS
}
