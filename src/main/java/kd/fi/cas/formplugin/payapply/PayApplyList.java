/*
 * Handles the list page of payment application bills. Before an operation runs it checks the
 * selected bills and may drop rows, cancel the operation or ask the user to confirm. After an
 * operation it opens follow-up dialogs, reports results and refreshes the list. The page cache
 * links the steps: "checkOp", "checkOpOption" and "checkOpResult" carry the arrival confirmation
 * from beforeDoOperation to confirmCallBack, and "sourceApp" goes from afterBindData to
 * beforeShowBill. The scheduling flow runs as a chain: a successful "batchsche" opens the
 * scheduling dialog, its close re-invokes "comfirmsche", and the cached "op" can then trigger
 * "push".
 */
package kd.fi.cas.formplugin.payapply;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.PayApplyRecChgStatusEnum;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.formplugin.common.AbstractCasBillListPlugin;
import kd.fi.cas.helper.LoggerPrintHelper;
import kd.fi.cas.helper.PayApplyHelper;

/**
 * List plugin whose selection helpers and refreshes all read the list control "billlistap".
 */
public class PayApplyList extends AbstractCasBillListPlugin {

    /**
     * Used only to log the parameters returned by the scheduling dialog.
     */
    private static Log logger = LogFactory.getLog(PayApplyList.class);

    /**
     * Callback id of the arrival confirmation dialog; confirmCallBack reacts only to this id.
     */
    private static final String CFMARRIVAL = "cfmArrival";
    /**
     * Operation keys that trigger the arrival unlock amount check; confirmCallBack checks the
     * cached key against this list again before re-invoking it.
     */
    private static final List<String> CFMARRIVALOP = Arrays.asList("save", "submit", "comfirmsche");//保存、提交、确认排款

    /**
     * Compared with the item key after it is lower-cased, so a toolbar key that differs only in
     * letter case still matches.
     */
    private static final String BAR_BATCH_INPUT = "batchinput";

