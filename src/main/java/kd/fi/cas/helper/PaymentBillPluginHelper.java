package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SysParamCs1046Enum;

/**
 * 付款单界面公共方法
 */
public class PaymentBillPluginHelper {

    /** Toolbar buttons of a bill still being entered. */
    private static final String[] ENTER_BUTTONS = {"bar_save", "bar_submit", "bar_beforesubmit",
        "bar_submitandnew", "bar_del"};

    /** Whether any of the bills pays a supplier that is frozen. */
    public static boolean checkPayeeTypeFreeze(List<DynamicObject> bills) {
        List<Object> supplierIds = new ArrayList<>();
        for (DynamicObject bill : bills) {
            addSupplierId(supplierIds, bill.getString("payeetype"), bill.get("payee"));
        }
        return isAnyFrozen(supplierIds);
    }

    /** Adds the payee's id (the payee given as its row or its id) when the payee type is supplier. */
    static void addSupplierId(List<Object> supplierIds, String payeeType, Object payee) {
        // The payee may arrive as a loaded row or as its id, and both reduce to the id. Empty ids
        // and payee types other than supplier are skipped.
        Object id = payee instanceof DynamicObject ? ((DynamicObject) payee).getPkValue() : payee;
        if ("bd_supplier".equals(payeeType) && CasHelper.isNotEmpty(id)) {
            supplierIds.add(id);
        }
    }

    /** Whether any of the suppliers has its "frozen" flag set, asked in one query. */
    static boolean isAnyFrozen(List<Object> supplierIds) {
        // An empty list answers false without a query, so the "in" filter never gets an empty
        // value list.
        return !supplierIds.isEmpty() && QueryServiceHelper.exists("bd_supplier",
            new QFilter[] {new QFilter("id", "in", supplierIds), new QFilter("frozen", "=", Boolean.TRUE)});
    }

    /**
     * Fills the payee bank's country, province, city and union number ("bd_bebank") into the
     * bill; with onlyEmpty, only into fields that have no value yet.
     */
    public static void fillProxyBeBankInfo(IDataModel model, IFormView view, boolean onlyEmpty) {
        DynamicObject payeeBank = (DynamicObject) model.getValue("payeebank");
        if (payeeBank == null) {
            return;
        }
        DynamicObject bank = BusinessDataServiceHelper.loadSingle(payeeBank.getPkValue(), "bd_bebank");
        if (bank == null) {
            return;
        }
        // Each pair is a bill field and then the bank field it is taken from, e.g. recprovince is
        // taken from provincetxt.
        String[][] fields = {{"reccountry", "country"}, {"recprovince", "provincetxt"}, {"reccity", "citytxt"},
            {"recbanknumber", "union_number"}};
        for (String[] field : fields) {
            // With onlyEmpty false, every field is overwritten, even when the bank's value is
            // empty.
            if (!onlyEmpty || CasHelper.isEmpty(model.getValue(field[0]))) {
                model.setValue(field[0], bank.get(field[1]));
            }
        }
    }

    /**
     * Shows the toolbar buttons that the bill's status allows: entering while saved (or new),
     * audit when submitted, unaudit, pay and bank commit when audited, cancel pay when paid.
     */
    public static void fillToolBar(AbstractFormPlugin plugin, IDataModel model, IFormView view) {
        String status = (String) model.getValue("billstatus");
        // A new bill has no status yet and is treated like a saved one.
        boolean saved = CasHelper.isEmpty(status) || BillStatusEnum.SAVE.getValue().equals(status);
        boolean audited = BillStatusEnum.AUDIT.getValue().equals(status);
        // Each group is set visible or hidden explicitly, so a status change also hides the
        // buttons shown for the old status.
        view.setVisible(saved, ENTER_BUTTONS);
        view.setVisible(BillStatusEnum.SUBMIT.getValue().equals(status), "bar_audit");
        view.setVisible(audited, "bar_unaudit", "bar_pay", "bar_commitbe");
        view.setVisible(BillStatusEnum.PAY.getValue().equals(status), "bar_cancelpay");
    }

    /** The expected pay date, which payment scheduling uses, can be set only while the bill is saved. */
    public static void isSchePayEditable(AbstractFormPlugin plugin, IDataModel model) {
        String status = (String) model.getValue("billstatus");
        plugin.getView().setEnable(CasHelper.isEmpty(status) || BillStatusEnum.SAVE.getValue().equals(status),
            "expectdate");
    }

    /**
     * Whether paying the bill first asks for the payment details the org's cs1046 options ask
     * for: the pay date, the fee, the paid amount of a bill in another currency, or the rate of a
     * bill paid in foreign currency.
     */
    public static boolean isShowPayConfirm(DynamicObject payBill, Set<String> cs1046) {
        // The pay date or fee option asks on every bill; the other two options ask only when the
        // bill matches.
        if (cs1046.contains(SysParamCs1046Enum.PAYDATE.getValue()) || cs1046.contains(SysParamCs1046Enum.FEE.getValue())) {
            return true;
        }
        if (cs1046.contains(SysParamCs1046Enum.DIFF.getValue()) && payBill.getBoolean("isdiffcur")) {
            return true;
        }
        // Foreign means the bill's currency id differs from its base currency id.
        return cs1046.contains(SysParamCs1046Enum.FOREIGN.getValue())
            && payBill.getLong("currency") != payBill.getLong("basecurrency");
    }

    /** Whether the bill is settled with drafts and none has been picked yet. */
    public static boolean needSelectedDraft(DynamicObject bill) {
        return DraftHelper.isSettle(bill.getDynamicObject("settletype")) && CasHelper.isEmpty(bill.get("draftbill"));
    }
}
