// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

/**
 * Hears a list creating its columns; it may hide or drop some.
 */
public interface CreateListColumnsListener {

    void createListColumns(BeforeCreateListColumnsArgs args);
}
