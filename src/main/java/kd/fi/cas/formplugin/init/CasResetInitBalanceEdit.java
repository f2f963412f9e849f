/*
 * Drives the form for resetting initial cash balances: it limits the selectable orgs, fills the
 * periods from the org's cash-management init record, and builds one entry row for each cash or
 * bank account and currency. initialize runs loadOrg before initF7, because the org picker's
 * filter reads the orgList that loadOrg fills. afterCreateNewData rebuilds the rows through
 * loadAccountBalanceInfo. afterBindData and afterDoOperation call afterCreateNewData again
 * whenever the entry comes back empty, so the bill is never shown without rows.
 */
package kd.fi.cas.formplugin.init;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.EmptyUtil;

public class CasResetInitBalanceEdit extends AbstractBillPlugIn {

    /**
     * Org IDs the org picker may offer. loadOrg fills the list once, and the picker listener reads
     * it each time the picker opens.
     */
    private List<Long> orgList = null;
    /**
     * Page cache key for orgList stored as JSON, so a second loadOrg on the same page rebuilds the
     * list without querying again.
     */
    public static final String ORG_LIST = "INIT_BALANCE_ORG_LIST";

    @Override
    public void initialize() {
        super.initialize();
        loadOrg();
        initF7();
    }

    /**
     * Takes the org from the caller's custom parameters only on the first show, when both "org"
     * and "orgId" were passed. Setting "showedForm" sends later calls, such as those from
     * afterBindData or afterDoOperation, to the branch that reads the org from the model.
     */
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        DynamicObject cashMgtInit = null;
        Long orgId = null;

        if(showParameter != null && showParameter.getCustomParam("showedForm") == null
                && showParameter.getCustomParam("org") != null && showParameter.getCustomParam("orgId") != null){
            Object org = showParameter.getCustomParam("org"); //orgID
            Object orgIdOject = showParameter.getCustomParam("orgId");//机构ID
            // orgId may arrive as an Integer, for example 1001, which becomes 1001L here; casting
            // it straight to Long would throw ClassCastException.
            if(orgIdOject instanceof Integer)
                orgId = Long.valueOf(String.valueOf(orgIdOject));
            else
                orgId = (Long)showParameter.getCustomParam("orgId");
            cashMgtInit = PeriodHelper.getCashMgtInit(org);
            this.getModel().setValue("org", org);
            this.getView().getFormShowParameter().setCustomParam("showedForm", true);

        }else{
            // Here the org must already be set on the model, because its id and primary key are
            // read directly.
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");//orgID
            orgId = org.getLong("id");  //机构id
            cashMgtInit = PeriodHelper.getCashMgtInit(org.getPkValue());
        }

        this.setValue("startperiod", cashMgtInit.getDynamicObject("startperiod"));
        this.setValue("currentperiod", cashMgtInit.getDynamicObject("currentperiod"));
        // The reset period starts at the org's current period, not at its start period.
        this.setValue("resetinitbalperiod", cashMgtInit.getDynamicObject("currentperiod"));

        this.loadAccountBalanceInfo(orgId, cashMgtInit);

