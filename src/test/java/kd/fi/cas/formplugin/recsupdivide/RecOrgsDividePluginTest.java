/*
 * Tests the cas_orgsdivide dialog, which splits part of a receipt row's amount off to another
 * settlement org. The dialog opens from a formPOJO holding the row's actual amount, fee, discount,
 * unlocked amount, org, currency and remark. The tests check what it copies from the row, which
 * orgs it accepts, how it shares fee and discount by proportion, what OK returns, and the checks
 * that refuse a share. Org 2 is the only org with a finished cash init, so it is the one valid
 * target.
 */
package kd.fi.cas.formplugin.recsupdivide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class RecOrgsDividePluginTest extends FormTestBase {

    private FormView dialog;

    private IDataModel model;

    /** The dialog as the receipt row opens it: actual 1000, fee 10, discount 20, unlocked 1030, org 1. */
    @Before
    public void openDialog() {
        data("{'bos_org': [{'id': 1}, {'id': 2}, {'id': 3, 'name': 'New'}], 'bd_currency': [{'id': 11}],"
            + "'cas_cashmgtinit': [{'id': 22, 'org': 2, 'standardcurrency': 11, 'isfinishinit': true}]}");
        // The unlocked 1030 equals the actual 1000 plus fee 10 plus discount 20.
        dialog = Host.open("cas_orgsdivide", null, params("formPOJO", JSON.parseObject("{'e_actamt': 1000.00,"
            + "'e_fee': 10.00, 'e_discountamt': 20.00, 'e_unlockamt': 1030.00, 'settleorg': 1, 'currency': 11,"
            + "'e_remark': 'Deposit', 'uuid': ''}")));
        model = dialog.getModel();
    }

    /**
     * Sets the three share amounts so the OK checks can be driven case by case.
     */
    private void amounts(String actual, String fee, String discount) {
        model.setValue("actamt", new BigDecimal(actual));
        model.setValue("fee", new BigDecimal(fee));
        model.setValue("discountamt", new BigDecimal(discount));
    }

    @Test
    public void theDialogStartsFromTheRowAndItsOrgPickerLeavesOutTheRowsOrg() {
        assertEquals("Deposit", model.getValue("remark"));
        assertEquals(11L, ((DynamicObject) model.getValue("currency")).getLong("id"));
        dialog.getControl("settleorg").click();
        ListShowParameter picker = (ListShowParameter) dialog.getShownForms().get(0).getFormShowParameter();
        // The picker is opened with org function id "10" and lists orgs 2 and 3, leaving out the
        // row's org 1.
        assertEquals("10", picker.getCustomParam("orgFuncId"));
        assertEquals(Arrays.asList(2L, 3L), ((ListView) dialog.getShownForms().get(0)).getRows());
    }

    @Test
    public void anOrgWithoutFinishedInitIsCleared() {
        model.setValue("settleorg", 3);
        // Org 3 has no cash init stored, so the choice is cleared and the tip names it.
        assertNull(model.getValue("settleorg"));
        assertEquals(Collections.singletonList("tip: 组织“New”未结束出纳初始化，请先结束初始化。"), dialog.getNotifications());
    }

    @Test
    public void anActualAmountSharesFeeAndDiscountInProportion() {
        model.setValue("actamt", new BigDecimal("300"));
        // Fee and discount follow the share of the actual amount. 300 of 1000 is 0.3, so the fee
        // is 10 × 0.3 = 3, the discount is 20 × 0.3 = 6, and the receivable is 300 + 3 + 6 = 309.
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) model.getValue("fee")));
        assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) model.getValue("discountamt")));
        assertEquals(0, new BigDecimal("309").compareTo((BigDecimal) model.getValue("receivableamt")));
    }

    @Test
    public void anActualAmountOfARowWithoutFeeOrDiscountIsTheReceivableAmount() {
        dialog = Host.open("cas_orgsdivide", null, params("formPOJO", JSON.parseObject("{'e_actamt': 1000.00,"
            + "'e_unlockamt': 1000.00, 'settleorg': 1, 'currency': 11}")));
        dialog.getModel().setValue("actamt", new BigDecimal("300"));
        // With neither fee nor discount on the row, the receivable is the actual amount alone.
        assertEquals(0, new BigDecimal("300").compareTo((BigDecimal) dialog.getModel().getValue("receivableamt")));
    }

    @Test
    public void okReturnsTheShareWithANewBatchAndCloses() {
        model.setValue("settleorg", 2);
        model.setValue("actamt", new BigDecimal("300"));
        // btnok is invoked as an operation and raises no tip for a valid share.
        dialog.invokeOperation("btnok");
        assertTrue(dialog.getNotifications().isEmpty());
        Map<?, ?> returned = (Map<?, ?>) dialog.getReturnData();
        assertEquals(2L, ((DynamicObject) returned.get("settleorg")).getLong("id"));
        assertEquals(0, new BigDecimal("309").compareTo((BigDecimal) returned.get("receivableamt")));
        // A new batch uuid replaces the row's empty one: src, then 14 digits, then 10 lowercase
        // hex characters.
        assertTrue(((String) returned.get("uuid")).matches("src\\d{14}[0-9a-f]{10}"));
    }

    @Test
    public void sharesThatDoNotAddUpAreRefused() {
        // The list is taken before any OK yet later holds all four tips, so it grows as tips are
        // raised.
        List<String> notes = dialog.getNotifications();
        // A fee of 50 exceeds the row's 10, which triggers the first tip.
        amounts("900", "50", "18");
        dialog.invokeOperation("btnok");
        // 1010 exceeds 1030 less 20 less 10, which is 1000.
        amounts("1010", "10", "20");
        dialog.invokeOperation("btnok");
        // The whole 1000 is shared, but the discount of 15 falls short of 20, so fee and discount
        // must be completed too.
        amounts("1000", "10", "15");
        dialog.invokeOperation("btnok");
        // A negative actual amount is refused.
        amounts("-5", "0", "0");
        dialog.invokeOperation("btnok");
        assertEquals(Arrays.asList(
            "tip: 清分的手续费必须小于等于所选分录行的手续费，清分的现金折扣必须小于等于所选分录行的现金折扣",
            "tip: 清分的实收金额必须小于等于“所选分录行的未锁定金额-现金折扣-手续费”",
            "tip: 所有实收金额额度已经清分完毕,请把现金折扣和手续费一并补充完毕",
            "tip: 所填写的金额必须为正数,请检查"), notes);
        // No share was accepted, so nothing is returned.
        assertNull(dialog.getReturnData());
    }
}
