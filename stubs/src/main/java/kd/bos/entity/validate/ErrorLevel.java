// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.validate;

/**
 * How grave an operation's message is.
 */
public enum ErrorLevel {
    Error, Warning
}
