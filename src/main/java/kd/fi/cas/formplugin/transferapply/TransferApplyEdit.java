/*
 * Drives the edit form of a transfer application bill whose rows sit in the
 * cas_transferapply_entry entry. On a new bill it defaults the currencies, settlement type and
 * exchange-rate table from the apply org, then fills each row's currency, rate table and rate. As
 * fields change, it keeps each row's payment money and standard-currency money in step with the
 * header rate. It also re-sums the payee and payment totals and fills the payee and payer account
 * fields, either from list selections or from typed account numbers. Before-F7 listeners, attached
 * once in registerListener, filter the org, payee and account lists. Save and submit are cancelled
 * when a typed account number never resolved to an account record.
 */
package kd.fi.cas.formplugin.transferapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BankAcctStatusEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.enums.TransferTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description 调拨申请单编辑插件
 */
public class TransferApplyEdit extends BillEditPlugin {

    /**
     * Used only to log an out-of-range row in computeMoney and the payee account filter built in
     * ePayeeAccBankF7.
     */
    private static final Log logger = LogFactory.getLog(TransferApplyEdit.class);
    /**
     * 正常；冻结；销户，三个值
     */
    protected static final String[] temp = {"normal", "freeze", "closing"};

    /**
     * Wires the toolbar item clicks, the payee click check and the two account-number buttons to
     * this plugin, then attaches the before-F7 listeners. The listeners are lambdas, so each
     * filter is rebuilt from the current model values every time a list opens.
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
        this.addClickListeners("e_payee");
        //收款账号（根据币别改变）
        TextEdit payeeBankNum = this.getView().getControl("e_payeeaccbanknum");
        // A button click on either account-number text field arrives in click(), which forwards it
        // to the matching basedata picker.
        payeeBankNum.addButtonClickListener(this);
        //付款账号
        TextEdit payerBankNum = this.getView().getControl("e_payeraccbanknum");
        payerBankNum.addButtonClickListener(this);
        payOrgF7();
        applyOrgF7();
        payeeF7();
        ePayeeAccBankF7();
        eUserAccBankF7();
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        if ("e_payee".equals(key)) {
            Object transfertype = this.getModel().getValue("transfertype");
            String errMsg = "";
            if (Objects.isNull(transfertype)) {
                errMsg = ResManager.loadKDString("请先选择调拨类型。",
                        "TransferApplyEdit_0", "fi-cas-formplugin", new Object[]{});
            }
            if (!StringUtils.isEmpty(errMsg)) {
                this.getView().showTipNotification(errMsg, 3000);
                // Cancelling the event keeps the payee field from opening.
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey().toLowerCase();
        switch (key) {
            //点击收款账号按钮，打开收款账号选择
            case "e_payeeaccbanknum":
                BasedataEdit payeeAcctBank = getControl("e_payeeaccbank");
                payeeAcctBank.click();
                break;
            //点击付款账号按钮，打开付款账号选择
            case "e_payeraccbanknum":
                BasedataEdit payerAcctBank = getControl("e_payeraccbank");
                payerAcctBank.click();
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Deleting or copying a row changes which amounts exist, so both header totals are summed
        // again.
        if ("deleteentry".equals(key) || "copyentryrow".equals(key)) {
            this.calPayeeAmountTotal();
            this.calPayAmountTotal();
        } else if ("newentry".equals(key)) {
            // The new row is taken to be the last one, so initEntry gets size minus one: with
            // three rows it initialises index 2. On an empty entry, initEntry returns before it
            // uses the index.
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("cas_transferapply_entry");
            initEntry(entryEntity.size() - 1);
        }
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        // 申请组织
        DynamicObject applyOrg = this.getDynamicObject("applyorg");
        DynamicObject standardCurrency = null;
        try {
            // Any failure to read the standard currency is reported as the org not having finished
            // initialisation, and the method stops with the currencies, settlement type and rate
            // table unset. A null apply org also ends here, because the NullPointerException from
            // getPkValue is caught.
            standardCurrency = SystemStatusCtrolHelper.getStandardCurrency((Long) applyOrg.getPkValue());
        } catch (Exception e) {
            this.getView().showTipNotification(ResManager.loadKDString("付款组织未结束初始化。",
                    "PayApplyEdit_9", "fi-cas-formplugin", new Object[]{}));
            return;
        }
        // 付款币
        DynamicObject payCurrency = this.getDynamicObject("paycurrency");
        // 收款币
        DynamicObject payeeCurrency = this.getDynamicObject("payeecurrency");
        // Only empty currencies are filled, so values already present on the new bill are kept.
        if (payCurrency == null) {
            this.setValue("paycurrency", standardCurrency);
        }
        if (payeeCurrency == null) {
            this.setValue("payeecurrency", standardCurrency);
        }
        Long orgId = (Long) this.getPk("applyorg");
        // 默认结算方式
        DynamicObject defaultSettleType = BaseDataHelper.getDefaultSettleType();
        // Cash and virtual settlement types are never used as the default; any other default type
        // goes onto row 0 only.
        if (defaultSettleType != null) {
            String type = defaultSettleType.getString("settlementtype");
            if (!SettleMentTypeEnum.MONEY.getValue().equals(type) && !SettleMentTypeEnum.VIRTUAL.getValue().equals(type)) {
                this.setValue("e_settlementtype", defaultSettleType, 0);
            }
        }
        //获取默认汇率表
        DynamicObject exrateTable = SystemStatusCtrolHelper.getExrateTable(orgId);
        this.setValue("exratetable", exrateTable);
        String transferType = (String) this.getModel().getValue("transfertype");
        String status = (String) this.getModel().getValue("billstatus");
        if (TransferTypeEnum.MAIN_TRANSFER.getValue().equals(status) && TransferTypeEnum.MAIN_TRANSFER.getValue().equals(transferType)) {
            this.setValue("e_payee", null, 0);
        }
        if (TransferTypeEnum.SAME_TRANSFER.getValue().equals(transferType)) {
            // For same-entity transfers, the payee and account name are disabled with no row index
            // given.
            getView().setEnable(false, new String[]{"e_payee"});
            getView().setEnable(false, new String[]{"e_accountname"});
        }
        // Runs after paycurrency has been set above, because setEntryValue copies the header pay
        // currency into each row.
        initEntry(null);//初始化明细币别和汇率
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        // Runs after the platform has added or copied the row, so the entry already holds it and
        // length - 1 points at it.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("cas_transferapply_entry");
        int length = entryEntity.size();
        if ("newentry".equals(key)) {
            // 默认结算方式
            DynamicObject defaultSettleType = BaseDataHelper.getDefaultSettleType();
            if (defaultSettleType != null) {
                String type = defaultSettleType.getString("settlementtype");
                // Same settlement-type rule as for a new bill, applied to the newly added last
                // row.
                if (!SettleMentTypeEnum.MONEY.getValue().equals(type) && !SettleMentTypeEnum.VIRTUAL.getValue().equals(type)) {
                    this.getModel().setValue("e_settlementtype", defaultSettleType, length - 1);
                }
            }
            DynamicObject applyOrg = (DynamicObject) getModel().getValue("applyorg");
            // A new row's paying org defaults to the header apply org.
            getModel().setValue("e_payorg", applyOrg, length - 1);
            String transferType = (String) this.getModel().getValue("transfertype");
            // The payee is first enabled and cleared on the new row. For same-entity transfers it
            // is then set to the paying org, with payee type bos_org, and locked.
            this.getView().setEnable(true, length - 1, new String[]{"e_payee"});
            this.getModel().setValue("e_payee", null, length - 1);
            if (Objects.nonNull(transferType) && TransferTypeEnum.SAME_TRANSFER.getValue().equals(transferType)) {
                this.getModel().setValue("e_payeetype", "bos_org", length - 1);
                this.getModel().setValue("e_payee", this.getModel().getValue("e_payorg"), length - 1);//收款人设置成付款组织
                getView().setEnable(false, length - 1, new String[]{"e_payee"});
            }

        }
        if ("copyentryrow".equals(key)) {
            //复制新增时，放开收款人编辑
            this.getView().setEnable(true, length - 1, new String[]{"e_payee"});

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // The row index and values come from the first change only; apart from payee amounts, a
        // batch change touching several rows is handled as if only its first row changed.
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        String fieldKey = args.getProperty().getName();
        ChangeData changeData[] = args.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // A cleared field, whose new value is null, is ignored, so no branch below runs when a
        // field is emptied.
        if (newValue == null || newValue == oldValue) {
            return;
        }
        // Read once before the switch. The currency-mirroring branches test Boolean.FALSE.equals,
        // so a null flag is treated like a checked one and nothing is mirrored.
        Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
        switch (fieldKey) {
            case "transfertype":
                //调拨类型改变时，是否异币调拨取消勾选
                this.setValue("isdiffcur", "0");
                this.setValue("payeecurrency", this.getDynamicObject("paycurrency"));
                //调拨类型改变时，清空收款信息
                this.clearEntryPayeeInfo();
                String paymentType = (String) newValue;
                //调拨类型改变时，根据调拨类型设置收款人类型为组织，收款人不可编辑，收款人对应付款组织字段
                this.bindByPaymentType(paymentType);
                break;
            case "paycurrency":
                //付款币别变化时，是否异币调拨未勾选时，收款币别=付款币别
                if (Boolean.FALSE.equals(isDiffCur)) {
                    this.setValue("payeecurrency", this.getDynamicObject("paycurrency"));
                }
                DynamicObjectCollection e = getModel().getEntryEntity("cas_transferapply_entry");
                // computeMoney runs before the row's entrypaycurrency is replaced, so each row's
                // payment money is rounded with the precision of its previous row currency.
                for (int i = 0; i < e.size(); i++) {
                    this.computeMoney(i);
                    this.getModel().setValue("entrypaycurrency", this.getDynamicObject("paycurrency"), i);
                }
                break;
            case "e_payeeamount":
                this.calPayeeAmountTotal();
                //付款金额=明细收款金额*单据头的汇率
                for (ChangeData cd : changeData) {
                    // Every changed row in the batch is recomputed here, not just the first one.
                    this.computeMoney(cd.getRowIndex());
                }
                break;
            case "quotation":
                //报价方式改变时，重新计算付款金额合计
                this.calPayAmountTotal();
                break;
            case "exchangerate":
                //汇率改变时，重新计算付款、收款金额合计及分录金额
                this.calPayAmountTotal();
                this.calPayeeAmountTotal();
                DynamicObjectCollection dys = getModel().getEntryEntity("cas_transferapply_entry");
                for (int i = 0; i < dys.size(); i++) {
                    this.computeMoney(i);
                }
                break;
            case "payeecurrency":
                //收款币别变化时，是否异币调拨未勾选时，付款币别=收款币别
                if (Boolean.FALSE.equals(isDiffCur)) {
                    this.setValue("paycurrency", this.getDynamicObject("payeecurrency"));
                }
                //收款币别改变时，清空收款信息
                this.clearEntryPayeeInfo();

                break;
            case "e_payee":
                //收款人改变时，收款账号/名称、收款开户行，开户银行清空
                this.setValue("e_payeeaccbank", null, rowIndex);
                this.setValue("e_payeeaccbankid", null, rowIndex);
                this.setValue("e_payeeaccbanknum", null, rowIndex);
                this.setValue("e_useraccbank", null, rowIndex);
                this.setValue("e_payeebank", null, rowIndex);
                this.setValue("e_accountname", null, rowIndex);

                //收款人改变，取默认账户，赋值
                this.orgF7Changed((DynamicObject) newValue, rowIndex);

                //分录汇率报价方式为空时，重新初始化分录汇率信息
                String entryValue= (String) getModel().getValue("entryquotation", rowIndex);
                // A row with no entry quotation has not had its rate looked up yet, so only this
                // row's currency and rate are initialised.
                if(null == entryValue){
                    this.initEntry(rowIndex);
                }

                String transferType = (String) this.getModel().getValue("transfertype");
                boolean isMainTransfer = TransferTypeEnum.MAIN_TRANSFER.getValue().equals(transferType);
                // Cross-entity transfers may not pay the row's own paying org. A payee with the
                // same primary key as that org is cleared and a tip is shown.
                Long ePayOrgId = (Long) getDynamicObject("e_payorg", rowIndex).getPkValue();
                Long ePayeeId = (Long) getDynamicObject("e_payee", rowIndex).getPkValue();
                if (isMainTransfer && ePayOrgId.equals(ePayeeId)) {
                    this.getModel().setValue("e_payee", null, rowIndex);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("调拨类型为“跨主体调拨”时，收款人不可选择与付款组织同一组织", "PayApplyEdit_16", "fi-cas-formplugin", new Object[]{}));
                }
                break;
            case "e_useraccbank":
                //收款账号、收款开户行、开户银行清空，重新填充
                this.setValue("e_payeeaccbank", null, rowIndex);
                this.setValue("e_payeeaccbankid", null, rowIndex);
                this.setValue("e_payeeaccbanknum", null, rowIndex);
                this.setValue("e_payeebank", null, rowIndex);
                // The chosen payee-account record supplies the account number, its id and the bank
                // directly. Because e_payeeaccbank was cleared above, fillAccountName then takes
                // the typed-number path and looks up a bd_accountbanks record by the number just
                // written.
                DynamicObject erPayee = (DynamicObject) newValue;
                this.setValue("e_payeeaccbanknum", erPayee.getString("payeraccount"), rowIndex);
                this.setValue("e_payeeaccbankid", erPayee.getPkValue(), rowIndex);
                this.setValue("e_payeebank", erPayee.getDynamicObject("payerbank"), rowIndex);
                this.fillAccountName(rowIndex, null);
                break;
            case "e_payeeaccbank":
                //收款账号名称带出
                this.fillAccountName(rowIndex, null);
                break;
            case "e_payeraccbank":
                //付款账号带出
                this.fillPayerAccountBank(rowIndex, null);
                break;
            case "isdiffcur":
                //是否异币调拨改变时，带出汇率表，汇率置1，付款币别=收款币别
                DynamicObject org = this.getDynamicObject("applyorg");
                if (Objects.nonNull(org)) {
                    DynamicObject exrateTable = SystemStatusCtrolHelper.getExrateTable((Long) org.getPkValue());
                    this.setValue("exratetable", exrateTable);
                }
                // Whichever way the flag is toggled, the header rate becomes 1 and the pay
                // currency is set to the payee currency.
                this.setValue("exchangerate", 1);
                this.setValue("paycurrency", this.getDynamicObject("payeecurrency"));
                break;
            case "e_payeeaccbanknum":
                //收款账号编辑完，根据收款账号带出收款账号名称、开户行
                this.fillAccountNameByBankAccount(null, rowIndex);
                break;
            case "e_payeraccbanknum":
                //付款账号编辑完，根据付款账号带出付款账户
                this.fillPayerAccountBank(null, rowIndex);
                break;
            case "exratedate":
            case "entryexratetable":
            case "entryexrate":
            case "entrypaycurrency":
            case "standardmoney":
                //明细币别、汇率改变，重新计算本位币
                computeMoney(rowIndex);
            case "paymentmoney":
                //付款金额改变，重新计算付款金额合计
                this.calPayAmountTotal();
                break;
            case "e_payorg":
                //付款组织改变，重新初始化分录币别和汇率
                initEntry(rowIndex);
                break;
            case "applydate":
                //申请日期改变，同步分录汇率日期
                DynamicObjectCollection entryEntity = getModel().getEntryEntity("cas_transferapply_entry");
                Date value = (Date) getValue("applydate");
                for (int i = 0; i < entryEntity.size(); i++) {
                    setValue("entryexratedate", value, i);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("e_payeeaccbank".equals(actionId)) {
            //收款账号选择页面点击确定，带出收款账号信息
            Object returnData = closedCallBackEvent.getReturnData();
            // A list closed with no selection returns null and leaves the row untouched.
            if (returnData == null) {
                return;
            }
            //收款账号名称带出
            this.fillAccountName(this.getModel().getEntryCurrentRowIndex("cas_transferapply_entry"), returnData);
            ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
            Object entryKey = rowInfo.getPrimaryKeyValues()[0];
            this.setValue("e_payeeaccbank", entryKey);
        } else if ("e_useraccbank".equals(actionId)) {
            //收款账号选择页面点击确定，带出收款账号信息
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            //收款账号名称带出
            this.fillAccountName(this.getModel().getEntryCurrentRowIndex("cas_transferapply_entry"), returnData);
            ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
            Object entryKey = rowInfo.getPrimaryKeyValues()[0];
            this.setValue("e_useraccbank", entryKey);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (Objects.equals(operateKey, "save") || Objects.equals(operateKey, "submit")) {
            // 校验录入的收款账号是否正确
            DynamicObjectCollection payApplyEntry = this.getModel().getEntryEntity("cas_transferapply_entry");
            List<String> checkPayeeBankNumErrorRows = new ArrayList<>(payApplyEntry.size());
            List<String> checkPayerBankNumErrorRows = new ArrayList<>(payApplyEntry.size());
            for (int rowIndex = 0; rowIndex < payApplyEntry.size(); rowIndex++) {
                // 收款账号
                if (StringUtils.isNotBlank(this.getValue("e_payeeaccbanknum", rowIndex)) &&
                        Objects.isNull(this.getValue("e_payeeaccbank", rowIndex))) {
                    // Rows are reported from 1, so errors at indexes 0 and 2 are listed as "1,3".
                    checkPayeeBankNumErrorRows.add(String.valueOf(rowIndex + 1));
                }
                // 付款账号
                if (StringUtils.isNotBlank(this.getValue("e_payeraccbanknum", rowIndex)) &&
                        Objects.isNull(this.getValue("e_payeraccbank", rowIndex))) {
                    checkPayerBankNumErrorRows.add(String.valueOf(rowIndex + 1));
                }
            }
            if (!checkPayeeBankNumErrorRows.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("申请明细第%s行录入收款账号有误，建议通过选择方式填写。",
                        "TransferApplyEdit_1", "fi-cas-formplugin", new Object[]{}),
                        String.join(",", checkPayeeBankNumErrorRows)));
                // Both checks run before the operation is cancelled, so one save can show both the
                // payee tip and the payer tip.
                args.setCancel(true);
            }
            if (!checkPayerBankNumErrorRows.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("申请明细第%s行录入付款账号有误，建议通过选择方式填写。",
                        "TransferApplyEdit_2", "fi-cas-formplugin", new Object[]{}),
                        String.join(",", checkPayerBankNumErrorRows)));
                args.setCancel(true);
            }
        }
    }

    /**
     * Loads the cash-management init records for all rows' paying orgs in one query and maps each
     * org id to its standard currency and to its rate table. It then fills the given row, or every
     * row when index is null. If two records share an org, the first one loaded wins. A null value
     * in either map stops the fill for all rows with a tip.
     */
    private void initEntry(Integer index) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("cas_transferapply_entry");
        if (entryEntity.isEmpty()) {
            return;
        }
        //查询分录行中所有的付款组织
        List<Long> e_payorg = entryEntity.stream().map(row -> row.getLong("e_payorg.id")).collect(Collectors.toList());
        QFilter[] filters = new QFilter[]{new QFilter("org", "in", e_payorg)};
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cas_cashmgtinit", "id,standardcurrency,exratetable,org.id", filters);
        // An empty result gives empty maps, which pass both null checks; rows then receive null
        // lookups for their org.
        if (dynamicObjects == null) {
            return;
        }
        Map<Long, Long> standardCurrency = Arrays.stream(dynamicObjects).collect(Collectors.toMap(row -> row.getLong("org.id"), row -> row.getLong("standardcurrency.id"), (v1, v2) -> v1));
        Map<Long, Long> exrateTable = Arrays.stream(dynamicObjects).collect(Collectors.toMap(row -> row.getLong("org.id"), row -> row.getLong("exratetable.id"), (v1, v2) -> v1));
        if (null == standardCurrency || standardCurrency.entrySet().stream().anyMatch(entry -> entry.getValue() == null)) {
            this.getView().showTipNotification(ResManager.loadKDString("付款组织未结束初始化。",
                    "TransferApplyEdit_5", "fi-cas-formplugin", new Object[]{}));
            return;
        }

