// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.dataentity;

/**
 * A value passed by reference: the callee fills it in.
 */
public class RefObject<T> {

    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
