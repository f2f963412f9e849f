package kd.fi.cas.formplugin.rec;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class RecBillBatchInputPluginTest extends FormTestBase {

    private FormView view;

    private IDataModel model;

    @Before
    public void openBatch() {
        data("{'bos_org': [{'id': 1, 'number': 'A01', 'name': 'Alpha', 'fisaccounting': true}],"
            + "'bd_currency': [{'id': 11, 'number': 'CNY', 'amtprecision': 2}],"
            + "'bd_exratetable': [{'id': 21}],"
            + "'cas_cashmgtinit': [{'id': 5, 'org': 1, 'standardcurrency': 11, 'exratetable': 21, 'isfinishinit': true}],"
            + "'bd_settlementtype': [{'id': 70, 'settlementtype': '0', 'isdefault': true}]}");
    }

    private void open(String cs117) {
        data("{'bos_appparam': [{'id': 6, 'app': 'cas', 'org': 1, 'key': 'cs117', 'value': '" + cs117 + "'}]}");
        view = Host.open("cas_batchrecbill", null, params());
        model = view.getModel();
    }

    private BigDecimal amount(String field) {
        return model.getEntryRowEntity("entryentity", 0).getBigDecimal(field);
    }

    @Test
    public void aNewRowIsASalesReceiptFromACustomerInTheOrgsCurrency() {
        open("1");
        DynamicObject row = model.getEntryRowEntity("entryentity", 0);
        assertEquals(1L, row.getLong("org"));
        assertEquals("SalesRec", row.get("biztype"));
        assertEquals("bd_customer", row.get("payertype"));
        assertEquals(11L, row.getLong("currency"));
        assertEquals(21L, row.getLong("exratetable"));
        assertEquals(70L, row.getLong("settletype"));
        assertEquals(1L, row.getLong("e_settleorg"));
    }

    @Test
    public void amountsFollowTheReceivableOrTheReceivedAmountByCs117() {
        open("1");
        model.setValue("e_receivableamt", 1000, 0);
        model.setValue("e_discountamt", 50, 0);
        model.setValue("e_fee", 10, 0);
        assertEquals(0, new BigDecimal("940").compareTo(amount("e_actamt")));
        assertEquals(0, new BigDecimal("1000").compareTo(amount("e_unsettledamt")));
        assertEquals(0, new BigDecimal("940").compareTo(amount("actrecamt")));
        assertEquals(0, new BigDecimal("10").compareTo(amount("fee")));
        open("2");
        model.setValue("e_actamt", 100, 0);
        model.setValue("e_discountamt", 5, 0);
        assertEquals(0, new BigDecimal("105").compareTo(amount("e_receivableamt")));
    }

    @Test
    public void theBusinessTypeDialogSwitchesToOtherReceipts() {
        open("1");
        view.getControl("biztypetext").click();
        FormView dialog = view.active();
        dialog.returnDataToParent(params("biztype", "OtherRec", "payertype", "other"));
        dialog.close();
        assertEquals("other", model.getValue("payertype", 0));
        assertEquals(Boolean.FALSE, view.isEnabled("e_material[0]"));
        assertEquals(Boolean.TRUE, view.isEnabled("e_expenseitem[0]"));
    }

    @Test
    public void theCoreBillNumberNeedsACoreBillType() {
        open("1");
        view.getControl("e_corebillno").click();
        assertEquals("tip: 请先指定核心单据类型", view.getNotifications().get(0));
    }

    @Test
    public void okSavesOneReceiptPerRowAndLocksTheGrid() {
        open("1");
        model.setValue("e_receivableamt", 1000, 0);
        view.invokeOperation("newentry");
        model.setValue("e_receivableamt", 200, 1);
        view.getControl("btnok").click();
        List<DynamicObject> bills = DataStore.select("cas_recbill", new QFilter[0]);
        assertEquals(2, bills.size());
        assertEquals(0, new BigDecimal("200").compareTo(bills.get(1).getBigDecimal("actrecamt")));
        assertEquals("success: 已成功录入2条收款处理单", view.getNotifications().get(0));
        assertEquals(Boolean.FALSE, view.isEnabled("btnok"));
    }

    @Test
    public void anOrgThatHasNotFinishedItsInitIsReported() {
        data("{'cas_cashmgtinit': [{'id': 5, 'org': 1, 'standardcurrency': 11, 'isfinishinit': false}]}");
        open("1");
        assertEquals("error: 组织“Alpha”未结束出纳初始化，请先结束初始化。", view.getNotifications().get(0));
    }
}
