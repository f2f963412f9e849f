/*
 * Drives a dialog that picks one field of the transfer-apply entry grid and a value to write into
 * the rows in scope. The scope is either the rows whose indexes arrive in the "selected" custom
 * parameter or, otherwise, all rows. The parent form's model supplies the entry rows, currencies
 * and transfer type. This dialog's own model holds the chosen field key ("batchfield"), the scope
 * ("whichchoose") and one input per fillable field. Listener registration wires F7 filters for pay
 * orgs, payees, settlement types and bank accounts. Changing the field or scope re-checks the rows
 * for the payer-account, payee-account and payment-channel choices and falls back to pay org on
 * failure, and a successful OK returns the value to the parent as a map.
 */
package kd.fi.cas.formplugin.transferapply;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.enums.TransferBatchEnum;
import kd.fi.cas.enums.TransferTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.ViewInputHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

public class BatchFillInputEdit extends AbstractFormPlugin {
    /**
     * Row indexes into the parent entry grid, read from the "selected" custom parameter with
     * getInteger. It is refreshed in registerListener, propertyChanged and before the
     * payment-channel check. It stays null when there are no custom parameters or no "selected"
     * entry.
     */
    private JSONArray jsonArray = null;
    /**
     * The parent form's model, not this dialog's. Helpers read entry rows and currencies through
     * this field, and read dialog inputs through getModel(). It is reassigned from the parent view
     * on every property change.
     */
    private IDataModel model = null;