    /**
     * Runs independent checks chosen by operation key, and one key can hit several blocks, for
     * example "submit" goes through both the submit block and the arrival block. Each block loads
     * the selected bills again, and an empty selection cancels the operation and returns before
     * any later block runs.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        super.beforeDoOperation(beforeDoOperationEventArgs);
        FormOperate source = (FormOperate) beforeDoOperationEventArgs.getSource();
        String operateKey = source.getOperateKey();
        if ("batchsche".equals(operateKey)) {
            FormOperate operate = (FormOperate) beforeDoOperationEventArgs.getSource();
            // For batch scheduling, a "strictvalidation" variable set to "true" is added to the
            // operation options before the operation runs.
            operate.getOption().setVariableValue("strictvalidation", String.valueOf(true));
        }

        if("push".equals(operateKey)){
            //校验申请明细与付款明细的收款总金额是否一致
            List<Long> selectedIdList = getSelectedIdList();
            //check params
            if (selectedIdList == null || selectedIdList.size() == 0) {
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            // Loads the full bills because both the application entries and the payment info
            // entries are summed below.
            DynamicObject[] payApplyBills = BusinessDataServiceHelper.load(selectedIdList.toArray(), EntityMetadataCache.getDataEntityType("cas_payapplybill"));
            List<String> errList = new ArrayList<>(10);
            ListSelectedRowCollection listSelectedData = beforeDoOperationEventArgs.getListSelectedData();
            for(DynamicObject payApplyBill : payApplyBills){
                DynamicObjectCollection payApplyEntry = payApplyBill.getDynamicObjectCollection("cas_payapplyentry");
                // Sums the payee amounts of the application entries, skipping null rows; with no
                // entries the sum is zero.
                BigDecimal payApplyAmt = payApplyEntry.stream().filter(Objects::nonNull).map(entry->entry.getBigDecimal("e_payeeamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
                DynamicObjectCollection payInfoEntry = payApplyBill.getDynamicObjectCollection("cas_payinfo");
                // Sums the payment info entries, counting a cancelled entry as zero; entries of
                // 100, 50 (cancelled) and 30 give 130.
                BigDecimal payInfoAmt = payInfoEntry.stream().filter(Objects::nonNull).map(entry -> {
                    //对明细进行处理，作废状态的明细，不参与总和计算
                    BigDecimal val = BigDecimal.ZERO;
                    String payStatus = entry.getString("entry_paystatus");
                    if(!payStatus.equals(PayStatusEnum.CLANCEL.getValue())){
                        val = entry.getBigDecimal("entry_payeeamount");
                    }
                    return val;
                }).reduce(BigDecimal.ZERO, BigDecimal::add);
                // compareTo ignores scale, so 130.0 and 130.00 count as equal; any real difference
                // marks this bill as not pushable.
                if(payInfoAmt.compareTo(payApplyAmt) != 0){
                    String errMsg = String.format(ResManager.loadKDString("%s: 申请明细分录和付款明细分录的收款总金额不一致，无法进行下推付款。","PayApplyEdit_13", "fi-cas-formplugin", new Object[0]), payApplyBill.getString("billno"));
                    errList.add(errMsg);
                    // The failing bill's primary key is passed to remove on the selected rows, so
                    // that bill is meant to be left out of the push.
                    listSelectedData.remove(payApplyBill.getPkValue());
                }
            }
            // Errors are only shown here; the push is not cancelled, so the bills that passed can
            // still go ahead.
            if(!errList.isEmpty()){
                showErrMessage(errList);
            }
            //校验供应商是否冻结
            if(PayApplyHelper.checkPayeeTypeFreeze(Arrays.asList(payApplyBills))){
                getView().showErrorNotification(new PaymentErrorCode().CANOTDOTHISOP_WHENSUPPLIERFREEZE().getMessage());
                beforeDoOperationEventArgs.setCancel(true);
            }
            // Hands the selection, after the removals above, back to the event so the operation
            // uses it.
            beforeDoOperationEventArgs.setListSelectedData(listSelectedData);
        }

        // Submit requires the header payee amount to equal the application entry total, and only
        // then also the non-cancelled payment info total. Example: a header of 200 with entries of
        // 120 and 80 passes the first test; payment info of 150 plus a cancelled 50 gives 150 and
        // fails the second.
        if ("submit".equals(operateKey)) {//校验明细收款金额之和,是否等于收款总金额
            List<Long> selectedIdList = getSelectedIdList();
            //check params
            if (selectedIdList == null || selectedIdList.size() == 0) {
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            DynamicObject[] payApplyBills = BusinessDataServiceHelper.load(selectedIdList.toArray(), EntityMetadataCache.getDataEntityType("cas_payapplybill"));
            List<String> errList = new ArrayList<>(0);
            for (DynamicObject payApplyBill : payApplyBills) {
                BigDecimal payeeamount = payApplyBill.getBigDecimal("payeeamount");
                BigDecimal e_payeeamount = BigDecimal.ZERO;
                for (DynamicObject payApply : payApplyBill.getDynamicObjectCollection("cas_payapplyentry")) {
                    e_payeeamount = e_payeeamount.add(payApply.getBigDecimal("e_payeeamount"));
                }
                if (payeeamount.compareTo(e_payeeamount) != 0) {
                    selectedIdList.remove(payApplyBill.getPkValue());
                    // String.join uses the bill number as the delimiter between "【" and "】", so
                    // bill number A1 renders as "【A1】".
                    errList.add(String.format(ResManager.loadKDString("%s申请明细收款金额合计必须等于收款总额", "PayApplyEntryEdit_13", "fi-cas-formplugin", new Object[0]), String.join(payApplyBill.getString("billno"), "【", "】")));
                } else {
                    BigDecimal entry_payeeamount = BigDecimal.ZERO;
                    for (DynamicObject payInfo : payApplyBill.getDynamicObjectCollection("cas_payinfo").stream().filter(item -> {
                        if (PayStatusEnum.CLANCEL.getValue().equals(item.getString("entry_paystatus"))) {
                            return false;
                        } else {
                            return true;
                        }
                    }).collect(Collectors.toList())) {
                        entry_payeeamount = entry_payeeamount.add(payInfo.getBigDecimal("entry_payeeamount"));
                    }
                    if (payeeamount.compareTo(entry_payeeamount) != 0) {
                        selectedIdList.remove(payApplyBill.getPkValue());
                        errList.add(String.format(ResManager.loadKDString("%s付款明细收款金额合计必须等于收款总额", "PayApplyEntryEdit_14", "fi-cas-formplugin", new Object[0]), String.join(payApplyBill.getString("billno"), "【", "】")));
                    }
                }
            }
            // Unlike push, one failing bill cancels the submit for the whole selection, and all
            // messages are shown together one per line.
            if (!errList.isEmpty()) {
                getView().showErrorNotification(String.join("\r\n", errList));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
        }

        // Collects arrival unlock amount messages from the payment info entries of every selected
        // bill; the operation only continues without a prompt when there are none.
        if (CFMARRIVALOP.contains(operateKey)) {//确认到账，保存后修改单据进行弹框提示，检验解锁金额和确认到账金额大小
            List<Long> selectedIdList = getSelectedIdList();
            if (selectedIdList == null || selectedIdList.size() == 0) {
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            DynamicObject[] payApplyBills = BusinessDataServiceHelper.load(selectedIdList.toArray(),
                    EntityMetadataCache.getDataEntityType("cas_payapplybill"));
            List<String> cfmArrivalMsgList = new ArrayList<>(0);
            for (DynamicObject payApplyBill : payApplyBills) {
                DynamicObjectCollection payInfoEntry = payApplyBill.getDynamicObjectCollection("cas_payinfo");
                cfmArrivalMsgList.addAll(PayApplyEntryEdit.checkArrivalUnlockAmt(payInfoEntry));
            }
            // Two passes: the first caches the operation and its options, shows a Yes/No dialog
            // and cancels. After Yes, confirmCallBack sets "checkOpResult" to true and re-invokes
            // the operation, so the second pass skips the dialog.
            if (cfmArrivalMsgList.size() > 0) {
                // 记录执行的操作以及界面上的选择
                getPageCache().put("checkOp", operateKey);
                // Options are kept as JSON so confirmCallBack can rebuild an OperateOption with
                // the same variables, with each value turned into a string.
                getPageCache().put("checkOpOption", JSON.toJSONString(source.getOption().getVariables()));
                // 如果是点击了‘是’进行的操作并继续进行操作保存
                if (!Boolean.parseBoolean(getPageCache().get("checkOpResult"))) {
                    getView().showConfirm(String.join("\n", cfmArrivalMsgList), MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener(CFMARRIVAL, this));
                    beforeDoOperationEventArgs.setCancel(true);
                    return;
                }
                // Resets the flag so the next operation with warnings asks again instead of
                // reusing an earlier Yes.
                getPageCache().put("checkOpResult", Boolean.FALSE.toString());
            }
        }

    }

    /**
     * Reads the "sourceApp" custom parameter of the list. For "dhc" it hides the scheduling,
     * confirm-scheduling and push-to-payment buttons, then caches the value so opened bills
     * receive it.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //根据来源应用特殊处理
        String sourceApp = (String) this.getView().getFormShowParameter().getCustomParam("sourceApp");
        if("dhc".equals(sourceApp)){
            //隐藏不需要的按钮
            this.getView().setVisible(false, new String[]{"batchsche", "comfirmsche", "tblpushtopaybill"});
        }

        this.getPageCache().put("sourceApp", sourceApp);
    }

    /**
     * Passes the cached source app to the bill form. An invalidated bill opens in view status
     * unless it is being copied.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter showParameter = e.getParameter();
        showParameter.setCustomParam("sourceApp",this.getPageCache().get("sourceApp"));//把来源应用传到详情页面

        Long billId = (Long)showParameter.getPkId();
        Boolean iscopy = (Boolean)showParameter.getCustomParam("iscopy");

        //查询是否是作废状态，作废的单据修改显示为查看
        DynamicObject payApply = BusinessDataServiceHelper
                .loadSingle("cas_payapplybill", "invalidflag",
                        new QFilter[]{ new QFilter("id", "=", billId)});

        // If no bill is found for the id, the bill counts as not invalidated and the status is
        // left unchanged.
        boolean invalidflag = Optional.ofNullable(payApply).map(o -> o.getBoolean("invalidflag"))
                        .orElseGet(() -> false);

        //当前为修改状态且单据状态为作废，则把页面设置成查看状态
        if(billId != null && invalidflag){
            // True when "iscopy" is missing or false; a copy (iscopy true) keeps its requested
            // status.
            if((iscopy != null && !iscopy) || iscopy == null){
                showParameter.setStatus(OperationStatus.VIEW);
            }
        }
    }

    /**
     * Guards only the "tblpushtopaybill" button. The selected bills are loaded with just the
     * status fields these checks read, and an invalidated or not audited bill shows a tip and
     * cancels.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();// 获取到按钮标识
        List<Long>  selectIds = this.getSelectedIdList();
        if (key.equals("tblpushtopaybill")){
            QFilter filter = new QFilter("id", "in", selectIds);
            QFilter[] filters = new QFilter[]{filter};
            DynamicObject[] infoObjs = BusinessDataServiceHelper.load("cas_payapplybill",
                    "id,invalidflag,billstatus,cas_payapplyentry,cas_payapplyentry.e_chgstatus,cas_payinfo,cas_payinfo.entry_paystatus,cas_payinfo.entry_expectdate",
                    filters);
            // Stops at the first bill that is invalidated or not audited, so only that bill's
            // reason is shown.
            for(DynamicObject info:infoObjs){
                if(info.getBoolean("invalidflag") ){
                    getView().showTipNotification(ResManager.loadKDString("已经作废单据，不支持进行业务处理", "PayApplyEdit_3", "fi-cas-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }

                String billStatus = (String) info.get("billstatus");
                if(!billStatus.equals(BillStatusEnum.AUDIT.getValue())){
                    getView().showTipNotification(ResManager.loadKDString("只有审核通过的申请单允许下推付款处理", "PayApplyEdit_4", "fi-cas-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }

                DynamicObjectCollection applyEntryCol = info.getDynamicObjectCollection("cas_payapplyentry");
                // A return inside this lambda ends only the current entry, so each entry in
                // "changing" status shows the tip and cancels, and the outer loop goes on to the
                // next bill.
                applyEntryCol.stream().filter(Objects::nonNull)
                        .forEach(entry-> {
                            String chgstatus = entry.getString("e_chgstatus");
                            if(chgstatus.equals(PayApplyRecChgStatusEnum.CHGING.getValue()) ){
                                getView().showTipNotification(ResManager.loadKDString("所选数据的申请分录数据存在变更中状态，不支持进行业务处理", "PayApplyComfirmScheValidator_11", "fi-cas-opplugin", new Object[0]));
                                evt.setCancel(true);
                                return;
                            }
                        });
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String btn = evt.getItemKey();
        // Lower-cases with Locale.ENGLISH so the result does not depend on the server's default
        // locale.
        switch (btn.toLowerCase(Locale.ENGLISH)) {
            case BAR_BATCH_INPUT:
                viewBatchInput();//批量录入
                break;
            default:
                break;
        }
    }

    /**
     * Continues the flows after an operation. A successful batch scheduling opens the scheduling
     * dialog with the ids that succeeded, invalidation shows its own summary, and the other listed
     * keys refresh the list.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate op = (AbstractOperate) afterDoOperationEventArgs.getSource();
        String operateKey = op.getOperateKey();
        if("batchsche".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()){
            List<Object> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
            showDoSchePage(successPkIds);
        }else if("invalid".equals(operateKey)){
            List<Object> successPkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
            showInvalidMsg(successPkIds,afterDoOperationEventArgs.getOperationResult().getValidateResult());
            // Turns off the platform's default result message so only the summary from
            // showInvalidMsg appears.
            afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
            refreshList();
        }else if("canclecomfirmsche".equals(operateKey)) {
            BillList billList = (BillList) getView().getControl("billlistap");
            billList.refresh();
        }else if("comfirmsche".equals(operateKey) ){
            // "op" is cached by closedCallBack when the scheduling dialog returns;
            // "comfirmscheandpushpay" means push should follow a successful confirmation.
            String opKey = (String)getView().getPageCache().get("op");
            //如果是排款后直接下推付款，则调用下推的逻辑
            if("comfirmscheandpushpay".equals(opKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()){
                getView().invokeOperation("push");
                // The cached key is removed only on this success path; otherwise it stays in the
                // cache.
                getView().getPageCache().remove("op");
            }
            refreshList();
        }
    }

    /**
     * 作废单据后显示作废的提示信息
     */
    private void showInvalidMsg(List<Object> successPkIds, ValidateResultCollection tValidateResult) {

        // The total is the success count plus the error count, so 3 successes and 2 errors read "共
        // 5 条，成功 3 条，失败 2 条".
        String title = String.format(
                ResManager.loadKDString("共 %1$s 条，成功 %2$s 条，失败 %3$s 条", "PayApplyList_1",
                        "fi-cas-formplugin", new Object[0]), successPkIds.size() + tValidateResult.getErrorDataIndexs().size(), successPkIds.size(),
                tValidateResult.getErrorDataIndexs().size());

        List<String> errorMsgs = new ArrayList<>();

        tValidateResult.getValidateErrors().forEach(validateResult -> {
            validateResult.getAllErrorInfo().forEach(errorInfo -> {
                // Splits on every colon but uses only the first two parts: "AP-001: already
                // invalid" becomes "【AP-001】already invalid", and any text after a second colon is
                // dropped.
                String[] errMsg = errorInfo.getMessage().split(":");
                if (errMsg.length > 1) {
                    errorMsgs.add(ResManager.loadKDString(String.format("【%s】%s", errMsg[0], errMsg[1].trim()), "PayApplyList_7",
                            "fi-cas-formplugin", new Object[0]));
                } else {
                    errorMsgs.add(errorInfo.getMessage());
                }
            });
        });
        // With errors, a dialog lists them one per line under the summary title; with only
        // successes, a success notification is shown; with neither, nothing is shown.
        if (errorMsgs.size() > 0) {
            getView().showMessage(title,
                    errorMsgs.stream().reduce((a, b) -> (a + '\n' + b)).orElseGet(() -> ""),
                    MessageTypes.Default);
        } else if (successPkIds.size() > 0) {
            getView().showSuccessNotification(title);
        }
    }

