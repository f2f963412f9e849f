/*
 * Tests the batch-fill dialog opened from a transfer apply with two selected rows. The dialog
 * offers fields to fill, shows only the chosen one and refuses fields or values the selected rows
 * cannot take. Before each test, a type "A" transfer with two rows is opened, both rows are
 * selected and the dialog is opened. The tests change rows on the parent model and values on the
 * dialog, then check the notifications, the field choice and the rows after OK.
 */
package kd.fi.cas.formplugin.transferapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.fi.cas.util.DateUtils;

public class BatchFillInputEditTest extends TransferData {

    private FormView dialog;

    private IDataModel fill;

    @Before
    public void openOnTwoRows() {
        // open, twoRows, select, view and model come from the inherited test setup; the dialog is
        // the first form shown.
        open("A");
        twoRows();
        select(0, 1);
        view.clickItem("batchfillentry");
        dialog = view.getShownForms().get(0);
        fill = dialog.getModel();
    }

    @Test
    public void theFieldListLeavesOutThePayeeInASameTransferAndShowsOnlyTheChosenField() {
        List<Object> items = new ArrayList<>();
        for (ComboItem item : dialog.<ComboEdit>getControl("batchfield").getComboItems()) {
            items.add(item.getValue());
        }
        assertTrue(items.contains("e_payee"));
        // The remark typed here is discarded when the field switches to e_usage, and only the
        // chosen field stays visible.
        fill.setValue("e_remark", "old");
        fill.setValue("batchfield", "e_usage");
        assertEquals(Boolean.TRUE, dialog.isVisible("e_usage"));
        assertEquals(Boolean.FALSE, dialog.isVisible("e_remark"));
        assertEquals("", fill.getValue("e_remark"));
        dialog.close();
        // After changing the transfer type, the reopened dialog is the second shown form and
        // offers 8 fields.
        model.setValue("transfertype", "B");
        view.clickItem("batchfillentry");
        ComboEdit same = view.getShownForms().get(1).getControl("batchfield");
        assertEquals(8, same.getComboItems().size());
    }

    @Test
    public void fieldsThatNeedTheRowsToAgreeAreRefusedAndTheFieldGoesBackToPayOrg() {
        // Row 1 is given its own pay org and payee so the two rows no longer agree.
        model.setValue("e_payorg", 2, 1);
        model.setValue("e_payee", 1, 1);
        fill.setValue("batchfield", "e_payeeaccbank");
        assertEquals(Collections.singletonList("error: 所选分流录的收款人必须相同才能批量录入"), dialog.getNotifications());
        // A refused choice sends the field back to e_payorg.
        assertEquals("e_payorg", fill.getValue("batchfield"));
        fill.setValue("batchfield", "e_payeraccbank");
        assertEquals("error: 所选分录的付款组织、结算方式必须相同才能批量录入", dialog.getNotifications().get(1));
        // No payer account is set on either row yet, so the payment channel is refused.
        fill.setValue("batchfield", "e_paymentchannel");
        assertEquals("error: 无法批量录入，所选分录的付款账号必须全部录入才可填充支付渠道。", dialog.getNotifications().get(2));
        assertEquals("e_payorg", fill.getValue("batchfield"));
    }

    @Test
    public void okRefusesAnEmptyValueAPastDateAndAChannelTheAccountsLack() {
        // OK with no value entered is refused.
        dialog.invokeOperation("btnok");
        assertEquals("error: 请录入或选择内容。", dialog.getNotifications().get(0));
        fill.setValue("batchfield", "e_expectdate");
        // A date before today is refused.
        fill.setValue("e_expectdate", DateUtils.getLastDay(new Date(), 1));
        dialog.invokeOperation("btnok");
        assertEquals("error: 期望付款日期不能小于当前系统日期，请重新填写", dialog.getNotifications().get(1));
        // Account 61 on both rows lacks bank-enterprise linking, so channel bei is refused. After
        // every refusal the dialog stays active.
        model.setValue("e_payeraccbank", 61, 0);
        model.setValue("e_payeraccbank", 61, 1);
        fill.setValue("batchfield", "e_paymentchannel");
        fill.setValue("e_paymentchannel", "bei");
        dialog.invokeOperation("btnok");
        assertEquals("error: 无法批量录入，所选分录的付款账号必须都开通银企互联，才能选择支付渠道为银企互联。",
            dialog.getNotifications().get(2));
        assertEquals(dialog, view.active());
    }

    @Test
    public void okReturnsTheFieldValueAndScopeAndEveryRowTakesTheDate() {
        // Truncated to midnight so that the stored date equals it exactly.
        Date tomorrow = DateUtils.getNextDay(DateUtils.truncateDate(new Date()), 1);
        // With the allrows scope, OK closes the dialog and both rows take the date.
        fill.setValue("whichchoose", "allrows");
        fill.setValue("batchfield", "e_expectdate");
        fill.setValue("e_expectdate", tomorrow);
        dialog.invokeOperation("btnok");
        assertEquals(view, view.active());
        assertEquals(tomorrow, model.getValue("e_expectdate", 0));
        assertEquals(tomorrow, model.getValue("e_expectdate", 1));
    }
}
