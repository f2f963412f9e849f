package kd.fi.cas.formplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;

import com.alibaba.fastjson.JSON;

import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.DataStore;
import kd.bos.stub.Host;

/**
 * Each test starts from an empty host and loads its own rows.
 */
public abstract class FormTestBase {

    @Before
    public void resetHost() {
        // JUnit runs this before the subclasses' @Before methods, so the rows they load survive
        // the reset.
        Host.reset();
    }

    /** Loads rows given as JSON (single quotes allowed): entity id to rows. */
    protected static void data(String json) {
        // Single-quoted JSON is accepted by fastjson's parser.
        DataStore.load(JSON.parseObject(json));
    }

    /** Custom params from name, value pairs. */
    protected static Map<String, Object> params(Object... pairs) {
        Map<String, Object> params = new HashMap<>();
        // Arguments go in key, value order. An odd count fails on the missing value, and a
        // repeated key keeps its last value.
        for (int i = 0; i < pairs.length; i += 2) {
            params.put((String) pairs[i], pairs[i + 1]);
        }
        return params;
    }

    /** Picks these rows in the list the form showed last and closes it, handing them back. */
    protected static void pick(FormView view, Object... pks) {
        // This works only on the most recently active form, which must be a list.
        ListView list = (ListView) view.active();
        list.select(pks);
        list.returnDataToParent(list.getSelectedRows());
        list.close();
    }

    /** The last notification the form showed, or null when it showed none. */
    protected static String last(FormView view) {
        List<String> shown = view.getNotifications();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }
}
