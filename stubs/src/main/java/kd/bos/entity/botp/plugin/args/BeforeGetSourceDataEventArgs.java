// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.botp.plugin.args;

/**
 * A conversion is about to read the source rows.
 */
public class BeforeGetSourceDataEventArgs {
}
