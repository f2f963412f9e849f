package kd.fi.cas.formplugin.smartmatch;

import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;

/**
 * Auto match results of operation OP1: result 401 pairs posted bank detail 301 with receipt 501,
 * 402 and 403 pair pending details 302 and 303 with receipts 502 and 503.
 */
final class MatchResults {

    private MatchResults() {
    }

    /**
     * Each result pairs a detail with the receipt 200 ids higher (301 with 501), all under
     * operation OP1 and rule R1, with amount 100.
     */
    static void load() {
        DataStore.load(JSON.parseObject("{'bei_transdetail_cas': [{'id': 301, 'isreced': true, 'receredtype': '3'},"
            + " {'id': 302, 'receredtype': '0', 'rulename': 'R1'}, {'id': 303, 'receredtype': '0', 'rulename': 'R1'}],"
            + "'cas_autocalresult': [" + result(401, 301) + "," + result(402, 302) + "," + result(403, 303) + "]}"));
    }

    private static String result(int id, int detail) {
        return "{'id': " + id + ", 'number': 'OP1', 'rulename': 'R1', 'amount': 100, 'entryentity': [{'billid': " + detail
            + ", 'record': 'bei_transdetail_cas'}, {'billid': " + (detail + 200) + ", 'record': 'cas_recbill'}]}";
    }

    static String label(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    /** What the dialog returned when it closed, as the log shows it (null: it did not close). */
    static String returned(List<String> log) {
        for (String line : log) {
            // "returning " is 10 characters, so the text after it is the returned value. The first
            // close found wins.
            if (line.contains("closed, returning")) {
                return line.substring(line.indexOf("returning ") + 10);
            }
        }
        return null;
    }

    static String stored(String entity, long id, String field) {
        return DataStore.find(entity, id).getString(field);
    }

    /** The log since the last look. */
    static List<String> log() {
        // Call this before an action so the next call holds only that action's lines.
        return Host.takeLog();
    }
}
