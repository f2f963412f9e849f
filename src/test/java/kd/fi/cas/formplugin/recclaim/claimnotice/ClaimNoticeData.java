package kd.fi.cas.formplugin.recclaim.claimnotice;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.DataStore;

/**
 * The rows the claim notice tests share: org 1, users 1 (Alice, the current user) and 2 (Bob),
 * CNY 11, receipt account 61, receipt type 71 (partial, the default of business type 110),
 * customer 501, the bank trade detail 301 (TD-1) a notice announces, and the enabled conversion
 * rule from the claimer's notice to the claim bill. Notices are added with {@link #notice}.
 */
final class ClaimNoticeData {

    private ClaimNoticeData() {
    }

    /**
     * Base rows are loaded first, then every notice goes into cas_claimcenterbill in one load.
     * fastjson accepts the single-quoted text.
     */
    static void load(String... notices) {
        DataStore.load(JSON.parseObject("{"
            + "'bos_org': [{'id': 1, 'number': 'O1', 'name': 'Head office', 'fisaccounting': true}],"
            + "'bos_user': [{'id': 1, 'number': 'U1', 'name': 'Alice'}, {'id': 2, 'number': 'U2', 'name': 'Bob'}],"
            + "'bd_currency': [{'id': 11, 'number': 'CNY', 'name': 'Yuan', 'amtprecision': 2}],"
            + "'bd_accountbanks': [{'id': 61, 'number': '6201', 'bankaccountnumber': '6201', 'company': 1, 'openorg': 1}],"
            + "'cas_receivingbilltype': [{'id': 71, 'number': 'SK01', 'name': 'Sales receipt', 'biztype': '110',"
            + "  'ispartreceivable': true, 'default': '1', 'enable': '1'}],"
            + "'bd_customer': [{'id': 501, 'number': 'C501', 'name': 'Acme'}],"
            + "'bei_transdetail_cas': [{'id': 301, 'billno': 'TD-1', 'company': 1, 'accountbank': 61}],"
            + "'botp_crlist': [{'id': 91, 'sourceentitynumber': 'cas_claimannounce', 'targetentitynumber': 'cas_claimbill',"
            + "  'enabled': '1'}]}"));
        List<Object> rows = new ArrayList<>();
        for (String notice : notices) {
            rows.add(JSON.parseObject(notice));
        }
        DataStore.load(JSON.parseObject("{'cas_claimcenterbill': " + JSON.toJSONString(rows) + "}"));
    }

    /**
     * A receipt notice of org 1 in account 61 with type 71 that user 1 may claim, of this amount
     * with this much unclaimed; more fields as "'field': value, ..." text.
     */
    static String notice(long id, String status, int amount, int unclaimed, String more) {
        // claimedamount is amount minus unclaimed, so 1000 and 400 give 600. Keys in "more" come
        // later in the text and replace the defaults; tests rely on this for org, businesstype and
        // entryentity1.
        return "{'id': " + id + ", 'billno': 'RCN-" + id + "', 'org': 1, 'currency': 11, 'accountbank': 61,"
            + " 'businesstype': 'rec', 'recpaytype': 71, 'claimstatus': '" + status + "', 'reamount': " + amount
            + ", 'unclaimamount': " + unclaimed + ", 'claimedamount': " + (amount - unclaimed)
            + ", 'entryentity1': [{'claimtype': '1', 'claimtypeid': 1}]" + (more.isEmpty() ? "" : ", " + more) + "}";
    }

    /** A claim bill of the notice RCN-noticeId by the user, of this type and status. */
    static String claim(long id, long noticeId, String type, String status, long creator) {
        // The createtime day is id % 9 + 1, which always gives one digit from 1 to 9. For example,
        // 801 gives 1 and 802 gives 2, so a higher id within a run of nine is newer.
        return "{'id': " + id + ", 'billno': 'CB-" + id + "', 'claimno': 'RCN-" + noticeId + "', 'sourceid': " + noticeId
            + ", 'claimtype': '" + type + "', 'billstatus': '" + status + "', 'creator': " + creator + ", 'org': 1, 'currency': 11,"
            + " 'createtime': '2024-03-0" + (id % 9 + 1) + " 10:00'}";
    }

    static void claims(String... claims) {
        // All claims are joined into one array and loaded together.
        DataStore.load(JSON.parseObject("{'cas_claimbill': [" + String.join(",", claims) + "]}"));
    }

    /** The form the view showed last. */
    static FormView lastShown(FormView view) {
        List<FormView> shown = view.getShownForms();
        // Throws IndexOutOfBoundsException if the view has shown no form.
        return shown.get(shown.size() - 1);
    }

    /** Picks Bob (user 2) in the user picker the view showed last, and closes it. */
    static void pickBob(FormView view) {
        ListSelectedRowCollection users = new ListSelectedRowCollection();
        ListSelectedRow bob = new ListSelectedRow(2L);
        bob.setName("Bob");
        users.add(bob);
        FormView picker = lastShown(view);
        // The pick is returned before the picker closes, so it is there when the parent handles
        // the close.
        picker.returnDataToParent(users);
        picker.close();
    }
}
