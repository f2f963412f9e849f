package kd.fi.cas.formplugin.workbench;

import java.util.Arrays;
import java.util.HashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.form.container.Tab;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;

/**
 * Rows the workbench tests share: org 1 (the login org) with account 21 in currency 11, org 2 with
 * account 22, and bank details made by {@link #detail}.
 */
final class WorkbenchData {

    private WorkbenchData() {
    }

    static void load() {
        // cashmgtinit gives org 1 the standard currency 11; bill type 95 is the payment bill type
        // the refund tests use.
        data("{'bos_org': [{'id': 1, 'number': 'O1', 'name': 'Org One'}, {'id': 2, 'number': 'O2', 'name': 'Org Two'}],"
            + " 'bd_currency': [{'id': 1, 'number': 'BASE', 'amtprecision': 2},"
            + " {'id': 11, 'number': 'CNY', 'name': 'Yuan', 'amtprecision': 2}],"
            + " 'bd_accountbanks': [{'id': 21, 'number': 'A21', 'bankaccountnumber': '6222001', 'company': 1,"
            + " 'currency': [11], 'acctstatus': 'normal'}, {'id': 22, 'number': 'A22', 'bankaccountnumber': '6222002',"
            + " 'company': 2, 'currency': [11], 'acctstatus': 'normal'}],"
            + " 'cas_cashmgtinit': [{'id': 41, 'org': 1, 'isfinishinit': true, 'standardcurrency': 11}],"
            + " 'bos_billtype': [{'id': 95, 'billformid': 'cas_paybill'}]}");
    }

    static void data(String json) {
        DataStore.load(JSON.parseObject(json));
    }

    /** A bank detail of org 1's account on a March day: a debit (amount > 0) or a credit (< 0). */
    static String detail(long id, int day, int amount, String more) {
        // Zero counts as a credit; the amount is stored positive in the column its sign picks, and
        // the day is padded to two digits.
        return "{'id': " + id + ", 'billno': 'TD" + id + "', 'company': 1, 'accountbank': 21, 'currency': 11,"
            + " 'bizdate': '2024-03-" + (day < 10 ? "0" : "") + day + "', '" + (amount > 0 ? "debitamount" : "creditamount")
            + "': " + Math.abs(amount) + (more.isEmpty() ? "" : ", " + more) + "}";
    }

    /** Turns cs115 (posting by hand link) on for the org. */
    static void handLink(long org) {
        data("{'bos_appparam': [{'app': 'cas', 'org': " + org + ", 'key': 'cs115', 'value': 'true'}]}");
    }

    /** Opens the workbench list for orgs 1 and 2 and March 2024. */
    static ListView open(String formId) {
        ListView list = Host.openList(formId, new HashMap<>());
        list.search("org.id", Arrays.asList(1, 2));
        list.search("bizdate", Arrays.asList("2024-03-01", "2024-03-31"));
        return list;
    }

    static void tab(ListView list, String page) {
        ((Tab) list.getControl("recordstatustab")).select(page);
    }

    /** The last notification of the form. */

    /** The last form the view showed. */
    static FormView shown(FormView view) {
        // Throws when the view has not shown a form yet.
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    static Object field(String entity, long id, String field) {
        return DataStore.find(entity, id).get(field);
    }
}
