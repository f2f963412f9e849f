/*
 * Tests the draft selection dialog cas_receiver_selectdraft, opened for receipt 101 over the
 * fixture that RecBillData loads. confirmop succeeds only when the face amounts of the chosen
 * drafts add up to the receipt's amount and none of them is already referenced. On success the
 * dialog closes and returns the receipt id together with the draft ids.
 */
package kd.fi.cas.formplugin.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;
import kd.fi.cas.formplugin.RecBillData;

public class RecBillSelectDraftEditTest extends FormTestBase {

    private FormView dialog;

    @Before
    public void openForAReceiptOf1000() {
        RecBillData.load();
        dialog = Host.open("cas_receiver_selectdraft", null, params("recBillId", 101L));
    }

    /**
     * Sets the multi-value draftbill field to the given ids and reports whether confirmop
     * succeeded.
     */
    private boolean confirm(Long... drafts) {
        dialog.getModel().setValue("draftbill", Arrays.asList(drafts));
        return dialog.invokeOperation("confirmop").isSuccess();
    }

    @Test
    public void draftsMatchingTheAmountAreReturned() {
        assertTrue(confirm(301L, 302L));
        assertTrue(Host.takeLog().toString().contains("closed, returning {recBillId=101, draftBillIdList=[301, 302]}"));
    }

    @Test
    public void draftsMustAddUpAndBeFree() {
        assertFalse(confirm(301L));
        // Redefines draft 302 with amount 400 and isendorsepay set, so that the pair fails the
        // reference check.
        data("{'cdm_payandrecdraft_f7': [{'id': 302, 'amount': 400, 'isendorsepay': true}]}");
        assertFalse(confirm(301L, 302L));
        assertEquals(Arrays.asList("error: 票据票面金额合计必须与收款单原金额相同", "error: 票据已被引用，不能进行操作"),
            dialog.getNotifications());
    }
}
