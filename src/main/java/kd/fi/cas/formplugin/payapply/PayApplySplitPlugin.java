/*
 * Drives a dialog that splits one apply entry of a payment application bill into several
 * payment-info rows. beforeBindData deserializes the parent bill from the custom parameters and
 * imports the apply entries and payment-info rows that belong to the passed entry_applyid, with
 * the payment-info rows sorted by pay status. While the user edits, propertyChanged keeps
 * settlement numbers, draft bills, arrival numbers, totals and account balances in step, and the
 * add operation copies a row with its payment fields cleared. The model field cas_payinfo_sel
 * holds the key of the row the split started from, and the page cache carries the selected row key
 * from the arrival picker to its close callback. On btnok the rows are checked for amount sign,
 * total, payment channel and duplicates before the serialized bill goes back to the parent and the
 * dialog closes.
 */
package kd.fi.cas.formplugin.payapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.cas.enums.PayApplyRecChgStatusEnum;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.SystemParameterFcsHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.pojo.BizBalanceModelBean;
import kd.fi.cas.pojo.ModelRequestBean;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.SerializeHelper;

/**
 * Form plugin for the split dialog; the platform calls registerListener, beforeBindData and
 * afterBindData as the form opens, and the handlers below respond to edits, button clicks,
 * operations and callbacks.
 */
