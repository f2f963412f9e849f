/*
 * Loads one fixed set of rows into the stub data store so every cash count test starts from the
 * same orgs, accounts, journal and face values; each test calls load in its setup before it opens
 * any form or list.
 */
package kd.fi.cas.formplugin.cashcount;

import com.alibaba.fastjson.JSON;

import kd.bos.stub.DataStore;

/**
 * The rows the cash count tests share: org 1 has finished its init with 1000 in till 301 and a
 * journal of 30 since, org 2 has not; CNY (11) counts in notes of 100, 50 and 10 (5 is not used).
 */
final class CashCountData {

    /**
     * Private: the class is only used through its static method.
     */
    private CashCountData() {
    }

    /**
     * Called from each test's setup, before any form or list is opened.
     */
    static void load() {
        // Worked numbers the tests rely on: account 301 starts at 1000 and the journal adds a
        // debit of 30, giving a book balance of 1030. Account 304 is the only one with closestatus
        // '1'. Org 3 has neither an init row nor accounts. Currency 12 has no face value rows, so
        // a count in it gets no denomination rows.
        DataStore.load(JSON.parseObject("{'bos_org': [{'id': 1, 'name': 'O1'}, {'id': 2, 'name': 'O2'}, {'id': 3}],"
            + "'bos_user': [{'id': 1}], 'bd_currency': [{'id': 11, 'amtprecision': 2}, {'id': 12}],"
            + "'bd_period': [{'id': 71, 'begindate': '2024-01-01'}],"
            + "'cas_cashmgtinit': [{'id': 201, 'org': 1, 'isfinishinit': true, 'standardcurrency': 11, 'startperiod': 71,"
            + " 'entrycash': [{'cash_accountcash': 301, 'cash_currency': 11, 'cash_balance': 1000}]},"
            + " {'id': 202, 'org': 2, 'isfinishinit': false}],"
            + "'cas_accountcash': ["
            + " {'id': 301, 'name': 'Till', 'org': 1, 'currency': [11, 12], 'defaultcurrency': 11, 'closestatus': '0', 'enable': '1', 'status': 'C'},"
            + " {'id': 302, 'name': 'Safe', 'org': 1, 'currency': [11], 'defaultcurrency': 11, 'closestatus': '0', 'enable': '1', 'status': 'C'},"
            + " {'id': 303, 'name': 'Branch', 'org': 2, 'currency': [11], 'defaultcurrency': 11, 'closestatus': '0', 'enable': '1', 'status': 'C'},"
            + " {'id': 304, 'name': 'Closed', 'org': 1, 'currency': [11], 'defaultcurrency': 11, 'closestatus': '1', 'enable': '1', 'status': 'C'}],"
            + "'cas_cashjournal': [{'id': 521, 'org': 1, 'accountcash': 301, 'currency': 11, 'bookdate': '2024-01-05', 'debitamount': 30}],"
            + "'cas_currencyfacevalue': [{'id': 900, 'currency': 11, 'entryentity': ["
            + " {'id': 901, 'denomination': '100', 'conversionratio': 100, 'usestatus': true},"
            + " {'id': 902, 'denomination': '50', 'conversionratio': 50, 'usestatus': true},"
            + " {'id': 903, 'denomination': '10', 'conversionratio': 10, 'usestatus': true},"
            + " {'id': 904, 'denomination': '5', 'conversionratio': 5, 'usestatus': false}]}]}"));
    }
}
