/*
 * Drives the bank and cash journal list forms through the host stub, then checks what they write
 * to the data store or show. Most tests book voucher 801 by picking it in the voucher picker that
 * the list opens, then read back the journals linked to that voucher. The other tests open lists
 * with different show parameters or stored journals, then check visibility, form status,
 * notifications and the grid log. Each test starts from the fixture loaded before it: org 1 has
 * finished cashier setup, has period 72 as its current period and books journals from vouchers.
 */
package kd.fi.cas.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;

/** The bank and cash journal lists. */
public class JournalListPluginTest extends FormTestBase {

    /** Org 1 books journals from vouchers; current period February 2026. */
    @Before
    public void loadJournals() {
        data("{'bos_org': [{'id': 1, 'number': 'O1'}], 'bd_currency': [{'id': 11}], 'bd_periodtype': [{'id': 61}],"
            + "'bd_period': [{'id': 71, 'periodtype': 61, 'periodyear': 2026, 'periodnumber': 1, 'begindate': '2026-01-01',"
            + "  'enddate': '2026-01-31', 'isadjustperiod': false}, {'id': 72, 'periodtype': 61, 'periodyear': 2026,"
            + "  'periodnumber': 2, 'begindate': '2026-02-01', 'enddate': '2026-02-28', 'isadjustperiod': false}],"
            + "'bd_accountbanks': [{'id': 201, 'company': 1}], 'cas_accountcash': [{'id': 251, 'org': 1}],"
            + "'cas_cashmgtinit': [{'id': 301, 'org': 1, 'periodtype': 61, 'startperiod': 71, 'currentperiod': 72,"
            + "  'standardcurrency': 11, 'isfinishinit': true}],"
            + "'bos_appparam': [{'id': 501, 'app': 'cas', 'org': 1, 'key': 'journalmode', 'value': 'voucher'}],"
            + "'gl_vouchertype': [{'id': 701, 'name': 'Record'}],"
            + "'bd_settlementtype': [{'id': 601, 'settlementtype': '4'}, {'id': 602, 'settlementtype': '14'}],"
            + "'gl_voucher': [{'id': 801, 'billno': 'V-1', 'org': 1, 'vouchertype': 701, 'bizdate': '2026-02-14',"
            + "  'entries': [{'seq': 1, 'accountbank': 201, 'currency': 11, 'settlementtype': 601, 'debitori': 0,"
            + "  'creditori': -100, 'debitlocal': 0, 'creditlocal': -100, 'localrate': 1},"
            + "  {'seq': 2, 'accountbank': 201, 'currency': 11, 'settlementtype': 602, 'debitori': 40, 'creditori': 0},"
            + "  {'seq': 3, 'accountcash': 251, 'currency': 11, 'debitori': -25, 'creditori': 0, 'debitlocal': -25}]},"
            + " {'id': 802, 'billno': 'V-2', 'org': 1, 'vouchertype': 701, 'sourcebilltype': 'cas_paybill', 'sourcebill': 901}],"
            + "'cas_cashjournal': [{'id': 451, 'org': 1, 'accountcash': 251, 'bookdate': '2026-02-05', 'source': '1'},"
            + " {'id': 452, 'org': 1, 'accountcash': 251, 'bookdate': '2026-01-28', 'source': '1'},"
            + " {'id': 453, 'org': 1, 'accountcash': 251, 'bookdate': '2026-02-06', 'source': '2',"
            + "  'sourcebilltype': 'cas_paybill', 'sourcebillid': 901, 'sourcebillnumber': 'PAY-1'}]}");
    }

