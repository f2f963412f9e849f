/*
 * Checks the view receipt action on claim notices and claim bills. The setup stores two notices,
 * three claims tied to them by sourceid, and two links from trade details 501 and 502 to notice
 * 601. viewReceipt opens a form, clicks the action and returns the receipt viewer's parameters.
 * refused returns the business exception's message, or null when nothing is thrown.
 */
package kd.fi.cas.formplugin.recclaim.recript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

/** The receipt viewer of a claim notice and of a claim bill. */
public class ClaimReceiptViewTest extends FormTestBase {

    @Before
    public void loadNoticesAndClaims() {
        // Claims 701 and 702 point at notices 601 and 602 through sourceid, while 703 points at
        // none.
        data("{'bos_org': [{'id': 1, 'number': 'O1'}],"
            + "'cas_claimcenterbill': [{'id': 601, 'billno': 'RCN-1', 'bankcheckflag': 'F1,F2', 'bankcheckentity': ["
            + "  {'ebankcheckflag': '1001'}, {'ebankcheckflag': ''}, {'ebankcheckflag': '1002'}]},"
            + " {'id': 602, 'billno': 'RCN-2', 'bankcheckflag': ','}],"
            + "'cas_claimbill': [{'id': 701, 'claimno': 'RCN-1', 'sourceid': '601', 'org': 1, 'billstatus': 'A'},"
            + " {'id': 702, 'claimno': 'RCN-2', 'sourceid': '602', 'org': 1, 'billstatus': 'A'},"
            + " {'id': 703, 'claimno': 'RCN-9', 'org': 1, 'billstatus': 'A'}],"
            + "'botp_link': [{'sourceentity': 'bei_transdetail_cas', 'sourceid': 501, 'targetentity': 'cas_claimcenterbill', 'targetid': 601},"
            + " {'sourceentity': 'bei_transdetail_cas', 'sourceid': 502, 'targetentity': 'cas_claimcenterbill', 'targetid': 601}]}");
    }

    private static Map<String, Object> viewReceipt(String formId, long pk) {
        FormView view = Host.open(formId, pk, params());
        view.clickItem("viewreceipt");
        // The viewer is taken to be the first form that the clicked view showed.
        FormView shown = view.getShownForms().get(0);
        assertEquals("cas_multitag", shown.getFormShowParameter().getFormId());
        return shown.getFormShowParameter().getCustomParams();
    }

    /**
     * Null means the click threw no business exception.
     */
    private static String refused(String formId, long pk) {
        try {
            Host.open(formId, pk, params()).clickItem("viewreceipt");
        } catch (KDBizException e) {
            return e.getMessage();
        }
        return null;
    }

    @Test
    public void theNoticeShowsTheFlagsOfItsRowsAndItsSourceDetails() {
        Map<String, Object> params = viewReceipt("cas_claimcenterbill", 601);
        // Row flags 1001 and 1002 are each followed by a comma and the empty flag is skipped,
        // giving 1001,1002,; the detail ids come from the two link records.
        assertEquals("1001,1002,", params.get("receiptID"));
        assertEquals("[501,502]", params.get("detailIds"));
    }

    @Test
    public void theClaimShowsItsNoticesFlagAsIs() {
        Map<String, Object> params = viewReceipt("cas_claimbill", 701);
        // A claim takes its notice's header flag F1,F2 unchanged, together with that notice's
        // links.
        assertEquals("F1,F2", params.get("receiptID"));
        assertEquals("[501,502]", params.get("detailIds"));
    }

    @Test
    public void aNoticeWithoutRowsAClaimWithoutNoticeOrWithAnEmptyFlagAreRefused() {
        // 602 has no rows, 703 has no notice, and 702's notice flag is only a comma.
        assertEquals("暂无关联的电子回单", refused("cas_claimcenterbill", 602));
        assertEquals("暂无关联的电子回单", refused("cas_claimbill", 703));
        assertEquals("暂无关联的电子回单", refused("cas_claimbill", 702));
    }

    @Test
    public void aNoticeWhoseRowsHaveNoFlagStillOpensTheViewerWithoutReceipts() {
        // A notice whose one row has an empty flag is not refused; the viewer opens with no
        // parameters.
        data("{'cas_claimcenterbill': [{'id': 605, 'billno': 'RCN-5', 'bankcheckentity': [{'ebankcheckflag': ''}]}]}");
        Map<String, Object> params = viewReceipt("cas_claimcenterbill", 605);
        assertFalse(params.containsKey("receiptID"));
        assertFalse(params.containsKey("detailIds"));
        assertTrue(params.isEmpty());
    }
}
