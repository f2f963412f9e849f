// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form;

/**
 * What the client answers to a method the server asked it to run (such as signing).
 */
public class ClientMethodResult {

    private final boolean success;

    private final Object result;

    public ClientMethodResult(boolean success, Object result) {
        this.success = success;
        this.result = result;
    }

    public boolean getSuccess() {
        return success;
    }

    public Object getResult() {
        return result;
    }
}
