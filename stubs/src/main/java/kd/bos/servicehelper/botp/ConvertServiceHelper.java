// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;

/** Pushes source bills to target bills by a conversion rule; no conversion runs here yet. */
public final class ConvertServiceHelper {

    private ConvertServiceHelper() {
    }

    /** The push's result: no target bills made. */
    public static ConvertOperationResult push(PushArgs args) {
        return new ConvertOperationResult();
    }
}
