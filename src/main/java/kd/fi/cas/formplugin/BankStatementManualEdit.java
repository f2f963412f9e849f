/*
 * Runs a form where bank statement lines are keyed in, merged from a modal entry-import dialog, or
 * preloaded from saved statements when the caller passes formid cas_bankstatementimp. It keeps the
 * header totals, row count and running balances in step with the grid. registerListener installs
 * lookup filters for organization, bank account and currency, afterBindData seeds the header and
 * rows, and propertyChanged checks each edited field. Saving starts in itemClick, which drops
 * blank rows and passes the page-cached addKey and source as operation variables.
 * beforeDoOperation then compares the last row balance with the end balance, and afterDoOperation
 * hands the result back to the parent form. The page cache carries addKey, source and an import
 * flag between these handlers.
 */
package kd.fi.cas.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 银行对账单录入界面
 */
public class BankStatementManualEdit extends CasBillEdit implements ClickListener {
    private static Log logger = LogFactory.getLog(BankStatementManualEdit.class);

    /**
     * Model keys for the balance fields and the entry grid. Several methods spell these same keys
     * as string literals, so renaming a field means changing both spellings.
     */
    private static final String BEGINBALANCEAMT = "beginbalanceamt";
    private static final String ENDBALANCEAMT = "endbalanceamt";
    private static final String COUNTBALANCEAMT = "countbalanceamt";
    private static final String ENTRYENTITY = "entryentity";

