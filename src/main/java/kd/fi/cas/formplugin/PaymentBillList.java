/*
 * Backs the payment bill list view by reacting to the list framework's events: setFilter and
 * filterContainerInit shape what the list shows and which filters start filled, itemClick and
 * beforeItemClick route toolbar buttons to checks and helper forms, beforeDoOperation validates a
 * selection and may cancel or redirect an operation, and afterDoOperation refreshes the list or
 * opens follow-up forms. Confirm, close and sign callbacks come back by id through
 * confirmCallBack, closedCallBack and signCallback, which usually re-invoke the operation with an
 * extra option. State is shared through the page cache: addNew stores the payment type and form id
 * that beforeShowBill later reads, and the selected org ids drive fillToolBar. filterContainerInit
 * must run before filterContainerSearchClick, because the latter reuses the stored init arguments.
 */
package kd.fi.cas.formplugin;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ClientCallback;
import kd.bos.form.ClientMethodResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.SignCallbackEvent;
import kd.bos.form.SignCallbackLisenter;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.SignOperateCallback;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.business.opservice.impl.PaymentPayImpl;
import kd.fi.cas.business.service.WriteBackServiceImpl;
import kd.fi.cas.business.writeback.PaymentDisposeConsumer;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ChgTypeEnum;
import kd.fi.cas.enums.OperateTypeEnum;
import kd.fi.cas.enums.PaymentTypeEnum;
import kd.fi.cas.enums.PriorityEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.enums.SysParamCs1046Enum;
import kd.fi.cas.formplugin.common.AbstractCasBillListPlugin;
import kd.fi.cas.formplugin.helper.InitCheckPluginHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.PayBillListPlugnHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.PaymentQueryHelper;
import kd.fi.cas.helper.SettleRecordQueryHelperForCas;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.VoucherBookHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * List plugin for the payment bill list; it implements the sign callback listener so that the
 * signed retry of beforecommitbe, started in beforeItemClick, is received by signCallback.
 */
public class PaymentBillList extends AbstractCasBillListPlugin implements SignCallbackLisenter {

    /**
     * Close-callback id for the change mode selection dialog opened by openChangeChg;
     * closedCallBack passes it on to the helper unchanged.
     */
    private static final String KEY_CHANGECHG_CALLBACK = "KEY_CHANGECHG_CALLBACK";
    private static final String BAR_VIEWDIAGRAM ="barviewdiagram";//查看流程图
    /**
     * Used in two ways: as the close-callback id of the chargeback reason form, and as the action
     * id that afterDoOperation hands straight to the helper for a chargeback without a reason.
     */
    private static final String KEY_CALLBACK_CHARGEBACK ="CALLBACK_CHARGEBACK";//退单操作回调
    /**
     * Used both as the confirm-callback id of the void prompt and as the option variable whose
     * presence tells beforeDoOperation that the user has already confirmed.
     */
    private static final String KEY_CANCELLATION ="cancellation";//作废
    /**
     * Confirm-callback id for the delete prompt about bills generated from receipt bills; a Yes
     * re-invokes delete with the delrecpay option.
     */
    private static final String CONFIRM_DEL_CALLBACK ="CONFIRM_DEL_CALLBACK";//删除提示
    /**
     * One close-callback id shared by the rate, pay date and single-bill pay forms that the pay
     * branch of beforeDoOperation can open.
     */
    private static final String KEY_DIFFPAY_CALLBACK ="KEY_DIFFPAY_CALLBACK";//外币付款回调
    /**
     * Close-callback id of the draft selection form that the single-bill pay path opens when the
     * org's cs122 parameter is on.
     */
    private static final String KEY_CLOSECALLBACK_CHARGEBACK ="CALLBACK_SELECTDRAFT";//界面关闭回调弹框选择票据
    private static final String BAR_BATCH_INPUT ="batchinput";//批量录入
    /**
     * Holds the arguments of the last filterContainerInit call so filterContainerSearchClick can
     * run the init again after the org selection changes; it is null until the first init.
     */
    private FilterContainerInitArgs initArgs;
    private static Log logger = LogFactory.getLog(PaymentBillList.class);
    //下查时允许编辑状态的结算方式类型
    private List<String> settleTypes = Arrays.asList(SettleMentTypeEnum.PROMISSORY.getValue(),
            SettleMentTypeEnum.CHECK.getValue(), SettleMentTypeEnum.DRAFT.getValue(),
            SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue());

