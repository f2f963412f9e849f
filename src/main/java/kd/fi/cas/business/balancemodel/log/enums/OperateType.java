package kd.fi.cas.business.balancemodel.log.enums;

/**
 * What happened to a journal or statement row that the balance model follows.
 */
public enum OperateType {
    /**
     * Adds the row's own amounts.
     */
    ADD,
    /**
     * Takes off the amounts of the stored row.
     */
    DELETE
}
