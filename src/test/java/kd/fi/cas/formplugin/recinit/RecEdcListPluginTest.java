/*
 * Drives the cas_rec_edc list through its stop button and its batchadd operation and checks what
 * the list shows afterwards. Each test opens the list on rows 1 and 2 and then stores row 3.
 * Whether row 3 appears in getRows therefore tells whether the list was refreshed after the
 * action.
 */
package kd.fi.cas.formplugin.recinit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Host;
import kd.fi.cas.formplugin.FormTestBase;

public class RecEdcListPluginTest extends FormTestBase {

    /** The list with rows 1 and 2; row 3 is stored after it opened, so only a refresh shows it. */
    private ListView openThenAddRow() {
        data("{'cas_rec_edc': [{'id': 1}, {'id': 2}]}");
        ListView list = Host.openList("cas_rec_edc", params());
        data("{'cas_rec_edc': [{'id': 3}]}");
        return list;
    }

    @Test
    public void stopAsksFirstAndRunsOnYes() {
        ListView list = openThenAddRow();
        list.select(1, 2);
        // The stop click only raises the yes/no confirm; nothing runs until answerConfirm is
        // called.
        list.clickItem("tblstop");
        assertEquals(Collections.singletonList("confirm: 是否停用所选记录？ YesNo"), list.getNotifications());
        list.answerConfirm(MessageBoxResult.Yes);
        // Row 3 being listed shows that the Yes answer refreshed the list.
        assertEquals(Arrays.asList(1L, 2L, 3L), list.getRows());
    }

    @Test
    public void stopAnsweredNoChangesNothing() {
        ListView list = openThenAddRow();
        list.select(1);
        list.clickItem("tblstop");
        list.answerConfirm(MessageBoxResult.No);
        // Without row 3 the list was not reloaded, so answering No neither stopped nor refreshed
        // anything.
        assertEquals(Arrays.asList(1L, 2L), list.getRows());
    }

    @Test
    public void stopWithNothingSelectedOnlyTips() {
        ListView list = openThenAddRow();
        list.clickItem("tblstop");
        // With no row selected only this tip is raised and no confirm follows.
        assertEquals(Collections.singletonList("tip: 请选择要执行的数据!"), list.getNotifications());
    }

    @Test
    public void batchAddOpensTheAddFormAndRefreshesWhenItCloses() {
        ListView list = openThenAddRow();
        assertTrue(list.invokeOperation("batchadd").isSuccess());
        FormView add = list.getShownForms().get(0);
        assertEquals("cas_rec_edcadd", add.getFormShowParameter().getFormId());
        assertEquals(ShowType.Modal, add.getFormShowParameter().getOpenStyle().getShowType());
        // Closing the modal add form is what triggers the refresh checked next.
        add.close();
        assertEquals(Arrays.asList(1L, 2L, 3L), list.getRows());
    }
}
