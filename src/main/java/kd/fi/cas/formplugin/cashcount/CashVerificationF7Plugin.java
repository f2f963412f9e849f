/*
 * Backs the cash verification list: it limits the cash-account filter and lookup to accounts of
 * the chosen or authorised organisations, and creates verification bills from accounts picked in a
 * lookup. filterContainerInit fills the shared ids combo list and keeps its args.
 * filterContainerSearchClick rebuilds ids from the selected organisations and calls
 * filterContainerInit again with those kept args, so filterContainerInit must run first.
 * filterContainerBeforeF7Select narrows the account lookup to ids, and beforeClosed empties it.
 * itemClick opens the account lookup, and closedCallBack either saves one bill per picked account
 * in a single batch or opens a single new bill tab.
 */
package kd.fi.cas.formplugin.cashcount;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.CashcheckresultEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

public class CashVerificationF7Plugin extends AbstractListPlugin {
	
	/**
	 * Close-callback id for the new-bill tab opened from closedCallBack; closedCallBack matches
	 * the same literal string to refresh the list when that tab closes.
	 */
	private static final String CALLBACK_ID = "XJPD_CLOSE_WINDOW_ACTION";
	
	/**
     * 重写注册监听事件方法
     *
     * @param e 事件参数
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("bar_new");
    }
    
	/**
	 * Args kept from the last filterContainerInit call, so a search click can run the init logic
	 * again and push new combo items into the same filter columns.
	 */
	private FilterContainerInitArgs initArgs;
	/**
	 * Cash-account combo items shared by the filter, search, F7 and close handlers; each value is
	 * an account id as a string, and an empty value marks the "不限" entry.
	 */
	private ArrayList<ComboItem> ids = null;
	/**
	 * 点击过滤面板查询事件
	 *
	 * @param args
	 * @see AbstractListPlugin#filterContainerSearchClick(FilterContainerSearchClickArgs)
	 */
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		// 重点：获取commonfiltergridAp
		Map<String, List<Object>> currentCommonFilter =args.getCurrentCommonFilter();
		
		List<Object> selectedOrgIdList = new ArrayList<>();
		// The selected values are read only when the organisation column is among the common
		// filters; otherwise selectedOrgIdList stays an empty list, the block at 119 is skipped
		// and ids keeps its contents.
		if(currentCommonFilter!=null && currentCommonFilter.get("FieldName").contains("org.id")) {
			selectedOrgIdList=currentCommonFilter.get("Value");
			if(ids==null) {
				
				ids = new ArrayList<ComboItem>();
			}
			else {
				
				ids.clear();
			}
			// No organisation chosen (no values, or the first value empty): ids is filled with
			// every account of the organisations the user is authorised for.
			if(selectedOrgIdList==null || selectedOrgIdList.isEmpty() || "".equals(selectedOrgIdList.get(0))) {
				QFilter companyQf;
				// Uses the app the list was opened from and falls back to the "cas" app, then
				// resolves it to the app id through the metadata cache.
				String appId = this.getView().getFormShowParameter().getAppId();
				if(EmptyUtil.isNotEmpty(appId)) {
					appId = AppMetadataCache.getAppInfo(appId).getId();
				}else {
					appId = AppMetadataCache.getAppInfo("cas").getId();
				}
				// Organisation ids the current user may use for the cas_cash_verification entity
				// under the given permission item.
				List<Long> userOrgs = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()),  appId, "cas_cash_verification","47150e89000000ac");
				companyQf = new QFilter("org", "in", userOrgs.toArray());// 默认过滤应用组织下的数据
				// Only accounts with closestatus 0, enable 1 and status C are offered, the same
				// rule used at 123 and 164.
				companyQf.and(new QFilter("closestatus", "=", "0"));
				companyQf.and(new QFilter("enable", "=", "1"));
				companyQf.and(new QFilter("status", "=", "C"));
				DynamicObject[] accts = BusinessDataServiceHelper.load("cas_accountcash", "id,name",
						new QFilter[] { companyQf });
				
