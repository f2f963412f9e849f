// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey, OperateOption option) {
        super(operateKey, option);
    }
}
