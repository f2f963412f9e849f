/*
 * Builds the reconciliation rows as one JSON document and loads it into the data store. Small
 * helpers render more statement, journal and adjustment rows as JSON text and read the results
 * back. Statements record money coming in as creditamount and journals as debitamount, so a
 * matching pair, such as 501 and 601, has the same amount on opposite sides.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;

/**
 * One org (1) with one bank account (21, CNY 11, at a bank of category 91), initialised from
 * January 2024 with opening journal and statement balances of 10,000, reconciliation enabled from
 * January. In March:
 * statements 501 (credit 500), 502 (debit 200), 503 (credit 700) and journals 601 (debit 500),
 * 602 (credit 200), 603 (debit 300): the journal balance is 10,600, the statement one 11,000.
 */
final class ReconciliationData {

    private ReconciliationData() {
    }

    /**
     * Loads every row in one call. adjustment returns a whole document ready to load, while
     * statement and journal return single rows that must be placed inside an entity array.
     */
    static void load() {
        DataStore.load(JSON.parseObject("{'bos_org': [{'id': 1, 'number': 'O1', 'name': 'Org One'}],"
            + "'bd_currency': [{'id': 11, 'number': 'CNY', 'name': 'CNY'}], 'bd_periodtype': [{'id': 61}],"
            + "'bd_period': [" + period(31, 1, "01-31") + "," + period(32, 2, "02-29") + "," + period(33, 3, "03-31") + "],"
            + "'bd_finorgtype': [{'id': 91, 'name': 'Commercial bank'}], 'bd_finorginfo': [{'id': 81, 'bank_cate': 91}],"
            + "'bd_accountbanks': [{'id': 21, 'number': 'BA1', 'name': 'Main', 'bankaccountnumber': '6222001',"
            + "  'createorg': 1, 'company': 1, 'currency': [11], 'defaultcurrency': 11, 'bank': 81}],"
            + "'cas_cashmgtinit': [{'id': 41, 'org': 1, 'isfinishinit': true, 'periodtype': 61, 'startperiod': 31,"
            + "  'currentperiod': 33, 'entrybank': [{'bank_accountbank': 21, 'bank_currency': 11,"
            + "  'bank_journalbalance': 10000, 'bank_statementbalance': 10000}]}],"
            + "'cas_rec_edc': [{'id': 42, 'org': 1, 'recperiod': 31}],"
            + "'cas_rec_init': [{'id': 43, 'org': 1, 'initperiod': 31, 'isfinishinit': true}],"
            + "'cas_bankstatement': [" + statement(501, "03-05", 500, 0) + "," + statement(502, "03-10", 0, 200) + ","
            + statement(503, "03-20", 700, 0) + "],"
            + "'cas_bankjournal': [" + journal(601, "03-04", 500, 0) + "," + journal(602, "03-11", 0, 200) + ","
            + journal(603, "03-25", 300, 0) + "]}"));
    }

    /**
     * One period of type 61; begindate is built from the month number placed after a leading zero,
     * while end supplies the month and day of the last day directly.
     */
    private static String period(int id, int number, String end) {
        return "{'id': " + id + ", 'periodtype': 61, 'periodyear': 2024, 'periodnumber': " + number
            + ", 'isadjustperiod': false, 'begindate': '2024-0" + number + "-01', 'enddate': '2024-" + end + "'}";
    }

    /**
     * Credit comes before debit here, the reverse of journal(), so check the argument order when
     * adding rows.
     */
    static String statement(int id, String day, int credit, int debit) {
        return "{'id': " + id + ", 'org': 1, 'accountbank': 21, 'currency': 11, 'bizdate': '2024-" + day
            + "', 'creditamount': " + credit + ", 'debitamount': " + debit + ", 'isvalid': true, 'isbank': true}";
    }

    /**
     * Uses the same day for bookdate and bizdate, so both dates of the row agree.
     */
    static String journal(int id, String day, int debit, int credit) {
        return "{'id': " + id + ", 'org': 1, 'accountbank': 21, 'currency': 11, 'bookdate': '2024-" + day
            + "', 'bizdate': '2024-" + day + "', 'debitamount': " + debit + ", 'creditamount': " + credit
            + ", 'isvalid': true}";
    }

    /** A balance adjustment of the account on a day of 2024 with this status. */
    static String adjustment(int id, String day, String status) {
        // Always tied to period 33, whatever day is passed.
        return "{'cas_balanceadjust': [{'id': " + id + ", 'billno': 'BA" + id + "', 'billstatus': '" + status
            + "', 'org': 1, 'bankaccount': 21, 'currency': 11, 'bizdate': '2024-" + day + "', 'period': 33}]}";
    }

    /** Whether the stored statement or journal row is checked. */
    static boolean checked(String entity, long id) {
        // Reads the stored row, so it shows the ischeck flag as reconciliation left it.
        return DataStore.find(entity, id).getBoolean("ischeck");
    }

    static List<DynamicObject> results() {
        // Copied into a new list, so callers can sort or change it without touching what select
        // returned.
        return new ArrayList<>(DataStore.select("cas_checkedresult", null));
    }
}
