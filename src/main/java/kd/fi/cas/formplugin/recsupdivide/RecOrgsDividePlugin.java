/*
 * Runs a dialog that splits part of a claim record off to another settlement organization. The
 * opener passes the original claim's data as JSON in the "formPOJO" custom parameter, and every
 * handler re-reads it through getRecData. On bind the dialog prefills fund flow item, remark and
 * currency from that data. While the user edits, it prorates the original fee and discount from
 * the entered actual amount and keeps receivable amount equal to actual plus discount plus fee. On
 * a successful "btnok" operation it checks the split amounts against the original, returns them
 * with a uuid to the parent and closes.
 */
package kd.fi.cas.formplugin.recsupdivide;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;

/**
 * 认领单,组织间拆分
 */

public class RecOrgsDividePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // The settlement organization lookup filter is attached here, while listeners are
        // registered and before the user can open the lookup.
        super.registerListener(e);
        fillSettleOrg();
    }

    private void fillSettleOrg(){
        BasedataEdit settleorg = getControl("settleorg");
        // Runs each time the lookup opens: it always limits the list by orgFuncId "10" and, when
        // the claim data names a settlement organization, also excludes that id so the split
        // cannot target the claim's own organization.
        settleorg.addBeforeF7SelectListener(select -> {
            ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
            showParam.setCustomParam("orgFuncId","10");
            // 过滤掉 f7settleorg 的 id
            // 回显判空
            Map<String, Object> recData = getRecData();
            // This return only leaves the listener, so without claim data the lookup still opens
            // with just the function filter.
            if (CasHelper.isEmpty(recData))  return;
            Object settleorgId = recData.get("settleorg");

            if (CasHelper.isNotEmpty(settleorgId)) {
                showParam.getListFilterParameter().getQFilters().add(new QFilter("id","!=",settleorgId));
            }
        });
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // tips
        AmountEdit fee = this.getControl("fee");
        // Both tips tell the user that an unspecified fee or discount is prorated from the actual
        // amount, which is what propertyChanged does.
        fee.addTips(new Tips("text",null,new LocaleString(getFeeTip()),false,null));

        AmountEdit discountamt = this.getControl("discountamt");
        discountamt.addTips(new Tips("text",null,new LocaleString(getDiscountTip()),false,null));


        Map<String, Object> recData = getRecData();
        if (CasHelper.isEmpty(recData)) return;
        Object e_remark = recData.get("e_remark");// 认领单的摘要
        Object e_fundflowitem = recData.get("e_fundflowitem");// 资金流向
        // The fund flow item is copied even when it is null, while remark and currency below are
        // only set when present, so their existing values are kept otherwise.
        this.getModel().setValue("fundflowitem",e_fundflowitem);
        if (CasHelper.isNotEmpty(e_remark)){
            this.getModel().setValue("remark",e_remark);
        }
        Object currency = recData.get("currency");// 币别
        if (CasHelper.isNotEmpty(currency)){
            this.getModel().setValue("currency",currency);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty iDataEntityProperty = e.getProperty();
        String propertyName = iDataEntityProperty.getName();
        Map<String, Object> recData = getRecData();
        if (recData == null) recData = new HashMap<>();
        // A missing or empty formPOJO is treated as empty data, so the original amounts read as
        // null.
        BigDecimal e_actamt = (BigDecimal) recData.get("e_actamt");
        BigDecimal e_fee = (BigDecimal) recData.get("e_fee");
        BigDecimal e_discountamt = (BigDecimal) recData.get("e_discountamt");
        switch (propertyName){
            case "actamt":
                BigDecimal actamt = (BigDecimal) getModel().getValue("actamt");
                // Receivable amount is refreshed from the current actual amount, fee and discount
                // before any proration.
                getnReceivableamt();
                // If actual amount was cleared or the claim has no original actual amount, fee and
                // discount are left as they are.
                if (actamt==null||e_actamt==null) break;
                if (CasHelper.isNotEmpty(e_fee)){
                    // Scales the original fee by the share of the original actual amount being
                    // split off.
                    BigDecimal fee = getDivideAmount(e_actamt, actamt,e_fee);
                    getModel().setValue("fee",fee);
                }
                if (CasHelper.isNotEmpty(e_discountamt)){
                    BigDecimal discountamt = getDivideAmount(e_actamt, actamt,e_discountamt);
                    getModel().setValue("discountamt",discountamt);
                }
                break;
            case "fee":
            case "discountamt":
                // 计算应收金额
                getnReceivableamt();
                break;
            case "settleorg":
                // 结算组织未初始化时不可选
                DynamicObject settleorg = (DynamicObject) this.getModel().getValue("settleorg");
                // An organization whose system is not initialized is rejected: the user is
                // notified and the field is reset to null.
                if (CasHelper.isNotEmpty(settleorg)&&!SystemStatusCtrolHelper.isInitEnable(settleorg.getLong("id"))){
                    this.getView().showTipNotification(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(settleorg, "name")));
                    this.getModel().setValue("settleorg",null);
                    return;
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        // Validation only runs after the OK operation itself succeeded; other operations are
        // ignored here.
        if ("btnok".equals(operateKey) && opResult.isSuccess()) {
            // 回显判空
            Map<String, Object> recData = getRecData();
            if (CasHelper.isEmpty(recData)) return;
            // 原认领单手续费 e_ 来自认领单
            BigDecimal e_fee = (BigDecimal) recData.get("e_fee");
            BigDecimal e_discountamt = (BigDecimal) recData.get("e_discountamt");
            // 认领的[未锁定金额]
            BigDecimal e_unlockamt = (BigDecimal) recData.get("e_unlockamt");
            // 判空
            if (CasHelper.isEmpty(e_fee)) e_fee = BigDecimal.ZERO;
            if (CasHelper.isEmpty(e_discountamt))  e_discountamt = BigDecimal.ZERO;
            if (CasHelper.isEmpty(e_unlockamt))  e_unlockamt = BigDecimal.ZERO;
            // 认领弹窗单
            BigDecimal actamt = getBigDecimalProp("actamt");
            BigDecimal fee = getBigDecimalProp("fee");
            BigDecimal discountamt = getBigDecimalProp("discountamt");

            // Split fee and discount may not exceed the originals, e.g. an original fee of 10 with
            // a split fee of 12 is rejected.
            if (e_fee.compareTo(fee)<0 || e_discountamt.compareTo(discountamt)<0){
                this.getView().showTipNotification(ResManager.loadKDString("清分的手续费必须小于等于所选分录行的手续费，清分的现金折扣必须小于等于所选分录行的现金折扣",
                        "RecOrgsDividePlugin_2", "fi-cas-formplugin"));
                return;
            }

            // The unlocked amount must cover actual plus fee plus discount, e.g. unlocked 1000
            // with actual 950, fee 30 and discount 30 gives 1010 and is rejected.
            if (e_unlockamt.compareTo(actamt.add(fee).add(discountamt))<0){
                this.getView().showTipNotification(ResManager.loadKDString("清分的实收金额必须小于等于“所选分录行的未锁定金额-现金折扣-手续费”",
                        "RecOrgsDividePlugin_3", "fi-cas-formplugin"));
                return;
            }
            // 判负 --------------
            if (actamt.compareTo(BigDecimal.ZERO)<0||fee.compareTo(BigDecimal.ZERO)<0||discountamt.compareTo(BigDecimal.ZERO)<0){
                this.getView().showTipNotification(ResManager.loadKDString("所填写的金额必须为正数,请检查",
                        "RecOrgsDividePlugin_4", "fi-cas-formplugin"));
                return;
            }
            BigDecimal e_actamt = (BigDecimal) recData.get("e_actamt");
            // 1.除不尽,是可能的 sum(多笔分按比例清分 手续费+折扣)= > 用户明确的原手续费
            // 2.而实收则不会存在(因为所有实收累加===认领单实收)
            if (e_actamt != null && actamt.compareTo(e_actamt)>=0){// 实收已经分完
                if (e_discountamt.compareTo(discountamt)!=0||e_fee.compareTo(fee)!=0){
                    this.getView().showTipNotification(ResManager.loadKDString("所有实收金额额度已经清分完毕,请把现金折扣和手续费一并补充完毕",
                            "RecOrgsDividePlugin_5", "fi-cas-formplugin"));
                    return;
                }
            }

            // The parent receives the entered amounts plus settleorg and fundflowitem as read from
            // the model.
            Map<String, Object> parentData = new HashMap<>();
            IDataModel model = this.getModel();
            parentData.put("discountamt",discountamt);
            parentData.put("fee",fee);
            parentData.put("remark",model.getValue("remark"));
            parentData.put("actamt",actamt);
            parentData.put("receivableamt",model.getValue("receivableamt"));
            parentData.put("settleorg",model.getValue("settleorg"));
            parentData.put("fundflowitem",model.getValue("fundflowitem"));
            Object uuid = recData.get("uuid");
            // The opener's uuid is kept when it supplied one; otherwise a new one is generated.
            if (CasHelper.isEmpty(uuid)) {
                uuid = generateUUIDShort();
            }
            parentData.put("uuid",uuid);

            // Data goes back to the parent before the dialog closes.
            this.getView().returnDataToParent(parentData);
            this.getView().close();
        }
    }

    /**
     * Treats an unset amount field as zero, so the sums and comparisons never meet null.
     */
    private BigDecimal getBigDecimalProp(String prop){
        BigDecimal value = (BigDecimal) this.getModel().getValue(prop);
        if (CasHelper.isEmpty(value))  value=BigDecimal.ZERO;
        return value;
    }

    /**
     * 应收金额 = 实收金额 + 现金折扣 + 手续费
     */
    private void getnReceivableamt() {
        // Receivable amount = actual + discount + fee, e.g. 900 + 50 + 10 = 960, with unset fields
        // counted as zero.
        BigDecimal actamt = getBigDecimalProp("actamt");
        BigDecimal discountamt = getBigDecimalProp("discountamt");
        BigDecimal fee = getBigDecimalProp("fee");
        this.getModel().setValue("receivableamt",actamt.add(discountamt).add(fee));
    }
    private String generateUUIDShort() {
        // The id is "src", a 14-digit timestamp and the first 10 hex characters of a random UUID,
        // 27 characters in all.
        String currtime = DateUtils.formatString(new Date(), "yyyyMMddHHmmss");
        return "src" + currtime + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    private BigDecimal getDivideAmount(BigDecimal total,BigDecimal actm,BigDecimal dividedMount){
        // The ratio is rounded to 6 places before multiplying, e.g. total 3000, part 1000,
        // original fee 10: 0.333333 × 10 = 3.33333, set to 3.3333; a zero total makes divide throw
        // ArithmeticException.
        BigDecimal divide = actm.divide(total,6, RoundingMode.HALF_UP).multiply(dividedMount).setScale(4, RoundingMode.HALF_UP);
        return divide;
    }

    private String getFeeTip(){
        // Loads the localized fee tip by resource key from the fi-cas-formplugin project.
        return ResManager.loadKDString("如未指定清分手续费，将根据清分的实收金额按比例拆分原手续费（如有）。",
                "RecOrgsDividePlugin_0", "fi-cas-formplugin");
    }
    private String getDiscountTip(){
        // Loads the localized discount tip the same way, under key RecOrgsDividePlugin_1.
        return ResManager.loadKDString("如未指定清分现金折扣，将根据清分的实收金额按比例拆分原现金折扣（如有）。",
                "RecOrgsDividePlugin_1", "fi-cas-formplugin");
    }

    /** The claim data the opener passed as "formPOJO", or null when it passed none. */
    private Map<String, Object> getRecData() {
        // The parameter is parsed again on every call, so each handler gets a fresh map and
        // nothing is cached between events.
        Object formPOJO = this.getView().getFormShowParameter().getCustomParam("formPOJO");
        return formPOJO == null ? null : (Map<String, Object>) JSON.parseObject(formPOJO.toString(), Map.class);
    }

}
