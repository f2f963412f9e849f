// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.control;

import kd.bos.entity.Tips;

/**
 * A text on a form.
 */
public class Label extends Control {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        log("text = " + text);
    }

    public void addTips(Tips tips) {
        log("tip " + tips.getContent());
    }
}