    /**
     * Each of the three helpers adds a before-select listener. The filters are therefore computed
     * from the current model values each time a lookup opens, not once at registration.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

        initOrgF7();
        intAccountBankF7();
        fillCurrency();
    }

    /**
     * The entryimport branch opens the import dialog, whose result comes back through
     * closedCallBack. The b_save branch is the last guard on balances, and cancelling args stops
     * the save from running.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        switch (op.getOperateKey()) {
            case "entryimport":
                // Only the bank account is tested before the dialog opens; the currency is not
                // looked at here. With no account, the tip is shown and entryImportStart is not
                // called.
                DynamicObject accountbankdy = this.getDynamicObject("accountbank");
                if (accountbankdy == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择银行账户和币别", "BankStatementManualEdit_0", "fi-cas-formplugin"));
                    break;
                }
                entryImportStart();
                break;
            case "b_save":
                IDataModel model = this.getModel();
                DynamicObjectCollection entryentities = model.getEntryEntity("entryentity");
                BigDecimal beginbalanceamt = (BigDecimal) model.getValue("beginbalanceamt");
                // With no opening balance or an empty grid there is nothing to reconcile, so the
                // save goes ahead unchecked.
                if (beginbalanceamt == null || entryentities.size() <= 0) {
                    break;
                }
                BigDecimal endbalanceamt = (BigDecimal) model.getValue("endbalanceamt");
                // The save is cancelled when the last row's balance differs from the end balance,
                // and autosetbalanceamt forces these two to match. A null endbalanceamt also cancels
                // the save, and a null balance on the last row would throw here.
                if (endbalanceamt == null || endbalanceamt.compareTo(((BigDecimal) model.getValue("balanceamt", entryentities.size() - 1))) != 0) {
                    getView().showTipNotification(ResManager.loadKDString("对账单最后一行余额与对账单末笔余额不一致，请重新执行自动填充功能进行刷新",
                            "BankStatementManualEdit_15", "fi-cas-formplugin"));
                    args.setCancel(true);
                }
                break;
        }
    }

    /**
     * There are two ways in. A caller passing formid cas_bankstatementimp supplies all header
     * values and rows through custom params. Any other opening only settles the organization.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
        String formid = (String) paramMap.get("formid");
        if ("cas_bankstatementimp".equals(formid)) {
            bindDataFromImportPage(paramMap);
        } else {
            DynamicObject org = this.getDynamicObject("org");
            // An organization already on the model is kept by writing its primary key back.
            if (org != null && EmptyUtil.isNoEmpty(org)) {
                this.getModel().setValue("org", org.getPkValue());
            } else {
                // Otherwise the user's authorized bank organizations for this app and entity are
                // fetched. The current organization wins if it is in that list, else the first one
                // is used. Example: authorized ids 10 and 20 give 20 when the current org is 20,
                // and 10 when it is 30. An empty or null list leaves org unset.
                DynamicObjectCollection orgList = OrgHelper.getAuthorizedBankOrg(Long.valueOf(RequestContext.get().getCurrUserId()), this.getView().getFormShowParameter().getAppId(), "cas_bankstatement", "47156aff000000ac");
                if (orgList != null && orgList.size() > 0) {
                    List<Long> idList = OrgHelper.getIdList(orgList);
                    boolean contain = idList.contains(RequestContext.get().getOrgId());
                    this.getModel().setValue("org", contain ? RequestContext.get().getOrgId() : ((DynamicObject) orgList.get(0)).getPkValue());
                }
            }
        }
    }

    /**
     * Header fields come from the JSONObject under key data, whose entries end in 1. The local org
     * variable is reused for the account and currency objects. A missing data object, or a missing
     * nested object, makes the getter calls throw NullPointerException.
     */
    private void bindDataFromImportPage(Map<String, Object> paramMap) {
        JSONObject jsonObject = (JSONObject) paramMap.get("data");
        JSONObject org = jsonObject.getJSONObject("org1");
        this.getModel().setValue("org", org.getLong("id"));
        org = jsonObject.getJSONObject("accountbank1");
        this.getModel().setValue("accountbank", org.getLong("id"));
        org = jsonObject.getJSONObject("currency1");
        this.getModel().setValue("currency", org.getLong("id"));
        this.getModel().setValue("beginbalanceamt", jsonObject.getBigDecimal("init_balance1"));
        this.getModel().setValue("debitamounttotal", jsonObject.getBigDecimal("total_debitamount1"));
        this.getModel().setValue("creditamounttotal", jsonObject.getBigDecimal("total_creditamount1"));
        this.getModel().setValue("countbalanceamt", jsonObject.getIntValue("deal_count1"));
        this.getModel().setValue("endbalanceamt", jsonObject.getBigDecimal("last_balance1"));

        // The first existing entry row is removed before the loaded statements are appended.
        this.getModel().deleteEntryRow("entryentity", 0);
        // addKey holds the comma-separated ids of the statements to show. Without it, the form
        // keeps only the header values.
        String addKey = (String) paramMap.get("addKey");
        if (EmptyUtil.isEmpty(addKey)) {
            return;
        }
        // Caching addKey and source 3 lets itemClick pass them to b_save as the add and source
        // variables. It also makes the org change handler keep addKey instead of dropping it.
        this.getPageCache().put("addKey", addKey);
        this.getPageCache().put("source", "3");
        // Each id must parse as a Long, or Long.valueOf throws NumberFormatException. For example,
        // 101,102 becomes [101, 102].
        String[] addKeys = addKey.split(",");
        Long[] pkIds = new Long[addKeys.length];
        for (int i = 0; i < pkIds.length; i++) {
            pkIds[i] = Long.valueOf(addKeys[i]);
        }
        logger.info("this time import count：{}", pkIds.length);
        // The full records for those ids are loaded. An empty result leaves the form with the
        // header values only.
        DynamicObject[] bankStatements = BusinessDataServiceHelper.load(pkIds, MetadataServiceHelper.getDataEntityType("cas_bankstatement"));
        if (EmptyUtil.isEmpty(bankStatements)) {
            return;
        }
        // Statements with source 3 and a sequence number longer than eight characters are ordered
        // by the integer after the first eight characters. So ABCDEFGH3 comes before ABCDEFGH12,
        // although as text it would sort after it. A tail that is not an integer makes parseInt
        // throw.
        List<DynamicObject> resultList = Arrays.stream(bankStatements)
                .filter(b -> "3".equals(b.getString("source")) && EmptyUtil.isNotEmpty(b.getString("sequencenumber")) && b.getString("sequencenumber").length() > 8)
                .sorted(Comparator.comparing(c -> Integer.parseInt(c.getString("sequencenumber").substring(8))))
                .collect(Collectors.toList());
        // Every loaded statement the filter left out is appended after the sorted ones, in load
        // order and matched by id text. No loaded record is lost and none is added twice.
        for (DynamicObject bankStatement : bankStatements) {
            Optional<DynamicObject> notExistsOptional = resultList.stream()
                    .filter(c -> bankStatement.getString("id").equals(c.getString("id")))
                    .findFirst();
            if (!notExistsOptional.isPresent()) {
                resultList.add(bankStatement);
            }
        }
        // One new grid row per statement. The stored oppunit field feeds the oppunitname column,
        // and the other columns copy fields of the same name.
        for (DynamicObject bankStatement : resultList) {
            int row = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("bizdate", bankStatement.getDate("bizdate"), row);
            this.getModel().setValue("description", bankStatement.getString("description"), row);
            this.getModel().setValue("debitamount", bankStatement.getBigDecimal("debitamount"), row);
            this.getModel().setValue("creditamount", bankStatement.getBigDecimal("creditamount"), row);
            this.getModel().setValue("balanceamt", bankStatement.getBigDecimal("balanceamt"), row);
            this.getModel().setValue("oppunitname", bankStatement.getString("oppunit"), row);
            this.getModel().setValue("oppbank", bankStatement.getString("oppbank"), row);
            this.getModel().setValue("oppaccountnumber", bankStatement.getString("oppaccountnumber"), row);
            this.getModel().setValue("settlementnumber", bankStatement.getString("settlementnumber"), row);
            this.getModel().setValue("bankcheckflag", bankStatement.getString("bankcheckflag"), row);
            this.getModel().setValue("bankvouvherno", bankStatement.getString("bankvouvherno"), row);
            this.getModel().setValue("sequencenumber", bankStatement.getString("sequencenumber"), row);
            this.getModel().setValue("cashier", bankStatement.getString("cashier"), row);
            this.getModel().setValue("tradenumber", bankStatement.getString("tradenumber"), row);
            this.getModel().setValue("vouchernumber", bankStatement.getString("vouchernumber"), row);
            this.getModel().setValue("ratesdate", bankStatement.getDate("ratesdate"), row);
            this.getModel().setValue("transtime", bankStatement.getDate("transtime"), row);
        }
    }

