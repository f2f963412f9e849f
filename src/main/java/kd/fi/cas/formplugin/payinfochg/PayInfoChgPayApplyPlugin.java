/*
 * Drives a change bill that replaces the payee bank details on selected rows of a payment apply
 * bill. When the bill is created, afterCreateNewData copies header values and the chosen source
 * entry rows from a JSON custom parameter. Later code reloads each row's payee as base data from
 * the recerid and payeetype values stored on that row. The button on changerecacctbank opens a
 * different picker for each payee type: employee, supplier or customer, or company.
 * propertyChanged, closedCallBack and fillAccountName keep a row's account number, account id,
 * opening bank and account name in step, and save or submit checks typed numbers against
 * bd_accountbanks.
 */
package kd.fi.cas.formplugin.payinfochg;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.business.opservice.helper.PaymentPayeeInfo;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicListHelper;
import kd.fi.cas.info.SCAccountInfo;
import kd.fi.cas.util.EmptyUtil;

/**
 * The plugin keeps no state of its own beyond the constant below; everything is read from and
 * written to the bill model, so the order in which handlers write fields decides the final row
 * values.
 */
public class PayInfoChgPayApplyPlugin extends BillEditPlugin {

    /**
     * 收款人银行账号
     */
    private static final String PAYEEACCOUNTBANK = "payeeaccountbank";


    /**
     * Hooks the button of the changerecacctbank text field so that click below receives it, and
     * attaches the before-F7 filter listeners of both account pickers; without these the pickers
     * open unfiltered and without this plugin's callbacks.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit payeeBankNum = this.getView().getControl("changerecacctbank");
        payeeBankNum.addButtonClickListener(this);
        this.ePayeeAccBank();
        this.eUserAccBank();


    }

    /**
     * Resets the modified flag before closing, so the close itself does not see the bill as
     * changed.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getModel().setDataChanged(false);
    }

    /**
     * Only save and submit are checked. Every entry row goes through fillByPayeeType, which both
     * validates and writes back the matched account, so the row values can change even when the
     * operation is then cancelled. errorRows collects 1-based row numbers, but only its emptiness
     * decides the outcome: one bad row cancels the whole operation with a single notification.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        if (Objects.equals(operateKey, "save") || Objects.equals(operateKey, "submit")) {
            DynamicObjectCollection payApplyEntry = this.getModel().getEntryEntity("entrys");

            List<String> errorRows = new ArrayList<>();

            for (int rowIndex = 0; rowIndex < payApplyEntry.size(); rowIndex++) {
                fillByPayeeType(errorRows, rowIndex);

            }
            if (!errorRows.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("录入银行账号有误，建议通过选择方式填写。", "PayInfoChgPayApplyPlugin_0", "fi-cas-formplugin"));
                args.setCancel(true);
            }
        }

    }

    /**
     * Supplier and customer rows are checked only when the payee maps to an internal organization,
     * and that organization is used as the use-org for the lookup. Company rows use the payee
     * itself. Employee rows and rows of any other type are skipped. For example, a supplier row
     * whose supplier has no internal organization adds nothing to errorRows, whatever number was
     * typed.
     */
    private void fillByPayeeType(List<String> errorRows, int rowIndex) {
        if (isSupplier(rowIndex) || isCustomer(rowIndex)) {
            // A null or zero recerid or a blank payeetype means the payee cannot be loaded, so the
            // row passes without a check.
            Long recerid = (Long) this.getModel().getValue("recerid", rowIndex);
            String payeetype = (String) this.getModel().getValue("payeetype", rowIndex);
            DynamicObject ePayee = null;
            if (recerid != null && recerid != 0 && StringUtils.isNotBlank(payeetype)) {
                ePayee = BusinessDataServiceHelper.loadSingle(recerid, payeetype);

                if (ePayee != null) {
                    DynamicObject internalOrg = BaseDataHelper.getInternalOrg(getDynamicObject("org"), ePayee);
                    if (internalOrg != null) {
                        checkPayeeAccBank(errorRows, rowIndex, internalOrg);
                    }
                }
            }
        } else if (isCompany(rowIndex)) {
            Long recerid = (Long) this.getModel().getValue("recerid", rowIndex);
            String payeetype = (String) this.getModel().getValue("payeetype", rowIndex);
            DynamicObject ePayee = null;
            if (recerid != null && recerid != 0 && StringUtils.isNotBlank(payeetype)) {
                ePayee = BusinessDataServiceHelper.loadSingle(recerid, payeetype);
                if (ePayee != null) {
                    checkPayeeAccBank(errorRows, rowIndex, ePayee);
                }
            }
        }
    }

