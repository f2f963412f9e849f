// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.control;

/**
 * A grid column of action links.
 */
public class OperationColumn extends Control {
}
