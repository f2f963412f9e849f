// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.function;

/**
 * The functions an expression may call. Expressions here call no host functions.
 */
public class FunctionTypes {

    public static FunctionTypes get() {
        return new FunctionTypes();
    }

    /** The functions as XML: an empty list. */
    public static String serializeToXML(FunctionTypes functionTypes) {
        return "<FunctionTypes/>";
    }
}
