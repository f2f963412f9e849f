// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.dataentity;

/**
 * Creates objects of classes named by text.
 */
public class TypesContainer {

    public static Object createInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className, e);
        }
    }
}
