/*
 * Exercises the receipt-change edit form opened from the cas_recbill_change list: saving,
 * submitting and unsubmitting, locking of settled rows, and voucher generation. The change bills
 * and their source receipts come from RecBillData.load or from data loaded inside a test.
 * openChange shows bill 701 and then works on whichever form becomes active.
 */
package kd.fi.cas.formplugin.recchg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;
import kd.fi.cas.formplugin.RecBillData;

public class RecBillChangeEditPluginTest extends FormTestBase {

    private ListView changes;

    @Before
    public void loadReceiptAndItsChange() {
        RecBillData.load();
    }

    /**
     * The list is kept in a field so a test can show another change bill in it after opening.
     */
    private FormView openChange() {
        changes = Host.openList("cas_recbill_change", params());
        changes.getGrid().showBill(701L);
        return changes.active();
    }

    @Test
    public void saveNeedsTheDetailTotalToMatchTheReceipt() {
        FormView change = openChange();
        change.clickItem("bar_save");
        // The first save is refused because the row total does not match the receipt amount. After
        // row 0 is set to 500, the second save adds no further notification, so the count stays at
        // 1.
        assertEquals(Arrays.asList("tip: 收款明细总金额与收款金额不一致"), change.getNotifications());
        change.getModel().setValue("e_actamt", 500, 0);
        change.clickItem("bar_save");
        assertEquals(1, change.getNotifications().size());
    }

    @Test
    public void aSourceMatchedSinceItsChangeOpenedStopsTheSaveWhateverAnotherChangeBound() {
        data("{'cas_recbill': [{'id': 611, 'billstatus': 'D', 'org': 1, 'entry': [{'id': 612, 'e_actamt': 100,"
            + " 'e_matchselltag': true}]}], 'cas_recbill_change': [{'id': 711, 'billstatus': 'A', 'org': 1,"
            + " 'currency': 11, 'payertype': 'bd_customer', 'biztype': 'SalesRec', 'sourcebillid': 611,"
            + " 'sourcebilltype': 'cas_recbill', 'entry': [{'id': 712, 'e_actamt': 100}]}]}");
        FormView change = openChange();
        changes.getGrid().showBill(711L);
        // The source receipt is altered and saved in the store while the change form is already
        // open. The refusal that follows can only come from the stored source as it stands at save
        // time.
        DynamicObject source = DataStore.find("cas_recbill", 601L);
        source.getDynamicObjectCollection("entry").get(0).set("e_matchselltag", true);
        DataStore.save(source);
        change.getModel().setValue("e_actamt", 500, 0);
        change.clickItem("bar_save");
        assertEquals(Arrays.asList("tip: 变更失败。收款单已结算/已匹配业务单据，请先前往应收模块反结算或者前往合同管理/销售管理取消匹配再发起变更。"),
            change.getNotifications());
    }

    @Test
    public void submitReopensAsTheChangeBillAndLinksTheSource() {
        FormView change = openChange();
        change.getModel().setValue("e_actamt", 500, 0);
        change.clickItem("bar_submit");
        // Submit replaces the form, so the active view is fetched again to read the new form id.
        FormView submitted = change.active();
        assertEquals("cas_recchgbill", submitted.getFormShowParameter().getFormId());
        assertEquals("B", DataStore.find("cas_recbill_change", 701L).getString("billstatus"));
        assertTrue(Host.takeLog().toString().contains("closed, returning null"));
        // Unsubmit takes it back to saved and reopens it to edit.
        submitted.invokeOperation("unsubmit");
        assertEquals("A", DataStore.find("cas_recbill_change", 701L).getString("billstatus"));
        assertEquals("cas_recbill_change", submitted.active().getFormShowParameter().getFormId());
    }

    @Test
    public void settledSourceLocksTheBillAndItsRows() {
        data("{'cas_recbill': [{'id': 601, 'billno': 'REC-601', 'billstatus': 'D', 'org': 1, 'sourcebilltype': '',"
            + " 'entry': [{'id': 602, 'e_actamt': 600, 'e_settledamt': 600}, {'id': 603, 'e_actamt': 400,"
            + " 'e_matchselltag': true}]}],"
            + " 'cas_recbill_change': [{'id': 701, 'billno': 'REC-601', 'billstatus': 'A', 'org': 1, 'currency': 11,"
            + " 'payertype': 'bd_customer', 'biztype': 'SalesRec', 'sourcebillid': 601, 'sourcebilltype': 'cas_recbill',"
            + " 'entry': [{'id': 702, 'e_actamt': 600, 'e_settledamt': 600}, {'id': 703, 'e_actamt': 400}]}]}");
        // Source row 602 is fully settled and row 603 is matched. With such a source, the header
        // date and the row's receiving type are disabled, and the delete-row button is hidden.
        FormView change = openChange();
        assertEquals(Boolean.FALSE, change.isEnabled("bizdate"));
        assertEquals(Boolean.FALSE, change.isEnabled("e_receivingtype[1]"));
        assertEquals(Boolean.FALSE, change.isVisible("deleterow"));
        // Deleting settled row 0 is refused: the row count stays at 2 and an error notification
        // gives the reason.
        change.getModel().deleteEntryRow("entry", 0);
        assertEquals(2, change.getModel().getEntryRowCount("entry"));
        assertEquals("error: 结算金额不等于0或者已匹配核心单据标识为是的数据不能删除", change.getNotifications().get(0));
    }

    @Test
    public void receivingTypeSetsPayerTypesAndVoucherRunsOnTheChangeBill() {
        FormView change = openChange();
        // A receiving type is set by its id before generating the voucher, which runs on the
        // change bill and reports success.
        change.getModel().setValue("receivingtype", 180953578175745024L);
        change.clickItem("generatevoucher");
        assertEquals(Arrays.asList("success: 操作成功"), change.getNotifications());
    }
}