    /**
     * Handles Yes on the arrival dialog by re-invoking the cached operation with its rebuilt
     * options and the confirmed flag set. On No nothing happens, so the operation stays cancelled.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        if (CFMARRIVAL.equals(id) && MessageBoxResult.Yes.equals(res)) {
            // Re-checks the cached key so only an operation from the arrival list is re-invoked.
            if (CFMARRIVALOP.contains(getPageCache().get("checkOp"))) {
                // 标记已确认，重新执行原操作时跳过确认提示
                getPageCache().put("checkOpResult", Boolean.TRUE.toString());
                OperateOption option = OperateOption.create();
                Map<String, Object> vars = JSON.parseObject(getPageCache().get("checkOpOption"));
                if (vars != null) {
                    vars.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
                }
                getView().invokeOperation(getPageCache().get("checkOp"), option);
            }
        }
    }

    /**
     * Runs when the modal scheduling dialog closes. If it returns no data, nothing happens.
     * Otherwise the returned "op" is cached for afterDoOperation, and "comfirmsche" is invoked
     * with the scheduling info and "isCheck" set to "0".
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("DOSCHE_CALLBACK".equals(actionId)) {
            Map<String,Object> params = (Map<String,Object>)closedCallBackEvent.getReturnData();
            if (null == params) {
                return;
            }
            String op = (String)params.get("op");
            getView().getPageCache().put("op",op);
            String doScheJSONStr = (String) params.get("doScheInfo");
            // The returned ids are parsed only for the log line below.
            List<Long> successPkIds = JSON.parseArray((String) params.get("successPkIds"), Long.class);
            logger.info(String.format(
                    "排款信息界面传递的参数: 操作类型 = {%s}; 排款信息 = {%s}; 校验成功的ID = {%s}"
                    , op
                    , doScheJSONStr
                    , LoggerPrintHelper.printCollectionLogger(successPkIds)));
            //重新调用一下操作，带上排款信息这个变量，再执行一下操作
            OperateOption option = OperateOption.create();
            option.setVariableValue("doScheInfo", doScheJSONStr);
            option.setVariableValue("isCheck","0");
            getView().invokeOperation("comfirmsche", option);
        }
    }

    /**
     * Opens the scheduling dialog as a modal edit form; its close is routed back through the
     * "DOSCHE_CALLBACK" id that closedCallBack matches.
     */
    public void showDoSchePage(List<Object> successPkIds) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cas_doscheinfo");
        showParameter.setAppId("cas");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setCustomParam("successPkIds", successPkIds);
        CloseCallBack closeCallBack = new CloseCallBack(this, "DOSCHE_CALLBACK");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * 获取列表选中行的ID信息
     */
    protected List<Long> getSelectedIdList() {
        // Returns null rather than an empty list when nothing is selected, so callers must check
        // for both. Each primary key is cast to Long.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        List<Long> idList = new ArrayList<>(selectedRows.size());
        // 没有选中数据
        if (selectedRows.isEmpty()) {
            return null;
        }
        // 获取选中行的主键值
        for (ListSelectedRow listSelectedRowValue : selectedRows) {
            idList.add((Long) listSelectedRowValue.getPrimaryKeyValue());
        }
        return idList;
    }

