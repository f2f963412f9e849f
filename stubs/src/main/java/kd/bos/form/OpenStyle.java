// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form;

/**
 * How a shown form opens.
 */
public class OpenStyle {

    private ShowType showType = ShowType.MainNewTabPage;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