    /**
     * A blank typed number passes. Otherwise bd_accountbanks is searched for that account number,
     * limited by the base-data use-org filter of the given organization. With no match the 1-based
     * row number is recorded, e.g. row index 2 adds "3". With a match the first result becomes the
     * row's chgpayeeaccbank, the account name is filled only if still empty, and the opening bank
     * is copied.
     */
    private void checkPayeeAccBank(List<String> errorRows, int rowIndex, DynamicObject internalOrg) {
        Object value = this.getModel().getValue("changerecacctbank");
        if (StringUtils.isBlank(this.getModel().getValue("changerecacctbank", rowIndex)))
            return;
        QFilter bankNumberFilter = new QFilter("bankaccountnumber", QCP.equals, this.getModel().getValue("changerecacctbank", rowIndex));
        QFilter useOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", (Long) internalOrg.getPkValue());

        DynamicObject[] bankAccounts = BusinessDataServiceHelper.load("bd_accountbanks", "id, bank.bebank", new QFilter[]{useOrgFilter, bankNumberFilter});
        if (bankAccounts == null || bankAccounts.length == 0) {
            errorRows.add(String.valueOf(rowIndex + 1));
        } else {

            this.getModel().setValue("chgpayeeaccbank", bankAccounts[0].getPkValue(), rowIndex);
            String accountName = (String) this.getModel().getValue("chgaccountname", rowIndex);
            if (StringUtils.isEmpty(accountName)) {
                fillAccountName(rowIndex, null);
            }
            // bank.bebank is one of the properties selected in the load above, so it is already
            // present on the loaded account and is read without another query.
            DynamicObject beBank = (DynamicObject) bankAccounts[0].get("bank.bebank");
            this.getModel().setValue("afterrecerbank", beBank, rowIndex);
        }
    }

