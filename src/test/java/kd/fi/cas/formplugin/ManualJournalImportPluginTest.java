/*
 * Runs the manual bank and cash journal import through the data import stub, one row at a time,
 * then checks the journals written to the store and the lines logged. A bank row names its
 * account, org and currency by number and carries one manual entry. A good row becomes an audited
 * bank journal with one fund flow allocation; each rejected row logs one reason and writes
 * nothing. The fixture gives org 1 the manual journal mode, with CNY as standard currency and rate
 * table 21, and gives org 2 neither cashier setup nor a journal mode.
 */
package kd.fi.cas.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataImport;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;

public class ManualJournalImportPluginTest extends FormTestBase {

    /** Org 1 keeps journals by hand (CNY, rates in table 21, current period February); org 2 does not. */
    @Before
    public void loadOrgs() {
        // Account 201 holds CNY and USD for org 1, and account 202 is flagged virtual. The start
        // and current period of org 1 are both 72, so book dates before that period's first day
        // fall before the init date.
        data("{'bos_org': [{'id': 1, 'number': 'O1', 'name': 'Org One'}, {'id': 2, 'number': 'O2'}],"
            + "'bd_currency': [{'id': 11, 'number': 'CNY'}, {'id': 12, 'number': 'USD'}],"
            + "'bd_periodtype': [{'id': 61}], 'bd_exratetable': [{'id': 21}],"
            + "'bd_period': [{'id': 72, 'periodtype': 61, 'periodyear': 2026, 'periodnumber': 2, 'begindate': '2026-02-01',"
            + "  'enddate': '2026-02-28', 'isadjustperiod': false}],"
            + "'bd_accountbanks': [{'id': 201, 'number': '6222-01', 'company': 1, 'createorg': 1, 'openorg': 1,"
            + "  'currency': [11, 12]}, {'id': 202, 'number': '6222-09', 'bankaccountnumber': '6222-09', 'createorg': 1, 'currency': [11], 'isvirtual': true}],"
            + "'cas_accountcash': [{'id': 251, 'number': 'C1', 'org': 1, 'currency': [11]}],"
            + "'cas_fundflowitem': [{'id': 961, 'number': 'FF01'}],"
            + "'cas_cashmgtinit': [{'id': 301, 'org': 1, 'periodtype': 61, 'startperiod': 72, 'currentperiod': 72,"
            + "  'standardcurrency': 11, 'exratetable': 21, 'isfinishinit': true}],"
            + "'bos_appparam': [{'id': 501, 'app': 'cas', 'org': 1, 'key': 'journalmode', 'value': 'manual'}]}");
    }

    /** A bank row of account 6222-01, org O1, in CNY, with these entry fields (JSON, single quotes). */
    private static Map<String, Object> row(String entry) {
        // Single quotes are turned into double quotes after the entry text is spliced in, so
        // callers write their fields with single quotes as well. The parsed result is a mutable
        // map, so a test can replace org, account or currency after building it.
        return JSON.parseObject(("{'accountbank': {'bankaccountnumber': '6222-01'}, 'org': {'number': 'O1'},"
            + " 'currency': {'number': 'CNY'}, 'manualentry': [{'bizdate': '2026-02-05', 'bookdate': '2026-02-05',"
            + " 'fundflowitem': {'number': 'FF01'}, " + entry + "}]}").replace('\'', '"'));
    }

    /**
     * The log is emptied before the run so that the returned lines belong to this import only. The
     * row is wrapped in a one-element JSON array, and no import options are passed.
     */
    private static List<String> importBank(Map<String, Object> row) {
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(row);
        Host.takeLog();
        DataImport.run("cas_manualbankjournal", new JSONArray(new ArrayList<Object>(rows)), new HashMap<>());
        return Host.takeLog();
    }

    /**
     * An empty filter array selects every journal of the entity, so assertions see the rows from
     * all imports run in the test.
     */
    private static List<DynamicObject> journals(String entity) {
        return DataStore.select(entity, new QFilter[0]);
    }

    @Test
    public void aGoodRowBecomesAnAuditedJournalWithOneAllocation() {
        // A debit row in the standard currency gets rate 1, so its local amount equals the 100
        // entered. It is stored audited (status C) with source 3, the import entity as source bill
        // type and period 72. Its single allocation carries the whole 100, with fund flow item 961
        // found by number FF01.
        assertEquals(Collections.singletonList("[import cas_manualbankjournal] bill 1 imported []"),
            importBank(row("'debitamount': 100.00, 'description': 'In'")));
        DynamicObject journal = journals("cas_bankjournal").get(0);
        assertEquals(2, journal.getInt("direction"));
        assertEquals(0, BigDecimal.ONE.compareTo(journal.getBigDecimal("exchangerate")));
        assertEquals(0, new BigDecimal("100").compareTo(journal.getBigDecimal("localamount")));
        assertEquals("C", journal.getString("billstatus"));
        assertEquals(3, journal.getInt("source"));
        assertEquals("cas_manualbankjournal", journal.getString("sourcebilltype"));
        assertEquals(72L, journal.getLong("period"));
        DynamicObject allocation = journal.getDynamicObjectCollection("entry").get(0);
        assertEquals(0, new BigDecimal("100").compareTo(allocation.getBigDecimal("e_amount")));
        assertEquals(961L, allocation.getLong("e_fundflowitem"));
    }