        //标记所有分录数据未修改
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Rows were just generated by code, so their flags are cleared to keep the model from
        // counting them as user edits.
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        for(DynamicObject dynamicObject : entryEntity){
            dynamicObject.getDataEntityState().setBizChanged(false);
        }
    }

    private void loadOrg(){
        if(orgList != null){ //防止list被重复赋值
            return;
        }
        // A null value means nothing is cached for this page yet, so the org IDs are loaded and
        // then cached.
        String orgListStr = getPageCache().get(ORG_LIST);
        if(orgListStr == null){
            String appId = this.getView().getFormShowParameter().getAppId();
            if (EmptyUtil.isNotEmpty(appId)) {
                // Resolves the app to its metadata id and falls back to "cas" when the form was
                // opened without an app id.
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }

            // Authorized orgs for the current user in this app on "cas_cashmgtinit" are narrowed
            // by getInitCasOrgIds, and the result is cached for reuse.
            List<Long> allOrg = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()), appId, "cas_cashmgtinit", "47150e89000000ac");
            orgList = OrgHelper.getInitCasOrgIds("cas_cashmgtinit", allOrg);
            getPageCache().put(ORG_LIST, SerializationUtils.toJsonString(orgList));

        }else{
            // Numbers read back from JSON may be Integer or Long, and both are turned into Long.
            // For example, 42 becomes 42L. Any other type is reported in an error notification and
            // skipped.
            orgList = new ArrayList<>(100);
            List antiSerialOrgList = (List) SerializationUtils.fromJsonString(orgListStr, List.class); //反序列化
            for(int i = 0; i < antiSerialOrgList.size(); i++){
                if(antiSerialOrgList.get(i) instanceof Integer){
                    orgList.add(new BigDecimal((Integer)antiSerialOrgList.get(i)).longValue());
                }else if(antiSerialOrgList.get(i) instanceof Long){
                    orgList.add((Long) antiSerialOrgList.get(i));
                }else{
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("未知的数据类型：%s", "CashMgtInitEdit_0", "fi-cas-formplugin", new Object[0]), antiSerialOrgList.get(i).getClass()));
                }
            }
        }
    }


    /**
     * An editable bill in status "A" with no entry rows gets its rows rebuilt, as for a new bill.
     */
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String status = (String)this.getModel().getDataEntity().getString("billstatus");
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus()) && "A".equals(status)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            if (entryEntity.size() == 0) {
                this.afterCreateNewData((EventObject)null);
                return;
            }
        }

    }

    /**
     * After save, unsubmit or unaudit leaves the entry empty, the rows are regenerated. After
     * submit leaves it empty, the entry is only cleared.
     */
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        AbstractOperate op = (AbstractOperate)afterDoOperationEventArgs.getSource();
        String key = op.getOperateKey();
        List<DynamicObject> removeDynamicObject = new ArrayList(100);//需要删除的动态对象
        if (entryEntity.size() == 0 && ("save".equals(key) || "unsubmit".equals(key) || "unaudit".equals(key))) {
            this.afterCreateNewData((EventObject)null);
            return;
        }

        if (entryEntity.size() == 0 && "submit".equals(key)) {
            IDataModel dataModel = this.getModel();
            dataModel.deleteEntryData("entryentity");
            return;
        }

        if(removeDynamicObject.size() > 0){ //如果存在需要删除的数据，则刷新分录
            this.getView().updateView("entryentity");
        }
    }

    private void initF7(){
        BasedataEdit orgCtrl = (BasedataEdit) this.getView().getControl("org");
        orgCtrl.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent e) {
                // Builds the filter when the picker opens, so it uses whatever orgList holds at
                // that moment.
                QFilter qFilter = new QFilter("id", "in", orgList);
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        });

    }

    /**
     * Header-level setter that stores a DynamicObject by its primary key and any other value as it
     * is.
     */
    private void setValue(String key, Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject)value;
            this.getModel().setValue(key, dy.getPkValue());
        } else {
            this.getModel().setValue(key, value);
        }

    }


    /**
     * Clears the entry, then adds one "cash" row for each currency of each cash account of the
     * org, then one "bank" row for each currency of each of the org's bank accounts. For example,
     * a cash account with two currencies gives two rows. initbalance is left null for the user to
     * fill in.
     */
    private void loadAccountBalanceInfo(Long orgId, DynamicObject cashMgtInit) {
        IDataModel dataModel = this.getModel();
        dataModel.deleteEntryData("entryentity");
        QFilter[] filters = new QFilter[1];
        filters[0] = new QFilter("org", "=", orgId);

        // 库存现金处理
        Map<Object, DynamicObject> accountCashMap = BusinessDataServiceHelper.loadFromCache("cas_accountcash", filters);
        for (DynamicObject accountCash : accountCashMap.values()) {
            DynamicObjectCollection currencyList = accountCash.getDynamicObjectCollection("currency");
          for (DynamicObject currency : currencyList) {
                int cashEntryIndex = dataModel.createNewEntryRow("entryentity");
                // Passing the DynamicObject makes the row setter store its primary key.
                this.setValue("cash_accountcash", accountCash, cashEntryIndex);
                this.setValue("cash_accountcashnumber", getAccountCashDisplay(accountCash), cashEntryIndex);
                this.setValue("currency", currency.get("fbasedataid"), cashEntryIndex);
                this.setValue("type", "cash", cashEntryIndex);
                this.setValue("initbalance", null, cashEntryIndex);
            }
        }

        // 银行存款处理
        List<Long> orgIds = new ArrayList<>(10);
        orgIds.add(orgId);
        QFilter accountBankFilterByOrg = AccountBankHelper.getAccountBankFilterByOrg(orgIds);
        // Reads the org's "isshowinternalaccount" parameter in the "am" app. When it is false,
        // accounts whose finorgtype is '1' are filtered out.
        boolean isShowInnerAccount = (Boolean) SystemParamServiceHelper.getAppParameter(AppMetadataCache.getAppInfo("am").getId(), "08", orgId, "isshowinternalaccount");
        if (!isShowInnerAccount) {
            accountBankFilterByOrg.and(new QFilter("finorgtype", "!=", Character.valueOf('1')));
        }

        Map<Object, DynamicObject> accountBankMap = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", new QFilter[]{accountBankFilterByOrg});
        for (DynamicObject accountbank : accountBankMap.values()) {
            DynamicObjectCollection currencyList = accountbank.getDynamicObjectCollection("currency");
            for (DynamicObject currency : currencyList) {
                // Bank currencies with no currency data are skipped and get no row.
                if(CasHelper.isEmpty(currency) || CasHelper.isEmpty(currency.get("fbasedataid"))){
                    continue;
                }

                int cashEntryIndex = dataModel.createNewEntryRow("entryentity");
                this.setValue("bank_accountbank", accountbank.getPkValue(), cashEntryIndex);
                // Stores the opening org by its primary key, so every bank account here needs
                // "openorg" set.
                this.setValue("bank_openorg", accountbank.getDynamicObject("openorg").getPkValue(), cashEntryIndex);
                this.setValue("bank_bankaccountnumber", getAccountBankDisplay(accountbank), cashEntryIndex);
                this.setValue("currency", currency.get("fbasedataid"), cashEntryIndex);
                this.setValue("type", "bank", cashEntryIndex);
                this.setValue("initbalance", null, cashEntryIndex);
            }
        }
    }

    /**
     * Row-level setter that stores a DynamicObject by its primary key at rowIndex and any other
     * value as it is.
     */
    public void setValue(String key, Object value, int rowIndex) {
        if (value instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject)value;
            this.getModel().setValue(key, dy.getPkValue(), rowIndex);
        } else {
            this.getModel().setValue(key, value, rowIndex);
        }

    }
    /**
     * Returns the number and name joined by a newline, and "" for null. When the cached object has
     * a blank number, the account is reloaded by id and that record's fields are used.
     */
    private static String getAccountCashDisplay(DynamicObject accountCash) {
        if (accountCash == null) {
            return "";
        } else {
            if(accountCash.getString("number") == null || accountCash.getString("number").trim().equals("")){
                accountCash = AccountCashHelper.getAccountCashById(accountCash.getLong("id"));
                return accountCash.getString("number") + "\n" + accountCash.getString("name");
            }else{
                return accountCash.getString("number") + "\n" + accountCash.getString("name");
            }
        }
    }

    /**
     * Joins the bank account number and name with a newline, and returns "" for null. A blank
     * account number makes it reload the account by id first.
     */
    private static String getAccountBankDisplay(DynamicObject accountBank) {
        if (accountBank == null) {
            return "";
        } else {
            if(accountBank.getString("bankaccountnumber") == null || accountBank.getString("bankaccountnumber").trim().equals("")){
                accountBank = AccountBankHelper.getAccountBankById(accountBank.getLong("id"));
                return accountBank.getString("bankaccountnumber") + "\n" + accountBank.getString("name");
            }else{
                return accountBank.getString("bankaccountnumber") + "\n" + accountBank.getString("name");
            }
        }
    }

}