    /**
     * Copies the opening bank name into afterrecerbankname for rows that have a bank but whose
     * stored name string is exactly empty; a null name or an existing name is left as it is.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entrys");
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            for (int i = 0; i < dynamicObjects.size(); i++) {
                DynamicObject dynamicObject = dynamicObjects.get(i);
                DynamicObject bank = dynamicObject.getDynamicObject("afterrecerbank");
                String bankName = dynamicObject.getString("afterrecerbankname");
                //仅以前没保存过数据时需要赋值
                if (bank != null && "".equals(bankName)) {
                    this.getModel().setValue("afterrecerbankname", bank.getString("name"), i);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取源单id
        String dataJsonStr = (String) getView().getFormShowParameter().getCustomParam("payApplyData");
        if (StringUtils.isNotEmpty(dataJsonStr)) {
            // The parameter must carry sourceType, sourceId and a selectRow array; if sourceType
            // or sourceId is missing the new bill stays blank.
            JSONObject data = JSONObject.parseObject(dataJsonStr);
            String sourceType = data.getString("sourceType");
            Long sourceId = data.getLong("sourceId");
            if (sourceType == null || sourceId == null) {
                return;
            }
            // sourceType is passed as the entity name for the load, so it must name the form of
            // the source bill that sourceId belongs to.
            DynamicObject bizBill = BusinessDataServiceHelper.loadSingleFromCache(sourceId, sourceType);
            BillModel model = (BillModel) this.getModel();
            //默认创建状态
            model.setValue("billstatus", "A");
            //源单编号
            model.setValue("sourcebillno", bizBill.get("billno"));
            //单据类型
            model.setValue("chgtype", "recchg");
            //业务类型
            model.setValue("sourcetype", sourceType);
            //业务id
            model.setValue("sourcebillid", sourceId);
            //单据币别
            model.setValue("sourcecurrency", bizBill.get("payeecurrency"));
            //财务组织
            DynamicObject orgObj = bizBill.getDynamicObject("payorg");
            //申请人
            model.setValue("applyuser", Long.valueOf(RequestContext.get().getUserId()));
            //变更人
            model.setValue("alterationuser", Long.valueOf(RequestContext.get().getUserId()));
            // org stays null when the source bill has no payorg, which clears the org field
            // instead of leaving a default.
            Long org = null;
            if (!CasHelper.isEmpty(orgObj)) {
                org = (Long) orgObj.getPkValue();
            }
            model.setValue("org", org);
            //选中行数
            this.getModel().deleteEntryData("entrys");
            JSONArray selectRow = data.getJSONArray("selectRow");
            selectRow.forEach(item -> {
                // Elements that are not Integer are skipped without a row; e.g. selectRow [0, "1",
                // 2] builds two rows, from source rows 0 and 2.
                if (!(item instanceof Integer)) {
                    return;
                }
                // index is a position in the source collection cas_payapplyentry, not a row id.
                Integer index = Integer.valueOf(item.toString());
                // createNewEntryRow returns the new row's index; every setValue in this lambda
                // writes to that row.
                int entrys = this.getModel().createNewEntryRow("entrys");
                //赋值明细行
                DynamicObjectCollection cas_payapplyentry = bizBill.getDynamicObjectCollection("cas_payapplyentry");
                //结算方式
                DynamicObject e_settlementtype = cas_payapplyentry.get(index).getDynamicObject("e_settlementtype");
                model.setValue("settletype", e_settlementtype != null ? e_settlementtype.getPkValue() : null, entrys);
                //付款申请单收款金额
                model.setValue("payeeamount", cas_payapplyentry.get(index).getBigDecimal("e_payeeamount"), entrys);
                //付款申请单收款类型
                model.setValue("payeetype", cas_payapplyentry.get(index).getString("e_payeetype"), entrys);
                //付款申请单收款人
                model.setValue("recername", cas_payapplyentry.get(index).getString("e_payeename"), entrys);
                //收款银行帐户-优先取源单变更后的收款银行帐号，为空时取源单的收款银行帐号。
                String recacctbank = cas_payapplyentry.get(index).getString("e_payeeaccbanknum");
                if (StringUtils.isNotBlank(cas_payapplyentry.get(index).getString("e_chgpayeeaccbanknum"))) {
                    recacctbank = cas_payapplyentry.get(index).getString("e_chgpayeeaccbanknum");
                }
                model.setValue("recacctbank", recacctbank, entrys);
                //变更前收款方开户行-优先取源单变更后的收款银行，
                // 为空时取源单的收款银行
                DynamicObject payeebank = cas_payapplyentry.get(index).getDynamicObject("e_payeebank");
                String payeebankname = "";
                if (!EmptyUtil.isEmpty(payeebank)) {
                    payeebankname = cas_payapplyentry.get(index).getDynamicObject("e_payeebank").getString("name");
                }
                if (EmptyUtil.isNotBlank(cas_payapplyentry.get(index).getDynamicObject("e_chgpayeebank"))){
                    payeebankname = cas_payapplyentry.get(index).getDynamicObject("e_chgpayeebank").getString("name");
                }
                model.setValue("payeebankname", payeebankname, entrys);
                // recerid together with payeetype is what later code uses to reload the payee, so
                // both must be copied for the save check and the pickers to work.
                model.setValue("recerid", cas_payapplyentry.get(index).getLong("e_payeeid"), entrys);
                //业务id
                model.setValue("sourceentryid", cas_payapplyentry.get(index).getPkValue(), entrys);

            });
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is used, so each call handles one field on one
        // row.
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // The changed entry row is read before the handlers run. Several setValue calls below take
        // no row index and write to the model's current row.
        int rowIndex = changeData[0].getRowIndex();
        // This is a reference comparison: it returns early when both values are null or the same
        // instance; equal values held in different objects still go through the handlers.
        if (newValue == oldValue) {
            return;
        }
        //付款信息变更的修改逻辑 供应商  受益人  客户
        if (fieldKey.equals("chgpayeeaccbank") && newValue != null) {
            this.setValue("chgpayeeaccbankid", null, rowIndex);
            this.setValue("changerecacctbank", null, rowIndex);
            this.setValue("afterrecerbank", null, rowIndex);
            this.setValue("chguseraccbank", null, rowIndex);
            PaymentPayeeInfo paymentPayeeInfo = PaymentPayeeInfo.createByAccountBank((DynamicObject) newValue);
            this.setValue("changerecacctbank", paymentPayeeInfo.getAccountNumber(), rowIndex);
            this.setValue("chgpayeeaccbankid", ((DynamicObject) newValue).getPkValue(), rowIndex);
            this.setValue("afterrecerbank", paymentPayeeInfo.getBebankId(), rowIndex);
        }
        //员工
        if (fieldKey.equals("chguseraccbank") && newValue != null) {
            this.setValue("chgpayeeaccbank", null);
            this.setValue("chgpayeeaccbankid", null);
            this.setValue("changerecacctbank", null);
            this.setValue("afterrecerbank", null);
            DynamicObject erPayee = (DynamicObject) newValue;
            this.setValue("changerecacctbank", erPayee.getString("payeraccount"));
            this.setValue("chgpayeeaccbankid", erPayee.getPkValue());
            this.setValue("afterrecerbank", erPayee.getDynamicObject("payerbank"));
            fillAccountName(this.getModel().getEntryCurrentRowIndex("entrys"), null);
        }
        // A typed account number keeps a picked chgpayeeaccbank only when that account's number
        // equals the new text; e.g. a picked account numbered 6222 and a typed 6223 clears both
        // the account and its opening bank. The account name is then refilled. newValue is not
        // null here, so the last branch handles only the empty string, which also clears the
        // employee account and bank.
        if (fieldKey.equals("changerecacctbank") && newValue != null) {
            // 修改收款银行帐号时，若收款方银行账号（f7）已有数据且与新账号不一致，清除老数据
            DynamicObject payeeAccBank = (DynamicObject) getValue("chgpayeeaccbank", rowIndex);
            if (payeeAccBank != null && !Objects.equals(payeeAccBank.get("number"), newValue)) {
                this.setValue("chgpayeeaccbank", null, rowIndex);
                this.setValue("afterrecerbank", null, rowIndex);
            }
            fillAccountName(rowIndex, null);
            if (StringUtils.isEmpty((String) newValue)) {
                this.setValue("chguseraccbank", null, rowIndex);
                this.setValue("afterrecerbank", null, rowIndex);
            }
        }
    }


    /**
     * The key is lowercased before the compare. The picker depends on the focused row's payee
     * type: employees get the chguseraccbank picker, suppliers and customers go through
     * showAccountBankInfoF7, companies get the chgpayeeaccbank picker. Any other type opens
     * nothing.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey().toLowerCase();
        //是否是收款银行帐号按钮
        if (StringUtils.equals(key, "changerecacctbank")) {
            //收款人类型为员工
            if (isUser()) {
                BasedataEdit erPayee = this.getControl("chguseraccbank");
                erPayee.click();
            } else if (isSupplier() || isCustomer()) {
                showAccountBankInfoF7();
            } else if (isCompany()) {
                //收款人银行账号
                BasedataEdit payeeAcctBank = this.getControl("chgpayeeaccbank");

                payeeAcctBank.click();
            }
        }
    }

    /**
     * Works on the focused row. A payee with an internal organization uses the bd_accountbanks
     * picker, whose filter is set in ePayeeAccBank. Otherwise the payee's own bank info list is
     * shown, filtered to the source currency, and its result comes back under PAYEEACCOUNTBANK.
     */
    private void showAccountBankInfoF7() {
        //收款人id
        Long recerid = (Long) this.getModel().getValue("recerid");
        //收款人类型
        String payeetype = (String) this.getModel().getValue("payeetype");
        //收款人
        DynamicObject ePayee = null;
        if (recerid != null && recerid != 0 && StringUtils.isNotBlank(payeetype)) {
            ePayee = BusinessDataServiceHelper.loadSingle(recerid, payeetype);
        }
        DynamicObject internalOrg = null;
        SCAccountInfo defaultBankInfo = null;
        if (ePayee != null) {
            internalOrg = BaseDataHelper.getInternalOrg(getDynamicObject("org"), ePayee);
            defaultBankInfo = BaseDataHelper.getDefaultBankInfo(ePayee);
        }
        if (internalOrg != null) {
            //收款人银行账号
            BasedataEdit ePayeeAccBank = this.getControl("chgpayeeaccbank");
            ePayeeAccBank.click();
        } else {
            // If the payee could not be loaded, both internalOrg and defaultBankInfo stay null and
            // this branch ends the method, so the ePayee calls below are reached only with a
            // loaded payee.
            if (defaultBankInfo == null) {
                this.getView().showTipNotification((ResManager.loadKDString("请维护对应客商的银行信息。", "PayApplyEdit_1",
                        "fi-cas-formplugin", new Object[0])));
                return;
            }
            // 显示F7列表
            ListShowParameter lsp = null;
            // This method is called only for supplier or customer rows, so a non-supplier here is
            // a customer.
            if (isSupplier()) {
                lsp = DynamicListHelper.getSupplierBankInfoShowParameter(ePayee.getPkValue());
            } else {
                lsp = DynamicListHelper.getCustomerBankInfoShowParameter(ePayee.getPkValue());
            }
            CloseCallBack closeCallBack = new CloseCallBack(this, PAYEEACCOUNTBANK);
            lsp.setCloseCallBack(closeCallBack);
            // The currency filter is set as the list filter, with the source currency as the only
            // allowed value.
            lsp.getListFilterParameter().setFilter(getCurrencyFilter());
            getView().showForm(lsp);
        }
    }