    /**
     * Reads the isUnTreated custom parameter; when it is missing or empty the result is false,
     * otherwise it is cast to Boolean, so a present value must be a Boolean.
     */
    public boolean isFromControlCenter() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object isUnTreated = formShowParameter.getCustomParam("isUnTreated");
        return EmptyUtil.isEmpty(isUnTreated)?false:(Boolean)isUnTreated;
    }

    /**
     * Same pattern as isFromControlCenter, but for the isTrack parameter; filterContainerInit uses
     * it to clear default filter values for tracked lists.
     */
    public boolean isTrack() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object isTrack = formShowParameter.getCustomParam("isTrack");
        return EmptyUtil.isEmpty(isTrack)?false:(Boolean)isTrack;
    }

    /**
     * Adds extra list filters chosen by the parent form id after the base class has built its own,
     * so the two branches below only add to the event's filter list.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        String parentFormId = listShowParameter.getParentFormId();
        Object isFromTrack = listShowParameter.getCustomParams().getOrDefault("isFromTrack",null);
        // The event's live filter list is passed to the helper, so any change it makes applies to
        // the query the list runs.
        PaymentQueryHelper.enhanceNumFilterToIdFilter(e.getQFilters());
        logger.info("付款单-调度中心 parentFormId ："+parentFormId+"; === "+isFromControlCenter());
        // Entry from fca_control_index with isUnTreated set: the nested parts of the main org
        // filter are cleared and the org restriction comes from authOrgIds through the helper
        // filter instead.
        if(isFromControlCenter() && "fca_control_index".equals(parentFormId)){
            if(e.getMainOrgQFilter() != null){
                e.getMainOrgQFilter().clearNests();
            }
            Object authOrgIds =  listShowParameter.getCustomParam("authOrgIds");
            // authOrgIds can arrive as Integer, Long or String (for example "1001" becomes 1001L);
            // any other type, or no value, leaves 0 as the org id given to the helper.
            Long orgId = 0L;
            if(authOrgIds instanceof Integer){
                orgId =(Long)((Integer) authOrgIds).longValue();
            }else if (authOrgIds instanceof Long){
                orgId =(Long) authOrgIds;
            }else if (authOrgIds instanceof String){
                orgId =Long.valueOf(authOrgIds.toString());
            }
            e.getQFilters().add(PayBillListPlugnHelper.getFcaFilter((String)listShowParameter.getCustomParam("status"), orgId));
        }else if(("cas_apphome_grid".equals(parentFormId) || "fca_apphome".equals(parentFormId) || "fs_apphome".equals(parentFormId)) && (null == isFromTrack || isFromTrack.toString().trim().equals(""))){
            e.getQFilters().add(PayBillListPlugnHelper.getListFilter(listShowParameter.getBillFormId(),(String) listShowParameter.getCustomParam("appid")));
        }
    }

    /**
     * 从调度中心进入时，隐藏下推按钮以及编辑按钮
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // Which buttons stay visible depends on the status parameter: SAVE keeps submit and hides
        // audit, SUBMIT keeps audit and hides submit, and any other status hides both submit and
        // audit but keeps pay visible.
        super.afterBindData(e);
        if (isFromControlCenter()) {
            String status = (String)this.getView().getFormShowParameter().getCustomParam("status");
            if (BillStatusEnum.SAVE.getValue().equals(status)) {
                this.getView().setVisible(false, new String[]{"tblnew", "tblcheck", "tblcopy", "tblpay", "barinfochg", "baritemap2", "tblprint"});
            } else if (BillStatusEnum.SUBMIT.getValue().equals(status)) {
                this.getView().setVisible(false, new String[]{"tblnew", "tblsubmit", "tblcopy", "tblpay", "barinfochg", "baritemap2", "tblprint"});
            } else {
                this.getView().setVisible(false, new String[]{"tblnew", "tblsubmit", "tblcopy", "tblcheck", "barinfochg", "baritemap2", "tblprint"});
            }

        }
    }

    /**
     * Runs before the click becomes an operation; cancelling the event here stops the delete or
     * commitbe operation, so the confirm or sign flow can re-invoke it later.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String opKey = evt.getOperationKey();


        BillList billList =(BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectRows = billList.getSelectedRows();

        //删除校验
        if("delete".equals(opKey) && selectRows.size() > 0){
            // The selected primary keys are gathered into a set for the in-filter that follows.
            Set<Object> selectRowsPks = selectRows.parallelStream().map(row -> row.getPrimaryKeyValue()).collect(Collectors.toSet());
            // Picks, among the selected bills, those whose source bill type is cas_recbill and
            // whose hotaccount is not "2"; only these trigger the extra delete prompt.
            QFilter[] delFilters = new QFilter[]{
                new QFilter("id","in",selectRowsPks),
                new QFilter("hotaccount","!=","2"),
                new QFilter("sourcebilltype","=","cas_recbill")
            };
            DynamicObject[] paybills = BusinessDataServiceHelper.load("cas_paybill", "billno", delFilters);
            // If any such bill exists, the click is cancelled and a Yes/No prompt lists their bill
            // numbers joined with "、"; the actual delete then runs only from confirmCallBack.
            if(EmptyUtil.isNoEmpty(paybills)){
                evt.setCancel(true);
                String billnoStr = Arrays.stream(paybills).parallel().map((Function<DynamicObject, String>) d -> d.getString("billno")).collect(Collectors.joining("、"));
                getView().showConfirm(String.format(ResManager.loadKDString("%s付款单由内部收付协同业务自动生成，是否确认删除？", "PaymentBillEdit_23", "fi-cas-formplugin"),billnoStr), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_DEL_CALLBACK,this));
            }
        }

        // commitbe first runs beforecommitbe on the server with ishasright=true. If it fails and
        // reports that a signature is needed, client signing starts and the click is cancelled. A
        // failure that needs no signature lets the click go on.
        if("commitbe".equals(opKey) && selectRows.size() > 0){
            OperateOption op = OperateOption.create();
            op.setVariableValue("ishasright", "true");
            //构建出来一个操作参数，方便有错误的时候返回对应的错误提示信息
            Object[] selectedRowPks = this.getSelectedRows().getPrimaryKeyValues();
            OperationResult operationResult = OperationServiceHelper.executeOperate("beforecommitbe", "cas_paybill", selectedRowPks, op);
            // 验证操作结果，如果操作不成功则需要签名，就执行签名操作
            if (!operationResult.isSuccess() && operationResult.isNeedSign()) {
                // The callback id signbeforecommitbe is the one signCallback checks before it
                // re-runs beforecommitbe with the sign result.
                SignOperateCallback signOperate = new SignOperateCallback(this.getView(), this, op, ClientCallback.SignClientType.Secondry, "signbeforecommitbe");
                OperationResult ops = signOperate.sign(operationResult);
                // The click is cancelled whether or not the sign step succeeds here; commitbe is
                // invoked later from signCallback.
                evt.setCancel(true);
                if (!ops.isSuccess()) {
                    logger.info(" beforecommitbe sign error ");
                    if (ops.isShowMessage() && EmptyUtil.isNoEmpty(ops.getMessage())) {
                        this.getView().showTipNotification(ops.getMessage());
                    }
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The key is lower-cased with the English locale before matching, so a key such as
        // "tblNew4AP" still matches "tblnew4ap"; the constant keys are already lower case.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case "tblnew4ap":
                // Each new-bill button passes a payment type and target form id to addNew, which
                // stores them for beforeShowBill.
                addNew(PaymentTypeEnum.AP, "cas_paybill");
                break;
            case "tblnew4er":
                addNew(PaymentTypeEnum.ER, "cas_paybill");
                break;
            case "tblnew4otr":
                addNew(PaymentTypeEnum.OTR, "cas_paybill");
                break;
            case "tblnew4syn":
                addNew(PaymentTypeEnum.SYN, "cas_paybill_synonym");
                break;
            case "tblnew4cash":
                addNew(PaymentTypeEnum.CASH, "cas_paybill_cash");
                break;
            case "tblbeforesubmit":
                beforeSubmit();
                break;
            case BAR_VIEWDIAGRAM:
                viewDiagram();
                break;
            case "viewsettle":
                viewSettle();
                break;
            //取消付款
            case "tblcancelpay":
                cancelPay();
                break;
            //查看票据
            case "viewdrafbill":
                viewDrafBill();
                break;
            case "tblnewspan":
                addNew(PaymentTypeEnum.SPAN, "cas_paybill_spanmainpart");
                break;
            case BAR_BATCH_INPUT:
                viewBatchInput();
                break;
            case "tbloffset":
            default:break;
        }

    }

    /**
     * Called only after a successful supplecontract operation. It requires exactly one selected
     * row, rejects five bill statuses including SAVE and DEAD, and requires a payment type with
     * ispartpayment set, before opening the contract form.
     */
    private void openEditView(String opName) {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] selectedRowPks = selectedRows.getPrimaryKeyValues();
        if(selectedRowPks.length != 1){
            this.getView().showErrorNotification(ResManager.loadKDString("请选中一行再进行操作", "PaymentBillList_22", "fi-cas-formplugin"));
            return;
        }
        ListSelectedRow currentSelectedRowInfo = selectedRows.get(0);
        //以下状态的单据不能进行此操作
        String billStatus = currentSelectedRowInfo.getBillStatus();
        if(BillStatusEnum.RENOTE.getValue().equals(billStatus) || BillStatusEnum.CHARGEBANK.getValue().equals(billStatus)
                || BillStatusEnum.REFUND.getValue().equals(billStatus) || BillStatusEnum.DEAD.getValue().equals(billStatus)
                || BillStatusEnum.SAVE.getValue().equals(billStatus)){
            getView().showErrorNotification(ResManager.loadKDString("单据状态不符合,不能进行此操作", "PaymentBillList_23", "fi-cas-formplugin"));
            return ;
        }
        Object  primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();

        // Only the paymenttype field is loaded, because the check below reads only its
        // ispartpayment flag.
        DynamicObject paybillDO = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "cas_paybill", "paymenttype");
        DynamicObject paymenttype = paybillDO.getDynamicObject("paymenttype");
        boolean ispartpayment = paymenttype.getBoolean("ispartpayment");
        if(!ispartpayment){
            getView().showErrorNotification(ResManager.loadKDString("此单据付款类型没有参与应付结算,不能进行此操作", "PaymentBillList_24", "fi-cas-formplugin"));
            return ;
        }

        BillShowParameter showParameter = new BillShowParameter();
        // The operation name travels to cas_paybill_contract as the op_supplecontract custom
        // parameter, and the bill opens by its primary key in a new main tab.
        showParameter.setCustomParam("op_supplecontract",opName);
        showParameter.setPkId(primaryKeyValue);//修改
        showParameter.setCaption(ResManager.loadKDString("付款单", "PaymentBillList_25", "fi-cas-formplugin"));
        showParameter.setFormId("cas_paybill_contract");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        //执行打开单据动作
        getView().showForm(showParameter);
    }

    /**
     * Called after a successful recpushchg, so it reads the first selected row without checking
     * the row count. It opens a 700x400 modal add-new form, and its close lands in closedCallBack
     * under KEY_CHANGECHG_CALLBACK.
     */
    private void openChangeChg(String sourceType,String sourceAction) {
        FormShowParameter showParameter = new FormShowParameter();
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // The primary key is cast to Long, so the list's keys must be Long values here.
        Long sourceId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        StyleCss css = new StyleCss();
        css.setWidth("700");
        css.setHeight("400");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setCustomParam("sourceId", sourceId);
        showParameter.setCustomParam("sourceType", sourceType);
        showParameter.setCustomParam("sourceAction",sourceAction);
        showParameter.setFormId("cas_changemodeselection");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_CHANGECHG_CALLBACK));
        getView().showForm(showParameter);
    }

    /**
     * The payment type is stored as the enum name (for example "AP") together with the form id
     * before "new" is invoked, so beforeShowBill can read both when the add-new form is about to
     * open.
     */
    private void addNew(PaymentTypeEnum paymentType,  String formId) {
        this.getPageCache().put("paymentType", paymentType.name());
        this.getPageCache().put("formId", formId);
        this.getView().invokeOperation("new");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Every close callback this class registers (change mode, chargeback, draft selection and
        // the pay forms) is routed to the helper by its action id, together with the returned
        // data.
        PayBillListPlugnHelper.closeCallBack(e.getActionId(), this.getView(), e.getReturnData());
    }

    /**
     * Runs beforesubmit only when at least one row is selected; afterDoOperation then chains the
     * real submit for the bills that passed.
     */
    private void beforeSubmit() {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows  = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据!", "PaymentBillList_0", "fi-cas-formplugin"));
        } else {
            this.getView().invokeOperation("beforesubmit");
        }
    }

    /**
     * Opens the workflow chart for exactly one selected bill, passing its Long id as the client
     * parameter billId; zero or several rows give a tip instead.
     */
    private void viewDiagram() {
        //根据选中行id查看流程图
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] selectedRowPks = selectedRows.getPrimaryKeyValues();
        if(selectedRowPks.length != 1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据!", "PaymentBillList_0", "fi-cas-formplugin"));
            return;
        }
        ListSelectedRow selectedRow = selectedRows.get(0);
        Long billId = (Long)selectedRow.getPrimaryKeyValue();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("wf_viewflowchart");
        showParameter.setClientParam("billId",billId);
        showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        this.getView().showForm(showParameter);
    }

    /**
     * 联查结算记录
     */
    private void viewSettle() {
        // Exactly one row is required. Settlement record ids where the bill is the main side and
        // where it is the assistant side are merged into a set, so a record found on both sides
        // counts once.
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] selectedRowPks = selectedRows.getPrimaryKeyValues();
        if(selectedRowPks.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！", "PaymentBillList_3", "fi-cas-formplugin"));
        }else if(selectedRowPks.length > 1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据联查！", "PaymentBillList_4", "fi-cas-formplugin"));
        }else{
            Object primaryKey = selectedRowPks[0];
            Set<Long> mainSettleIds = SettleRecordQueryHelperForCas.getSettleIdsByMain("ap_settlerecord", "cas_paybill", new Object[]{primaryKey});
            Set<Long> asstSettleIds = SettleRecordQueryHelperForCas.getSettleIdsByAsst("ap_settlerecord", "cas_paybill", new Object[]{primaryKey});
            Set<Long> settleRecordIds = new HashSet<>();
            settleRecordIds.addAll(mainSettleIds);
            settleRecordIds.addAll(asstSettleIds);
            // An empty union means the bill has no AP settlement records, which gives a tip
            // instead of opening the settle view.
            if(settleRecordIds.size() > 0){
                PayBillListPlugnHelper.viewSettle(settleRecordIds, this.getView());
            }else {
                this.getView().showTipNotification(ResManager.loadKDString("暂无结算记录。", "PaymentBillList_5", "fi-cas-formplugin"));
            }
        }
    }


    /**
     * Dispatches on the operation key. Setting the cancel flag stops the operation before it
     * reaches the server, while a thrown KDBizException aborts it with that message.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // For track-down, only the first selected bill is read; if its settlement type is one of
        // the five listed in settleTypes, the option botp_track_edit_status is set so the tracked
        // bill can be edited.
        if ("trackdown".equals(key)) {
            BillList list = (BillList) this.getView().getControl("billlistap");
            list.getSelectedRows();
            ListSelectedRowCollection idList = list.getSelectedRows();
            DynamicObject info = BusinessDataServiceHelper.loadSingle(idList.get(0).getPrimaryKeyValue(), "cas_paybill", "id,settletype");
            DynamicObject settleType = info.getDynamicObject("settletype");
            if (settleType != null) {
                String settlementtype = settleType.getString("settlementtype");
                if (EmptyUtil.isNoEmpty(settlementtype) && this.settleTypes.contains(settlementtype)) {
                    op.getOption().setVariableValue("botp_track_edit_status", "true");
                }
            }
        } else if("chargeback".equals(key)){
            // Chargeback and payschback both set strictvalidation to "true" on the operation
            // option before it runs.
            FormOperate operate = (FormOperate) args.getSource();
            //设置强校验参数，传true实现强校验
            operate.getOption().setVariableValue("strictvalidation", String.valueOf(true));
        }
        // 作废前弹出确认框，确认后再执行作废
        else if ("invalid".equals(key)) {
            // First pass: the option has no cancellation variable, so the void is cancelled and a
            // prompt is shown. The re-run from confirmCallBack carries the variable and passes
            // straight through.
            boolean result = op.getOption().tryGetVariableValue(KEY_CANCELLATION, new RefObject());
            if(!result){
                BillList list = (BillList) this.getView().getControl("billlistap");
                ListSelectedRowCollection lstCollection = list.getSelectedRows();
                args.cancel = true;
                // More than one selected bill gives a tip and no prompt, so voiding one bill at a
                // time is the only path that reaches the confirm dialog.
                if(CasHelper.getSelectedRowSize(lstCollection) > 1){
                    getView().showTipNotification(ResManager.loadKDString("作废仅支持对单张单据处理，请修改选择范围。", "PaymentBillList_8", "fi-cas-formplugin"));
                    return;
                }
                getView().showConfirm(ResManager.loadKDString("作废选中记录后,将无法恢复,确认要作废该记录吗？", "PaymentBillList_9", "fi-cas-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(KEY_CANCELLATION,this));
            }
        }
        // 背书
        else if("endorse".equals(key)){
            // Endorse checks run in order and the first failure stops the operation, either by
            // cancelling with a tip or by throwing. With no selected row all checks are skipped
            // and the operation goes ahead.
            BillList list = (BillList) this.getView().getControl("billlistap");

            ListSelectedRowCollection idList = list.getSelectedRows();
            int selectedRowSize =  CasHelper.getSelectedRowSize(idList);
            if(selectedRowSize > 1){
                getView().showTipNotification(ResManager.loadKDString("背书仅支持对单张单据处理，请修改选择范围。", "PaymentBillList_20_1", "fi-cas-formplugin"));
                args.cancel = true;
                return;
            }
            logger.info("beforeDoOperation endorse size is:" + idList.size());
            if(selectedRowSize == 1){
                logger.info("beforeDoOperation endorse is size");
                // The whole bill is loaded, because the checks read status, priority, org, payer
                // account, settlement type, the draftbill collection and the source bill type.
                DynamicObject info = BusinessDataServiceHelper.loadSingle(idList.get(0).getPrimaryKeyValue(), "cas_paybill");
                DynamicObject payerAcctBank = info.getDynamicObject("payeracctbank");
                //校验背书的单据必须是已审核状态
                String billStatus = info.getString("billstatus");
                // Only AUDIT bills pass; a bill in DEFER priority is treated as frozen and
                // rejected next.
                if(!BillStatusEnum.AUDIT.getValue().equals(billStatus)){
                    getView().showTipNotification(ResManager.loadKDString("只有已审核状态的单据允许背书。", "PaymentBillDraftEditPlugin_2", "fi-cas-formplugin"));
                    args.cancel = true;
                    return ;
                }
                //校验单据是否被冻结
                if(PriorityEnum.DEFER.getValue().equals(info.getString("priority"))){
                    getView().showTipNotification(ResManager.loadKDString("单据已冻结，不支持该操作。", "PaymentBillFreezeValidator_0", "fi-cas-opplugin"));
                    args.cancel = true;
                    return ;
                }

                // The init check helper receives the view and the bill's org; when it returns
                // false, the operation is cancelled with no tip added here.
                if(!InitCheckPluginHelper.checkInitForPlugin(getView(), info.getDynamicObject("org"))) {
                    args.setCancel(true);
                    return;
                }
                if(PaymentBillPluginHelper.checkPayeeTypeFreeze(Collections.singletonList(info))){
                    getView().showTipNotification(new PaymentErrorCode().CANOTDOTHISOP_WHENSUPPLIERFREEZE().getMessage());
                    args.setCancel(true);
                    return;
                }
                DynamicObject settletype = info.getDynamicObject("settletype");
                DynamicObjectCollection draftbills = info.getDynamicObjectCollection("draftbill");
                // Rejects a missing settlement type, a null or empty draftbill collection, or a
                // settlement type code other than "5" or "6".
                if(settletype == null || draftbills == null || (!(settletype.getString("settlementtype")).equals("5") &&  !(settletype.getString("settlementtype")).equals("6")) || draftbills.size() == 0){
                    getView().showTipNotification(ResManager.loadKDString("背书仅适应结算方式类型是承兑汇票、支票或本票且结算号选择了库存票据的付款单，你所选单据不支持背书", "PaymentBillDraftEditPlugin_3_1", "fi-cas-formplugin"));
                    args.cancel = true;
                    return;
                }
                //判断单据选择的票据是否是库存应收票据(库存应付票据不能背书)
                if(!DraftHelper.isHasRecDrafBill(draftbills)){
                    // The drafts must include at least one receivable draft and no payable draft;
                    // each of these two checks cancels with its own tip.
                    args.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("背书仅适用选择了库存应收票据的付款单，你所选单据不支持背书", "PaymentBillDraftEditPlugin_10", "fi-cas-formplugin"));
                    return ;
                }
                //只要单据选择的结算号中有付款票据则校验不通过
                if(DraftHelper.isHasPayDrafBill(draftbills)){
                    args.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("存在应付票据不能确认背书，请在确认付款环节选择需要关联付款的应付票据和已背书的应收票据", "PaymentBillDraftEditPlugin_10_1", "fi-cas-formplugin"));
                    return ;
                }

                // The org's draft system parameter must be on for this bill, looked up through its
                // primary key.
                if(!DraftHelper.isParameterDraftOn((Long) idList.get(0).getPrimaryKeyValue(),"cas_paybill")){
                    args.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("该组织没有启用相应的系统参数，请配置相应的系统参数！","PaymentBillDraftEditPlugin_4", "fi-cas-formplugin"));
                    return ;
                }
                // An internal bank account as payer aborts by throwing rather than by a tip.
                if (payerAcctBank != null && PayBillCrossHelper.isIfmBankAcc(payerAcctBank)) {
                    throw new KDBizException(ResManager.loadKDString("内部账户请选择内部结算付款。", "PaymentErrorCode_48", "fi-cas-business"));
                }
                //校验票据是否已经生成了调剂支付
                if(settletype != null && draftbills != null && draftbills.size() > 0
                        && Arrays.asList("5", "6").contains(settletype.getString("settlementtype"))){
                    // Calls the tmc/cdm EBDraftAllocationService with the bill. A left value of
                    // "ING" cancels, marks the bill DRAFTING, saves it and refreshes the list. "S"
                    // continues, any other left value cancels and shows the right-hand messages
                    // one per line, and a null result continues.
                    Pair<String, List<String>> result = (Pair<String, List<String>>)DispatchServiceHelper.invokeBizService(
                            "tmc",
                            "cdm",
                            "EBDraftAllocationService",
                            "doDraftAllocationService",
                            new Object[]{info});
                    if(result != null){
                        if("ING".equals(result.getLeft())){
                            args.cancel = true;
                            info.set("billstatus",BillStatusEnum.DRAFTING.getValue());
                            SaveServiceHelper.save(new DynamicObject[]{info});
                            getView().showSuccessNotification(BillStatusEnum.DRAFTING.getName());
                            getView().invokeOperation("refresh");
                        }else if(!"S".equals(result.getLeft())){
                            args.cancel = true;
                            getView().showErrorNotification(String.join("\n",(Iterable<? extends CharSequence>)result.getRight()));
                        }
                    }
                }
                //来源单据回写校验
                String msg = WriteBackServiceImpl.getInstance().validate(info, WriteBackOperateEnum.RECBOOKVALIDATE, PaymentDisposeConsumer.class, info.getString("sourcebilltype"));
                // The write-back check uses RECBOOKVALIDATE for endorse; a non-empty message
                // aborts by exception. It also runs when the ING branch above has already
                // cancelled.
                if (EmptyUtil.isNoEmpty(msg)) {
                    throw new KDBizException(msg);
                }
            }
        } else if ("recbook".equals(key)) {
            //开票登记
            BillList billList = (BillList) this.getControl("billlistap");
            // Invoice registration also accepts exactly one bill; the size test rejects both an
            // empty selection and more than one bill.
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            int selectedRowSize = CasHelper.getSelectedRowSize(selectedRows);
            if(selectedRowSize > 1 || selectedRows.size() == 0){
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据！", "ReceivingBillList_10", "fi-cas-formplugin"));
            }else {
                // Reached only when a single bill is selected, so get(0) has a row to read.
                Long primaryKeyValue =(Long) selectedRows.get(0).getPrimaryKeyValue();
                DynamicObject payBill = BusinessDataServiceHelper.loadSingle(primaryKeyValue,"cas_paybill");
                String billStatus = payBill.getString("billstatus");
                //单据状态校验
                if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                    // The checks form one else-if chain, so only the first failing rule cancels
                    // and shows its tip; the downstream payable-bill and account checks run only
                    // when every earlier rule passed.
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("只有已审核状态的单据允许开票登记。", "PaymentBillDraftEditPlugin_5", "fi-cas-formplugin"));
                } else if (PriorityEnum.DEFER.getValue().equals(payBill.getString("priority"))){
                    //单据是否被冻结校验
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("单据已冻结，不支持该操作。", "PaymentBillFreezeValidator_0", "fi-cas-opplugin"));
                }else if(!InitCheckPluginHelper.checkInitForPlugin(this.getView(), payBill.getDynamicObject("org"))) {
                    args.setCancel(true);
                    return;
                }else if(PaymentBillPluginHelper.checkPayeeTypeFreeze(Collections.singletonList(payBill))){
                    //校验收款人是否被集团冻结
                    this.getView().showTipNotification(new PaymentErrorCode().CANOTDOTHISOP_WHENSUPPLIERFREEZE().getMessage());
                    args.setCancel(true);
                    return;
                } else if (!DraftHelper.isDraftBill(primaryKeyValue, "cas_paybill")) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("开票登记仅适用结算方式类型是承兑汇票、支票或本票的付款单，你所选单据不支持开票登记！", "PaymentBillDraftEditPlugin_6", "fi-cas-formplugin"));
                } else if (isDraftBill(payBill)) {
                    args.setCancel(true);
                    if(DraftHelper.isHasRecDrafBill((DynamicObjectCollection) payBill.get("draftbill"))){
                        this.getView().showTipNotification(ResManager.loadKDString("付款单已选择相关应收票据，请进行背书处理！", "PaymentBillDraftEditPlugin_7", "fi-cas-formplugin"));
                    }else{
                        this.getView().showTipNotification(ResManager.loadKDString("付款单已选择相关应付票据，请进行确认付款处理！", "PaymentBillDraftEditPlugin_11", "fi-cas-formplugin"));
                    }
                } else if(!DraftHelper.isParameterDraftOn(primaryKeyValue, "cas_paybill")){
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("该组织没有启用相应的系统参数，请配置相应的系统参数！","PaymentBillDraftEditPlugin_4", "fi-cas-formplugin"));
                }else{
                    //根据付款单下游的应付票据是否存在未作废的单据进行判断
                    Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills("cas_paybill", new Long[]{primaryKeyValue});
                    // The downstream bills are those found by the BOTP tracker under
                    // cdm_payablebill; if there are none, the flag stays false.
                    HashSet<Long> pkValues = botpMap.get("cdm_payablebill");
                    boolean isExistNotDeadFlag =false;
                    if(null !=pkValues && pkValues.size()>0){
                        DynamicObject[] payableBills = BusinessDataServiceHelper.load("cdm_payablebill", "id,billstatus", new QFilter[]{new QFilter("id", "in", pkValues.toArray())});
                        for(DynamicObject payableBill : payableBills){
                            // Any downstream payable bill not in DEAD status sets the flag, so one
                            // live bill is enough to cancel the operation as already registered.
                            if(!BillStatusEnum.DEAD.getValue().equals(payableBill.getString("billstatus"))){
                                isExistNotDeadFlag = true;
                            }
                        }
                    }
                    if(isExistNotDeadFlag){
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("付款单已进行开票登记！", "PaymentBillDraftEditPlugin_8", "fi-cas-formplugin"));
                    }

                    // The payer account checks run even after the flag has cancelled the
                    // operation; a closed account throws with its number in the message.
                    DynamicObject accountBank = payBill.getDynamicObject("payeracctbank");
                    // 付款账户已销户校验
                    if(null != accountBank && AccountBankHelper.isClosed(accountBank.getLong("id"))){
                        throw new KDBizException(String.format(ResManager.loadKDString("账户%s当前状态为已销户，暂无法进行业务处理。","PaymentErrorCode_47", "fi-cas-business"),accountBank.getString("number")));
                    }

                    if(accountBank != null && PayBillCrossHelper.isIfmBankAcc(accountBank)){
                        throw new KDBizException(ResManager.loadKDString("内部账户请选择内部结算付款。","PaymentErrorCode_48", "fi-cas-business"));
                    }
                }

                //来源单据回写校验
                String msg = WriteBackServiceImpl.getInstance().validate(payBill, WriteBackOperateEnum.ENDORSEVALIDATE, PaymentDisposeConsumer.class, payBill.getString("sourcebilltype"));
                // Unlike the endorse branch, this uses ENDORSEVALIDATE. It runs for every selected
                // single bill that did not return early, whether or not an earlier rule cancelled.
                if (EmptyUtil.isNoEmpty(msg)) {
                    throw new KDBizException(msg);
                }
            }

        }
        //提交前移除应付金额为空的分录
        else if ("submit".equals(key)) {
            // Before submit, entries whose e_payableamt is empty are removed from each selected
            // bill and the bill is saved. For example, a bill with three entries, one of them
            // without an amount, is saved with two.
            BillList billList =(BillList) this.getControl("billlistap");
            Object[] selectedRowPks = billList.getSelectedRows().getPrimaryKeyValues();
            if(selectedRowPks != null && selectedRowPks.length >0){
                DynamicObject[] payBills = BusinessDataServiceHelper.load(selectedRowPks, EntityMetadataCache.getDataEntityType("cas_paybill"));
                List<DynamicObject> updateBills = new ArrayList<>(payBills.length);
                for (DynamicObject payBill : payBills) {
                    boolean isRemove = false;
                    DynamicObjectCollection collection = payBill.getDynamicObjectCollection("entry");
                    // The iterator's own remove is used so the entry collection can shrink while
                    // it is being walked.
                    Iterator<DynamicObject> iterator = collection.iterator();
                    while (iterator.hasNext()){
                        DynamicObject object = iterator.next();
                        if(CasHelper.isEmpty(object.get("e_payableamt"))){
                            iterator.remove();
                            isRemove = true;
                        }
                    }

                    // Only bills that lost at least one entry are saved; untouched bills are not
                    // written back.
                    if(isRemove){
                        updateBills.add(payBill);
                    }
                }
                if(updateBills.size()>0){
                    SaveServiceHelper.save(updateBills.toArray(new DynamicObject[0]));
                }
            }
        }else if("payschback".equals(key)){
            FormOperate operate = (FormOperate) args.getSource();
            //设置强校验参数，传true实现强校验
            operate.getOption().setVariableValue("strictvalidation", String.valueOf(true));
        }else if("pay".equals(key)){
            //记录是哪里的付款操作，详情页还是列表页
            op.getOption().setVariableValue("isfromview", "true");
            // Pay, after marking isfromview=true. A single bill with no draftids may first be sent
            // to draft selection. When draftids is empty and payConfirm is not set, the selection
            // is checked for mixed currencies and parameters, and the pay may be redirected to a
            // rate, date or confirm form.
            BillList list = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            Set<Object> selectRowsPks = new HashSet<>();
            selectedRows.forEach(listSelectedRow -> selectRowsPks.add(listSelectedRow.getPrimaryKeyValue()));
            // A non-empty draftids option skips both the draft selection step and every batch
            // check below, so the pay goes straight on.
            String draftIds = op.getOption().getVariableValue("draftids","");
            if(selectRowsPks.size() == 1 && StringUtils.isEmpty(draftIds)){
                // The draft selection form opens only when the org's boolean parameter cs122 is
                // on, the bill needs drafts by the helper's test, and its status is AUDIT; the pay
                // is then cancelled.
                DynamicObject dbData = BusinessDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(), EntityMetadataCache.getDataEntityType("cas_paybill"));
                DynamicObject orgData = (DynamicObject) dbData.get("org");
                Long pkValue = (Long) orgData.getPkValue();
                boolean selectDraftFlag = SystemParameterHelper.getParameterBoolean(pkValue, "cs122");
                //启用票据选择参数
                if(selectDraftFlag){
                    //单据需要进行选择票据且单据状态是已审核，设置票据选择参数
                    if(PaymentBillPluginHelper.needSelectedDraft(dbData) && BillStatusEnum.AUDIT.getValue().equals(dbData.getString("billstatus"))){
                        PayBillListPlugnHelper.showSelectDraftForm(new CloseCallBack(this, KEY_CLOSECALLBACK_CHARGEBACK),getView(), selectedRows.get(0).getPrimaryKeyValue());
                        args.setCancel(true);
                        return;
                    }
                }
            }
            if(StringUtils.isEmpty(draftIds)){
                String payConfirm = op.getOption().getVariableValue("payConfirm","");
                // A non-empty payConfirm option returns at once, skipping the selection checks and
                // the confirm forms.
                if(!StringUtils.isEmpty(payConfirm)){
                    return;
                }
                //校验未勾选数据。
                if(selectedRows.size() <= 0) {
                    throw new KDBizException(ResManager.loadKDString("请选择要执行的数据!", "PaymentBillList_0", "fi-cas-formplugin"));
                }
                Object[] pkArray = selectRowsPks.toArray(new Object[0]);
                List<Object> payIdList = Arrays.stream(pkArray).collect(Collectors.toList());
                // Set when any bill in any chunk has a base currency different from its payment
                // currency; it decides below whether a batch pay opens the rate form.
                boolean isForeignCurrency =false;
                //按组织缓存cs1046参数
                Map<Long,Set<String>> cs1047Params = new HashMap<>(10);
                //引入cs参数
                Set<String> cs1047 = new HashSet<>();
                //防止sql拼接超过1000，做分割
                List<List<Object>> payIdLists = Lists.partition(payIdList, 1000);
                // Ids are queried in chunks of at most 1000, so 2500 selected bills take three
                // queries of 1000, 1000 and 500.
                for (List<Object> payIds : payIdLists){
                    QFilter pkFilter =new QFilter("id", "in",payIds);
                    DynamicObject[] payBills =BusinessDataServiceHelper.load("cas_paybill", "org,dpcurrency,basecurrency,isdiffcur", new QFilter[]{pkFilter});
                    // orgIds and the same-value flags are reset for each chunk, while the map of
                    // cs1046 sets by org lives across chunks, so each org's parameter is fetched
                    // at most once.
                    Set<Long> orgIds = new HashSet<>(10);
                    boolean isSameCurrency =true;
                    boolean isSameDpCurrency =true;
                    //cs1046参数是否不同
                    boolean isSameParam =true;
                    Long preDpCurrencyId=0L;
                    Long preBasecurrencyId=0L;
                    String param= null;
                    //遍历选择的单据，判断单据是否存在异币别
                    if(payBills!=null && payBills.length>0){
                        for(DynamicObject payBill:payBills){
                            long orgId = ((Long)payBill.getDynamicObject("org").getPkValue()).longValue();
                            //判断cs参数是否相同
                            Set<String> cs1046 = new HashSet<>(1);
                            // The first time an org appears in a chunk its cs1046 set is fetched
                            // and turned into a string; a string different from the chunk's first
                            // one clears isSameParam.
                            if(!orgIds.contains(Long.valueOf(orgId))){
                                cs1046 = SystemParameterHelper.getParameterComboxs(orgId, "cs1046");
                                String setParamToString = PayBillListPlugnHelper.setParamToString(cs1046);
                                if(param==null){
                                    param=setParamToString;
                                }else{
                                    if(!param.equals(setParamToString)){
                                        isSameParam=false;
                                    }
                                }
                                cs1047Params.put(Long.valueOf(orgId), cs1046);
                                //把同一组织存起来，不需要下次再查询系统参数
                            }else{
                                cs1046 = cs1047Params.get(Long.valueOf(orgId));
                            }
                            orgIds.add(Long.valueOf(orgId));
                            // A bill marked isdiffcur, with the DIFF option in its org's cs1046
                            // set, aborts the pay as soon as more than one bill is selected.
                            if(payBill.getBoolean("isdiffcur") && cs1046.contains(SysParamCs1046Enum.DIFF.getValue()) && selectRowsPks.size()>1) {
                                throw new KDBizException(ResManager.loadKDString("存在异币别需要确认付款的单据，不能批量确认付款。", "PaymentBillList_26", "fi-cas-formplugin"));
                            }
                            Long dpcurrencyId = payBill.getDynamicObject("dpcurrency").getLong("id");
                            // An id of 0 marks the first bill of the chunk; each later bill's
                            // payment and base currency ids are compared with that first bill's.
                            if(preDpCurrencyId == 0) {
                                preDpCurrencyId = dpcurrencyId;
                            } else {
                                if(!preDpCurrencyId.equals(dpcurrencyId)) {
                                    isSameDpCurrency = false;
                                }
                            }
                            Long basecurrencyId = payBill.getDynamicObject("basecurrency").getLong("id");
                            if(preBasecurrencyId == 0) {
                                preBasecurrencyId = basecurrencyId;
                            } else {
                                if(!preBasecurrencyId.equals(basecurrencyId)) {
                                    isSameCurrency = false;
                                }
                            }
                            if(!basecurrencyId.equals(dpcurrencyId)) {
                                isForeignCurrency = true;
                            }
                        }
                    }
                    // Differing cs1046 settings across orgs in one chunk abort the pay after the
                    // whole chunk has been read.
                    if(!isSameParam){
                        throw new KDBizException(ResManager.loadKDString("所选单据存在多个付款资金组织系统参数“允许确认付款环节更新/补充信息”选项不一致，不能批量确认付款，请重新选择。","PaymentBillList_34", "fi-cas-formplugin"));
                    }
                    // 确认付款时外币业务的功能完善，且CS参数启用的情况下，校验付款币别、业务主币别是否一致
                    cs1047= cs1047Params.get(orgIds.iterator().next());
                    // The parameter set of the chunk's first org decides whether currency
                    // mismatches are checked; after the loop, cs1047 holds the set taken in the
                    // last chunk.
                    if(cs1047.contains(SysParamCs1046Enum.FOREIGN.getValue())) {
                        if(!isSameDpCurrency || !isSameCurrency) {
                            throw new KDBizException(ResManager.loadKDString("开启了系统参数确认付款环节更新外币业务的付款汇率，但所选存在付款币别、业务主币别不一致的单据，不能批量确认付款，请重新选择。","PaymentBillList_35", "fi-cas-formplugin"));
                        }
                    }
                }
                // With several bills, the rate form opens (for the first row's bill) when any bill
                // is in foreign currency and FOREIGN is set; otherwise PAYDATE opens the pay date
                // form. Either way the pay is cancelled; with neither option it goes on.
                if(selectRowsPks.size() > 1){
                    if(isForeignCurrency && cs1047.contains(SysParamCs1046Enum.FOREIGN.getValue())) {
                        Object pk = selectedRows.get(0).getPrimaryKeyValue();
                        DynamicObject payBill = BusinessDataServiceHelper.loadSingle(pk, "cas_paybill");
                        PayBillListPlugnHelper.showDiffPayRateForm(new CloseCallBack(this, KEY_DIFFPAY_CALLBACK),getView(),payBill);
                        args.setCancel(true);
                    }else if(cs1047.contains(SysParamCs1046Enum.PAYDATE.getValue())){
                        PayBillListPlugnHelper.showDiffPayDateForm(new CloseCallBack(this, KEY_DIFFPAY_CALLBACK),getView());
                        args.setCancel(true);
                    }
                }else{
                    Object pk = selectedRows.get(0).getPrimaryKeyValue();
                    DynamicObject payBill = BusinessDataServiceHelper.loadSingle(pk, "cas_paybill");
                    // With one bill, the confirm form opens when the helper asks for it and the
                    // bill neither has only payable drafts nor is a fee payment; the bill is
                    // validated first. Otherwise it is validated here, or goes on without
                    // validation when the confirm check passed but the form was skipped.
                    if(PaymentBillPluginHelper.isShowPayConfirm(payBill,cs1047)){
                        boolean allPayDrafBill = DraftHelper.isAllPayDrafBill((DynamicObjectCollection) payBill.get("draftbill"));
                        if(!allPayDrafBill && !payBill.getBoolean("feepay")) {
                            new PaymentPayImpl().validate(payBill);
                            PayBillListPlugnHelper.showDiffPayForm(new CloseCallBack(this, KEY_DIFFPAY_CALLBACK),getView(), payBill);
                            args.setCancel(true);
                        }
                    }else{
                        new PaymentPayImpl().validate(payBill);
                    }
                }
            }
        }
    }

    /**
     * True only when the draftbill value is not empty per CasHelper and the collection has at
     * least one row; the recbook branch uses it to reject bills that already have drafts.
     */
    private Boolean isDraftBill(DynamicObject payBill){
        if(!CasHelper.isEmpty(payBill.get("draftbill")) && ((DynamicObjectCollection) payBill.get("draftbill")).size() != 0){
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Callback ids set elsewhere in this class decide which flow resumes; a No or Cancel
        // answer leaves the operation as it was.
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        //如果存在已经生成了凭证提醒回调
        if (StringUtils.equals(id, "CONFIRM_CANCELPAY_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
            // After the voucher prompt, the selection is read again and the settle check runs; if
            // it shows its own prompt, cancelpay waits for that prompt's Yes.
            BillList billList = (BillList) this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows  = billList.getSelectedRows();
            if (selectedRows.size() <= 0) {
                return;
            }
            List<Long> paymentBillPks = new LinkedList<>();
            for (ListSelectedRow selectedRow : selectedRows) {
                paymentBillPks.add((Long) selectedRow.getPrimaryKeyValue());
            }
            QFilter payPidFilter = new QFilter("id", "in", paymentBillPks);
            DynamicObject[] payobjs = BusinessDataServiceHelper.load("cas_paybill", "id,billno", new QFilter[]{payPidFilter});
            //如果存在已经完成结算记录的提醒。
            if(!cancelPayCheckSettle(paymentBillPks, payobjs)){
                //如不存在，继续进行反付款
                this.getView().invokeOperation("cancelpay");
            }
        }

        // 已经完成结算的回调提醒
        if (StringUtils.equals(id, "CONFIRM_CANCELPAY_SETTLE_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
            //继续进行反付款
            this.getView().invokeOperation("cancelpay");
        }

        // The void re-run carries the cancellation variable with the value "yes", and
        // beforeDoOperation checks only that the variable is present.
        if(StringUtils.equals(id, KEY_CANCELLATION) && MessageBoxResult.Yes.equals(res)){
            //带上确认标识重新执行作废，beforeDoOperation中不再弹出确认框
            OperateOption operateOption = OperateOption.create();

            operateOption.setVariableValue(KEY_CANCELLATION,"yes");
            this.getView().invokeOperation("invalid", operateOption);
        }

        //删除关联的应收单
        if(id.equals(CONFIRM_DEL_CALLBACK)){
            OperateOption option = OperateOption.create();
            // Yes re-invokes delete with delrecpay set to "1", which tells the delete to remove
            // the linked receipt bills as well; No does nothing.
            if(MessageBoxResult.Yes.equals(res)){
                option.setVariableValue("delrecpay","1");//删除由协同付款自动生成的付款单时，同时删除关联的应收单
                this.getView().invokeOperation("delete",option);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {

        // The branches below open follow-up forms or show messages for each operation key; after
        // them comes the list refresh and, for some keys, a chained operation.
        super.afterDoOperation(e);
        AbstractOperate op = (AbstractOperate) e.getSource();
        String key = op.getOperateKey();
        OperationResult operationResult = e.getOperationResult();
        // Successful pay and cancelpay take no action in this chain; they are refreshed by the
        // check at the end of the method.
        if (("pay".equals(key) && operationResult.isSuccess()) || ("cancelpay".equals(key) && operationResult.isSuccess())) {
            // 付款、取消付款成功时此处不做处理
        } else if ("unitecommitbe".equals(key) && operationResult.isSuccess()) {
            getView().showSuccessNotification(ResManager.loadKDString("合并提交银企成功！", "PaymentBillList_16", "fi-cas-formplugin"));
        } else if (("chargeback".equals(key) || "payschback".equals(key)) && operationResult.isSuccess()) {
            // Only the ids that succeeded open the chargeback reason form, together with the
            // operation key.
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (!CollectionUtils.isEmpty(successPkIds)) {
                chargeBack(successPkIds,key);
            }
        }else if("trackdownchgbill".equals(key) && operationResult.isSuccess()){
            trackdownChgBill();
        }
        else if ("chargebacknoreason".equals(key)){//无理由退单
            // Without asking for a reason, this hands the helper the chargeback action id with a
            // fixed reason, the operation's success ids and the key chargeback. It runs whether or
            // not the operation succeeded.
            String reason = ResManager.loadKDString("自动退单", "PaymentBillList_37", "fi-cas-formplugin");
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            Map<String, Object> data = new HashMap<>(16);
            data.put("billid",successPkIds);
            data.put("reason",reason);
            data.put("operateKey","chargeback");
            PayBillListPlugnHelper.closeCallBack(KEY_CALLBACK_CHARGEBACK,this.getView(),data);
        }
        // 特殊处理不刷新
        boolean refreshFlg = !"refresh".equals(key) && !"exportbylist".equals(key) && !"paypushchg".equals(key)
                && !"recpushchg".equals(key) && !"modify".equals(key);
        // The list view refreshes after every operation except refresh, exportbylist, paypushchg,
        // recpushchg and modify; for example, a successful audit refreshes, while modify does not.
        if(refreshFlg){
            ((ListView)this.getView()).refresh();
        }

        // When beforesubmit returns any success ids, its own message is hidden and submit is
        // invoked, so the user sees only the submit result.
        if ("beforesubmit".equals(key)) {
            List<Object> pks = operationResult.getSuccessPkIds();
            if (pks != null && pks.size() > 0) {
                operationResult.setShowMessage(false);
                this.getView().invokeOperation("submit");
            }
        } else if("chargebackwrite".equals(key) && operationResult.isSuccess()){
            //不取消刷新
            ((IEntityOperate)e.getSource()).setCancelRefresh(false);
        } else if ("supplecontract".equals(key) && operationResult.isSuccess()){
            // After a successful supplecontract, the contract form opens for the single selected
            // bill, with the status and payment type checks in openEditView.
            openEditView("supplecontract");
        } else if("paypushchg".equals(key) && operationResult.isSuccess()){
            // A successful paypushchg opens the pay info change flow for cas_paychgbill_paychg
            // through the helper, while recpushchg opens the change mode dialog here.
            PayBillListPlugnHelper.payInfoChg("cas_paybill", "payAction", "cas_paychgbill_paychg", null, getView());
        } else if ("recpushchg".equals(key) && operationResult.isSuccess()){
            openChangeChg("cas_paybill", "recAction");
        } else if("urgentpay".equals(key) && operationResult.isSuccess()){
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if(!CollectionUtils.isEmpty(successPkIds)){
                getView().showSuccessNotification(ResManager.loadKDString("加急成功", "PaymentBillList_38", "fi-cas-formplugin"));
            }
        } else if("cancelurgentpay".equals(key) && operationResult.isSuccess()){
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if(!CollectionUtils.isEmpty(successPkIds)){
                getView().showSuccessNotification(ResManager.loadKDString("取消加急成功", "PaymentBillList_39", "fi-cas-formplugin"));
            }
        }

        //付款、取消付款、同步银行状态成功后刷新界面
        if(Arrays.asList("pay", "cancelpay", "syncbankbillstatus").contains(key)
                && operationResult != null && operationResult.isSuccess()){
            // For a successful pay, cancelpay or syncbankbillstatus, the refresh operation is
            // invoked as well; refresh is itself one of the keys excluded from the list refresh
            // above.
            this.getView().invokeOperation("refresh");
        }

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The arguments are kept so filterContainerSearchClick can call this method again with
        // them.
        this.initArgs = args;
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        String status = (String)listShowParameter.getCustomParam("status");
        String parentFormId = listShowParameter.getParentFormId();
        // Only when no org list is cached yet, the org.id filter's defaults seed the cache; blank
        // values are dropped, so defaults ["1001", ""] cache [1001].
        if(null == getCachedOrgList()){
            for (FilterColumn filterColumn : args.getCommonFilterColumns()) {
                if("org.id".equals(filterColumn.getFieldName())){
                    List<Object> defaultValues = filterColumn.getDefaultValues();
                    if(null != defaultValues && defaultValues.size()>0){
                        List<Long> selectedOrgIdList = defaultValues.stream().filter(t -> StringUtils.isNotEmpty(t.toString())).map(item -> Long.valueOf(item.toString())).collect(Collectors.toList());
                        cacheSelectedOrgIdList(selectedOrgIdList);
                    }
                }
            }
        }

        // For control-center entry from fca_control_index, or a tracked list, the org and business
        // date defaults are cleared and the status defaults come from the status parameter.
        if ((this.isFromControlCenter() && "fca_control_index".equals(parentFormId)) || this.isTrack()) {
            for (FilterColumn filterColumn : args.getCommonFilterColumns()) {
                if("org.id".equals(filterColumn.getFieldName())){
                    filterColumn.setDefaultValue("");
                }
                if ("billstatus".equals(filterColumn.getFieldName())) {
                    if(EmptyUtil.isNoEmpty(status)) {
                        // A comma-separated status such as "A,C" becomes two default values; with
                        // no status, one empty default is set.
                        List defaultValues = Arrays.asList(status.split(","));
                        filterColumn.setDefaultValues(defaultValues);
                    } else{
                        filterColumn.setDefaultValues((Object[])(new String[]{""}));
                    }
                }
                if ("bizdate".equals(filterColumn.getFieldName())) {
                    filterColumn.setDefaultValue("");
                }
            }
        }
        // fillToolBar runs last, so it sees the org cache just seeded or replaced.
        fillToolBar();

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // An empty org selection leaves the cache and the toolbar unchanged.
        List<Long> selectedOrgIdList = args.getSelectMainOrgIds();
        if(selectedOrgIdList.size()>0){
            List<Object> object = this.getCachedOrgList();
            // Old and new selections are compared by their string form, for example "[1001,
            // 1002]"; only a difference re-caches the ids and runs filterContainerInit again to
            // update the toolbar.
            if(null == object || !object.toString().equals(selectedOrgIdList.toString())){
                cacheSelectedOrgIdList(selectedOrgIdList);
                filterContainerInit(initArgs);
            }
        }
    }

    /**
     * The list is stored in the page cache as a JSON string; a null list stores null, which
     * getCachedOrgList treats as no cache.
     */
    private void cacheSelectedOrgIdList(List<Long> selectedOrgIdList) {
        if (selectedOrgIdList != null) {
            this.getPageCache().put("selectedOrgIdList", SerializationUtils.toJsonString(selectedOrgIdList));
        }else{
            this.getPageCache().put("selectedOrgIdList", null);
        }
    }

    protected List<Object> getCachedOrgList () {
        if (this.getPageCache().get("selectedOrgIdList") != null) {
            // Parsed back as a raw List, so elements may not be Long; callers convert them through
            // toString, as fillToolBar does.
            return (List)SerializationUtils.fromJsonString((String)this.getPageCache().get("selectedOrgIdList"), List.class);
        } else {
            return null;
        }
    }

    //根据响应组织的特殊参数，隐藏背书和开票登记按钮
    private void fillToolBar(){
        // recbook and endorse start hidden. They are shown when no orgs are cached, or when at
        // least one cached org has the draft, check or promissory note parameter on.
        this.getView().setVisible(false, new String[]{"recbook","endorse"});
        List<Object> object = this.getCachedOrgList();
        // 无查询条件进行显示对应按钮
        if (object == null || object.size()==0){
            this.getView().setVisible(true, new String[]{"recbook","endorse"});
            return;
        }
        // The first org that has any of the three cdm parameters on shows both buttons and ends
        // the loop; if none has, the buttons stay hidden.
        List<Long> cachedOrgList = getCachedOrgList().stream().map(item -> Long.valueOf(item.toString())).collect(Collectors.toList());
        for(Long orgId: cachedOrgList){
            //启用票据管理
            boolean isdraft = SystemParameterHelper.getCdmParameterBoolean(orgId, "isdraft");
            //启用支票管理
            boolean ischeck = SystemParameterHelper.getCdmParameterBoolean(orgId, "ischeck");
            //启用本票管理
            boolean ispromissorynote = SystemParameterHelper.getCdmParameterBoolean(orgId, "ispromissorynote");
            if(false != isdraft || false != ischeck || false != ispromissorynote){
                this.getView().setVisible(true, new String[]{"recbook","endorse"});
                return;
            }
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Three cases are handled: a copy (an id with ADDNEW status), opening an existing bill (an
        // id with any other status), and a new bill (no id with bill status ADDNEW).
        BillShowParameter showParameter = e.getParameter();
        Object billId  =  showParameter.getPkId();
        BillOperationStatus billStatus = showParameter.getBillStatus();
        OperationStatus operationStatus = showParameter.getStatus();
        //修改情况
        if(null != billId){
            if(OperationStatus.ADDNEW.equals(operationStatus)){
                //复制
                String operateType = (String) this.getPageCache().get("operate") ;
                // A copy takes its operate value from the page cache when present, otherwise
                // OperateTypeEnum.COPY.
                if (operateType != null) {
                    showParameter.getCustomParams().put("operate", operateType);
                }else{
                    showParameter.getCustomParams().put("operate", OperateTypeEnum.COPY);
                }
            }else{
                // For an existing bill, its bill type chooses the form: synonym transfer,
                // cross-entity transfer or cash each get their own form and caption, and any other
                // type keeps the default form.
                DynamicObject info = BusinessDataServiceHelper.loadSingle(billId, "cas_paybill","id, billtype");
                DynamicObject billtype = info.getDynamicObject("billtype");
                if(null != billtype && BillTypeConstants.PAYBILL_SYN.equals(billtype.getPkValue())){
                    showParameter.setFormId("cas_paybill_synonym");
                    showParameter.setCaption(ResManager.loadKDString("同名转账", "PaymentBillEdit_24", "fi-cas-formplugin"));
                } else if(null != billtype && BillTypeConstants.PAYBILL_SPAN.equals(billtype.getPkValue())){
                    showParameter.setFormId("cas_paybill_spanmainpart");
                    showParameter.setCaption(ResManager.loadKDString("跨主体调拨", "PaymentBillEdit_28", "fi-cas-formplugin"));
                } else if(null != billtype && BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue())) {
                    showParameter.setFormId("cas_paybill_cash");
                    showParameter.setCaption(ResManager.loadKDString("现金存取", "PaymentBillEdit_25", "fi-cas-formplugin"));
                }
                // showConer is set to true for every existing bill opened this way, whatever its
                // bill type.
                showParameter.setCustomParam("showConer",true);
            }
        }
        else if (BillOperationStatus.ADDNEW == billStatus) {
            // A new bill takes the payment type and form id that addNew put in the page cache; a
            // blank form id keeps the default form, and the form is then shown from here.
            showParameter.getCustomParams().put("paymentType", this.getPageCache().get("paymentType"));
            String formId = this.getPageCache().get("formId");
            if (StringUtils.isNotBlank(formId)) {
                showParameter.setFormId(formId);
            }
            getView().showForm(showParameter);
        }
    }

    //跟踪下推变更单
    private void trackdownChgBill(){
        // Needs exactly one selected bill, then loads its change bills by sourcebillid. None gives
        // a tip, one opens in a non-modal form chosen by change type, and several open as a
        // view-only list.
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        Object[] selectedIds = selectedRows.getPrimaryKeyValues();
        if(selectedIds.length != 1 ){
            getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行操作！","AgentPayBillList_20", "fi-cas-formplugin"));
            return;
        }
        DynamicObject[] paychgbill = BusinessDataServiceHelper.load("cas_paychgbill", "id,chgtype", new QFilter[]{new QFilter("sourcebillid", "=", selectedIds[0])});
        if(EmptyUtil.isEmpty(paychgbill) || paychgbill.length == 0){
            getView().showTipNotification(ResManager.loadKDString("此单无变更单","AgentPayBillList_21", "fi-cas-formplugin"));
            return;
        }
        if(paychgbill.length == 1){
            String formId = "";
            // A change type equal to RECCHG opens the receipt change form; any other value opens
            // the pay change form.
            if(ChgTypeEnum.RECCHG.getValue().equals(paychgbill[0].getString("chgtype"))){
                formId = "cas_paychgbill_recchg";
            }else{
                formId = "cas_paychgbill_paychg";
            }
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(formId);
            showParameter.setPkId(paychgbill[0].getPkValue());
            showParameter.getOpenStyle().setShowType(ShowType.NonModal);
            getView().showForm(showParameter);
        }else{
            // For more than one change bill, the list is limited to their ids, has rights and org
            // isolation turned off, and hides its filters and toolbar.
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setHasRight(true);
            showParameter.setIsolationOrg(false);
            showParameter.setBillFormId("cas_paychgbill");
            List<QFilter> qFilters = new ArrayList<>();
            Set<Object> pks = new HashSet<>(paychgbill.length);
            for (DynamicObject targetBill : paychgbill) {
                pks.add(targetBill.get("id"));
            }
            qFilters.add(new QFilter("id", "in", pks));
            showParameter.getListFilterParameter().setQFilters(qFilters);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            showParameter.setCustomParam("isshowtoolbarap","no");
            showParameter.setCustomParam("istmctracebillop","yes");
            getView().showForm(showParameter);
        }
    }

    /**
     * 取消付款
     */
    private void cancelPay() {
        // Counts the selected bills that already have vouchers and asks before cancelling; with
        // none, the settle check decides whether cancelpay runs now or after another prompt.
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows  = billList.getSelectedRows();
        if (selectedRows.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据!", "PaymentBillList_0", "fi-cas-formplugin"));
        } else {
            List<Long> paymentBillPks = new LinkedList<>();
            for (ListSelectedRow selectedRow : selectedRows) {
                paymentBillPks.add((Long) selectedRow.getPrimaryKeyValue());
            }
            QFilter payPidFilter = new QFilter("id", "in", paymentBillPks);
            DynamicObject[] payobjs = BusinessDataServiceHelper.load("cas_paybill", "id,billno,isvoucher,billstatus,org", new QFilter[]{payPidFilter});
            StringBuilder sb = new StringBuilder();
            int flag = 0;
            for(DynamicObject obj : payobjs){
                //判断凭证生成方式
                int CS114 = SystemParameterHelper.getParameterInteger(obj.getDynamicObject("org").getLong("id"), "cs116");
                if(3 == CS114 && (VoucherBookHelper.checkVoucherExist(obj.getPkValue(),"cas_paybill"))){
                    flag++;
                    String billno = obj.getString("billno");
                    sb.append(String.format(ResManager.loadKDString("(%s)单据已经生成凭证\r\n", "PaymentBillList_17", "fi-cas-formplugin"),billno));
                }
            }
            //如果存在已经生成了凭证提醒弹框
            if(flag == 1){
                // With one counted bill, its single line loses its last character, then "，" and
                // the question are appended; with several, the count goes in the title and the
                // per-bill lines in the details.
                getView().showConfirm(new StringBuilder(sb.substring(0,sb.length()-1)).append("，").append(ResManager.loadKDString("是否继续取消付款？", "PaymentBillList_18", "fi-cas-formplugin")).toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
            }else if(flag > 0 ){
                getView().showConfirm(String.format(ResManager.loadKDString("存在%d个已生成凭证的单据，是否继续取消付款？", "PaymentBillList_19", "fi-cas-formplugin"), flag), sb.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
            }else{
                //未生成凭证，存在已经完成结算的提醒
                if(!cancelPayCheckSettle(paymentBillPks, payobjs)){
                    //如不存在，继续进行反付款
                    this.getView().invokeOperation("cancelpay");
                }
            }
        }
    }

    /**
     * 退单
     * @param billid 退单的单据id
     * @param operateKey 操作标识
     */
    private void chargeBack(List<Object> billid,String operateKey) {
        // The ids are passed as a JSON array string, so [101, 102] becomes "[101,102]" in the
        // billid parameter; the form's close comes back under KEY_CALLBACK_CHARGEBACK.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cas_chargeback");
        showParameter.setCustomParam("billid", JSON.toJSONString(billid));
        showParameter.setCustomParam("operateKey",operateKey);
        showParameter.getOpenStyle().setShowType(ShowType.NonModal);
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_CALLBACK_CHARGEBACK));
        getView().showForm(showParameter);
    }

    /**
     * Returns true when the settle-record helpers return any ids for the given bills, which tells
     * both callers not to invoke cancelpay right away; false means no ids were found.
     */
    private Boolean cancelPayCheckSettle (List<Long> paymentBillPks, DynamicObject[] payobjs){
        Boolean result = Boolean.FALSE;
        List<Long> mainBillIds = SettleRecordQueryHelperForCas.getBillIdsByMain("ap_settlerecord", "cas_paybill", paymentBillPks.toArray(), null);
        List<Long> asstBillIds = SettleRecordQueryHelperForCas.getBillIdsByAsst("ap_settlerecord", "cas_paybill", paymentBillPks.toArray(), null);
        Set<Long> settleRecordIds = new HashSet<>();
        settleRecordIds.addAll(mainBillIds);
        settleRecordIds.addAll(asstBillIds);
        if(settleRecordIds.size() > 0){
            StringBuilder settleSb = new StringBuilder();
            int settleFlag = 0;
            // Only loaded bills whose primary key is in the returned id set are counted and listed
            // in the prompt.
            for(DynamicObject obj : payobjs){
                if(settleRecordIds.contains(obj.getPkValue())){
                    settleFlag++;
                    String billno = obj.getString("billno");
                    settleSb.append(String.format(ResManager.loadKDString("(%s)单据已经完成结算\r\n", "PaymentBillList_28_1", "fi-cas-formplugin"),billno));
                }
            }
            // One match gets a single-line prompt with its last character trimmed, and several get
            // a count title with details; with zero matches no prompt is shown, yet the method
            // still returns true.
            if(settleFlag == 1){
                getView().showConfirm(new StringBuilder(settleSb.substring(0,settleSb.length()-1)).append("，").append(ResManager.loadKDString("如果继续操作将会自动反结算对应的结算记录，是否继续？", "PaymentBillList_29", "fi-cas-formplugin")).toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_SETTLE_CALLBACK", this));
            }else if(settleFlag > 1 ){
                getView().showConfirm(String.format(ResManager.loadKDString("存在%d个已经完成结算的单据，如果继续操作将会自动反结算对应的结算记录，是否继续？", "PaymentBillList_30", "fi-cas-formplugin"), settleFlag), settleSb.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_SETTLE_CALLBACK", this));
            }
            result = Boolean.TRUE;
        }
        return result;
    }
    /**
     * 查看票据记录
     */
    private void viewDrafBill() {
        // Needs exactly one selected bill; loads only id and draftbill and collects the ids from
        // each row's fbasedataid for the draft view.
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        Object[] selectedRowPks = selectedRows.getPrimaryKeyValues();
        if(selectedRowPks.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据！", "PaymentBillList_3", "fi-cas-formplugin"));
        }else if(selectedRowPks.length > 1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据联查！", "PaymentBillList_4", "fi-cas-formplugin"));
        }else{
            Object primaryKey = selectedRowPks[0];

            DynamicObject paybill = BusinessDataServiceHelper.loadSingle(primaryKey,"cas_paybill","id,draftbill");
            DynamicObjectCollection draftBills = paybill.getDynamicObjectCollection("draftbill");
            // A bill with a null or empty draftbill collection gives a tip and opens nothing.
            if(draftBills == null || draftBills.size() <= 0){
                this.getView().showTipNotification(ResManager.loadKDString("暂无关联的票据记录。", "PaymentBillDraftEditPlugin_9", "fi-cas-formplugin"));
                return ;
            }
            Set<Long> idSet = new HashSet<>();
            for (DynamicObject draftBill : draftBills) {
                idSet.add(((DynamicObject)draftBill.get("fbasedataid")).getLong("id"));
            }
            PayBillListPlugnHelper.viewDrafBill(idSet,this.getView());
        }
    }

    /**
     * 跳转批量录入页面
     */
    private void viewBatchInput() {
        // Opens the batch entry form of the cas app as a modal in edit status; it does not read
        // the list selection.
        FormShowParameter showPage = new FormShowParameter();
        showPage.setFormId("cas_batchpaybill");
        showPage.setAppId("cas");
        showPage.setStatus(OperationStatus.EDIT);
        showPage.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showPage);
    }

    /**
     * Handles only the sign callback with id signbeforecommitbe; other callback ids are ignored.
     */
    @Override
    public void signCallback(SignCallbackEvent evt) {
        //处理重新调用beforecommitbe操作
        if (evt.getCallbackId().equals("signbeforecommitbe")) {
            ClientMethodResult ret = evt.getResult();
            if (ret.getSuccess()) {
                // On a successful signature, beforecommitbe runs again with the sign callback
                // flag, signFirstSave=false, the sign result as JSON and the clear text, and
                // commitbe is invoked only if that run succeeds.
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("ishasright", "true");
                //签名回调标识
                operateOption.setVariableValue("signCallbackFlag", "true");
                operateOption.setVariableValue("signFirstSave", "false");
                operateOption.setVariableValue("signResult",
                        SerializationUtils.toJsonString(evt.getResult().getResult()));
                operateOption.setVariableValue("clearResult", evt.getClearText());
                //构建出来一个操作参数，方便有错误的时候返回对应的错误提示信息
                OperationResult operationResult =
                        this.getView().invokeOperation("beforecommitbe", operateOption);
                if (operationResult.isSuccess()) {
                    this.getView().invokeOperation("commitbe");
                } else {
                    // A failed re-run shows its message when there is one; a failed signature is
                    // only logged.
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
