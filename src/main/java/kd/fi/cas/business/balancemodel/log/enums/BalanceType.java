package kd.fi.cas.business.balancemodel.log.enums;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The kinds of balance: bank journal, cash journal and bank statement. Each names the rows its
 * balance is made of and where the opening balance sits in the cashier init (cas_cashmgtinit).
 */
public enum BalanceType {

    /**
     * Fields in order: value, row entity, account field, date field, then the init entry with its
     * account, currency and balance fields.
     */
    JOURNAL("journal", "cas_bankjournal", "accountbank", "bookdate", "entrybank", "bank_accountbank", "bank_currency", "bank_journalbalance"),
    CASH("cash", "cas_cashjournal", "accountcash", "bookdate", "entrycash", "cash_accountcash", "cash_currency", "cash_balance"),
    STATE("state", "cas_bankstatement", "accountbank", "bizdate", "entrybank", "bank_accountbank", "bank_currency", "bank_statementbalance");

    private final String value;

    private final String entity;

    private final String accountField;

    private final String dateField;

    private final String initEntry;

    private final String initAccount;

    private final String initCurrency;

    private final String initBalance;

    BalanceType(String value, String entity, String accountField, String dateField, String initEntry,
            String initAccount, String initCurrency, String initBalance) {
        this.value = value;
        this.entity = entity;
        this.accountField = accountField;
        this.dateField = dateField;
        this.initEntry = initEntry;
        this.initAccount = initAccount;
        this.initCurrency = initCurrency;
        this.initBalance = initBalance;
    }

    public String getValue() {
        return value;
    }

    /** The entity of the rows the balance is made of. */
    public String getEntity() {
        return entity;
    }

    public String getAccountField() {
        return accountField;
    }

    public String getDateField() {
        return dateField;
    }

    public String getInitEntry() {
        return initEntry;
    }

    public String getInitAccount() {
        return initAccount;
    }

    public String getInitCurrency() {
        return initCurrency;
    }

    /**
     * How much a row with these amounts moves the balance: a journal grows with its debit, a
     * bank statement with its credit.
     */
    public BigDecimal movement(BigDecimal debit, BigDecimal credit) {
        // Example: debit 100 and credit 30 move a journal by +70 and a bank statement by -70.
        return this == STATE ? credit.subtract(debit) : debit.subtract(credit);
    }

    /** The type whose rows are of this entity, or null. */
    public static BalanceType ofEntity(String entity) {
        // A null entity matches no type and yields null.
        for (BalanceType type : values()) {
            if (type.entity.equals(entity)) {
                return type;
            }
        }
        return null;
    }

    /** The type with this value, or null. */
    public static BalanceType ofValue(Object value) {
        // Matched with value.equals, so only a string equal to a value, like "journal", finds a
        // type. Null gives null.
        for (BalanceType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }

    /** The opening balance of an account and currency in a cashier init record, or zero. */
    public BigDecimal openingBalance(DynamicObject init, long accountId, long currencyId) {
        // Every init row of the account and currency is summed, so duplicate rows add up. A null
        // init gives zero.
        BigDecimal opening = BigDecimal.ZERO;
        if (init == null) {
            return opening;
        }
        for (DynamicObject row : init.getDynamicObjectCollection(initEntry)) {
            if (row.getLong(initAccount) == accountId && row.getLong(initCurrency) == currencyId) {
                opening = opening.add(row.getBigDecimal(initBalance));
            }
        }
        return opening;
    }
}
