// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.format;

/**
 * The kinds of values a user's formats write.
 */
public enum FormatTypes {
    Currency
}
