/*
 * Covers the change bill list: which changes it shows and how the app id filters them, delivering
 * a change, opening the source bill from its number, and which form each change opens in. Setup
 * stores agent pay bill 4 and four changes. Changes 201 to 203 belong to user 1, as applyuser or
 * alterationuser, while 204 belongs to user 62.
 */
package kd.fi.cas.formplugin.changebill;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.AgentPayData;
import kd.fi.cas.formplugin.FormTestBase;

public class PayInfoChgListTest extends FormTestBase {

    @Before
    public void loadChanges() {
        data("{" + AgentPayData.BASE + ", 'cas_agentpaybill': [" + AgentPayData.agentBill(4, "D", "", 61) + "],"
            + "'cas_paychgbill': ["
            + "{'id': 201, 'chgtype': 'recchg', 'billstatus': 'A', 'applyuser': 1, 'sourcetype': 'cas_agentpaybill',"
            + " 'sourcebillid': 4, 'sourcebillno': 'AP-4', 'sbilltype': 'span'},"
            + "{'id': 202, 'chgtype': 'paychg', 'billstatus': 'A', 'alterationuser': 1, 'sourcetype': 'cas_agentpaybill',"
            + " 'sourcebillid': 9, 'sbilltype': 'transfersame'},"
            + "{'id': 203, 'chgtype': 'recchg', 'billstatus': 'C', 'applyuser': 1, 'sourcetype': 'cas_payapplybill',"
            + " 'sourcebillid': 8},"
            + "{'id': 204, 'chgtype': 'recchg', 'billstatus': 'A', 'applyuser': 62, 'sourcetype': 'cas_agentpaybill'}]}");
    }

    @Test
    public void theListShowsTheUsersChangesAndFiltersTheBillTypeByApp() {
        // 204 never shows. Change 201 has sbilltype span, 202 transfersame and 203 none. App cas
        // shows 202 and 203, and app fca shows 201 and 202.
        assertEquals(Arrays.asList(201L, 202L, 203L), Host.openList("cas_paychgbill", params()).getRows());
        assertEquals(Arrays.asList(202L, 203L), Host.openList("cas_paychgbill", params("appid", "cas")).getRows());
        assertEquals(Arrays.asList(201L, 202L), Host.openList("cas_paychgbill", params("appid", "fca")).getRows());
    }

    @Test
    public void onlyASingleSavedReceiptChangeIsDelivered() {
        ListView list = Host.openList("cas_paychgbill", params());
        // Delivery is refused for two rows at once, for 203 in status C and for the payment change
        // 202. Only 201, a saved receipt change, opens the deliver dialog with its source id 4.
        list.select(201L, 202L);
        list.invokeOperation("deliver");
        list.select(203L);
        list.invokeOperation("deliver");
        list.select(202L);
        list.invokeOperation("deliver");
        list.select(201L);
        list.invokeOperation("deliver");
        FormView dialog = list.active();
        assertEquals("cas_paychgdeliver", dialog.getFormShowParameter().getFormId());
        assertEquals(4L, dialog.getFormShowParameter().getCustomParam("sourceId"));
        // Returning a message id from the dialog gives the success message.
        dialog.returnDataToParent(params("messageId", "m1"));
        dialog.close();
        assertEquals(Arrays.asList("tip: 请选择单条数据转交", "tip: 只能转交暂存的收款信息变更数据。",
            "tip: 只能转交暂存的收款信息变更数据。", "success: 转交成功"), list.getNotifications());
    }

    @Test
    public void theSourceNumberOpensTheSourceBillWhileItExists() {
        ListView list = Host.openList("cas_paychgbill", params());
        // Row 0 links to the stored bill 4. Row 1 points to bill 9, which is not stored, so only a
        // tip appears.
        list.getGrid().clickHyperLink("sourcebillno", 0);
        assertEquals("cas_agentpaybill", list.active().getFormShowParameter().getFormId());
        list.active().close();
        list.getGrid().clickHyperLink("sourcebillno", 1);
        assertEquals(Collections.singletonList("tip: 此付款单数据未找到,请检查该付款单是否被删除."), list.getNotifications());
    }

    @Test
    public void eachChangeOpensInTheFormOfItsKind() {
        ListView list = Host.openList("cas_paychgbill", params());
        // 201 and 202 open by their chgtype, while 203, also recchg, opens the payment apply form
        // that matches its source type.
        String[] forms = {"cas_paychgbill_recchg", "cas_paychgbill_paychg", "cas_paychgbill_payapply"};
        for (int i = 0; i < forms.length; i++) {
            list.getGrid().showBill(201L + i);
            assertEquals(forms[i], list.active().getFormShowParameter().getFormId());
            list.active().close();
        }
    }

    @Test
    public void theTreasuryAppHasNoConfirmButton() {
        // The list parameter is built directly so that the app id can be set to tr.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("cas_paychgbill");
        parameter.setAppId("tr");
        assertEquals(Boolean.FALSE, FormView.open(parameter, null).isVisible("tblconfirm"));
    }
}