    /**
     * Before binding, clears every fill input and shows only the pay-org input, so the dialog
     * opens on the pay-org option.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setBatchFieldVisible(TransferBatchEnum.PAYORG.getValue());
    }

    /**
     * Attaches a before-F7-select listener to the base-data field prop. The listener replaces the
     * list filter with whatever builder returns for that event, so the filter is built again each
     * time the selector opens.
     */
    public static void addF7Filter(IFormView view, String prop, ViewInputHelper.F7FilterBuilder builder) {
        BasedataEdit f7 = view.getControl(prop);
        f7.addBeforeF7SelectListener(e -> {
            ListShowParameter sp = (ListShowParameter) e.getFormShowParameter();
            QFilter qFilter = builder.build(e);
            sp.getListFilterParameter().setFilter(qFilter);
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap");
        // The transfer type, currencies and entry rows all live in the parent form's model, so it
        // is fetched here.
        IFormView view = this.getView().getParentView();
        model = view.getModel();

        // A same-transfer form gets the option list without the payee choice. Any other transfer
        // type, including an empty one, gets the full list because equals on a null value is
        // false.
        String isSame = (String) model.getValue("transfertype");
        if (TransferTypeEnum.SAME_TRANSFER.getValue().equals(isSame)) {
            this.setBatchFieldVisible(true);
        } else {
            this.setBatchFieldVisible(false);
        }
        // Captured now so the account filters registered below can resolve the first selected row.
        Map<String, Object> selected = this.getView().getFormShowParameter().getCustomParams();
        if (selected != null) {
            jsonArray = (JSONArray) selected.get("selected");
        }
        // The pay-org selector is limited to orgs the user is authorized for that also meet the
        // cash-management initialization rule.
        payOrg();
        // These filter objects are built once and returned unchanged every time the payee or
        // settlement-type selector opens.
        QFilter payEeQFilter = new QFilter("fisbankroll", "=", "1");
        BatchFillInputEdit.addF7Filter(this.getView(), "e_payee", evt -> payEeQFilter);
        // Settlement types whose settlementtype equals SettleMentTypeEnum.MONEY or VIRTUAL are
        // kept out of the selector.
        QFilter settlementTypeQf = new QFilter("settlementtype", "not in", Arrays.asList(SettleMentTypeEnum.MONEY.getValue(), SettleMentTypeEnum.VIRTUAL.getValue()));
        BatchFillInputEdit.addF7Filter(this.getView(), "e_settlementtype", evt -> settlementTypeQf);
        // Both account selectors receive the parent model, so their filters read the parent's
        // currencies and entry rows when the selector opens.
        ePayeeAccBank(model);
        this.setPayerAccBankListener(model);
    }

    /**
     * Filters the payer account selector each time it opens. It keeps normal accounts in the
     * parent's pay currency that pass the visible-virtual-account filter and, when the first row
     * in scope has a pay org, that the org may use. Without a pay currency it only shows a tip and
     * sets no list filter.
     */
    private void setPayerAccBankListener(IDataModel model) {
        BasedataEdit payerAccBankBillEdit = this.getControl("e_payeraccbank");
        payerAccBankBillEdit.addBeforeF7SelectListener(evt -> {
            DynamicObject payCurrency = (DynamicObject) model.getValue("paycurrency");
            ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter qFilter = new QFilter("acctstatus", "=", "normal");
            if (payCurrency != null) {
                qFilter.and(new QFilter("currency.fbasedataid.id", "in", payCurrency.getPkValue()));
                qFilter.and(VisibleVirtualAcctHelper.virtualAcctQfNew());
                DynamicObjectCollection dynamicObjects = model.getEntryEntity("cas_transferapply_entry");
                // Only the pay org of the first entry row in scope narrows the accounts. checkPayAcc
                // requires the rows in scope to share one pay org before this field can be chosen.
                DynamicObject firstRow = firstRowInScope(dynamicObjects);
                DynamicObject payOrg = firstRow == null ? null : firstRow.getDynamicObject("e_payorg");
                if (payOrg != null) {
                    QFilter useOrgFilter = AccountBankHelper.getAccountBankFilterByOrg((Long) payOrg.getPkValue());
                    qFilter.and(useOrgFilter);
                }
                parameter.getListFilterParameter().setFilter(qFilter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写付款币别。", "BatchFillInputEdit_3", "fi-cas-formplugin"));
                return;
            }
        });
    }


    /**
     * Filters the payee account selector much like the payer one, but uses the parent's payee
     * currency and the first row's payee. The currency is read once, here, and captured by the
     * listener. If it is empty at registration, a tip is shown and no filter is attached for this
     * dialog.
     */
    private void ePayeeAccBank(IDataModel model) {
        BasedataEdit payeeAcctBankF7 = this.getControl("e_payeeaccbank");
        DynamicObject currency = (DynamicObject) model.getValue("payeecurrency");
        if (currency == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写收款币别。", "BatchFillInputEdit_1", "fi-cas-formplugin"));
            return;
        }
        payeeAcctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {

            ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // An "in" condition over a one-element array matches the same accounts as equality
            // with "normal".
            QFilter qFilter = new QFilter("acctstatus", "in", new String[]{"normal"});
            qFilter.and(VisibleVirtualAcctHelper.virtualAcctQfNew());
            qFilter.and(new QFilter("currency.fbasedataid.id", "in", currency.getPkValue()));
            DynamicObjectCollection dynamicObjects = model.getEntryEntity("cas_transferapply_entry");
            // The payee of the first entry row in scope narrows the accounts. checkPayeeAcc requires
            // the rows in scope to share one payee.
            DynamicObject firstRow = firstRowInScope(dynamicObjects);
            DynamicObject payee = firstRow == null ? null : firstRow.getDynamicObject("e_payee");
            if (payee != null) {
                // The payee's primary key is passed to the org-based account filter as the org id.
                QFilter useOrgFilter = AccountBankHelper.getAccountBankFilterByOrg((Long) payee.getPkValue());
                qFilter.and(useOrgFilter);
            }
            showPara.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * Picks the row whose pay org or payee narrows an account selector. Example: with scope
     * "selectedrows" and selected [3, 5] it returns row 3; with any other scope, or no selected
     * indexes, it returns row 0. It returns null for a null or empty collection. The scope comes
     * from this dialog's model, while the rows come from the parent.
     */
    private DynamicObject firstRowInScope(DynamicObjectCollection rows) {
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        int index = 0;
        if ("selectedrows".equals(this.getModel().getValue("whichchoose")) && jsonArray != null && !jsonArray.isEmpty()) {
            index = jsonArray.getInteger(0);
        }
        return (DynamicObject) rows.get(index);
    }

    /**
     * Filters the pay-org selector each time it opens. It shows orgs that are both bank orgs the
     * current user is authorized for on cas_transferapply and orgs with a cas_cashmgtinit record
     * meeting the rule below. If no org is in both, the filter is id in an empty list.
     */
    private void payOrg() {
        BasedataEdit payOrgF7 = this.getControl("e_payorg");
        payOrgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

            // Uses the app of the show parameter when one is set, otherwise the "cas" app, and
            // passes that app's metadata id to the permission lookup.
            String appId = this.getView().getFormShowParameter().getAppId();
            if (EmptyUtil.isNotEmpty(appId)) {
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
            List<Long> authOrgList = OrgHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getCurrUserId()), appId, "cas_transferapply", "47156aff000000ac");
            QFilter filter;
            // When ExtendConfigHelper.isInitOnlySet() is true, an init record with a standard
            // currency is enough; otherwise the record must be marked as finished.
            if (ExtendConfigHelper.isInitOnlySet()) {
                filter = new QFilter("standardcurrency", "is not null", null);
            } else
                filter = new QFilter("isfinishinit", "=", "1");
            DynamicObject[] finishInitArrays = BusinessDataServiceHelper.load("cas_cashmgtinit", "id, org", filter.toArray());
            // Init records without an org are skipped, so getLong is never called on a null org.
            List<Long> finishInitOrgIds = Arrays.stream(finishInitArrays).filter(f -> f.getDynamicObject("org") != null).map(f -> f.getDynamicObject("org").getLong("id")).collect(Collectors.toList());
            // Keeps the order of the init records and drops any org missing from the authorized
            // list.
            List<Long> list = finishInitOrgIds.stream().filter(authOrgList::contains).collect(Collectors.toList());
            showPara.getListFilterParameter().setFilter(new QFilter("id", "in", list));
        });
    }

    /**
     * Reacts to only two dialog fields: a new fill field or a new scope re-runs the readiness
     * check for the chosen field. The parent model and selected indexes are refreshed first, since
     * the checks read them through the fields.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IFormView view = this.getView().getParentView();
        model = view.getModel();
        Map<String, Object> selected = this.getView().getFormShowParameter().getCustomParams();
        if (selected != null) {
            jsonArray = (JSONArray) selected.get("selected");
        }
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is examined.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        if ("batchfield".equals(fieldKey)) {
            // This compares references, so it returns early only for the same object, such as null
            // to null. Equal strings held in separate objects still go on.
            if (newValue == oldValue) {
                return;
            }
            // Switching fields clears all nine fill inputs and shows only the new one, so a value
            // typed for the previous field is discarded.
            this.setBatchFieldVisible((String) newValue);
            String fillType = (String) this.getModel().getValue("batchfield");
            // Only payer account, payee account and payment channel require the rows in scope to
            // be prepared; the other fields pass with no check.
            switch (fillType) {
                case "e_payeraccbank":
                    checkPayAcc();
                    break;
                case "e_payeeaccbank":
                    checkPayeeAcc();
                    break;
                case "e_paymentchannel":
                    checkPayCh();
                    break;
                default:
                    return;
            }

        } else if ("whichchoose".equals(fieldKey)) {
            if (newValue == oldValue) {
                return;
            }
            String fillType = (String) this.getModel().getValue("batchfield");
            switch (fillType) {
                case "e_payeraccbank":
                    checkPayAcc();
                    break;
                case "e_payeeaccbank":
                    checkPayeeAcc();
                    break;
                case "e_paymentchannel":
                    checkPayCh();
                    break;
                default:
                    return;
            }
        }

    }

    /**
     * Payment channel can be filled only when every row in scope already has a payer account,
     * since checkPayWay later reads each row's account flags. On the first row without one, it
     * shows an error and resets the dialog to the pay-org option. With no entry rows it checks
     * nothing.
     */
    private void checkPayCh() {
        String chooseType = (String) this.getModel().getValue("whichchoose");
        DynamicObjectCollection dynamicObjects = model.getEntryEntity("cas_transferapply_entry");
        if (dynamicObjects == null || dynamicObjects.size() <= 0) {
            return;
        }
        // With scope "selectedrows" only the indexed rows are checked; any other scope value
        // checks every row.
        if ("selectedrows".equals(chooseType)) {
            for (int i = 0; i < jsonArray.size(); i++) {
                DynamicObject acc = ((DynamicObject) dynamicObjects.get(jsonArray.getInteger(i))).getDynamicObject("e_payeraccbank");
                if (acc == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无法批量录入，所选分录的付款账号必须全部录入才可填充支付渠道。", "BatchFillInputEdit_11", "fi-cas-formplugin"));
                    innit();
                    return;
                }
            }
        } else {
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObject acc = dynamicObject.getDynamicObject("e_payeraccbank");
                if (acc == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("无法批量录入，所选分录的付款账号必须全部录入才可填充支付渠道。", "BatchFillInputEdit_11", "fi-cas-formplugin"));
                    innit();
                    return;
                }
            }
        }
    }

