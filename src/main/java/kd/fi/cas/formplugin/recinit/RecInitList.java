/*
 * Refreshes the list after a successful "finishinit" or "antiinit" operation so the rows show the
 * new initialization state.
 */
package kd.fi.cas.formplugin.recinit;

import java.util.EventObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class RecInitList extends AbstractListPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	/**
	 * 刷新列表
	 * @param afterDoOperationEventArgs
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// Other operations, and failed runs of these two, leave the list as it is.
		if (("finishinit".equals(operateKey) || "antiinit".equals(operateKey))
				&& afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			this.getView().invokeOperation("refresh", OperateOption.create());
		}
	}
}
