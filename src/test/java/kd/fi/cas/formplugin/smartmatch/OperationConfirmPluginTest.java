/*
 * Tests the operation-confirm dialog, which lists the OP1 auto-match results, counts matched and
 * remaining ones and confirms the remaining bank details as posted. Each test starts from freshly
 * loaded results and a receipt-type dialog. It then checks the labels, the visible columns, the
 * effect of confirm and cancel on the counts, and what OK and Cancel store and return.
 */
package kd.fi.cas.formplugin.smartmatch;

import static kd.fi.cas.formplugin.smartmatch.MatchResults.label;
import static kd.fi.cas.formplugin.smartmatch.MatchResults.log;
import static kd.fi.cas.formplugin.smartmatch.MatchResults.returned;
import static kd.fi.cas.formplugin.smartmatch.MatchResults.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class OperationConfirmPluginTest extends FormTestBase {

    private FormView view;

    @Before
    public void openDialog() {
        // Results are reloaded first because opening the dialog reads them; tests may reopen after
        // adding data.
        MatchResults.load();
        view = open("rec");
    }

    private static FormView open(String type) {
        // selectedSize 5 and alreadyEntered 2 leave 3 results that can be matched.
        return Host.open("cas_operationconfirm", null, params("thisOpnumber", "OP1", "selectedSize", "5",
            "alreadyEntered", "2", "opflag", "confirm", "type", type));
    }

    private static List<String> shownColumns(FormView view) {
        List<String> keys = new ArrayList<>();
        for (IListColumn column : ((BillList) view.getControl("billlistap")).getColumns()) {
            // Only visible columns are collected, in grid order.
            if (((ListColumn) column).isVisible()) {
                keys.add(column.getListFieldKey());
            }
        }
        return keys;
    }

    @Test
    public void theTitleCountsTheMatchedAndTheRemainingResults() {
        assertEquals("所选的5条记录中，2条已入账成功，", label(view, "labelap"));
        assertEquals("另外3条可进行自动匹配，", label(view, "labelap1"));
        // Of the three loaded results, 1 counts as matched and 2 remain.
        assertEquals("请进行确认匹配，已匹配1条，", label(view, "labelap3"));
        assertEquals("将对剩余2条记录确认已入账。", label(view, "labelap5"));
        assertEquals(Boolean.TRUE, view.isEnabled("btnok"));
        assertEquals(Arrays.asList("number", "rulename", "matchstatus", "amount", "rectype"), shownColumns(view));
        // The pay type swaps the amount and type columns for their payment forms.
        assertEquals(Arrays.asList("number", "rulename", "matchstatus", "payamount", "paytype"), shownColumns(open("pay")));
    }

    @Test
    public void aResultHandedInAsMatchedStaysMatched() {
        // Adds result 404, already matched, and reopens. It stays matched and raises the matched
        // count to 2, while 2 still remain.
        data("{'bei_transdetail_cas': [{'id': 304, 'receredtype': '0'}], 'cas_autocalresult': [{'id': 404,"
            + " 'number': 'OP1', 'matchstatus': '1', 'entryentity': [{'billid': 304, 'record': 'bei_transdetail_cas'}]}]}");
        view = open("rec");
        assertEquals("1", stored("cas_autocalresult", 404, "matchstatus"));
        assertEquals("请进行确认匹配，已匹配2条，", label(view, "labelap3"));
        assertEquals("将对剩余2条记录确认已入账。", label(view, "labelap5"));
    }

    @Test
    public void confirmingAndCancellingAMatchChangeTheCounts() {
        BillList list = view.getControl("billlistap");
        // Confirming 402 stores status "1" and raises the matched count from 1 to 2.
        list.tickRows(402L);
        view.invokeOperation("confirmmatch");
        assertEquals("1", stored("cas_autocalresult", 402, "matchstatus"));
        assertEquals("请进行确认匹配，已匹配2条，", label(view, "labelap3"));
        assertEquals("success: 匹配成功!", view.getNotifications().get(0));
        list.tickRows(402L, 403L);
        view.invokeOperation("confirmmatch");
        // With 402 and 403 confirmed nothing remains to confirm, so OK is disabled. The two
        // confirms leave notifications 0 and 1, so the cancel's message is at index 2.
        assertEquals(Boolean.FALSE, view.isEnabled("btnok"));
        list.tickRows(403L);
        view.invokeOperation("cancelmatch");
        assertEquals("将对剩余1条记录确认已入账。", label(view, "labelap5"));
        assertEquals("success: 取消匹配成功!", view.getNotifications().get(2));
    }

    @Test
    public void okConfirmsTheUnmatchedDetailsAsPostedAndTheResultsGo() {
        // Draining the log first means returned sees only this close.
        log();
        view.getControl("btnok").click();
        // Each remaining detail becomes type "3" with way "confirm" and loses its rule name.
        // Posted detail 301 is left alone, and every result row is deleted.
        assertEquals("{successPkIds=[302, 303]}", returned(log()));
        for (long detail : new long[] {302, 303}) {
            assertEquals("3", stored("bei_transdetail_cas", detail, "receredtype"));
            assertEquals("confirm", stored("bei_transdetail_cas", detail, "receredway"));
            assertEquals(null, stored("bei_transdetail_cas", detail, "rulename"));
        }
        assertEquals("", stored("bei_transdetail_cas", 301, "receredway"));
        assertTrue(DataStore.select("cas_autocalresult", null).isEmpty());
    }

    @Test
    public void cancelReturnsNothingAndTheNumberOpensTheBankDetail() {
        ((BillList) view.getControl("billlistap")).clickHyperLink("num", 0);
        assertEquals("bei_transdetail_cas", view.getShownForms().get(0).getFormShowParameter().getFormId());
        log();
        view.getControl("btncancel").click();
        // Cancel returns an empty map and leaves detail 302 pending at "0".
        assertEquals("{}", returned(log()));
        assertEquals("0", stored("bei_transdetail_cas", 302, "receredtype"));
    }
}
