// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.exception;

/** The platform's own error codes. */
public final class BosErrorCode {

    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "System error");

    private BosErrorCode() {
    }
}
