package kd.fi.cas.formplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.Format;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.CasBillEdit;
import kd.fi.cas.formplugin.helper.InitCheckPluginHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

public class PaymentBillEdit extends CasBillEdit implements ClickListener, RowClickEventListener, SignCallbackLisenter {

    private String labCurrencySign;  //币别符号
    private int currencyAmtprecision; //币别金额精度
    private Format currencyFormat;


    private void clearBalanceValue() {
        ((Label) this.getControl("balancelb")).setText(ResManager.loadKDString("即时余额：", "PaymentBillEdit_5", "fi-cas-formplugin", new Object[0]));
        LocaleString content = new LocaleString(ResManager.loadKDString("付款账户当前时点余额。付款账户即时余额取值来源有银企互联余额表、出纳/资金结算日记账；系统支持四种取值模式：（1）完全取自余额表；（2）完全取自日记账；（3）优先取余额表，再取日记账；（4）开通银企取余额表，未开通银企取日记账。具体采取何种模式请前往【系统服务云】-【配置工具】-【系统参数】-【资金云】-【资金公共服务】中查看。", "PaymentBillEdit_6", "fi-cas-formplugin", new Object[0]));
        ((Label) this.getControl("balancelb")).addTips(new Tips("text", (String) null, content, false, (List) null));
        DynamicObject currency = getDynamicObject("currency");
        Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
        // When isdiffcur is set, the balance is shown in dpcurrency instead of the bill currency.
        if (isDiffCur) {
            currency = this.getDynamicObject("dpcurrency");
        }
        if (!CasHelper.isEmpty(currency)) {
            this.labCurrencySign = currency.getString("sign");
            this.currencyAmtprecision = currency.getInt("amtprecision");
            this.initFormat();
            ((Label) this.getControl("balancev")).setText(this.currencyFormat.format(BigDecimal.ZERO));
        } else {
            ((Label) this.getControl("balancev")).setText("￥0.00");
        }

    }

    private void clearRBalanceValue() {
        ((Label) this.getControl("rbalancelb")).setText(ResManager.loadKDString("即时余额：", "PaymentBillEdit_5", "fi-cas-formplugin", new Object[0]));
        LocaleString content = new LocaleString(ResManager.loadKDString("收款账户当前时点余额。付款账户即时余额取值来源有银企互联余额表、出纳/资金结算日记账；系统支持四种取值模式：（1）完全取自余额表；（2）完全取自日记账；（3）优先取余额表，再取日记账；（4）开通银企取余额表，未开通银企取日记账。具体采取何种模式请前往【系统服务云】-【配置工具】-【系统参数】-【资金云】-【资金公共服务】中查看。", "PaymentBillEdit_6_1", "fi-cas-formplugin", new Object[0]));
        ((Label) this.getControl("rbalancelb")).addTips(new Tips("text", (String) null, content, false, (List) null));
        DynamicObject currency = getDynamicObject("currency");
        Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
        // When isdiffcur is set, the balance is shown in dpcurrency instead of the bill currency.
        if (isDiffCur) {
            currency = this.getDynamicObject("dpcurrency");
        }
        if (!CasHelper.isEmpty(currency)) {
            this.labCurrencySign = currency.getString("sign");
            this.currencyAmtprecision = currency.getInt("amtprecision");
            this.initFormat();
            ((Label) this.getControl("rbalancev")).setText(this.currencyFormat.format(BigDecimal.ZERO));
        } else {
            ((Label) this.getControl("rbalancev")).setText("￥0.00");
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // These entry fields are re-enabled on every click, before the key is checked.
        this.getView().setEnable(true, 0, new String[]{"e_payableamt", "e_discountamt", "contractnumber", "e_corebillno", "e_corebillentryseq"});
        Control c = (Control) evt.getSource();
        // The key is lower-cased, so the cases below match however the control key is written.
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "changepayer":
                this.changePayerPage();
                break;
            case "addpayeelb1":
                this.addPayee();
                break;
            case "addpayeelb2":
                this.addPayee();
                break;
            case "changepayee":
                this.changePayeePage();
                break;
            case "settletnumber":
                settleNumberClick();
                break;
            case "applyname":
                // Clicking the name label opens the F7 selector of applyid.
                BasedataEdit applyF7 = (BasedataEdit) this.getControl("applyid");
                applyF7.click();
                break;
        }

    }

