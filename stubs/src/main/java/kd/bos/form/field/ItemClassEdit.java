// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.field;

/**
 * A reference field whose entity is the value of its type field; it picks like a reference field.
 */
public class ItemClassEdit extends BasedataEdit {
}
