// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form;

/**
 * The settings a form is designed with; here how it opens by default.
 */
public class FormConfig {

    private final ShowType showType;

    public FormConfig(ShowType showType) {
        this.showType = showType;
    }

    public ShowType getShowType() {
        return showType;
    }
}