    /**
     * Clicks the manual voucher button, then answers the picker as a user would. The picker is
     * taken as the last shown form, so this must run before any other form opens from the list. It
     * returns a one-row selection holding the given voucher id, then closes the picker.
     */
    private static void pickVoucher(ListView list, long voucherId) {
        list.clickItem("voucherbyhand");
        FormView picker = list.getShownForms().get(list.getShownForms().size() - 1);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(voucherId));
        picker.returnDataToParent(rows);
        picker.close();
    }

    /**
     * Reads only the journals of one entity whose source bill id is 801, so rows booked from that
     * voucher count and the stored cash journals 451 to 453 do not.
     */
    private static List<DynamicObject> rows(String entity) {
        return DataStore.select(entity, new QFilter[] {new QFilter("sourcebillid", "=", 801L)});
    }

    @Test
    public void voucherByHandBooksItsAccountLinesWithNegativeAmountsTurned() {
        ListView list = Host.openList("cas_bankjournal", params());
        pickVoucher(list, 801);
        // The first form the list showed is the voucher picker, a list of gl_voucher, and it stays
        // in the shown forms after being closed.
        assertEquals("gl_voucher", ((ListShowParameter) list.getShownForms().get(0).getFormShowParameter()).getBillFormId());
        List<DynamicObject> bank = rows("cas_bankjournal");
        assertEquals(1, bank.size());
        DynamicObject journal = bank.get(0);
        assertEquals(0, new BigDecimal("100").compareTo(journal.getBigDecimal("debitamount")));
        assertEquals(0, BigDecimal.ZERO.compareTo(journal.getBigDecimal("creditamount")));
        assertEquals(2, journal.getInt("direction"));
        assertEquals("C", journal.getString("billstatus"));
        assertEquals(72L, journal.getLong("period"));
        assertEquals("4", journal.getString("source"));
        DynamicObject cash = rows("cas_cashjournal").get(0);
        assertEquals(0, new BigDecimal("25").compareTo(cash.getBigDecimal("creditamount")));
        assertEquals(1, cash.getInt("direction"));
    }

    @Test
    public void aVoucherIsBookedOnlyOnce() {
        ListView list = Host.openList("cas_bankjournal", params());
        pickVoucher(list, 801);
        // The second pick of the same voucher must raise only the error notification and leave the
        // single journal from the first pick.
        pickVoucher(list, 801);
        assertEquals(Collections.singletonList("error: 所选凭证已生成日记账！"), list.getNotifications());
        assertEquals(1, rows("cas_bankjournal").size());
    }

    @Test
    public void vouchersAreNotBookedWhenTheOrgBooksFromBills() {
        // The parameter row keeps id 501 and carries the value bill for org 1's journal mode,
        // after which picking the voucher books no bank journal.
        data("{'bos_appparam': [{'id': 501, 'app': 'cas', 'org': 1, 'key': 'journalmode', 'value': 'bill'}]}");
        pickVoucher(Host.openList("cas_bankjournal", params()), 801);
        assertTrue(rows("cas_bankjournal").isEmpty());
    }

    @Test
    public void deleteModeShowsTheDeleteButtonAndBatchColumn() {
        // Without the delete parameter, the delete button is hidden and the grid has no batch
        // number column.
        ListView plain = Host.openList("cas_bankjournal", params());
        assertEquals(Boolean.FALSE, plain.isVisible("tbldel"));
        assertFalse(plain.getGrid().getColumns().stream().anyMatch(c -> "batchno".equals(c.getListFieldKey())));
        // With delete true and the toolbar flag no, the delete button shows, import and the filter
        // container hide, and the batch number column appears.
        ListView delete = Host.openList("cas_bankjournal", params("delete", true, "isshowtoolbarap", "no"));
        assertEquals(Boolean.TRUE, delete.isVisible("tbldel"));
        assertEquals(Boolean.FALSE, delete.isVisible("importdata"));
        assertEquals(Boolean.FALSE, delete.isVisible("filtercontainerap"));
        assertTrue(delete.getGrid().getColumns().stream().anyMatch(c -> "batchno".equals(c.getListFieldKey())));
    }

    @Test
    public void cashJournalsOpenEditableOnlyWhenHandMadeInTheCurrentPeriod() {
        ListView list = Host.openList("cas_cashjournal", params());
        // Journal 451 is hand-made (source 1) and its book date is inside current period 72, so it
        // opens for edit. Journal 452 is also source 1 but is dated in the earlier period 71, and
        // 453 comes from payment bill 901 (source 2), so both open read only. The shown forms keep
        // the order of the showBill calls.
        for (long pk : new long[] {451, 452, 453}) {
            list.getGrid().showBill(pk);
        }
        assertEquals(OperationStatus.EDIT, list.getShownForms().get(0).getFormShowParameter().getStatus());
        assertEquals(OperationStatus.VIEW, list.getShownForms().get(1).getFormShowParameter().getStatus());
        assertEquals(OperationStatus.VIEW, list.getShownForms().get(2).getFormShowParameter().getStatus());
    }

    @Test
    public void cashBatchAddOpensWithTheSearchedOrg() {
        ListView list = Host.openList("cas_cashjournal", params());
        // The org searched in the list filter is passed to the batch entry form as its org.id
        // custom parameter, as the string "1".
        list.search("org.id", Collections.singletonList(1L));
        list.clickItem("batchaddnew");
        FormView add = list.getShownForms().get(0);
        assertEquals("cas_cashjournaledit", add.getFormShowParameter().getFormId());
        assertEquals("1", add.getFormShowParameter().getCustomParam("org.id"));
    }

    @Test
    public void cashBatchAddNeedsAnOrg() {
        // With org 1 deleted, the user has no org to add journals for, so batch add must end in an
        // error notification.
        DataStore.delete("bos_org", Collections.singletonList(1L));
        ListView list = Host.openList("cas_cashjournal", params());
        list.clickItem("batchaddnew");
        assertEquals(Collections.singletonList("error: 您没有任何一家组织的新增权限"), list.getNotifications());
    }

    @Test
    public void gridsShowTheVoucherOfEachJournal() {
        // Clears the log so that only lines written while the grid loads are searched. Journal
        // 453's source bill 901 is also the source of voucher 802, so its row shows voucher number
        // "Record V-2": the voucher type name followed by the voucher bill number.
        Host.takeLog();
        Host.openList("cas_cashjournal", params());
        assertTrue(String.join("", Host.takeLog()).contains("sourcebillnumber=PAY-1, voucherno=Record V-2"));
    }

    @Test
    public void aJournalWithNoVoucherKeepsItsSourceBillNumber() {
        // Bank journal 461 points at payment bill 902, which no voucher names, so its row keeps
        // its own source bill number PAY-2.
        data("{'cas_bankjournal': [{'id': 461, 'org': 1, 'accountbank': 201, 'bookdate': '2026-02-06', 'source': '2',"
            + " 'sourcebilltype': 'cas_paybill', 'sourcebillid': 902, 'sourcebillnumber': 'PAY-2'}]}");
        Host.takeLog();
        Host.openList("cas_bankjournal", params());
        assertTrue(String.join("", Host.takeLog()).contains("sourcebillnumber=PAY-2"));
    }
}