    /**
     * 信用证结算方式下，按参数从到账单中选择并下推生成分录
     */
    private void settleNumberClick() {
        DynamicObject settleType = (DynamicObject) this.getModel().getValue("settletype");
        // Nothing happens unless the settlement type is credit.
        if (EmptyUtil.isNoEmpty(settleType) && SettleMentTypeEnum.CREDIT.getValue().equals(settleType.getString("settlementtype"))) {
            // The payment method parameter is read for the lc app, for the bill's org.
            String appId = AppMetadataCache.getAppInfo("lc").getId();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            AppParam param = new AppParam();
            param.setAppId(appId);
            param.setOrgId(org.getLong("id"));
            param.setViewType("08");
            //获取该组织下的付款方式参数
            String paymethod = (String) SystemParamServiceHelper.loadAppParameterFromCache(param, "paymethod");
            // Only payment method "0" opens the arrival selection. Any other value does nothing.
            if ("0".equals(paymethod)) {
                // This action id is handled by the "settletnumber" branch of closedCallBack.
                CloseCallBack closeCallBack = new CloseCallBack(this, "settletnumber");
                QFilter qFilterSour = new QFilter("arrivalstatus", "=", "arrival_confirm");
                qFilterSour.and(new QFilter("arrivalway", "!=", "protest"));
                // The SQL expression compares two columns of the same arrival row, so only
                // arrivals whose arrival amount still exceeds the locked amount can be picked.
                qFilterSour.and(QFilter.sqlExpress("arrivalamount", ">", "flockamount"));
                qFilterSour.and(new QFilter("isinit", "=", '0'));
                qFilterSour.and(new QFilter("eassrcid", "=", ""));
                CasBotpHelper.doBeforeDraw(this.getView(), "lc_arrival", this.getModel().getDataEntityType().getName(), false,qFilterSour,closeCallBack);
            }
        }
    }



    private void changePayeePage() {
        this.opreatePayee(Boolean.FALSE);
    }

    private void addPayee() {
        this.opreatePayee(Boolean.TRUE);
    }

