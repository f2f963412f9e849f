// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form;

import java.util.Map;

import kd.bos.form.control.EntryState;

/**
 * The client side of a form as the server reaches it: actions sent to the client and the state
 * the client holds for a control.
 */
public interface IClientViewProxy {

    void addAction(String action, Object param);

    void invokeControlMethod(String key, String method, Object... args);

    Map<String, Object> getControlMetaState(String key);

    EntryState getEntryState(String key);
}
