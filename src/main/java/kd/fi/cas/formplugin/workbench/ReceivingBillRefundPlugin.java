/*
 * Lets a user pick a payment-side bill to refund or to return the ticket against a receiving bill,
 * then validates the choice and runs the matching operation. The form reads the receiving bill id
 * and an operate key from its show parameters. Filtered by payee name from the search box, it
 * fills the "entryentity" grid with one of two sets. When the receiving type's biz type is the
 * settlement-center collect value, it shows internal settlement bills; otherwise it shows payment
 * bills and agent payroll entries. Either OK button validates the first selected row and opens a
 * Yes/No confirm, and Yes invokes "refund"/"returnmoney" or their "ifm_" variants, chosen by the
 * biz type cached in the page cache. beforeDoOperation passes the selected rows and bill id as
 * operation variables, and afterDoOperation notifies the parent view and closes the form on
 * success.
 */
package kd.fi.cas.formplugin.workbench;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.AgentWriteBackConsumer;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.WriteBackValidateHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.RefundHelper;
import kd.fi.cas.helper.SettleRecordQueryHelperForCas;
import kd.fi.cas.pojo.ReceiptRefund;
import kd.fi.cas.util.EmptyUtil;

/**
 * 
 * 收款单的退款、退票
 */
public class ReceivingBillRefundPlugin extends AbstractFormPlugin implements SearchEnterListener {
    