				for (DynamicObject acct : accts) {
					ComboItem item = new ComboItem();
					item.setCaption(new LocaleString(acct.getString("name")));
					item.setValue(acct.getString("id"));
					ids.add(item);
				}
			}
		}
		if(selectedOrgIdList!=null && selectedOrgIdList.size()>0 && !"".equals(selectedOrgIdList.get(0))) {
		
			// Filter values arrive as objects or strings; for example ["100","200"] becomes [100L,
			// 200L] for the in filter.
			List<Long> IdList = selectedOrgIdList.stream().map(v -> Long.valueOf(v.toString())).collect(Collectors.toList());
			QFilter companyQf = new QFilter("org", "in", IdList);
			companyQf.and(new QFilter("closestatus", "=", "0"));
			companyQf.and(new QFilter("enable", "=", "1"));
			companyQf.and(new QFilter("status", "=", "C"));
			DynamicObject[] accts = BusinessDataServiceHelper.load("cas_accountcash", "id,name",
					new QFilter[] { companyQf });
			
			for (DynamicObject acct : accts) {
				ComboItem item = new ComboItem();
				item.setCaption(new LocaleString(acct.getString("name")));
				item.setValue(acct.getString("id"));
				ids.add(item);
			}
			// When the chosen organisations have no matching account, a single "不限" item with an
			// empty value is added, so ids is not empty and filterContainerInit does not reload
			// the default list.
			if(accts.length<1) {
				ids.add(new ComboItem(new LocaleString(ResManager.loadKDString("不限", "CashVerificationF7Plugin_0", "fi-cas-formplugin", new Object[0])), ""));
			}
		}
		// Reruns init with the stored args so the new ids reach the cashaccount.name column.
		filterContainerInit(initArgs);
	}

	/**
	 * 过滤容器初始化事件
	 *
	 * @param args
	 * @see AbstractListPlugin#filterContainerInit(FilterContainerInitArgs)
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// 重点：只需要存args实例就好，然后在外面（查询按钮的时候）调用这个方法，就能达到目的
		initArgs = args;
		// Defaults are loaded only when ids is empty, so a list built by
		// filterContainerSearchClick survives this call.
		if (ids == null  || ids.size()==0) {
			ids = new ArrayList<ComboItem>();
			QFilter companyQf;
			String appId = this.getView().getFormShowParameter().getAppId();
			if(EmptyUtil.isNotEmpty(appId)) {
				appId = AppMetadataCache.getAppInfo(appId).getId();
			}else {
				appId = AppMetadataCache.getAppInfo("cas").getId();
			}
			List<Long> userOrgs = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()),  appId, "cas_cash_verification","47150e89000000ac");
			companyQf = new QFilter("org", "in", userOrgs.toArray());// 默认过滤应用组织下的数据
			companyQf.and(new QFilter("closestatus", "=", "0"));
			companyQf.and(new QFilter("enable", "=", "1"));
			companyQf.and(new QFilter("status", "=", "C"));
			DynamicObject[] accts = BusinessDataServiceHelper.load("cas_accountcash", "id,name",
					new QFilter[] { companyQf });
			
			for (DynamicObject acct : accts) {
				ComboItem item = new ComboItem();
				item.setCaption(new LocaleString(acct.getString("name")));
				item.setValue(acct.getString("id"));
				ids.add(item);
			}
		}
		List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
		for (FilterColumn filterColumn : commonFilterColumns) {
			CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
			// 获取commonFilter字段名
			String fieldName = commonFilter.getFieldName();
			// Clearing the defaults of both columns means that picking the same organisation again
			// still changes the filter and fires the search event, as the note below explains.
			if ("cashaccount.name".equals(fieldName) || "org.id".equals(fieldName)) {
				// 给组织字段累死与或者抬头财务组织字段加中转项
				// 实现的功能是，->选择当前组织->选择别的组织对应字段reset->再选择当前组织对应的字段，
				// 如果这时候还显示当前组织对应的字段，则不会触发filtercontainsearch事件，如果这时候显示空，那么同样具体的操作是
				// ->选择当前组织同上->再选择别的组织（这个时候组织字段不会被reset显示还是当前组织），然后的下一个操作就是再选择别的组织对应的字段（这个时候会被reset从而显示空），那么又可以触发filtercontain一次事件显示正确的数据
				commonFilter.setDefaultValue("");
			}
			
			// Combo items are set only on the cashaccount.name column, and only when there is at
			// least one item.
			if(ids!=null && ids.size()>0) {
				if ("cashaccount.name".equals(fieldName)) {
					commonFilter.setComboItems(ids);
				}
			}
				

		}
	}
	
	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		String refEntityId = args.getRefEntityId();
		if("cas_accountcashtreelistf7".equals(refEntityId) && ids!=null && ids.size() > 0) {
			
			// Blank values, meaning the "不限" item, are dropped before parsing; for example items
			// "11", "" and "12" give [11, 12].
			List<Long> accIds = ids.stream().filter(o -> StringUtils.isNotBlank(o.getValue())).map(o -> Long.valueOf(o.getValue())).collect(Collectors.toList());
			args.getQfilters().add(new QFilter("id", "in", accIds));
		}
		
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Clearing on close means the next filterContainerInit loads the default authorised list
		// again.
		if(ids!=null && ids.size()>0) {
			ids.clear();
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
       String key = evt.getItemKey();
        // Opens a single-select, lookup-mode list of cas_accountcashtreelistf7 in a 960x580 modal,
        // hosted in cas_cashaccounttplf7; its result returns through closedCallBack with action
        // cas_cash_verification.
        if ("tblnew".equals(key)) {
			ListShowParameter showParameter = new ListShowParameter();
			showParameter.setShowTitle(false);
			showParameter.setLookUp(true);
			showParameter.setMultiSelect(false);
	        StyleCss css = new StyleCss();
	        css.setWidth("960");
	        css.setHeight("580"); 
	        showParameter.getOpenStyle().setInlineStyleCss(css);
			showParameter.setBillFormId("cas_accountcashtreelistf7");

        	this.showForm(showParameter, "cas_cashaccounttplf7", ShowType.Modal, "cas_cash_verification", null);
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		
		String action = e.getActionId();
		if (StringUtils.equals(action, "cas_cash_verification")) {
			Object returnData = e.getReturnData();
			// A cast of null gives null, so the null checks below still decide the path.
			ListSelectedRowCollection rows = (ListSelectedRowCollection)returnData;
			
			// More than one row: each account whose organisation passes isInitEnable gets a new
			// bill in the memory. Other accounts only show an error notification. All built bills
			// are saved in one save operation, and the list is refreshed whatever the result.
			if ((returnData != null) && rows.size() > 1) {
				// 多选了，返回值应该是id的集合或者数组什么的，需要批量新建银行现金盘点单，然后保存一次就行了
				List<DynamicObject> accountObjList = new ArrayList<>();
				DynamicObject accountObj;
				for (ListSelectedRow row : rows) {
					Map<String, Object> accountMap   = getCashAccount(row.getPrimaryKeyValue());
					// Entity type of the verification bill, used to build each new bill.
					MainEntityType cashAccountEntityType = EntityMetadataCache.getDataEntityType("cas_cash_verification");
					if(SystemStatusCtrolHelper.isInitEnable((Long)accountMap.get("org"))) {
						accountObj = new DynamicObject(cashAccountEntityType);
					    accountObj.set("org", accountMap.get("org"));
					    accountObj.set("currency", (Long)accountMap.get("currency"));
						accountObj.set("cashaccount", accountMap.get("cashaccount"));
						// New bills start with billstatus A, today's check date, the current user
						// as cashier and creator, and checkresult FOR_INVENTORY.
						accountObj.set("billstatus", "A");
						accountObj.set("checkdate", DateUtils.getCurrentDate());
						RequestContext requestContext = RequestContext.get();
						Long currentUserID = Long.valueOf(requestContext.getUserId());
						accountObj.set("cashier", currentUserID);
						accountObj.set("creator", currentUserID);
						accountObj.set("createtime", new Date());
						
						accountObj.set("checkresult", CashcheckresultEnum.FOR_INVENTORY.getValue());

						// Entries come from the active denominations of the account's default
						// currency; see creatCashEntityRow.
						DynamicObjectCollection accountObjCol = creatCashEntityRow(accountMap.get("currency"));
						accountObj.set("cashentity", accountObjCol);
						
						accountObjList.add(accountObj);
					}else {
						getView().showErrorNotification(SystemStatusCtrolHelper.getNotInitMsg(accountMap.get("orgname")==null?"":accountMap.get("orgname").toString()));
					}
				}
				OperationResult result = SaveServiceHelper.saveOperate("save", "cas_cash_verification",
						accountObjList.toArray(new DynamicObject[0]), OperateOption.create());
				// Only a failed save shows the operation result; a success shows nothing.
				if (!result.isSuccess()) {
					getView().showOperationResult(result);
				}
				((ListView) getView()).refresh();
			}
			else if((returnData != null))
			{
				
				// One row: no bill is saved here. A new bill opens in a main tab with org,
				// currency and cashaccount passed as custom params, and its close returns with
				// CALLBACK_ID.
				Map<String, Object> cashAccountMap = getCashAccount(rows.get(0).getPrimaryKeyValue());
				if(SystemStatusCtrolHelper.isInitEnable((Long)cashAccountMap.get("org"))) {
					BillShowParameter bsp = new BillShowParameter();
					bsp.setStatus(OperationStatus.ADDNEW);
					showForm(bsp, "cas_cash_verification", ShowType.MainNewTabPage, CALLBACK_ID, new HashMap<String, Object>() {
		
						private static final long serialVersionUID = -6083290301235260517L;
		
						{
							put("org", cashAccountMap.get("org"));
							put("currency", cashAccountMap.get("currency"));
							put("cashaccount", cashAccountMap.get("cashaccount"));
						}
					});
				}else {
					// The organisation name may be absent, so an empty string goes to the message.
					getView().showErrorNotification(SystemStatusCtrolHelper.getNotInitMsg(cashAccountMap.get("orgname")==null?"":cashAccountMap.get("orgname").toString()));
				}
			}
		}
		else if (StringUtils.equals(action, "XJPD_CLOSE_WINDOW_ACTION")) {
			((ListView) getView()).refresh();
		}
	}

	/**
	 * Sets the show type and form id, and copies each custom param whose key is not null. A close
	 * callback is registered only when callbackId is not null, so a null id opens the form with no
	 * callback.
	 */
	private <T extends FormShowParameter> void showForm(T fsp, String formId, ShowType showType, String callbackId,
			Map<String, Object> customeParams) {
		fsp.getOpenStyle().setShowType(showType);
		fsp.setFormId(formId);
		if (null != customeParams && !customeParams.isEmpty()) {
			for (Iterator iterator = customeParams.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				Optional.ofNullable(entry.getKey())
						.ifPresent(key -> fsp.getCustomParams().put((String) key, entry.getValue()));
			}
		}
		Optional.ofNullable(callbackId).ifPresent(id -> fsp.setCloseCallBack(new CloseCallBack(this, id)));
		getView().showForm(fsp);
	}
	
	/**
	 * Loads the cash account by primary key and returns its org id, default-currency id, own
	 * primary key and localised organisation name under the keys org, currency, cashaccount and
	 * orgname.
	 */
	public static Map<String,Object> getCashAccount(Object pkValue){
		DynamicObject cashAccountDyObj = BusinessDataServiceHelper.loadSingle(pkValue, "cas_accountcash");
		Object org = cashAccountDyObj.get("org.id");
		DynamicObject defaultAccountDyObj = (DynamicObject)cashAccountDyObj.get("defaultcurrency");
		Object currency = defaultAccountDyObj.get("id");
		Object cashAccount = cashAccountDyObj.getPkValue();
		Map<String, Object> map = new HashMap<>();
		map.put("org", org);
		map.put("currency", currency);
		map.put("cashaccount", cashAccount);
		map.put("orgname", CasHelper.getLocalValue(cashAccountDyObj.getDynamicObject("org"), "name"));
		return map;
	}
	
	/**
	 * Builds the rows from the cashentity collection of a new, unsaved verification bill, so they
	 * have that entry's structure. Each active denomination gives one row with its denomination,
	 * ratio and id as a string; Seq counts from 0, so three denominations give Seq 0, 1 and 2.
	 */
	public DynamicObjectCollection creatCashEntityRow(Object currency) {
		DynamicObjectCollection entryCurrencyCol = getEntryCurrencyCol(currency);
		DynamicObject casVerEntityObj = BusinessDataServiceHelper.newDynamicObject("cas_cash_verification");
		// 获得分录行信息
		DynamicObjectCollection cashEntityObj = casVerEntityObj.getDynamicObjectCollection("cashentity");
		DynamicObjectCollection accountObjCol = new DynamicObjectCollection();
		for (int i = 0; i < entryCurrencyCol.size(); i++) {
			DynamicObject cashEntity = cashEntityObj.addNew();
			cashEntity.set("denomination", ((DynamicObject)entryCurrencyCol.get(i)).get("denomination"));
			// 汇兑比例
			cashEntity.set("conversionratio", ((DynamicObject)entryCurrencyCol.get(i)).get("conversionratio"));
			// 面额id保存起来
			cashEntity.set("denominationid", String.valueOf(((DynamicObject)entryCurrencyCol.get(i)).getPkValue()));
			cashEntity.set("Seq", i);
			accountObjCol.add(cashEntity);
		}
		return accountObjCol;
	}
	
	/**
	 * Loads a single denomination record for the currency. With no record an empty collection is
	 * returned, so the bill gets no entry rows.
	 */
	public DynamicObjectCollection getEntryCurrencyCol(Object currency) {
		QFilter qFilter = new QFilter("currency", "=", currency);
		DynamicObject cashAccountObj = BusinessDataServiceHelper.loadSingle("cas_currencyfacevalue", "id,denomination,conversionratio,usestatus",
				new QFilter[] { qFilter });
		DynamicObjectCollection entryCurrencyCol = new DynamicObjectCollection();
		if (null != cashAccountObj) {
			entryCurrencyCol = cashAccountObj.getDynamicObjectCollection("entryentity");
			//只显示面值使用状态为是的分录
			entryCurrencyCol = (DynamicObjectCollection)entryCurrencyCol.stream().filter(dy -> (boolean)dy.get("usestatus"))
            .collect(Collectors.toCollection(DynamicObjectCollection::new));
		}
		return entryCurrencyCol;
	}

	
}