    /**
     * 刷新列表页面
     */
    private void refreshList() {
        // Reloads the list so status changes from the operation just finished are visible.
        BillList billList = (BillList) getView().getControl("billlistap");
        billList.refresh();
    }

    private void viewBatchInput() {
        // Opens the batch entry form as a modal; no close callback is set, so the list is not
        // refreshed when it closes.
        FormShowParameter showPage = new FormShowParameter();
        showPage.setFormId("cas_batchpayapply");
        showPage.setAppId("cas");
        showPage.setStatus(OperationStatus.EDIT);
        showPage.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showPage);
    }

    /**
     * Empty input shows nothing, and one message shows as an error notification. Several messages
     * show in a dialog titled as a failed batch push, one per line.
     */
    public void showErrMessage(List<String> errMessageList) {
        if (!CollectionUtils.isEmpty(errMessageList)) {
            if (errMessageList.size() > 1) {
                this.getView().showMessage(ResManager.loadKDString("本次批量下推失败，存在不可下推的数据", "PayApplyEdit_14", "fi-cas-formplugin", new Object[0]),
                        errMessageList.stream().reduce((a, b) -> (a + '\n' + b)).orElseGet(() -> ""), MessageTypes.Default);
            } else if (errMessageList.size() == 1) {
                this.getView().showErrorNotification(errMessageList.get(0));
            }
        }
    }
}
