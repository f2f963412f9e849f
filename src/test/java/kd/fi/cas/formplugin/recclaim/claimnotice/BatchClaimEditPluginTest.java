/*
 * Drives the batch claim's row detail dialog, cas_batchclaim_info, through the host. openInfo
 * loads the shared notice data plus a non-partial receipt type 72, one unsettled receivable 901 of
 * org 1 and a claim control with a customer dimension. It then opens the batch form and shows the
 * dialog from it. Each test sets model values or clicks controls in a set order, so the dialog's
 * plugin reacts to each change as it comes. It then reads back the dialog's fields, combo items,
 * enabled and visible flags, notifications and any picker the dialog opens.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

/** The row detail dialog of the batch claim, opened by the grid with a row's values. */
public class BatchClaimEditPluginTest extends FormTestBase {

    /**
     * The batch form the dialog is shown from; open() needs it opened first, since the dialog is
     * shown from it.
     */
    private FormView parent;

    private FormView info;

    @Before
    public void openInfo() {
        ClaimNoticeData.load();
        data("{'cas_receivingbilltype': [{'id': 72, 'number': 'SK02', 'name': 'Other receipt', 'ispartreceivable': false}],"
            + "'ar_finarbill': [{'id': 901, 'billno': 'AR-001', 'org': 1, 'settlestatus': 'unsettle', 'billstatus': 'C'}],"
            + "'cas_claimcontrol': [{'id': 95, 'entry': [{'claimdimension': 'customer'}]}]}");
        parent = Host.open("cas_batchclaim", null, params());
        // With claimtag false no enabled state is set on payerid, which the first test checks
        // against open(true), where the payer is disabled.
        info = open(false);
    }

    private FormView open(boolean claimTag) {
        JSONObject currency = new JSONObject();
        currency.put("id", 11L);
        // Mirrors one grid row: receipt type 71 (partial), customer 501 as payer, org 1, account
        // 61 and currency 11, all rows ClaimNoticeData.load holds. The currency goes as an object
        // with an id, not a bare number.
        parent.showForm(showInfo(params("recpaytype", 71L, "paymenttype", "bd_customer", "recpayer", 501L,
            "org", 1L, "accountbank", 61L, "claimtag", claimTag, "currency", currency, "businesstype", "rec")));
        // The dialog just shown from the parent is the parent's active form, so each call returns
        // a fresh dialog.
        return parent.active();
    }

    private kd.bos.form.FormShowParameter showInfo(Map<String, Object> params) {
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId("cas_batchclaim_info");
        parameter.setCustomParams(params);
        return parameter;
    }

    @Test
    public void opensWithTheRowsValuesAndLocksThePayerOfAnAuditedClaim() {
        assertEquals(501L, ((DynamicObject) info.getModel().getValue("payerid")).getPkValue());
        assertEquals("bd_customer", info.getModel().getValue("payerbasetype"));
        // Under partial type 71 only three payer types are offered; the next test shows five once
        // the type is not partial.
        assertEquals(3, ((ComboEdit) info.getControl("paymenttype")).getComboItems().size());
        assertNull(info.isEnabled("payerid"));
        assertEquals(Boolean.FALSE, open(true).isEnabled("payerid"));
    }

    @Test
    public void aReceiptTypeWithoutPartsOffersEveryPayerTypeAndTheTypedNumber() {
        info.getModel().setValue("recpaytype", 72L);
        // Type 72 is not partial, so the payer type moves to 'other', the combo grows from 3 to 5
        // items, the typed-number field appears and five core bill types are offered.
        assertEquals("other", info.getModel().getValue("paymenttype"));
        assertEquals(5, ((ComboEdit) info.getControl("paymenttype")).getComboItems().size());
        assertEquals(Boolean.TRUE, info.isVisible("corebillnoinput"));
        assertEquals(5, ((ComboEdit) info.getControl("corebilltype")).getComboItems().size());
    }

