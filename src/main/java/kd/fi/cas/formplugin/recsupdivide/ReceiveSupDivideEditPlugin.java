package kd.fi.cas.formplugin.recsupdivide;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.fi.cas.business.opservice.impl.ValidateReclateOperation;
import kd.fi.cas.enums.DivideStatusEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

/**
 * @description: 收款单补录拆分编辑页面卡片插件
 */
public class ReceiveSupDivideEditPlugin extends BillEditPlugin implements ClickListener {
    /**
     * Callback id for the confirmation shown by the cancelcontract operation; confirmCallBack
     * matches it to run confirmCancelContract.
     */
    private static final String IS_CANCElCONTRACT_CALLBACK = "is_cancelcontract_callback";
    /**
     * Callback id for the confirmation shown by the cancelorgsdivide operation; confirmCallBack
     * matches it to run confirmcancelOrgDivide.
     */
    private static final String IS_CANCELDIVIDE_CALLBACK = "is_canceldivide_callback";

    /**
     * Before data binds, reads the custom show parameter supcontractOrOrgsdivide to pick the
     * form's mode. "supplecontract" sets the issupplecontract flag and shows only the contract
     * buttons; "orgsdivide" sets isorgsdivide and shows only the divide buttons. Any non-empty
     * value, including one that matches neither mode, is kept in the page cache under opType; an
     * empty value changes nothing.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Object supcontractOrOrgsdivide = billShowParameter.getCustomParam("supcontractOrOrgsdivide");
        if (!CasHelper.isEmpty(supcontractOrOrgsdivide)) {
            if ("supplecontract".equals(supcontractOrOrgsdivide)) {
                this.getModel().setValue("issupplecontract", true);
                this.setBottonVisiable(true);
            }
            if ("orgsdivide".equals(supcontractOrOrgsdivide)) {
                this.getModel().setValue("isorgsdivide", true);
                this.setBottonVisiable(false);
            }
            this.getPageCache().put("opType", String.valueOf(supcontractOrOrgsdivide));
        }
    }

    /**
     * Toggles the two button pairs in opposite directions: true shows supplecontract and
     * cancelcontract while hiding orgsdivide and canceldivide, false does the reverse, so only one
     * mode's buttons are visible at a time.
     */
    private void setBottonVisiable(boolean issupplecontract) {
        this.getView().setVisible(issupplecontract, "supplecontract");
        this.getView().setVisible(issupplecontract, "cancelcontract");
        this.getView().setVisible(!issupplecontract, "orgsdivide");
        this.getView().setVisible(!issupplecontract, "canceldivide");
    }

    /**
     * 操作回调事件中根据按钮key分组写不同的逻辑
     *
     * @param arg
     */
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        // Runs after any form operation and dispatches on the operation key. It first gathers the
        // current entry row's amounts, remark, fund flow item and the bill currency into formPOJO,
        // which is only used when a modal form is opened; the cancel branches instead open a
        // confirmation whose answer reaches confirmCallBack. Operation keys not matched by the
        // switch do nothing beyond this gathering.
        super.afterDoOperation(arg);
        // Failed or result-less operations stop here, so none of the checks or dialogs below run
        // for them.
        if (arg.getOperationResult() == null || !arg.getOperationResult().isSuccess()) return;
        // Parameter map handed to the modal form as its formPOJO custom parameter; the keys added
        // here and in each case become the popup's input.
        Map<String, Object> formPOJO = new HashMap<>(16);
        IDataModel model = this.getModel();
        DynamicObject recBill = this.getModel().getDataEntity();
        // The bill currency is passed by id and is read without a check, so the bill must have
        // one.
        formPOJO.put("currency", ((DynamicObject) recBill.getDynamicObject("currency")).getLong("id")); //处理冗余传递字段currency
        // Every branch works on the grid's current row index, not on the selected-rows array that
        // isOnlyChooseOneRow inspects.
        int entryCount = model.getEntryCurrentRowIndex("entry");
        DynamicObject rowInfo = (DynamicObject) model.getEntryRowEntity("entry", entryCount);
        // The bill's openorg is compared with the row's settlement org by primary key in the
        // divide checks below.
        DynamicObject openorg = (DynamicObject) model.getValue("openorg");
        DynamicObject e_settleorg = rowInfo.getDynamicObject("e_settleorg");
        String e_dividestatus = rowInfo.getString("e_dividestatus");
        formPOJO.put("e_receivableamt", rowInfo.getBigDecimal("e_receivableamt"));
        formPOJO.put("e_actamt", rowInfo.getBigDecimal("e_actamt"));
        formPOJO.put("e_unlockamt", rowInfo.getBigDecimal("e_unlockamt"));
        formPOJO.put("e_fee", rowInfo.getBigDecimal("e_fee"));
        formPOJO.put("e_discountamt", rowInfo.getBigDecimal("e_discountamt"));

        /*处理冗余传递字段fundflowitem*/
        DynamicObject e_fundflowitem = rowInfo.getDynamicObject("e_fundflowitem");
        // The fund flow item is passed by primary key and only when the row has one; otherwise the
        // popup gets no such key at all.
        if (CasHelper.isNotEmpty(e_fundflowitem)) {
            formPOJO.put("e_fundflowitem", e_fundflowitem.getPkValue());
        }

