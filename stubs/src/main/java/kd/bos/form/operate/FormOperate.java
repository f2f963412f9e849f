// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.IEntityOperate;

/**
 * An operation a form runs.
 */
public class FormOperate extends AbstractOperate implements IEntityOperate {

    public FormOperate(String operateKey, OperateOption option) {
        super(operateKey, option);
    }

    /** A form reads its data again only when asked to (the refresh operation): nothing to cancel. */
    @Override
    public void setCancelRefresh(boolean cancelRefresh) {
    }
}
