/*
 * Drives the batch claim grid, cas_batchclaim, and its pay variant, cas_batchpayclaim, each opened
 * with a list of claim notice ids. openBatch loads three waiting notices and two saved claims of
 * notice 401, so the grid must choose per notice between reusing a saved claim and pushing a new
 * one. openPayBatch does the same for two pay notices. Tests edit cells, click buttons and cells
 * and run operations, then check grid cells, notifications, shown forms and the claim bills left
 * in DataStore. Cell edits go through set or clickCell, which make the row current first, as the
 * host does before a person's edit or click.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import static kd.fi.cas.formplugin.recclaim.claimnotice.ClaimNoticeData.claim;
import static kd.fi.cas.formplugin.recclaim.claimnotice.ClaimNoticeData.claims;
import static kd.fi.cas.formplugin.recclaim.claimnotice.ClaimNoticeData.notice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class BatchClaimPluginTest extends FormTestBase {

    private FormView batch;

    /** Waiting notices 401 (1000), 402 (500) and 403 (300); the user saved a claim of 401 twice. */
    @Before
    public void openBatch() {
        ClaimNoticeData.load(notice(401, "1", 1000, 1000, ""), notice(402, "1", 500, 500, ""),
            notice(403, "2", 300, 300, ""));
        // Claim 802 is newer than 801: claim() takes the day of createtime from id % 9 + 1, giving
        // 1 for 801 and 2 for 802, so the grid shows 802's 250.
        claims(withRow(claim(801, 401, "1", "A", 1), 100), withRow(claim(802, 401, "1", "A", 1), 250));
        batch = Host.open("cas_batchclaim", null, params("claimannounceid", Arrays.asList(401L, 402L, 403L)));
    }

    /**
     * Cuts the closing brace off the claim text and appends a one-row entryentity; receivable 100
     * ends the text with "'entryentity': [{'e_receivableamt': 100}]}". This needs claim() to end
     * its text with that brace.
     */
    private static String withRow(String claim, int receivable) {
        return claim.substring(0, claim.length() - 1) + ", 'entryentity': [{'e_receivableamt': " + receivable + "}]}";
    }

    private BigDecimal cell(String field, int row) {
        return (BigDecimal) batch.getModel().getValue(field, row);
    }

    private static List<DynamicObject> storedClaims(String status) {
        return DataStore.select("cas_claimbill", new QFilter[] {new QFilter("billstatus", "=", status)});
    }

    /** Pay notices 404 (480) and 405 (155) of pay type 95, in the pay grid. */
    private static FormView openPayBatch() {
        data("{'cas_paymentbilltype': [{'id': 95, 'number': 'PT9', 'name': 'Refund payment', 'ispartpayment': true},"
            + " {'id': 96, 'number': 'PT8', 'name': 'Fee payment', 'ispartpayment': false}],"
            + " 'bd_supplier': [{'id': 71, 'number': 'S71', 'name': 'Sun Supply'}]}");
        // Pay notices carry their amount in payamount and pay type 95 in paytype, while reamount
        // stays 0.
        ClaimNoticeData.load(notice(404, "1", 0, 480, "'businesstype': 'pay', 'payamount': 480, 'paytype': 95"),
            notice(405, "1", 0, 155, "'businesstype': 'pay', 'payamount': 155, 'paytype': 95"));
        return Host.open("cas_batchpayclaim", null, params("claimannounceid", Arrays.asList(404L, 405L)));
    }

    /** A person clicks a grid cell: the host makes the cell's row current first. */
    private static void clickCell(FormView view, String field, int row) {
        // The entry name comes from the field's parent entity, so one helper serves both the
        // receipt and the pay grid.
        view.getModel().setEntryCurrentRowIndex(((EntryType) view.getModel().getProperty(field).getParent()).getName(), row);
        view.getControl(field).click();
    }

    private void set(String field, Object value, int row) {
        // The row becomes current before the value is set, as it would when a person edits the
        // cell.
        batch.getModel().setEntryCurrentRowIndex("cas_claim", row);
        batch.getModel().setValue(field, value, row);
    }

    @Test
    public void theGridShowsTheNewestSavedClaimAndAPushedOneForEachOtherNotice() {
        assertEquals(3, batch.getModel().getEntryRowCount("cas_claim"));
        assertEquals(Arrays.asList("RCN-401", "RCN-402", "RCN-403"), batch.getModel().getEntryEntity("cas_claim").stream()
            .map(row -> row.getString("claimno")).collect(Collectors.toList()));
        // Row 0 is notice 401 showing newest claim 802's 250; row 2 is pushed from notice 403 and
        // takes its 300 unclaimed and its status 2.
        assertEquals(0, cell("receivableamt", 0).compareTo(new BigDecimal(250)));
        assertEquals(0, cell("receivableamt", 2).compareTo(new BigDecimal(300)));
        assertEquals("2", batch.getModel().getValue("claimstatus", 2));
        // Submitting stays hidden until a claim has been saved.
        assertFalse(batch.isVisible("btnsubmit"));
    }

    @Test
    public void rowAmountsGiveTheActualAndClaimAmounts() {
        set("receivableamt", new BigDecimal(1000), 0);
        set("discountamt", new BigDecimal(50), 0);
        set("fee", new BigDecimal(10), 0);
        // Actual amount is 1000 receivable - 50 discount - 10 fee = 940, while the claim amount
        // stays the receivable, 1000.
        assertEquals(0, cell("actamt", 0).compareTo(new BigDecimal(940)));
        assertEquals(0, cell("claimamount", 0).compareTo(new BigDecimal(1000)));
    }

    @Test
    public void claimingSavesOneClaimPerNoticeAndSubmittingClearsTheGrid() {
        set("receivableamt", new BigDecimal(600), 0);
        batch.getControl("btnok").click();
        assertEquals("success: 认领成功", batch.getNotifications().get(0));
        assertTrue(batch.isVisible("btnsubmit"));
        List<DynamicObject> saved = storedClaims("A");
        // Four claims of status A: 801 untouched, 802 reused and set to 600 for notice 401, and
        // new claims for 402 and 403.
        assertEquals(4, saved.size());
        assertEquals(Arrays.asList("RCN-401", "RCN-401", "RCN-402", "RCN-403"),
            saved.stream().map(bill -> bill.getString("claimno")).sorted().collect(Collectors.toList()));
        DynamicObject reused = DataStore.find("cas_claimbill", 802);
        assertEquals(0, reused.getBigDecimal("claimamount").compareTo(new BigDecimal(600)));
        assertEquals("1", reused.getString("claimstatus"));
        batch.getControl("btnsubmit").click();
        assertEquals("success: 提交成功", batch.getNotifications().get(1));
        // Only the three claims in the grid move to B, so 801 stays A, and the grid is emptied.
        assertEquals(3, storedClaims("B").size());
        assertEquals(0, batch.getModel().getEntryRowCount("cas_claim"));
    }

    @Test
    public void aRowsDetailDialogWritesItsChoicesBack() {
        // Row 1 is notice 402; the dialog writes back to that row only, so row 0's settle org text
        // stays empty.
        clickCell(batch, "corebillno", 1);
        FormView info = batch.active();
        assertEquals("cas_batchclaim_info", info.getFormShowParameter().getFormId());
        info.getModel().setValue("settleorg", 1L);
        info.getControl("btnok").click();
        // Ids chosen in the dialog come back as display text: org 1 as its name and the customer
        // payer type as its combo caption.
        assertEquals("Head office", batch.getModel().getValue("settleorgstr", 1));
        assertEquals("bd_customer", batch.getModel().getValue("paymenttype", 1));
        assertEquals("客户", batch.getModel().getValue("paymenttypestr", 1));
        assertEquals("", batch.getModel().getValue("settleorgstr", 0));
    }

    @Test
    public void aPayNoticesClaimStartsWithItsPayType() {
        FormView pay = openPayBatch();
        // Row 1 is notice 405, whose pay type 95 is shown by id and by name.
        assertEquals(95L, ((DynamicObject) pay.getModel().getValue("paytype", 1)).getPkValue());
        assertEquals("Refund payment", pay.getModel().getValue("paytypestr", 1));
    }

    @Test
    public void aPayRowsDialogWritesItsChoicesBackToThatRow() {
        FormView pay = openPayBatch();
        clickCell(pay, "paytypestr", 1);
        FormView info = pay.active();
        assertEquals("cas_batchpayclaim_info", info.getFormShowParameter().getFormId());
        IDataModel dialog = info.getModel();
        dialog.setValue("paytype", 96L);
        dialog.setValue("settleorg", 1L);
        dialog.setValue("payeetype", "bd_supplier");
        dialog.setValue("recbasetype", "bd_supplier");
        dialog.setValue("recbasepayee", 71L);
        // The five fields the row takes from the dialog are returned as a map. Row 1 then shows
        // the new type, payee type, org and payee, while row 0 keeps type 95.
        Map<String, Object> fields = new HashMap<>();
        for (String field : Arrays.asList("paytype", "payeetype", "settleorg", "recbasetype", "recbasepayee")) {
            fields.put(field, dialog.getValue(field));
        }
        info.returnDataToParent(fields);
        info.close();
        assertEquals("Fee payment", pay.getModel().getValue("paytypestr", 1));
        assertEquals("供应商", pay.getModel().getValue("payeetypestr", 1));
        assertEquals("Head office", pay.getModel().getValue("paysettleorgstr", 1));
        assertEquals(71L, ((DynamicObject) pay.getModel().getValue("recbasepayee", 1)).getPkValue());
        assertEquals("Refund payment", pay.getModel().getValue("paytypestr", 0));
    }

    @Test
    public void batchInputNeedsOneRowAndTheNoticeNumberOpensTheNotice() {
        // Without a selected row the operation only tips; after row 2 is selected it opens the
        // batch input form.
        batch.invokeOperation("batchinput");
        assertEquals("tip: 请至少选择一行数据进行批量录入作", batch.getNotifications().get(0));
        ((EntryGrid) batch.getControl("cas_claim")).selectRows(2);
        batch.invokeOperation("batchinput");
        assertEquals("cas_batchclaim_input", batch.active().getFormShowParameter().getFormId());
        batch.active().close();
        // The link's row, not the selected one, is the notice opened.
        ((EntryGrid) batch.getControl("cas_claim")).hyperLinkClick("claimno", 1);
        // Opening the notice adds a second shown form, and the host logs it as shown again.
        assertEquals(402L, batch.active().getModel().getDataEntity().getPkValue());
        assertEquals(2, batch.getShownForms().size());
        assertTrue(Host.takeLog().contains("[cas_batchclaim] show again cas_claimannounce"));
    }
}
