package kd.fi.cas.result;

import java.util.HashMap;
import java.util.Map;

/**
 * 校验结果 (the answer of a check before an operation: success or a message, with named data)
 */
public class InvokeResult {

    private final boolean success;

    private final String msg;

    /**
     * Starts empty on both success and failure; put adds to it.
     */
    private final Map<String, Object> data = new HashMap<>();

    /**
     * Only reached through success() or fail(), so a success always has a null message.
     */
    private InvokeResult(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public static InvokeResult success() {
        return new InvokeResult(true, null);
    }

    public static InvokeResult fail(String msg) {
        return new InvokeResult(false, msg);
    }

    /** Adds a named value and returns this result. */
    public InvokeResult put(String key, Object value) {
        data.put(key, value);
        return this;
    }

    public Object get(String key) {
        return data.get(key);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }
}
