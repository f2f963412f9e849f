// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.field;

import kd.bos.entity.Tips;

/**
 * An amount field.
 */
public class AmountEdit extends FieldEdit {

    public void addTips(Tips tips) {
        log("tip " + tips.getContent());
    }
}
