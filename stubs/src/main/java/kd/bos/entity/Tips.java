// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/**
 * A tip a control shows beside its caption.
 */
public class Tips {

    private final LocaleString content;

    /** The title and the last argument (links or a note) are not shown here. */
    public Tips(String type, String title, LocaleString content, boolean confirm, Object more) {
        this.content = content;
    }

    public LocaleString getContent() {
        return content;
    }
}