public class PayApplySplitPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(PayApplySplitPlugin.class);
    private static final String BILLID = "billid";//付款单ID
    /**
     * Model field that holds the primary key of the payment-info row the split was started from;
     * beforeBindData sets it from the caller's pkValue, delete refuses that row, the add operation
     * copies it when the selection is not a single row, and doBtnOk returns it.
     */
    private static final String CAS_PAYINFO_SEL = "cas_payinfo_sel";//分录选中的行
    private static final String NEWENTRYINFO = "newentryinfo";//分录新增按钮
    private static final String BILL = "bill";//付款单信息
    /**
     * Used both as the custom parameter key read in beforeBindData and as the page cache key that
     * carries the selected row key from arrivalSettlementClick to closedCallBack.
     */
    private static final String PKVALUE = "pkValue";//分录Pkvalue
    private static final String BTNOK = "btnok";
    /**
     * Callback id of the duplicate-row confirmation; confirmCallBack checks it before finishing
     * the split.
     */
    private static final String BTNOK_CALLBACK = "btnok_callback";
    /**
     * Fields compared by comparePayInfoData; two unpaid rows equal in all three of them raise the
     * continue-splitting confirmation.
     */
    private static final String[] FIELD_COMPARE = new String[] {"entry_settlementtype", "entry_payeraccbank", "entry_paymentchannel"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit settletNumber = this.getView().getControl("entry_settletnumber");
        // Without this listener the settlement-number button would not reach beforeClick and
        // click.
        settletNumber.addButtonClickListener(this);

        // 初值期末未收(使用票据结算）的分录合计,已收未勾兑(使用到账结算)的分录合计
        PayApplyEntryEdit.initDraftAmtTotal(this.getView());
        PayApplyEntryEdit.initArrivalUnlockAmt(this.getView());
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control)evt.getSource()).getKey().toLowerCase();
        // Only draft-bill and arrival settlement leave the button active; for any other settlement
        // type, or none, the click is cancelled here so click never runs its pickers.
        switch (key) {
            case "entry_settletnumber":
                DynamicObject settleType = (DynamicObject)this.getModel().getValue("entry_settlementtype");

                if (PayApplyEntryEdit.isDraftbillSettlement(settleType)) {//票据结算

                    evt.setCancel(false);

                } else if (PayApplyEntryEdit.isArrivalSettlement(settleType)) {//到账结算

                    evt.setCancel(false);
                } else {
                    evt.setCancel(true);
                }
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey().toLowerCase();
        // Routes the settlement-number button to the picker that matches the current settlement
        // type; beforeClick has already cancelled every other type.
        switch (key) {
            case "entry_settletnumber":
                DynamicObject settleType = (DynamicObject)this.getModel().getValue("entry_settlementtype");

                if (PayApplyEntryEdit.isDraftbillSettlement(settleType)) {//票据结算

                    draftbillSettlementClick();
                } else if (PayApplyEntryEdit.isArrivalSettlement(settleType)) { // 到账结算

                    arrivalSettlementClick();
                }
                break;
        }
    }

    /**
     * 到账结算选择框
     */
    private void arrivalSettlementClick() {

        // 先填写币别，对方类型，收款人
        Object currency = this.getModel().getValue("payeecurrency");
        // Currency, then payee type and name, then pay organization must be present; each missing
        // value stops with its own tip before any list opens.
        if (CasHelper.isEmpty(currency)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写币别！", "PaymentBillDraftEditPlugin_0", "fi-cas-formplugin",
                    new Object[0]));
            return;
        }

        Object payeetype = this.getModel().getValue("entry_payeetype");
        Object payeename = this.getModel().getValue("entry_payeename");
        if (CasHelper.isEmpty(payeetype) || CasHelper.isEmpty(payeename)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写收款人！", "PaymentBillDraftEditPlugin_0_1", "fi-cas-formplugin",
                    new Object[0]));
            return;
        }

        Object org = this.getModel().getValue("payorg");
        if (EmptyUtil.isEmpty(org)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写付款组织、结算方式","PayApplyEntryEdit_1", "fi-cas-formplugin", new Object[0]));
            return;
        }

        ListShowParameter showParameter = ShowFormHelper.createShowListForm("lc_arrival", false);
        Object payeeId = this.getModel().getValue("entry_payeeid");
        Object payeeAmount = this.getModel().getValue("entry_payeeamount");

        // 取结算方式中的业务编码
        DynamicObject settleType = (DynamicObject)this.getModel().getValue("entry_settlementtype");
        // The settlement type is cast and read without a null check; beforeClick has only let the
        // click through for a draft-bill or arrival settlement type.
        String settlementType = settleType.getString("settlementtype");

        // The filter is built from the current row's payee and amount, so the list offers arrivals
        // that fit this payment-info row.
        QFilter qFilter =
                PayApplyEntryEdit.getArrivalNoQFilter((DynamicObject)org, (DynamicObject)currency, payeetype.toString(),
                        (Long)payeeId, payeename.toString(), (BigDecimal)payeeAmount, settlementType);

        showParameter.getListFilterParameter().setFilter(qFilter);

        EntryGrid payInfoGrid = this.getView().getControl("cas_payinfo");
        int[] selectRows = payInfoGrid.getSelectRows();
        // The key of the first selected grid row is cached so closedCallBack can find the row to
        // fill; if no row is selected the cache keeps whatever was stored before.
        if (selectRows.length >= 1) {
            int index = selectRows[0];
            DynamicObject payInfoRow = this.getModel().getEntryRowEntity("cas_payinfo", index);
            this.getPageCache().put(PKVALUE, payInfoRow.getPkValue().toString());
        }

        // Organization isolation is switched off, so the list shows arrivals limited only by the
        // filter set above.
        showParameter.setIsolationOrg(false);
        showParameter.setCloseCallBack(new CloseCallBack(this, "settletnumber"));
        this.getView().showForm(showParameter);
    }

    /**
     * Registers a before-selection listener on the multi-select draft-bill field and then clicks
     * it, so the listener builds the bill filter just before the selector opens; only the payee
     * type is checked up front.
     */
    private void draftbillSettlementClick() {
        Object payeetype = this.getModel().getValue("entry_payeetype");
        if (CasHelper.isEmpty(payeetype)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择收款人类型。", "PayApplyEdit_0", "fi-cas-formplugin", new Object[] {}));
            return;
        }
        MulBasedataEdit draftbill = (MulBasedataEdit)this.getControl("entry_draftbill");
        // Cancelling the event keeps the selector closed when currency or payee name is missing.
        draftbill.addBeforeF7SelectListener(e -> {
            // 币别
            Object currency = this.getModel().getValue("payeecurrency");
            if (CasHelper.isEmpty(currency)) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请填写币别！",
                        "PaymentBillDraftEditPlugin_0", "fi-cas-formplugin", new Object[0]));
                return;
            }

            Object payeename = this.getModel().getValue("entry_payeename");
            if (CasHelper.isEmpty(payeename)) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请填写收款人！",
                        "PaymentBillDraftEditPlugin_0_1", "fi-cas-formplugin", new Object[0]));
                return;
            }

            // The caption and filters are applied to the selector's own show parameter that the
            // event passes in.
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            showParameter.setCaption(ResManager.loadKDString("票据", "PaymentBillDraftEditPlugin_1", "fi-cas-formplugin", new Object[0]));
            DynamicObject org =
                    this.getModel().getValue("payorg") == null ? null : (DynamicObject)this.getModel().getValue("payorg");
            // 根据条件过滤票据
            List<Long> ids = new ArrayList<>(0);
            // 从数据库重新加载付款单中付款分录的票据
            List<Long> lockIds = new ArrayList<>(0);
            // Reloads the saved bill by the id stored in billid and asks for the draft bills on
            // its payment-info rows with the lock flag; if the load throws, the stack trace is
            // printed and lockIds stays empty.
            try {
                DynamicObject payApplyBillFromDB = BusinessDataServiceHelper.loadSingle(this.getModel().getValue(BILLID), "cas_payapplybill");
                // 标记需要锁定的票据
                lockIds = PayApplyEntryEdit.getDraftBillList(payApplyBillFromDB.getDynamicObjectCollection("cas_payinfo"), true);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // 标记不可选择的票据
            List<Long> otherIds = PayApplyEntryEdit.getDraftBillList(this.getModel().getEntryEntity("cas_payinfo"), false);
            // 取两者的差集
            lockIds.removeAll(otherIds);
            // 当前行已选择的票据加入锁定标记
            DynamicObjectCollection draftbillColls =
                    (DynamicObjectCollection)this.getModel().getValue("entry_draftbill");
            if ((draftbillColls != null) && (draftbillColls.size() > 0)) {
                ids.addAll(draftbillColls.stream().map(coll -> coll.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList()));
                // Bills already picked on this row are added to the lock list so the filter still
                // offers them.
                lockIds.addAll(ids);
            }
            Object settleType = this.getModel().getValue("entry_settlementtype");

            Object payeeId = this.getModel().getValue("entry_payeeid");

            // The lock list is handed to the draft-bill filter together with organization,
            // settlement type, currency, payee and this bill's key.
            QFilter qFilter = PayApplyEntryEdit.getDraftBillQFilter(org, (DynamicObject)settleType, (DynamicObject)currency,
                    payeetype.toString(), (Long)payeeId, payeename.toString(), this.getModel().getDataEntity().getPkValue(),
                    lockIds);

            // After removing this row's own bills, whatever remains in otherIds belongs to other
            // rows and is excluded; for example otherIds {2, 4} with this row holding {4} excludes
            // only 2.
            otherIds.removeAll(ids);
            if (otherIds.size() > 0) {
                qFilter.and(new QFilter("id", "not in", otherIds));
            }

            // The filter is appended to the selector's existing QFilters rather than replacing
            // them.
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        });
        draftbill.click();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // Only the first change in the set is read, so every branch acts on a single row index.
        ChangeData changeData = e.getChangeSet()[0];
        IDataModel model = this.getModel();
        int rowIndex = changeData.getRowIndex();
        // A split amount must keep the sign of the apply entry's e_payeeamount; for example an
        // apply amount of -100 with a new split value of 50 gives signums -1 and 1, so the value
        // is cleared and the error shown.
        if ("entry_payeeamount".equals(fieldKey)) {
            BigDecimal payeeAmount = (BigDecimal)this.getModel().getValue("e_payeeamount");
            BigDecimal newValue = (BigDecimal)changeData.getNewValue();
            boolean isSame = payeeAmount.signum() == newValue.signum();
            if (!isSame) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("拆分后的收款金额方向与拆分前不一致，请修改拆分记录。", "PayApplySplitPlugin_5", "fi-cas-formplugin", new Object[] {}));
                this.getModel().setValue("entry_payeeamount", null, rowIndex);
                return;
            }
            // With the pay organization's isdeficit parameter off, a zero or negative amount only
            // raises a notification here and is left in place; btnok blocks it through chkAmount.
            boolean isDeficit = false;
            DynamicObject payOrg = (DynamicObject)this.getModel().getValue("payorg");
            if (payOrg != null) {
                isDeficit = SystemParameterHelper.getParameterBoolean(payOrg.getLong("id"), "isdeficit");
            }
            if (!isDeficit && (BigDecimal.ZERO.compareTo(newValue) >= 0)) {
                this.getView()
                        .showErrorNotification(ResManager.loadKDString("收款金额不允许小于等于0", "PayApplySplitPlugin_1", "fi-cas-formplugin", new Object[0]));
            }
        } else if ("entry_settlementtype".equals(fieldKey)) {

            DynamicObject oldValue = (DynamicObject)changeData.getOldValue();

            DynamicObject newValue = (DynamicObject)changeData.getNewValue();
            // When either side of the change is empty nothing is reset, so a first pick or a clear
            // leaves the dependent fields untouched.
            if (EmptyUtil.isEmpty(newValue) || EmptyUtil.isEmpty(oldValue)) {
                return;
            }

            String oldType = (String)oldValue.get("settlementtype");
            String newType = (String)newValue.get("settlementtype");

            // Moving into or out of virtual settlement clears the payer account, since a change
            // between two non-virtual types keeps it.
            if (!oldType.equals(newType) && (SettleMentTypeEnum.VIRTUAL.getValue().equals(oldType)
                    || SettleMentTypeEnum.VIRTUAL.getValue().equals(newType))) {
                model.setValue("entry_payeraccbank", null, rowIndex);
            }
            // 票据结算
            if (PayApplyEntryEdit.isDraftbillSettlement(oldValue) != PayApplyEntryEdit.isDraftbillSettlement(newValue)) {
                model.setValue("entry_draftbill", null, rowIndex);
            }

            // 到账结算
            if (PayApplyEntryEdit.isArrivalSettlement(oldValue) != PayApplyEntryEdit.isArrivalSettlement(newValue)) {
                model.setValue("entry_arrivalno", null, rowIndex);
            }

            // The totals and the payment channel are recomputed after any of the fields above may
            // have been cleared, using the row's current payer account.
            PayApplyEntryEdit.initDraftAmtTotal(this.getView());

            PayApplyEntryEdit.initArrivalUnlockAmt(this.getView());

            PaymentChannelHelper.initPaymentChannel(rowIndex, newValue,
                    (DynamicObject)model.getValue("entry_payeraccbank", rowIndex), this.getView());
        } else if ("entry_paymentchannel".equals(fieldKey)) {
            String newValue = (String)changeData.getNewValue();
            String oldValue = (String)changeData.getOldValue();
            DynamicObject payerAccBank = (DynamicObject)model.getValue("entry_payeraccbank", rowIndex);
            // An invalid channel is rolled back to the previous value. The rollback is written in
            // init mode, so this handler does not fire again for the old value.
            String result = PayApplyEntryEdit.checkPaymentChannel(payerAccBank, newValue);
            if (result != null) {
                model.beginInit();
                model.setValue("entry_paymentchannel", oldValue, rowIndex);
                model.endInit();
                // Values written between beginInit and endInit are not pushed to the client, so
                // the cell is refreshed explicitly before the error is shown.
                this.getView().updateView("entry_paymentchannel", rowIndex);
                this.getView().showErrorNotification(result);
            }
        } else if ("entry_draftbill".equals(fieldKey)) {
            // Rebuilds the settlement number by joining the draft bill numbers with a full-width
            // semicolon and sums their amounts; bills A1 at 100 and A2 at 50 give "A1；A2" and a
            // total of 150.
            DynamicObjectCollection newValue = (DynamicObjectCollection)changeData.getNewValue();

            String[] draftbillnos = newValue.stream()
                    .map(coll -> coll.getDynamicObject("fbasedataid").getString("draftbillno")).toArray(String[]::new);
            // Writing the joined text fires the settletnumber branch, which finds it equal to the
            // join of the current bills and leaves it alone.
            model.setValue("entry_settletnumber", String.join("；", draftbillnos), rowIndex);

            BigDecimal draftamttotal = BigDecimal.ZERO;
            List<BigDecimal> amountList = newValue.stream().map(coll -> coll.getDynamicObject("fbasedataid").getBigDecimal("amount"))
                    .collect(Collectors.toList());

            for (BigDecimal amount : amountList) {
                draftamttotal = draftamttotal.add(amount);
            }

            model.setValue("entry_draftamttotal", draftamttotal, rowIndex);
        } else if ("entry_arrivalno".equals(fieldKey)) {
            int index = changeData.getRowIndex();
            Object newValue = changeData.getNewValue();

            BigDecimal arrivalunlockamt = null;
            String settletnumber = null;

            if (newValue != null) {
                DynamicObject arrivalBill = BusinessDataServiceHelper.loadSingle(newValue, "lc_arrival");
                arrivalunlockamt = arrivalBill.getBigDecimal("todoamount").subtract(arrivalBill.getBigDecimal("lockamount"));
                settletnumber = arrivalBill.getString("arrivalno");
            }

            model.setValue("entry_settletnumber", settletnumber, index);
            model.setValue("entry_arrivalunlockamt", arrivalunlockamt, index);

        } else if ("entry_settletnumber".equals(fieldKey)) {
            // Keeps the free-text settlement number tied to the row's draft bills or arrival: it
            // cannot hold text of its own.
            DynamicObject settleType = (DynamicObject)this.getModel().getValue("entry_settlementtype", rowIndex);

            if (PayApplyEntryEdit.isDraftbillSettlement(settleType)) {

                DynamicObjectCollection draftBill = (DynamicObjectCollection)model.getValue("entry_draftbill", rowIndex);

                // With no draft bills on the row any typed text is cleared; with bills present,
                // clearing the text clears the bills, and any other text is put back to the joined
                // bill numbers.
                if ((draftBill == null) || (draftBill.size() <= 0)) {
                    model.setValue("entry_settletnumber", null, rowIndex);
                } else {
                    String newValue = (String)changeData.getNewValue();

                    if ((newValue == null) || (newValue.length() < 1)) {
                        model.setValue("entry_draftbill", null, rowIndex);
                    } else {
                        String[] draftbillnos = draftBill.stream()
                                .map(coll -> coll.getDynamicObject("fbasedataid").getString("draftbillno"))
                                .toArray(String[]::new);

                        if (!String.join("；", draftbillnos).equals(newValue)) {
                            model.setValue("entry_settletnumber", String.join("；", draftbillnos), rowIndex);
                        }
                    }

                }

            } else if (PayApplyEntryEdit.isArrivalSettlement(settleType)) {

                String newValue = (String)changeData.getNewValue();

                // For arrival settlement an emptied text clears the arrival number, whose handler
                // then clears the text and the unlocked amount; other text writes the row's
                // arrival number back to itself, and when that reaches the arrivalno branch the
                // text is rebuilt from the arrival bill.
                if ((newValue == null) || (newValue.length() < 1)) {
                    model.setValue("entry_arrivalno", null, rowIndex);
                } else {
                    model.setValue("entry_arrivalno", model.getValue("entry_arrivalno", rowIndex), rowIndex);
                }

            }

        } else if ("entry_payeraccbank".equals(fieldKey) || "entry_paycurrency".equals(fieldKey)) {
            // A change of payer account or pay currency refreshes the balance of that one row
            // only.
            updateBalance(new int[] {rowIndex});
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        EntryProp entryevent = e.getEntryProp();
        IDataModel model = this.getModel();
        if ("cas_payinfo".equals(entryevent.getName())) {
            // The origin key is compared as text against each row's key.
            String pkValue = (String)model.getValue(CAS_PAYINFO_SEL);
            int[] idxs = e.getRowIndexs();
            for (int idx : idxs) {
                DynamicObject payInfoSel = (DynamicObject)model.getEntryRowEntity(entryevent.getName(), idx);
                if (!PayStatusEnum.NOTPAYING.getValue().equals(payInfoSel.getString("entry_paystatus"))) {
                    e.setCancel(true);
                } else if (payInfoSel.getPkValue() != null && pkValue.equals(payInfoSel.getPkValue().toString())) {
                    e.setCancel(true);
                } else if (payInfoSel.getBoolean("entry_invalid")) {
                    e.setCancel(true);
                }
                if (e.isCancel()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("只有未付款且非待拆分行才允许进行删除操作",
                            "PayApplySplitPlugin_2", "fi-cas-formplugin", new Object[0]));
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object oSource = args.getSource();
        if (oSource instanceof FormOperate) {
            FormOperate source = (FormOperate)args.getSource();
            String opKey = source.getOperateKey();
            IDataModel model = this.getModel();
            // Checks run in this order and stop at the first failure: every amount positive unless
            // the organization allows deficits, split total equal to the apply total, channel
            // allowed by each settlement type, and finally a confirmation when two unpaid rows
            // look identical.
            if (BTNOK.equals(opKey)) {
                boolean isDeficit = false;
                DynamicObject payOrg = (DynamicObject)this.getModel().getValue("payorg");
                if (payOrg != null) {
                    isDeficit = SystemParameterHelper.getParameterBoolean(payOrg.getLong("id"), "isdeficit");
                }
                DynamicObjectCollection payInfoEntry = model.getEntryEntity("cas_payinfo");
                // chkAmount rejects any row whose amount is zero or below; isdeficit on the pay
                // organization skips that check.
                if (!isDeficit && !chkAmount(payInfoEntry)) {
                    this.getView()
                            .showErrorNotification(ResManager.loadKDString("收款金额不允许小于等于0", "PayApplySplitPlugin_1", "fi-cas-formplugin", new Object[0]));
                    args.setCancelMessage(ResManager.loadKDString("收款金额不允许小于等于0", "PayApplySplitPlugin_1", "fi-cas-formplugin", new Object[0]));
                    args.setCancel(true);
                } else if (!chkTotalamount(model.getEntryEntity("cas_payapplyentry"), payInfoEntry)) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("付款明细收款金额合计与申请明细收款金额不相等，请修改拆分记录",
                                    "PayApplySplitPlugin_3", "fi-cas-formplugin", new Object[0]));
                    args.setCancelMessage(ResManager.loadKDString("付款明细收款金额合计与申请明细收款金额不相等，请修改拆分记录",
                            "PayApplySplitPlugin_3", "fi-cas-formplugin", new Object[0]));
                    args.setCancel(true);
                } else {

                    // A non-empty text means at least one row uses a channel its settlement type
                    // does not allow; the tip lists every such row.
                    String error = checkPaymentChannel();
                    if (StringUtils.isNotEmpty(error)) {
                        this.getView().showTipNotification(error);
                        args.setCancel(true);
                        return;
                    }

                    String result = comparePayInfoData(model.getEntryEntity("cas_payinfo"));
                    // On a duplicate the operation still goes on and only the confirmation is
                    // shown; the split finishes later in confirmCallBack if the user answers Yes.
                    if (result != null) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(BTNOK_CALLBACK, this);
                        this.getView().showConfirm(result, MessageBoxOptions.YesNo,
                                ConfirmTypes.Default, confirmCallBacks);

                    } else {
                        doBtnOk(model);
                    }
                }

            }
        }
    }

    /**
     * Builds one line per row whose channel is not in the comma-separated list on its settlement
     * type; for a list "A,B," the empty piece is dropped, and a row on channel C gets a line
     * naming the display names of A and B. Rows with no settlement type, no list or no channel are
     * skipped, and an empty result means every row passed.
     */
    private String checkPaymentChannel() {

        StringBuilder sb = new StringBuilder();
        DynamicObjectCollection entry = (DynamicObjectCollection)getModel().getValue("cas_payinfo");
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = (DynamicObject)entry.get(i);
            DynamicObject settlementType = row.getDynamicObject("entry_settlementtype");
            if (settlementType != null) {
                String paymentChannel = settlementType.getString("paymentchannel");
                String currentPaymentChannel = row.getString("entry_paymentchannel");

                if (StringUtils.isNotEmpty(paymentChannel) && StringUtils.isNotEmpty(currentPaymentChannel)) {
                    List<String> paymentChannels = Arrays.stream(paymentChannel.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
                    if (!paymentChannels.contains(currentPaymentChannel)) {
                        List<String> channelNames = new ArrayList<>(paymentChannels.size());
                        for (String channel : paymentChannels) {
                            channelNames.add(PaymentChannelEnum.getName(channel));
                        }
                        String join = String.join(",", channelNames);
                        sb.append(String.format(ResManager.loadKDString("结算方式【%1$s】的限定支付渠道为【%2$s】，请修改。", "PayApplySplitPlugin_6", "fi-cas-formplugin", new Object[0]), settlementType.getString("name"), join)).append("\r\n");
                    }
                }
            }
        }
        return sb.toString();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The arrival list closes with the selected rows; only the first selection is used, and it
        // is written to the row whose key was cached when the list opened.
        if (StringUtils.equals(actionId, "settletnumber")) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            if (EmptyUtil.isNoEmpty(rows)) {
                PayApplyEntryEdit.setEntryArrivalNo(getModel(), "cas_payinfo", this.getPageCache().get(PKVALUE),
                        rows.get(0).getPrimaryKeyValue());
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        // Only a Yes on the duplicate-row confirmation finishes the split; any other answer leaves
        // the dialog open for editing.
        if (BTNOK_CALLBACK.equals(id)) {
            if (MessageBoxResult.Yes.equals(res)) {
                doBtnOk(this.getModel());
            }
        }
    }

    /**
     * Returns the split to the parent: the whole data entity serialized, the apply entry id ("0"
     * when no custom parameters came in) and the origin row key, then closes the dialog.
     */
    private void doBtnOk(IDataModel model) {
        DynamicObject bill = model.getDataEntity();
        model.getEntryEntity("cas_payapplyentry");
        model.getEntryEntity("cas_payinfo");
        Map<String, Object> returnData = new HashMap<>();
        // 付款单
        returnData.put("splitbill", SerializeHelper.serializeDynamicObj(bill));
        // 申请明细
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String entryapplyid = "0";
        if ((params != null) && (params.size() > 0)) {
            entryapplyid = (String)params.get("entry_applyid");
        }
        returnData.put("entry_applyid", entryapplyid);
        // 选中行的Pkvalue
        returnData.put("pkValue", this.getModel().getValue(CAS_PAYINFO_SEL));
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        IDataModel model = this.getModel();
        // A new payment-info row copies the single selected row; with no row or several rows
        // selected it copies the row whose key equals the stored origin key, and if none matches
        // no row is added.
        if (NEWENTRYINFO.equals(opKey)) {
            EntryGrid payInfoGrid = this.getView().getControl("cas_payinfo");
            int[] selectRows = payInfoGrid.getSelectRows();
            if (selectRows.length != 1) {
                String pkValue = (String)model.getValue(CAS_PAYINFO_SEL);
                DynamicObjectCollection caspayinfos = model.getEntryEntity("cas_payinfo");
                for (int idx = 0; idx < caspayinfos.size(); idx++) {
                    DynamicObject payInfoSel = (DynamicObject)caspayinfos.get(idx);
                    if ((payInfoSel.getPkValue() != null) && pkValue.equals(payInfoSel.getPkValue().toString())) {
                        this.copyNewPayInfoData(model.getEntryEntity("cas_payinfo"), payInfoSel);
                        break;
                    }
                }
            } else {
                DynamicObject payInfoSel = (DynamicObject)model.getEntryRowEntity("cas_payinfo", selectRows[0]);
                this.copyNewPayInfoData(model.getEntryEntity("cas_payinfo"), payInfoSel);
            }
            this.getView().updateView("cas_payinfo");
        }
    }

    /**
     * Returns false at the first row whose amount is zero or less; an empty entry passes.
     */
    private boolean chkAmount(DynamicObjectCollection payInfoEntry) {
        for (DynamicObject payInfo : payInfoEntry) {
            if (BigDecimal.ZERO.compareTo(payInfo.getBigDecimal("entry_payeeamount")) >= 0) {
                return false;
            }
        }
        return true;
    }

    // 收款金额汇总对比
    private boolean chkTotalamount(DynamicObjectCollection payapplyentry, DynamicObjectCollection payInfoEntry) {
        // Sums the apply entries' amounts and the payment-info amounts, leaving out cancelled
        // rows; the comparison uses compareTo, so 100.00 and 100 count as equal, and two empty
        // entries both sum to zero and pass.
        BigDecimal totalPayeeAmount = BigDecimal.ZERO;
        if ((payapplyentry != null) && (payapplyentry.size() > 0)) {
            for (DynamicObject payapply : payapplyentry) {
                totalPayeeAmount = totalPayeeAmount.add(payapply.getBigDecimal("e_payeeamount"));
            }
        }
        BigDecimal sumpayinfoentry = BigDecimal.ZERO;
        if ((payInfoEntry != null) && (payInfoEntry.size() > 0)) {
            for (DynamicObject payInfo : payInfoEntry) {
                if (!PayStatusEnum.CLANCEL.getValue().equals(payInfo.getString("entry_paystatus"))) {
                    sumpayinfoentry = sumpayinfoentry.add(payInfo.getBigDecimal("entry_payeeamount"));
                }
            }
        }
        if (totalPayeeAmount.compareTo(sumpayinfoentry) == 0) {
            return true;
        }
        return false;
    }

    // 字段对比内容,如果额外数据,请手动添加比较内容
    private String comparePayInfoData(DynamicObjectCollection payInfoEntry) {
        // Compares every pair with i before j and stops at the first match, reporting one-based
        // row numbers; a match between the first and third rows reports rows 1 and 3.
        for (int i = 0; i < payInfoEntry.size(); i++) {
            for (int j = i + 1; j < payInfoEntry.size(); j++) {
                if (comparePayInfoData((DynamicObject)payInfoEntry.get(i), (DynamicObject)payInfoEntry.get(j))) {
                    return String.format(
                            ResManager.loadKDString("除收款金额外，第 %1$s 行和第 %2$s 行所有信息均一致，请确认是否继续拆分", "PayApplySplitPlugin_4",
                                    "fi-cas-formplugin", new Object[] {}),
                            i + 1, j + 1);
                }
            }
        }
        return null;
    }

    // 两个不同行对比
    private boolean comparePayInfoData(DynamicObject aData, DynamicObject bData) {
        if (PayStatusEnum.NOTPAYING.getValue().equals(aData.getString("entry_paystatus"))
                && PayStatusEnum.NOTPAYING.getValue().equals(bData.getString("entry_paystatus"))) {
            for (String entryProperty : FIELD_COMPARE) {
                try {
                    // A field whose value is neither text nor a data object is not compared and so
                    // does not break the match.
                    if ((aData.get(entryProperty) != null) && (bData.get(entryProperty) != null)) {
                        Object aDataProperty = aData.get(entryProperty);
                        if (aDataProperty instanceof String) {
                            if (!aData.getString(entryProperty).equals(bData.getString(entryProperty))) {
                                return false;
                            }
                        } else if (aDataProperty instanceof DynamicObject) {
                            if (!aData.getDynamicObject(entryProperty).getPkValue().equals(bData.getDynamicObject(entryProperty).getPkValue())) {
                                return false;
                            }
                        }
                    } else {
                        if (aData.get(entryProperty) != null) {
                            return false;
                        } else if (bData.get(entryProperty) != null) {
                            return false;
                        }
                    }
                } catch (Exception e) {
                    logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
            }
            return true;
        }
        return false;
    }

    // 复制付款分录行，并清空付款相关字段
    private void copyNewPayInfoData(DynamicObjectCollection payInfoEntry, DynamicObject oldData) {
        DynamicObject newEntryData = payInfoEntry.addNew();
        Set<String> entryPropertyS = EntityPropertyHelper.getEntryPropertys("cas_payapplybill", "cas_payinfo");
        for (String entryProperty : entryPropertyS) {
            try {
                newEntryData.set(entryProperty, oldData.get(entryProperty));
            } catch (Exception e) {
                logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
            }
        }
        // A fresh id keeps the copy distinct from its source, so the origin-key checks in delete
        // and add do not treat it as the origin row.
        newEntryData.set("id", DB.genLongId("cas_payinfo"));
        newEntryData.set("entry_payeraccbank", null);
        newEntryData.set("entry_payerbank", null);
        newEntryData.set("entry_balance", null);

        newEntryData.set("entry_paymentchannel", null);
        newEntryData.set("entry_payeeamount", null);
        // The copy always starts unpaid and neither invalid nor returned, so it can be edited and
        // deleted.
        newEntryData.set("entry_paystatus", PayStatusEnum.NOTPAYING.getValue());

        newEntryData.set("entry_statusexplain", null);
        newEntryData.set("entry_lastmodifytime", null);
        newEntryData.set("entry_paydate", null);
        newEntryData.set("entry_paybillno", null);

        newEntryData.set("entry_draftbill", null);
        newEntryData.set("entry_settletnumber", null);
        newEntryData.set("entry_draftamttotal", null);

        newEntryData.set("entry_isdiffcur", null);
        newEntryData.set("entry_paycurrency", null);
        newEntryData.set("entry_exratetable", null);
        newEntryData.set("entry_exchangerate", null);
        newEntryData.set("entry_payamount", null);
        newEntryData.set("entry_quotation", null);
        newEntryData.set("entry_backbill", false);
        newEntryData.set("entry_invalid", false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 更新分录余额
        updateBalance();
        // 初值期初未收(使用票据结算）的分录合计,已收未勾兑(使用到账结算)的分录合计
        PayApplyEntryEdit.initDraftAmtTotal(this.getView());
        PayApplyEntryEdit.initArrivalUnlockAmt(this.getView());
    }

    /**
     * Collects one account and currency pair per unpaid row into a set, asks the balance service
     * for all pairs in one batch, and writes each row's balance from the result; two rows on
     * account 11 and currency 1 produce the single key "11;1" and one request bean.
     */
    private void updateBalance() {
        DynamicObjectCollection payInfoEntries = this.getModel().getEntryEntity("cas_payinfo");
        List<BizBalanceModelBean> bizBeanList = new ArrayList<>(payInfoEntries.size());
        // @see 实时账户余额查询
        DynamicObject org = (DynamicObject)this.getModel().getValue("payorg");
        // Without a pay organization the balance type cannot be read, so no row is touched.
        if (EmptyUtil.isEmpty(org)) {
            return;
        }
        // The pay organization's balancevalue parameter sets the balance type sent with every
        // request bean.
        String balanceType = SystemParameterFcsHelper.getParameterString(org.getLong("id"), "balancevalue");
        Set<String> keySet = new HashSet<>();
        for (int i = 0; i < payInfoEntries.size(); i++) {
            DynamicObject currency = (DynamicObject)this.getModel().getValue("entry_paycurrency", i);
            DynamicObject payerAccBank = ((DynamicObject)payInfoEntries.get(i)).getDynamicObject("entry_payeraccbank");
            String payStatus = (String)this.getModel().getValue("entry_paystatus", i);
            // 只查询未付款分录的账户余额
            if ((currency != null) && (payerAccBank != null) && PayStatusEnum.NOTPAYING.getValue().equals(payStatus)) {
                String payerAccBankId = String.valueOf(payerAccBank.getLong("id"));
                String currencyId = String.valueOf(currency.getLong("id"));
                keySet.add(payerAccBankId.concat(";").concat(currencyId));
            }
        }
        for (String key : keySet) {
            BizBalanceModelBean bizBean = new BizBalanceModelBean();
            String[] keys = key.split(";");
            bizBean.setAccountId(Long.parseLong(keys[0]));
            bizBean.setCurrencyId(Long.parseLong(keys[1]));
            bizBean.setBalanceType(balanceType);
            bizBeanList.add(bizBean);
        }
        Map<String, BizBalanceModelBean> bizBalanceModelBeanMap = null;
        if (!bizBeanList.isEmpty()) {
            ModelRequestBean modelRequestBean = new ModelRequestBean();
            modelRequestBean.setBizBeans(bizBeanList);
            // The request travels as JSON, and whatever comes back is turned to JSON and parsed
            // into a ModelRequestBean so its beans can be read with types.
            Object result =
                    DispatchServiceHelper.invokeBizService("tmc", "fbp", "balanceModelService", "getRunningBalanceBatch",
                            new Object[] {SerializationUtils.toJsonString(modelRequestBean)});
            modelRequestBean =
                    SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result), ModelRequestBean.class);
            if ((modelRequestBean != null) && (modelRequestBean.getBizBeans() != null)) {
                // Results missing an account or currency are dropped; the rest are keyed
                // "account;currency" like the request keys, and a repeated key keeps the later
                // bean.
                bizBalanceModelBeanMap = modelRequestBean.getBizBeans().stream()
                        .filter(d -> (d != null) && EmptyUtil.isNoEmpty(d.getAccountId()) && EmptyUtil.isNoEmpty(d.getCurrencyId()))
                        .collect(Collectors.toMap(e -> e.getAccountId() + ";" + e.getCurrencyId(), e -> e, (v1, v2) -> v2));
            }
        }
        for (int i = 0; i < payInfoEntries.size(); i++) {
            updateBalance(i, bizBalanceModelBeanMap);
        }
    }

    /**
     * Same batch lookup as the method above, limited to the given row indexes; propertyChanged
     * passes the single changed row.
     */
    private void updateBalance(int[] selectRows) {
        DynamicObjectCollection payInfoEntries = this.getModel().getEntryEntity("cas_payinfo");
        List<BizBalanceModelBean> bizBeanList = new ArrayList<>(payInfoEntries.size());
        // @see 实时账户余额查询
        DynamicObject org = (DynamicObject)this.getModel().getValue("payorg");
        if (EmptyUtil.isEmpty(org)) {
            return;
        }
        String balanceType = SystemParameterFcsHelper.getParameterString(org.getLong("id"), "balancevalue");
        Set<String> keySet = new HashSet<>();
        for (int i : selectRows) {
            DynamicObject currency = (DynamicObject)this.getModel().getValue("entry_paycurrency", i);
            DynamicObject payerAccBank = ((DynamicObject)payInfoEntries.get(i)).getDynamicObject("entry_payeraccbank");
            String payStatus = (String)this.getModel().getValue("entry_paystatus", i);
            // 只查询未付款分录的账户余额
            if ((currency != null) && (payerAccBank != null) && PayStatusEnum.NOTPAYING.getValue().equals(payStatus)) {
                String payerAccBankId = String.valueOf(payerAccBank.getLong("id"));
                String currencyId = String.valueOf(currency.getLong("id"));
                keySet.add(payerAccBankId.concat(";").concat(currencyId));
            }
        }
        for (String key : keySet) {
            BizBalanceModelBean bizBean = new BizBalanceModelBean();
            String[] keys = key.split(";");
            bizBean.setAccountId(Long.parseLong(keys[0]));
            bizBean.setCurrencyId(Long.parseLong(keys[1]));
            bizBean.setBalanceType(balanceType);
            bizBeanList.add(bizBean);
        }
        Map<String, BizBalanceModelBean> bizBalanceModelBeanMap = null;
        if (!bizBeanList.isEmpty()) {
            ModelRequestBean modelRequestBean = new ModelRequestBean();
            modelRequestBean.setBizBeans(bizBeanList);
            Object result =
                    DispatchServiceHelper.invokeBizService("tmc", "fbp", "balanceModelService", "getRunningBalanceBatch",
                            new Object[] {SerializationUtils.toJsonString(modelRequestBean)});
            modelRequestBean =
                    SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result), ModelRequestBean.class);
            if ((modelRequestBean != null) && (modelRequestBean.getBizBeans() != null)) {
                bizBalanceModelBeanMap = modelRequestBean.getBizBeans().stream()
                        .filter(d -> (d != null) && EmptyUtil.isNoEmpty(d.getAccountId()) && EmptyUtil.isNoEmpty(d.getCurrencyId()))
                        .collect(Collectors.toMap(e -> e.getAccountId() + ";" + e.getCurrencyId(), e -> e, (v1, v2) -> v2));
            }
        }
        for (int i : selectRows) {
            updateBalance(i, bizBalanceModelBeanMap);
        }
    }

    /**
     * Only unpaid rows are written; their balance is the matching result, or null when account,
     * currency, result map or match is missing, while rows in any other status keep the balance
     * they were imported with.
     */
    private void updateBalance(int i, Map<String, BizBalanceModelBean> bizBalanceModelBeanMap) {
        DynamicObject currency = (DynamicObject)this.getModel().getValue("entry_paycurrency", i);
        DynamicObject payerAccBank = (DynamicObject)this.getModel().getValue("entry_payeraccbank", i);
        String payStatus = (String)this.getModel().getValue("entry_paystatus", i);
        BigDecimal balance = null;
        if (PayStatusEnum.NOTPAYING.getValue().equals(payStatus)) {
            if ((payerAccBank != null) && (currency != null) && (bizBalanceModelBeanMap != null)) {
                BizBalanceModelBean bizBalanceModelBean =
                        bizBalanceModelBeanMap.get(payerAccBank.getLong("id") + ";" + currency.getLong("id"));
                if (bizBalanceModelBean != null) {
                    balance = bizBalanceModelBean.getAmount();
                }
            }
            this.getModel().setValue("entry_balance", balance, i);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Expects custom parameters bill (the serialized parent bill), pkValue (the origin row
        // key) and entry_applyid; without parameters nothing is loaded.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        if ((params != null) && (params.size() > 0)) {
            String billstr = (String)params.get(BILL);
            Object pkValue = params.get(PKVALUE);
            String entryapplyid = (String)params.get("entry_applyid");
            DynamicObject bill = SerializeHelper.deserializeDynamicObj("cas_payapplybill", billstr);
            DynamicObject payeecurrency = (DynamicObject)bill.get("payeecurrency");
            DynamicObjectCollection casPayApplyEntrys = (DynamicObjectCollection)bill.get("cas_payapplyentry");
            DynamicObjectCollection casPayinfos = (DynamicObjectCollection)bill.get("cas_payinfo");
            DynamicObject payorg = (DynamicObject)bill.get("payorg");

            // Apply entries are picked by e_splitid and payment-info rows by entry_applyid, each
            // matched as text against the passed entry_applyid.
            DynamicObjectCollection payApplyEntriesToSplit = new DynamicObjectCollection();
            casPayApplyEntrys.forEach(payApplyEntry -> {
                if (entryapplyid.equals(payApplyEntry.getString("e_splitid"))) {
                    payApplyEntriesToSplit.add(payApplyEntry);
                }
            });

            DynamicObjectCollection casPayinfosDoSplit = new DynamicObjectCollection();
            casPayinfos.forEach(payInfo -> {
                if (entryapplyid.equals(payInfo.getString("entry_applyid"))) {
                    casPayinfosDoSplit.add(payInfo);
                }
            });
            // The bill id, origin key, currency and organization are written to the header before
            // the rows are imported.
            this.getModel().setValue(BILLID, bill.getPkValue().toString());
            this.getModel().setValue(CAS_PAYINFO_SEL, pkValue);
            this.getModel().setValue("payeecurrency", payeecurrency.get("id"));
            if (payApplyEntriesToSplit.size() > 0) {
                this.importEntry("cas_payapplyentry", payApplyEntriesToSplit);
            }
            this.initDisplay("cas_payapplyentry", payApplyEntriesToSplit);
            this.getModel().setValue("payorg", payorg.get("id"));
            if (casPayinfosDoSplit.size() > 0) {
                // Rows sort by status in the order payment success, paying, scheduled refund,
                // cancelled, unpaid; a status outside this list gets index -1 and sorts first. For
                // example unpaid, success, cancelled becomes success, cancelled, unpaid.
                casPayinfosDoSplit.sort(new Comparator<DynamicObject>() {
                    List<String> paystatusorder =
                            Arrays.asList(new String[] {PayStatusEnum.PAYMENTSUCCESS.getValue(), PayStatusEnum.PAYING.getValue(),
                                    PayStatusEnum.PAYSCHEFUND.getValue(), PayStatusEnum.CLANCEL.getValue(), PayStatusEnum.NOTPAYING.getValue()});

                    @Override
                    public int compare(DynamicObject o1, DynamicObject o2) {

                        String o1PayStatus = o1.getString("entry_paystatus");
                        String o2PayStatus = o2.getString("entry_paystatus");
                        if (PayStatusEnum.NOTPAYING.getValue().equals(o1PayStatus) && o1PayStatus.equals(o2PayStatus)) {
                            // Between two unpaid rows an invalid one comes before a valid one, and
                            // two invalid rows compare equal.
                            if (o1.getBoolean("entry_invalid") || o2.getBoolean("entry_invalid")) {
                                return Boolean.compare(o1.getBoolean("entry_invalid"), o2.getBoolean("entry_invalid")) * -1;
                            }
                            // Among unpaid, non-invalid rows the one whose primary key equals the
                            // pkValue passed in by the caller sorts first. The keys are compared as
                            // text, as delete and copy compare them, whether a long or a text came.
                            return Boolean.compare(pkValue.toString().equals(String.valueOf(o1.getPkValue())),
                                    pkValue.toString().equals(String.valueOf(o2.getPkValue()))) * -1;
                        }
                        return Integer.compare(paystatusorder.indexOf(o1PayStatus), paystatusorder.indexOf(o2PayStatus));
                    }

                });
                this.importEntry("cas_payinfo", casPayinfosDoSplit);
            }
        }
    }

    /**
     * Hides the change columns of the apply entry when its first row is in the no-change state;
     * for the payment-info entry it hides the payee, remark and payment-date columns.
     */
    private void initDisplay(String entryName, DynamicObjectCollection entryInfos) {
        if ("cas_payapplyentry".equals(entryName)) {
            if ((entryInfos != null) && (entryInfos.size() > 0)) {
                String e_chgstatus = ((DynamicObject)entryInfos.get(0)).getString("e_chgstatus");
                if (PayApplyRecChgStatusEnum.NOCHG.getValue().equals(e_chgstatus)) {
                    this.getView().setVisible(false, new String[] {"e_chgstatus", "e_chgpayeeaccbanknum", "e_chgpayeebank"});
                }
            }
        } else if ("cas_payinfo".equals(entryName)) {
            this.getView().setVisible(false, new String[] {"entry_lastmodifytime", "entry_expectdate", "entry_payeetype", "entry_payeename",
                    "entry_payeeaccbanknum", "entry_accountname", "entry_payeebank", "entry_recbanknumber", "entry_usage", "entry_remark",
                    "entry_priority", "entry_paydate", "entry_paybillno", "entry_backbill"});
        }
    }

    /**
     * Loads the given rows in one batch inside beginInit and endInit, so the imported values do
     * not fire propertyChanged.
     */
    private void importEntry(String entryName, DynamicObjectCollection entryInfos) {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        String doid = ".id";
        model.beginInit();
        if ("cas_payapplyentry".equals(entryName)) {
            // Each value array below must list its values in the same order as the fields added
            // here; base data fields are given as the id string read through ".id".
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField("id", new Object[0]);
            vs.addField("e_settlementtype", new Object[0]);
            vs.addField("e_payeeamount", new Object[0]);
            vs.addField("e_payeetype", new Object[0]);
            vs.addField("e_payeename", new Object[0]);
            vs.addField("e_payeeaccbanknum", new Object[0]);
            vs.addField("e_payeebank", new Object[0]);
            vs.addField("e_priority", new Object[0]);
            vs.addField("e_accountname", new Object[0]);
            vs.addField("e_paidamount", new Object[0]);
            vs.addField("e_remark", new Object[0]);
            vs.addField("e_chgstatus", new Object[0]);
            vs.addField("e_chgpayeeaccbanknum", new Object[0]);
            vs.addField("e_chgpayeebank", new Object[0]);
            for (DynamicObject entryInfo : entryInfos) {
                vs.addRow(new Object[] {entryInfo.getPkValue(), entryInfo.getString("e_settlementtype.id"),
                        entryInfo.getBigDecimal("e_payeeamount"), entryInfo.getString("e_payeetype"), entryInfo.getString("e_payeename"),
                        entryInfo.getString("e_payeeaccbanknum"), entryInfo.getString("e_payeebank.id"), entryInfo.getString("e_priority"),
                        entryInfo.getString("e_accountname"), entryInfo.getBigDecimal("e_paidamount"), entryInfo.getString("e_remark"),
                        entryInfo.getString("e_chgstatus"), entryInfo.getString("e_chgpayeeaccbanknum"),
                        entryInfo.getString("e_chgpayeebank.id")});
            }
            model.batchCreateNewEntryRow(entryName, vs);
        } else if ("cas_payinfo".equals(entryName)) {
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField("id", new Object[0]);
            vs.addField("entry_settlementtype", new Object[0]);
            vs.addField("entry_payeraccbank", new Object[0]);
            vs.addField("entry_payerbank", new Object[0]);
            vs.addField("entry_balance", new Object[0]);

            vs.addField("entry_paymentchannel", new Object[0]);
            vs.addField("entry_payeeamount", new Object[0]);
            vs.addField("entry_paystatus", new Object[0]);

            vs.addField("entry_statusexplain", new Object[0]);
            vs.addField("entry_settletnumber", new Object[0]);
            vs.addField("entry_draftamttotal", new Object[0]);
            vs.addField("entry_arrivalunlockamt", new Object[0]);
            vs.addField("entry_lastmodifytime", new Object[0]);
            vs.addField("entry_expectdate", new Object[0]);
            vs.addField("entry_payeetype", new Object[0]);
            vs.addField("entry_payeeid", new Object[0]);
            vs.addField("entry_payeename", new Object[0]);
            vs.addField("entry_payeeaccbanknum", new Object[0]);
            vs.addField("entry_accountname", new Object[0]);
            vs.addField("entry_payeebank", new Object[0]);
            vs.addField("entry_recbanknumber", new Object[0]);
            vs.addField("entry_usage", new Object[0]);
            vs.addField("entry_remark", new Object[0]);
            vs.addField("entry_priority", new Object[0]);
            vs.addField("entry_paydate", new Object[0]);
            vs.addField("entry_paybillno", new Object[0]);
            vs.addField("entry_recswiftcode", new Object[0]);
            vs.addField("entry_recroutingnum", new Object[0]);
            vs.addField("entry_recothercode", new Object[0]);

            // 票据标识
            vs.addField("entry_draftbill", new Object[0]);
            vs.addField("entry_arrivalno", new Object[0]);
            vs.addField("entry_backbill", new Object[0]);
            vs.addField("entry_isdiffcur", new Object[0]);
            vs.addField("entry_paycurrency", new Object[0]);
            vs.addField("entry_exratetable", new Object[0]);
            vs.addField("entry_exratedate", new Object[0]);
            vs.addField("entry_exchangerate", new Object[0]);
            vs.addField("entry_payamount", new Object[0]);
            vs.addField("entry_quotation", new Object[0]);
            vs.addField("entry_invalid", new Object[0]);
            for (DynamicObject entryInfo : entryInfos) {
                // The values follow the field list above one for one, including
                // entry_arrivalunlockamt and the three receiver codes; the draft bills are passed
                // as their collection.
                vs.addRow(new Object[] {entryInfo.getPkValue(), entryInfo.getString("entry_settlementtype.id"),
                        entryInfo.getString("entry_payeraccbank.id"), entryInfo.getString("entry_payerbank.id"),
                        entryInfo.getBigDecimal("entry_balance"),

                        entryInfo.getString("entry_paymentchannel"), entryInfo.getBigDecimal("entry_payeeamount"),
                        entryInfo.getString("entry_paystatus"),

                        entryInfo.getString("entry_statusexplain"), entryInfo.getString("entry_settletnumber"),
                        entryInfo.getBigDecimal("entry_draftamttotal"), entryInfo.getBigDecimal("entry_arrivalunlockamt"),
                        entryInfo.getDate("entry_lastmodifytime"), entryInfo.getDate("entry_expectdate"),
                        entryInfo.getString("entry_payeetype"), entryInfo.getString("entry_payeeid"), entryInfo.getString("entry_payeename"),
                        entryInfo.getString("entry_payeeaccbanknum"), entryInfo.getString("entry_accountname"),
                        entryInfo.getString("entry_payeebank.id"), entryInfo.getString("entry_recbanknumber"),
                        entryInfo.getString("entry_usage"), entryInfo.getString("entry_remark"), entryInfo.getString("entry_priority"),
                        entryInfo.getDate("entry_paydate"), entryInfo.getString("entry_paybillno"),

                        entryInfo.getString("entry_recswiftcode"), entryInfo.getString("entry_recroutingnum"),
                        entryInfo.getString("entry_recothercode"),

                        entryInfo.getDynamicObjectCollection("entry_draftbill"), entryInfo.getString("entry_arrivalno"),
                        entryInfo.get("entry_backbill"), entryInfo.get("entry_isdiffcur"), entryInfo.getString("entry_paycurrency.id"),
                        entryInfo.getString("entry_exratetable.id"), entryInfo.get("entry_exratedate"),
                        entryInfo.get("entry_exchangerate"), entryInfo.get("entry_payamount"), entryInfo.getString("entry_quotation"),
                        entryInfo.getBoolean("entry_invalid")});
            }
            model.batchCreateNewEntryRow(entryName, vs);
        }
        // Ends init mode for both entry names, so later edits fire propertyChanged again.
        model.endInit();
    }
}