    /**
     * 打开收款信息页面
     *
     * @param isAddNew 是否以新增状态打开
     */
    private void opreatePayee(Boolean isAddNew) {
        Map<String, Object> paramMap = new HashMap();
        if (isHwControl()) {
            paramMap.put("hw_payeesiteid", this.getValue("hw_payeesiteid"));
        }
        paramMap.put("org", this.getPk("org"));
        paramMap.put("asstActType", this.getString("payeetype"));
        paramMap.put("isBE", this.isBePay());//是否跨主体付款
        // The pk of the bill type is sent, or null when no bill type is set.
        paramMap.put("billtype", Optional.ofNullable(getDynamicObject("billtype")).map(DataEntityBase::getPkValue).orElse(null));//单据类型
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("cas_addpayee");
        parameter.setStatus(isAddNew ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        parameter.getCustomParams().putAll(paramMap);
        // The form opens modally. Its result comes back through the "addpayee" branch of
        // closedCallBack.
        parameter.setCloseCallBack(new CloseCallBack(this, "addpayee"));
        this.getView().showForm(parameter);
    }

    /**
     * 新增收款信息返回
     */
    private void addPayeeValue(Map<String, Object> resultMap) {
        this.setValue("payeeformid", resultMap.get("payeeformid"));
        this.setValue("payee", resultMap.get("payee"));
        this.setValue("payeename", resultMap.get("payeename"));
        if (isHwControl()) {
            this.setValue("hw_payeesiteid", resultMap.get("hw_payeesiteid"));
            this.setValue("scorg", resultMap.get("scorg"));
        }
        this.setValue("payeenumber", resultMap.get("payeenumber"));

        this.setValue("payeeaccformid", resultMap.get("payeeaccformid"));
        this.setValue("payeeacctbank", resultMap.get("payeeacctbank"));
        this.setValue("payeeacctcash", resultMap.get("payeeacctcash"));
        this.setValue("payeebanknum", resultMap.get("payeebanknum"));
        this.setValue("payeebank", resultMap.get("payeebank"));
        this.setValue("payeebankname", resultMap.get("payeebankname"));

        this.setValue("recaccbankname", resultMap.get("recaccbankname"));
        String beBankNumber = (String) resultMap.get("recbanknumber");
        this.setValue("recbanknumber", beBankNumber);
        this.setValue("reccountry", resultMap.get("reccountry"));
        this.setValue("recprovince", resultMap.get("recprovince"));
        this.setValue("reccity", resultMap.get("reccity"));
        this.setValue("recswiftcode", resultMap.get("swift_code"));
        this.setValue("recroutingnum", resultMap.get("routingnum"));
        this.setValue("recothercode", resultMap.get("other_code"));
        this.setValue("recbankaddress", resultMap.get("address_eng"));
        this.setValue("recemail", resultMap.get("payeeemail"));
        this.setValue("payeecurrency", resultMap.get("payeecurrency"));
        this.setValue("recaddress", resultMap.get("payeeaddress"));
        //给单据上对应挂接的收款银行ID赋值
        this.setValue("supplierBankId", resultMap.get("supplierBankId"));

        PaymentBillPluginHelper.fillProxyBeBankInfo(this.getModel(), this.getView(), true);
        
        Boolean isDiffCur = (Boolean) this.getValue("isdiffcur");
        Object recCurId = resultMap.get("payeecurrency");
        // The bill currency follows the payee currency only when it is present and non-zero, the
        // bill was not created by BOTP, and isdiffcur is set.
        if (recCurId != null && ((Long) recCurId).intValue() != 0 && !this.isBotpCreate() && isDiffCur) {
            this.setValue("currency", resultMap.get("payeecurrency"));
        }

        // Only a supplier payee brings a settlement type, and it is applied only when it is
        // non-null and differs from the current one.
        if (AsstActTypeEnum.SUPPLIER.getValue().equals(this.getModel().getValue("payeetype"))) {
            DynamicObject new_settletype = (DynamicObject) resultMap.get("settlment");
            DynamicObject old_settletype = (DynamicObject) this.getModel().getValue("settletype");
            if (!CasHelper.isEquals(new_settletype, old_settletype) && new_settletype != null) {
                this.setValue("settletype", new_settletype);
            }
        }

        this.setPayeeInfo4Lb();
        // Payee data has just been filled in, so the add panel is hidden without checking
        // hasPayeeInfo.
        this.getView().setVisible(false, new String[]{"flex_addpayee"});
        this.getView().setVisible(true, new String[]{"flex_payeeinfo"});
    }

    /**
     * 收款信息变更后,刷新收款信息显示及面板可见性.
     */
    private void changePayeeValue() {
        this.setPayeeInfo4Lb();
        // The add panel and the payee info panel are always shown the opposite way to each other.
        boolean addpayView = this.hasPayeeInfo();
        this.getView().setVisible(!addpayView, new String[]{"flex_addpayee"});
        this.getView().setVisible(addpayView, new String[]{"flex_payeeinfo"});
    }

    private void setPayeeInfo4Lb() {
        String payeeformid = this.getString("payeetype");
        List<String> payeetypeList = Arrays.asList("bos_org", "bd_supplier", "bd_customer", "bos_user");
        // A missing payee becomes id 0. The picture lookup still runs with 0 and falls back to the
        // default icon when it returns null.
        Long payeeId = Long.parseLong(this.getValue("payee") == null ? "0" : this.getValue("payee").toString());
        String payeeType = this.getString("payeetype");
        // Payees of the "other" type have no base data, so the typed payee name is shown as it is.
        if (isOther(payeeType)) {
            this.setValue("payeenamev", this.getValue("payeename"));
        } else if (CasHelper.isNotEmpty(payeeformid) && payeetypeList.contains(payeeformid) && CasHelper.isNotEmpty(payeeId)) {
            DynamicObject payeeObj = BusinessDataServiceHelper.loadSingleFromCache(payeeId, payeeformid, "name");
            this.setValue("payeenamev", CasHelper.getLocalValue(payeeObj, "name"));
        }

        Image payeePic = (Image) this.getControl("payeepic");
        String defaultUrl = BaseDataHelper.getPictureUrl(payeeId, payeeformid);
        defaultUrl = defaultUrl == null ? "/icons/pc/entrance/cn_sk_80_80.png" : defaultUrl;
        payeePic.setUrl(defaultUrl);
        ((Label) this.getControl("payeebanknumv")).setText(StringUtils.splitString(this.getString("payeebanknum"), 4, " "));
        ((Label) this.getControl("payeebanknamev")).setText(this.getString("payeebankname"));
        ((Label) this.getControl("recaccbanknamev")).setText(this.getString("recaccbankname"));
        ((Label) this.getControl("recbanknumberv")).setText(this.getString("recbanknumber"));
    }

    private void changePayerPage() {
        DynamicObject settleType = this.getDynamicObject("settletype");
        Object sourceBillType = this.getModel().getValue("sourcebilltype");
        Map<String, Object> payerInfo = new HashMap();
        payerInfo.put("cash", BaseDataHelper.isSettleTypeCash(settleType));
        payerInfo.put("virtual", BaseDataHelper.isSettleTypeVirtual(settleType));
        payerInfo.put("sourceBillType", sourceBillType);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("cas_changepayer");
        parameter.getCustomParams().putAll(payerInfo);
        // The result comes back through the "changepayer" branch of closedCallBack, which ignores
        // a null return.
        parameter.setCloseCallBack(new CloseCallBack(this, "changepayer"));
        this.getView().showForm(parameter);
    }

    private void changePayerValue(Map<String, Object> returnMap) {
        // Changing the org sets this flag, but any change of payer cash or bank account clears it
        // again. The currency is reset to the org's base currency only when the org changed and
        // both accounts stayed the same. Keep the account checks after the org check.
        boolean isChangeCur = false;
        IBillModel model = (IBillModel) this.getModel();
        DynamicObject new_org = (DynamicObject) returnMap.get("org");
        DynamicObject old_org = (DynamicObject) model.getValue("org");
        // The base currency is looked up before the comparison, so the returned map must always
        // carry a non-null org.
        DynamicObject cur = OrgHelper.getBaseCurrency((Long) new_org.getPkValue());
        if (!CasHelper.isEquals(new_org, old_org)) {
            this.setValue("org", new_org);
            this.setValue("basecurrency", cur);
            // A draft bill picked under the old org is cleared when the org changes.
            this.setValue("draftbill", null);
            isChangeCur = true;
        }

        DynamicObject new_acctcash = (DynamicObject) returnMap.get("payeracctcash");
        DynamicObject old_acctcash = (DynamicObject) model.getValue("payeracctcash");
        if (!CasHelper.isEquals(new_acctcash, old_acctcash)) {
            this.setValue("payeracctcash", new_acctcash);
            isChangeCur = false;
        }

        DynamicObject new_acctbank = (DynamicObject) returnMap.get("payeracctbank");
        DynamicObject old_acctbank = (DynamicObject) model.getValue("payeracctbank");
        if (!CasHelper.isEquals(new_acctbank, old_acctbank)) {
            this.setValue("payeracctbank", new_acctbank);
            isChangeCur = false;
        }

        DynamicObject new_bank = (DynamicObject) returnMap.get("payerbank");
        DynamicObject old_bank = (DynamicObject) model.getValue("payerbank");
        if (!CasHelper.isEquals(new_bank, old_bank)) {
            this.setValue("payerbank", new_bank);
        }

        this.setPayerInfo4Lb();
        // This runs after setPayerInfo4Lb, so the labels are refreshed before the currency
        // changes.
        if (isChangeCur) {
            this.setValue("currency", cur);
        }


        // Blank values on the new org leave the existing credit code and payer number as they are.
        String uniformsocialcreditcode = new_org.getString("uniformsocialcreditcode");
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(uniformsocialcreditcode)) {
            this.setValue("uniformsocialcreditcode", uniformsocialcreditcode);
        }
        String payerNumber = new_org.getString("number");
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(payerNumber)) {
            this.setValue("payernumber", payerNumber);
        }
        this.setValue("openorg", returnMap.get("openorg"));
        // The settlement org is updated last, after org, accounts and currency have been set.
        this.settleOrg(true);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Map<String, Object> resultMap;
        if ("changepayer".equals(e.getActionId())) {
            resultMap = (Map) e.getReturnData();
            if (resultMap != null) {
                this.changePayerValue(resultMap);
            }
        } else if ("addpayee".equals(e.getActionId())) {
            resultMap = (Map) e.getReturnData();
            if (resultMap != null) {
                this.addPayeeValue(resultMap);
                // The cross-pay value is worked out only after the payee fields are filled.
                this.setCrossPayValue();
            }
        } else if ("beforesubmit".equals(e.getActionId())) {
            String confirm = (String) e.getReturnData();
            // Only an "ok" reply triggers submit. A null or any other reply does nothing.
            if (confirm != null && confirm.equals("ok")) {
                this.getView().invokeOperation("submit");
            }
        } else if ("beforesubmitnew".equals(e.getActionId())) {
            String confirm = (String) e.getReturnData();
            // Only an "ok" reply triggers submit-and-new.
            if (confirm != null && confirm.equals("ok")) {
                this.getView().invokeOperation("submitandnew");
            }
        }  else if (kd.bos.dataentity.utils.StringUtils.equals(e.getActionId(), "KEY_DIFFPAY_CALLBACK")) {
            Map<String, Object> data = (Map) e.getReturnData();
            if (data != null) {
                OperateOption option = OperateOption.create();
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    // Null values are skipped. All other values are passed as their toString text.
                    if (entry.getValue() != null) {
                        option.setVariableValue((String) entry.getKey(), entry.getValue().toString());
                    }
                }
                // This is set after the loop, so it overrides any payConfirm value in the returned
                // data.
                option.setVariableValue("payConfirm", "1");
                this.getView().invokeOperation("pay", option);
            }
        } else if (kd.bos.dataentity.utils.StringUtils.equals(e.getActionId(), "CALLBACK_SELECTDRAFT")) {
            Object draftIdList = e.getReturnData();
            if (draftIdList != null) {
                OperateOption option = OperateOption.create();
                // The selected draft IDs reach the pay operation as one JSON string.
                option.setVariableValue("draftids", JSON.toJSONString(draftIdList));
                this.getView().invokeOperation("pay", option);
            }
        } else if (kd.bos.dataentity.utils.StringUtils.equals(e.getActionId(), "settletnumber")) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
            if (EmptyUtil.isNoEmpty(rows)) {
                // Existing entries are deleted before the draw, so a selection replaces the entry
                // rows rather than adding to them. An empty selection keeps them.
                this.getModel().deleteEntryData("entry");
                CasBotpHelper.doDraw(this.getView(), "lc_arrival", this.getModel().getDataEntityType().getName(), rows);
            }
        }
        // This and the init check below run after every callback, whatever its action id.
        PaymentBillPluginHelper.isSchePayEditable(this, this.getModel());

        DynamicObject org = this.getDynamicObject("org");
        InitCheckPluginHelper.checkInitForPlugin(this.getView(), org, new String[]{"bar_save", "bar_submit"});
    }

}
