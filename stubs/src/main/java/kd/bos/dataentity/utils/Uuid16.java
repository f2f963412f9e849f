// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.dataentity.utils;

import java.util.UUID;

/**
 * A short unique text.
 */
public class Uuid16 {

    private final String text;

    private Uuid16(String text) {
        this.text = text;
    }

    public static Uuid16 create() {
        return new Uuid16(UUID.randomUUID().toString().replace("-", "").substring(0, 16));
    }

    @Override
    public String toString() {
        return text;
    }
}
