/*
 * Manages the draft-note part of the payment bill edit form. It shows either the note total or the
 * balance labels, depending on settlement type and organization parameters, and limits the draft
 * picker to eligible receivable, pool and payable notes. It also fills the first entry row from
 * the chosen notes and checks the endorse and recbook operations before they run. Two page-cache
 * keys carry state between events: "doDraftAllocation" lets a re-invoked endorse skip the
 * electronic-note check once, and "endorseRecBill" holds the receipt bill the user picked. That id
 * is passed to save/submit and then used to rebuild the payment-to-receipt link after a successful
 * save.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.text.Format;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.param.AppParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.business.helper.PayBillHepler;
import kd.fi.cas.consts.Constants;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.helper.InitCheckPluginHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Bill plugin with no fields of its own; anything that must survive from one event to the next,
 * such as a confirm answer or a chosen receipt bill, is kept in the view's page cache rather than
 * on the instance.
 */
public class PaymentBillDraftEditPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The before-F7 listener is attached here so it is in place before the user can open the
        // draft note picker.
        initDraftBillF7();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Recomputed after each data bind so the total label and locked fields match the loaded
        // bill rather than defaults.
        DynamicObject settleType = (DynamicObject) getModel().getValue("settletype");
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        setAmountLabelVisible(settleType, org);
    }

    /**
     * Picks the visibility flag from a cdm application parameter of view "08" for the org,
     * choosing the key by settlement type: business or bank uses "isdraft", promissory uses
     * "ispromissorynote", check uses "ischeck". Any other type, or a missing org or settle type,
     * leaves it false. It then swaps the two label pairs and, for certain source bill types, locks
     * fields so carried-over notes cannot be changed.
     */
    private void setAmountLabelVisible(DynamicObject settleType, DynamicObject org) {
        boolean visible = false;
        if(Objects.nonNull(org) && Objects.nonNull(settleType)) {
            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            Object settlementType = settleType.get("settlementtype");
            if (Objects.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue()) || Objects.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
                visible = (Boolean) SystemParamServiceHelper.getAppParameter(appId, "08", (Long) org.getPkValue(), "isdraft");
            } else if (Objects.equals(settlementType, SettleMentTypeEnum.PROMISSORY.getValue())) {
                visible = (Boolean) SystemParamServiceHelper.getAppParameter(appId, "08", (Long) org.getPkValue(), "ispromissorynote");
            } else if (Objects.equals(settlementType, SettleMentTypeEnum.CHECK.getValue())) {
                visible = (Boolean) SystemParamServiceHelper.getAppParameter(appId, "08", (Long) org.getPkValue(), "ischeck");
            }
            // The total is refreshed whenever org and settle type are both set, even if the flag
            // comes back false and the total label is then hidden.
            draftAmountSum();
        }
        // The balance pair and the draft total pair are always shown opposite to each other; e.g.
        // a check settlement with ischeck true shows draftamttotal and hides balancelb and
        // balancev.
        getView().setVisible(!visible, "balancelb", "balancev");
        getView().setVisible(visible, "draftamttotaltital", "draftamttotal");

        DynamicObjectCollection draftbill = (DynamicObjectCollection) getModel().getValue("draftbill");
        String sourcebilltype = (String)getModel().getValue("sourcebilltype");
        // Applies only when notes are visible and selected and the bill came from a pay apply
        // bill; if PayBillHepler finds every chosen note id on that source, settletype and
        // draftbill are disabled.
        if (visible && draftbill != null && draftbill.size() > 0 && "cas_payapplybill".equals(sourcebilltype)) {
            List<Long> draftBillIdList = (List<Long>) draftbill.stream().map(d -> d.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            boolean isDraftAllInPayApplyBill = PayBillHepler.checkDraftAllInPayApplyBill(this.getModel().getDataEntity(), draftBillIdList);
            if(isDraftAllInPayApplyBill) {
                this.getView().setEnable(false, "settletype","draftbill");
            }
        }else if(visible && "cdm_drafttradebill".equals(sourcebilltype)){
            DynamicObject drafttradebill = BusinessDataServiceHelper.loadSingle("cdm_drafttradebill",
                    "id", new QFilter("tradetype", "=", "refund").and("id", "=", this.getModel().getValue("sourcebillid")).toArray());
            if(drafttradebill != null && !"0".equals(drafttradebill.getString("id"))){
                this.getView().setEnable(false, "settletype","draftbill","paymentchannel");
            }
        }
    }
    /**
     * 汇总票据金额
     */
    private void draftAmountSum() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("cas_draftinfo");
        BigDecimal draftAmountSum = BigDecimal.ZERO;
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        if (EmptyUtil.isNoEmpty(entryEntity)) {
            draftAmountSum = entryEntity.stream().map(d -> d.getBigDecimal("transamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        } else {
            DynamicObjectCollection draftBills = this.getModel().getDataEntity().getDynamicObjectCollection("draftbill");
            draftAmountSum = draftBills.stream().filter(d -> d.getDynamicObject("fbasedataid") != null).map(d -> d.getDynamicObject("fbasedataid").getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        }

        if(Objects.nonNull(currency)){
            String sign = currency.getString("sign");
            // Starts from the current user's number format and overrides the symbol and minimum
            // decimals with the bill currency, so the total follows the user's locale but the
            // currency's precision; amtprecision 2 renders 3500 with two decimals.
            FormatObject fobj = InteServiceHelper.getUserFormat(RequestContext.get().getCurrUserId());
            //设置货币符号
            fobj.getCurrencyFormat().setCurrencySymbols(sign);
            //配置小数位数
            fobj.getCurrencyFormat().setMinimumFractionDigits(currency.getInt("amtprecision"));
            //根据语言获取format
            Format currencyFormat = FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
            ((Label) this.getControl("draftamttotal")).setText(currencyFormat.format(draftAmountSum));
        }else {
            ((Label) this.getControl("draftamttotal")).setText(draftAmountSum.toString());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Lower-casing makes the match against "viewdrafbill" independent of the item key's case.
        String key = evt.getItemKey().toLowerCase();
        if("viewdrafbill".equals(key)) {
            viewDrafBill();
        }
    }
    /**
     * Loads enabled cdm_billpool rows where the org is either the pool's company or listed in its
     * entryentity companies, and returns their ids in load order; the list is empty when none
     * match.
     */
    private List<Long> getBillPoolByCompany(long orgId) {
        DynamicObject[] billPools = BusinessDataServiceHelper.load("cdm_billpool",
                "id", new QFilter[]{new QFilter("entryentity.e_company",
                        QCP.equals, orgId).or(new QFilter("company",
                        QCP.equals, orgId)), new QFilter("enable",
                        QCP.equals, "1")});
        List<Long> poolIds = new ArrayList(billPools.length);
        for (DynamicObject dy : billPools) {
            poolIds.add(dy.getLong("id"));
        }
        return poolIds;
    }

    /**
     * The picker is cancelled with a tip unless currency, payee type and payee name are filled.
     * Otherwise three alternative filters are built: receivable notes of the org that are not in
     * any pool, receivable notes held in the org's pools subject to their lock status, and payable
     * notes of the org issued to this payee. They are ORed together, with the already selected
     * notes added on top.
     */
    private void initDraftBillF7() {
        BasedataEdit draftbill = (BasedataEdit)this.getControl("draftbill");
        draftbill.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            Object currency = getModel().getValue("currency");
            if(CasHelper.isEmpty(currency)){
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请填写币别！", "PaymentBillDraftEditPlugin_0",
                        "fi-cas-formplugin", new Object[0]));
                return ;
            }
            Object payeetype = getModel().getValue("payeetype");
            Object payeename = getModel().getValue("payeename");
            if(CasHelper.isEmpty(payeetype) || CasHelper.isEmpty(payeename)){
                beforeF7SelectEvent.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请填写收款人！", "PaymentBillDraftEditPlugin_0_1",
                        "fi-cas-formplugin", new Object[0]));
                return ;
            }

            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // A missing org yields id 0 and an empty name; with an empty name the exclusion lookup
            // returns no ids.
            long orgId = ((DynamicObject)getModel().getValue("org")==null?0L:((DynamicObject)getModel().getValue("org")).getLong("id"));
            String orgName = (getModel().getValue("org")==null?"":((DynamicObject)getModel().getValue("org")).getString("name"));
            String appId = AppMetadataCache.getAppInfo("cdm").getId();

            //应收票据
            QFilter receFilter = new QFilter("company.id", "=", orgId);
            receFilter.and(new QFilter("rptype", "=", "receivebill"));
            receFilter.and(new QFilter("availableamount", ">", 0));
            receFilter.and(new QFilter("currency", "=", ((DynamicObject) currency).get("id")));
            receFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            receFilter.and(new QFilter("draftbillstatus", "=", "registered"));
            //未放入票据池
            QFilter nullFilter= QFilter.isNull("billpool");
            // A pool value of 0 or null both count as not in any pool.
            receFilter.and(new QFilter("billpool", "=",0).or(nullFilter));

            // 查询公司所属票据池中的票据
            List<Long> poolIds = this.getBillPoolByCompany(orgId);
            QFilter qFilterBillPool = new QFilter("billpool", "in", poolIds);
            // When isShowUnLockBill is on, pool notes with lock status "0" or empty, or status "1"
            // with poollockorg equal to this org, pass; when off, only status "1" notes locked by
            // this org pass.
            boolean isShowUnLockBill = (Boolean)SystemParamServiceHelper.getAppParameter(appId, "08", orgId, "isShowUnLockBill");
            if (isShowUnLockBill) {
                qFilterBillPool.and(new QFilter("poollockstatus", "=", "0").or(QFilter.isNull("poollockstatus")).or(new QFilter("poollockstatus", "=", "1").and(new QFilter("poollockorg", "=", orgId))));
            } else {
                qFilterBillPool.and(new QFilter("poollockstatus", "=", "1").and(new QFilter("poollockorg", "=", orgId)));
            }

            qFilterBillPool.and(new QFilter("rptype", "=", "receivebill"));
            qFilterBillPool.and(new QFilter("currency", "=", ((DynamicObject) currency).get("id")));//币别
            qFilterBillPool.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));//单据状态为已审
            qFilterBillPool.and(new QFilter("draftbillstatus", "=", "registered"));//票据状态为已录入
            qFilterBillPool.and(new QFilter("availableamount", ">", 0));

            /**
             * 提单人、出票人、收款人、背书人或被背书人中有当前组织的票据池票据，
             * 不允许被选单
             */
            boolean isExcludedBills = (Boolean)SystemParamServiceHelper.getAppParameter(appId, "08", orgId, "isexcludedbills");
            if (isExcludedBills) {
                List<Long> ids = getIsExcludedBills(orgId, currency, orgName, appId);
                if (EmptyUtil.isNoEmpty(ids) && ids.size() > 0) {
                    qFilterBillPool.and("id", QCP.not_in, ids.toArray());
                }
            }

            //应付票据
            QFilter payFilter = new QFilter("company.id", "=", orgId);
            // Payable notes must come from handregister, apply or cdm, have a successful
            // transaction status and name the current payee as receiver, so notes issued to other
            // payees are not offered.
            payFilter.and(new QFilter("source", "in", new String[]{"handregister", "apply", "cdm"}));
            payFilter.and(new QFilter("rptype", "=", "paybill"));
            payFilter.and(new QFilter("availableamount", ">", 0));//可用金额大于0
            payFilter.and(new QFilter("currency", "=", ((DynamicObject) currency).get("id")));//币别
            payFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));//单据状态为已审
            payFilter.and(new QFilter("draftbillstatus", "=", "registered"));//票据状态为已录入
            payFilter.and(new QFilter("draftbilltranstatus", "=", "success"));//流转状态为成功
            payFilter.and(new QFilter("receivername", "=", payeename));//收款人

            // The bill-type restriction is added to each branch before they are combined, so all
            // three branches see it; with no settle type, any draft bill type passes.
            Object settleType = this.getModel().getValue("settletype");
            if(settleType != null){
                DynamicObject settleTypeObj = (DynamicObject)settleType;
                List<Object> billTypeIdList = DraftHelper.getBillTypeIdList(settleTypeObj.getPkValue(),settleTypeObj.getString("settlementtype"));
                //票据类型
                receFilter.and(new QFilter("draftbilltype.id", "in", billTypeIdList));
                qFilterBillPool.and(new QFilter("draftbilltype.id", "in", billTypeIdList));
                payFilter.and(new QFilter("draftbilltype.id", "in", billTypeIdList));
            }


            //定义条件
            QFilter qFilter = receFilter.or(qFilterBillPool).or(payFilter);

            // 已选择的票据需要一并显示
            Object draftbillColl = getModel().getValue("draftbill");
            if(null != draftbillColl) {
                DynamicObjectCollection colls = (DynamicObjectCollection)draftbillColl;
                List<Long> ids = new ArrayList<Long>(0);
                for (DynamicObject coll : colls) {
                    ids.add(coll.getDynamicObject("fbasedataid").getLong("id"));
                }
                if (ids.size() > 0){
                    qFilter.or(new QFilter("id", "in", ids));
                }
            }

            // Passes the current bill id to the list form as the custom parameter paymentbillid.
            showParameter.setCustomParam("paymentbillid", getModel().getValue("id"));
            showParameter.setCaption(ResManager.loadKDString("票据", "PaymentBillDraftEditPlugin_1",
                    "fi-cas-formplugin", new Object[0]));
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        });
    }

    /**
     * Rebuilds the same pool filter as the picker, but also requires a successful transaction
     * status and a company other than the org. It then loads those receivable notes with their
     * party names and collects each id where the org name exactly equals the deliverer, drawer or
     * receiver, or the initiator or opponent of any endorsement row. An empty org name returns an
     * empty list without querying.
     */
    private List<Long> getIsExcludedBills(long orgId, Object currency, String orgName, String appId) {
        List<Long> ids = new ArrayList<>();
        if (EmptyUtil.isEmpty(orgName)) {
            return ids;
        }

        List<Long> poolIds = this.getBillPoolByCompany(orgId);
        QFilter qFilterBillPool = new QFilter("billpool", "in", poolIds);
        boolean isShowUnLockBill = (Boolean)SystemParamServiceHelper.getAppParameter(appId, "08", orgId, "isShowUnLockBill");
        if (isShowUnLockBill) {
            qFilterBillPool.and(new QFilter("poollockstatus", "=", "0").or(QFilter.isNull("poollockstatus")).or(new QFilter("poollockstatus", "=", "1").and(new QFilter("poollockorg", "=", orgId))));
        } else {
            qFilterBillPool.and(new QFilter("poollockstatus", "=", "1").and(new QFilter("poollockorg", "=", orgId)));
        }
        qFilterBillPool.and(new QFilter("rptype", "=", "receivebill"));
        qFilterBillPool.and(new QFilter("currency", "=", ((DynamicObject) currency).get("id")));//币别
        qFilterBillPool.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));//单据状态为已审
        //票据状态为已录入
        qFilterBillPool.and(new QFilter("draftbillstatus", "=", "registered"));
        //交易状态为交易成功
        qFilterBillPool.and(new QFilter("draftbilltranstatus", "=", "success"));
        qFilterBillPool.and(new QFilter("company.id", "!=", orgId));//当前组织的票据过滤出去
        DynamicObject[] receivablebills = BusinessDataServiceHelper.load("cdm_receivablebill",
                "id,delivername,drawername,receivername,endorseentry.id,endorseentry.initiatorname,endorseentry.opponentname",
                qFilterBillPool.toArray());
        if (EmptyUtil.isNoEmpty(receivablebills)) {
            for (DynamicObject receivablebill : receivablebills) {
                String delivername = receivablebill.getString("delivername"); //提单人
                String drawername = receivablebill.getString("drawername"); //汇票出票人
                String receivername = receivablebill.getString("receivername"); //收款人
                if (orgName.equals(delivername)
                        || orgName.equals(drawername)
                        || orgName.equals(receivername)) {
                    ids.add(receivablebill.getLong("id"));
                }else {
                    //背书人
                    DynamicObjectCollection endorseentrys = receivablebill.getDynamicObjectCollection("endorseentry"); //转让背书
                    if (EmptyUtil.isNoEmpty(endorseentrys)) {
                        for (DynamicObject endorseentry : endorseentrys) {
                            String initiatorname = endorseentry.getString("initiatorname"); //背书人
                            String opponentname = endorseentry.getString("opponentname"); //被背书人
                            if (orgName.equals(initiatorname) || orgName.equals(opponentname)) {
                                ids.add(receivablebill.getLong("id"));
                                // Stops at the first matching endorsement row so a note id is
                                // added at most once.
                                break;
                            }
                        }
                    }
                }
            }
        }
        return ids;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String key = e.getProperty().getName();
        ChangeData[] data = e.getChangeSet();
        switch(key) {
            case "draftbill":
                //当前勾选票据已在其他付款单关联，则不允许再次关联
                Set<String> hasRelatedBillNoSet = checkDraftRelatedPaymentBill();
                if(hasRelatedBillNoSet.size()>0){
                    this.getModel().setValue("draftbill",null);
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "应付票据已关联付款单不允许再次关联，请重新选择，结算号为：%s。",
                            "PaymentBillDraftEditPlugin_14", "fi-cas-formplugin", new Object[] { hasRelatedBillNoSet}));
                    return;
                }

                // Sums the amounts of the new selection, creating entry row 0 if the entry is
                // empty. e_payableamt and e_actamt on row 0 are set only while they are zero, so
                // values the user typed are kept; e.g. notes of 1000 and 2000 set a zero payable
                // amount to 3000 but leave 500 unchanged.
                BigDecimal draftAmt = Constants.ZERO;
                // Only the first change set is read; the new value is the whole multi-select
                // collection, not a single row.
                DynamicObjectCollection draftbillColl = (DynamicObjectCollection) data[0].getNewValue();
                for (DynamicObject draftbill : draftbillColl) {
                    draftAmt = draftAmt.add(((DynamicObject) draftbill.get("fbasedataid")).getBigDecimal("amount"));
                }
                if (getModel().getEntryRowCount("entry") == 0) {
                    this.getModel().createNewEntryRow("entry");
                }
                BigDecimal ePayableAmt = (BigDecimal) this.getModel().getValue("e_payableamt", 0);
                if (ePayableAmt != null && ePayableAmt.compareTo(BigDecimal.ZERO) == 0) {
                    this.getModel().setValue("e_payableamt", draftAmt, 0);
                }
                BigDecimal eActAmt = (BigDecimal) this.getModel().getValue("e_actamt", 0);
                if (eActAmt != null && eActAmt.compareTo(BigDecimal.ZERO) == 0) {
                    this.getModel().setValue("e_actamt", draftAmt, 0);
                }
                DynamicObject settleType = (DynamicObject) this.getModel().getValue("settletype");
                setAmountLabelVisible(settleType, org);
                break;
            case "settletype":
                this.getModel().setValue("draftbill", null);
                this.getPageCache().remove("endorseRecBill");
                // The new settle type is taken from the change data and passed in, so the label
                // state follows the value just chosen.
                this.setAmountLabelVisible((DynamicObject) data[0].getNewValue(), org);
                break;
        }
    }

    private Set<String> checkDraftRelatedPaymentBill(){
        return DraftHelper.getRelatedBillNoSet(this.getModel().getDataEntity(true));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch(operateKey) {
            case "save":
            case "submit":
                String endorseRecBill = this.getPageCache().get("endorseRecBill");
                if(StringUtils.isNotEmpty(endorseRecBill)){
                    op.getOption().setVariableValue("endorseRecBill", endorseRecBill);
                }
                break;
            case "endorse":
                String billStatus = (String)getModel().getValue("billstatus");
                if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("只有已审核状态的单据允许背书。", "PaymentBillDraftEditPlugin_2",
                            "fi-cas-formplugin", new Object[0]));
                    return;
                }

                if(!InitCheckPluginHelper.checkInitForPlugin(this.getView(), (DynamicObject)getModel().getValue("org"), new String[0])) {
                    args.setCancel(true);
                    return;
                }

                DynamicObject settletype = this.getModel().getDataEntity().getDynamicObject("settletype");
                DynamicObjectCollection draftbills = this.getModel().getDataEntity().getDynamicObjectCollection("draftbill");
                // Endorse is allowed only for settlement types "5" or "6" with at least one note
                // selected; anything else falls to the final else and is cancelled.
                if (settletype != null && draftbills != null && (settletype.getString("settlementtype").equals("5") || settletype.getString("settlementtype").equals("6")) && draftbills.size() != 0) {
                    //未选择应收票据时不允许背书
                    if (!DraftHelper.isHasRecDrafBill(draftbills)) {
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("背书仅适用选择了库存应收票据的付款单，你所选单据不支持背书",
                                "PaymentBillDraftEditPlugin_10", "fi-cas-formplugin", new Object[0]));
                        return;
                    }
                    if (DraftHelper.isHasPayDrafBill(draftbills)) {
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("存在应付票据不能确认背书，请在确认付款环节选择需要关联付款的应付票据和已背书的应收票据",
                                "PaymentBillDraftEditPlugin_10_1", "fi-cas-formplugin", new Object[0]));
                        return;
                    }
                    if (!DraftHelper.isParameterDraftOn((Long)this.getModel().getDataEntity().getPkValue(), "cas_paybill")) {
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("该组织没有启用相应的系统参数，请配置相应的系统参数！", "PaymentBillDraftEditPlugin_4",
                                "fi-cas-formplugin", new Object[0]));
                        return;
                    }

                    if ((settletype != null && draftbills != null && draftbills.size() > 0)
                            && Arrays.asList("5", "6").contains(settletype.getString("settlementtype"))) {
                        // First pass: the flag is absent, so the electronic-note check runs; on
                        // failure the operation is cancelled and a confirm is shown. Answering Yes
                        // stores the flag and re-invokes endorse. The second pass takes the else
                        // branch and removes the flag, so a later endorse asks again.
                        if (!Boolean.parseBoolean(this.getView().getPageCache().get("doDraftAllocation"))) {
                            // 是否调度电子票据
                            Object incompany = getModel().getDataEntity().getDynamicObject("org").getPkValue();
                            if (!this.checkDoDraftAllocation(incompany,
                                    draftbills.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList()))) {
                                args.setCancel(true);

                                this.getView().showConfirm(ResManager.loadKDString("调度电子票据，需要在电票直连设置内维护调出方资金组织的票据账户，" +
                                                "如果没有维护，则按照非电票方式处理，是否继续？",
                                        "PaymentBillDraftEditPlugin_13", "fi-cas-formplugin", new Object[0]),
                                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("doDraftAllocation", this));
                                return;
                            }
                        }else {
                            // 置空标志位
                            getView().getPageCache().remove("doDraftAllocation");
                        }
                        // Calls the tmc/cdm EBDraftAllocationService with the bill. A left value
                        // of "ING" cancels the endorse, sets and saves the bill status to DRAFTING
                        // and refreshes the view. "S" lets the endorse continue. Any other value
                        // cancels it and shows the right-hand messages joined by newlines. A null
                        // result lets the endorse continue.
                        Pair<String, List<String>> result = (Pair<String, List<String>>) DispatchServiceHelper.invokeBizService("tmc", "cdm",
                                "EBDraftAllocationService", "doDraftAllocationService",
                                new Object[]{getModel().getDataEntity()});
                        if (result != null) {
                            if ("ING".equals(result.getLeft())) {
                                args.setCancel(true);
                                DynamicObject info = BusinessDataServiceHelper.loadSingle(getModel().getDataEntity().getPkValue(), "cas_paybill", "billstatus");
                                info.set("billstatus", BillStatusEnum.DRAFTING.getValue());
                                SaveServiceHelper.save(new DynamicObject[]{info});
                                getView().showSuccessNotification(BillStatusEnum.DRAFTING.getName());
                                getView().invokeOperation("refresh");
                                // Leaves the switch after the refresh; the endorse itself stays
                                // cancelled.
                                break;
                            }else if (!"S".equals(result.getLeft())) {
                                args.setCancel(true);
                                getView().showErrorNotification(String.join("\n", result.getRight()));
                            }
                        }
                    }
                } else {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("背书仅适用结算方式类型是承兑汇票且结算号选择了库存票据的付款单，你所选单据不支持背书", "PaymentBillDraftEditPlugin_3",
                            "fi-cas-formplugin", new Object[0]));
                    return;
                }

                break;
            case "recbook":
                if(!InitCheckPluginHelper.checkInitForPlugin(this.getView(), (DynamicObject)getModel().getValue("org"), new String[0])) {
                    args.setCancel(true);
                    return;
                }
                // An empty message means the registration may proceed.
                String msg = this.vaRecBook();
                if(!CasHelper.isEmpty(msg)) {
                    args.setCancel(true);
                    this.getView().showTipNotification(msg);
                    return;
                }
                break;
        }
    }

    /**
     * 是否调度电子票据
     */
    private boolean checkDoDraftAllocation(Object incompany, List<Long> draftbills){
        //获取非本组织的票据
        List<DynamicObject> draftBillList = Arrays.stream(BusinessDataServiceHelper.load("cdm_receivablebill", "id,company,billpool,bankaccount",
                new QFilter("id", "in", draftbills)
                        .and("company.id", "!=", incompany)
                        .and("draftbilltype.billmedium", "=", "2").toArray()))
                .filter(o -> o.getDynamicObject("company") != null).collect(Collectors.toList());
        if (draftBillList == null || draftBillList.size() < 1) {
            return true;
        }

        // Pools and bank categories are loaded in bulk up front so the loop below does not query
        // per note.
        Map<Object, DynamicObject> billpoolMap = new HashMap<>(0);
        Object[] billpoolIds = draftBillList.stream().filter(item -> item.getDynamicObject("billpool") != null)
                .map(item -> item.getDynamicObject("billpool").getPkValue())
                .distinct()
                .toArray();
        if (billpoolIds != null && billpoolIds.length > 0) {
            //查出票据池
            DynamicObject[] billpools = BusinessDataServiceHelper.load(billpoolIds, EntityMetadataCache.getDataEntityType("cdm_billpool"));
            //key是id，value是对象
            billpoolMap = Arrays.asList(billpools).stream().collect(Collectors.toMap(item -> item.getPkValue(), item -> item));
        }

        Map<Object, Object> bankaccountMap = new HashMap<>(0);
        List<Object> bankaccountIds = draftBillList.stream().filter(item -> item.getDynamicObject("bankaccount") != null)
                .map(item -> item.getDynamicObject("bankaccount").getPkValue()).collect(Collectors.toList());
        if (bankaccountIds != null && bankaccountIds.size() > 0) {
            DynamicObject[] bankaccounts = BusinessDataServiceHelper.load("bd_accountbanks", "bank.bank_cate", new QFilter("id", "in" ,bankaccountIds).toArray());
            // Maps each bank account id to its bank category id; each loaded account appears once,
            // so keys are unique.
            bankaccountMap = Arrays.asList(bankaccounts).stream().collect(Collectors.toMap(item -> item.getPkValue(), item -> item.getLong("bank.bank_cate.id")));
        }

        Object company = null;
        Object bank_cate = null;
        DynamicObject billpool = null;
        // The default pool (isdefault "1") is loaded once and stands in for any note that has no
        // pool.
        DynamicObject defBillpool = BusinessDataServiceHelper.loadSingle("cdm_billpool", "id,company,dispatchrule", new QFilter("isdefault", "=", "1").toArray());
        for (DynamicObject draftbill : draftBillList) {
            //判断票据所属组织是否启用电票
            company = draftbill.getDynamicObject("company").getPkValue();
            // Notes whose company does not use electronic bills are skipped and never make the
            // result false.
            if (!isElectronicbill(company)) {
                continue;
            }
            //然后看票据组织及账户是否在电票直连设置中维护
            bank_cate = bankaccountMap.get(draftbill.get("bankaccount.id"));
            if (isNotInElecticdirconset(company, bank_cate, draftbill.getString("bankaccount.bankaccountnumber"))) {
                return false;
            }
            //如果票据池是间接模式，还需要判断票据池的组织的银行类别
            if (draftbill.getDynamicObject("billpool") != null) {
                billpool = billpoolMap.get(draftbill.getDynamicObject("billpool").getPkValue());
            } else {
                billpool = defBillpool;
            }
            if (billpool != null && "indirect".equals(billpool.getString("dispatchrule"))
                    && isNotInElecticdirconset(billpool.getDynamicObject("company").getPkValue(), bank_cate, null)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false for a null company; otherwise reads the cdm parameter iselectronicbill of view
     * "08" for that org from the cache, and returns true only when it parses as "true".
     */
    private boolean isElectronicbill(Object companyId) {
        if (companyId == null) {
            return false;
        }
        AppParam param = new AppParam();
        param.setAppId(AppMetadataCache.getAppInfo("cdm").getId());
        param.setOrgId(Long.parseLong(companyId.toString()));
        param.setViewType("08");
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(param, "iselectronicbill");
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /**
     * Returns true when no cdm_electicdirconset row matches company and direct channel. The
     * account number is added to the filter only when non-empty, so the pool-company check, which
     * passes null, matches any default account.
     */
    private boolean isNotInElecticdirconset(Object company, Object bank_cate, String bankaccountnumber) {
        QFilter orgFilter = new QFilter("company","=", company);
        orgFilter.and("directconnchannel", "=", bank_cate);
        if (bankaccountnumber != null && bankaccountnumber.length() > 0) {
            orgFilter.and("defaultaccount.bankaccountnumber","=",bankaccountnumber);
        }
        DynamicObject electricDirect = BusinessDataServiceHelper.loadSingle("cdm_electicdirconset", "defaultaccount", orgFilter.toArray());
        if (electricDirect == null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch(operateKey) {
            case "save":
            case "submit":
                // Save and submit are the only operations whose results are inspected here.
                this.endorseSaveCheck(args);
                break;
        }
    }
    /**
     * If the decoded error contains the marker "BillEndorse:", the text after it becomes a confirm
     * prompt and the standard message is suppressed; e.g. "xBillEndorse:Pick a receipt?" prompts
     * "Pick a receipt?". With no error and a successful result, the link is rebuilt from the
     * cached receipt bill id.
     */
    private void endorseSaveCheck(AfterDoOperationEventArgs args) {
        String errorMsg = OperateServiceHelper.decodeErrorMsg(args.getOperationResult());
        if (StringUtils.isNotEmpty(errorMsg)) {
            String BillEndorse = "BillEndorse:";
            if (errorMsg.contains(BillEndorse)) {
                int indexOf = errorMsg.indexOf(BillEndorse);
                String aa = errorMsg.substring(indexOf + BillEndorse.length());
                args.getOperationResult().setShowMessage(false);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("billEndorse", this);
                this.getView().showConfirm(aa, MessageBoxOptions.OKCancel, confirmCallBacks);
            }
        }else {
                if(args.getOperationResult().isSuccess()) {
                    saveRelation(this.getPageCache().get("endorseRecBill"));
                }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (callBackId.startsWith("billEndorse") && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            ListShowParameter parameter = ShowFormHelper.createShowListForm("cas_recbill", false, 2);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(ResManager.loadKDString("收款单", "CasBillEdit_9", "fi-cas-formplugin", new Object[0]));
            DynamicObject paybill = this.getModel().getDataEntity();
            QFilter filter = new QFilter("currency.id", QCP.equals, paybill.getDynamicObject("currency").getLong("id"));
            filter.and(new QFilter("org.id",QCP.equals,paybill.getDynamicObject("org").getLong("id")));
            filter.and(new QFilter("payer",QCP.equals,paybill.getLong("payee")));
            filter.and(new QFilter("billstatus", QCP.equals, "D"));
            //收款金额为票据金额与实付金额之差
            DynamicObjectCollection draftbillColl = paybill.getDynamicObjectCollection("draftbill");
            BigDecimal draftAmt = Constants.ZERO;
            for(DynamicObject draftbill: draftbillColl) {
                draftAmt = draftAmt.add(((DynamicObject)draftbill.get("fbasedataid")).getBigDecimal("amount"));
            }
            // Example: notes totalling 5000 with an actual payment of 3000 look for receipt bills
            // whose actrecamt is 2000.
            draftAmt = draftAmt.subtract((BigDecimal) this.getModel().getValue("actpayamt"));
            filter.and(new QFilter("actrecamt",QCP.equals,draftAmt));
            List<String> ids = CasBotpHelper.getIdByLink("cas_paybill", "cas_recbill", false);
            List<Long> recBillPks = ids.stream().map(s -> Long.parseLong(s.trim())).collect(Collectors.toList());

            if (ids != null && ids.size() > 0){
                filter.and(new QFilter("id", QCP.not_in, recBillPks));
            }

            parameter.getListFilterParameter().setFilter(filter);

            CloseCallBack closeCallBack = new CloseCallBack(this, "billEndorse");
            parameter.setCloseCallBack(closeCallBack);
            getView().showForm(parameter);
        }else if (callBackId.startsWith("doDraftAllocation") && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            //记录点击了是
            getView().getPageCache().put("doDraftAllocation", Boolean.TRUE.toString());
            //重新执行背书按钮
            getView().invokeOperation("endorse");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("billEndorse".equals(e.getActionId())) {
            Object returnData = e.getReturnData();
            if (!CasHelper.isEmpty(returnData)) {
                Object[] pks = ((ListSelectedRowCollection) returnData).getPrimaryKeyValues();
                if (pks.length > 0) {
                    this.getPageCache().put("endorseRecBill", pks[0].toString());
                }
            }
        }
    }

    /**
     * The existing link to a receipt bill is removed when a receipt bill was chosen, when the note
     * total equals actpayamt, or when no notes are selected. A new link to pkId is then created
     * only if pkId is present, the note total is not zero and it differs from actpayamt. Example:
     * notes 5000, actpayamt 3000 and a chosen receipt bill replace the old link; notes 3000 and
     * actpayamt 3000 just remove it.
     */
    private void saveRelation(String pkId) {
        Long id = getModel().getDataEntity().getLong("id");
        BigDecimal draftAmt = Constants.ZERO;
        DynamicObjectCollection draftbillColl = (DynamicObjectCollection)getModel().getValue("draftbill");
        for(DynamicObject draftbill: draftbillColl) {
            draftAmt = draftAmt.add(((DynamicObject)draftbill.get("fbasedataid")).getBigDecimal("amount"));
        }
        BigDecimal actpayamt = (BigDecimal)getModel().getValue("actpayamt");

        if((id != null && (!CasHelper.isEmpty(pkId) || draftAmt.compareTo(actpayamt) == 0 || draftbillColl.size() == 0))) {
            //删除付款单与收款单的已有关联
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("cas_paybill", new Long[] {id});
            if(!CasHelper.isEmpty(targetBills) && targetBills.containsKey("cas_recbill") && targetBills.get("cas_recbill").size() > 0) {
                // Only the first receipt bill id found among the targets is unlinked.
                CasBotpHelper.deleteRation(targetBills.get("cas_recbill").iterator().next(), new String[] {"cas_paybill"});
            }
        }

        //与所选收款单建立关联
        if(CasHelper.isEmpty(pkId) || Constants.ZERO.equals(draftAmt) || draftAmt.compareTo(actpayamt) == 0) {
            return ;
        }

        List<Long> ids = new ArrayList<Long>();
        ids.add(Long.valueOf(pkId));
        CasBotpHelper.saveRelation("cas_paybill", id, "cas_recbill", ids);
    }

    /**
     * Checks run in order, and the first failure's message is returned: audited status, a settle
     * type accepted by DraftHelper.isSettle, and no notes selected. A bill with notes is told to
     * endorse if any is receivable, otherwise to confirm payment. The draft parameter must be on,
     * and no linked cdm_payablebill may be in a state other than DEAD. An empty string is returned
     * when all pass.
     */
    private String vaRecBook() {
        IDataModel model = this.getModel();
        Object draf = model.getValue("draftbill");
        if (!BillStatusEnum.AUDIT.getValue().equals(model.getValue("billstatus"))) {
            return ResManager.loadKDString("只有已审核状态的单据允许开票登记。", "PaymentBillDraftEditPlugin_5",
                    "fi-cas-formplugin", new Object[0]);
        } else if (!DraftHelper.isSettle(model.getValue("settletype"))) {
            return ResManager.loadKDString("开票登记仅适用结算方式类型是承兑汇票、支票或本票的付款单，你所选单据不支持开票登记！", "PaymentBillDraftEditPlugin_6", "fi-cas-formplugin", new Object[0]);
        } else if (!CasHelper.isEmpty(draf) && ((DynamicObjectCollection)draf).size() > 0) {
            if (DraftHelper.isHasRecDrafBill((DynamicObjectCollection)draf)) {
                return ResManager.loadKDString("付款单已选择相关应收票据，请进行背书处理！", "PaymentBillDraftEditPlugin_7", "fi-cas-formplugin", new Object[0]);
            }
            return ResManager.loadKDString("付款单已选择相关应付票据，请进行确认付款处理！", "PaymentBillDraftEditPlugin_11", "fi-cas-formplugin", new Object[0]);
        } else if (!DraftHelper.isParameterDraftOn((Long)this.getModel().getDataEntity().getPkValue(), "cas_paybill")) {
            return ResManager.loadKDString("该组织没有启用相应的系统参数，请配置相应的系统参数！", "PaymentBillDraftEditPlugin_4", "fi-cas-formplugin", new Object[0]);
        } else {
            Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills("cas_paybill", new Long[]{(Long) this.getModel().getDataEntity().getPkValue()});
            HashSet<Long> pkValues = botpMap.get("cdm_payablebill");
            boolean isExistNotDeadFlag = false;
            //关联的应付票据非作废
            if (null != pkValues && pkValues.size() > 0) {
                DynamicObject[] payableBills = BusinessDataServiceHelper.load("cdm_payablebill", "id,billstatus", new QFilter[]{new QFilter("id", "in", pkValues.toArray())});
                for (DynamicObject payableBill : payableBills) {
                    // One linked payable bill that is not DEAD is enough to block a second
                    // registration.
                    if (!BillStatusEnum.DEAD.getValue().equals(payableBill.getString("billstatus"))) {
                        isExistNotDeadFlag = true;
                    }
                }
            }
            if (isExistNotDeadFlag) {
                return ResManager.loadKDString("付款单已进行开票登记！", "PaymentBillDraftEditPlugin_8", "fi-cas-formplugin", new Object[0]);
            }
            return "";
        }
    }
    /**
     * 查看相关票据记录
     */
    private void viewDrafBill() {
        DynamicObjectCollection draftBills = (DynamicObjectCollection)this.getModel().getValue("draftbill");
        if(draftBills != null && draftBills.size() > 0) {
            Set<Long> idSet = new HashSet<Long>();
            for(DynamicObject draftBill: draftBills) {
                idSet.add(((DynamicObject) draftBill.get("fbasedataid")).getLong("id"));
            }
            //列表F7列表界面
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId("cdm_payandrecdraft_f7");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setLookUp(true);
            QFilter qFilter = new QFilter("id", "in", idSet);
            parameter.getListFilterParameter().getQFilters().add(qFilter);
            this.getView().showForm(parameter);
            return;
        }
        this.getView().showTipNotification(ResManager.loadKDString("暂无关联的票据记录。", "PaymentBillDraftEditPlugin_9", "fi-cas-formplugin", new Object[0]));
    }
}