    /**
     * 收款人银行账号过滤
     */
    private void ePayeeAccBank() {
        BasedataEdit payeeAcctBankF7 = this.getControl("chgpayeeaccbank");
        payeeAcctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 收款人银行账号
            ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            QFilter qFilter = new QFilter("acctstatus", QCP.in, new String[]{"normal", "freeze"});
            // 币别过滤 取源单币别
            DynamicObject currency = (DynamicObject) this.getModel().getValue("sourcecurrency");

            // The currency filter is added to qFilter only when a source currency is set.
            if (currency != null) {
                qFilter.and(new QFilter("currency.fbasedataid.id", QCP.in, currency.getPkValue()));
            }
            // 添加收款人相关信息过滤
            Long recerid = (Long) this.getModel().getValue("recerid");
            String payeetype = (String) this.getModel().getValue("payeetype");
            DynamicObject payee = null;
            if (recerid != null && recerid != 0 && StringUtils.isNotBlank(payeetype)) {
                payee = BusinessDataServiceHelper.loadSingle(recerid, payeetype);
                // For a company payee the payee record itself is the use-org; for other types its
                // internal organization is used, and when that is null no org restriction is
                // added.
                DynamicObject useOrg = isCompany() ? payee : BaseDataHelper.getInternalOrg(getDynamicObject("org"), payee);
                if (useOrg != null) {
                    // 根据使用组织字段过滤
                    QFilter useOrgFilter = AccountBankHelper.getAccountBankFilterByOrg((Long) useOrg.getPkValue());
                    qFilter.and(useOrgFilter);
                }
            }
            showPara.setCustomParam("isclearcorefilter", "true");
            showPara.getListFilterParameter().setFilter(qFilter);
            showPara.setCloseCallBack(new CloseCallBack(this, "chgpayeeaccbank"));
        });
    }

    /**
     * 收款人银行账号过滤
     */
    private void eUserAccBank() {
        BasedataEdit eUserAccBankF7 = this.getControl("chguseraccbank");
        eUserAccBankF7.addBeforeF7SelectListener((beforeF7SelectEvent -> {
            Long recerid = (Long) this.getModel().getValue("recerid");
            String payeetype = (String) this.getModel().getValue("payeetype");
            DynamicObject ePayee = null;
            if (recerid != null && recerid != 0 && StringUtils.isNotBlank(payeetype)) {
                ePayee = BusinessDataServiceHelper.loadSingle(recerid, payeetype);
            }
            if (ePayee != null) {
                QFilter qFilter = new QFilter("payer", QCP.equals, ePayee.getPkValue());
                // 收款人银行账号
                ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                DynamicObject currency = (DynamicObject) this.getModel().getValue("sourcecurrency");
                if (currency != null) {
                    // Accounts with no currency, currency id 0, or the source currency all match;
                    // e.g. with source currency id 1, accounts whose currency is null, 0 or 1 are
                    // listed.
                    qFilter.and((new QFilter("currency.id", QCP.is_null, null)).or(new QFilter("currency.id", QCP.equals, 0).or(new QFilter("currency.id", QCP.equals, currency.getPkValue()))));
                }
                showPara.getListFilterParameter().setFilter(qFilter);
                List<QFilter> qFilters = showPara.getListFilterParameter().getQFilters();
                qFilters.removeIf(q -> q.toString().contains("t_er_Payee_U"));
                showPara.setCloseCallBack(new CloseCallBack(this, "chguseraccbank"));
            }
        }));
    }


    /**
     * Each branch reads only the first selected row. The partner bank list returns entry primary
     * keys, the other two pickers return primary keys.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (PAYEEACCOUNTBANK.equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                // The partner bank list shows bank entry rows, so the entry key, not the header
                // key, identifies the chosen account; payeetype tells loadBankInfo whether it
                // belongs to a supplier or a customer.
                Object entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                String asstActType = this.getString("payeetype");
                SCAccountInfo scAccountInfo = BaseDataHelper.loadBankInfo(asstActType, (Long) entryKey);
                bindAccountBankInfo(scAccountInfo);
                fillAccountName(this.getModel().getEntryCurrentRowIndex("entrys"), returnData);
            }
        } else if ("chgpayeeaccbank".equals(actionId)) {
            //为第一次新增或修改赋值
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                fillAccountName(this.getModel().getEntryCurrentRowIndex("entrys"), returnData);
            }
        } else if ("chguseraccbank".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                fillAccountName(this.getModel().getEntryCurrentRowIndex("entrys"), returnData);
                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                // Writing the picked key into chguseraccbank runs after fillAccountName has
                // already filled the name from the same selection.
                Object entryKey = rowInfo.getPrimaryKeyValues()[0];
                this.setValue("chguseraccbank", entryKey);
            }
        }
    }

    /**
     * Sets chgaccountname for one row by payee type. A supplier or customer with no internal
     * organization takes the name from the selected partner bank entry, or from recer when nothing
     * was selected. Partner payees with an internal organization, and company payees, use the
     * bd_accountbanks account. Employee payees read payeraccountname from er_payeer.
     */
    private void fillAccountName(int rowIndex, Object returnData) {
        //收款人id
        Long recerid = (Long) this.getModel().getValue("recerid", rowIndex);
        //收款人类型
        String payeetype = (String) this.getModel().getValue("payeetype", rowIndex);
        DynamicObject baseData = null;
        if (recerid != null && recerid != 0 && StringUtils.isNotBlank(payeetype)) {
            baseData = BusinessDataServiceHelper.loadSingle(recerid, payeetype);
        }
        if (isSupplier(rowIndex) || isCustomer(rowIndex)) {
            //收款人无内部组织时取客商银行信息，否则取内部组织的银行账户
            DynamicObject internalOrg = BaseDataHelper.getInternalOrg(getDynamicObject("org"), baseData);
            if (internalOrg == null) {
                if (returnData != null) {
                    ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                    Object entryKey = rowInfo.getEntryPrimaryKeyValues()[0];
                    // When the payee could not be loaded, the selected bank entry is ignored and
                    // the name is not changed.
                    if (baseData != null) {
                        SCAccountInfo bankInfo = BaseDataHelper.loadBankInfo(baseData.getDataEntityType().getName(), (Long) entryKey);
                        this.setValue("chgaccountname", bankInfo.getAccountName(), rowIndex);
                       }
                } else {
                    // Without a selection the payee name in recer stands in as the account name.
                    this.setValue("chgaccountname", this.getValue("recer", rowIndex), rowIndex);
                }
            } else {
                fillAccountNameByReturnData(rowIndex, returnData);
            }
        } else if (isCompany(rowIndex)) {
            fillAccountNameByReturnData(rowIndex, returnData);
        } else if (isUser()) {
            // A fresh employee selection also writes the account number and bank from the loaded
            // er_payeer record, not only the name.
            if (returnData != null) {
                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
                Object entryKey = rowInfo.getPrimaryKeyValues()[0];
                DynamicObject payeer = BusinessDataServiceHelper.loadSingle(entryKey, "er_payeer");
                this.setValue("chgaccountname", payeer.get("payeraccountname"), rowIndex);
                this.setValue("changerecacctbank", payeer.get("payeraccount"), rowIndex);
                this.setValue("afterrecerbank", payeer.get("payerbank"), rowIndex);
            } else {
                // Without return data the employee account already on the row is used, and only
                // the name is filled.
                DynamicObject userAccBank = (DynamicObject) getValue("chguseraccbank", rowIndex);
                if (userAccBank != null) {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(userAccBank.getPkValue(), "er_payeer");
                    this.setValue("chgaccountname", dynamicObject.get("payeraccountname"), rowIndex);
                } else {
                    //未选择员工账号时取收款人名称
                    this.setValue("chgaccountname", this.getValue("recer"), rowIndex);
                }
            }
        }
    }

    /**
     * With a selection, the primary key of its first row fills the name and becomes the row's
     * chgpayeeaccbank. Without one, the account already on the row is used; if there is none, the
     * name is left unchanged.
     */
    private void fillAccountNameByReturnData(int rowIndex, Object returnData) {
        if (returnData != null) {
            ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
            Object entryKey = rowInfo.getPrimaryKeyValues()[0];
            fillAccountNameByBankAccount(entryKey, rowIndex);
            this.setValue("chgpayeeaccbank", entryKey, rowIndex);
        } else {
            DynamicObject payeeAccBank = (DynamicObject) getValue("chgpayeeaccbank", rowIndex);
            if (payeeAccBank != null) {
                fillAccountNameByBankAccount(payeeAccBank.getPkValue(), rowIndex);
            }
        }
    }

    /**
     * entryKey must be a bd_accountbanks id; the name is the account name or the opening org's
     * name, and null when the account has no opening org.
     */
    private void fillAccountNameByBankAccount(Object entryKey, int rowIndex) {
        //根据银行账号id查询银行账号对象
        DynamicObject accountBank = BusinessDataServiceHelper.loadSingle(entryKey, "bd_accountbanks");
        if (accountBank.getBoolean("issetbankinterface")) {
            //已对接银企接口时取账户名称，否则取开户组织名称
            this.setValue("chgaccountname", accountBank.get("acctname"), rowIndex);
        } else {
            this.setValue("chgaccountname", accountBank.get("openorg") == null ? null : accountBank.getDynamicObject("openorg").get("name"), rowIndex);
        }
    }

    /**
     * 回填银行账号信息
     *
     * @param scAccountInfo 银行账号信息
     */
    private void bindAccountBankInfo(SCAccountInfo scAccountInfo) {
        if (scAccountInfo == null) {
            this.setValue("chgpayeeaccbank", null);
            this.setValue("chgpayeeaccbankid", null);
            this.setValue("changerecacctbank", null);
            this.setValue("afterrecerbank", null);
            return;
        }
        this.setValue("changerecacctbank", scAccountInfo.getAccount());
        this.setValue("afterrecerbank", scAccountInfo.getBeBank());
    }


    private boolean isUser() {
        return isAimType(AsstActTypeEnum.EMPLOYEE);
    }

    private boolean isSupplier() {
        return isAimType(AsstActTypeEnum.SUPPLIER);
    }

    private boolean isSupplier(int rowIndex) {
        return isAimType(AsstActTypeEnum.SUPPLIER, rowIndex);
    }

    private boolean isCustomer() {
        return isAimType(AsstActTypeEnum.CUSTOMER);
    }

    private boolean isCustomer(int rowIndex) {
        return isAimType(AsstActTypeEnum.CUSTOMER, rowIndex);
    }

    private boolean isCompany() {
        return isAimType(AsstActTypeEnum.COMPANY);
    }

    private boolean isCompany(int rowIndex) {
        return isAimType(AsstActTypeEnum.COMPANY, rowIndex);
    }

    /**
     * Checks the payee type of the focused entry row; a null payeetype gives false, so a row with
     * no type matches no branch.
     */
    private boolean isAimType(AsstActTypeEnum asstActType) {
        Object payeeType = this.getValue("payeetype");
        return asstActType.getValue().equals(payeeType);
    }

    /**
     * Checks the given row's own payee type, so save checks and account-name filling judge each
     * row by itself rather than by the focused row.
     */
    private boolean isAimType(AsstActTypeEnum asstActType, int rowIndex) {
        Object payeeType = this.getValue("payeetype", rowIndex);
        return asstActType.getValue().equals(payeeType);
    }



    /**
     * Builds the filter used by the supplier or customer bank info list, matching bank entries
     * whose currency is the source bill's currency.
     */
    private QFilter getCurrencyFilter() {
        DynamicObject currency = (DynamicObject) this.getModel().getValue("sourcecurrency");
        return new QFilter("entry_bank.currency.id", QCP.in, currency.getPkValue());
    }


}