    /**
     * Traces the operation flow and the amounts compared in the full-refund check.
     */
    private static final Log logger = LogFactory.getLog(ReceivingBillRefundPlugin.class);
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Enter in the "searchap" box calls search(), which reloads the grid; both OK buttons are
        // routed to click().
        Search search = this.getControl("searchap");
        search.addEnterListener(this);
        this.addClickListeners("btnok","btnokreturnmoney");
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Passing null makes getPageData fall back to the receiving bill's payer name as the first
        // filter.
        getPageData(null);
    }
    
    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        // Any text returned by the event is used as the payee filter, and because it is not null
        // the default-from-payer branch is skipped.
        getPageData(searchText);
    }
    
    /**
     * Without a "billId" custom parameter nothing is loaded and the grid keeps its current rows.
     */
    private void getPageData(String searchText) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The cast needs the parameter to be a Long; any other boxed type would throw
        // ClassCastException here.
        Long recbillId = (Long)showParameter.getCustomParam("billId");
        String operateKey = (String)showParameter.getCustomParam("operateKey");
        if(null == recbillId){
            return;
        }
        DynamicObject recbill = BusinessDataServiceHelper.loadSingle(recbillId, "cas_recbill"
                , "payername,actrecamt,fee,receivingtype.ispartreceivable,receivingtype.ispartreceivable,payer,currency.id,receivingtype.biztype,inneraccount.company.id,accountbank.id");
        // Only on the first load: the payer name becomes the filter and is pushed to the client
        // search box under the "payee" key, so the box shows the filter actually applied.
        if(searchText == null) {
            searchText = recbill.getString("payername");
            IClientViewProxy clientViewProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
            Map<String,String> map = new HashMap<String,String>();
            map.put("payee",searchText);
            clientViewProxy.invokeControlMethod("searchap","setSearchCondition", new Object[]{map});
        }
        String receivingTypeBizType = recbill.getString("receivingtype.biztype");
        // Cached because confirmCallBack runs in a later request and must pick between the "ifm_"
        // and plain operations without reloading the bill.
        this.getPageCache().put("receivingtype_biztype", receivingTypeBizType);
        // 内部结算类型，使用不同的待退款单据数据源
        if (PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(receivingTypeBizType)) {
            // Returns so that the payment bill and agent payroll loading below is skipped for
            // internal settlement.
            internalSettlement(operateKey, recbill, searchText);
            return;
        }
        pageData(recbillId, recbill, operateKey, searchText);
    }
    
    /**
     * 内部结算类型，加载内部结算的待退单据
     * @param operateKey 操作入口，退款/退票
     * @param recbill 收款单生单信息
     * @param searchText 收款人
     */
    private void internalSettlement(String operateKey, DynamicObject recbill, String searchText) {
        // 按操作入口显示对应的确定按钮
        getView().setVisible("returnmoney".equals(operateKey), "btnokreturnmoney");
        // Exactly one OK button is visible; any key other than "returnmoney", including null,
        // shows btnok.
        getView().setVisible(!"returnmoney".equals(operateKey), "btnok");
        // 数据过滤-收款人
        List<QFilter> lstFilters = new ArrayList<>(1);
        // "ftlike" is a fuzzy match on the payee name, so partial names still find bills.
        lstFilters.add(new QFilter("payeename", "ftlike", searchText));
        // Any other operate key adds no second filter, leaving only the payee-name match.
        if ("refund".equals(operateKey)) {
            // 退票：支付账号与收款账号相同
            lstFilters.add(new QFilter("agentpayeraccount.id", "=", recbill.getLong("accountbank.id")));
        } else if ("returnmoney".equals(operateKey)) {
            // 退款：收款人与收款单付款人相同
            lstFilters.add(new QFilter("payee", "=", recbill.get("payer")));
        }
        // 获取内部结算单据
        DynamicObjectCollection bills = RefundHelper.loadIfmTransHandleBills(recbill, lstFilters);
        // 冗余对象构造
        List<ReceiptRefund> list = new ArrayList<>(bills.size());
        // Each bill becomes a ReceiptRefund with "ifm_transhandlebill" as both target type and
        // bill type, so click() matches neither of its branches for these rows and goes straight
        // to the confirm.
        for (DynamicObject bill : bills) {
            ReceiptRefund receiptRefund = new ReceiptRefund(
                    bill.getLong("id"),
                    "ifm_transhandlebill",
                    bill.getString("billno"),
                    bill.getString("payeracctbank.number"),
                    bill.getLong("currency.id"),
                    bill.getBigDecimal("actpayamt"),
                    bill.getString("payeename"),
                    bill.getString("payeebanknum"),
                    bill.getString("description"),
                    bill.getString("usage"),
                    bill.getString("sourcebilltype"),
                    "ifm_transhandlebill"
            );
            list.add(receiptRefund);
        }
        // 构建表单数据
        appendEntryRow(list);
    }
    
    /**
     * 重建内部结算单据数据行
     * @param list 冗余对象
     */
    private void appendEntryRow(List<ReceiptRefund> list) {
        // Clears the grid and rebuilds it from the list; an empty list leaves an empty grid.
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.deleteEntryData("entryentity"); model.beginInit();
        // The 13 column keys must stay in the same order as the 13 values passed to addRow below.
        TableValueSetter vs = new TableValueSetter(new String[] {"id", "targetbilltype", "billno", "payeracctbank", "currency", "actpayamt", "payee", "payeebanknum", "description", "usage",
                "sourcebilltype", "billtype", "entryid"});
        for (ReceiptRefund receiptRefund : list) {
            // entryid is 0L because these rows stand for whole bills, not sub-entries.
            vs.addRow(new Object[] {receiptRefund.getId(), receiptRefund.getTargetBillType(), receiptRefund.getBillNo(), receiptRefund.getPayerAccountBank()
                , receiptRefund.getCurrency(), receiptRefund.getPaymentAmt(), receiptRefund.getPayee(), receiptRefund.getPayeeBankNum()
                    , receiptRefund.getDescription(), receiptRefund.getUsage(), receiptRefund.getSourceBillType(), receiptRefund.getBillType(), 0L});
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        // Without updateView the client keeps showing the old rows.
        this.getView().updateView("entryentity");
    }
    
    /**
     * Loads cas_paybill rows and, unless the receiving type allows partial receivable, agent
     * payroll entries, using return-money or renote loaders depending on the operate key.
     */
    private void pageData(Long recbillId, DynamicObject recbill, String operateKey, String searchText) {
        // When partial receivable is true, no agent payroll bills are loaded and agentpaybills
        // stays null.
        Boolean ispartreceivable = recbill.getBoolean("receivingtype.ispartreceivable");
        DynamicObject[] paybills = null;
        DynamicObject[] agentpaybills = null;
        List<QFilter> lstFilters = new ArrayList<>();
        if("returnmoney".equals(operateKey)){
            this.getView().setVisible(true,"btnokreturnmoney");
            this.getView().setVisible(false,"btnok");
             // 加载付款单，退款时过滤同步收付款单
            lstFilters.add(new QFilter("payeename", "ftlike", searchText));
            // Only the return-money path excludes the PAYBILL_SYN and PAYBILL_SPAN payment bill
            // types.
            lstFilters.add(new QFilter("billtype","not in",Arrays.asList(BillTypeConstants.PAYBILL_SYN,BillTypeConstants.PAYBILL_SPAN)));
            paybills = RefundHelper.loadPaymentBillsRefund(recbillId, lstFilters);
            // 是否部分应收
            if(!ispartreceivable){
                // 加载代发工资单
                lstFilters.clear();
                lstFilters.add(new QFilter("entry.payeename", "ftlike", searchText));
                agentpaybills = RefundHelper.loadAgentPayBillsRefund(recbillId, lstFilters);
            }
        }else{
            this.getView().setVisible(false,"btnokreturnmoney");
            this.getView().setVisible(true,"btnok");
            lstFilters.add(new QFilter("payeename", "ftlike", searchText));
            // The renote path filters payment bills on payee name only.
            paybills = RefundHelper.loadPaymentBillsRenote(recbillId, lstFilters);
            // 是否部分应收
            if(!ispartreceivable){
                lstFilters.clear();
                lstFilters.add(new QFilter("entry.payeename", "ftlike", searchText));
                agentpaybills = RefundHelper.loadAgentPayBillsRenote(recbillId, lstFilters);
            }
        }
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Old rows are deleted first so that repeated searches replace the grid instead of
        // appending to it.
        model.deleteEntryData("entryentity");
        model.beginInit();
        // Fields are added one by one; their order must match the value order in every addRow
        // below.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("id");
        vs.addField("targetbilltype");
        vs.addField("billno");
        vs.addField("payeracctbank");
        vs.addField("currency");
        vs.addField("actpayamt");
        vs.addField("payee");
        vs.addField("payeebanknum");
        vs.addField("description");
        vs.addField("usage");
        vs.addField("sourcebilltype");
        vs.addField("billtype");
        vs.addField("entryid");
        // Each payment bill gives one row, with "cas_paybill" as both target and bill type and
        // entryid 0L.
        for (DynamicObject dynamicObject : paybills) {
            vs.addRow(new Object[] {dynamicObject.get("id"),"cas_paybill",dynamicObject.get("billno"),dynamicObject.get("payeracctbank.bankaccountnumber")
                    ,dynamicObject.get("currency.id"),dynamicObject.get("actpayamt"),dynamicObject.get("payeename"),dynamicObject.get("payeebanknum")
                    ,dynamicObject.get("description"),dynamicObject.get("usage"),dynamicObject.get("sourcebilltype"),"cas_paybill",0L});
        }
        // agentpaybills is null when partial receivable is allowed, so only payment bill rows are
        // shown then.
        if(agentpaybills != null && agentpaybills.length>0) {
            for (DynamicObject dynamicObject : agentpaybills) {
                DynamicObjectCollection entryCollection = dynamicObject.getDynamicObjectCollection("entry");
                // Each qualifying agent entry becomes its own grid row, and its entry primary key
                // goes into entryid so click() can load exactly that entry.
                for (DynamicObject row : entryCollection) {
                    //退款：代发的付款金额小于收款实收金额加手续费  不可退款
                    //退票：代发的付款金额不小于收款实收金额加手续费  才可退票
                    BigDecimal recAmt = recbill.getBigDecimal("actrecamt");
                    BigDecimal fee = recbill.getBigDecimal("fee");
                    // Threshold is actual received amount plus fee; with actrecamt 100 and fee 2
                    // it is 102, so for "returnmoney" or "refund" an entry of 101 is skipped and
                    // one of 102 or more is listed.
                    BigDecimal actRecAmtFee = recAmt.add(fee);
                    // The entry amount is stored encrypted and is decoded here; this decoded value
                    // is what fills the actpayamt column.
                    BigDecimal agentPayAmt = AgentPayBillHelper.decodeAmount(row.getString("e_encryptamount"));
                    // Only entries that were paid successfully and not yet refunded are offered.
                    if(row.getBoolean("e_issuccess") && !row.getBoolean("e_isrefund")) {
                        if(("returnmoney".equals(operateKey) && agentPayAmt.compareTo(actRecAmtFee)<0) ||
                              ("refund".equals(operateKey) && agentPayAmt.compareTo(actRecAmtFee)<0)) {
                           continue;
                        }
                        // The entry's payeeacctbank fills the payeebanknum column and e_remark
                        // fills the usage column, while bill number, account and currency come
                        // from the header.
                        vs.addRow(new Object[] {dynamicObject.get("id"),"cas_agentpaybill",dynamicObject.get("billno")
                                ,dynamicObject.get("payeracctbank.bankaccountnumber"),dynamicObject.get("currency.id")
                                ,agentPayAmt,row.get("payeename"),row.get("payeeacctbank")
                                ,dynamicObject.get("description"),row.get("e_remark"),dynamicObject.get("sourcebilltype")
                                ,"cas_agentpaybill",row.getPkValue()});
                    }
                }
            }
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        this.getView().updateView("entryentity");
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The control key is lowercased before comparing with the button keys.
        Control c = (Control)evt.getSource();
        String key = (String)c.getKey().toLowerCase();
        if("btnok".equals(key) || "btnokreturnmoney".equals(key)) {
            EntryGrid entry = this.getControl("entryentity");
            int[] rows = entry.getSelectRows();
            // Throwing KDBizException stops the click and shows the message to the user.
            if(rows.length==0){
                throw new KDBizException(ResManager.loadKDString("请选择一行数据进行操作","ReceivingBillRefundPlugin_0","fi-cas-formplugin", new Object[0]));
            }
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Long recbillId = (Long)showParameter.getCustomParam("billId");
            if(null == recbillId){
                return;
            }
            // Only entry receivable amounts are loaded; recAmtSum is their total, and ZERO when
            // the bill has no entries.
            DynamicObject recbill = BusinessDataServiceHelper.loadSingle(recbillId, "cas_recbill", "entry,entry.e_receivableamt");
            DynamicObjectCollection recCol = recbill.getDynamicObjectCollection("entry");
            BigDecimal recAmtSum = recCol.stream().map(o -> o.getBigDecimal("e_receivableamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Only the first selected row is validated, even if several are selected.
            DynamicObject entryRowEntity = (DynamicObject)this.getModel().getEntryRowEntity("entryentity", rows[0]);
            String billtype = entryRowEntity.getString("billtype");
            // Rows of any other bill type, such as internal settlement rows, skip validation and
            // go straight to the confirm.
            if("cas_paybill".equals(billtype)) {
                long payBillId = entryRowEntity.getLong("id");
                QFilter otherFilter = new QFilter("settlerelation", "in", new String[] {"payrecsettle", "payself"});
                // A settlement record with this bill on the main side (payrecsettle or payself) or
                // on the assist side (recpaysettle or payself) blocks the operation.
                boolean exists =  SettleRecordQueryHelperForCas.isExistsSettlesByMain("ap_settlerecord", "cas_paybill", new Object[] {payBillId}, otherFilter);
                otherFilter = new QFilter("settlerelation", "in",new String[] {"recpaysettle", "payself"});
                boolean exists2 =  SettleRecordQueryHelperForCas.isExistsSettlesByAsst("ap_settlerecord", "cas_paybill", new Object[] {payBillId}, otherFilter);
                if(exists || exists2) {
                    throw new KDBizException(ResManager.loadKDString("进行付款冲收款、收款冲付款、付款红蓝对冲结算的付款单，不允许进行退款/退票处理","ReceivingBillRefundPlugin_2","fi-cas-formplugin", new Object[0]));
                }
                DynamicObject payBill = BusinessDataServiceHelper.loadSingle(payBillId, "cas_paybill");
                boolean isDiffCurrency = payBill.getBoolean("isdiffcur");
                if(isDiffCurrency) {
                    throw new KDBizException(ResManager.loadKDString("暂不支持异币别付款业务退款退票，敬请期待后续优化","ReceivingBillRefundPlugin_5","fi-cas-formplugin", new Object[0]));
                }
                DynamicObjectCollection payCol = payBill.getDynamicObjectCollection("entry");
                // Sum of the payment bill's entry payable amounts, compared with the receivable
                // total below; e.g. receivable 150 against payable 120 is rejected.
                BigDecimal payAmtSum = payCol.stream().map(o -> o.getBigDecimal("e_payableamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
                if(recAmtSum.compareTo(payAmtSum)>0){
                    throw new KDBizException(ResManager.loadKDString("收款单应收金额超过所选付款单应付金额，请修改后再操作","ReceivingBillRefundPlugin_4","fi-cas-formplugin", new Object[0]));
                }
                // Spreads the receivable total over payment entries in entry order: each takes its
                // full payable amount until the remainder is smaller. With 150 and entries 100,
                // 80, 30 the map gets 100, then 50 (remainder), then 0.
                Map<Long, BigDecimal> refundAMtMap = new HashMap<>(payCol.size());
                for (DynamicObject d : payCol) {
                    BigDecimal e_refundamt_i = d.getBigDecimal("e_payableamt");
                    if(e_refundamt_i.compareTo(recAmtSum) <= 0) {
                        recAmtSum = recAmtSum.subtract(e_refundamt_i);
                        refundAMtMap.put(d.getLong("id"), e_refundamt_i);
                    } else {
                        refundAMtMap.put(d.getLong("id"), recAmtSum);
                        recAmtSum = BigDecimal.ZERO;
                    }
                }
                Map<String, Object> params = new HashMap<>();
                params.put("refundrowamts", refundAMtMap);
                // REFUNDVALIDATE is the default for btnokreturnmoney; btnok, the renote button,
                // switches to RENOTEVALIDATE.
                WriteBackOperateEnum operateEnum = WriteBackOperateEnum.REFUNDVALIDATE;
                if(("btnok").equals(key)) {
                    operateEnum = WriteBackOperateEnum.RENOTEVALIDATE;
                }
                // The write-back helper check runs first; then, for source bill types not in
                // getErValidateBills, the write-back service validates too and any non-empty
                // message is thrown.
                WriteBackValidateHelper.writeBackValidate(payBill, operateEnum, PaymentDisposeConsumer.class, params);
                if(!WriteBackValidateHelper.getErValidateBills().contains(payBill.getString("sourcebilltype"))) {
                    String msg = WriteBackServiceImpl.getInstance().validate(payBill, operateEnum, PaymentDisposeConsumer.class, payBill.getString("sourcebilltype"));
                    if(EmptyUtil.isNoEmpty(msg)) {
                        throw new KDBizException(msg);
                    }
                }
            }else if ("cas_agentpaybill".equals(billtype)) {
                // entryid holds the agent entry key stored at load time; the filter loads the
                // agent bill that contains it.
                Long entryId = entryRowEntity.getLong("entryid");
                QFilter queryFilter = new QFilter("entry.id", "=", entryId);
                DynamicObject agentBill = BusinessDataServiceHelper.loadSingle("cas_agentpaybill"
                    , "sourcebilltype,isdiffcur,entry.sourceentryid,entry.e_issuccess,entry.e_amount,entry.e_isrefund,entry.e_refundamt,entry.e_refunddes,entry.refundbillid,entry.refundtype"
                    , new QFilter[]{queryFilter});
                boolean isDiffCurrency = agentBill.getBoolean("isdiffcur");
                if(isDiffCurrency) {
                    throw new KDBizException(ResManager.loadKDString("暂不支持异币别付款业务退款退票，敬请期待后续优化","ReceivingBillRefundPlugin_5","fi-cas-formplugin", new Object[0]));
                }
                DynamicObjectCollection entrys =  agentBill.getDynamicObjectCollection("entry");
                // Describes the planned state of the chosen entry: no longer successful, marked
                // refunded, refunded amount equal to the whole receivable total. If no entry id
                // matches, the map stays empty.
                Map<String, Object> refundAInfoMap = new HashMap<>(0);
                for (DynamicObject row : entrys) {
                    if(entryId.equals(row.getLong("id"))){
                        refundAInfoMap.put("e_issuccess", false);
                        refundAInfoMap.put("e_isrefund", true);
                        refundAInfoMap.put("e_refundamt", recAmtSum);
                        break;
                    }
                }
                Map<String, Object> params = new HashMap<>();
                WriteBackOperateEnum operateEnum = WriteBackOperateEnum.REFUNDVALIDATE;
                if(("btnok").equals(key)) {
                    operateEnum = WriteBackOperateEnum.RENOTEVALIDATE;
                }
                // entryPks restricts validation to the one selected agent entry.
                params.put("entryPks", Collections.singletonList(entryId));
                params.put("refundAInfoMap", refundAInfoMap);
                WriteBackValidateHelper.writeBackValidate(agentBill, operateEnum, AgentWriteBackConsumer.class, params);
                if(!WriteBackValidateHelper.getErValidateBills().contains(agentBill.getString("sourcebilltype"))) {
                    String msg = WriteBackServiceImpl.getInstance().validate(agentBill, operateEnum, AgentWriteBackConsumer.class, agentBill.getString("sourcebilltype"));
                    if(EmptyUtil.isNoEmpty(msg)) {
                        throw new KDBizException(msg);
                    }
                }
            }
            // The confirm appears only after every check above passed; the operation itself runs
            // later from confirmCallBack.
            if(("btnok").equals(key)) {
                this.getView().showConfirm(ResManager.loadKDString("退票操作不可逆，请检查付款单与收款单是否准确。是否确认退票？","PaymentBillEdit_23_1", "fi-cas-formplugin",
                    new Object[0]),MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_RENOTE_CALLBACK", this));
            }else if("btnokreturnmoney".equals(key)){
                this.getView().showConfirm(ResManager.loadKDString("退款操作不可逆，请检查付款单与收款单是否准确。是否确认退款？","PaymentBillEdit_23_2", "fi-cas-formplugin",
                    new Object[0]),MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_REFUND_CALLBACK", this));
            }
        }
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the four refund/renote keys are handled; any other operation passes through
        // untouched.
        super.beforeDoOperation(args);
        logger.info("--退款-- ReceivingBillRefundPlugin.beforeDoOperation");
        FormOperate operate = (FormOperate)args.getSource();
        switch(operate.getOperateKey()){
            case "refund":
            case "returnmoney":
                beforeDoOperationRefundOrRenote(operate);
                break;
            case "ifm_refund":
            case "ifm_returnmoney":
                beforeDoOperationRefundOrRenoteIfm(operate);
                break;
        }
    }
    
    /**
     * Every path sets the isdooperate flag in both the operation option and the page cache and
     * passes the selected rows and receiving bill id; actpayamt is added for "returnmoney".
     */
    private void beforeDoOperationRefundOrRenote(FormOperate operate) {
        IDataModel model = this.getModel();
        EntryGrid entry = this.getControl("entryentity");
         // An empty selection throws here too, since the operation can be invoked without passing
         // through click().
         int[] rows = entry.getSelectRows();
        if(rows.length==0){
            throw new KDBizException(ResManager.loadKDString("请选择一行数据进行操作","ReceivingBillRefundPlugin_0","fi-cas-formplugin", new Object[0]));
        }
        DynamicObject entryRowEntity = (DynamicObject)model.getEntryRowEntity("entryentity", rows[0]);
        String targetbilltype = entryRowEntity.getString("targetbilltype");
        logger.info("targetbilltype:"+targetbilltype + ",e_actpayamt:"+entryRowEntity.getBigDecimal("actpayamt")+",operate:"+operate.getOperateKey());
        logger.info("--退款-- checkIsPaymentBillAndFullRefund:"
                + checkIsPaymentBillAndFullRefund(targetbilltype, entryRowEntity.getBigDecimal("actpayamt"), operate.getOperateKey()));
        // True for "returnmoney" on a payment bill whose amount equals the receiving bill's, for
        // any agent payroll row, and for every "refund"; the else branch covers the remaining
        // "returnmoney" cases.
        if(checkIsPaymentBillAndFullRefund(targetbilltype, entryRowEntity.getBigDecimal("actpayamt"), operate.getOperateKey()) // 付款单退款并且金额对等
                || "cas_agentpaybill".equals(targetbilltype)
                || "refund".equals(operate.getOperateKey())// 退票
                ) {
            // 设置直接执行标志
            operate.getOption().setVariableValue("isdooperate",SerializationUtils.toJsonString(true));
            // The page cache copy keeps the flag for later requests of this form.
            this.getPageCache().put("isdooperate", "true");
            logger.info("走老的退款退票");
            if(("refund").equals(operate.getOperateKey())) {
                operate.getOption().setVariableValue("selected", SerializationUtils.toJsonString(rows));
                operate.getOption().setVariableValue("rebillid",SerializationUtils.toJsonString(this.getView().getFormShowParameter().getCustomParam("billId")));
            }else if(("returnmoney").equals(operate.getOperateKey())) {
                operate.getOption().setVariableValue("selected", SerializationUtils.toJsonString(rows));
                operate.getOption().setVariableValue("rebillid",SerializationUtils.toJsonString(this.getView().getFormShowParameter().getCustomParam("billId")));
                // Amount read from the model for the first selected row, serialized as JSON like
                // the other variables.
                operate.getOption().setVariableValue("actpayamt",SerializationUtils.toJsonString(this.getModel().getValue("actpayamt",rows[0])));
            }
        } else {
            // 退款额与付款额不一致：传入所选行、收款单与付款金额
            operate.getOption().setVariableValue("isdooperate",SerializationUtils.toJsonString(true));
            this.getPageCache().put("isdooperate", "true");
            operate.getOption().setVariableValue("selected", SerializationUtils.toJsonString(rows));
            operate.getOption().setVariableValue("rebillid",SerializationUtils.toJsonString(this.getView().getFormShowParameter().getCustomParam("billId")));
            operate.getOption().setVariableValue("actpayamt",SerializationUtils.toJsonString(this.getModel().getValue("actpayamt",rows[0])));
        }
    }
    
    /**
     * 内部结算的退款和退票
     */
    private void beforeDoOperationRefundOrRenoteIfm(FormOperate operate) {
        // Internal settlement passes only the receiving bill id and selected rows, without the
        // isdooperate flag or an amount.
        EntryGrid entry = this.getControl("entryentity");
        int[] rows = entry.getSelectRows();
        if (rows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择一行数据进行操作", "ReceivingBillRefundPlugin_0", "fi-cas-formplugin", new Object[0]));
        }
        operate.getOption().setVariableValue("rebillid",SerializationUtils.toJsonString(this.getView().getFormShowParameter().getCustomParam("billId")));
        operate.getOption().setVariableValue("selected", SerializationUtils.toJsonString(rows));
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        logger.info("--退款-- ReceivingBillRefundPlugin.afterDoOperation");
        // Success alone is not enough; the operate key must also be one of the four refund/renote
        // keys.
        FormOperate operate = (FormOperate)args.getSource();
        // Both the ifm operations and the standard operations close the form only on success.
        if((("ifm_returnmoney").equals(operate.getOperateKey())    // 退款
                || ("ifm_refund").equals(operate.getOperateKey()) // 退票
                || ("returnmoney").equals(operate.getOperateKey()) || ("refund").equals(operate.getOperateKey()))
                && args.getOperationResult().isSuccess()
                ){
            logger.info("操作信息："+SerializationUtils.toJsonString(args.getOperationResult()));
            // The notification goes to the parent view because this form is about to close;
            // sendFormAction pushes the parent's pending actions to the client before this view
            // closes and sends its own.
            IFormView parentView = this.getView().getParentView();
            parentView.showSuccessNotification(ResManager.loadKDString("已退款/已退票，请检查退款/退票相关单据结算信息是否准确。","ReceivingBillRefundPlugin_3","fi-cas-formplugin", new Object[0]));
            this.getView().sendFormAction(parentView);
            IFormView view = this.getView();
            view.close();
            this.getView().sendFormAction(view);
        }
    }
    
    /**
     * The target type is checked first, so the receiving bill is loaded for any payment bill row,
     * before the operate key is tested.
     */
    private boolean checkIsPaymentBillAndFullRefund(String targetbilltype,BigDecimal actpayamt,String operatekey) {
        Long billId = (Long)this.getView().getFormShowParameter().getCustomParam("billId");
        return "cas_paybill".equals(targetbilltype) && checkIsFullRefund(billId, actpayamt) && "returnmoney".equals(operatekey);
    }
    
    /**
     * Loads the whole receiving bill to read its actual received amount.
     */
    private boolean checkIsFullRefund(Long rebillid,BigDecimal actpayamt) {
        // 收款完全退款
        DynamicObject recbill = BusinessDataServiceHelper.loadSingle(rebillid,"cas_recbill");
        BigDecimal actrecamt = recbill.getBigDecimal("actrecamt");
        logger.info("--退款,收款单金额-- actrecamt:"+actrecamt);
        logger.info("--退款,付款单金额-- actpayamt:"+actpayamt);
        // compareTo ignores scale, so 100.00 and 100 count as a full refund.
        return actrecamt.compareTo(actpayamt) == 0;
    }
    // 确认框回调
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The ids match those given to ConfirmCallBackListener in click(); any answer other than
        // Yes does nothing.
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        // Biz type cached by getPageData; when missing, the comparison fails and the plain
        // operations run.
        String receivingTypeBizType = this.getPageCache().get("receivingtype_biztype");
        if (MessageBoxResult.Yes.equals(res)) {
            if(id.equals("CONFIRM_RENOTE_CALLBACK")) {
                if (PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(receivingTypeBizType)) {
                    // invokeOperation goes through beforeDoOperation, which fills the operation
                    // variables from the current selection.
                    this.getView().invokeOperation("ifm_refund");
                } else {
                    this.getView().invokeOperation("refund");
                }
            }else if(id.equals("CONFIRM_REFUND_CALLBACK")) {
                if (PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(receivingTypeBizType)) {
                    this.getView().invokeOperation("ifm_returnmoney");
                } else {
                    this.getView().invokeOperation("returnmoney");
                }
            }
        }
    }
}
