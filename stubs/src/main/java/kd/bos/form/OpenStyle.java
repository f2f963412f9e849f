// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form;

/**
 * How a shown form opens: as a tab, a dialog or inside a container of its opener (the target),
 * and at what size.
 */
public class OpenStyle {

    private ShowType showType = ShowType.MainNewTabPage;

    private String targetKey;

    private StyleCss inlineStyleCss;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public StyleCss getInlineStyleCss() {
        return inlineStyleCss;
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    @Override
    public String toString() {
        return showType + (targetKey == null ? "" : " in " + targetKey)
            + (inlineStyleCss == null ? "" : " " + inlineStyleCss);
    }
}
