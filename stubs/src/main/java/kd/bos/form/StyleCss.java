// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form;

/**
 * The size a shown form opens with.
 */
public class StyleCss {

    private String width;

    private String height;

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
