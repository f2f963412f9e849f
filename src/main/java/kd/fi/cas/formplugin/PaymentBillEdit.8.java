package kd.fi.cas.formplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ClientMethodResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.opservice.impl.PaymentPayImpl;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.FeePayerEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CountryHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.SettleRecordQueryHelperForCas;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

public class PaymentBillEdit extends CasBillEdit implements ClickListener, RowClickEventListener, SignCallbackLisenter {

    private static Log logger = LogFactory.getLog(PaymentBillEdit.class);

    /**
     * Cancels payment for the bill whose number is on the form. Only bills in status "D" get the
     * voucher and settlement checks; every other status goes straight to the built-in "cancelpay"
     * operation.
     */
    private void cancelPay() {
        String billno = (String) getModel().getValue("billno");
        DynamicObject payObj = BusinessDataServiceHelper.loadSingle("cas_paybill",
                "id,billno,isvoucher,billstatus,org", new QFilter[]{
                        new QFilter("billno", "=", billno)});
        String billstatus = payObj.getString("billstatus");
        if (!billstatus.equals("D")) { // 单据状态不为 D 时直接调用原生操作
            getView().invokeOperation("cancelpay");
            return;
        }
        // With no organization the system parameter cannot be read, so the method returns and no
        // operation runs at all.
        Object org = getModel().getValue("org");
        if (org == null) {
            return;
        }
        int CS116 = SystemParameterHelper.getParameterInteger(((DynamicObject) org).getLong("id"), "cs116");
        Boolean isv = payObj.getBoolean("isvoucher");
        // 参数 cs116 为 3 且单据已生成凭证时，弹出确认提示
        if (3 == CS116 && isv) {
            String msg = String.format(ResManager.loadKDString("(%s)单据已经生成凭证，是否继续取消付款？",
                            "PaymentBillEdit_15", "fi-cas-formplugin", new Object[]{}), billno);
            getView().showConfirm(msg, MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
        } else {
            // 校验是否存在结算
            Boolean isExistsSettle = cancelPayCheckSettle(payObj);
            // A true result means cancelPayCheckSettle has already shown a confirm box, so
            // invoking the operation here as well would cancel before the user answers.
            if (!isExistsSettle) {
                // 不存在结算，直接走原生操作
                getView().invokeOperation("cancelpay");
            }

        }
    }

    @Override
    protected String recPayAccount() {
        return "payeracctbank";
    }

    /**
     * 分录付款类型为部分付款，且需覆盖或结算组织为空时，结算组织默认为开户组织
     *
     * @param isOrg 是否覆盖已有的结算组织
     */
    private void settleOrg(boolean isOrg) {
        // Bills from the source types listed in isLockSettleOrg keep their settlement organization
        // untouched.
        if (isLockSettleOrg()) { // 结算组织锁定时不处理
            return;
        }
        Object openOrg = getModel().getValue("openorg");
        if (openOrg != null) {
            DynamicObject accountOrg = (DynamicObject) openOrg;
            for (int i = 0; i < getModel().getEntryRowCount("entry"); i++) {
                DynamicObject e_paymenttype = (DynamicObject) getModel().getValue("e_paymenttype", i);
                if (EmptyUtil.isNoEmpty(e_paymenttype) && e_paymenttype.getBoolean("ispartpayment")) {
                    // With isOrg false, only empty settlement organizations are filled. Rows whose
                    // payment type is not a partial payment are never touched.
                    if (isOrg || CasHelper.isEmpty(getModel().getValue("settleorg", i))) {
                        setValue("settleorg", accountOrg.getPkValue(), i);
                    }
                }
            }
        }
    }

    private boolean isHwControl() {
        // Only the presence of the cache key is checked, not its value.
        return getPageCache().getAll().containsKey("isHwControl");
    }

    /**
     * 表头与折叠表头的渲染是分开，而且两个值默认也是分开的，故得自己取设置
     * key=表头字段
     * value=值，
     * ischeckdiff=是否需要校验有不同币别
     **/
    private void setRecInfo(String key, Object value, Boolean isCheckDiff) {
        // While "isdiffcur" is on, the header value is not written, so the actual amount and
        // currency are entered by hand.
        if (isCheckDiff) {//若其他有不同币别,则实收金额跟实收币别不同步,改为手动填入
            Boolean isDiffCur = (Boolean) getModel().getValue("isdiffcur");
            if (!isDiffCur) {
                getModel().setValue(key, value);
            }
        } else {
            getModel().setValue(key, value);
        }
    }

    private void setDiffCurInfo() {
        Boolean isDiffCur = (Boolean) getModel().getValue("isdiffcur");
        // Only empty fields are filled, so values the user already entered are kept.
        if (isDiffCur)
            return;
        setValueIfAbsent("dpcurrency", getModel().getValue("currency"));
        setValueIfAbsent("dpamt", getModel().getValue("actpayamt"));
        // The fee account and fee currency are defaulted only when the fee payer is not the
        // receiving side.
        if (!FeePayerEnum.REC.getValue().equals(getString("feepayer"))) {
            setValueIfAbsent("feeactbank", getModel().getValue("payeracctbank"));
            setValueIfAbsent("feecurrency", getModel().getValue("currency"));
        }
    }

    /***
     * 付款币别或实付币别不为本位币时，显示汇率表及汇率日期，否则隐藏
     */
    private void setExratetableVisibility() {
        Long currencyId = getPk("currency");
        Long dpCurrencyId = getPk("dpcurrency");
        Long basecurrencyId = getPk("basecurrency");
        // The first && binds tighter than ||, so each currency is compared on its own. Example:
        // with currency, dpcurrency and basecurrency all 1, the fields are hidden. If dpcurrency
        // is 2, they are shown. An empty currency counts as matching.
        if (currencyId != null && !currencyId.equals(basecurrencyId) || (dpCurrencyId != null && !dpCurrencyId.equals(basecurrencyId))){
            getView().setVisible(true, "exratetable");
            getView().setVisible(true, "exratedate");
        }else {
            getView().setVisible(false, "exratetable");
            getView().setVisible(false, "exratedate");
        }
    }

    /**
     * 只有一种非现金结算类型时设置值到付款单；多种且当前结算类型不在其中时清空结算类型字段值
     *
     * @param payeracctbank 付款银行账户
     */
    private void setSettleTypeValue(DynamicObject payeracctbank) {
        if (payeracctbank != null) {
            DynamicObjectCollection settlementypes = payeracctbank.getDynamicObjectCollection("settlementtype");
            if (settlementypes != null && settlementypes.size() > 0) {
                Set<Long> idSet = new HashSet<>();
                for (DynamicObject settlementype : settlementypes) {
                    idSet.add(((DynamicObject) settlementype.get("fbasedataid")).getLong("id"));
                }
                DynamicObject settleType = getDynamicObject("settletype");
                // A single cash settlement type is never filled in automatically. A current type
                // outside a multi-type list is cleared. A missing account or an empty type list
                // leaves the field as it is.
                if (idSet.size() == 1) {
                    DynamicObject settletype = BusinessDataServiceHelper.loadSingleFromCache(idSet.iterator().next(), "bd_settlementtype", "id,settlementtype");
                    if (BaseDataHelper.isSettleTypeCash(settletype))
                        return;
                    setValue("settletype", idSet.iterator().next());
                } else if (settleType != null && (!idSet.contains((Long) settleType.getPkValue()))) {
                    setValue("settletype", null);
                }
            }
        }
    }

    /**
     * 若开启自动开始跨境支付业务参数,
     * 则付款银行账,收款银行账其中一方不在中国，跨境支付业务未勾选，则自动勾选；
     * 若开启自动开始跨境支付业务参数,
     * 则付款银行账,收款银行账都在中国，跨境支付业务被勾选，则自动取消勾选；
     */
    private void setCrossPayValue() {
        // The field is always re-enabled, but its value is only changed when the
        // "autoopencrosspay" parameter is on. A bank or country that is missing counts as not
        // abroad.
        getView().setEnable(true, "iscrosspay");
        DynamicObject payerBank = getDynamicObject("payerbank");
        DynamicObject payCountry = payerBank != null ? payerBank.getDynamicObject("country") : null;
        DynamicObject payeeBank = getDynamicObject("payeebank");
        DynamicObject recCountry = payeeBank != null ? payeeBank.getDynamicObject("country") : null;
        // This requires the organization to be set.
        long orgId = (long) getDynamicObject("org").getPkValue();
        boolean autoOpenCrossPay = SystemParameterHelper.getParameterBoolean(orgId, "autoopencrosspay");
        if (autoOpenCrossPay) {
            if ((payCountry != null && !CountryHelper.isChina(payCountry)) || (recCountry != null && !CountryHelper.isChina(recCountry))) {
                setValue("iscrosspay", true);
            } else {
                setValue("iscrosspay", false);
            }
        }
    }

    // 现金结算时将不同币别置为否并隐藏，否则显示
    private void isDiffCurVisibility() {
        DynamicObject settleType = getDynamicObject("settletype");
        if (CasHelper.isNotEmpty(settleType) && BaseDataHelper.isSettleTypeCash(settleType)) {
            // "0" stores false in the flag before it is hidden.
            setValue("isdiffcur", "0");
            getView().setVisible(false, "isdiffcur");
        } else {
            getView().setVisible(true, "isdiffcur");
        }
    }

    /***
     付款方国家默认为付款银行的国家
     */
    private void setCountryValue() {
        DynamicObject payerBank = getDynamicObject("payerbank");
        if (payerBank != null) {
            setValueIfAbsent("paycountry", payerBank.getDynamicObject("country"));
        }
    }

    private void pay(BeforeDoOperationEventArgs evt) {
        long orgId = (long) getDynamicObject("org").getPkValue();
        Set<String> cs1046 = SystemParameterHelper.getParameterComboxs(orgId, "cs1046");
        DynamicObject payBill = (DynamicObject) getModel().getDataEntity();
        new PaymentPayImpl().validate(payBill);
        // Validation runs first, so the difference-payment dialog only opens for a bill that
        // passed it.
        if (PaymentBillPluginHelper.isShowPayConfirm(payBill, cs1046)) {// 弹出差异支付信息录入界面
            FormShowParameter para = new FormShowParameter();
            para.setFormId("cas_paybill_diffpay");
            para.setCloseCallBack(new CloseCallBack(this, "KEY_DIFFPAY_CALLBACK"));
            para.getOpenStyle().setShowType(ShowType.Modal);
            // 取当前单据的相同值，作为弹框单据的值
            DataEntityPropertyCollection properties = EntityMetadataCache
                    .getDataEntityType("cas_paybill_diffpay").getProperties();
            // This copies every field that the dialog entity and this bill have in common.
            // Base-data values are passed as their primary keys, not as objects.
            Map<String, Object> customParams = new HashMap<>(properties.size());
            for (IDataEntityProperty property : properties) {
                String propName = property.getName();
                if (getModel().getProperty(propName) != null) {
                    Object value = getValue(propName);
                    if (value instanceof DynamicObject) {
                        customParams.put(propName, ((DynamicObject) value).getPkValue());
                    } else {
                        customParams.put(propName, value);
                    }
                }
            }
            para.setCustomParams(customParams);
            // These keys are set after the bulk copy, and some of them carry amounts under names
            // that differ from this bill's fields.
            para.setCustomParam("payamount", payBill.getBigDecimal("actpayamt"));
            para.setCustomParam("payamt", payBill.getBigDecimal("dpamt"));
            para.setCustomParam("matchFlag", payBill.getString("matchflag"));
            para.setCustomParam("sourcebilltype", payBill.getString("sourcebilltype"));
            para.setCustomParam("payBillId", payBill.getString("id"));
            getView().showForm(para);
            // 此时就不需要继续执行原pay方法
            evt.setCancel(true);
        }
    }

    /**
     * 设置付款类型，找不到时清空
     *
     * @param qFilters 查询付款类型的条件
     */
    private void setPaymentType(QFilter[] qFilters) {
        // If no payment type matches, the header payment type is cleared. If one matches, the
        // entry fundflow items are overwritten from each row's own payment type.
        DynamicObject paymentType = BusinessDataServiceHelper.loadSingleFromCache("cas_paymentbilltype",
                "id,fundflowitem", qFilters);
        if (paymentType != null) {
            setValue("paymenttype", paymentType.getLong("id"));
            DynamicObject fundflowitem = paymentType.getDynamicObject("fundflowitem");
            fillFundflowItem(true, fundflowitem);
        } else {
            setValue("paymenttype", null);
        }
    }

    /**
     * 查看结算记录
     */
    private void viewSettle() {
        Long billId = (Long) getModel().getDataEntity().getPkValue();
        // A primary key of 0 means the bill has not been saved yet, so there can be no settlement
        // record.
        if (billId == 0L) {
            getView().showTipNotification(
                    ResManager.loadKDString("暂无结算记录。", "PaymentBillList_5", "fi-cas-formplugin", new Object[]{}));
            return;
        }
        Set<Long> mainSettleIds = SettleRecordQueryHelperForCas
                .getSettleIdsByMain("ap_settlerecord", "cas_paybill", new Object[]{billId});
        Set<Long> asstSettleIds = SettleRecordQueryHelperForCas
                .getSettleIdsByAsst("ap_settlerecord", "cas_paybill", new Object[]{billId});
        // The main-side and assistant-side ids are merged into a set, so a record found on both
        // sides is listed once.
        Set<Long> settleRecordIds = new HashSet<>();
        settleRecordIds.addAll(mainSettleIds);
        settleRecordIds.addAll(asstSettleIds);
        if (settleRecordIds.size() > 0) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("ap_settlerecord");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ListFilterParameter param = new ListFilterParameter();
            param.setFilter(new QFilter("id", "in", settleRecordIds));
            parameter.setListFilterParameter(param);
            parameter.setCustomParam("checkKey", true);
            getView().showForm(parameter);
        } else {
            getView().showTipNotification(
                    ResManager.loadKDString("暂无结算记录。", "PaymentBillList_5", "fi-cas-formplugin", new Object[]{}));
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String entryName = entryProp.getName();
        boolean multipaymenttype = (boolean) getModel().getValue("multipaymenttype");
        DynamicObject paymenttype = (DynamicObject) getModel().getValue("paymenttype");
        // Only rows added to "entry" get the header source ids. They also get the header payment
        // type, unless several payment types are allowed.
        if ("entry".equals(entryName)) {
            RowDataEntity[] rows = e.getRowDataEntities();
            if (rows.length > 0) {
                for (RowDataEntity row : rows) {
                    getModel().setValue("e_sourcebillid", getValue("sourcebillid"), row.getRowIndex());
                    getModel().setValue("e_sourcebillentryid", getValue("sourceentryid"), row.getRowIndex());
                    if (!multipaymenttype) {
                        getModel().setValue("e_paymenttype", paymenttype, row.getRowIndex());
                    }
                }
            }
        }
    }

    /**
     * 当支付渠道有值,且银行账户存在网银账户数据时,显示 网银账户 字段,否则不显示
     */
    private void isOnlinebankVisibility() {
        String paymentchannel = (String) getValue("paymentchannel");
        // The online bank account field needs both a payment channel and an online bank account on
        // the bank account.
        if (paymentchannel != null && isAcctBankExistOnlineBankAcct()) {
            getView().setVisible(true, "netbankacct");
        } else {
            getView().setVisible(false, "netbankacct");
        }
    }

    /**
     * 取消付款时，如果单据已经结算，则提示：该单据已经完成结算，如果继续操作，将会自动反结算对应的结算记录。是否继续？
     *
     * @param payObj 付款单
     * @return 是否存在结算记录
     */
    private Boolean cancelPayCheckSettle(DynamicObject payObj) {
        // Returns TRUE exactly when the confirm box has been shown. The caller relies on this to
        // hold back "cancelpay" until the "CONFIRM_CANCELPAY_SETTLE_CALLBACK" answer comes in.
        Boolean result = Boolean.FALSE;
        // 是否存在作为主方的结算记录
        boolean isExistsSettleByMain = SettleRecordQueryHelperForCas.isExistsSettlesByMain("ap_settlerecord", "cas_paybill", new Object[]{payObj.getPkValue()}, null);
        // 是否存在作为辅方的结算记录
        boolean isExistsSettleByAsst = SettleRecordQueryHelperForCas.isExistsSettlesByAsst("ap_settlerecord", "cas_paybill", new Object[]{payObj.getPkValue()}, null);
        // The bill counts as settled if it appears on either side of an "ap_settlerecord", as the
        // main side or as the assistant side.
        if (isExistsSettleByMain || isExistsSettleByAsst) {
            StringBuilder settleSb = new StringBuilder();
            // 该单据已经完成结算
            String billno = payObj.getString("billno");
            settleSb.append(String.format(ResManager.loadKDString("(%s)单据已经完成结算",
                            "PaymentBillList_28", "fi-cas-formplugin", new Object[]{}), billno));
            // 如果继续操作将会自动反结算对应的结算记录，是否继续？
            getView().showConfirm(settleSb.append("，")
                            .append(ResManager.loadKDString("如果继续操作将会自动反结算对应的结算记录，是否继续？",
                                    "PaymentBillList_29", "fi-cas-formplugin", new Object[]{}))
                            .toString(), MessageBoxOptions.YesNo,
                    ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_SETTLE_CALLBACK", this));
            result = Boolean.TRUE;
        }
        return result;
    }

    /**
     * 获取供应商或客户类型的收款人或付款人的编码
     *
     * @param payeeOrPayer     付款人或者收款人
     * @param payeeOrPayerType 付款人或者收款人类型
     * @param billName         单据名称
     * @return 编码
     */
    public String getPayeeOrPayerInfoNumber(Object payeeOrPayer, Object payeeOrPayerType, String billName) {
        // Returns an empty string when the type is neither supplier nor customer, when the payee
        // is empty, or when no record is found. payeeOrPayer is used as the primary key.
        String payeenumber = "";
        String entityNameTemp = "";
        String addressPropName = "";
        if (isSupplier(payeeOrPayerType)) {
            entityNameTemp = AsstActTypeEnum.SUPPLIER.getValue();
            addressPropName = "supplieraddress";
        }
        if (isCustomer(payeeOrPayerType)) {
            entityNameTemp = AsstActTypeEnum.CUSTOMER.getValue();
            addressPropName = "customeraddress";
        }
        if (!CasHelper.isEmpty(entityNameTemp) && !CasHelper.isEmpty(payeeOrPayer)) {
            DynamicObject supplierCustDO = BusinessDataServiceHelper.loadSingleFromCache(payeeOrPayer, entityNameTemp,
                    "number,"
                            + "entry_bank.isdefault_bank,entry_bank.bankaccount,"
                            + "entry_bank.bank,entry_bank.accountname,"
                            + "entry_address." + addressPropName);
            if (!CasHelper.isEmpty(supplierCustDO)) {
                payeenumber = supplierCustDO.getString("number");
            }
        }
        return payeenumber;
    }

    /**
     * 获取支付类型为个人或者公司的编码
     *
     * @param id   收款人id
     * @param type 类型
     * @return 编码
     */
    public String getUserOrOrgNumber(Object id, Object type) {
        // Returns an empty string unless the type is employee or company and a record with this id
        // exists.
        String entityNameTemp = "";
        String payeenumber = "";
        if (isUser(type)) {
            entityNameTemp = AsstActTypeEnum.EMPLOYEE.getValue();
        }
        if (isOrg(type)) {
            entityNameTemp = AsstActTypeEnum.COMPANY.getValue();
        }
        if (!CasHelper.isEmpty(entityNameTemp) && !CasHelper.isEmpty(id)) {
            DynamicObject userOrgDO = BusinessDataServiceHelper.loadSingleFromCache(id, entityNameTemp, "number");
            if (!CasHelper.isEmpty(userOrgDO)) {
                payeenumber = userOrgDO.getString("number");
            }
        }
        return payeenumber;
    }

    /**
     * 按各分录行付款类型配置的现金流量项目填充分录现金流量项目
     *
     * @param isCover         是否覆盖分录已有的现金流量项目
     * @param defaultFundItem 默认现金流量
     */
    private void fillFundflowItem(boolean isCover, DynamicObject defaultFundItem) {
        // Rows without a payment type, or whose payment type has no fundflow item, are skipped.
        // With isCover false, only empty entry items are filled.
        for (int i = 0; i < getModel().getEntryRowCount("entry"); i++) {
            DynamicObject e_paymenttype = (DynamicObject) getModel().getValue("e_paymenttype", i);
            if (EmptyUtil.isEmpty(e_paymenttype))
                continue;
            DynamicObject fundflowitem = e_paymenttype.getDynamicObject("fundflowitem");
            if (EmptyUtil.isEmpty(fundflowitem))
                continue;
            if (isCover) {
                setValue("e_fundflowitem", fundflowitem.getPkValue(), i);
            } else {
                setValueIfAbsent("e_fundflowitem", fundflowitem.getPkValue(), i);
            }
        }
    }

    /**
     * 是否是供应商类型
     */
    private static boolean isSupplier(Object payeeType) {
        return isAimType(AsstActTypeEnum.SUPPLIER, payeeType);
    }

    /**
     * 是否是客户类型
     */
    private static boolean isCustomer(Object payeeType) {
        return isAimType(AsstActTypeEnum.CUSTOMER, payeeType);
    }

    /**
     * 是否是员工类型
     */
    private static boolean isUser(Object payeeType) {
        return isAimType(AsstActTypeEnum.EMPLOYEE, payeeType);
    }

    /**
     * 是否是公司类型
     */
    private static boolean isOrg(Object payeeType) {
        return isAimType(AsstActTypeEnum.COMPANY, payeeType);
    }

    /**
     * 是否是其他类型
     */
    private static boolean isOther(Object payeeType) {
        return isAimType(AsstActTypeEnum.OTHER, payeeType);
    }

    private static boolean isAimType(AsstActTypeEnum asstactType, Object payeeType) {
        // Matches on the enum's string value, so a null or differently typed payeeType gives
        // false.
        return asstactType.getValue().equals(payeeType);
    }

    /**
     * 来源单据为指定单据类型时锁定结算组织
     */
    private boolean isLockSettleOrg() {
        String sourceBillType = getString("sourcebilltype");
        return "ap_finapbill".equals(sourceBillType) || "ar_finarbill".equals(sourceBillType)
                || "ap_payapply".equals(sourceBillType) || "pm_purorderbill".equals(sourceBillType);
    }

    /**
     * 结算类型为空，或结算类型属于 BANK、BUSINESS、CHECK 时返回 true
     */
    private boolean isClearFeeSettleType() {
        DynamicObject settleType = (DynamicObject) getModel().getValue("settletype");
        // A missing settlement type is treated like the bank, business and check types.
        if (settleType == null)
            return true;
        String settlementType = settleType.getString("settlementtype");
        return Objects.equals(settlementType, SettleMentTypeEnum.BANK.getValue())
                || Objects.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())
                || Objects.equals(settlementType, SettleMentTypeEnum.CHECK.getValue());
    }

    /**
     * 从表头获取是否有收款人信息，不含分录，包括其他类型
     */
    private boolean hasPayeeInfo() {
        String payeeformid = getString("payeetype");
        // A missing payee is parsed as 0. Any other value must have a numeric string form.
        Long payeeId = Long.parseLong((getValue("payee") == null) ? "0" : getValue("payee").toString());
        String payeeType = getString("payeetype");
        // For the "other" payee type, only a non-blank payee name counts, and the payee id is
        // ignored.
        if (isOther(payeeType))
            return kd.bos.dataentity.utils.StringUtils.isNotBlank(getValue("payeename"));
        if (CasHelper.isNotEmpty(payeeformid) && CasHelper.isNotEmpty(payeeId))
            return true;
        return false;
    }

    /**
     * Only the "signbeforecommitbe" callback is handled. After a successful signature,
     * "beforecommitbe" runs with the signature data in its options. "commitbe" runs only if that
     * step succeeds.
     */
    public void signCallback(SignCallbackEvent evt) {
        if (evt.getCallbackId().equals("signbeforecommitbe")) {
            ClientMethodResult ret = evt.getResult();
            if (ret.getSuccess()) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("ishasright", "true");
                operateOption.setVariableValue("signCallbackFlag", "true");
                operateOption.setVariableValue("signFirstSave", "false");
                operateOption.setVariableValue("signResult", SerializationUtils.toJsonString(evt.getResult().getResult()));
                operateOption.setVariableValue("clearResult", evt.getClearText());
                OperationResult operationResult = getView().invokeOperation("beforecommitbe", operateOption);
                if (operationResult.isSuccess()) {
                    getView().invokeOperation("commitbe");
                } else {
                    logger.info(" signcallback fail ");
                    if (EmptyUtil.isNoEmpty(operationResult.getMessage())) {
                        evt.getView().showTipNotification(operationResult.getMessage());
                    }
                }

            } else {
                logger.info(" signbeforecommitbe SignCallbackEvent fail ");
            }
        }
    }
}