    /**
     * The payee account can be filled only when each row in scope has a payee and they all share
     * one payee, since the account selector narrows by the first row's payee. Example: payees with
     * ids 7, 7, 9 fail at the third row with the same-payee error, while a missing payee fails
     * with the fill-payee error. Either failure resets the dialog to the pay-org option.
     */
    private void checkPayeeAcc() {
        String chooseType = (String) this.getModel().getValue("whichchoose");
        DynamicObjectCollection dynamicObjects = model.getEntryEntity("cas_transferapply_entry");
        if (dynamicObjects == null || dynamicObjects.size() <= 0) {
            return;
        }
        // Holds the payee of the previous row checked. Each row is compared with it, so every row
        // is in effect compared with the first.
        DynamicObject oOrg = null;
        if ("selectedrows".equals(chooseType)) {
            for (int i = 0; i < jsonArray.size(); i++) {
                DynamicObject org = ((DynamicObject) dynamicObjects.get(jsonArray.getInteger(i))).getDynamicObject("e_payee");
                if (org == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先填写收款人", "BatchFillInputEdit_7", "fi-cas-formplugin"));
                    innit();

                    return;
                } else if (oOrg != null) {
                    // getLong returns primitive longs, so != compares id values rather than
                    // references.
                    if (org.getLong("id") != oOrg.getLong("id")) {
                        this.getView().showErrorNotification(ResManager.loadKDString("所选分流录的收款人必须相同才能批量录入", "BatchFillInputEdit_8", "fi-cas-formplugin"));
                        innit();
                        return;
                    }
                }
                oOrg = org;
            }
        } else {
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObject org = dynamicObject.getDynamicObject("e_payee");
                if (org == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先填写收款人", "BatchFillInputEdit_7", "fi-cas-formplugin"));
                    innit();
                    return;
                } else {
                    if (oOrg != null) {
                        if (org.getLong("id") != oOrg.getLong("id")) {
                            this.getView().showErrorNotification(ResManager.loadKDString("所选分流录的收款人必须相同才能批量录入", "BatchFillInputEdit_8", "fi-cas-formplugin"));
                            innit();
                            return;
                        }
                    }
                    oOrg = org;
                }
            }
        }
    }

    /**
     * The payer account can be filled only when the parent has a pay currency and every row in
     * scope has a pay org and a settlement type. All those rows must also share one pay org and
     * one settlement type, since the account selector relies on the first row's pay org. Each
     * failure shows an error and resets to the pay-org option. An empty entry grid passes once the
     * currency is present.
     */
    private void checkPayAcc() {
        String chooseType = (String) this.getModel().getValue("whichchoose");
        DynamicObject currency = (DynamicObject) model.getValue("paycurrency");
        if (currency == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先填写币别，以及所选分录的付款组织、结算方式", "BatchFillInputEdit_5", "fi-cas-formplugin"));
            innit();
            return;
        }
        DynamicObjectCollection dynamicObjects = model.getEntryEntity("cas_transferapply_entry");
        if (dynamicObjects == null || dynamicObjects.size() <= 0) {
            return;
        }
        // The previous row's pay org and settlement type, each compared by id with the current
        // row's values.
        DynamicObject oOrg = null;
        DynamicObject oType = null;
        if ("selectedrows".equals(chooseType)) {
            for (int i = 0; i < jsonArray.size(); i++) {
                DynamicObject org = ((DynamicObject) dynamicObjects.get(jsonArray.getInteger(i))).getDynamicObject("e_payorg");
                DynamicObject type = ((DynamicObject) dynamicObjects.get(jsonArray.getInteger(i))).getDynamicObject("e_settlementtype");
                if (org == null || type == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先填写币别，以及所选分录的付款组织、结算方式", "BatchFillInputEdit_5", "fi-cas-formplugin"));
                    innit();
                    return;
                } else {
                    if (oOrg != null) {
                        if (org.getLong("id") != oOrg.getLong("id")) {
                            this.getView().showErrorNotification(ResManager.loadKDString("所选分录的付款组织、结算方式必须相同才能批量录入", "BatchFillInputEdit_6", "fi-cas-formplugin"));
                            innit();
                            return;
                        }
                    }
                    oOrg = org;
                    if (oType != null) {
                        if (type.getLong("id") != oType.getLong("id")) {
                            this.getView().showErrorNotification(ResManager.loadKDString("所选分录的付款组织、结算方式必须相同才能批量录入", "BatchFillInputEdit_6", "fi-cas-formplugin"));
                            innit();
                            return;
                        }
                    }
                    oType = type;
                }
            }
        } else {
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObject org = dynamicObject.getDynamicObject("e_payorg");
                DynamicObject type = dynamicObject.getDynamicObject("e_settlementtype");
                if (org == null || type == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先填写币别，以及所选分录的付款组织、结算方式", "BatchFillInputEdit_5", "fi-cas-formplugin"));
                    innit();
                    return;
                } else {
                    if (oOrg != null) {
                        if (org.getLong("id") != oOrg.getLong("id")) {
                            this.getView().showErrorNotification(ResManager.loadKDString("所选分录的付款组织、结算方式必须相同才能批量录入", "BatchFillInputEdit_6", "fi-cas-formplugin"));
                            innit();
                            return;
                        }
                    }
                    oOrg = org;
                    if (oType != null) {
                        if (type.getLong("id") != oType.getLong("id")) {
                            this.getView().showErrorNotification(ResManager.loadKDString("所选分录的付款组织、结算方式必须相同才能批量录入", "BatchFillInputEdit_6", "fi-cas-formplugin"));
                            innit();
                            return;
                        }
                    }
                    oType = type;
                }
            }

        }

    }

    /**
     * Falls back to the pay-org option after a failed check. It clears the inputs and shows only
     * pay org, then sets the choice to match, so the visible input and the combo agree.
     */
    private void innit() {
        this.setBatchFieldVisible("e_payorg");
        this.getModel().setValue("batchfield", "e_payorg");
    }

    /**
     * Switches which single input is shown. It clears the nine fill inputs in this dialog's model,
     * hides them all, then shows fillType. The show call comes last, so a fillType that is one of
     * the nine ends up visible even though it was just hidden.
     */
    private void setBatchFieldVisible(String fillType) {
        this.getModel().setValue(TransferBatchEnum.SETTLEMENTTYPE.getValue(), null);
        this.getModel().setValue(TransferBatchEnum.PAYERACCBANK.getValue(), null);
        this.getModel().setValue(TransferBatchEnum.PAYMENTCHANNEL.getValue(), null);
        this.getModel().setValue(TransferBatchEnum.PAYEE.getValue(), null);
        this.getModel().setValue(TransferBatchEnum.PAYEEACCBANK.getValue(), null);
        this.getModel().setValue(TransferBatchEnum.USAGE.getValue(), null);
        this.getModel().setValue(TransferBatchEnum.REMARK.getValue(), null);
        this.getModel().setValue(TransferBatchEnum.EXPECTDATE.getValue(), null);
        this.getModel().setValue(TransferBatchEnum.PAYORG.getValue(), null);
        this.getView().setVisible(false, new String[]{TransferBatchEnum.PAYORG.getValue(),TransferBatchEnum.SETTLEMENTTYPE.getValue(), TransferBatchEnum.PAYERACCBANK.getValue(), TransferBatchEnum.PAYMENTCHANNEL.getValue(), TransferBatchEnum.PAYEE.getValue(), TransferBatchEnum.PAYEEACCBANK.getValue(), TransferBatchEnum.USAGE.getValue(), TransferBatchEnum.REMARK.getValue(), TransferBatchEnum.EXPECTDATE.getValue()});
        this.getView().setVisible(true, new String[]{fillType});
    }



    /**
     * Handles the btnok operation once it has succeeded. It reads the input named by the chosen
     * field key, since the batchfield values double as the dialog's input keys, then validates the
     * value and hands it to the parent. Any failed check shows an error and leaves the dialog
     * open.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        if ("btnok".equals(operateKey) && opResult.isSuccess()) {
            // This local shadows the model field, so here it refers to the dialog's own model.
            IDataModel model = this.getModel();
            Map<String, Object> returnData = new HashMap<String, Object>(8);
            String returnBatchFieId = (String) model.getValue("batchfield");
            String whichChoose = (String) model.getValue("whichchoose");
            Object returnBatchContent = model.getValue(returnBatchFieId);
            // An empty input for the chosen field blocks returning, whichever field was chosen.
            if (returnBatchContent == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请录入或选择内容。", "BatchFillInputEdit_0", "tmc-fca-common"));
                return;
            }
            if ("e_expectdate".equals(returnBatchFieId)) {
                Date expectDate = (Date) returnBatchContent;
                // The date is compared with today with the time cut off, so today itself passes.
                // Example: an input of yesterday compares below today's midnight, the result is
                // negative, and it is rejected.
                if (expectDate.compareTo(DateUtils.truncateDate(new Date())) < 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("期望付款日期不能小于当前系统日期，请重新填写", "BatchFillInputEdit_4", "fi-cas-formplugin"));
                    return;
                }
            } else if ("e_paymentchannel".equals(returnBatchFieId)) {
                // These lines reassign only the local model, not the field; checkPayWay reads
                // parent rows through the field set during registration and property changes. The
                // selected indexes, however, are refreshed into the field.
                IFormView view = this.getView().getParentView();
                model = view.getModel();
                Map<String, Object> selected = this.getView().getFormShowParameter().getCustomParams();
                if (selected != null) {
                    jsonArray = (JSONArray) selected.get("selected");
                }
                String msg = checkPayWay(returnBatchContent);
                if (msg != null) {
                    this.getView().showErrorNotification(msg);
                    return;
                }
            }

            // The value goes back as read from the input, for example a Date for the expected date
            // or the combo string for the payment channel, together with the field key and scope.
            returnData.put("key", "btnok");
            returnData.put("batchfield", returnBatchFieId);
            returnData.put("fillContent", returnBatchContent);
            returnData.put("whichchoose", whichChoose);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * Returns an error message when a row in scope cannot use the chosen payment channel, and null
     * otherwise. Online banking needs every payer account flagged isopenbank, and
     * PaymentChannelEnum.BEI needs issetbankinterface; any other channel passes unchecked. Each
     * row in scope must have a payer account, the condition checkPayCh enforces when the field is
     * chosen.
     */
    private String checkPayWay(Object returnBatchContent) {
        List<DynamicObject> list = null;
        String chooseType = (String) this.getModel().getValue("whichchoose");
        DynamicObjectCollection dynamicObjects = model.getEntryEntity("cas_transferapply_entry");
        String payWay = (String) returnBatchContent;
        if ("selectedrows".equals(chooseType)) {
            list = new ArrayList<>(jsonArray.size());
            for (int i = 0; i < jsonArray.size(); i++) {
                DynamicObject payAcc = ((DynamicObject) dynamicObjects.get(jsonArray.getInteger(i))).getDynamicObject("e_payeraccbank");
                list.add(payAcc);
            }
        } else {
            list = new ArrayList<>(dynamicObjects.size());
            for (int i = 0; i < dynamicObjects.size(); i++) {
                DynamicObject payAcc = ((DynamicObject) dynamicObjects.get(i)).getDynamicObject("e_payeraccbank");
                list.add(payAcc);
            }
        }
        // The first account lacking the flag decides the result; later rows are not examined.
        if (PaymentChannelEnum.ONLINEBANK.getValue().equals(payWay)) {
            for (DynamicObject dynamicObject : list) {
                if (!dynamicObject.getBoolean("isopenbank")) {
                    return ResManager.loadKDString("无法批量录入，所选分录的付款账号必须都开通网银，才能选择支付渠道为网上银行。", "BatchFillInputEdit_9", "fi-cas-formplugin");

                }
            }
        } else if (PaymentChannelEnum.BEI.getValue().equals(payWay)) {
            for (DynamicObject dynamicObject : list) {
                if (!dynamicObject.getBoolean("issetbankinterface")) {
                    return ResManager.loadKDString("无法批量录入，所选分录的付款账号必须都开通银企互联，才能选择支付渠道为银企互联。", "BatchFillInputEdit_10", "fi-cas-formplugin");
                }
            }
        }
        return null;
    }

    /**
     * Rebuilds the batchfield option list and changes no values or visibility, unlike the String
     * overload; flag is true for same-transfer forms. Options are added in this order: pay org,
     * settlement type, payer account, payment channel, expected date, payee account, remark,
     * usage, then payee when allowed.
     */
    private void setBatchFieldVisible(boolean flag) {
        List<ComboItem> comboItems = new ArrayList<>();
        ComboEdit batchfield = this.getControl("batchfield");
        ComboItem comboItem0 = new ComboItem();
        comboItem0.setCaption(new LocaleString(TransferBatchEnum.PAYORG.getName()));
        comboItem0.setValue(TransferBatchEnum.PAYORG.getValue());
        comboItems.add(comboItem0);
        ComboItem comboItem1 = new ComboItem();
        comboItem1.setCaption(new LocaleString(TransferBatchEnum.SETTLEMENTTYPE.getName()));
        comboItem1.setValue(TransferBatchEnum.SETTLEMENTTYPE.getValue());
        comboItems.add(comboItem1);
        ComboItem comboItem2 = new ComboItem();
        comboItem2.setCaption(new LocaleString(TransferBatchEnum.PAYERACCBANK.getName()));
        comboItem2.setValue(TransferBatchEnum.PAYERACCBANK.getValue());
        comboItems.add(comboItem2);
        ComboItem comboItem3 = new ComboItem();
        comboItem3.setCaption(new LocaleString(TransferBatchEnum.PAYMENTCHANNEL.getName()));
        comboItem3.setValue(TransferBatchEnum.PAYMENTCHANNEL.getValue());
        comboItems.add(comboItem3);
        ComboItem comboItem4 = new ComboItem();
        comboItem4.setCaption(new LocaleString(TransferBatchEnum.EXPECTDATE.getName()));
        comboItem4.setValue(TransferBatchEnum.EXPECTDATE.getValue());
        comboItems.add(comboItem4);
        ComboItem comboItem5 = new ComboItem();
        comboItem5.setCaption(new LocaleString(TransferBatchEnum.PAYEEACCBANK.getName()));
        comboItem5.setValue(TransferBatchEnum.PAYEEACCBANK.getValue());
        comboItems.add(comboItem5);
        ComboItem comboItem6 = new ComboItem();
        comboItem6.setCaption(new LocaleString(TransferBatchEnum.REMARK.getName()));
        comboItem6.setValue(TransferBatchEnum.REMARK.getValue());
        comboItems.add(comboItem6);
        ComboItem comboItem7 = new ComboItem();
        comboItem7.setCaption(new LocaleString(TransferBatchEnum.USAGE.getName()));
        comboItem7.setValue(TransferBatchEnum.USAGE.getValue());
        comboItems.add(comboItem7);
        // the payee option is offered only when the transfer is not a same-transfer
        ComboItem comboItem8 = new ComboItem();
        comboItem8.setCaption(new LocaleString(TransferBatchEnum.PAYEE.getName()));
        comboItem8.setValue(TransferBatchEnum.PAYEE.getValue());
        if (!flag) {
            comboItems.add(comboItem8);
        }
        batchfield.setComboItems(comboItems);
    }

}
