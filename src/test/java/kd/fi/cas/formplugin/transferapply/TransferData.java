package kd.fi.cas.formplugin.transferapply;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

/**
 * The rows the transfer tests share: org 1 (the user's) and org 2, both fund orgs with their cash
 * init done in CNY 11 (USD 12 too), rate table 15, a default wire settlement type 31 and a
 * counter-only one 32, banks 71 and 72, accounts 61 (org 1, online bank, balance 8000), 62 (org 2,
 * its default receiving account, balance 1500) and 63 (org 1, bank link, USD only), and the payment
 * bill FK-001 (701).
 */
abstract class TransferData extends FormTestBase {

    /**
     * Set by open; null until it is called.
     */
    protected FormView view;

    protected IDataModel model;

    /**
     * Loads the rows described on the class. Only 61 has isopenbank and only 63 has
     * issetbankinterface, which the channel tests rely on. Only 62 is a default receiving account.
     */
    static void load() {
        DataStore.load(JSON.parseObject("{"
            + "'bos_org': [{'id': 1, 'number': 'O1', 'name': 'Head office', 'fisbankroll': true},"
            + "  {'id': 2, 'number': 'O2', 'name': 'Branch', 'fisbankroll': true}],"
            + "'bd_currency': [{'id': 11, 'number': 'CNY', 'amtprecision': 2}, {'id': 12, 'number': 'USD', 'amtprecision': 2}],"
            + "'bd_exratetable': [{'id': 15}],"
            + "'cas_cashmgtinit': [{'id': 21, 'org': 1, 'standardcurrency': 11, 'exratetable': 15, 'isfinishinit': true},"
            + "  {'id': 22, 'org': 2, 'standardcurrency': 11, 'exratetable': 15, 'isfinishinit': true}],"
            + "'bd_settlementtype': [{'id': 31, 'number': 'W', 'settlementtype': '8', 'isdefault': true},"
            + "  {'id': 32, 'number': 'C', 'settlementtype': '8', 'paymentchannel': 'counter', 'defaultpaymentchannel': 'counter'},"
            + "  {'id': 33, 'number': 'M', 'settlementtype': '4'}],"
            + "'bd_finorginfo': [{'id': 71, 'number': 'F1', 'union_number': '1021'},"
            + "  {'id': 72, 'number': 'F2', 'union_number': '1022', 'swift_code': 'BKTWO'}],"
            + "'bd_accountbanks': [{'id': 61, 'number': '9001', 'bankaccountnumber': '9001', 'name': 'Head pay', 'company': 1,"
            + "    'createorg': 1, 'acctstatus': 'normal', 'currency': [11], 'defaultcurrency': 11, 'bank': 71, 'isopenbank': true},"
            + "  {'id': 62, 'number': '9002', 'bankaccountnumber': '9002', 'name': 'Branch', 'company': 2, 'createorg': 2,"
            + "    'acctstatus': 'normal', 'currency': [11], 'defaultcurrency': 11, 'bank': 72, 'isdefaultrec': true},"
            + "  {'id': 63, 'number': '9003', 'bankaccountnumber': '9003', 'name': 'Head USD', 'company': 1, 'createorg': 1,"
            + "    'acctstatus': 'normal', 'currency': [12], 'defaultcurrency': 12, 'bank': 71, 'issetbankinterface': true}],"
            + "'bei_bankbalance': [{'id': 81, 'accountbank': 61, 'currency': 11, 'amount': 8000.00, 'bizdate': '2026-01-05',"
            + "  'modifytime': '2026-01-05 10:00'}, {'id': 82, 'accountbank': 62, 'currency': 11, 'amount': 1500.00,"
            + "  'bizdate': '2026-01-05', 'modifytime': '2026-01-05 10:05'}],"
            + "'cas_paybill': [{'id': 701, 'billno': 'FK-001', 'org': 1, 'invalidflag': false, 'isdiffcur': false, 'payee': 0}]}"));
    }

    /** Opens a new transfer application of the given type. */
    protected void open(String transferType) {
        // The rows must be loaded before Host.open, so the form finds them while it initializes.
        load();
        view = Host.open("cas_transferapply", null, params());
        model = view.getModel();
        // Null keeps whatever transfer type the new form starts with.
        if (transferType != null) {
            model.setValue("transfertype", transferType);
        }
    }

    /** Two rows paying org 2: 300 and 200. */
    protected void twoRows() {
        // Row 0 exists as soon as the form opens, and newentry adds row 1. setValue takes the
        // value before the row index.
        model.setValue("e_payee", 2, 0);
        model.setValue("e_payeeamount", 300, 0);
        view.clickItem("newentry");
        model.setValue("e_payee", 2, 1);
        model.setValue("e_payeeamount", 200, 1);
    }

    /** A person selects these rows of the transfer entry. */
    protected void select(int... rows) {
        ((EntryGrid) view.getControl("cas_transferapply_entry")).selectRows(rows);
    }

    protected static long id(Object value) {
        // Null reads as 0, so an empty reference can be asserted like an id. Any other value must
        // be a DynamicObject.
        return value == null ? 0L : ((DynamicObject) value).getLong("id");
    }

    protected static int compare(Object amount, double expected) {
        // compareTo ignores scale, so 8000.00 against 8000 gives 0. A null amount throws.
        return new BigDecimal(amount.toString()).compareTo(BigDecimal.valueOf(expected));
    }
}
