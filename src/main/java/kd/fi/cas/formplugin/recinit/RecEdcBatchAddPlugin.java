/*
 * Drives a dynamic form that enables bank-enterprise reconciliation for several organizations in
 * one save. The org picker is limited to organizations whose cash management initialization is
 * finished. Choosing an org on a row fills that row's start, current and reconciliation periods
 * from the org's init record. On "bar_save", every entry row is validated first; then, inside a
 * new transaction, one cas_rec_edc object is built per row and all are passed to a single save
 * operation, after which a success message is shown and the form closes.
 */
package kd.fi.cas.formplugin.recinit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.formplugin.common.DynamicFormPlugin;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.F7FilterUtil;

/**
 * 
 * 批量启用银企对账
 * 
 *
 */
public class RecEdcBatchAddPlugin extends DynamicFormPlugin {
	
private static final Log logger = LogFactory.getLog(RecEdcBatchAddPlugin.class);
    
	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Registering toolbarap routes the bar_save click to itemClick, and addListener attaches
		// the org F7 filter.
		this.addItemClickListeners("toolbarap");
		this.addListener();
	}
	
	/**
	 * 增加监听
	 */
	protected void addListener() {
		BasedataEdit org = this.getControl("org");
		org.addBeforeF7SelectListener((evt) -> {
			// The query runs each time the picker opens, so it returns the current set of org ids
			// whose cas_cashmgtinit record has isfinishinit equal to "1".
			DynamicObjectCollection coll = QueryServiceHelper.query("queryCashInit",
					"cas_cashmgtinit", "org as id", 
					new QFilter[]{new QFilter("isfinishinit", "=", "1")}, null);
			// The app id comes from the form's show parameter and falls back to the "cas" app when
			// the form was opened without one.
			String appId = this.getView().getFormShowParameter().getAppId();
			if (EmptyUtil.isNotEmpty(appId)) {
				appId = AppMetadataCache.getAppInfo(appId).getId();
			} else {
				appId = AppMetadataCache.getAppInfo("cas").getId();
			}
			// The finished-init org ids restrict the bankroll org filter applied to the picker
			// event for cas_rec_edc.
			F7FilterUtil.bankrollOrgF7QFilter(evt, appId, 
					"cas_rec_edc", 
					"47156aff000000ac", 
					OrgHelper.getIdList((DynamicObjectCollection) coll));
		});
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "bar_save":
			this.save();
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		ChangeData[] changeData = e.getChangeSet();
		// Only the first entry of the change set is read, and its row index decides which row's
		// periods are filled.
		Object newValue = changeData[0].getNewValue();
		Object oldValue = changeData[0].getOldValue();
		int iRow = changeData[0].getRowIndex();
		// This is a reference comparison, so assigning the same object again does not reload the
		// periods.
		if (newValue == oldValue) {
			return;
		}
		switch (name) {
		case "org":
			changeOrg(newValue, iRow);
			break;
		}
	}
	
	/**
     * 选择组织框值触发事件
     * @param newValue
     * @param iRow
     */
	protected void changeOrg(Object newValue, int iRow) {
		// Clearing the org also clears all three period fields on that row, so the row keeps no
		// periods from the previous org.
		if (newValue == null) {
			this.getModel().setValue("startperiod", null, iRow);
			this.getModel().setValue("currentperiod", null, iRow);
			this.getModel().setValue("recperiod", null, iRow);
			return;
		}
		DynamicObject org = (DynamicObject) newValue;
		// The reconciliation period defaults to the org's current cash period, the same value that
		// checkSaveInfo later requires.
		DynamicObject orgInit = SystemStatusCtrolHelper.loadCashMgtInit(org.getLong("id"));
		this.getModel().setValue("startperiod", orgInit.get("startperiod"), iRow);
		this.getModel().setValue("currentperiod", orgInit.get("currentperiod"), iRow);
		this.getModel().setValue("recperiod", orgInit.get("currentperiod"), iRow);
	}

	private void save() {
		// Validation shows its own notification, except when a row has no org, in which case
		// saving stops without any message.
		if(!this.checkSaveInfo()) {
			return;
		}
		// saveEvent either returns true or throws, so the success message and close run only after
		// the transaction block finishes without an exception.
		if (this.saveEvent()) {
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功!", "ManualJournalEditPlugin_12",
					"fi-cas-formplugin", new Object[0]));
			this.getView().close();
		}
	}
	
	/**
	 * 保存前校验
	 */
	private boolean checkSaveInfo() {
		IDataModel model = this.getModel();
		//分录行数
		int size = model.getEntryRowCount("entryentity");
		if(size < 1) {
			this.getView().showTipNotification(ResManager.loadKDString("保存失败，分录信息为空！", "RecEdcBatchAddPlugin_3", "fi-cas-formplugin", new Object[]{}));
			return false;
		}
		// 结束初始化组织
		Map<Long, DynamicObject> orgInitMap = SystemStatusCtrolHelper.loadFinishInits();
		// Already-enabled records are looked up only for orgs that finished initialization,
		// because any other org fails the earlier check anyway.
		Set<Long> initOrgIds = orgInitMap.keySet();
		// 已启用银企对账
		Map<Long, DynamicObject> recEdcOrgs = SystemStatusCtrolHelper.loadRecEdcs(initOrgIds);
		// Maps each org id to the 1-based row where it first appeared, for the duplicate message;
		// the same org on rows 2 and 5 reports rows 5 and 2.
		Map<Long, Integer> addOrgIds = new HashMap<>(size);
		for(int i = 0 ; i < size ; i ++) {
			DynamicObject entry = (DynamicObject) model.getEntryRowEntity("entryentity", i);
			DynamicObject org = entry.getDynamicObject("org");
			if (org == null) {
				return false;
			}
			DynamicObject orgInit = orgInitMap.get(org.getLong("id"));
			// For each row, the checks run in this order: initialization finished, not already
			// enabled, not entered twice, and period still current. The first failure stops
			// validation.
			if (orgInit == null) {
				this.getView().showTipNotification(
						String.format(
								ResManager.loadKDString("保存失败，第%1$s行： 组织【%2$s】未结束出纳初始化，不允许启用对账。",
										"RecEdcBatchAddPlugin_0", "fi-cas-formplugin", new Object[]{}),
								i + 1, CasHelper.getLocalValue(org, "name")));
				return false;
			}
			DynamicObject recEdcOrg = recEdcOrgs.get(org.getLong("id"));
			if (recEdcOrg != null) {
				this.getView().showTipNotification(
						String.format(
								ResManager.loadKDString("保存失败，第%1$s行： 组织【%2$s】已启用对账，不允许重复启用。",
										"RecEdcBatchAddPlugin_1", "fi-cas-formplugin", new Object[]{}),
								i + 1, CasHelper.getLocalValue(org, "name")));
				return false;
			}
			if (addOrgIds.containsKey(org.getLong("id"))) {
				this.getView().showTipNotification(
						String.format(
								ResManager.loadKDString("保存失败，第%1$s行与第%2$s行： 组织【%3$s】重复录入。",
										"RecEdcBatchAddPlugin_4", "fi-cas-formplugin", new Object[]{}),
								i + 1, addOrgIds.get(org.getLong("id")), CasHelper.getLocalValue(org, "name")));
				return false;
			}
			addOrgIds.put(org.getLong("id"), i + 1);
			DynamicObject currentperiod = orgInit.getDynamicObject("currentperiod");
			DynamicObject recperiod = entry.getDynamicObject("recperiod");
			// The row's reconciliation period must equal the org's current period as loaded now.
			// If that period has moved on since the row was filled, the save is rejected and the
			// user is asked to reverse the period close or refresh.
			if (currentperiod == null || !currentperiod.getPkValue().equals(recperiod.getPkValue())) {
				this.getView().showTipNotification(
						String.format(
								ResManager.loadKDString("保存失败，第%1$s行： 组织【%2$s】当前期间已变化，请确认启用银企对账期间是否正确，"
										+ "如需继续请先反结账使得当前期间与启用期间相同，或者刷新界面获取最新当前期间启用对账。",
										"RecEdcBatchAddPlugin_2", "fi-cas-formplugin", new Object[]{}),
								i + 1, CasHelper.getLocalValue(org, "name")));
				return false;
			}
		}
		return true;
	}

	protected boolean saveEvent() {
		// The new transaction is separate from any transaction already open. Any exception marks
		// it for rollback and is rethrown as a KDBizException with the original message, and the
		// handle is closed in finally on both paths.
		TXHandle tx = TX.requiresNew();
		try {
			this.handleSaveMainInfo();
		} catch (Exception e) {
			tx.markRollback();
			throw new KDBizException(e.getMessage());
		} finally {
			if (tx != null) {
				tx.close();
			}
		}
		return true;
	}
	
	/**
	 * Each row's org and three periods are copied into a new cas_rec_edc object, with the current
	 * user as creator. All objects go through one save operation, and an empty entry saves
	 * nothing.
	 */
	public void handleSaveMainInfo() {
		IDataModel model = this.getModel();
		DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
		if (entryentity == null || entryentity.isEmpty()) {
			return;
		}
		List<DynamicObject> addRecEdcs = new ArrayList<>(entryentity.size());
		for (int i = 0; i < entryentity.size(); i++) {
			DynamicObject row = entryentity.get(i);
			DynamicObject recEdc = BusinessDataServiceHelper.newDynamicObject("cas_rec_edc");
			recEdc.set("org", row.get("org"));
			recEdc.set("creator", RequestContext.get().getCurrUserId());
			recEdc.set("startperiod", row.get("startperiod"));
			recEdc.set("currentperiod", row.get("currentperiod"));
			recEdc.set("recperiod", row.get("recperiod"));
			addRecEdcs.add(recEdc);
		}
		if (!addRecEdcs.isEmpty()) {
			OperateServiceHelper.execOperate("save", "cas_rec_edc", addRecEdcs.toArray(new DynamicObject[0]), OperateOption.create());
		}
	}
}
