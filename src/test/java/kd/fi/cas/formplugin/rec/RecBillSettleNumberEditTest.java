/*
 * Tests the settlement number field of a cas_recbill form opened as SalesRec with payer name
 * "Customer One" over the RecBillData fixture. With settlement type 43, the button lists that
 * payer's drafts; picking them joins their numbers and adds one cas_draftinfo row per draft.
 * Typing a different number clears the linked drafts. With no settlement type the click posts a
 * tip, and changing the settlement type clears the number.
 */
package kd.fi.cas.formplugin.rec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;
import kd.fi.cas.formplugin.RecBillData;

public class RecBillSettleNumberEditTest extends FormTestBase {

    private FormView bill;

    private IDataModel model;

    @Before
    public void openReceiptFromCustomerOne() {
        RecBillData.load();
        bill = Host.open("cas_recbill", null, params("recmentType", "SalesRec"));
        model = bill.getModel();
        // The draft list is filtered by this payer name, so it is set before any click.
        model.setValue("payername", "Customer One");
    }

    @Test
    public void pickedDraftsFillTheNumberAndTheDraftRows() {
        model.setValue("settletype", 43L);
        bill.getControl("settletnumber").click();
        ListView drafts = (ListView) bill.active();
        assertEquals(Arrays.asList((Object) 301L, 302L), drafts.getRows());
        drafts.select(301L, 302L);
        drafts.returnDataToParent(drafts.getSelectedRows());
        drafts.close();
        assertEquals("AC001;AC002", model.getValue("settletnumber"));
        assertEquals(2, model.getEntryRowCount("cas_draftinfo"));
        assertEquals(0, new BigDecimal("400").compareTo(
            model.getEntryRowEntity("cas_draftinfo", 1).getBigDecimal("transamount")));
        // Overwriting the joined number with one number empties the draftbill entry.
        model.setValue("settletnumber", "AC001");
        assertTrue(model.getEntryEntity("draftbill").isEmpty());
    }

    @Test
    public void numberButtonNeedsASettleTypeWithItsDraftParameter() {
        // Without a settlement type the click posts only a tip.
        model.setValue("settletype", null);
        bill.getControl("settletnumber").click();
        assertEquals(Arrays.asList("tip: 请先选择结算方式。"), bill.getNotifications());
        model.setValue("settletype", 43L);
        model.setValue("settletnumber", "AC009");
        // Changing settlement type from 43 to 41 clears the previously typed number.
        model.setValue("settletype", 41L);
        assertEquals(null, model.getValue("settletnumber"));
    }
}
