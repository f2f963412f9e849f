// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.dataentity.exception;

/**
 * Thrown when a name is not a property of an entity's metadata.
 */
public class ORMDesignException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