        formPOJO.put("e_remark", rowInfo.get("e_remark"));
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
        // Each case returns right after an error notification, so at most one dialog is opened per
        // operation.
        switch (arg.getOperateKey()) {
            case "supplecontract": //补充合同号
                // Each case first insists on a single selected row; with no selection at all the
                // check passes and the current row is used.
                if (!this.isOnlyChooseOneRow()) return;
                // The row must still have positive unsettled and unlocked amounts and no contract
                // number, core bill number or core bill line.
                if (!this.isPassSupContractValid()) {
                    getView().showErrorNotification(ResManager.loadKDString("分录行未结算金额>0且未锁定金额>0，且合同号、核心单据号、核心单据行号都为空,才能操作补充合同号", "ReceiveSupDivideEditPlugin_9", "fi-cas-formplugin"));
                    return;
                }
                String e_orgsdividebatch = rowInfo.getString("e_orgsdividebatch");
                // A non-empty divide batch without the "src" prefix marks a row produced by a
                // divide, as a divide's main row carries the prefix. Such a row may take a
                // contract only if its settlement organization equals the bill's openorg; a row
                // whose settlement org was moved to another organization is refused.
                if (entrys.size() > 0 && CasHelper.isNotEmpty(e_orgsdividebatch) && !e_orgsdividebatch.startsWith("src")) { //有经过清分生成的分录,才会去校验
                    if (!isEqualTwoOrgs(e_settleorg, openorg)) {
                        getView().showErrorNotification(ResManager.loadKDString("清分操作生成的分录,无法再进行挂合同操作。", "ReceiveSupDivideEditPlugin_11", "fi-cas-formplugin"));
                        return;
                    }
                }
                formPOJO.put("org", ((DynamicObject) recBill.getDynamicObject("org")).getLong("id")); //处理冗余传递字段org
                // The row's existing contract batch, possibly null, is sent as uuid;
                // closedCallBack gets a uuid back and appends an entry id suffix when it has no
                // underscore.
                formPOJO.put("uuid", rowInfo.get("e_contractbatch")); //编号
                // The modal's reply arrives in closedCallBack under cas_supplecontract_callback,
                // the id showForm builds from the form id.
                this.showForm("cas_supplecontract", formPOJO);
                break;
            case "cancelcontract": //撤销合同号
                if (!this.isOnlyChooseOneRow()) return;
                BigDecimal e_unsettledamt = rowInfo.getBigDecimal("e_unsettledamt");
                // A null or zero unsettled amount blocks the cancel before any confirmation
                // appears.
                if (CasHelper.isEmpty(e_unsettledamt) || BigDecimal.ZERO.compareTo(e_unsettledamt) == 0) {
                    getView().showErrorNotification(ResManager.loadKDString("未结算金额为零,不能进行撤合同", "ReceiveSupDivideEditPlugin_0", "fi-cas-formplugin"));
                    return;
                }
                // Nothing changes until the user confirms; confirmCallBack then calls
                // confirmCancelContract for this callback id.
                this.getView().showConfirm(ResManager.loadKDString("将对未结算金额进行撤销合同号操作，确定要撤销合同号吗？", "ReceiveSupDivideEditPlugin_1", "fi-cas-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(IS_CANCElCONTRACT_CALLBACK, this));
                break;
            case "orgsdivide": //组织间清分
                if (!this.isOnlyChooseOneRow()) return;
                // Dividing is allowed only from a row still settled by the bill's own openorg,
                // compared by primary key; a missing org on either side also blocks it.
                if (CasHelper.isEmpty(openorg) || CasHelper.isEmpty(e_settleorg) || !openorg.getPkValue().equals(e_settleorg.getPkValue())) { //不相等
                    this.getView().showErrorNotification(ResManager.loadKDString("所选分录行结算组织与收款单的核算组织一致才能进行此操作,请检查。", "ReceiveSupDivideEditPlugin_2", "fi-cas-formplugin"));
                    return;
                }
                BigDecimal e_unlockamt = rowInfo.getBigDecimal("e_unlockamt");
                // The unlocked amount is what the popup can divide, so a null or zero value stops
                // the operation.
                if (CasHelper.isEmpty(e_unlockamt) || BigDecimal.ZERO.compareTo(e_unlockamt) == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("分录行未锁定金额为零,只有未锁定金额大于零,才能进行该操作,请检查。", "ReceiveSupDivideEditPlugin_3", "fi-cas-formplugin"));
                    return;
                }
                String e_contractbatch = rowInfo.getString("e_contractbatch");
                // A row carrying a contract batch may still be divided only while it passes
                // isPassSupContractValid, which refuses rows that already have a contract number
                // or core bill number.
                if (entrys.size() > 0 && CasHelper.isNotEmpty(e_contractbatch)) {  //有经过挂合同/合同重新生成的组织分录,才会去校验
                    if (!isPassSupContractValid()) {
                        getView().showErrorNotification(ResManager.loadKDString("挂合同所生成的分录无法再进行清分,请检查。", "ReceiveSupDivideEditPlugin_2_1", "fi-cas-formplugin"));
                        return;
                    }
                }
                /*处理冗余传递字段e_settleorg结算组织*/
                formPOJO.put("settleorg", rowInfo.getDynamicObject("e_settleorg").getPkValue());
                // The row's settlement org key and its divide batch go to the popup; the batch may
                // carry the "src" prefix, which closedCallBack strips from the returned uuid for
                // the new row.
                formPOJO.put("uuid", rowInfo.getString("e_orgsdividebatch"));
                // The reply is handled in closedCallBack under cas_orgsdivide_callback.
                this.showForm("cas_orgsdivide", formPOJO);
                break;
            case "cancelorgsdivide": //撤销组织间清分
                if (!this.isOnlyChooseOneRow()) return;
                // Cancelling a divide needs both orgs present and, the opposite of the orgsdivide
                // check, a settlement org whose key differs from openorg.
                if (CasHelper.isEmpty(openorg) || CasHelper.isEmpty(e_settleorg)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("所选结算组织或核算组织为空,无法进行撤销清分", "ReceiveSupDivideEditPlugin_4", "fi-cas-formplugin"));
                    return;
                }
                if (openorg.getPkValue().equals(e_settleorg.getPkValue())) { //相等
                    this.getView().showErrorNotification(ResManager.loadKDString("只有分录行结算组织不等于收款单的核算组织才可以撤销清分", "ReceiveSupDivideEditPlugin_5", "fi-cas-formplugin"));
                    return;
                }
                // Only rows whose divide status is NORMAL, YETDIVIDE or WAITDIVIDE can be
                // cancelled; any other status value, including null, is refused.
                if (!DivideStatusEnum.NORMAL.getValue().equals(e_dividestatus) && !DivideStatusEnum.YETDIVIDE.getValue().equals(e_dividestatus) && !DivideStatusEnum.WAITDIVIDE.getValue().equals(e_dividestatus)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("所选数据未完成清分操作,无法进行撤销清分", "ReceiveSupDivideEditPlugin_6", "fi-cas-formplugin"));
                    return;
                }
                // The confirmation's answer reaches confirmCallBack, which runs
                // confirmcancelOrgDivide on Yes.
                this.getView().showConfirm(ResManager.loadKDString("撤销清分需确保没有下游单据，或单据仍为暂存状态，确定要撤销清分吗？", "ReceiveSupDivideEditPlugin_7", "fi-cas-formplugin"),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(IS_CANCELDIVIDE_CALLBACK, this));
                break;
        }
    }

    /**
     * Returns true only when both orgs are present and share a primary key; a missing org on
     * either side counts as unequal instead of being dereferenced.
     */
    private boolean isEqualTwoOrgs(DynamicObject e_settleorg, DynamicObject openorg) {
        if (CasHelper.isEmpty(openorg) || CasHelper.isEmpty(e_settleorg)) { //不相等
            return false;
        }
        if (openorg.getPkValue().equals(e_settleorg.getPkValue())) { //相等
            return true;
        }
        return false;
    }

    /**
     * Strips a leading "src" marker, the three characters that tag a divide's main row, so the row
     * created by a divide gets the plain batch; for example "srcAB12_77" becomes "AB12_77". Null,
     * empty or unprefixed values come back unchanged.
     */
    private String getCorrectUuid(String e_orgsdividebatch) {
        if (CasHelper.isNotEmpty(e_orgsdividebatch) && e_orgsdividebatch.startsWith("src")) {
            e_orgsdividebatch = e_orgsdividebatch.substring(3);
        }
        return e_orgsdividebatch;
    }

    /**
     * Routes a closed confirmation by callback id. Only a Yes result acts; any other result, or an
     * id matching neither constant, leaves the bill untouched.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        //IS_CANCElCONTRACT_CALLBACK 撤销合同号
        if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes) && callBackId.equals(IS_CANCElCONTRACT_CALLBACK)) {
            this.confirmCancelContract(); //确认撤销合同号操作
        }
        //IS_CANCELDIVIDE_CALLBACK 撤销组织间清分
        if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes) && callBackId.equals(IS_CANCELDIVIDE_CALLBACK)) {
            this.confirmcancelOrgDivide(); //撤销组织间清分
        }

    }

    private void confirmcancelOrgDivide() {
        // Merges a divided row back into its origin after confirmation. After checking downstream
        // bills, it looks for the main row tagged "src" plus the same batch; if the grid has none
        // it tries the row snapshot stored in cas_recoplogbill. The cancelled row's actual, fee
        // and discount amounts are then added to the main row, derived and local-currency amounts
        // recomputed, the cancelled row deleted and the bill saved with thisRecOptype
        // cancelOrgsDivide. Rows with no batch, or that are themselves the main row, are only
        // reset to openorg and status NORMAL.
        IDataModel model = this.getModel();
        DynamicObjectCollection entry = model.getEntryEntity("entry");
        int entryCount = model.getEntryCurrentRowIndex("entry");
        DynamicObject cancelData = (DynamicObject) entry.get(entryCount); //当前选中行
        String e_orgsdividebatch = cancelData.getString("e_orgsdividebatch");
        DynamicObject recBill = this.getModel().getDataEntity();
        // Reverse-operation checks against these two target entities must pass before anything
        // changes; a KDException is shown as an error and ends the cancel with the grid untouched.
        List<String> targetStrings = Arrays.asList("cas_recbill", "ap_finapbill");
        try {
            new ValidateReclateOperation(recBill).targetBillReverseOpValidate(targetStrings);
        } catch (KDException e) {
            this.getView().showErrorNotification(e.getMessage());
            return;
        }

        DynamicObject openorg = (DynamicObject) this.getModel().getValue("openorg");
        DynamicObject mainData = null;
        Boolean useOldEntry = false;
        BigDecimal exchangerate = (BigDecimal) model.getValue("exchangerate"); //本位币汇率
        String quotation = this.getString("quotation"); //本位币汇率换算方式
        DynamicObject currency = this.getDynamicObject("currency");
        // Currency precision drives the rounding of every local-currency amount; there is no
        // fallback value here, so the bill must have a currency.
        int round = currency.getInt("amtprecision");
        // flag becomes true when the selected row is itself the main row of its batch, that is,
        // getMainDiviedData returns the same index.
        Boolean flag = false; //是否作为一张分录单独存在
        if (CasHelper.isNotEmpty(e_orgsdividebatch)) {
            Integer divideMainData = getMainDiviedData(entry, e_orgsdividebatch, openorg.getPkValue());
            if (CasHelper.isNotEmpty(divideMainData)) {
                if (divideMainData.compareTo(entryCount) == 0) {
                    flag = true;
                }
            }
        }
        // Two cases need no merging: a row without a batch, or the main row itself. Both just
        // return to openorg with status NORMAL; a row without a batch also gets a fresh batch from
        // generateUUIDShort so it is no longer empty.
        if (CasHelper.isEmpty(e_orgsdividebatch) || flag) { //1.如果uuid为空,或者 2.值为之前生成的（已经被合并过）一张独立的分录
            // The settlement org is written outside the beginInit/endInit block, as in the other
            // branches, while batch and status are written inside it.
            model.setValue("e_settleorg", openorg.getPkValue(), entryCount);
            model.beginInit();
            if (!flag) { //不是独立一张分录,有原来的分录单据uuid  存在
                model.setValue("e_orgsdividebatch", generateUUIDShort(cancelData.getPkValue())); //重新生成清分批次号
            }
            model.setValue("e_dividestatus", DivideStatusEnum.NORMAL.getValue());
            model.endInit();
        } else {
            // The main row is searched again; a null result means no grid row carries "src" plus
            // this batch.
            Integer divideMainData = getMainDiviedData(entry, e_orgsdividebatch, openorg.getPkValue());
            if (CasHelper.isEmpty(divideMainData)) { //未找到主数据:1.清分数据来源收款单  2不是第一条分录 手动删掉来源收款单分录
                // Without an underscore there is no entry id to look up a snapshot with, so the
                // method returns quietly: no change, no save and no refresh.
                if (CasHelper.isEmpty(e_orgsdividebatch) || !e_orgsdividebatch.contains("_")) {
                    //兜底容错
                    return;
                }
                QFilter recbillidQf = new QFilter("recbillid", "=", getModel().getDataEntity().getPkValue()); //当前收款单
                QFilter recregisterQf = new QFilter("optype", "=", "positive_recregister");
                // The text after the first underscore is the source entry id; for batch
                // "AB12_1001" the query asks for entryid 1001. A non-numeric suffix makes
                // Long.valueOf throw NumberFormatException.
                String substring = e_orgsdividebatch.substring(e_orgsdividebatch.indexOf("_") + 1);
                QFilter entryidQf = new QFilter("entryid", "=", Long.valueOf(substring)); //来源收款单分录主键id
                QFilter detailinfoQf = new QFilter("entrydetailinfo", "is not null", null);

                // Only positive_recregister log records of this bill for that entry, with detail
                // info present, are read.
                DynamicObject[] recregisterRecoreds = BusinessDataServiceHelper.load("cas_recoplogbill",
                        "entryid,entrydetailinfo,entrydetailinfo_TAG",
                        new QFilter[]{recbillidQf, recregisterQf, entryidQf, detailinfoQf});

                // The first record whose serialized text yields at least one entry wins; records
                // with empty text or no entries are passed over.
                for (DynamicObject recregisterRecored : recregisterRecoreds) {
                    String mainDataStr = recregisterRecored.getString("entrydetailinfo_TAG");
                    if (CasHelper.isNotEmpty(mainDataStr)) {
                        //反序列化
                        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cas_recbill");
                        DynamicCollectionProperty entryProp = (DynamicCollectionProperty) mainEntityType.getProperty("entry");
                        Object[] mainDatas = DynamicObjectSerializeUtil.deserialize(mainDataStr, entryProp.getDynamicCollectionItemPropertyType());
                        if (!CasHelper.isEmpty(mainDatas) && mainDatas.length != 0) {
                            mainData = (DynamicObject) mainDatas[0];
                            // The selected row itself becomes the merge target, so the restore
                            // below writes onto it instead of onto another grid row.
                            divideMainData = entryCount;
                            useOldEntry = true; //有老数据 使用老数据
                            break;
                        }
                    }
                }
                // With no usable snapshot the row is only reset to openorg and status NORMAL and
                // saved, skipping the amount merge below.
                if (CasHelper.isEmpty(mainData)) { //没有老数据：读取出来也是空
                    model.setValue("e_settleorg", openorg.getPkValue(), entryCount);
                    model.setValue("e_dividestatus", DivideStatusEnum.NORMAL.getValue());
                    model.getEntryEntity("entry");
                    // Same save options as at the normal end of the method, so the save sees a
                    // cancelOrgsDivide on this row.
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("thisRecOptype", "cancelOrgsDivide"); //本来收款单执行的操作：撤销组织间清分
                    operateOption.setVariableValue("beforeOpselectEntryId", cancelData.getPkValue().toString()); //操作选中的分录行主键
                    this.invokeSaveOp(operateOption, ResManager.loadKDString("取消清分", "ReceiveSupDivideEditPlugin_12", "fi-cas-formplugin"));
                    return;
                }
            } else {
                // The main row found in the grid is the merge target; its index stays valid
                // because the cancelled row is deleted only after all writes.
                mainData = (DynamicObject) model.getEntryRowEntity("entry", divideMainData);
            }
            /**1.组织间清分换算规则 源单与清分主数据对应的金额进行汇总
             * 分录行金额字段--本位币金额字段--本位币汇率--
             */
            BigDecimal e_actamt = this.getBigDecimalProp(cancelData, "e_actamt"); //原币金额
            BigDecimal e_fee = this.getBigDecimalProp(cancelData, "e_fee"); //费用
            BigDecimal e_discountamt = this.getBigDecimalProp(cancelData, "e_discountamt"); //折扣

            // The main-row totals start at zero; they stay zero when a snapshot is used, so the
            // merged amounts are then the cancelled row's own amounts.
            BigDecimal mainDataactamt = BigDecimal.ZERO, mainDatafee = BigDecimal.ZERO, mainDatadiscountamt = BigDecimal.ZERO
                    , mainDatalockamt = BigDecimal.ZERO, mainDatasettledamt = BigDecimal.ZERO;
            // For a grid main row, its actual, fee, discount, locked and settled amounts form the
            // base of the sum. The cancelled row's amounts were read just above, before the else
            // branch overwrites the selected row, so they survive the restore.
            if (!useOldEntry) { //用新的
                mainDataactamt = mainData == null ? BigDecimal.ZERO : this.getBigDecimalProp(mainData, "e_actamt"); //原币金额
                mainDatafee = mainData == null ? BigDecimal.ZERO : this.getBigDecimalProp(mainData, "e_fee"); //费用
                mainDatadiscountamt = mainData == null ? BigDecimal.ZERO : this.getBigDecimalProp(mainData, "e_discountamt"); //折扣
                mainDatalockamt = mainData == null ? BigDecimal.ZERO : this.getBigDecimalProp(mainData, "e_lockamt"); //已锁定
                mainDatasettledamt = mainData == null ? BigDecimal.ZERO : this.getBigDecimalProp(mainData, "e_settledamt"); //已结算
            } else {
                //useOldEntry为true表示只有收款单，没有生成清分，因此需要将清分所挂的那行数据赋上值。
                model.setValue("e_settleorg", mainData.get("e_settleorg"), divideMainData);
                // The snapshot restores every entry property of cas_recbill onto the selected row
                // except the settlement org, written just before outside the init block, and
                // recorg, which keeps its current value.
                Set<String> entryFileName = EntityPropertyHelper.getEntryPropertys("cas_recbill", "entry");
                model.beginInit();
                for (String fileName : entryFileName) {
                    if (fileName.equals("e_settleorg") || fileName.equals("recorg")) continue;
                    model.setValue(fileName, mainData.get(fileName), divideMainData);
                }
                // The restored row is tagged with "src" so later lookups by getMainDiviedData
                // treat it as the main row; a batch that already has the prefix is not prefixed
                // twice.
                model.setValue("e_orgsdividebatch", (e_orgsdividebatch.startsWith("src") ? e_orgsdividebatch : "src" + e_orgsdividebatch), divideMainData);
                model.endInit();
            }

            // Worked example with a grid main row: main actual 600, locked 100, settled 50, and a
            // cancelled row with actual 400, fee 0 and discount 0 give actual 1000, receivable
            // 1000, unlocked 900 and unsettled 950.
            mainDataactamt = mainDataactamt.add(e_actamt);
            mainDatafee = mainDatafee.add(e_fee);
            mainDatadiscountamt = mainDatadiscountamt.add(e_discountamt);
            /**2.再换算金额：应收金额、未锁定金额、未结算金额*/
            BigDecimal mainDatareceivableamt = mainDataactamt.add(mainDatafee).add(mainDatadiscountamt);
            BigDecimal mainDataUnlockamt = mainDatareceivableamt.subtract(mainDatalockamt);
            BigDecimal mainDataUnsettledamt = mainDatareceivableamt.subtract(mainDatasettledamt);

            /**3.再处理主数据的金额及本位币金额*/
            model.beginInit();
            model.setValue("e_actamt", mainDataactamt, divideMainData);
            model.setValue("e_fee", mainDatafee, divideMainData);
            model.setValue("e_discountamt", mainDatadiscountamt, divideMainData);

            model.setValue("e_receivableamt", mainDatareceivableamt, divideMainData);
            model.setValue("e_unlockamt", mainDataUnlockamt, divideMainData); //未锁定金额
            model.setValue("e_unsettledamt", mainDataUnsettledamt, divideMainData); //未结算金额

            model.setValue("e_dividestatus", DivideStatusEnum.NORMAL.getValue(), divideMainData); //status
            // Local amounts are rebuilt from the merged original-currency totals with the bill's
            // rate, quotation mode and precision rather than added, so rounding is applied once to
            // each total.
            model.setValue("e_receivablelocamt", QuotationHelper.callToCurrency(mainDatareceivableamt, exchangerate, quotation, round), divideMainData); //原币应收本位币金额
            model.setValue("e_discountlocamt", QuotationHelper.callToCurrency(mainDatadiscountamt, exchangerate, quotation, round), divideMainData); //原币折扣本位币金额
            model.setValue("e_localamt", QuotationHelper.callToCurrency(mainDataactamt, exchangerate, quotation, round), divideMainData); //本位币金额
            /**4.在删除生成的第二条分录*/
            if (!useOldEntry) { //新的数据删除分录
                // The cancelled row is removed only when it merged into a different main row; with
                // a snapshot the selected row itself became the main row and must stay.
                model.deleteEntryRow("entry", entryCount);
            }
            model.endInit();
        }
        this.getView().updateView("entry");
        /*保存主单*/
        model.getEntryEntity("entry");
        // The save carries the operation kind and the cancelled row's primary key, read from
        // cancelData even when that row was deleted from the grid above.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("thisRecOptype", "cancelOrgsDivide"); //本来收款单执行的操作：撤销组织间清分
        operateOption.setVariableValue("beforeOpselectEntryId", cancelData.getPkValue().toString()); //操作选中的分录行主键

        this.invokeSaveOp(operateOption, ResManager.loadKDString("取消清分", "ReceiveSupDivideEditPlugin_12", "fi-cas-formplugin"));
    }

    /**
     * @param entrys
     * @param e_orgsdividebatch 透传来的清分/合同编号
     * @param pkValue           透传来的核算组织主键
     * @return
     */
    private Integer getMainDiviedData(DynamicObjectCollection entrys, String e_orgsdividebatch, Object pkValue) {
        // Returns the index of the first row that has a settlement org and whose divide batch
        // equals the given batch with "src" ensured in front, or null when none matches; for batch
        // "AB12_77" it looks for "srcAB12_77". The batch must be non-null, which the callers
        // ensure.
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = (DynamicObject) entrys.get(i);
            DynamicObject e_settleorg = entry.getDynamicObject("e_settleorg");

            String mainorgsdividebatch = e_orgsdividebatch; //主数据清分编码
            if (!e_orgsdividebatch.startsWith("src")) mainorgsdividebatch = "src" + e_orgsdividebatch;
            String e_orgsdividebatchEntry = entry.getString("e_orgsdividebatch"); //分录清分编码

            //查找有结算组织且清分编码与主数据清分编码相同的分录
            if (!CasHelper.isEmpty(e_settleorg) && !CasHelper.isEmpty(e_orgsdividebatchEntry) && e_orgsdividebatchEntry.equals(mainorgsdividebatch)) {
                return i;
            }
        }
        return null;
    }

    private boolean isOnlyChooseOneRow() {
        // Fails, with an error notification, only when two or more grid rows are selected; no
        // selection passes, and callers then work on the model's current row.
        EntryGrid entryCtr = this.getControl("entry");
        int[] selectRows = entryCtr.getSelectRows();
        //只能进行一条数据操作
        if (!EmptyUtil.isEmpty(selectRows)) {
            if (selectRows.length != 1) {
                getView().showErrorNotification(ResManager.loadKDString("请选中一行再进行操作", "ReceiveSupDivideEditPlugin_8", "fi-cas-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the model's current row for contract eligibility: unsettled and unlocked amounts both
     * strictly above zero, and no contract number, core bill number or core bill line, where a
     * line of 0 counts as none. A null amount fails the check. Both supplecontract and orgsdivide
     * use it, the latter to refuse rows that already carry contract data.
     */
    private boolean isPassSupContractValid() {
        IDataModel model = this.getModel();
        int entryCount = model.getEntryCurrentRowIndex("entry");
        DynamicObject rowInfo = (DynamicObject) model.getEntryRowEntity("entry", entryCount);
        BigDecimal unSettledAmt = rowInfo.getBigDecimal("e_unsettledamt");
        BigDecimal unLockAmt = rowInfo.getBigDecimal("e_unlockamt");
        String contractNumber = rowInfo.getString("contractnumber");
        String coreBillNo = rowInfo.getString("e_corebillno");
        int coreEntrySeq = rowInfo.getInt("e_corebillentryseq");
        if (unSettledAmt != null && unLockAmt != null && BigDecimal.ZERO.compareTo(unSettledAmt) < 0 && BigDecimal.ZERO.compareTo(unLockAmt) < 0
                && EmptyUtil.isEmpty(contractNumber) && EmptyUtil.isEmpty(coreBillNo) && (EmptyUtil.isEmpty(coreEntrySeq) || !EmptyUtil.isEmpty(coreEntrySeq) && coreEntrySeq == 0)
        ) {
            return true;
        }
        return false;
    }

    /**
     * Opens formId as a modal dialog with formPOJO as its custom parameter and a close callback id
     * of formId plus "_callback", which is how closedCallBack tells the two popups apart.
     */
    private void showForm(String formId, Map<String, Object> formPOJO) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setCloseCallBack(new CloseCallBack(this, formId + "_callback"));
        fsp.setCustomParam("formPOJO", formPOJO);
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }

    /*确认撤销合同号操作*/
    private void confirmCancelContract() {
        // Undoes a contract supplement on the current row after confirmation. The row's contract
        // batch links it to its origin: a grid row without contract data and the same batch, a
        // snapshot in cas_recoplogbill, or, failing both, the row itself. With no settled amount
        // the whole row returns to its origin; with a settled amount only the unsettled part does
        // and the row shrinks to the settled part. When the row is its own origin, the stored bill
        // is edited and saved directly instead of through the model.
        IDataModel model = this.getModel();
        int entry = model.getEntryCurrentRowIndex("entry");
        DynamicObjectCollection entryData = model.getEntryEntity("entry");
        DynamicObject cancelContractData = (DynamicObject) entryData.get(entry); //当前选中行
        String contractbatch = cancelContractData.getString("e_contractbatch");
        // dividestatus holds the contract number here; the row qualifies only with a non-empty
        // contract batch and a contract number or core bill type.
        String dividestatus = cancelContractData.getString("contractnumber");
        String corebilltype = cancelContractData.getString("e_corebilltype");
        if (CasHelper.isEmpty(contractbatch) || "".equals(contractbatch) || (CasHelper.isEmpty(dividestatus) && CasHelper.isEmpty(corebilltype))) {
            getView().showErrorNotification(ResManager.loadKDString("数据错误,此数据不是挂合同产生,无法进行撤合同操作", "ReceiveSupDivideEditPlugin_10", "fi-cas-formplugin"));
            return;
        }
        // Index of the origin row in the grid, or null when no row without contract data shares
        // the batch.
        Integer mainDataCount = this.getMainData(entryData, contractbatch);
        DynamicObject mainData = null;
        BigDecimal exchangerate = (BigDecimal) model.getValue("exchangerate"); //本位币汇率
        String quotation = this.getString("quotation"); //本位币汇率换算方式
        DynamicObject currency = this.getDynamicObject("currency");
        // Precision defaults to 10 when the bill has no currency.
        int round = 10;
        if (currency != null) {
            round = currency.getInt("amtprecision");
        }
        // dataDelete[0] is set when the origin comes from a stored snapshot; the snapshot's fields
        // then overwrite the target row and the totals start at zero.
        final boolean[] dataDelete = {false, false}; //绑定数据删除-[0]：主  [1]分录行删除
        // comeFromSource records which case applies: unSettleSelf or alSettleSelf when the row is
        // its own origin, hasSettle when the settled part stays on the row after a merge, or null.
        String comeFromSource = null;   //string  未结算自身/已结算自身/有其他业务来源

        if (CasHelper.isEmpty(mainDataCount)) { //没有主事儿,可能已经结算了,从收款单上取数据
            //1.1 特殊情况：前面已经操作过撤销合同，再进行一次撤销合同时，此时通过分录上的清分批次号无法取到清分主条目。
            if (contractbatch.contains("_")) {
                Object pkValue = this.getModel().getDataEntity().getPkValue();
                QFilter recbillidQf = new QFilter("recbillid", "=", (pkValue == null ? 0 : Long.parseLong(pkValue.toString()))); //当前收款单
                QFilter recregisterQf = new QFilter("optype", "=", "positive_recregister");
                // The part after the first underscore is the source entry id; a null bill key or
                // an empty suffix is queried as 0 instead of being parsed.
                String substring = contractbatch.substring(contractbatch.indexOf("_") + 1);
                QFilter entryidQf = new QFilter("entryid", "=", (StringUtils.isEmpty(substring) ? 0 : Long.parseLong(substring))); //来源收款单分录主键id
                QFilter detailinfoQf = new QFilter("entrydetailinfo", "is not null", null);
                DynamicObject[] recregisterRecoreds = BusinessDataServiceHelper.load("cas_recoplogbill",
                        "entryid,entrydetailinfo,entrydetailinfo_TAG",
                        new QFilter[]{recbillidQf, recregisterQf, entryidQf, detailinfoQf});
                // The first record whose text deserializes to at least one entry supplies
                // mainData; records with empty results are skipped.
                for (DynamicObject recregisterRecored : recregisterRecoreds) {
                    String mainDataStr = recregisterRecored.getString("entrydetailinfo_TAG");
                    if (CasHelper.isNotEmpty(mainDataStr)) {
                        //反序列化
                        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("cas_recbill");
                        DynamicCollectionProperty entryProp = (DynamicCollectionProperty) mainEntityType.getProperty("entry");
                        Object[] mainDatas = DynamicObjectSerializeUtil.deserialize(mainDataStr, entryProp.getDynamicCollectionItemPropertyType());
                        if (CasHelper.isEmpty(mainDatas) || mainDatas.length == 0) continue;
                        mainData = (DynamicObject) mainDatas[0];
                        dataDelete[0] = true;
                        break;
                    }
                }
            }
            // With no grid or snapshot origin the row serves as its own origin; its settled amount
            // decides between only clearing the contract data and also splitting off the settled
            // part.
            if (CasHelper.isEmpty(mainData)) { //1.2 此条数据没有分录清分内容,从收款单上取
                dataDelete[0] = false;
                mainData = cancelContractData; //除了三个字段外，其他都使用该字段中的清空
                BigDecimal e_settledamt = cancelContractData.getBigDecimal("e_settledamt");
                if (CasHelper.isEmpty(e_settledamt) || e_settledamt.compareTo(BigDecimal.ZERO) == 0) {  //1.2.1 未结算自身
                    comeFromSource = "unSettleSelf";
                } else {
                    comeFromSource = "alSettleSelf"; //1.2.2 已结算自身
                }
            }
        } else { //1.3 还有主事儿,找到主事儿
            mainData = (DynamicObject) entryData.get(mainDataCount); //主数据
        }
        // All amounts of the cancelled row, each null treated as zero.
        BigDecimal e_settledamt = this.getBigDecimalProp(cancelContractData, "e_settledamt");

        BigDecimal e_receivableamt = this.getBigDecimalProp(cancelContractData, "e_receivableamt");
        BigDecimal e_discountamt = this.getBigDecimalProp(cancelContractData, "e_discountamt");

        BigDecimal e_fee = this.getBigDecimalProp(cancelContractData, "e_fee");

        BigDecimal e_actamt = this.getBigDecimalProp(cancelContractData, "e_actamt");

        BigDecimal e_lockamt = this.getBigDecimalProp(cancelContractData, "e_lockamt");

        BigDecimal e_unlockamt = this.getBigDecimalProp(cancelContractData, "e_unlockamt");
        BigDecimal e_unsettledamt = this.getBigDecimalProp(cancelContractData, "e_unsettledamt");

        BigDecimal receivableamt = BigDecimal.ZERO, discountamt = BigDecimal.ZERO, fee = BigDecimal.ZERO, actamt = BigDecimal.ZERO, unlockamt = BigDecimal.ZERO, unsettledamt = BigDecimal.ZERO;
        boolean oldEntryDelete = false;  //是否删除当前选中行

        // Totals are seeded from the origin's amounts when it is a grid row or the row itself; a
        // snapshot origin starts from zero, as its values are written wholesale later.
        if (!dataDelete[0]) { //主数据存在的情况下：金额取自主数据  合并数据
            receivableamt = this.getBigDecimalProp(mainData, "e_receivableamt");
            discountamt = this.getBigDecimalProp(mainData, "e_discountamt");
            fee = this.getBigDecimalProp(mainData, "e_fee");
            actamt = this.getBigDecimalProp(mainData, "e_actamt");
            unlockamt = this.getBigDecimalProp(mainData, "e_unlockamt");
            unsettledamt = this.getBigDecimalProp(mainData, "e_unsettledamt");
        }

        /*处理修改更新分录行主数据的uuid*/
        if (!contractbatch.contains("_")) { //特殊情况处理
            // A batch without an underscore is completed: first from any row whose batch starts
            // with it before an underscore, else by appending the origin's primary key. For
            // example "K9" with a row carrying "K9_1001" becomes "K9_1001".
            for (DynamicObject entryDatum : entryData) {
                String e_contractbatch = entryDatum.getString("e_contractbatch");
                if (!CasHelper.isNotEmpty(e_contractbatch) || !e_contractbatch.contains("_")) continue;
                String[] arr = e_contractbatch.split("_");
                if (contractbatch.equals(arr[0])) {
                    contractbatch = e_contractbatch;
                    break;
                }
            }
            contractbatch = contractbatch.contains("_") ? contractbatch : contractbatch + "_" + mainData.getPkValue();
        }

        // Own-origin case: the persisted bill is loaded and its row at the grid's index edited, so
        // stored order must match the grid. It is saved with SaveServiceHelper, which passes no
        // thisRecOptype and shows no success message, and the form is refreshed.
        if (comeFromSource != null) { //从收款单上取的数据
            DynamicObject recBill = BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity().getPkValue(), "cas_recbill");
            Set<String> entryFileName = EntityPropertyHelper.getEntryPropertys("cas_recbill", "entry");
            DynamicObjectCollection entrys = ((DynamicObject) recBill).getDynamicObjectCollection("entry");
            // Row at the grid index in the stored bill; its contract number and core bill fields
            // are cleared below so it no longer counts as contract data, and it keeps the
            // completed batch.
            DynamicObject entrytum = (DynamicObject) entrys.get(entry);
            //清空合同号及核心单据字段
            entrytum.set("contractnumber", null);
            entrytum.set("e_corebillno", null);
            entrytum.set("e_corebillentryseq", null);
            entrytum.set("e_corebilltype", null);
            entrytum.set("e_contractbatch", contractbatch);
            // Worked example: receivable 1000, actual 1000, settled 300, locked 500. The kept row
            // becomes receivable 700, actual 700, settled 0, locked 200, unlocked 500; the new row
            // gets receivable 300, actual 300, locked 300, unlocked 0, settled 300, unsettled 0.
            if ("alSettleSelf".equals(comeFromSource)) { //已结算自身需要把已结算部分拆成新的一行
                // The new row copies every entry property of the in-memory row, which the edits on
                // the stored row do not touch, so the settled part keeps the contract data; its
                // amounts are replaced below.
                DynamicObject addNew = entrys.addNew();
                for (String fileName : entryFileName) {
                    addNew.set(fileName, cancelContractData.get(fileName));
                }
                e_receivableamt = e_receivableamt.subtract(e_settledamt);
                e_actamt = e_actamt.subtract(e_settledamt);
                entrytum.set("e_receivableamt", e_receivableamt); //减去结算金额
                entrytum.set("e_actamt", e_actamt);
                entrytum.set("e_settledamt", BigDecimal.ZERO);
                // Locked money goes to the settled part first: the kept row keeps only the lock
                // above the settled amount, never below zero.
                if (e_lockamt.compareTo(e_settledamt) > 0) {
                    entrytum.set("e_lockamt", e_lockamt.subtract(e_settledamt));
                } else {
                    entrytum.set("e_lockamt", BigDecimal.ZERO);
                }
                entrytum.set("e_unlockamt", e_receivableamt.subtract((BigDecimal) entrytum.getBigDecimal("e_lockamt")));
                entrytum.set("e_receivablelocamt", QuotationHelper.callToCurrency(e_receivableamt, exchangerate, quotation, round)); //原币应收本位币金额
                entrytum.set("e_localamt", QuotationHelper.callToCurrency(e_actamt, exchangerate, quotation, round)); //本位币金额
                addNew.set("e_receivableamt", e_settledamt); //已结算金额
                addNew.set("e_fee", BigDecimal.ZERO);
                addNew.set("e_discountamt", BigDecimal.ZERO);

                addNew.set("e_actamt", e_settledamt);
                // The new row's lock is the smaller of the lock and the settled amount.
                if (e_lockamt.compareTo(e_settledamt) <= 0) {
                    addNew.set("e_lockamt", e_lockamt);
                } else {
                    addNew.set("e_lockamt", e_settledamt);
                }
                addNew.set("e_unlockamt", e_settledamt.subtract((BigDecimal) addNew.getBigDecimal("e_lockamt"))); //已结算的部分
                addNew.set("e_settledamt", e_settledamt);
                addNew.set("e_unsettledamt", BigDecimal.ZERO);

                addNew.set("e_receivablelocamt", QuotationHelper.callToCurrency(e_settledamt, exchangerate, quotation, round)); //原币应收本位币金额
                addNew.set("e_discountlocamt", BigDecimal.ZERO); //原币折扣本位币金额
                addNew.set("e_localamt", QuotationHelper.callToCurrency(e_settledamt, exchangerate, quotation, round)); //本位币金额

                addNew.set("e_unsettledamt", BigDecimal.ZERO);
                addNew.set("e_contractbatch", contractbatch);
            }
            // The whole stored bill is saved, with its other rows as they were loaded.
            SaveServiceHelper.save(new DynamicObject[]{(DynamicObject) recBill});
            this.getView().invokeOperation("refresh");
            return;
        }

        /*******************************************合并数据*********************************************/

        if (BigDecimal.ZERO.compareTo(e_settledamt) == 0) { //没有已结算金额  比例 1:1
            // No settled money: the whole row returns to its origin. With a snapshot origin the
            // selected row becomes the target itself; otherwise it is merged into the grid origin
            // and deleted afterwards.
            receivableamt = receivableamt.add(e_receivableamt);
            actamt = actamt.add(e_actamt);
            fee = fee.add(e_fee);
            discountamt = discountamt.add(e_discountamt);
            unlockamt = unlockamt.add(e_unlockamt);
            unsettledamt = unsettledamt.add(e_unsettledamt);
            if (mainDataCount == null && dataDelete[0]) { //之前没有分录生成更新的是本身
                mainDataCount = entry;
            } else {
                oldEntryDelete = true;
            }
        } else { //同步 1:2
            // Settled money: the origin takes only the unsettled part, and a snapshot origin needs
            // a new row to hold it because the selected row keeps the settled part.
            if (mainDataCount == null && dataDelete[0]) { //需要生成一条新的 2行
                model.beginInit();
                // createNewEntryRow appends an empty row whose index becomes the target for the
                // snapshot and the totals.
                mainDataCount = this.getModel().createNewEntryRow("entry");
                model.endInit();
            }
            // Worked example: origin receivable 200, actual 200, unlocked 200, unsettled 200;
            // selected receivable 1000, actual 1000, settled 300, locked 100, unsettled 700. The
            // origin gets receivable 900, actual 900, unlocked 900, unsettled 900, hence locked 0;
            // the selected row becomes receivable 300 with unlocked 200.
            actamt = actamt.add(e_actamt.subtract(e_settledamt)); //原币金额
            receivableamt = receivableamt.add(e_receivableamt.subtract(e_settledamt));
            fee = fee.add(e_fee);
            discountamt = discountamt.add(e_discountamt);
            unlockamt = unlockamt.add(e_receivableamt.subtract(e_settledamt));
            unsettledamt = unsettledamt.add(e_unsettledamt);

            model.beginInit();
            // The selected row is cut down to its settled part: actual and receivable equal
            // settled, fee, discount and unsettled become zero and unlocked is settled minus
            // locked.
            model.setValue("e_fee", BigDecimal.ZERO, entry);
            //原币未锁定 = 已结算金额 - 已锁定金额
            model.setValue("e_unlockamt", e_settledamt.subtract(e_lockamt), entry);
            model.setValue("e_unsettledamt", BigDecimal.ZERO, entry);
            model.setValue("e_discountamt", BigDecimal.ZERO, entry);
            model.setValue("e_actamt", e_settledamt, entry);
            model.setValue("e_receivableamt", e_settledamt, entry);
            model.setValue("e_receivablelocamt", QuotationHelper.callToCurrency(e_settledamt, exchangerate, quotation, round), entry); //原币应收本位币金额
            model.setValue("e_discountlocamt", BigDecimal.ZERO, entry); //原币折扣本位币金额
            model.setValue("e_localamt", QuotationHelper.callToCurrency(e_settledamt, exchangerate, quotation, round), entry); //本位币金额
            // hasSettle later clears the contract and core bill fields and the settled amount on
            // the origin row, which now holds only unsettled money.
            comeFromSource = "hasSettle";
            model.endInit();
        }

        // A snapshot origin is copied into the target row, settlement org first outside the init
        // block, and the target receives the completed batch.
        if (dataDelete[0]) {//1.绑定根据收款单主数据  执行（1）
            if (null != mainData) {
                model.setValue("e_settleorg", mainData.get("e_settleorg"), mainDataCount);
                Set<String> entryFileName = EntityPropertyHelper.getEntryPropertys("cas_recbill", "entry");
                model.beginInit();
                for (String fileName : entryFileName) {
                    if (fileName.equals("e_settleorg")) continue;
                    model.setValue(fileName, mainData.get(fileName), mainDataCount);
                }
            }
            model.setValue("e_contractbatch", contractbatch, mainDataCount);
            model.endInit();
        }
        model.beginInit();

        // The target row gets the merged totals, with locked derived as receivable minus unlocked
        // and local amounts recomputed from the totals.
        if (CasHelper.isNotEmpty(mainDataCount)) { //更新主数据
            model.setValue("e_fee", fee, mainDataCount);
            model.setValue("e_unlockamt", unlockamt, mainDataCount);
            model.setValue("e_unsettledamt", unsettledamt, mainDataCount);
            model.setValue("e_discountamt", discountamt, mainDataCount);
            model.setValue("e_actamt", actamt, mainDataCount);
            model.setValue("e_receivableamt", receivableamt, mainDataCount);
            //已锁定金额  = 应收金额 - 未锁定金额
            model.setValue("e_lockamt", receivableamt.subtract(unlockamt), mainDataCount);

            model.setValue("e_receivablelocamt", QuotationHelper.callToCurrency(receivableamt, exchangerate, quotation, round), mainDataCount); //原币应收本位币金额
            model.setValue("e_discountlocamt", QuotationHelper.callToCurrency(discountamt, exchangerate, quotation, round), mainDataCount); //原币折扣本位币金额
            model.setValue("e_localamt", QuotationHelper.callToCurrency(actamt, exchangerate, quotation, round), mainDataCount); //本位币金额

            if ("hasSettle".equals(comeFromSource)) { //主数据根据来源删除存适应要求的
                model.setValue("contractnumber", null, mainDataCount);
                model.setValue("e_corebillno", null, mainDataCount);
                model.setValue("e_corebillentryseq", null, mainDataCount);
                model.setValue("e_corebilltype", null, mainDataCount);
                model.setValue("e_settledamt", BigDecimal.ZERO, mainDataCount);
            }
        }
        // The selected row is deleted only after the origin row was written, so mainDataCount
        // still pointed at the right row during those writes.
        if (oldEntryDelete) {
            model.deleteEntryRow("entry", entry);
        }
        model.endInit();
        this.getView().updateView("entry");


        /*保存主单*/
        model.getEntryEntity("entry");
        // Saved with thisRecOptype cancelContract and the selected row's key, even when that row
        // was deleted above.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("thisRecOptype", "cancelContract");
        operateOption.setVariableValue("beforeOpselectEntryId", cancelContractData.getPkValue().toString()); //操作选中的分录行主键

        this.invokeSaveOp(operateOption, ResManager.loadKDString("撤销合同号", "ReceiveSupDivideEditPlugin_13", "fi-cas-formplugin"));
    }

    /**
     * Finds the first row with no contract number and no core bill number whose contract batch
     * equals uuid. When uuid has no underscore, row batches are compared only by their part before
     * the first underscore, so "K9" matches a row batch "K9_1001". Returns null when nothing
     * matches; uuid must be non-null.
     */
    private Integer getMainData(DynamicObjectCollection entryData, String uuid) {
        for (int i = 0; i < entryData.size(); i++) {
            DynamicObject rowInfo = (DynamicObject) entryData.get(i);
            String contractNumber = rowInfo.getString("contractnumber");
            String coreBillNo = rowInfo.getString("e_corebillno");

            String e_contractbatch = rowInfo.getString("e_contractbatch");
            if (!uuid.contains("_") && CasHelper.isNotEmpty(e_contractbatch) && e_contractbatch.contains("_")) {
                String[] arr = e_contractbatch.split("_");
                e_contractbatch = arr[0];
            }
            // 必须非挂合同生成
            if (EmptyUtil.isEmpty(contractNumber) && EmptyUtil.isEmpty(coreBillNo) && uuid.equals(e_contractbatch)) {
                return i;
            }
        }
        return null;
    }

    /**
     * 在弹出窗口关闭时对接收的数据进行处理
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Handles the replies of the two modal forms opened by showForm. Each reply splits the
        // current row: a new row copies its non-excluded fields and takes the returned amounts
        // plus new contract or settlement data, while the old row keeps the remainder or is
        // deleted when nothing remains. An empty reply changes nothing, and each case ends with
        // invokeSaveOp.
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "cas_supplecontract_callback": {
                Map<String, Object> returnData = (HashMap) evt.getReturnData();
                if (CasHelper.isEmpty(returnData)) return;

                /**本级接收的参数*/
                Object contractnumber = returnData.get("contractnumber");
                Object corebilltype = returnData.get("corebilltype");
                Object corebillno = returnData.get("corebillno");
                Object corebillentryseq = returnData.get("corebillentryseq");
                BigDecimal receivableamt = (BigDecimal) returnData.get("receivableamt"); //原币应收金额
                BigDecimal e_discountamt = (BigDecimal) returnData.get("e_discountamt");
                BigDecimal discountamt = (BigDecimal) returnData.get("discountamt");
                BigDecimal e_fee = (BigDecimal) returnData.get("e_fee");
                BigDecimal fee = (BigDecimal) returnData.get("fee");

                BigDecimal actamt = (BigDecimal) returnData.get("actamt");
                Object remark = returnData.get("remark");
                String uuid = (String) returnData.get("uuid"); //编号
                Object sourcebillid = returnData.get("sourcebillid"); //来源单据主键
                Object fundflowitem = returnData.get("fundflowitem");

                // isWriteActAmt tells which amount the popup fixed, the actual amount or the
                // receivable amount; a missing value counts as false.
                Boolean isWriteActAmt = (Boolean) returnData.get("isWriteActAmt");
                if (CasHelper.isEmpty(isWriteActAmt)) isWriteActAmt = false;

                IDataModel model = this.getModel();
                /*原数据*/
                this.getModel().beginInit();
                int entryCount = model.getEntryCurrentRowIndex("entry"); //当前选中

                DynamicObjectCollection entrys = model.getEntryEntity("entry");
                DynamicObject rowInfo = (DynamicObject) entrys.get(entryCount);
                BigDecimal e_actamt = rowInfo.getBigDecimal("e_actamt");
                BigDecimal e_receivableamt = rowInfo.getBigDecimal("e_receivableamt");

                /*获取uuid*/
                if (!uuid.contains("_")) {  //更新主单据挂的那行的uuid
                    // A uuid without an underscore gets an entry id suffix: the one already in the
                    // row's divide batch if present, else the row's own key. For example uuid "K9"
                    // on a row with divide batch "AB12_1001" becomes "K9_1001".
                    String e_orgsdividebatch = rowInfo.getString("e_orgsdividebatch");
                    if (CasHelper.isNotEmpty(e_orgsdividebatch) && e_orgsdividebatch.contains("_")) {
                        String substring = e_orgsdividebatch.substring(e_orgsdividebatch.indexOf("_") + 1);
                        uuid = uuid + "_" + substring;
                    } else {
                        uuid = uuid + "_" + rowInfo.getPkValue();
                    }
                }
                // The new row is appended at the end, so the current row's index entryCount stays
                // valid for the later update or delete.
                int entry = this.getModel().createNewEntryRow("entry");
                Set<String> entryFileName = EntityPropertyHelper.getEntryPropertys("cas_recbill", "entry");
                // All entry properties are copied except settlement org, batches, divide status,
                // recorg, core bill fields and the locked, unlocked and settled amounts, which are
                // set below or left empty.
                for (String fileName : entryFileName) {
                    if (fileName.equals("e_settleorg") || fileName.equals("e_contractbatch") || fileName.equals("e_dividestatus")
                            || fileName.equals("e_orgsdividebatch") || fileName.equals("recorg") || fileName.equals("e_corebilltype")
                            || fileName.equals("e_corebillno") || fileName.equals("e_corebillentryseq") || fileName.equals("e_lockamt") || fileName.equals("e_unlockamt")
                            || fileName.equals("e_settledamt")) continue;
                    model.setValue(fileName, rowInfo.get(fileName), entry);
                }
                /**本位币 换算逻辑 本位币本位币汇率换算方式精度本位金额 */
                BigDecimal exchangerate = (BigDecimal) model.getValue("exchangerate"); //本位币汇率
                String quotation = this.getString("quotation"); //本位币汇率换算方式
                DynamicObject currency = this.getDynamicObject("currency");
                int round = 10;
                if (currency != null) {
                    round = currency.getInt("amtprecision");
                }
                this.getModel().endInit();
                // The settlement org is set outside the init block, unlike the values around it.
                model.setValue("e_settleorg", rowInfo.get("e_settleorg"), entry); //结算组织

                this.getModel().beginInit();
                /**原币金额 = 原币应收金额 - 原币折扣 - 应收费用
                 * 原币应收金额 = 原币金额 + 应收费用 + 原币折扣*/

                if (isWriteActAmt) {
                    /**已填写原币金额,则原币应收金额 = 原币金额 + 应收费用 + 原币折扣*/
                    receivableamt = actamt.add(discountamt).add(fee);
                } else {
                    // Worked example: with isWriteActAmt false, receivable 500, discount 20 and
                    // fee 10 give actual 470; with it true, actual 470 plus the same discount and
                    // fee gives receivable 500.
                    actamt = (receivableamt.subtract(discountamt)).subtract(fee);
                }
                model.setValue("e_receivableamt", receivableamt, entry);
                model.setValue("e_receivablelocamt", QuotationHelper.callToCurrency(receivableamt, exchangerate, quotation, round), entry); //原币应收本位币金额
                model.setValue("e_discountamt", discountamt, entry);
                model.setValue("e_discountlocamt", QuotationHelper.callToCurrency(discountamt, exchangerate, quotation, round), entry); //原币折扣本位币金额
                model.setValue("e_fee", fee, entry);

                model.setValue("e_actamt", actamt, entry);
                model.setValue("e_localamt", QuotationHelper.callToCurrency(actamt, exchangerate, quotation, round), entry); //本位币金额

                /*金额字段*/
                model.setValue("e_lockamt", BigDecimal.ZERO, entry); //设置已锁定金额
                // The new row starts fully unlocked and unsettled: locked and settled are zero, so
                // unlocked and unsettled equal receivable.
                model.setValue("e_unlockamt", receivableamt, entry);
                model.setValue("e_settledamt", BigDecimal.ZERO, entry); //设置已结算金额

                model.setValue("e_unsettledamt", receivableamt, entry);

                model.setValue("e_remark", remark, entry); //备注
                // The new row carries the returned contract number and core bill data plus the
                // completed uuid, which marks it as contract data.
                model.setValue("contractnumber", contractnumber, entry);
                model.setValue("e_corebilltype", corebilltype, entry);
                model.setValue("e_corebillno", corebillno, entry);
                model.setValue("e_corebillentryseq", corebillentryseq, entry); //核心单据行号
                model.setValue("e_contractbatch", uuid, entry);

                model.setValue("e_sourcebillid", sourcebillid, entry); //来源单据主键
                model.setValue("e_fundflowitem", fundflowitem, entry);
                this.getModel().endInit();


                /*剩余的老数据更新*/
                BigDecimal e_lockamt = rowInfo.getBigDecimal("e_lockamt");
                // Locked and settled amounts stay on the old row, which is why they were not
                // copied to the new one.
                BigDecimal e_settledamt = rowInfo.getBigDecimal("e_settledamt");

                // The old row keeps its actual amount minus the new row's, while its fee and
                // discount come from the popup's e_fee and e_discountamt rather than being
                // recomputed here.
                e_actamt = e_actamt.subtract(actamt); //原币金额
                // The old row is deleted only when actual, discount, fee, locked and settled are
                // all zero; if anything is left it stays, with the same uuid as the new row.
                if (!(e_actamt.compareTo(BigDecimal.ZERO) == 0 && e_discountamt.compareTo(BigDecimal.ZERO) == 0 && e_fee.compareTo(BigDecimal.ZERO) == 0
                        && e_lockamt.compareTo(BigDecimal.ZERO) == 0 && e_settledamt.compareTo(BigDecimal.ZERO) == 0)) { //老数据剩余的话,更新老数据
                    // Worked example: old receivable 1000, actual 1000, locked 100, settled 0, and
                    // a new row with receivable 400 and actual 400 leave the old row at receivable
                    // 600, actual 600, unlocked 500, unsettled 600.
                    e_receivableamt = e_receivableamt.subtract(receivableamt);
                    model.beginInit();
                    model.setValue("e_contractbatch", uuid, entryCount);
                    model.setValue("e_actamt", e_actamt, entryCount); //原币金额
                    model.setValue("e_fee", e_fee, entryCount);
                    model.setValue("e_discountamt", e_discountamt, entryCount);
                    model.setValue("e_unlockamt", e_receivableamt.subtract(e_lockamt), entryCount);
                    model.setValue("e_unsettledamt", e_receivableamt.subtract(e_settledamt), entryCount);
                    model.setValue("e_receivableamt", e_receivableamt, entryCount); //原币应收金额
                    model.setValue("e_receivablelocamt", QuotationHelper.callToCurrency(e_receivableamt, exchangerate, quotation, round), entryCount); //原币应收本位币金额
                    model.setValue("e_discountlocamt", QuotationHelper.callToCurrency(e_discountamt, exchangerate, quotation, round), entryCount); //原币折扣本位币金额
                    model.setValue("e_localamt", QuotationHelper.callToCurrency(e_actamt, exchangerate, quotation, round), entryCount); //本位币金额
                    model.endInit();
                } else { //没有老数据剩余,删除之前生成的老数据
                    model.deleteEntryRow("entry", entryCount);
                }
                this.getView().updateView("entry");

                /*保存主单*/
                model.getEntryEntity("entry");
                OperateOption operateOption = OperateOption.create();
                // The save carries the operation kind suppleContract and the original row's key,
                // even when that row was deleted above.
                operateOption.setVariableValue("thisRecOptype", "suppleContract");
                operateOption.setVariableValue("beforeOpselectEntryId", rowInfo.getPkValue().toString()); //操作选中的分录行主键

                this.invokeSaveOp(operateOption, ResManager.loadKDString("补充合同号", "ReceiveSupDivideEditPlugin_14", "fi-cas-formplugin"));
                break;
            }
            case "cas_orgsdivide_callback": {
                /*获取参数*/
                Map<String, Object> divideOrgData = (HashMap) evt.getReturnData();
                if (CasHelper.isEmpty(divideOrgData)) return;

                /* 获取数据源*/
                IDataModel model1 = this.getModel();

                /**本级接收的参数*/
                BigDecimal discountamt1 = (BigDecimal) divideOrgData.get("discountamt"); //折扣

                BigDecimal fee1 = (BigDecimal) divideOrgData.get("fee"); //费用

                BigDecimal actamt1 = (BigDecimal) divideOrgData.get("actamt");
                Object settleorg = divideOrgData.get("settleorg");
                String uuid1 = (String) divideOrgData.get("uuid"); //编号
                Object remark1 = divideOrgData.get("remark");
                divideOrgData.get("fundflowitem");

                int entryCount1 = model1.getEntryCurrentRowIndex("entry"); //当前选中
                DynamicObjectCollection entrys1 = model1.getEntryEntity("entry");
                DynamicObject rowInfo1 = entrys1.get(entryCount1); //选中行

                /*获取uuid*/
                if(CasHelper.isNotEmpty(uuid1) && !uuid1.contains("_")) {  //更新主单据挂的那行的uuid
                    // A uuid without an underscore gets the entry id suffix of the row's contract
                    // batch, or else the row's own key, mirroring the contract case with the other
                    // batch field.
                    String e_contractbatch = rowInfo1.getString("e_contractbatch");
                    if (CasHelper.isNotEmpty(e_contractbatch) && e_contractbatch.contains("_")) {
                        String substring = e_contractbatch.substring(e_contractbatch.indexOf("_") + 1);
                        uuid1 = uuid1 + "_" + substring;
                    } else {
                        uuid1 = uuid1 + "_" + rowInfo1.getPkValue();
                    }
                }
                /* 行金额总额*/
                BigDecimal e_discountamt = this.getBigDecimalProp(rowInfo1, "e_discountamt"); //折扣

                BigDecimal e_fee = this.getBigDecimalProp(rowInfo1, "e_fee"); //费用

                BigDecimal e_actamt = this.getBigDecimalProp(rowInfo1, "e_actamt"); //原币金额

                // The new row is appended and filled with the same field copy as in the contract
                // case; the divide-specific fields follow.
                this.getModel().beginInit();
                int entry1 = this.getModel().createNewEntryRow("entry");
                Set<String> entryFileName = EntityPropertyHelper.getEntryPropertys("cas_recbill", "entry");
                for (String fileName : entryFileName) {
                    if (fileName.equals("e_settleorg") || fileName.equals("e_contractbatch") || fileName.equals("e_dividestatus")
                            || fileName.equals("e_orgsdividebatch") || fileName.equals("recorg") || fileName.equals("e_corebilltype")
                            || fileName.equals("e_corebillno") || fileName.equals("e_corebillentryseq") || fileName.equals("e_lockamt") || fileName.equals("e_unlockamt")
                            || fileName.equals("e_settledamt")) continue;
                    model1.setValue(fileName, rowInfo1.get(fileName), entry1);
                }

                /**本位币 换算逻辑 本位币本位币汇率换算方式精度本位金额 */
                BigDecimal exchangerate = (BigDecimal) model1.getValue("exchangerate"); //本位币汇率
                String quotation = this.getString("quotation"); //本位币汇率换算方式
                DynamicObject currency = this.getDynamicObject("currency");
                // Currency precision is read with no fallback here, so the bill must have a
                // currency.
                int round = currency.getInt("amtprecision");
                this.getModel().endInit();

                // The new row's settlement org is the one returned by the popup, set outside the
                // init block.
                model1.setValue("e_settleorg", settleorg, entry1); //结算组织

                model1.beginInit();
                /**原币金额 = 原币应收金额 - 原币折扣 - 应收费用
                 * 原币应收金额 = 原币金额 + 应收费用 + 原币折扣*/
                model1.setValue("e_actamt", actamt1, entry1);
                model1.setValue("e_remark", remark1, entry1);

                // The new row gets the batch without its "src" prefix, while the old row below
                // keeps uuid1 as returned; getMainDiviedData treats only "src"-prefixed batches as
                // main rows.
                String correctUuid = this.getCorrectUuid(uuid1); //去掉"src"前缀
                model1.setValue("e_orgsdividebatch", correctUuid, entry1);
                /**折扣金额 = 之前的折扣金额 - 计费的折扣金额*/
                e_discountamt = e_discountamt.subtract(discountamt1); //折扣
                // Fee and discount move to the new row, so the old row keeps its own values minus
                // the divided ones.
                e_fee = e_fee.subtract(fee1); //费用

                model1.setValue("e_fee", fee1, entry1);
                model1.setValue("e_discountamt", discountamt1, entry1);
                // Receivable of the new row is actual plus fee plus discount; for example 800 + 10
                // + 0 gives 810.
                BigDecimal receivableamt = actamt1.add(fee1).add(discountamt1);
                model1.setValue("e_receivableamt", receivableamt, entry1);
                long id = ((Long) this.getModel().getDataEntity().getDynamicObject("org").getPkValue()).longValue();
                // The org's system parameter cs118 decides whether the new row's receivable is
                // booked as locked or as unlocked; the other of the two amounts is not set here.
                boolean isCS089 = SystemParameterHelper.getParameterBoolean(id, "cs118");
                if (isCS089) {
                    model1.setValue("e_lockamt", receivableamt, entry1);
                } else {
                    model1.setValue("e_unlockamt", receivableamt, entry1);
                }
                model1.setValue("e_unsettledamt", receivableamt, entry1);
                // The new row is marked WAITDIVIDE, one of the statuses cancelorgsdivide accepts.
                model1.setValue("e_dividestatus", DivideStatusEnum.WAITDIVIDE.getValue(), entry1); //status
                /**处理本位币相关字段*/
                model1.setValue("e_receivablelocamt", QuotationHelper.callToCurrency(receivableamt, exchangerate, quotation, round), entry1); //原币应收本位币金额
                model1.setValue("e_discountlocamt", QuotationHelper.callToCurrency(discountamt1, exchangerate, quotation, round), entry1); //原币折扣本位币金额
                model1.setValue("e_localamt", QuotationHelper.callToCurrency(actamt1, exchangerate, quotation, round), entry1); //本位币金额

                /*剩余的老数据更新及其删除*/
                e_actamt = e_actamt.subtract(actamt1); //原币金额
                /**老数据的锁定未锁定以及结算未结算的金额仍然是沿用之前的数据*/
                BigDecimal e_lockamt = this.getBigDecimalProp(rowInfo1, "e_lockamt");
                // Locked and settled stay with the old row and count toward whether it still holds
                // anything.
                BigDecimal e_settledamt = this.getBigDecimalProp(rowInfo1, "e_settledamt");
                // Worked example: old actual 1000, fee 0, discount 0, nothing locked or settled,
                // divided actual 1000: everything is zero and the old row is deleted. With divided
                // actual 300 it stays with receivable 700, unlocked 700 and unsettled 700.
                if (e_actamt.compareTo(BigDecimal.ZERO) == 0 && e_discountamt.compareTo(BigDecimal.ZERO) == 0 && e_fee.compareTo(BigDecimal.ZERO) == 0
                        && e_lockamt.compareTo(BigDecimal.ZERO) == 0 && e_settledamt.compareTo(BigDecimal.ZERO) == 0) { //老数据没有剩余,删除之前生成的老数据
                    model1.deleteEntryRow("entry", entryCount1);
                } else {
                    BigDecimal e_receivableamt = e_actamt.add(e_fee).add(e_discountamt);
                    model1.setValue("e_receivableamt", e_receivableamt, entryCount1); //原币应收金额
                    model1.setValue("e_unlockamt", e_receivableamt.subtract(e_lockamt), entryCount1);
                    model1.setValue("e_unsettledamt", e_receivableamt.subtract(e_settledamt), entryCount1);
                    model1.setValue("e_actamt", e_actamt, entryCount1); //原币金额
                    model1.setValue("e_fee", e_fee, entryCount1);
                    model1.setValue("e_discountamt", e_discountamt, entryCount1);
                    // The old row takes uuid1 so both halves share the batch, without the prefix
                    // removal applied to the new row.
                    model1.setValue("e_orgsdividebatch", uuid1, entryCount1);
                    model1.setValue("e_receivablelocamt", QuotationHelper.callToCurrency(e_receivableamt, exchangerate, quotation, round), entryCount1);
                    model1.setValue("e_discountlocamt", QuotationHelper.callToCurrency(e_discountamt, exchangerate, quotation, round), entryCount1);
                    model1.setValue("e_localamt", QuotationHelper.callToCurrency(e_actamt, exchangerate, quotation, round), entryCount1);
                }
                model1.endInit();
                this.getView().updateView("entry");

                /*保存主单*/
                model1.getEntryEntity("entry");
                OperateOption operateOption = OperateOption.create();
                // Only this operation kind triggers the restore of stored rows in invokeSaveOp
                // when the save fails.
                operateOption.setVariableValue("thisRecOptype", "orgsDivideOp"); //操作标记
                operateOption.setVariableValue("beforeOpselectEntryId", rowInfo1.getPkValue().toString()); //操作选中的分录行主键
                this.invokeSaveOp(operateOption, ResManager.loadKDString("组织间清分", "ReceiveSupDivideEditPlugin_15", "fi-cas-formplugin"));
                break;
            }
        }
    }

    /**
     * @param operateOption
     * @param opType
     * @description: 调用保存方法
     */
    private void invokeSaveOp(OperateOption operateOption, String opType) {
        // Saves the bill through the save operation with the given options and reports the result,
        // using opType only in the success message. A copy of the bill as stored before this save
        // is loaded first. If a divide save (thisRecOptype orgsDivideOp) fails, the stored bill is
        // reloaded, each stored row matched by primary key gets every entry property back from
        // that earlier copy, unmatched rows are removed and the result is saved. The form is
        // refreshed in every case, including a null result.
        DynamicObject recBillDO = this.getModel().getDataEntity(true);
        // Loaded before the save runs, so it holds the persisted state the failure handling
        // returns to.
        DynamicObject beforeSaveRecBill = BusinessDataServiceHelper.loadSingle(recBillDO.getPkValue(), recBillDO.getDynamicObjectType().getName());
        String entityName = recBillDO.getDataEntityType().getName();

        // A failed save comes back in the result rather than as an exception.
        OperationResult result = OperateServiceHelper.execOperateWithoutThrow("save", entityName,
                new DynamicObject[]{recBillDO}, operateOption);
        if (result != null && !result.isSuccess()) {
            if ("orgsDivideOp".equals(operateOption.getVariableValue("thisRecOptype"))) {
                DynamicObjectCollection beforeEntry = beforeSaveRecBill.getDynamicObjectCollection("entry");
                DynamicObject afterSaveRecBill = BusinessDataServiceHelper.loadSingle(recBillDO.getPkValue(), recBillDO.getDynamicObjectType().getName());
                DynamicObjectCollection afterEntry = afterSaveRecBill.getDynamicObjectCollection("entry");
                Iterator<DynamicObject> iterator = afterEntry.iterator();
                Set<String> entryFileName = EntityPropertyHelper.getEntryPropertys("cas_recbill", "entry");
                while (iterator.hasNext()) {
                    DynamicObject next = iterator.next();
                    Boolean flag = false;
                    for (DynamicObject before : beforeEntry) {
                        // Rows are matched by primary key compared as text.
                        if (before.getPkValue().toString().equals(next.getPkValue().toString())) {
                            for (String fileName : entryFileName) {
                                next.set(fileName, before.get(fileName));
                            }
                            flag = true;
                            break;
                        }
                    }
                    // A stored row absent from the earlier copy is removed through the iterator,
                    // which avoids changing the collection while looping over it.
                    if (!flag) {
                        iterator.remove();
                    }
                }
                SaveServiceHelper.save(new DynamicObject[]{afterSaveRecBill});
            }

            this.getView().showErrorNotification(result.getMessage());
        } else if (result != null && result.isSuccess()) {
            // The success message shows for 4000 milliseconds with opType inserted.
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s操作成功!", "ReceiveSupDivideEditPlugin_16", "fi-cas-formplugin"), opType), 4000);
        }
        this.getView().invokeOperation("refresh");
    }

    /**
     * Reads a decimal field and turns a null or empty value into zero, so the sums and differences
     * above never see null.
     */
    private BigDecimal getBigDecimalProp(DynamicObject data, String prop) {
        BigDecimal value = (BigDecimal) data.getBigDecimal(prop);
        if (CasHelper.isEmpty(value)) {
            value = BigDecimal.ZERO;
        }
        return value;
    }

    /**
     * Builds a new divide batch: the current time as yyyyMMddHHmmss, the first 10 hex digits of a
     * random UUID without dashes, an underscore and the entry id. The part after the underscore is
     * what other paths parse back as the source entry id, so a batch ending in "_1001" yields
     * entry 1001.
     */
    private String generateUUIDShort(Object entryId) {
        String currTime = DateUtils.formatString(new Date(), "yyyyMMddHHmmss");
        return currTime + UUID.randomUUID().toString().replace("-", "")
                .substring(0, 10) + "_" + entryId;
    }
}
