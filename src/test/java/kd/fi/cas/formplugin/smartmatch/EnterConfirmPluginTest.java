/*
 * Tests the entry-confirm dialog, which reports how many selected auto-match results were posted
 * or failed and lets the user confirm or cancel matches. OK then pushes the still-pending bank
 * details by rule or by hand. Each test reloads the shared OP1 results and opens the dialog with a
 * count, an op flag and a receipt or payment type. It checks the labels, the button states, what
 * the dialog returns through the host log and the marks stored on each detail.
 */
package kd.fi.cas.formplugin.smartmatch;

import java.util.Collections;

import static kd.fi.cas.formplugin.smartmatch.MatchResults.label;
import static kd.fi.cas.formplugin.smartmatch.MatchResults.log;
import static kd.fi.cas.formplugin.smartmatch.MatchResults.returned;
import static kd.fi.cas.formplugin.smartmatch.MatchResults.stored;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class EnterConfirmPluginTest extends FormTestBase {

    @Before
    public void loadResults() {
        // Reloads the three OP1 results before every test, because OK and the match buttons change
        // stored rows.
        MatchResults.load();
    }

    private static FormView open(String opflag, String type) {
        // The selected, success and fail counts feed the title label. handparam names receipt 502
        // for the hand flow.
        return Host.open("cas_enterconfirm", null, params("thisOpnumber", "OP1", "selectedSize", "4", "successIds", "1",
            "failIds", "3", "opflag", opflag, "type", type, "handparam", "{\"billId\":502}"));
    }

    @Test
    public void theTitleCountsTheResultsAndOneConfirmButtonShows() {
        FormView view = open("rule", "rec");
        assertEquals("所选的4条记录中，1条已入账成功，3条失败，", label(view, "labelap"));
        assertEquals("另外3条可进行自动匹配，", label(view, "labelap1"));
        // Of the three loaded results, the count label starts at 1 and the remaining label at 2.
        assertEquals("1", label(view, "labelap3"));
        assertEquals("2", label(view, "labelap5"));
        // The rec type shows btnok and hides paybtnok, while the pay type hides btnok.
        assertEquals(Boolean.FALSE, view.isVisible("paybtnok"));
        assertEquals(Boolean.TRUE, view.isEnabled("btnok"));

        view = open("rule", "pay");
        assertEquals(Boolean.FALSE, view.isVisible("btnok"));
        assertEquals("条记录生成付款单。", label(view, "labelap6"));
    }

    @Test
    public void confirmingTheLastUnmatchedResultsDisablesTheButtons() {
        FormView view = open("rule", "rec");
        ((BillList) view.getControl("billlistap")).tickRows(402L, 403L);
        view.invokeOperation("confirmmatch");
        // Confirming 402 and 403 raises the count to 3; cancelling 403 afterwards leaves 1
        // remaining.
        assertEquals("3", label(view, "labelap3"));
        assertEquals("success: 匹配成功!", view.getNotifications().get(0));
        assertEquals(Boolean.FALSE, view.isEnabled("paybtnok"));
        ((BillList) view.getControl("billlistap")).tickRows(403L);
        view.invokeOperation("cancelmatch");
        assertEquals("1", label(view, "labelap5"));
        assertEquals("success: 取消匹配成功!", view.getNotifications().get(1));
    }

    @Test
    public void byRuleTheUnmatchedDetailsArePushedAndMarked() {
        FormView view = open("rule", "rec");
        // Draining the log first means returned sees only the close caused by this click.
        log();
        view.getControl("btnok").click();
        // Only pending details 302 and 303 are returned and marked "rule"; posted detail 301 keeps
        // an empty way.
        assertEquals("{successPkIds=[302, 303]}", returned(log()));
        assertEquals("rule", stored("bei_transdetail_cas", 302, "receredway"));
        assertEquals("rule", stored("bei_transdetail_cas", 303, "receredway"));
        assertEquals("", stored("bei_transdetail_cas", 301, "receredway"));
    }

    @Test
    public void byHandAFailedDetailIsReportedAndNoneIsMarked() {
        // Deleting 303 makes one of the two pushes fail, so 1 of 2 succeeds, its error is listed
        // and no detail is marked.
        DataStore.delete("bei_transdetail_cas", Collections.singletonList(303L));
        FormView view = open("hand", "pay");
        log();
        view.invokeOperation("paybtnok");
        assertEquals("{operateResultMap={successCount=1, totalCount=2, allErrorInfoList=[No stored row has the id 303.]}}",
            returned(log()));
        assertEquals("", stored("bei_transdetail_cas", 302, "receredway"));

        // Adds a result pairing 302 with receipt 502, the billId in handparam; with it, OK in hand
        // mode marks 302 "hand".
        data("{'cas_autocalresult': [{'id': 402, 'number': 'OP1', 'entryentity': [{'billid': 302, 'record': 'bei_transdetail_cas'},"
            + " {'billid': 502, 'record': 'cas_recbill'}]}]}");
        open("hand", "rec").getControl("btnok").click();
        assertEquals("hand", stored("bei_transdetail_cas", 302, "receredway"));
    }
}
