// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

/** Users' locale settings; no user has settings of their own here. */
public final class InteServiceHelper {

    private InteServiceHelper() {
    }

    /** The user's number and date formats: the default ones. */
    public static FormatObject getUserFormat(long userId) {
        // The userId is ignored in this stub, so every user gets the default formats, unlike the
        // host, which reads that user's own settings.
        return new FormatObject();
    }
}
