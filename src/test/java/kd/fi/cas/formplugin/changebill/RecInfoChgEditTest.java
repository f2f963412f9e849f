/*
 * Covers the receipt change form. It copies the chosen row of an agent pay bill or the first row
 * of a pay bill. It lets a row change either the payee name or the account, but not both, and
 * looks up a new bank by its name. Save is checked for a change. Setup opens a change of agent
 * bill 400000000 for one chosen entry with a change cause.
 */
package kd.fi.cas.formplugin.changebill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.AgentPayData;
import kd.fi.cas.formplugin.FormTestBase;

public class RecInfoChgEditTest extends FormTestBase {

    private FormView view;

    private IDataModel model;

    @Before
    public void openChange() {
        // Entry ids beyond the int range, as the host's are: the opener passes them as JSON text.
        data("{" + AgentPayData.BASE + ", 'cas_agentpaybill': ["
            + AgentPayData.agentBill(400000000L, "D", "", 61, 62, 63) + "]}");
        // The cause becomes the remark, and only entry 4000000002 is copied.
        view = Host.open("cas_paychgbill_recchg", null, params("sourceType", "cas_agentpaybill", "sourceId", 400000000L,
            "changeCause", "wrong account", "selectEntryRows", "[4000000002]"));
        model = view.getModel();
    }

    @Test
    public void theChosenRowOfAnAgentPayBillIsCopied() {
        // One row is copied: payee P62, account 6262 and amount 1000.
        assertEquals("recchg", model.getValue("chgtype"));
        assertEquals("A", model.getValue("billstatus"));
        assertEquals("wrong account", model.getValue("remark"));
        assertEquals(1, model.getEntryRowCount("entrys"));
        assertEquals("P62", model.getValue("recername", 0));
        assertEquals("6262", model.getValue("recacctbank", 0));
        assertEquals("Bob", model.getValue("recer", 0));
        assertEquals(0, new BigDecimal("1000").compareTo((BigDecimal) model.getValue("actpayamt", 0)));
    }

    @Test
    public void aPayBillFillsTheFirstRow() {
        // The payee name comes from recaccbankname rather than payeename; with no cause passed,
        // the remark is empty.
        data("{'cas_paybill': [{'id': 2, 'billno': 'PB-2', 'org': 1, 'currency': 11, 'payeename': 'Dan',"
            + " 'recaccbankname': 'Dan Ltd', 'payeebanknum': '6211', 'usage': 'rent', 'recprovince': 'GD'}]}");
        IDataModel pay = Host.open("cas_paychgbill_recchg", null, params("sourceType", "cas_paybill", "sourceId", 2L))
            .getModel();
        assertEquals("Dan Ltd", pay.getValue("recername", 0));
        assertEquals("6211", pay.getValue("recacctbank", 0));
        assertEquals("rent", pay.getValue("usage", 0));
        assertEquals("", pay.getValue("remark"));
    }

    @Test
    public void aRowChangesEitherThePayeeNameOrTheAccount() {
        // A new account other than 6262 locks the new payee name, and setting it back to the
        // current 6262 unlocks it. A new name likewise locks the account until the name is
        // cleared.
        model.setValue("changerecacctbank", "6229999", 0);
        assertEquals(Boolean.FALSE, view.isEnabled("afterrecername[0]"));
        model.setValue("changerecacctbank", "6262", 0);
        assertEquals(Boolean.TRUE, view.isEnabled("afterrecername[0]"));
        model.setValue("afterrecername", "Bobby", 0);
        assertEquals(Boolean.FALSE, view.isEnabled("changerecacctbank[0]"));
        model.setValue("afterrecername", null, 0);
        assertEquals(Boolean.TRUE, view.isEnabled("changerecacctbank[0]"));
    }

    @Test
    public void theNewBankFillsItsRegionAndIsFoundByItsExactName() {
        // An exact name match brings bank 46 with its province ZJ and number 302.
        model.setValue("afterrecerbankname", "NewBank", 0);
        assertEquals(46L, ((DynamicObject) model.getValue("afterrecerbank", 0)).getLong("id"));
        assertEquals("ZJ", model.getValue("afterrecprovince", 0));
        assertEquals("302", model.getValue("afterrecbanknumber", 0));

        FormView other = Host.open("cas_paychgbill_recchg", null, params("sourceType", "cas_agentpaybill",
            "sourceId", 400000000L));
        other.getModel().setValue("afterreccity", "HZ", 0);
        // A name that matches no bank clears the city set before it.
        other.getModel().setValue("afterrecerbankname", "Nowhere", 0);
        assertEquals("", other.getModel().getValue("afterreccity", 0));

        // Clicking the name field opens the bank picker and clears the bank and province.
        view.getControl("afterrecerbankname").click();
        assertNull(model.getValue("afterrecerbank", 0));
        assertEquals("", model.getValue("afterrecprovince", 0));
        assertEquals("bos_listf7:bd_bebank", FormView.nameOf(view.active().getFormShowParameter()));
    }

    @Test
    public void aBankNameTypedInALaterRequestThanAPickIsLookedUp() {
        // The pick of 45 and the typed name fall in separate requests, yet the name still replaces
        // 45 with 46.
        model.setValue("afterrecerbank", 45L, 0);
        view.request();
        model.setValue("afterrecerbankname", "NewBank", 0);
        assertEquals(46L, ((DynamicObject) model.getValue("afterrecerbank", 0)).getLong("id"));
    }

    @Test
    public void saveNeedsANewNameAccountBankOrUsage() {
        // With nothing changed, save fails with a tip; a new usage alone is enough to pass.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals(Collections.singletonList("tip: 支付信息无变更，请重新填写。"), view.getNotifications());
        model.setValue("afterusage", "bonus", 0);
        assertTrue(view.invokeOperation("save").isSuccess());
    }
}