    @Test
    public void changingThePayerTypeClearsThePayerAndPickingOneNamesIt() {
        info.getModel().setValue("paymenttype", "bd_supplier");
        // The payer of the old type no longer fits, so it is cleared while the base type follows
        // the new payer type.
        assertNull(info.getModel().getValue("payerid"));
        assertEquals("bd_supplier", info.getModel().getValue("payerbasetype"));
        info.getModel().setValue("paymenttype", "bd_customer");
        info.getModel().setValue("payerid", 501L);
        // Picking payer 501 writes its id as text into the payer field.
        assertEquals("501", info.getModel().getValue("payer"));
    }

    @Test
    public void aReceivableTypeUnderClaimControlCannotBeTyped() {
        // Claim control 95 claims by customer, so receivables may be neither picked nor typed by
        // number.
        info.getModel().setValue("corebilltype", "ar_finarbill");
        assertEquals(Boolean.FALSE, info.isEnabled("corebillno"));
        assertEquals(Boolean.FALSE, info.isEnabled("corebillnoinput"));
    }

    @Test
    public void pickingACoreBillNeedsItsTypeAndSettleOrg() {
        // No type yet, so the first click raises only the type tip; the second, with a type but no
        // settle org, raises the settle org tip.
        info.getControl("corebillno").click();
        info.getModel().setValue("corebilltype", "ar_finarbill");
        info.getControl("corebillno").click();
        assertEquals("tip: 请先指定核心单据类型", info.getNotifications().get(0));
        assertEquals("tip: 请先指定结算组织", info.getNotifications().get(1));
        info.getModel().setValue("settleorg", 1L);
        info.getControl("corebillno").click();
        // With type and settle org set, the click opens a list picker of that type; returning row
        // 901 writes its bill number to both number fields.
        ListView picker = (ListView) info.active();
        assertEquals("ar_finarbill", picker.getEntityId());
        ListSelectedRowCollection chosen = new ListSelectedRowCollection();
        ListSelectedRow row = new ListSelectedRow(901L);
        row.setBillNo("AR-001");
        chosen.add(row);
        picker.returnDataToParent(chosen);
        picker.close();
        assertEquals("AR-001", info.getModel().getValue("corebillno"));
        assertEquals("AR-001", info.getModel().getValue("corebillnoinput"));
    }

    @Test
    public void aSalesContractNeedsASettleOrgToo() {
        info.getModel().setValue("corebilltype", "conm_salcontract");
        info.getControl("corebillno").click();
        assertEquals("tip: 请先指定结算组织", info.getNotifications().get(0));
    }

    @Test
    public void thePickerOffersOnlyUnsettledReceivablesOfTheSettleOrg() {
        // Adds a receivable of another org (902) and a settled one of org 1 (903); the picker must
        // leave both out, keeping only 901.
        data("{'bos_org': [{'id': 2, 'number': 'O2'}], 'ar_finarbill': ["
            + "{'id': 902, 'billno': 'AR-002', 'org': 2, 'settlestatus': 'unsettle', 'billstatus': 'C'},"
            + "{'id': 903, 'billno': 'AR-003', 'org': 1, 'settlestatus': 'settled', 'billstatus': 'C'}]}");
        info.getModel().setValue("corebilltype", "ar_finarbill");
        info.getModel().setValue("settleorg", 1L);
        info.getControl("corebillno").click();
        assertEquals(Arrays.asList(901L), ((ListView) info.active()).getRows());
    }

    @Test
    public void aTypedNumberThatNoBillHasIsCleared() {
        // Typed before any type is set, so only the type tip shows. PB-9 is then checked against
        // cas_paybill, no bill has it, and the field is emptied with a second tip.
        info.getModel().setValue("corebillno", "AR-9");
        info.getModel().setValue("settleorg", 1L);
        info.getModel().setValue("corebilltype", "cas_paybill");
        info.getModel().setValue("corebillno", "PB-9");
        assertEquals("", info.getModel().getValue("corebillno"));
        assertEquals("tip: 请先指定核心单据类型", info.getNotifications().get(0));
        assertEquals("tip: 对应核心单据类型不存在此核心单据编号", info.getNotifications().get(1));
    }
}