        if (null == exrateTable || exrateTable.entrySet().stream().anyMatch(entry -> entry.getValue() == null)) {
            this.getView().showTipNotification(ResManager.loadKDString("未进行出纳初始化设置。",
                    "TransferApplyEdit_6", "fi-cas-formplugin", new Object[]{}));
            return;
        }

        if (null != index) {
            setEntryValue(standardCurrency, exrateTable, index, entryEntity);
        } else {
            for (int i = 0; i < entryEntity.size(); i++) {
                setEntryValue(standardCurrency, exrateTable, i, entryEntity);
            }
        }

    }

    /**
     * Copies the header pay currency, the org's standard currency and rate table, and the header
     * exratedate into the row. The rate is looked up only when the row has no quotation yet and a
     * pay currency exists, so a row that already has a quotation keeps its rate.
     */
    private void setEntryValue(Map<Long, Long> standardCurrency, Map<Long, Long> exrateTable, Integer index, DynamicObjectCollection entryEntity) {
        // 付款币别
        DynamicObject payCurrency = this.getDynamicObject("paycurrency");
        this.getModel().setValue("entrypaycurrency", payCurrency, index);
        this.getModel().setValue("standardmoney", standardCurrency.get(((DynamicObject) entryEntity.get(index)).getLong("e_payorg.id")), index);

        // 汇率表
        Long exrateId = exrateTable.get(((DynamicObject) entryEntity.get(index)).getLong("e_payorg.id"));
        this.getModel().setValue("entryexratetable", exrateId, index);
        // 汇率日期
        Date date = (Date) this.getModel().getValue("exratedate");
        this.getModel().setValue("entryexratedate", date, index);
        // 汇率
        String value = (String) this.getModel().getValue("entryquotation", index);
        if (null == value && payCurrency != null) {
            Map<String, Object> exchangeRateMap = BaseDataServiceHelper.getExchangeRateMap(payCurrency.getLong("id"),
                    standardCurrency.get(((DynamicObject) entryEntity.get(index)).getLong("e_payorg.id")), exrateId, date);
            this.setValue("entryexrate", exchangeRateMap.get("exchangeRate"), index);
            // A true quoteType is stored as quotation 1 and false as 0.
            this.setValue("entryquotation", ((Boolean) exchangeRateMap.get("quoteType")) ? 1 : 0, index);
        }
    }

    /**
     * @param rowIndex：付款金额改变之后会触发付款金额精度改变，本位币金额用到付款金额就会导致计算出来的金额和前端不一致
     *                         所以本位币金额和折本金额单独触发，从而处理以上问题
     */
    private void computeMoney(Integer rowIndex) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("cas_transferapply_entry");
        if (entryEntity.isEmpty()) {
            return;
        }

        // An index outside 0..size-1, such as -1, is logged and ignored rather than throwing.
        if (rowIndex < 0 || rowIndex >= entryEntity.size()) {
            logger.error("TransferApplyEdit, computeMoney(),param  rowIndex={}", rowIndex);
            return;
        }
        //单据头汇率报价方式
        String quotation = this.getString("quotation");
        //分录行信息
        DynamicObject entryData = (DynamicObject) entryEntity.get(rowIndex);
        if (null == entryData) {
            return;
        }
        //分录行汇率报价方式
        String entryQuotation = entryData.getString("entryquotation");
        //分录行汇率
        BigDecimal entryExrate = entryData.getBigDecimal("entryexrate");
        //单据头汇率
        BigDecimal exrate = this.getBigDecimal("exchangerate");
        //分录收款金额
        BigDecimal payeeaMount = entryData.getBigDecimal("e_payeeamount");

        DynamicObject dynamicObject = getDynamicObject("entrypaycurrency", rowIndex);//分录付款币别
        DynamicObject standard = getDynamicObject("standardmoney", rowIndex);//分录行折本币别

        // Both roundings take their amtprecision from these two currencies, so a row missing
        // either one is skipped and keeps its old amounts.
        if (dynamicObject == null || standard == null) {
            return;
        }
        //计算分录付款金额 付款金额=收款金额*单据表头汇率   单据表头汇率可能会大于1
        setValue("paymentmoney", QuotationHelper.callToCurrency(payeeaMount, exrate, quotation, dynamicObject.getInt("amtprecision")), rowIndex);
        //计算分录付款本位币 本位币金额=付款金额*分录汇率
        BigDecimal payMoney = entryData.getBigDecimal("paymentmoney");
        // dsmoney converts the paymentmoney value read back from the row, with the row rate and
        // quotation, and rounds it to the standard currency's precision.
        setValue("dsmoney", QuotationHelper.callToCurrency(payMoney, entryExrate, entryQuotation, standard.getInt("amtprecision")), rowIndex);

    }


    private void bindByPaymentType(String paymentType) {
        // Sets every row's payee type to bos_org, then enables and clears its payee. For
        // same-entity transfers the paying org becomes the header apply org and the payee is set
        // to it and locked. Other types leave the paying org unchanged.
        DynamicObjectCollection applyEntry = this.getModel().getEntryEntity("cas_transferapply_entry");
        DynamicObject applyOrg = (DynamicObject) this.getModel().getValue("applyorg");
        for (int i = 0; i < applyEntry.size(); i++) {
            getModel().setValue("e_payeetype", "bos_org", i);
            this.getView().setEnable(true, i, new String[]{"e_payee"});
            this.getModel().setValue("e_payee", null, i);
            if (TransferTypeEnum.SAME_TRANSFER.getValue().equals(paymentType)) {
                //调拨类型为“同主体调拨”时，付款组织为单据头申请组织，收款人不可选，为付款组织
                this.getModel().setValue("e_payorg", applyOrg, i);
                this.getModel().setValue("e_payee", this.getModel().getValue("e_payorg"), i);
                this.getView().setEnable(false, i, new String[]{"e_payee"});
            }
        }
    }

    /**
     * 计算收款金额合计
     */
    private void calPayeeAmountTotal() {
        // 计算收款合计
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("cas_transferapply_entry");
        // Null amounts count as zero, and each value is parsed from its text into a BigDecimal.
        // Rows of 100, null and 50.5 sum to 150.5; an empty entry gives 0.
        BigDecimal sum = dynamicObjects.stream()
                .map(item -> item.get("e_payeeamount") == null ? BigDecimal.ZERO : new BigDecimal(item.get("e_payeeamount").toString()))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        this.setValue("payeeamount", sum);
    }

    /**
     * 计算付款金额合计
     */
    private void calPayAmountTotal() {
        // 计算付款合计
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("cas_transferapply_entry");
        // Same summation over paymentmoney: null counts as zero and an empty entry gives 0.
        BigDecimal sum = dynamicObjects.stream()
                .map(item -> item.get("paymentmoney") == null ? BigDecimal.ZERO : new BigDecimal(item.get("paymentmoney").toString()))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        this.setValue("payamount", sum);
    }

    /**
     * 收款账号Basedata：根据收款币别和收款人过滤出收款账户
     */
    private void ePayeeAccBankF7() {
        // Cancels the pick, with a tip, in this order: no payee currency, then no payee, then no
        // permission to view the payee's bank accounts. So only the first failing condition is
        // reported.
        BasedataEdit payeeAcctBankF7 = this.getControl("e_payeeaccbank");
        payeeAcctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The final list is filtered by account status, currency, organization and
            // virtual-account visibility.
            QFilter qFilter = new QFilter("acctstatus", "<>", BankAcctStatusEnum.CLOSED.getValue());
            DynamicObject currency = (DynamicObject) this.getModel().getValue("payeecurrency");
            if (currency == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写收款币别。",
                        "TransferApplyEdit_3", "fi-cas-formplugin", new Object[]{}));
                beforeF7SelectEvent.setCancel(true);
                return;
            } else {//收款币别
                qFilter.and(new QFilter("currency.fbasedataid.id", "in", currency.getPkValue()));
            }
            DynamicObject payee = (DynamicObject) this.getValue("e_payee");
            if (payee != null) {
                boolean isView = PermissionHelper.checkCurrentUserPermission(this.getView().getFormShowParameter().getAppId(), payee.getLong("id"), "am_accountbank", "47150e89000000ac");
                if (!isView) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("当前用户没有%s的银行账户查询权限。",
                            "TransferEntryEdit_8", "fi-cas-formplugin", new Object[]{}), payee.getString("name")));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                // 收款账号过滤
                QFilter useOrgFilter = AccountBankHelper.getAccountBankFilterByOrg((Long) payee.getPkValue());
                // Narrows the list to accounts that are not closed, are in the payee currency, are
                // usable by the payee org and pass virtual-account visibility.
                qFilter.and(useOrgFilter);
                //虚账户可见性过滤
                qFilter.and(VisibleVirtualAcctHelper.virtualAcctQfNew());
                logger.info("收款账号过滤条件为：{}", qFilter);
                showPara.getListFilterParameter().setFilter(qFilter);
                // The action id matches the branch in closedCallBack that fills the payee account
                // fields.
                showPara.setCloseCallBack(new CloseCallBack(this, "e_payeeaccbank"));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择收款人。",
                        "TransferApplyEdit_4", "fi-cas-formplugin", new Object[]{}));
                beforeF7SelectEvent.setCancel(true);
            }
        });
    }

    /**
     * 收款账号Basedata：根据收款人过滤收款账户
     */
    private void eUserAccBankF7() {
        BasedataEdit eUserAccBankF7 = this.getControl("e_useraccbank");
        // The list is narrowed only when a payee is set; with no payee, this listener leaves the
        // list unchanged.
        eUserAccBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject ePayee = this.getDynamicObject("e_payee");
            if (ePayee != null) {
                QFilter qFilter = new QFilter("payer", "=", ePayee.getPkValue());
                ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                DynamicObject currency = (DynamicObject) this.getModel().getValue("payeecurrency");
                if (currency != null) {
                    // Records with no currency, currency id 0, or the payee currency all pass, so
                    // records without a currency still appear.
                    qFilter.and(new QFilter("currency.id", "is null", null).or(new QFilter("currency.id", "=", 0).or(new QFilter("currency.id", "=", currency.getPkValue()))));
                }
                showPara.getListFilterParameter().setFilter(qFilter);
                List<QFilter> qFilters = showPara.getListFilterParameter().getQFilters();
                // Drops any preset list filter whose text contains this token, keeping the payer
                // and currency filter set just above.
                qFilters.removeIf(filterItem -> filterItem.toString().contains("t_er_Payee_U"));
                showPara.setCloseCallBack(new CloseCallBack(this, "e_useraccbank"));
            }
        });
    }

    /**
     * 清空分录的收款信息
     */
    private void clearEntryPayeeInfo() {
        // Clears the six payee-side fields on every row and re-enables the account name, which
        // fillAccountName disables once it has filled it.
        DynamicObjectCollection payApplyEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("cas_transferapply_entry");
        for (int i = 0; i < payApplyEntry.size(); i++) {
            this.getModel().setValue("e_payeeaccbank", null, i);
            this.getModel().setValue("e_payeeaccbankid", null, i);
            this.getModel().setValue("e_payeeaccbanknum", null, i);
            this.getModel().setValue("e_useraccbank", null, i);
            this.getModel().setValue("e_payeebank", null, i);
            this.getModel().setValue("e_accountname", null, i);
            this.getView().setEnable(true, i, new String[]{"e_accountname"});
        }
    }

    /**
     * 收款人改变时，带出其默认收款账户
     *
     * @param org
     * @param rowIndex
     */
    private void orgF7Changed(DynamicObject org, int rowIndex) {
        // Applies the default receiving account when no payee currency is set, even if that
        // account is null, or when the account's default currency matches the payee currency. An
        // account in another currency is not applied and the row stays empty.
        if (org != null) {
            DynamicObject defaultRecAccount = AccountBankHelper.getDefaultRecAccount((Long) org.getPkValue());
            DynamicObject payeeCurrency = (DynamicObject) this.getModel().getValue("payeecurrency");
            if (payeeCurrency == null
                    || (defaultRecAccount != null && Objects.equals(defaultRecAccount.getDynamicObject("defaultcurrency").getPkValue(), payeeCurrency.getPkValue()))) {
                this.setValue("e_payeeaccbank", defaultRecAccount, rowIndex);
            }
        }
    }

    /**
     * 根据收款账号名称的basedata控件带给单据体账号编码和开户行
     *
     * @param rowIndex
     * @param returnData
     */
    private void fillAccountName(int rowIndex, Object returnData) {
        // Takes one of three paths: a list selection, the row's current e_payeeaccbank, or
        // neither, which falls back to a lookup by typed number. The account name is disabled on
        // every path, including a failed lookup or a missing payee.
        if (returnData != null) {
            ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
            Object entryKey = rowInfo.getPrimaryKeyValues()[0];
            fillAccountNameByBankAccount(entryKey, rowIndex);
            setValue("e_payeeaccbank", entryKey, rowIndex);
        } else {
            DynamicObject payeeAccBank = (DynamicObject) this.getValue("e_payeeaccbank", rowIndex);
            if (payeeAccBank != null) {
                fillAccountNameByBankAccount(payeeAccBank.getPkValue(), rowIndex);
            } else {
                fillAccountNameByBankAccount(null, rowIndex);
            }
        }
        this.getView().setEnable(false, rowIndex, new String[]{"e_accountname"});
    }

    private void fillAccountNameByBankAccount(Object entryKey, int rowIndex) {
        // With a key, the whole account is loaded and its name, number and bank are copied into
        // the row.
        if (entryKey != null) {
            DynamicObject accountBank = BusinessDataServiceHelper.loadSingle(entryKey, "bd_accountbanks");
            this.setValue("e_accountname", accountBank.get("name"), rowIndex);
            this.setValue("e_payeeaccbanknum", accountBank.get("bankaccountnumber"), rowIndex);
            this.setValue("e_payeebank", accountBank.get("bank"), rowIndex);
        } else {
            String number = (String) this.getValue("e_payeeaccbanknum", rowIndex);
            DynamicObject payee = (DynamicObject) this.getValue("e_payee", rowIndex);
            // Without a payee the typed number is cleared, so a number is never searched without
            // an owner.
            if (payee == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择收款人。",
                        "TransferApplyEdit_4", "fi-cas-formplugin", new Object[]{}));
                this.setValue("e_payeeaccbanknum", null, rowIndex);
                return;
            }
            QFilter qFilter = new QFilter("acctstatus", "<>", BankAcctStatusEnum.CLOSED.getValue());
            DynamicObject currency = (DynamicObject) this.getModel().getValue("payeecurrency");
            if (currency != null) {
                qFilter.and(new QFilter("currency.fbasedataid.id", "in", currency.getPkValue()));
            }
            // Searches by exact number among accounts that the payee org may use, that are not
            // closed and that are in the payee currency. The first match is taken. With no match
            // the account, name and bank are cleared but the number stays, which beforeDoOperation
            // then rejects.
            QFilter useOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", payee.getLong("id"));
            DynamicObject[] accountBank = BusinessDataServiceHelper.load("bd_accountbanks", "id,name,bank",
                    new QFilter[]{new QFilter("number", "=", number), useOrgFilter, qFilter});
            if (accountBank == null || accountBank.length == 0) {
                this.setValue("e_payeeaccbank", null, rowIndex);
                this.setValue("e_accountname", null, rowIndex);
                this.setValue("e_payeebank", null, rowIndex);
            } else {
                this.setValue("e_payeeaccbank", accountBank[0], rowIndex);
                this.setValue("e_accountname", accountBank[0].get("name"), rowIndex);
                this.setValue("e_payeebank", accountBank[0].get("bank"), rowIndex);
            }
        }
    }

    /**
     * 付款账号的basedata控件带给账号
     *
     * @param rowIndex
     * @param returnData
     */
    private void fillPayerAccountBank(int rowIndex, Object returnData) {
        //  付款账号填充
        Object entryKey = null;
        if (returnData != null) {
            ListSelectedRowCollection rowInfo = (ListSelectedRowCollection) returnData;
            entryKey = rowInfo.getPrimaryKeyValues()[0];
            this.setValue("e_payeraccbank", entryKey, rowIndex);
        } else {
            //填充账号
            DynamicObject payerAccBank = (DynamicObject) this.getValue("e_payeraccbank", rowIndex);
            if (payerAccBank != null) {
                entryKey = payerAccBank.getPkValue();
            }
        }
        fillPayerAccountBank(entryKey, rowIndex);
    }

    private void fillPayerAccountBank(Object entryKey, int rowIndex) {
        if (entryKey != null) {
            // Only bankaccountnumber is loaded, and it is copied into the row's number field.
            DynamicObject accountBank = BusinessDataServiceHelper.loadSingle(entryKey, "bd_accountbanks", "bankaccountnumber");
            this.setValue("e_payeraccbanknum", accountBank.get("bankaccountnumber"), rowIndex);
        } else {
            String number = (String) this.getValue("e_payeraccbanknum", rowIndex);
            DynamicObject payCurrency = (DynamicObject) this.getValue("paycurrency");//付款币别
            DynamicObject payOrg = (DynamicObject) this.getValue("e_payorg", rowIndex);//付款组织
            DynamicObject settlementType = (DynamicObject) this.getValue("e_settlementtype", rowIndex);//结算方式
            //付款组织、付款币别、结算方式必填
            if (EmptyUtil.isEmpty(payOrg) || EmptyUtil.isEmpty(payCurrency) || EmptyUtil.isEmpty(settlementType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写付款组织、付款币别、结算方式。",
                        "TransferEntryEdit_0", "fi-cas-formplugin", new Object[]{}));
                this.setValue("e_payeraccbanknum", null, rowIndex);
                return;
            }
            // Closed and frozen accounts are both excluded here, while the payee lookup excludes
            // only closed ones. Accounts must also be usable by the paying org and pass
            // virtual-account visibility.
            QFilter qFilter = new QFilter("acctstatus", "not in", new String[]{BankAcctStatusEnum.CLOSED.getValue(), BankAcctStatusEnum.FREEZE.getValue()});
            DynamicObject currency = (DynamicObject) this.getModel().getValue("paycurrency");
            if (currency != null) {
                qFilter.and(new QFilter("currency.fbasedataid.id", "in", currency.getPkValue()));
            }
            qFilter.and(VisibleVirtualAcctHelper.virtualAcctQfNew());
            QFilter useOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", payOrg.getLong("id"));
            DynamicObject[] accountBank = BusinessDataServiceHelper.load("bd_accountbanks", "id,name,bank",
                    new QFilter[]{new QFilter("number", "=", number), useOrgFilter, qFilter});
            // With no match only the payer account is cleared and the typed number stays, which
            // beforeDoOperation then rejects.
            if (accountBank == null || accountBank.length == 0) {
                this.setValue("e_payeraccbank", null, rowIndex);
            } else {
                this.setValue("e_payeraccbank", accountBank[0], rowIndex);
            }
        }
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // For a voided bill, the save, print, refresh, close and track-down buttons are shown, and
        // submit, unaudit and two other items are hidden.
        boolean invalidflag = (boolean) this.getValue("invalidflag");
        if (invalidflag) {
            // 已作废，提交、 插入子菜单、 撤销、 单据操作日志隐藏按钮
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save", "bar_print", "bar_refresh", "bar_close", "bar_trackdown"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_submit", "bar_unaudit", "baritemap2", "baritemap"});
        }
        // 付款账号赋值
        DynamicObjectCollection payApplyEntry = this.getModel().getEntryEntity("cas_transferapply_entry");
        for (int rowIndex = 0; rowIndex < payApplyEntry.size(); rowIndex++) {
            // Refills each row's payer number text from its linked account's bankaccountnumber;
            // rows without an account are left as they are.
            if (this.getValue("e_payeraccbank", rowIndex) != null) {
                String bankAccountNumber = ((DynamicObject) this.getValue("e_payeraccbank", rowIndex)).getString("bankaccountnumber");
                this.setValue("e_payeraccbanknum", bankAccountNumber, rowIndex);
            }
        }
        // Marks the model as changed after every bind, even when nothing was refilled.
        this.getModel().setDataChanged(true);
    }

    private void payeeF7() {
        BasedataEdit payee = this.getControl("e_payee");
        payee.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // 添加过滤条件
            if (AsstActTypeEnum.COMPANY.getValue().equals(this.getValue("e_payeetype"))) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // 设置过滤条件，限制 fisbankroll 的值为"是"
                QFilter qFilter = new QFilter("fisbankroll", "=", "1");
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        });
    }

    private void payOrgF7() {
        BasedataEdit payOrgF7 = getControl("e_payorg");
        // Offers only orgs with a cash-management init record. Under the initial-entry-only
        // setting, that means records with a standard currency; otherwise, records flagged as
        // finished. Records without an org are skipped, and an empty id list is passed to the "in"
        // filter as it is.
        payOrgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            //组织f7只展示结束初始化的组织
            ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter filter;
            if (ExtendConfigHelper.isInitOnlySet()) {//仅期初录入
                filter = new QFilter("standardcurrency", "is not null", null);
            } else {
                filter = new QFilter("isfinishinit", "=", "1");
            }
            DynamicObject[] finishInitArrays = BusinessDataServiceHelper.load("cas_cashmgtinit", "id, org", filter.toArray());

            List<Long> finishInitOrgIds = Arrays.stream(finishInitArrays).filter(finishInit -> finishInit.getDynamicObject("org") != null).map(finishInit -> finishInit.getDynamicObject("org").getLong("id")).collect(Collectors.toList());
            showPara.getListFilterParameter().setFilter(new QFilter("id", "in", finishInitOrgIds));
        });
    }

    private void applyOrgF7() {
        BasedataEdit applyOrgF7 = getControl("applyorg");
        // Applies the same init-record selection as payOrgF7 to the header apply org, with org
        // keys taken as primary-key values.
        applyOrgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            //组织f7只展示结束初始化的组织
            ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter filter;
            if (ExtendConfigHelper.isInitOnlySet()) {//仅期初录入
                filter = new QFilter("standardcurrency", "is not null", null);
            } else {
                filter = new QFilter("isfinishinit", "=", "1");
            }
            DynamicObject[] finishInitArrays = BusinessDataServiceHelper.load("cas_cashmgtinit", "id, org", filter.toArray());

            List<Object> finishInitOrgIds = Arrays.stream(finishInitArrays).filter(finishInit -> finishInit.getDynamicObject("org") != null).map(finishInit -> finishInit.getDynamicObject("org").getPkValue()).collect(Collectors.toList());
            showPara.getListFilterParameter().setFilter(new QFilter("id", "in", finishInitOrgIds));
        });
    }
}