    /**
     * The action id cas_entryimport matches the CloseCallBack built in entryImportStart. A null
     * return means the dialog closed without data, and it leaves the grid, the totals and the
     * cache flag untouched.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "cas_entryimport":
                @SuppressWarnings("unchecked")
                Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                if (returnData == null) {
                    return;
                }
                logger.info("EntryImport >> Data>> " + SerializationUtils.toJsonString(returnData));
                entryImportDataHandler(returnData);
                // After the merge, the import flag is cleared and both totals are resummed from
                // the grid when it has rows. This replaces the totals entryImportDataHandler wrote
                // along the way.
                getPageCache().remove("cas_entryimportCache");
                totalLoans();
                totalLender();
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        // Only the first change in the set is read, so a batch change reports just its first row's
        // values.
        ChangeData[] changeData = propertyChangedArgs.getChangeSet();
        String propertyName = propertyChangedArgs.getProperty().getName();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        switch (propertyName) {
            case "accountbank":
                accountCashChanged();
                break;
            case "bizdate":
                endDateChanged(newValue, oldValue);
                break;
            // The negative check runs after the account/currency guard and reads the amount back
            // from the model rather than from newValue. The debit total is then resummed over all
            // rows.
            case "debitamount":
                isNullAccountBank("debitamount", (BigDecimal) newValue);
                isNegativeJudge((BigDecimal) getModel().getValue("debitamount"));
                totalLoans();
                break;
            case "creditamount":
                isNullAccountBank("creditamount", (BigDecimal) newValue);
                isNegativeJudge((BigDecimal) getModel().getValue("creditamount"));
                totalLender();
                break;
            // For balanceamt the negative check runs before the guard, and no total depends on
            // this field.
            case "balanceamt":
                isNegativeJudge((BigDecimal) getModel().getValue("balanceamt"));
                isNullAccountBank("balanceamt", (BigDecimal) newValue);
                break;

            // An org change drops the cached addKey unless a source is cached, as happens when the
            // form was filled from the import page.
            case "org":
                String source = (String) this.getPageCache().get("source");
                if (EmptyUtil.isEmpty(source)) {
                    this.getPageCache().remove("addKey");
                }
                break;
            // Clearing the opening balance blanks every row's balance, since autoSetBalanceAmt
            // derives those balances from it.
            case "beginbalanceamt":
                if (newValue == null) {
                    for (int i = 0; i < getModel().getEntryEntity("entryentity").size(); i++) {
                        getModel().setValue("balanceamt", null, i);
                    }
                } else {
                    isNullAccountBank("beginbalanceamt", (BigDecimal) newValue);
                    isNegativeJudge((BigDecimal) getModel().getValue("beginbalanceamt"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Totals are refreshed first. A running balance then starts at the opening balance and, for
     * each row, adds the credit and subtracts the debit. Example: opening 100, row 0 credit 50
     * gives 150, and row 1 debit 30 gives 120. The last row is then overwritten with
     * endbalanceamt, say 125, which is the value the b_save check in beforeDoOperation compares
     * against. A null credit or debit on any row makes BigDecimal add or subtract throw.
     */
    private void autoSetBalanceAmt() {
        totalLoans();
        totalLender();
        IDataModel model = this.getModel();
        DynamicObjectCollection entryentities = model.getEntryEntity(ENTRYENTITY);
        BigDecimal beginbalanceamt = (BigDecimal) model.getValue(BEGINBALANCEAMT);
        BigDecimal endbalanceamt = (BigDecimal) model.getValue(ENDBALANCEAMT);
        if (beginbalanceamt != null) {
            for (int i = 0; i < entryentities.size(); i++) {
                DynamicObject entryentity = (DynamicObject) entryentities.get(i);
                beginbalanceamt = beginbalanceamt.add(entryentity.getBigDecimal("creditamount")).subtract(entryentity.getBigDecimal("debitamount"));
                model.setValue("balanceamt", beginbalanceamt, i);
            }
            if (entryentities.size() > 0) {
                model.setValue("balanceamt", endbalanceamt, entryentities.size() - 1);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写对账单初始余额",
                    "BankStatementManualEdit_14", "fi-cas-formplugin"));
        }
    }

    /**
     * countbalanceamt holds the number of grid rows, not an amount. afterAddRow and afterDeleteRow
     * both call this so the count follows the grid.
     */
    private void updateCountBalanceAmt() {
        this.getModel().updateCache();
        this.getModel().setValue(COUNTBALANCEAMT, this.getModel().getEntryEntity(ENTRYENTITY).size());
    }

    /**
     * key and msg are variables set on the operation option while the save runs. msg is shown as
     * an error even on a successful save. A non-null key sends the header values and the key back
     * to the parent, marks the model unchanged and closes the form.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        switch (op.getOperateKey()) {
            case "b_save":
                if (args.getOperationResult().isSuccess()) {
                    this.getPageCache().remove("addKey");
                    String key = (String) op.getOption().getVariableValue("key");
                    String msg = (String) op.getOption().getVariableValue("msg");
                    if (msg != null) {
                        this.getView().showErrorNotification(msg);
                    }
                    if (key != null) {
                        this.getView().getModel().setDataChanged(false);
                        Map<String, Object> customParams = new HashMap<String, Object>(8);
                        customParams.put("accountbank", getModel().getValue("accountbank"));
                        customParams.put("currency", getModel().getValue("currency"));
                        customParams.put("beginbalanceamt", getModel().getValue("beginbalanceamt"));
                        customParams.put("debitamounttotal", getModel().getValue("debitamounttotal"));
                        customParams.put("creditamounttotal", getModel().getValue("creditamounttotal"));
                        customParams.put("countbalanceamt", getModel().getValue("countbalanceamt"));
                        customParams.put("endbalanceamt", getModel().getValue("endbalanceamt"));
                        customParams.put("addKey", key);
                        this.getView().returnDataToParent(customParams);
                        this.getView().close();
                    }
                    // addKey was cleared above and is now replaced by the returned key, so it
                    // stays null when the save supplied none.
                    this.getPageCache().put("addKey", key);
                }
                break;
            case "deleteentry":
                // Unlike totalLoans and totalLender, this resum writes zero totals once the last
                // row is gone.
                BigDecimal debitamounttotal = BigDecimal.ZERO;
                BigDecimal creditamounttotal = BigDecimal.ZERO;
                DynamicObjectCollection entryentitys = getModel().getEntryEntity(ENTRYENTITY);
                for (DynamicObject entrydy : entryentitys) {
                    debitamounttotal = debitamounttotal.add(entrydy.getBigDecimal("debitamount"));
                    creditamounttotal = creditamounttotal.add(entrydy.getBigDecimal("creditamount"));
                }
                getModel().setValue("debitamounttotal", debitamounttotal);
                getModel().setValue("creditamounttotal", creditamounttotal);
                break;
            case "autosetbalanceamt":
                autoSetBalanceAmt();
                break;
            default:
                break;
        }
    }

    /**
     * The toolbar button, not the bare operation, strips blank rows and attaches the cached add
     * and source variables before b_save runs. beforeDoOperation therefore sees only non-blank
     * rows.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "b_save":
                // Row indexes are gathered in ascending order and removed in one deleteEntryRows
                // call. balanceamt and bizdate are not part of the blank test, so a row holding
                // only those values is still deleted.
                DynamicObjectCollection entryEntitys = getModel().getEntryEntity(ENTRYENTITY);
                List<Integer> deleteNum = new ArrayList<>();
                for (int i = 0; i < entryEntitys.size(); i++) {
                    DynamicObject entrydy = (DynamicObject) entryEntitys.get(i);
                    //所有字段都为空的行删除
                    if (CasHelper.isEmpty(entrydy.getBigDecimal("debitamount")) && CasHelper.isEmpty(entrydy.getBigDecimal("creditamount")) && CasHelper.isEmpty(entrydy.getString("description"))
                            && CasHelper.isEmpty(entrydy.getString("oppunitname")) && CasHelper.isEmpty(entrydy.getString("oppbank"))
                            && CasHelper.isEmpty(entrydy.getString("oppaccountnumber")) && CasHelper.isEmpty(entrydy.getString("settlementtype"))
                            && CasHelper.isEmpty(entrydy.getString("settlementnumber")) && CasHelper.isEmpty(entrydy.getString("bankcheckflag"))
                            && CasHelper.isEmpty(entrydy.getString("bankvouvherno")) && CasHelper.isEmpty(entrydy.getString("sequencenumber"))
                            && CasHelper.isEmpty(entrydy.getString("cashier")) && CasHelper.isEmpty(entrydy.getString("tradenumber"))
                            && CasHelper.isEmpty(entrydy.getString("vouchernumber"))) {
                        deleteNum.add(i);
                    }
                }
                int[] deleteNum1 = new int[deleteNum.size()];
                for (int k = 0; k < deleteNum.size(); k++) {
                    deleteNum1[k] = deleteNum.get(k);
                }
                getModel().deleteEntryRows(ENTRYENTITY, deleteNum1);
                OperateOption op = OperateOption.create();
                String addkey = getPageCache().get("addKey");
                op.setVariableValue("add", addkey);
                String source = getPageCache().get("source");
                // An empty source is sent as an explicit null variable rather than as the cached
                // text.
                if (EmptyUtil.isEmpty(source)) {
                    op.setVariableValue("source", null);
                } else {
                    op.setVariableValue("source", source);
                }
                this.getView().invokeOperation("b_save", op);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        updateCountBalanceAmt();
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        updateCountBalanceAmt();
    }

    //过滤组织Org
    private void initOrgF7() {
        // The allowed organizations are recomputed each time the lookup opens and passed as the
        // range custom param. This uses the same authorization call as the default in
        // afterBindData.
        BasedataEdit f7 = (BasedataEdit) this.getView().getControl("org");
        f7.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            DynamicObjectCollection orgList = OrgHelper.getAuthorizedBankOrg(Long.valueOf(RequestContext.get().getCurrUserId()), this.getView().getFormShowParameter().getAppId(), "cas_bankstatement", "47156aff000000ac");
            showParameter.setCustomParam("range", OrgHelper.getIdList(orgList));
        });
    }

    private void intAccountBankF7() {
        // With an org chosen, the list gets the helper's filters for that org id plus a filter
        // that excludes virtual accounts, and org isolation is switched off. With no org, no
        // filter is added here.
        BasedataEdit acctCtr = (BasedataEdit) this.getControl("accountbank");
        acctCtr.addBeforeF7SelectListener(listener -> {
            ListShowParameter showParameter = (ListShowParameter) listener.getFormShowParameter();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                QFilter[] usableAccountFilter = AccountBankHelper.getCreateOrgAccountFilter(org.getLong("id"));
                ArrayList<QFilter> qFilterArrayList = new ArrayList(2);
                Collections.addAll(qFilterArrayList, usableAccountFilter);
                qFilterArrayList.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
                usableAccountFilter = qFilterArrayList.toArray(new QFilter[qFilterArrayList.size()]);
                showParameter.setIsolationOrg(false);
                showParameter.getListFilterParameter().setQFilters(Arrays.asList(usableAccountFilter));
            }
        });
    }

    /**
     * @description 选择银行账号带出默认币别
     */
    private void accountCashChanged() {
        // A cleared account clears the currency. An account with more than one currency leaves the
        // choice to the user, with the lookup narrowed by fillCurrency. With one currency or none,
        // defaultcurrency is written as it is, even when null.
        DynamicObject accountCash = this.getDynamicObject("accountbank");
        if (accountCash == null) {
            setValue("currency", null);
            return;
        }
        DynamicObjectCollection currencys = accountCash.getDynamicObjectCollection("currency");
        if (EmptyUtil.isNoEmpty(currencys) && currencys.size() > 1) {
            return;
        }
        DynamicObject defaultCurrency = accountCash.getDynamicObject("defaultcurrency");
        this.setValue("currency", defaultCurrency);
    }

    /**
     * @description 对账单期末天日期校验
     */
    private void endDateChanged(Object newValue, Object oldValue) {
        // The organization and its init record must exist; a null org or a null init record
        // throws.
        Date date = (Date) newValue;
        Date date1 = new Date();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        long id = (long) org.getLong("id");
        DynamicObject initObj = PeriodHelper.getCasInitInfo(id);
        DynamicObject currentperiod = initObj.getDynamicObject("currentperiod");
        // 开启仅设置初始化且当前期间为空时，使用启用期间
        if (ExtendConfigHelper.isInitOnlySet() && currentperiod == null) {
            currentperiod = initObj.getDynamicObject("startperiod");
        }
        if (currentperiod == null) {
            getView().showErrorNotification(ResManager.loadKDString(
                    "所选组织未进行出纳初始化，请进行出纳初始化后再操作", "BankStatementManualEdit_17", "fi-cas-formplugin"));
            return;
        }
        // A date is reverted to oldValue only when it falls on or after the period's begin date
        // and is also after the current moment. Dates before the period start pass this check.
        // Example: a date one day ahead that lies inside the period is reverted and a tip is
        // shown.
        Date begindate = currentperiod.getDate("begindate");
        if (date != null && begindate.compareTo(date) <= 0 && date.after(date1)) {
            this.getModel().setValue("bizdate", oldValue);
            this.getView().showTipNotification(ResManager.loadKDString("结束日期必须是当天之前的日期！", "BankStatementManualEdit_1", "fi-cas-formplugin"));
        }
    }

    /**
     * @description 借方金额合计
     */
    private void totalLoans() {
        // Sums debitamount over all rows. With no rows the stored total is left as it was, and a
        // null amount on any row makes add throw.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        BigDecimal bd;
        if (entryEntity != null && entryEntity.size() > 0) {
            bd = BigDecimal.ZERO;
            for (DynamicObject entry : entryEntity) {
                bd = bd.add(entry.getBigDecimal("debitamount"));
            }
            this.getModel().setValue("debitamounttotal", bd);
        }
    }

    /**
     * @description 贷方金额合计
     */
    private void totalLender() {
        // Mirror of totalLoans for creditamount, with the same empty-grid and null behaviour.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        BigDecimal bd;
        if (entryEntity != null && entryEntity.size() > 0) {
            bd = BigDecimal.ZERO;
            for (DynamicObject entry : entryEntity) {
                bd = bd.add(entry.getBigDecimal("creditamount"));
            }
            this.getModel().setValue("creditamounttotal", bd);
        }
    }

    /**
     * 银行账户和币别为空时提示信息
     */
    private void isNullAccountBank(String big, BigDecimal newValue) {
        // The three branches report which of account and currency is missing, then reset the
        // field. With both present nothing changes. Example: 50 entered as a debit with an account
        // but no currency shows the currency tip and sets debitamount back to 0.
        DynamicObject dynamicObject = this.getDynamicObject("accountbank");
        DynamicObject dynamicObjectCurr = this.getDynamicObject("currency");
        BigDecimal def = BigDecimal.ZERO;
        // For the opening balance the reset value is null and it applies only when a value was
        // entered. For the other amounts the reset value is zero, and a null newValue is left
        // as it is.
        if (BEGINBALANCEAMT.equals(big)) {
            def = null;
            if (newValue != null) {
                if (dynamicObject == null && dynamicObjectCurr == null) {

                    this.getView().showTipNotification(ResManager.loadKDString("请先选择银行账户和币别", "BankStatementManualEdit_2", "fi-cas-formplugin"));
                    this.getModel().setValue(big, def);
                } else if (dynamicObject == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择银行账户", "BankStatementManualEdit_12", "fi-cas-formplugin"));
                    this.getModel().setValue(big, def);
                } else if (dynamicObjectCurr == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择币别", "BankStatementManualEdit_13", "fi-cas-formplugin"));
                    this.getModel().setValue(big, def);
                }
            }
        } else {
            if (newValue != null && def.compareTo((BigDecimal) newValue) != 0) {
                if (dynamicObject == null && dynamicObjectCurr == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择银行账户和币别", "BankStatementManualEdit_2", "fi-cas-formplugin"));
                    this.getModel().setValue(big, def);
                } else if (dynamicObject == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择银行账户", "BankStatementManualEdit_12", "fi-cas-formplugin"));
                    this.getModel().setValue(big, def);
                } else if (dynamicObjectCurr == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择币别", "BankStatementManualEdit_13", "fi-cas-formplugin"));
                    this.getModel().setValue(big, def);
                }
            }
        }
    }

    /**
     * @description 判断输入金额不能小于零
     */
    private void isNegativeJudge(BigDecimal value) {
        // Negative amounts are only warned about; the value stays in the field.
        if (value == null) {
            return;
        }
        if (value.compareTo(BigDecimal.ZERO) < 0) {
            getView().showTipNotification(ResManager.loadKDString("输入金额不能小于零", "BankStatementManualEdit_16", "fi-cas-formplugin"));
        }
    }

    /**
     * 币别过滤 。 判断银行账户 与 银行账户关联币别过滤
     */
    private void fillCurrency() {
        // Only enabled currencies are listed. Once an account is chosen, the list narrows to the
        // currency ids the helper returns for it. The filter is rebuilt on each lookup, so it
        // follows account changes.
        BasedataEdit currencyF7 = (BasedataEdit) this.getControl("currency");
        currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("enable", "=", "1");
            DynamicObject accountCash = (DynamicObject) this.getModel().getValue("accountbank");
            if (accountCash != null) {
                Set<Long> currencys = AccountBankHelper.getCurrencyPks(accountCash.getLong("id"));
                qFilter = qFilter.and(new QFilter("id", "in", currencys));
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /***
     * 打开分录引入界面
     */
    private void entryImportStart() {
        // The cache flag is set before the dialog opens and removed in closedCallBack only after a
        // non-null return. The dialog receives this bill's entity name and the grid key. The
        // callback id cas_entryimport ties its close back to closedCallBack.
        this.getPageCache().put("cas_entryimportCache", "true");
        FormShowParameter showForm = new FormShowParameter();
        showForm.setFormId("cas_entryimport");
        showForm.getOpenStyle().setShowType(ShowType.Modal);
        String billFormId = this.getModel().getDataEntityType().getName();
        logger.info("billFormId: " + billFormId);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("BillFormId", billFormId);
        params.put("BillEntryId", ENTRYENTITY);
        showForm.setCustomParams(params);
        showForm.setCloseCallBack(new CloseCallBack(this, "cas_entryimport"));
        this.getView().showForm(showForm);
    }

    /**
     * Merges dialog rows into the grid in three passes. The first snapshots totals over existing
     * rows and drops blank ones. The second writes each returned row cell by cell. The third, on
     * any failure, removes every row added in this call and restores the snapshot totals.
     * Processing stops at the first failing row, and all collected messages, including truncation
     * notes, are shown together at the end.
     */
    private void entryImportDataHandler(Map<String, Object> returnData) {
        BigDecimal debitamounttotal = BigDecimal.ZERO;
        BigDecimal creditamounttotal = BigDecimal.ZERO;
        BigDecimal creditamounttotalNum = BigDecimal.ZERO;
        BigDecimal debitamounttotalNum = BigDecimal.ZERO;
        BigDecimal debitamount = BigDecimal.ZERO;
        BigDecimal creditamount = BigDecimal.ZERO;

        DynamicObjectCollection entryEntitys = getModel().getEntryEntity(ENTRYENTITY);
        List<Integer> deleteList = new ArrayList<>(10);
        for (int i = 0; i < entryEntitys.size(); i++) {
            DynamicObject entrydy = (DynamicObject) entryEntitys.get(i);
            //借方金额
            debitamounttotal = debitamounttotal.add(entrydy.getBigDecimal("debitamount"));
            creditamounttotal = creditamounttotal.add(entrydy.getBigDecimal("debitamount"));
            // These copies are the values restored to the header if the import fails.
            creditamounttotalNum = creditamounttotal;
            debitamounttotalNum = debitamounttotal;

            if (CasHelper.isEmpty(entrydy.getBigDecimal("debitamount")) && CasHelper.isEmpty(entrydy.getBigDecimal("creditamount")) && CasHelper.isEmpty(entrydy.getString("description"))
                    && CasHelper.isEmpty(entrydy.getString("oppunitname")) && CasHelper.isEmpty(entrydy.getString("oppbank"))
                    && CasHelper.isEmpty(entrydy.getString("oppaccountnumber")) && CasHelper.isEmpty(entrydy.getString("settlementtype"))
                    && CasHelper.isEmpty(entrydy.getString("settlementnumber")) && CasHelper.isEmpty(entrydy.getString("bankcheckflag"))
                    && CasHelper.isEmpty(entrydy.getString("bankvouvherno")) && CasHelper.isEmpty(entrydy.getString("sequencenumber"))
                    && CasHelper.isEmpty(entrydy.getString("cashier")) && CasHelper.isEmpty(entrydy.getString("tradenumber"))
                    && CasHelper.isEmpty(entrydy.getString("vouchernumber"))) {
                deleteList.add(i);
            }
        }
        int[] deleteNum1 = new int[deleteList.size()];
        for (int k = 0; k < deleteList.size(); k++) {
            deleteNum1[k] = deleteList.get(k);
        }
        getModel().deleteEntryRows(ENTRYENTITY, deleteNum1);
        deleteList.clear();

        @SuppressWarnings("unchecked")
        List<Map<String, String>> rowDatas = (List<Map<String, String>>) returnData.get("rowDatas");
        StringBuilder errorInfo = new StringBuilder();
        boolean isdelete = false;
        for (int rowNum = 0; rowNum < rowDatas.size(); rowNum++) {
            Map<String, String> row = rowDatas.get(rowNum);
            // The new row index is recorded first, so a failure can delete this row together with
            // earlier imported ones. The per-row amount trackers restart at zero.
            int rowIndex = getModel().createNewEntryRow(ENTRYENTITY);
            deleteList.add(rowIndex);
            creditamount = BigDecimal.ZERO;
            debitamount = BigDecimal.ZERO;
            try {
                for (Map.Entry<String, String> entry : row.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // A cell is handled when it has text, or when its key is outside the listed
                    // optional fields. An empty value for one of those fields is skipped, while an
                    // empty value for any other key is still written. Keys with no model property
                    // are ignored.
                    if ((value != null && !(CasHelper.isEmpty(value))) || (!("entryentity_id".equals(key)) && !("debitamount".equals(key))
                            && !("creditamount".equals(key)) && !("description".equals(key)) && !("balanceamt".equals(key))
                            && !(("oppunitname").equals(key)) && !("oppbank".equals(key)) && !("oppaccountnumber").equals(key)
                            && !("bankcheckflag").equals(key) && !("bankvouvherno").equals(key) && !("cashier").equals(key)
                            && !("vouchernumber").equals(key))) {
                        IDataEntityProperty property = null;
                        property = getModel().getProperty(key);
                        if (property == null) {
                            continue;
                        }
                        switch (key) {
                            // Long text fields go through isTextMax, which truncates over-length
                            // text and notes it without failing the row.
                            case "description":
                            case "oppunitname":
                            case "oppbank":
                                isTextMax(key, property, value, row, errorInfo, rowIndex, isdelete);
                                break;
                            // new BigDecimal throws NumberFormatException on text that is not a
                            // number, and the outer catch turns that into a row message. The
                            // both-amounts check sees the other amount only if its cell came
                            // earlier in this row's map iteration; either order flags the row.
                            case "debitamount":
                                debitamount = new BigDecimal(value);
                                getModel().setValue("debitamounttotal", creditamounttotal);
                                //借方与贷方金额不能同时有值
                                if (creditamount.compareTo(BigDecimal.ZERO) != 0 && debitamount.compareTo(BigDecimal.ZERO) != 0) {
                                    String oneAmountInfo = String.format(
                                            ResManager.loadKDString("第 %1$s 行: %2$s字段，借方金额与贷方金额，同一行数据有且只能有一个有值",
                                                    "BankStatementManualEdit_18", "fi-cas-formplugin"), row.get("excelrow"), property.getDisplayName().getLocaleValue());
                                    errorInfo.append(oneAmountInfo);
                                    // isdelete marks the import as failed, but break leaves only
                                    // the switch. The remaining cells of the row are still
                                    // processed before the throw after the cell loop.
                                    isdelete = true;
                                    break;
                                }
                                debitamounttotal = debitamounttotal.add(debitamount);

                                getModel().setValue(key, debitamount, rowIndex);
                                break;
                            case "creditamount":
                                creditamount = new BigDecimal(value);
                                getModel().setValue("creditamounttotal", creditamounttotal);

                                //借方与贷方金额不能同时有值
                                if (debitamount.compareTo(BigDecimal.ZERO) != 0 && creditamount.compareTo(BigDecimal.ZERO) != 0) {
                                    String oneAmountInfo = String.format(
                                            ResManager.loadKDString("第 %1$s 行: %2$s字段，借方金额与贷方金额，同一行数据有且只能有一个有值",
                                                    "BankStatementManualEdit_18", "fi-cas-formplugin"), row.get("excelrow"), property.getDisplayName().getLocaleValue());
                                    errorInfo.append(oneAmountInfo);
                                    isdelete = true;
                                    break;
                                }
                                creditamounttotal = creditamounttotal.add(creditamount);
                                getModel().setValue(key, creditamount, rowIndex);
                                break;
                            case "bizdate":
                                // Any exception here becomes the date-format KDBizException, which
                                // the outer catch records for this row. That covers a null org or
                                // period and a failure to parse the yyyy-MM-dd text.
                                try {
                                    DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                                    long id = (long) org.getLong("id");
                                    DynamicObject initObj = PeriodHelper.getCasInitInfo(id);
                                    DynamicObject currentperiod = initObj.getDynamicObject("currentperiod");
                                    // 开启仅设置初始化且当前期间为空时，使用启用期间
                                    if (ExtendConfigHelper.isInitOnlySet() && currentperiod == null) {
                                        currentperiod = initObj.getDynamicObject("startperiod");
                                    }
                                    Date begindate = currentperiod.getDate("begindate");
                                    SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
                                    Date date = sf.parse(value);

                                    // A date before the period's begin date, or after the current
                                    // moment, is rejected. On success the original text, not the
                                    // parsed Date, is written to the row.
                                    if (begindate.compareTo(date) > 0) {
                                        String beforeStartInfo = String.format(
                                                ResManager.loadKDString("第 %1$s 行: %2$s 字段,日期不能早于所选组织的启用期间的第一日", "BankStatementManualEdit_7", "fi-cas-formplugin"),
                                                row.get("excelrow"), property.getDisplayName().getLocaleValue());
                                        errorInfo.append(beforeStartInfo);
                                        isdelete = true;
                                        break;
                                    }
                                    if (date.compareTo(new Date()) > 0) {
                                        String notPastDateInfo = String.format(
                                                ResManager.loadKDString("第 %1$s 行: %2$s 字段,日期必须是当天之前的日期", "BankStatementManualEdit_8", "fi-cas-formplugin"),
                                                row.get("excelrow"), property.getDisplayName().getLocaleValue());
                                        errorInfo.append(notPastDateInfo);
                                        isdelete = true;
                                        break;
                                    }
                                    getModel().setValue(key, value, rowIndex);
                                    break;
                                } catch (Exception e) {
                                    throw new KDBizException(ResManager.loadKDString("日期格式不正确，请参考（2020-01-01）",
                                            "BankStatementManualEdit_9", "fi-cas-formplugin"));
                                }
                            default:
                                getModel().setValue(key, value, rowIndex);
                                break;
                        }
                    }
                }
                // Totals are written after every row. A flagged row is then turned into a
                // KDBizException, so the shared catch ends the loop.
                this.getModel().setValue("creditamounttotal", creditamounttotal);
                this.getModel().setValue("debitamounttotal", debitamounttotal);

                if (isdelete) {
                    throw new KDBizException(errorInfo.toString());
                }
            } catch (KDBizException | NumberFormatException bizExp) {
                logger.info("EntryImport >> data >> " + bizExp);
                if (!isdelete) {
                    errorInfo.append(String.format(ResManager.loadKDString("第 %1$s 行: %2$s", "BankStatementManualEdit_21",
                            "fi-cas-formplugin"), row.get("excelrow"), bizExp.getMessage()));
                    isdelete = true;
                }
                break;
            }
        }
        // When a row failed, all imported rows are removed and the totals roll back to their
        // pre-import values. This includes rows that were already valid. Truncated texts are only
        // reported.
        if (isdelete) {
            int[] deleteNum2 = new int[deleteList.size()];
            for (int k = 0; k < deleteList.size(); k++) {
                deleteNum2[k] = deleteList.get(k);
            }
            getModel().deleteEntryRows(ENTRYENTITY, deleteNum2);
            this.getModel().setValue("debitamounttotal", debitamounttotalNum);
            this.getModel().setValue("creditamounttotal", creditamounttotalNum);
        }
        // The collected text goes into the message details, so truncation notes appear even when
        // every row was kept.
        if (!CasHelper.isEmpty(errorInfo.toString())) {
            this.getView().showMessage(ResManager.loadKDString("部分数据导入异常, 请点击展示详情查看!",
                    "BankStatementManualEdit_19", "fi-cas-formplugin"), errorInfo.toString(), MessageTypes.Default);
        }
    }

    /**
     * 判断输入行项超过指定字符的长度校验
     */
    public void isTextMax(String key, IDataEntityProperty property, String value, Map<String, String> row, final StringBuilder errorInfo, int rowIndex, boolean isdelete) {
        // The isdelete argument is a primitive copy, so this method never sets the caller's flag.
        // Example: with a maximum of 10, a 15-character value keeps its first 10 characters and
        // appends one note for the row.
        TextAreaProp text = new TextAreaProp();
        if (property instanceof TextAreaProp) {
            text = (TextAreaProp) property;
        }
        // A value over the maximum length is truncated, written and reported. A property that is
        // not a TextAreaProp falls back to a default instance whose maximum length decides the
        // check.
        if (text.getMaxLenth() > 0 && value.length() > text.getMaxLenth()) {
            value = value.substring(0, text.getMaxLenth());
            getModel().setValue(key, value, rowIndex);
            String truncatedInfo = String.format(
                    ResManager.loadKDString("第 %1$s 行: %2$s 字段数据超出最大限制, 已截取有效部分!",
                            "BankStatementManualEdit_20",
                            "fi-cas-formplugin"), row.get("excelrow"), property.getDisplayName().getLocaleValue());
            errorInfo.append(truncatedInfo);
        } else {
            getModel().setValue(key, value, rowIndex);
        }
    }
}