    @Test
    public void aForeignCurrencyRowTakesTheTableRate() {
        Map<String, Object> row = row("'creditamount': 10");
        row.put("currency", JSON.parseObject("{\"number\": \"USD\"}"));
        // With no USD rate in table 21, the first import is expected to log the rate message and
        // write nothing. After a USD-to-CNY rate of 7.1 is stored, the same credit row of 10
        // imports with direction 1 and local amount 10 × 7.1 = 71.
        assertTrue(importBank(row).contains("[import cas_manualbankjournal] log: 请维护当前日期的汇率！"));
        data("{'bd_exrate': [{'id': 951, 'exratetable': 21, 'sourcecurrency': 12, 'targetcurrency': 11, 'rate': 7.1,"
            + " 'effectdate': '2026-01-01'}]}");
        importBank(row);
        DynamicObject journal = journals("cas_bankjournal").get(0);
        assertEquals(1, journal.getInt("direction"));
        assertEquals(0, new BigDecimal("71").compareTo(journal.getBigDecimal("localamount")));
    }

    @Test
    public void aForeignCurrencyRowKeepsItsOwnRate() {
        // A rate given in the row is used even though table 21 holds no USD rate in this test: 10
        // × 7 = 70, on both the journal and its allocation.
        Map<String, Object> row = row("'creditamount': 10, 'exchangerate': 7");
        row.put("currency", JSON.parseObject("{\"number\": \"USD\"}"));
        importBank(row);
        DynamicObject journal = journals("cas_bankjournal").get(0);
        assertEquals(0, new BigDecimal("70").compareTo(journal.getBigDecimal("localamount")));
        assertEquals(0, new BigDecimal("70").compareTo(
            journal.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_localamount")));
    }

    @Test
    public void badRowsAreLoggedAndSkipped() {
        Map<String, Object> otherOrg = row("'debitamount': 5");
        otherOrg.put("org", JSON.parseObject("{\"number\": \"O2\"}"));
        Map<String, Object> virtual = row("'debitamount': 5");
        virtual.put("accountbank", JSON.parseObject("{\"bankaccountnumber\": \"6222-09\"}"));
        Map<String, Object> unknown = row("'debitamount': 5");
        unknown.put("accountbank", JSON.parseObject("{\"bankaccountnumber\": \"0000\"}"));
        // Each case pairs entry fields with the reason expected as the second logged line once the
        // import prefix is removed. The cases cover: neither amount, both amounts, three decimals,
        // a book date before the init period and a date written with slashes.
        String[][] cases = {
            {"'description': 'none'", "借方金额与贷方金额不能同时为空"},
            {"'debitamount': 1, 'creditamount': 2", "借方金额与贷方金额不能同时有值"},
            {"'debitamount': 10.345", "“借方金额”引入不成功。请填写正确格式的金额（示例：10.34）后重新引入"},
            {"'debitamount': 5, 'bookdate': '2026-01-20'", "不允许新增组织初始化日期之前的日记账！"},
            {"'debitamount': 5, 'bookdate': '2026/01/20'", "“记账日期”引入不成功。请填写正确格式的日期（示例：2020-01-01，日期格式）后重新引入"}};
        for (String[] item : cases) {
            assertEquals(item[1], importBank(row(item[0])).get(1).replace("[import cas_manualbankjournal] log: ", ""));
        }
        // Org O2 has no manual journal mode, account 6222-09 is virtual and account 0000 does not
        // exist. Each row logs its reason, and the final check shows that none of the bad rows
        // wrote a bank journal.
        assertTrue(importBank(otherOrg).contains("[import cas_manualbankjournal] log: 该“组织”不支持手工登账"));
        assertTrue(importBank(virtual).contains("[import cas_manualbankjournal] log: 【6222-09】该“银行账户”为虚拟账户，不允许导入"));
        assertTrue(importBank(unknown).contains("[import cas_manualbankjournal] log: 该“银行账户”不存在"));
        assertTrue(journals("cas_bankjournal").isEmpty());
    }

    @Test
    public void cashRowsBecomeCashJournalsOfTheAccountsOrg() {
        List<Map<String, Object>> rows = new ArrayList<>();
        // The cash row names no org, so the journal takes org 1 from cash account C1, and the
        // source bill type is the cash import entity.
        rows.add(JSON.parseObject("{\"accountcash\": {\"number\": \"C1\"}, \"currency\": {\"number\": \"CNY\"},"
            + " \"manualentry\": [{\"bizdate\": \"2026-02-07\", \"bookdate\": \"2026-02-07\", \"creditamount\": 12}]}"));
        DataImport.run("cas_manualcashjournal", new JSONArray(new ArrayList<Object>(rows)), new HashMap<>());
        DynamicObject journal = journals("cas_cashjournal").get(0);
        assertEquals(1L, journal.getLong("org"));
        assertEquals(251L, journal.getLong("accountcash"));
        assertEquals("cas_manualcashjournal", journal.getString("sourcebilltype"));
    }
}
