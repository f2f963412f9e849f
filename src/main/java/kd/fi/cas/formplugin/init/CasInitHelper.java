package kd.fi.cas.formplugin.init;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * The opening balances imported for the cash management init: an import leaves one row per
 * account and currency, under a batch number (the importing user's id), in "cas_initcashimport"
 * (org, batchno, accountcash, currency, balance, yeardebit, yearcredit) or "cas_initbankimport"
 * (org, batchno, accountbank, currency, journal and statement debit, credit and balance); the
 * init form applies them and then deletes the batch.
 */
public class CasInitHelper {

    private static final String CASH_IMPORT = "cas_initcashimport";

    private static final String BANK_IMPORT = "cas_initbankimport";

    /** The org's imported cash balances of the batch: faccountcashid, currency, fbalance, fyeardebit, fyearcredit. */
    public static List<Map<String, Object>> getCashImportData(DynamicObject org, String batchNo) {
        // The aliases become the map keys of each row.
        return rows(CASH_IMPORT, "accountcash.id faccountcashid,currency.id currency,balance fbalance,"
            + "yeardebit fyeardebit,yearcredit fyearcredit", org, batchNo);
    }

    /**
     * The org's imported bank balances of the batch: faccountcashid (the bank account), currency,
     * journaldebit, journalcredit, journalbalance, statementdebit, statementcredit, statementbalance.
     */
    public static List<Map<String, Object>> getBankImportData(DynamicObject org, String batchNo) {
        // Bank rows also use the key faccountcashid, so cash and bank rows are read by the same
        // account key.
        return rows(BANK_IMPORT, "accountbank.id faccountcashid,currency.id currency,journaldebit,journalcredit,"
            + "journalbalance,statementdebit,statementcredit,statementbalance", org, batchNo);
    }

    public static void casInitDeleteCash(String batchNo) {
        // Deletes the batch for every org, while the reads are per org.
        DeleteServiceHelper.delete(CASH_IMPORT, new QFilter[] {new QFilter("batchno", "=", batchNo)});
    }

    public static void casInitDeleteBank(String batchNo) {
        DeleteServiceHelper.delete(BANK_IMPORT, new QFilter[] {new QFilter("batchno", "=", batchNo)});
    }

    private static List<Map<String, Object>> rows(String entity, String select, DynamicObject org, String batchNo) {
        List<Map<String, Object>> rows = new ArrayList<>();
        // A null org gives an empty list without a query.
        if (org == null) {
            return rows;
        }
        for (DynamicObject row : QueryServiceHelper.query(entity, select,
            new QFilter[] {new QFilter("org", "=", org.getPkValue()), new QFilter("batchno", "=", batchNo)})) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String item : select.split(",")) {
                // The key is the alias, or else the field itself. Example: "balance fbalance"
                // gives "fbalance"; "journaldebit" gives "journaldebit".
                String[] parts = item.trim().split("\\s+");
                String key = parts[parts.length - 1];
                // Read under that same name, which is how the query names its columns.
                values.put(key, row.get(key));
            }
            rows.add(values);
        }
        return rows;
    }
}
