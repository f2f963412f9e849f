/*
 * Exercises the duplicate-setting edit form through the host stub, starting each test from freshly
 * loaded settings 901 and 902 plus receipt 501, and a new, empty setting form. Tests set model
 * values to drive the chained combos and read the offered keys through items. They then run save,
 * submit and refresh to check required parts, version numbering and which operations the form lets
 * through. The last test stores a malformed setting to see how a failure while opening surfaces.
 */
package kd.fi.cas.formplugin.duplicatecheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;

public class DuplicateSetEditPluginTest extends DuplicateSetData {

    private FormView setting;

    private IDataModel model;

    @Before
    public void openNewSetting() {
        // Settings of versions 1 and 2 under the same key must already be stored, so that a new
        // setting saved in this form gets version 3.
        load();
        // A null id opens the form on a new, unsaved setting.
        setting = Host.open("cas_duplicateset", null, params());
        model = setting.getModel();
    }

    /**
     * Collects the values of a combo's items and sorts them by their string form, so assertions
     * compare against alphabetical lists whatever order the form added them in; items "head" and
     * "entry" come back as entry, head.
     */
    private List<Object> items(String combo) {
        List<Object> keys = new ArrayList<>();
        for (ComboItem item : setting.<ComboEdit>getControl(combo).getComboItems()) {
            keys.add(item.getValue());
        }
        Collections.sort(keys, (a, b) -> a.toString().compareTo(b.toString()));
        return keys;
    }

    @Test
    public void eachChoiceOffersTheFieldsOfItsBillAndEntry() {
        // Each pick narrows the next combo: the source bill fills stotalfield and spushentity, but
        // spushfield stays empty until an entry is picked.
        model.setValue("sbilltype", "cas_payapplybill");
        assertEquals(Collections.singletonList("payeeamount"), items("stotalfield"));
        assertEquals(Arrays.asList("cas_draftinfo", "cas_payapplyentry", "cas_payinfo", "head"), items("spushentity"));
        assertTrue(items("spushfield").isEmpty());
        model.setValue("spushentity", "cas_payapplyentry");
        assertEquals(Arrays.asList("e_paidamount", "e_payeeamount"), items("spushfield"));
        model.setValue("tbilltype", "cas_recbill");
        model.setValue("tpusedentity", "entry");
        assertTrue(items("tpusedfield").contains("e_actamt"));
        assertEquals(Arrays.asList("entry", "head"), items("tsidpos"));
        assertEquals(Collections.singletonList("head"), items("tstypepos"));
        model.setValue("tsidpos", "head");
        assertEquals(Collections.singletonList("sourcebillid"), items("tsidfield"));
        model.setValue("tstypepos", "head");
        assertEquals(Collections.singletonList("sourcebilltype"), items("tstypefield"));
        // Switching the target bill clears the chosen target entry to "" and empties the id-field
        // combo, so picks that depended on the old bill don't survive.
        model.setValue("tbilltype", "cas_payapplybill");
        assertEquals("", model.getValue("tpusedentity"));
        assertTrue(items("tsidfield").isEmpty());
    }

    @Test
    public void aStoredSettingShowsItsChoicesAgain() {
        // Opening stored setting 902 must rebuild the combo items from its stored choices; the two
        // items are the same two fields offered for cas_payapplyentry in the first test.
        FormView stored = Host.open("cas_duplicateset", 902L, params());
        assertEquals(2, stored.<ComboEdit>getControl("spushfield").getComboItems().size());
        assertEquals("sourcebillid", stored.<ComboEdit>getControl("tsidfield").getComboItems().get(0).getValue());
    }

    @Test
    public void saveNeedsEveryRequiredPart() {
        fill(model);
        // Blanking one field after fill leaves exactly one required part missing, so the refusal
        // can only come from the required check.
        model.setValue("tsidfield", "");
        assertFalse(setting.invokeOperation("save").isSuccess());
        assertEquals(Collections.singletonList("error: 必录项没有录，不能保存。"), setting.getNotifications());
    }

    @Test
    public void aNewSettingTakesTheNextVersionOfItsKeyAndABillNumber() {
        fill(model);
        assertTrue(setting.invokeOperation("save").isSuccess());
        // Version 3 follows the stored versions 1 and 2 of the same key, and the bill number is
        // BillNo_ followed by 14 digits.
        assertEquals(3, model.getValue("verid"));
        assertTrue(((String) model.getValue("billno")).matches("BillNo_\\d{14}"));
        assertEquals(3, DataStore.find("cas_duplicateset", model.getDataEntity().getPkValue()).getInt("verid"));
        // Reopening and re-saving the stored setting keeps version 3; only a new setting takes the
        // next version.
        FormView again = Host.open("cas_duplicateset", model.getDataEntity().getPkValue(), params());
        again.getModel().setValue("spushfield", "e_paidamount");
        assertTrue(again.invokeOperation("save").isSuccess());
        assertEquals(3, again.getModel().getValue("verid"));
    }

    @Test
    public void operationsOtherThanSaveAndRefreshAreCancelled() {
        fill(model);
        // Submit is cancelled while refresh goes through on the same filled form.
        assertFalse(setting.invokeOperation("submit").isSuccess());
        assertTrue(setting.invokeOperation("refresh").isSuccess());
    }

    @Test
    public void aFailureIsShownWithTheTraceId() {
        // A sbilltype stored as the number 5 makes opening fail, and the failure must reach the
        // caller as a business exception whose message starts with the fixed prefix that is
        // followed by the trace id.
        data("{'cas_duplicateset': [{'id': 903, 'sbilltype': 5}]}");
        try {
            Host.open("cas_duplicateset", 903L, params());
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage().startsWith("发生异常，请联系管理员查看日志["));
        }
    }
}
