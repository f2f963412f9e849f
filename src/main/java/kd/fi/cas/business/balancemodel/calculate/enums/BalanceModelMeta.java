package kd.fi.cas.business.balancemodel.calculate.enums;

import kd.fi.cas.business.balancemodel.log.enums.BalanceType;

/**
 * The balance model entities: daily debit and credit totals per org, account and currency
 * (fields org, the account field of the balance type, currency, bizdate, debitamount,
 * creditamount).
 */
public enum BalanceModelMeta {

    /**
     * The constant names must equal those of BalanceType, because of() looks them up by name.
     */
    JOURNAL("cas_bankjournalbal"),
    CASH("cas_cashjournalbal"),
    STATE("cas_bankstatementbal");

    private final String metaName;

    BalanceModelMeta(String metaName) {
        this.metaName = metaName;
    }

    public String getMetaName() {
        return metaName;
    }

    /** The model entity of a balance type. */
    public static BalanceModelMeta of(BalanceType type) {
        // A BalanceType with no constant of the same name makes valueOf throw
        // IllegalArgumentException.
        return valueOf(type.name());
    }
}
