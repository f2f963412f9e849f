/*
 * Drives the agent-pay bill list page. It reacts to toolbar clicks, checks and sometimes rewrites
 * the selected bills before operations run, and after operations it chains dialogs, further
 * operations or a list refresh. Several flows span more than one event: a click or operation opens
 * a dialog or confirm box with a callback id, and closedCallBack, confirmCallBack or signCallback
 * matches that id and invokes the next operation. Most helpers read the list control billlistap
 * and act on its first selected row. The page cache key itemclickkey carries the clicked bill type
 * from itemClick to beforeShowBill.
 */
package kd.fi.cas.formplugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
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
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.SignOperateCallback;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.fi.cas.business.opservice.impl.AgentPayPayImpl;
import kd.fi.cas.enums.ChgTypeEnum;
import kd.fi.cas.enums.SysParamCs1046Enum;
import kd.fi.cas.formplugin.common.AbstractCasBillListPlugin;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PayInfoChgHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @desc :代发单 列表插件
 */
public class AgentPayBillList extends AbstractCasBillListPlugin implements SignCallbackLisenter {

    private static final Log logger = LogFactory.getLog(AgentPayBillList.class);

    /**
     * Callback id of the chargeback dialog opened by chargeBack; closedCallBack turns the billid
     * and reason it returns into the chargebackwrite operation.
     */
    private static final String KEY_CALLBACK_CHARGEBACK = "CALLBACK_CHARGEBACK";
    /**
     * Serves both as the confirm callback id and as the operation option variable name;
     * beforeDoOperation lets invalid run only once this variable is present, and confirmCallBack
     * sets it.
     */
    private static final String KEY_CANCELLATION = "cancellation";
    /**
     * Callback id of the different-currency payment dialog; the rate, amount, fee and quotation it
     * returns feed the pay operation in closedCallBack.
     */
    private static final String KEY_DIFFPAY_CALLBACK = "KEY_DIFFPAY_CALLBACK";
    /**
     * Callback id of the change mode selection dialog opened by openChangeChg and handled in
     * changeChg.
     */
    private static final String KEY_CHANGECHG_CALLBACK = "KEY_CHANGECHG_CALLBACK";
    /**
     * Callback id of the entry picker opened by openChooseEntryModel; changeChg moves on to the
     * change mode dialog from it.
     */
    private static final String KEY_CHOOSEENTRY_CALLBACK = "KEY_CHOOSEENTRY_CALLBACK";
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        //穿透查看时清空常用过滤的默认值
        super.filterContainerInit(args);
        if (isTrack()){
            // Only these three field names are touched; every other common filter keeps its
            // default.
            for (FilterColumn filterColumn : args.getCommonFilterColumns()) {
                if ("org.id".equals(filterColumn.getFieldName())) {
                    filterColumn.setDefaultValue("");
                } else if ("billstatus".equals(filterColumn.getFieldName())) {
                    // The status filter takes an array of values, so it is reset to a single empty
                    // entry instead of a single value.
                    filterColumn.setDefaultValues(new Object[]{""});
                } else if ("bizdate".equals(filterColumn.getFieldName())) {
                    filterColumn.setDefaultValue("");
                }
            }
        }
    }
    /**
     * Fee and salary both create a new bill, and the clicked key decides the bill type. The other
     * two keys route to the pre-submit and cancel-payment helpers.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("fee".equals(itemKey) || "salary".equals(itemKey)) {
            // Must be stored before new is invoked, because beforeShowBill reads this key while
            // the new bill form is being prepared.
            getPageCache().put("itemclickkey",itemKey);
            getView().invokeOperation("new");
        }else if ("tblbeforesubmit".equalsIgnoreCase(itemKey)){
            beforeSubmit();
        } else if ("tblcanclepay".equalsIgnoreCase(itemKey)){
            cancelPay();
        }
    }

    /**
     * Checks the selection, counts the selected bills that already carry a voucher, and asks for
     * confirmation only when at least one exists; confirmCallBack runs cancelpay on Yes under the
     * same callback id. With none, cancelpay runs at once.
     */
    private void cancelPay() {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if(selectedRows.size()<=0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据!","PaymentBillList_0","fi-cas-formplugin",new Object[0]));
        }else{
            List<Long> paymentBillPks= new LinkedList<>();
            for(ListSelectedRow selectedRow:selectedRows){
                // The cast assumes that the primary keys are Long values.
                paymentBillPks.add((Long)selectedRow.getPrimaryKeyValue());
            }
            QFilter payPidFilter = new QFilter("id", "in",paymentBillPks);
            // 根据单据Id 获取单据详情
            DynamicObject[] payobjs = BusinessDataServiceHelper.load(
                    "cas_agentpaybill", "id,billno,isvoucher,billstatus",
                    new QFilter[] { payPidFilter });
            List<DynamicObject> bills = new LinkedList<>();
            for(DynamicObject payobj: payobjs){
                bills.add(payobj);
            }
            StringBuffer sb = new StringBuffer();
            // flag counts the bills whose isvoucher is set; sb collects one message line per such
            // bill.
            int flag=0;
            for(DynamicObject obj: bills){
                if(obj.getBoolean("isvoucher")){
                    flag++;
                    String billno=obj.getString("billno");
                    sb.append(String.format(ResManager.loadKDString("(%s)单据已经生成凭证\r\n","PaymentBillList_17","fi-cas-formplugin",new Object[0]),billno));
                }
            }
            // With exactly one voucher bill, its message becomes the prompt: the last character of
            // the text is cut and the question is appended. With two or more, for example three
            // bills, the title reports the count 3 and the per-bill lines go into the detail text.
            if(flag==1){
                this.getView().showConfirm(new StringBuilder(sb.substring(0, sb.length() - 1)).append("，")
                                .append(ResManager.loadKDString("是否继续取消付款？", "PaymentBillList_18", "fi-cas-formplugin", new Object[0])).toString(), MessageBoxOptions.YesNo,
                        ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
            }else if(flag>0){
                this.getView().showConfirm(String.format(ResManager.loadKDString("存在%d个已生成凭证的单据，是否继续取消付款？","PaymentBillList_19","fi-cas-formplugin",new Object[0]),flag),
                        sb.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener("CONFIRM_CANCELPAY_CALLBACK", this));
            }else{
                // No voucher bills, so no confirmation is needed.
                this.getView().invokeOperation("cancelpay");
            }
        }
    }

    /**
     * Only guards against an empty selection. If beforesubmit returns any successful keys,
     * afterDoOperation then invokes submit.
     */
    private void beforeSubmit() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if(selectedRows.size()<=0){
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据!","AgentPayBillList_1","fi-cas-formplugin",new Object[0]));
        }else{
            this.getView().invokeOperation("beforesubmit");
        }
    }

    /**
     * Runs before each list operation. The single-bill checks for chargeback, invalid, repay and
     * receipt cancel the operation with a tip when too many rows are selected. submit first strips
     * empty entry rows from the selected bills and saves them, so that submit works on the cleaned
     * data.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String key = op.getOperateKey();
        if ("chargeback".equals(key)) {//退单
            BillList list = (BillList)this.getView().getControl("billlistap");
            Object[] selectedRowPks = list.getSelectedRows().getPrimaryKeyValues();
            // Only more than one row is rejected here; a zero-row selection passes this check.
            if (selectedRowPks.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("退单仅支持对单张单据处理，请修改选择范围。", "AgentPayBillList_5", "fi-cas-formplugin", new Object[0]));
                args.cancel = true;
            }
        }
        else if ("invalid".equals(key)) {// 作废
            // First pass: the cancellation variable is absent, so the operation is cancelled and a
            // confirm box is shown. The second pass comes from confirmCallBack with the variable
            // set, skips this block and lets invalid go ahead.
            boolean result = op.getOption().tryGetVariableValue("cancellation", new RefObject());
            if (!result) {
                BillList list = (BillList)this.getView().getControl("billlistap");
                Object[] selectedRowPks = list.getSelectedRows().getPrimaryKeyValues();
                // Cancelled before the count check, so neither branch lets the first pass through.
                args.cancel = true;
                if (selectedRowPks.length > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("作废仅支持对单张单据处理，请修改选择范围。", "AgentPayBillList_6", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                this.getView().showConfirm(ResManager.loadKDString("作废选中记录后,将无法恢复,确认要作废该记录吗？", "AgentPayBillList_7", "fi-cas-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("cancellation", this));
            }
        }
        else if ("repay".equals(key)) {//失败重付
            BillList list = (BillList)this.getView().getControl("billlistap");
            Object[] selectedRowPks = list.getSelectedRows().getPrimaryKeyValues();
            if (selectedRowPks.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("失败重付仅支持对单张单据处理，请修改选择范围。", "AgentPayBillList_15", "fi-cas-formplugin", new Object[0]));
                args.cancel = true;
                return;
            }
            // Loads the full bill to read its source type and entries; only the first selected key
            // is used.
            DynamicObject agentBill = BusinessDataServiceHelper.loadSingle(selectedRowPks[0], "cas_agentpaybill");
            if ("er_dailyreimbursebill".equals(agentBill.getString("sourcebilltype"))) {
                DynamicObjectCollection entry = agentBill.getDynamicObjectCollection("entry");
                if (CasHelper.isNotEmpty(entry) && entry.size() > 0) {
                    DynamicObject object = entry.get(0);
                    // Only the first entry counts. Example: a first entry whose sourcebillid is
                    // 1001 yields the key cas_agentpaybill_repay_1001, which is stored as "true"
                    // in the application cache named fi.cas.app.cache.
                    String repayId = String.format("cas_agentpaybill_repay_%s", object.getString("sourcebillid"));
                    IAppCache appCache = AppCache.get("fi.cas.app.cache");
                    appCache.put(repayId, "true");
                }
            }
        }

        // This is a separate if, not part of the else-if chain above, so it is tested for every
        // key.
        if ("submit".equals(key)) {//提交时去除金额为空的分录
            BillList list = (BillList)this.getView().getControl("billlistap");
            Object[] selectedRowPks = list.getSelectedRows().getPrimaryKeyValues();
            if (selectedRowPks != null && selectedRowPks.length > 0) {
                DynamicObject[] agentBills = BusinessDataServiceHelper.load(selectedRowPks,
                        EntityMetadataCache.getDataEntityType("cas_agentpaybill"));
                List<DynamicObject> updateBills = new ArrayList<>(agentBills.length);
                for (DynamicObject agentBill : agentBills) {
                    boolean isRemove = false;//标识是否需要移除某些分录行
                    // Encrypted bills are judged only by the decoded e_encryptamount. Plain bills
                    // drop a row only when both e_amount and the decoded encrypted amount are
                    // empty.
                    if (agentBill.getBoolean("isencryption")) {
                        DynamicObjectCollection collection = agentBill.getDynamicObjectCollection("entry");
                        Iterator<DynamicObject> iterator = collection.iterator();
                        while (iterator.hasNext()) {
                            DynamicObject object = iterator.next();
                            if (CasHelper.isEmpty(AgentPayBillHelper.decodeAmount(object.getString("e_encryptamount")))) {//收款明细无数据
                                // Removing through the iterator keeps the loop valid while the
                                // collection shrinks.
                                iterator.remove();
                                isRemove = true;
                            }
                        }
                    } else {
                        DynamicObjectCollection collection = agentBill.getDynamicObjectCollection("entry");
                        Iterator<DynamicObject> iterator = collection.iterator();
                        while (iterator.hasNext()) {
                            DynamicObject object = iterator.next();
                            if (CasHelper.isEmpty(object.get("e_amount")) && CasHelper.isEmpty(AgentPayBillHelper.decodeAmount(object.getString("e_encryptamount")))) {//收款明细无数据
                                iterator.remove();
                                isRemove = true;
                            }
                        }
                    }
                    // Only bills that lost at least one row are collected, so untouched bills are
                    // not written back.
                    if (isRemove) {//分录存在移除
                        updateBills.add(agentBill);
                    }
                }

                if (updateBills.size() > 0) {
                    SaveServiceHelper.save(updateBills.toArray(new DynamicObject[0]));
                }
            }
        }

        if ("receipt".equalsIgnoreCase(key)){
            BillList billList = this.getControl("billlistap");
            Object[] selectedRowPks = billList.getSelectedRows().getPrimaryKeyValues();
            // Needs exactly one row; both zero rows and several rows cancel the operation.
            if (selectedRowPks.length != 1){
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条记录进行联查回单操作！",
                        "AgentPayBillList_0","fi-cas-formplugin",new Object[0]));
                args.cancel = true;
            }
        }
    }

    /**
     * Opens a 700 by 400 modal for picking entry rows of the first selected bill. When it closes,
     * changeChg handles KEY_CHOOSEENTRY_CALLBACK and, if any rows were chosen, opens the change
     * mode dialog.
     */
    private void openChooseEntryModel(String billFormId) {
        FormShowParameter showParameter = new FormShowParameter();
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();//拿到选择行
        // The cast assumes a Long primary key; only the first selected row is passed on.
        Long chooseBillId =(Long) selectedRows.get(0).getPrimaryKeyValue();
        StyleCss css = new StyleCss();
        css.setWidth("700");
        css.setHeight("400");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        //chooseBillId源单id
        showParameter.setCustomParam("billFormId",billFormId);
        showParameter.setCustomParam("chooseBillId",chooseBillId);
        showParameter.setFormId("cas_chooseagententry");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);//模态窗口打开
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_CHOOSEENTRY_CALLBACK));
        this.getView().showForm(showParameter);
    }


    /**
     * 变更单的打开页面
     * @param sourceType 源单标识
     * @param sourceAction 源动作标识
     * @param openView 要打开的变更单页面id
     * @param changeCause 变更原因
     * @param selectEntryRows 选中的分录行
     */
    private void payInfoChg(String sourceType,String sourceAction,String openView,String changeCause,List<Object> selectEntryRows){
        // Opens the change bill in a new main tab in add mode. It passes the first selected bill
        // as the source, plus the action, cause and chosen entry rows. Cause and rows are null
        // when this is called for the payment-info change.
        BillShowParameter showParameter = new BillShowParameter();
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();//拿到选择行
        Long sourceId =(Long) selectedRows.get(0).getPrimaryKeyValue();

        showParameter.setCustomParam("sourceId",sourceId);
        showParameter.setCustomParam("sourceType",sourceType);
        showParameter.setCustomParam("sourceAction",sourceAction);
        showParameter.setCustomParam("changeCause",changeCause);
        showParameter.setCustomParam("selectEntryRows", selectEntryRows);
        showParameter.setFormId(openView);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.ADDNEW);
        this.getView().showForm(showParameter);

    }

    /**
     * 打开选择变更方式弹窗
     * @param sourceType 源单标识
     * @param sourceAction 源动作标识
     */
    private void openChangeChg(String sourceType,String sourceAction,Set<Object> selectEntryRows,Set<Object> selectEntrySourceId) {
        // The selection form returns through KEY_CHANGECHG_CALLBACK, where the chosen button group
        // decides whether a change bill page opens or the change is saved directly. Both entry
        // sets are null when the bill has only one entry.
        FormShowParameter showParameter = new FormShowParameter();
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();//拿到选择行
        Long sourceId =(Long) selectedRows.get(0).getPrimaryKeyValue();
        StyleCss css = new StyleCss();
        css.setWidth("700");
        css.setHeight("400");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setCustomParam("sourceId",sourceId);
        showParameter.setCustomParam("sourceType",sourceType);
        showParameter.setCustomParam("sourceAction",sourceAction);
        showParameter.setCustomParam("selectEntryRows", selectEntryRows);
        showParameter.setCustomParam("selectEntrySourceId", selectEntrySourceId);
        showParameter.setFormId("cas_changemodeselection");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);//模态窗口打开
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_CHANGECHG_CALLBACK));
        this.getView().showForm(showParameter);
    }

    /**
     * 选中单据是否只有一条分录
     *
     * @param billType 单据类型
     * @return 只有一条分录时为true
     */
    private boolean isOnlyOneEntryNums(String billType) {
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();//拿到选择行
        Object[] selectedIds = selectedRows.getPrimaryKeyValues();
        DynamicObject agentBill = BusinessDataServiceHelper.loadSingle(selectedIds[0],MetadataServiceHelper.getDataEntityType(billType));
        DynamicObjectCollection entry = agentBill.getDynamicObjectCollection("entry");
        // Zero entries and two or more entries both return false, so recpushchg sends the user to
        // the entry picker in either case.
        if(entry.size() != 1) {
            return false;
        }
        return true;
    }

    /**
     * 按钮点击前的校验处理
     * @param evt
     */
    public void beforeItemClick(BeforeItemClickEvent evt){
        // For pay, it rejects an empty selection and blocks batches that include a
        // different-currency bill whose org has the cs1046 DIFF option. For a single such bill it
        // opens a confirmation dialog in place of the normal pay click. For commitbe, it runs
        // beforecommitbe first and, when that asks for a signature, starts signing and cancels the
        // click.
        String opKey = evt.getOperationKey();
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectRows = billList.getSelectedRows();
        if ("pay".equals(opKey)){
            //异币别付款不能批量，单笔时弹窗确认
            if (selectRows.size()<=0) {
                throw new KDBizException(ResManager.loadKDString("请选择要执行的数据!","AgentPayBillList_1","fi-cas-formplugin",new Object[0]));
            }
            // The set removes duplicate keys before the query; its size is the count compared with
            // 1 below.
            Set<Object> selectRowsPks = new HashSet<>();
            selectRows.forEach(listSelectedRow -> selectRowsPks.add(listSelectedRow.getPrimaryKeyValue()));
            Object[] pkArray = selectRowsPks.toArray(new Object[0]);
            QFilter pkFilter = new QFilter("id", "in",pkArray);
            QFilter isDiffFilter = new QFilter("isdiffcur", "=",Boolean.TRUE);
            // Fetches only org, and only for selected bills flagged isdiffcur; a null or empty
            // result skips the batch rule.
            DynamicObjectCollection agentPayBillCol = QueryServiceHelper.query("cas_agentpaybill", "org", new QFilter[]{pkFilter,isDiffFilter});
            if (agentPayBillCol != null && agentPayBillCol.size()>0){
                for (DynamicObject agentPayBill : agentPayBillCol){
                    long orgId = (Long) agentPayBill.get("org");
                    Set<String> cs1046 = SystemParameterHelper.getParameterComboxs(orgId, "cs1046");
                    // Example: two rows are selected and one is a different-currency bill whose
                    // org's cs1046 holds the DIFF value, so the exception refuses the batch and
                    // stops the click. A single row always passes this loop.
                    if (cs1046.contains(SysParamCs1046Enum.DIFF.getValue()) && selectRowsPks.size()>1){
                        throw new KDBizException(ResManager.loadKDString("存在异币别需要确认付款的单据，不能批量确认付款。",
                                "AgentPayBillList_16","fi-cas-formplugin",new Object[0]));
                    }
                }
            }
            // Only the first selected bill is examined; its own isdiffcur flag and its org's
            // cs1046 decide whether the dialog is needed.
            Object pk = selectRows.get(0).getPrimaryKeyValue();
            DynamicObject agentPayBill = BusinessDataServiceHelper.loadSingle(pk, "cas_agentpaybill");
            boolean isDiffPay = agentPayBill.getBoolean("isdiffcur");
            long orgId = (Long)agentPayBill.getDynamicObject("org").getPkValue();
            Set<String> cs1046 = SystemParameterHelper.getParameterComboxs(orgId, "cs1046");
            if (isDiffPay && cs1046.contains(SysParamCs1046Enum.DIFF.getValue())){
                // The pay implementation's validate is applied before the dialog opens. The
                // dialog's result returns through KEY_DIFFPAY_CALLBACK, where closedCallBack
                // invokes pay with the entered values.
                new AgentPayPayImpl().validate(agentPayBill);
                FormShowParameter para = new FormShowParameter();
                para.setFormId("cas_agentpaybill_diffpay");
                para.setCloseCallBack(new CloseCallBack(this, KEY_DIFFPAY_CALLBACK));
                para.getOpenStyle().setShowType(ShowType.Modal);
                // The dialog gets the bill's currency, pay amount, dpamt, agreed rate and
                // quotation as its starting values.
                para.setCustomParam("dpcurrency",agentPayBill.getDynamicObject("dpcurrency").getPkValue());
                para.setCustomParam("payamount",agentPayBill.getBigDecimal("payamount"));
                para.setCustomParam("payamt",agentPayBill.getBigDecimal("dpamt"));
                para.setCustomParam("agreedrate",agentPayBill.getBigDecimal("agreedrate"));
                para.setCustomParam("agreedquotation",agentPayBill.getString("agreedquotation"));
                getView().showForm(para);
                // Cancelling the click stops the normal pay operation; pay is invoked later from
                // closedCallBack.
                evt.setCancel(true);
            }
        }
        // Runs only when rows are selected. The operation runs at once on the selected keys with
        // the ishasright option set.
        if ("commitbe".equals(opKey) && selectRows.size()>0){
            OperateOption op = OperateOption.create();
            op.setVariableValue("ishasright", "true");
            Object[] selectedRowPks = this.getSelectedRows().getPrimaryKeyValues();
            OperationResult operationResult = OperationServiceHelper.executeOperate("beforecommitbe", "cas_agentpaybill", selectedRowPks, op);
            // A failure that needs no signature leaves the click alone. When a signature is
            // needed, the click is cancelled and signing goes on in signCallback under the id
            // signbeforecommitbe.
            if(!operationResult.isSuccess() && operationResult.isNeedSign()) {
                SignOperateCallback signOperate = new SignOperateCallback(this.getView(), this, op, ClientCallback.SignClientType.Secondry, "signbeforecommitbe");
                OperationResult ops = signOperate.sign(operationResult);
                evt.setCancel(true);
                if (!ops.isSuccess()) {
                    logger.info(" beforecommitbe sign error ");
                    if (ops.isShowMessage()  && EmptyUtil.isNoEmpty(ops.getMessage())) {
                        this.getView().showTipNotification(ops.getMessage());
                    }
                }
            }
        }
    }

    /**
     * 选择了变更方式之后,获取选择什么方式进行调整收付款信息变更
     * @param e
     */
    private void changeChg(ClosedCallBackEvent e) {
        // Called from closedCallBack for every closed dialog; it acts only on the change-mode and
        // entry-choice callback ids and ignores all others.
        String actionId = e.getActionId();
        String billFormId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        if (KEY_CHANGECHG_CALLBACK.equals(actionId)) {
            Map<String,Object> data = (Map<String,Object>)e.getReturnData();
            if (null != data) {
                String btnGroup = (String) data.get("btnGroup");
                String changeCause = (String) data.get("changeCause");
                Object selectEntryRowStr = data.get("selectEntryRows");
                List<Object> selectEntryRows = null;
                // The rows arrive as a fastjson JSONArray and are parsed again into a plain list;
                // any other type, or an empty value, leaves the list null.
                if (!EmptyUtil.isEmpty(selectEntryRowStr) && selectEntryRowStr instanceof JSONArray){
                    selectEntryRows = JSONArray.parseArray(selectEntryRowStr.toString(), Object.class);
                }
                // Group A opens the receipt-info change bill page with the cause and rows. B and C
                // pass the group and the returned data to PayInfoChgHelper.saveChangeChg. Any
                // other value does nothing.
                switch (btnGroup) {
                    case "A":
                        payInfoChg(billFormId,"recAction","cas_paychgbill_recchg",changeCause,selectEntryRows);
                        break;
                    case "B":
                        PayInfoChgHelper.saveChangeChg(this.getView(), btnGroup, data);
                        break;
                    case "C":
                        PayInfoChgHelper.saveChangeChg(this.getView(), btnGroup, data);
                        break;
                    default:
                        break;
                }
            }
        }
        else if (KEY_CHOOSEENTRY_CALLBACK.equals(actionId)) {//筛选分录进行变更
            Map<String, Object> data = (Map<String, Object>) e.getReturnData();
            if (null != data) {
                Set<Object> selectEntryRows = (Set<Object>) data.get("selectEntryRows");
                Set<Object> selectEntrySourceId = (Set<Object>) data.get("selectEntrySourceId");
                // An empty choice ends the flow, so the mode dialog opens only when rows were
                // picked.
                if (!CollectionUtils.isEmpty(selectEntryRows)) {
                    logger.info("====代发单收款信息变更接收回来的分录id为"+selectEntryRows);
                    openChangeChg(billFormId,"recAction",selectEntryRows,selectEntrySourceId);
                }
            }
        }

    }

    /**
     * Second half of two confirm flows. The invalid prompt invokes invalid again with the
     * cancellation option set, so beforeDoOperation lets it through. The cancel-payment prompt
     * invokes cancelpay. Any other result is ignored.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        if (StringUtils.equals(id, KEY_CANCELLATION) && MessageBoxResult.Yes.equals(res)) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(KEY_CANCELLATION, "yes");
            this.getView().invokeOperation("invalid", operateOption);
        }
        if (StringUtils.equals(id, "CONFIRM_CANCELPAY_CALLBACK") && MessageBoxResult.Yes.equals(res)) {
            this.getView().invokeOperation("cancelpay");
        }
    }

    /**
     * Picks a success message per key and shows it only for trackdownchgbill and payagain. Then it
     * runs the follow-ups: beforesubmit chains submit, chargeback opens the reason dialog, the two
     * change buttons open change pages, the urgent-pay actions notify and refresh, and pay,
     * cancelpay and syncbankbillstatus refresh the list on success.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate)args.getSource();
        OperationResult result = args.getOperationResult();
        String key = op.getOperateKey();
        // The list's bill form id, passed on as the source type to the change pages.
        String billFormId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        String successMessage = "";
        // The switch may override this: pay, cancelpay and every unlisted key end with false.
        boolean showSuccess = true;
        successMessage = ResManager.loadKDString("操作成功","AgentPayBillList_9","fi-cas-formplugin",new Object[0]);
        switch (key) {
            case "trackdownchgbill":
                if (result != null && result.isSuccess()) {
                    trackdownChgBill();
                }
                break;
            case "pay":
                successMessage = ResManager.loadKDString("付款成功！","AgentPayBillList_10","fi-cas-formplugin",new Object[0]);
                showSuccess = false;
                break;
            case "cancelpay":
                successMessage = ResManager.loadKDString("取消付款成功！","AgentPayBillList_11","fi-cas-formplugin",new Object[0]);
                showSuccess = false;
                break;
            case "payagain":
                successMessage = ResManager.loadKDString("失败重付成功！","AgentPayBillList_13","fi-cas-formplugin",new Object[0]);
                break;
            default:
                showSuccess = false;
                break;
        }

        if(result != null) {
            boolean isSuccess = result.isSuccess();
            if(isSuccess && showSuccess) {
                this.getView().showSuccessNotification(successMessage);
            }
        }

        // submit runs only when beforesubmit succeeded for at least one key, and the beforesubmit
        // message is hidden so that only submit reports.
        if (result != null && "beforesubmit".equals(key)){
            List<Object> pks = result.getSuccessPkIds();
            if (pks != null && pks.size()>0){
                result.setShowMessage(false);
                this.getView().invokeOperation("submit");
            }
        }
        // chargeback only opens the reason dialog for the first selected row. The write happens
        // later, as chargebackwrite from closedCallBack, and its success sets cancel-refresh to
        // false.
        if (result != null && result.isSuccess() && "chargeback".equals(key)) {
            BillList list = (BillList)this.getView().getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();//拿到选择行
            if(null != selectedRows && selectedRows.size() > 0) {
                this.chargeBack(selectedRows.get(0).getPrimaryKeyValue());
            }
        } else if (result != null && result.isSuccess() && "chargebackwrite".equals(key)) {
            ((IEntityOperate)args.getSource()).setCancelRefresh(false);
        } else if (result != null && result.isSuccess() && "paypushchg".equals(key)) {//付款信息变更按钮
            payInfoChg(billFormId,"payAction","cas_paychgbill_paychg",null,null);
        } else if (result != null && result.isSuccess() && "recpushchg".equals(key)) {//收款信息变更按钮
            // With a single entry, the picker is skipped and the change mode dialog opens with
            // null entry sets; otherwise the user picks entries first.
            boolean oneEntry = isOnlyOneEntryNums(billFormId);
            if (oneEntry){
                openChangeChg(billFormId,"recAction",null,null);
            }else{
                openChooseEntryModel(billFormId);
            }
        } else if ("urgentpay".equals(key) && result.isSuccess()) {//加急付款
            // The notification and refresh happen only when at least one bill succeeded.
            List<Object> successPkIds = result.getSuccessPkIds();
            if(!CollectionUtils.isEmpty(successPkIds)){
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("加急成功", "PaymentBillList_38", "fi-cas-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
            }
        } else if ("cancelurgentpay".equals(key) && result.isSuccess()) {
            List<Object> successPkIds = result.getSuccessPkIds();
            if(!CollectionUtils.isEmpty(successPkIds)) {
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("取消加急成功", "PaymentBillList_39", "fi-cas-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
            }
        }

        // These keys refresh the list after success; pay and cancelpay skipped the toast above.
        List<String> refreshNeedOperateKeyList = Arrays.asList("pay", "cancelpay","syncbankbillstatus");
        if(refreshNeedOperateKeyList.contains(key) && result != null && result.isSuccess()){
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Finds the change bills whose sourcebillid is the single selected bill. None gives a tip, one
     * opens that bill in the form matching its chgtype, and several open a change bill list
     * filtered to their ids.
     */
    private void trackdownChgBill() {
        BillList list = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        Object[] selectedIds = selectedRows.getPrimaryKeyValues();
        if (selectedIds.length != 1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行操作！","AgentPayBillList_20","fi-cas-formplugin",new Object[0]));
            return;
        }
        DynamicObject[] paychgbill = BusinessDataServiceHelper.load("cas_paychgbill", "id,chgtype",
                new QFilter[]{new QFilter("sourcebillid", "=", selectedIds[0])});
        if (EmptyUtil.isEmpty(paychgbill) || paychgbill.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString("此单无变更单","AgentPayBillList_21","fi-cas-formplugin",new Object[0]));
            return;
        }
        if (paychgbill.length == 1) {
            String formId = "";
            // Any chgtype other than the RECCHG value, including an empty one, opens the payment
            // change form.
            if (ChgTypeEnum.RECCHG.getValue().equals(paychgbill[0].getString("chgtype"))) {
                formId = "cas_paychgbill_recchg";
            } else {
                formId = "cas_paychgbill_paychg";
            }
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(formId);
            showParameter.setPkId(paychgbill[0].getPkValue());
            showParameter.getOpenStyle().setShowType(ShowType.NonModal);
            this.getView().showForm(showParameter);
        } else {
            // 若存在多张变更单，则穿透变更单列表
            ListShowParameter showParameter = new ListShowParameter();
            // The list is marked as permitted and not org-isolated, so the id filter alone decides
            // which rows appear.
            showParameter.setHasRight(true);
            // 设置不需要组织隔离
            showParameter.setIsolationOrg(false);
            // 设置单据标识
            showParameter.setBillFormId("cas_paychgbill");
            // 设置过滤条件
            List<QFilter> qFilters = new ArrayList<>();
            // The set removes any duplicate ids before the in filter is built.
            Set<Object> pks = new HashSet<>(paychgbill.length);
            for (DynamicObject targetBill : paychgbill) {
                pks.add(targetBill.get("id"));
            }
            qFilters.add(new QFilter("id", "in", pks));
            showParameter.getListFilterParameter().setQFilters(qFilters);
            // 设置界面的打开方式
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 设置界面的操作状态为查看
            showParameter.setStatus(OperationStatus.VIEW);
            // 隐藏过滤，并传入穿透查看参数
            showParameter.setShowFilter(false);
            showParameter.setShowQuickFilter(false);
            showParameter.setCustomParam("isshowtoolbarap", "no");
            // These custom params hide the toolbar and mark the list as a trace view for the page
            // that receives them.
            showParameter.setCustomParam("istmctracebillop", "yes");
            this.getView().showForm(showParameter);
        }
    }



    /**
     * changeChg runs first for every dialog. A beforesubmit return of "ok" then invokes submit.
     * Chargeback return data becomes chargebackwrite with billid, reason and entity name. The
     * different-currency dialog's return becomes pay, with its four values as option variables.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        changeChg(e);//选择变更方式弹窗回来时做的变更页面的跳转
        if ("beforesubmit".equals(e.getActionId())){
            String confirm = (String)e.getReturnData();
            if (confirm != null && confirm.equals("ok")){
                this.getView().invokeOperation("submit");
            }
        }else {
            // The return after this branch stops the later check from running.
            if (StringUtils.equals(e.getActionId(), KEY_CALLBACK_CHARGEBACK)) {
                Map<String,Object> data = (Map<String,Object>)e.getReturnData();
                if (null != data) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("billid", String.valueOf(data.get("billid")));
                    option.setVariableValue("reason", String.valueOf(data.get("reason")));
                    option.setVariableValue("entityname","cas_agentpaybill");
                    this.getView().invokeOperation("chargebackwrite", option);
                }

                return;
            }
            if (StringUtils.equals(e.getActionId(),KEY_DIFFPAY_CALLBACK)){
                Map<String,Object> data = (Map<String,Object>)e.getReturnData();
                if (data != null){
                    OperateOption option = OperateOption.create();
                    // Each value is read through toString, so all four keys are expected in the
                    // returned map.
                    option.setVariableValue("agreedrate",data.get("agreedrate").toString());
                    option.setVariableValue("dpamt",data.get("dpamt").toString());
                    option.setVariableValue("fee",data.get("fee").toString());
                    option.setVariableValue("agreedquotation",data.get("agreedquotation").toString());
                    this.getView().invokeOperation("pay",option);
                }
            }
        }
    }

    /**
     * For a new bill, the item key stored by itemClick is passed as the billtype param and the
     * parameter is shown directly. An existing bill with any workflow approval record opens
     * cas_dailyapprove_pc in a new main tab with the entity name and pk. Otherwise the bill opens
     * normally.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        BillShowParameter parameter = e.getParameter();
        FormShowParameter formShowParameter = new FormShowParameter();
        //获取当前单据操作的状态
        BillOperationStatus billStatus = parameter.getBillStatus();
        if (BillOperationStatus.ADDNEW == billStatus){
            // Reads the key that itemClick wrote before new was invoked.
            String itemKey = this.getPageCache().get("itemclickkey");
            parameter.getShowParameter().setCustomParam("billtype",itemKey);
            e.setCancel(true);
            this.getView().showForm(parameter);
            return;
        }
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("EntityName", parameter.getFormId());
        if(!OperationStatus.ADDNEW.equals(e.getParameter().getStatus())) {
            customParam.put("PkId", parameter.getPkId());
        }
        formShowParameter.setCustomParams(customParam);
        List<IApprovalRecordGroup> workflowlist = WorkflowServiceHelper.getAllApprovalRecord(parameter.getPkId().toString());
        // An empty record list leaves the event uncancelled, so the default bill form opens.
        if (workflowlist.size() > 0) {
            formShowParameter.setFormId("cas_dailyapprove_pc");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.getShowParameter().setCloseCallBack(new CloseCallBack(this, ""));
            formShowParameter.setParentPageId(this.getView().getPageId());
            formShowParameter.setStatus(parameter.getStatus());
            formShowParameter.setCaption(parameter.getCaption());
            e.setCancel(true);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Opens the non-modal chargeback form for one bill; when it closes, the billid and reason go
     * back to closedCallBack under KEY_CALLBACK_CHARGEBACK.
     */
    private void chargeBack(Object billid) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cas_chargeback");
        showParameter.setCustomParam("billid", billid);
        showParameter.getOpenStyle().setShowType(ShowType.NonModal);
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_CALLBACK_CHARGEBACK));
        this.getView().showForm(showParameter);
    }

    /**
     * Sorts by newest business date first; equal dates fall back to org id and then bill id, both
     * descending, so the order is fixed.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.setOrderBy("bizdate desc,org.id desc,id desc");
    }

    /**
     * Completes the signature flow started in beforeItemClick. After a successful client
     * signature, beforecommitbe runs again with the signed result, the clear text and flags, and
     * commitbe runs only if that succeeds. Failures are logged, and any message from the second
     * run is shown as a tip.
     */
    @Override
    public void signCallback(SignCallbackEvent evt) {
        if (evt.getCallbackId().equals("signbeforecommitbe")) {
            ClientMethodResult ret = evt.getResult();
             if (ret.getSuccess()){

                 OperateOption operateOption = OperateOption.create();
                 operateOption.setVariableValue("ishasright", "true");
                 operateOption.setVariableValue("signCallbackFlag", "true");
                 operateOption.setVariableValue("signFirstSave", "false");
                 // The signed result is serialized to a JSON string so it can travel as an option
                 // variable.
                 operateOption.setVariableValue("signResult", SerializationUtils.toJsonString(evt.getResult().getResult()));
                 operateOption.setVariableValue("clearResult", evt.getClearText());
                 OperationResult operationResult = this.getView().invokeOperation("beforecommitbe", operateOption);
                 if (operationResult.isSuccess()){
                     this.getView().invokeOperation("commitbe");
                 }else {
                     logger.info(" signcallback fail ");
                     if (EmptyUtil.isNoEmpty(operationResult.getMessage())){
                         evt.getView().showTipNotification(operationResult.getMessage());
                     }
                 }
             }else {
                 logger.info(" signbeforecommitbe SignCallbackEvent fail ");
             }
        }
    }

    /**
     * 判断当前单据是否为穿透查看
     */
    public boolean isTrack(){
        // True only when the isTrack custom param is present and true; a missing or empty param
        // gives false.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object isTrack = formShowParameter.getCustomParam("isTrack");
        return EmptyUtil.isEmpty(isTrack) ? false : (Boolean)isTrack;
    }
}
