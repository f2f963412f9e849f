/*
 * Holds several values as one map key: two keys are equal, and hash alike, when their arrays hold
 * equal values in the same order.
 */
package kd.fi.cas.util;

import java.util.Arrays;

/**
 * 组合键 (several values used together as one map key)
 */
public class ComboKey {

    private final Object[] keys;

    public ComboKey(Object[] keys) {
        // Copies the array, so later writes to the caller's array cannot change this key's hash.
        this.keys = keys.clone();
    }

    public Object getKey(int index) {
        return keys[index];
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ComboKey && Arrays.equals(keys, ((ComboKey) other).keys);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }
}
