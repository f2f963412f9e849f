// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.exception;

/**
 * A platform error carrying the message of its error code, formatted with the arguments given.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
    }

    protected KDException(String message) {
        super(message);
    }

    /** The code's message; with arguments, a String.format pattern filled with them. */
    private static String format(ErrorCode errorCode, Object... args) {
        String message = errorCode.getMessage();
        return args == null || args.length == 0 ? message : String.format(message, args);
    }
}
