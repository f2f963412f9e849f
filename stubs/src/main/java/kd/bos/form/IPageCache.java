// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form;

import java.util.Map;

/**
 * Texts a form keeps by key while it is open, one cache per form.
 */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    Map<String, String> getAll();
}
