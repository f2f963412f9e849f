/*
 * Drives the payment-side workbench list of bank transaction details (bei_transdetail_cas). From
 * it, details are recorded into pay bills by rule or by hand, auto-matched to business bills,
 * confirmed as recorded, or have a match or a recording undone. Toolbar clicks arrive in
 * itemClick, which checks the cas_intelpay operation permission and then dispatches. Most
 * operations first read recordbotn, the tab state that tabChange writes and that propertyChanged
 * answers with a list refresh. Each click draws a fresh global id, thisOpnumber;
 * AutoMatchHelper.autoMatch receives it, and later cas_autocalresult queries find that run's
 * matches by it. Modal forms opened here report back through closedCallBack, keyed by the callback
 * id each caller set.
 */
package kd.fi.cas.formplugin.workbench;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.helper.AutoMatchHelper;
import kd.fi.cas.business.opservice.helper.DealCasSameTransAndRuleNameHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.MatchBizTypeEnum;
import kd.fi.cas.enums.MatchStatusEnum;
import kd.fi.cas.enums.ReceredtypeEnum;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.enums.TabRecordStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.helper.SystemParameterHelper;

/**
 * 被动付款入账
 */
public class PassivePayWorkbenchPlugin extends WorkbenchList {

    /**
     * Only cancelEnter uses this logger, to record a failure of the same-name rule helper; that
     * failure is logged and not rethrown.
     */
    private static Log logger = LogFactory.getLog(PassivePayWorkbenchPlugin.class);

    /**
     * This is the same form id that checkOpPerm looks up operation permissions on.
     */
    @Override
    public String entryFormId() {
        return "cas_intelpay";
    }

    @Override
    public void initialize() {
        // The base list set-up runs first, so the filter container control exists before it is
        // rebound below.
        super.initialize();
        // The filter container is bound to the transaction detail entity, so its filter fields
        // come from bei_transdetail_cas rather than from the entry form.
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.setEntityId("bei_transdetail_cas");
        filterContainer.setTitle(new LocaleString(
                ResManager.loadKDString("被动付款入账", "PassivePayWorkbenchPlugin_0", "fi-cas-formplugin")));
    }

    @Override
    public void registerListener(EventObject e) {
        // The tab listener is attached here, at listener registration time, so the first tab
        // switch already updates recordbotn.
        super.registerListener(e);
        this.tabChange();
    }

    /**
     * Replaces the list's default hyperlink action. A click on the recorded bill number opens the
     * pay bill carrying that number; a click on any other link field only runs the base handler.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // The default action is cancelled before the field check, so links on other fields end
        // with nothing opened.
        args.setCancel(true);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();

        if (!"recedbillnumber".equals(fieldName)) {
            return;
        }
        BillList list = this.getControl("billlistap");
        Object focusRowPkId = list.getFocusRowPkId();
        // Only id and recedbillnumber are loaded, because the pay bill is found by its bill
        // number, not by a stored id.
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(focusRowPkId,
                "bei_transdetail_cas", "id,recedbillnumber");
        String payBillNo = detail.getString("recedbillnumber");
        // A detail with no recorded bill number has nothing to open.
        if (StringUtils.isEmpty(payBillNo)) {
            return;
        }
        // The recorded number is matched against the pay bill's billno; if several bills shared a
        // number, loadSingle would decide which one is used.
        QFilter filter = new QFilter("billno", "=", payBillNo);
        DynamicObject paybillDo = BusinessDataServiceHelper.loadSingle("cas_paybill",
                "id,billstatus", new QFilter[]{filter});
        // The recorded pay bill may no longer exist, for example after cancelEnter deleted it;
        // then nothing is opened.
        if (CasHelper.isEmpty(paybillDo)) {
            return;
        }

        BillShowParameter showParameter = new BillShowParameter();
        String billstatus = paybillDo.getString("billstatus");
        // Only a pay bill still in SAVE status keeps the default open status. Any other status,
        // such as a submitted or paid bill, is forced to view-only.
        if (!BillStatusEnum.SAVE.getValue().equals(billstatus)) {
            showParameter.setStatus(OperationStatus.VIEW);
        }
        showParameter.setFormId("cas_paybill");
        showParameter.setPkId(paybillDo.getPkValue());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /**
     * Maps the two record-status tabs onto the recordbotn field: "norecord" writes NORECORD and
     * "alrecord" writes ALRECORD. Any other tab key leaves the field unchanged. Writing the field
     * triggers propertyChanged, which refreshes the list. The operations read the same value to
     * refuse rows from the wrong tab.
     */
    private void tabChange() {
        Tab tab = this.getControl("recordstatustab");
        tab.addTabSelectListener(new TabSelectListener() {
            @Override
            public void tabSelected(TabSelectEvent tabSelectEvent) {
                String tabKey = tabSelectEvent.getTabKey();

                if ("norecord".equals(tabKey)) {
                    // The outer instance is named explicitly because this code runs inside the
                    // anonymous listener.
                    PassivePayWorkbenchPlugin.this.getModel().setValue("recordbotn", TabRecordStatusEnum.NORECORD.getValue());
                }
                if ("alrecord".equals(tabKey)) {
                    PassivePayWorkbenchPlugin.this.getModel().setValue("recordbotn", TabRecordStatusEnum.ALRECORD.getValue());
                }
            }
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only recordbotn changes are acted on; every other property change falls through after
        // the base handler.
        String key = e.getProperty().getName();
        switch (key) {
            case "recordbotn":
                // A tab switch changes which records the list should show, so the list is reloaded
                // and the selection cleared.
                this.refreshList();
                break;
            default:
                break;
        }
    }

    /**
     * Left empty, so the base class's card view is not shown for this workbench.
     */
    @Override
    protected void viewCard() {
    }

    /**
     * 权限校验
     */
    private void checkOpPerm(String operKey, String operKeyName) {
        // Reads the operation's metadata from the cas_intelpay form and takes its "permission"
        // entry as the permission item to check.
        Map<String, Object> operateMetaMap = EntityMetadataCache.getDataEntityOperate("cas_intelpay", operKey);
        Object permission = operateMetaMap.get("permission");
        // The org checked is the session's current org from RequestContext, not the orgs of the
        // selected details.
        long orgid = RequestContext.get().getOrgId();
        boolean hasPerm = PermissionHelper.checkCurrentUserPermission(orgid, "cas_intelpay", permission + "");
        // Throws rather than returning, so the calling case in itemClick stops before its
        // operation runs and the user sees the localized operation name.
        if (!hasPerm) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("当前用户没有%s的权限！", "PassivePayWorkbenchPlugin_3", "fi-cas-formplugin")
                    , operKeyName));
        }
    }

    /**
     * Every button except refresh passes checkOpPerm first, which throws when permission is
     * missing. After that, the selected rows and a fresh operation id go to the matching private
     * method, or a settings list opens.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operateKey = evt.getItemKey();
        BillList list = this.getControl("billlistap");
        // Selection is read once here; the empty-selection checks happen inside each operation,
        // after the permission check.
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // A new global id is drawn on every click, including refresh. Only rule entry, auto match
        // and confirm use it, as the key that ties one autoMatch run to its cas_autocalresult
        // records.
        String thisOpnumber = "" + DB.genGlobalLongId();
        switch (operateKey) {
            case "refresh":
                this.refreshList();
                break;
            case "dorule":
                this.checkOpPerm(operateKey, ResManager.loadKDString("按规则入账", "PassivePayWorkbenchPlugin_22", "fi-cas-formplugin"));
                this.ruleEntry(selectedRows, thisOpnumber);
                break;
            // Manual entry only opens the cas_paybizinfo form here; pay bills are generated later,
            // in closedCallBack, once that form returns the entered fields.
            case "dohand":
                this.checkOpPerm(operateKey, ResManager.loadKDString("手工入账", "PassivePayWorkbenchPlugin_23", "fi-cas-formplugin"));
                if (selectedRows.isEmpty()) {
                    return;
                }
                Object recordbotn = this.getModel().getDataEntity().get("recordbotn");
                // Manual entry is refused on the already-recorded tab, the same rule ruleEntry,
                // matchEntry and confirmEnter apply.
                if (TabRecordStatusEnum.ALRECORD.getValue().equals(recordbotn)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("只有“待入账”状态的交易明细才能进行入账操作。", "PassivePayWorkbenchPlugin_2", "fi-cas-formplugin"));
                    return;
                }

                // The callback id equals the form id, so closedCallBack's "cas_paybizinfo" case
                // receives the return data.
                this.showForm("cas_paybizinfo", "cas_paybizinfo");
                break;
            case "automatch":
                this.checkOpPerm(operateKey, ResManager.loadKDString("自动匹配", "PassivePayWorkbenchPlugin_24", "fi-cas-formplugin"));
                this.matchEntry(selectedRows, thisOpnumber);
                break;
            case "cancelmatch":
                this.checkOpPerm(operateKey, ResManager.loadKDString("取消匹配", "PassivePayWorkbenchPlugin_25", "fi-cas-formplugin"));
                this.cancelMatch(selectedRows);
                break;
            // Both settings buttons open the rule lists in a new main tab; no selection is needed,
            // and the permission check still applies.
            case "matchrulesetting":
                this.checkOpPerm(operateKey, ResManager.loadKDString("匹配规则设置", "PassivePayWorkbenchPlugin_26", "fi-cas-formplugin"));
                ListShowParameter showPara = new ListShowParameter();
                showPara.setBillFormId("cas_smartmatch");
                showPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showPara);
                break;
            case "rulesetting":
                this.checkOpPerm(operateKey, ResManager.loadKDString("入账规则设置", "PassivePayWorkbenchPlugin_27", "fi-cas-formplugin"));
                ListShowParameter showParaRule = new ListShowParameter();
                showParaRule.setBillFormId("cas_recpayrule");
                showParaRule.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParaRule);
                break;
            case "recered":
                this.checkOpPerm(operateKey, ResManager.loadKDString("确认已入账", "PassivePayWorkbenchPlugin_28", "fi-cas-formplugin"));
                this.confirmEnter(selectedRows, thisOpnumber);
                break;
            case "cancelrecered":
                this.checkOpPerm(operateKey, ResManager.loadKDString("取消入账", "PassivePayWorkbenchPlugin_29", "fi-cas-formplugin"));
                this.cancelEnter(selectedRows);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Every operation started from this form gets the option variable batchop_batchsize set to
        // "0". The value is passed as a string because operation option variables are strings.
        operate.getOption().setVariableValue("batchop_batchsize", String.valueOf(0));
    }

    private void refreshList() {
        // Refresh and clear are done together, so rows that moved to the other record-status tab
        // cannot stay selected for the next operation.
        BillList billList = this.getControl("billlistap");
        billList.refresh();
        billList.clearSelection();
    }

    /**
     * 取消入账操作
     */
    private void cancelEnter(ListSelectedRowCollection selectedRows) {
        // Undoes recording for the selected details. Smart-matched details are refused outright,
        // and manually linked details are unlinked through cancelHandlinK. For the rest, the pay
        // bills generated from them are deleted, but only if every such bill is still in SAVE
        // status, and the details are reset to pending.
        if (selectedRows.isEmpty()) {
            return;
        }
        Object recordbotn = this.getModel().getDataEntity().get("recordbotn");
        // Cancelling is allowed only on the already-recorded tab, which is the opposite of the
        // rule for the entry operations.
        if (TabRecordStatusEnum.NORECORD.getValue().equals(recordbotn)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只有“已入账”状态的交易明细才能进行取消入账。",
                            "PassivePayWorkbenchPlugin_18", "fi-cas-formplugin"));
            return;
        }

        List<Object> recbills = new ArrayList<>(selectedRows.size());// 删除的入账单据
        List<DynamicObject> transDetails = new ArrayList<>(selectedRows.size());// 保存的交易明细

        List<Object> businessBillIds = new ArrayList<>(selectedRows.size());

        Object[] selectedPks = selectedRows.getPrimaryKeyValues();

        DynamicObjectType type = EntityMetadataCache
                .getDataEntityType("bei_transdetail_cas");
        // Full detail objects are loaded with the entity type, because they are modified and saved
        // back below.
        DynamicObject[] details = BusinessDataServiceHelper.load(selectedPks, type);

        // Pay bills generated from these details carry the detail id in sourcebillid, so one query
        // finds all of them.
        QFilter sourcebillidFilter = new QFilter("sourcebillid",
                "in", selectedPks);
        DynamicObject[] businessBills = BusinessDataServiceHelper.load(
                "cas_paybill",
                "id,billstatus,org,bankcheckflag,bankcheckflag_tag,sourcebillid,ishandlink",
                new QFilter[]{sourcebillidFilter});
        Boolean ishandlink = false;
        // The smart-match check runs over all details before any change. One auto-matched detail
        // aborts the whole cancel, because those must be undone with cancelMatch instead.
        for (DynamicObject detail : details) {
            String smartmatchFlag = detail.getString("smartmatch");
            if (MatchStatusEnum.SMARTMATCH.getValue().equals(smartmatchFlag)) {
                String billno = detail.getString("billno");
                String format = String.format(ResManager.loadKDString(
                                "操作失败！交易明细（编号：%s）不是经入账操作的记录。只有通过“按规则入账”或“手工入账”或“确认已入账”操作成功的交易明细，才能取消入账。",
                                "PassivePayWorkbenchPlugin_4", "fi-cas-formplugin"),
                        billno);
                this.getView().showTipNotification(format);
                return;
            }

        }

        // Manual-link details are undone and saved one by one inside cancelHandlinK. If a later
        // detail then hits the non-SAVE check and returns, those earlier manual links stay undone.
        for (DynamicObject detail : details) {
            if (detail.getBoolean("ishandlink")) {
                this.cancelHandlinK(detail);
                ishandlink = true;
            } else {
                for (DynamicObject businessBill : businessBills) {
                    // The detail's primary key is turned into a string so that it compares equal
                    // to the pay bill's sourcebillid text.
                    if (!CasHelper.isEmpty(businessBill) && String.valueOf(detail.getPkValue()).equals(businessBill.getString("sourcebillid"))) {
                        // Every matching bill id is kept, so that its BOTP link can be removed
                        // below; only bills still in SAVE status go into recbills for deletion.
                        businessBillIds.add(businessBill.getPkValue());
                        String billstatus = businessBill.getString("billstatus");
                        // A single generated bill beyond SAVE status stops the whole operation
                        // before anything is deleted or saved, so already-submitted bills are
                        // never removed here.
                        if (!BillStatusEnum.SAVE.getValue().equalsIgnoreCase(billstatus)) {//不是暂存
                            String billno = detail.getString("billno");
                            String format = String.format(ResManager.loadKDString(
                                            "操作失败！交易明细（编号：%s）生成的付款单不是暂存状态，不能取消入账，请先对付款单进行处理。",
                                            "PassivePayWorkbenchPlugin_5", "fi-cas-formplugin"),
                                    billno);
                            this.getView().showTipNotification(format);
                            return;
                        } else {
                            recbills.add(businessBill.getPkValue());
                        }
                    }
                }
                // The link to the generated bill is cleared and the detail goes back to Pending
                // and not recorded, so it reappears on the pending tab after the refresh.
                detail.set("recedbilltype", null);
                detail.set("recedbillnumber", null);
                detail.set("receredtype", ReceredtypeEnum.Pending.getValue());
                detail.set("isreced", false);

                transDetails.add(detail);
            }
        }
        try {
            // The same-name helper receives only the details being reset, not the manual-link
            // ones. Its failure is logged and the cancel still proceeds.
            DealCasSameTransAndRuleNameHelper.dealCancleRuleSameNameTrans(transDetails, "cas_paybill");
        } catch (Exception e) {
            logger.error(e);
        }
        // When every selected detail was a manual link, the method returns here. Otherwise the
        // pay bills collected for the other details are deleted and their details saved below.
        if (ishandlink && transDetails.isEmpty()) {
            this.refreshList();
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("取消入账成功!", "PassivePayWorkbenchPlugin_6", "fi-cas-formplugin"));
            return;
        }

        // The BOTP link of each bill is deleted before the bills themselves. A detail whose bill
        // was already gone still has its fields reset.
        if (!CasHelper.isEmpty(recbills) && recbills.size() > 0) {
            for (Object object : businessBillIds) {
                CasBotpHelper.deleteRation(object, new String[]{"cas_paybill"});
            }
            IDataEntityType iDataEntityType = EntityMetadataCache.getDataEntityType("cas_paybill");
            BusinessDataServiceHelper.delete(iDataEntityType, recbills.toArray());
        }

        // The detail save runs in its own new transaction, separate from the delete above.
        // 保存入账信息
        saveInNewTransaction(() -> SaveServiceHelper.save(transDetails.toArray(new DynamicObject[transDetails.size()])));

        // The refresh runs after the save, so the reset details leave the already-recorded tab at
        // once.
        this.refreshList();
        this.getView().showSuccessNotification(
                ResManager.loadKDString("取消入账成功!", "PassivePayWorkbenchPlugin_6", "fi-cas-formplugin"));
    }

    /**
     * Undoes a manual link between one detail and its downstream pay, exchange or agent pay bills.
     * The detail's bank check token is removed from each bill's flag list, and the bill's actual
     * trade date is recomputed from its remaining source details. The related bank journals get
     * the same flag and date changes. Afterwards the links are deleted and the detail, the
     * journals and the bills are saved, in that order.
     */
    private void cancelHandlinK(DynamicObject detail) {
        // BOTP tracking from the bei_intelpay entity gives, for this detail, a map from downstream
        // entity key to target bill ids.
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("bei_intelpay", new Long[]{(Long) detail.getPkValue()});
        ArrayList<String> entityKeys = new ArrayList<>();
        // 下游业务单据id，用于查询关联的银行日记账
        Set<Long> collect = targetBills.entrySet().stream().map(Map.Entry::getValue).flatMap(Set::stream).collect(Collectors.toSet());
        DynamicObject[] bankjournals = BusinessDataServiceHelper.load("cas_bankjournal",
                "id,bankcheckflag,bankcheckflag_tag,batchno,accountbank,currency,creditamount,sourcebillid,tracedate",
                new QFilter[] {
                        new QFilter("sourcebillid", "in", collect)
                });

        // 要保存的业务单据数据
        HashMap<String, DynamicObject[]> toSaveBussData = new HashMap<>();
        // This is the token removed from each bill's comma-separated flag list; see
        // dealBankcheckflag for how it is cut out.
        String bankcheckflag = detail.getString("bankcheckflag");
        // The account and currency are used only for exchange bills, to pick this detail's journal
        // among the journals on different accounts.
        Long accountBankId = (Long) detail.getDynamicObject("accountbank").getPkValue();
        Long currencyId = (Long) detail.getDynamicObject("currency").getPkValue();
        Boolean isEndBill = false;
        for (Map.Entry<String, HashSet<Long>> stringHashSetEntry : targetBills.entrySet()) {
            String key = stringHashSetEntry.getKey();
            // Only pay, exchange and agent pay bill targets are processed. Other target types are
            // neither changed nor added to entityKeys, so their links are kept. The byte
            // comparison acts as an equality test on the entity key.
            if (MessageDigest.isEqual(key.getBytes(), SourceBillTypeEnum.PAYBILL.getValue().getBytes())
                    || MessageDigest.isEqual(key.getBytes(), SourceBillTypeEnum.EXCHANGEBILL.getValue().getBytes())
                    || MessageDigest.isEqual(key.getBytes(), SourceBillTypeEnum.AGENTPAYBILL.getValue().getBytes())) {
                entityKeys.add(key);
                DynamicObjectType type = EntityMetadataCache.getDataEntityType(key);
                DynamicObject[] bussBills = BusinessDataServiceHelper.load(stringHashSetEntry.getValue().toArray(), type);
                // These stay zero unless the detail's token is found on the selling or fee flag. A
                // zero amount is never matched against a journal below.
                BigDecimal sellMount = BigDecimal.ZERO;
                BigDecimal feeMount = BigDecimal.ZERO;
                for (int i = 0; i < bussBills.length; i++) {
                    DynamicObject bussBill = bussBills[i];
                    // An exchange bill keeps two separate flag lists, one for the selling side and
                    // one for the fee. The token is removed from whichever lists contain it.
                    if (MessageDigest.isEqual(key.getBytes(), SourceBillTypeEnum.EXCHANGEBILL.getValue().getBytes())) {
                        String sellingbankcheckflag = bussBill.getString("sellingbankcheckflag");
                        String feebankcheckflag = bussBill.getString("feebankcheckflag");
                        if (sellingbankcheckflag.contains(bankcheckflag)) {
                            sellingbankcheckflag = this.dealBankcheckflag(bankcheckflag, sellingbankcheckflag);
                            bussBill.set("sellingbankcheckflag", sellingbankcheckflag);
                            sellMount = bussBill.getBigDecimal("sellamount");
                        }
                        if (feebankcheckflag.contains(bankcheckflag)) {
                            feebankcheckflag = this.dealBankcheckflag(bankcheckflag, feebankcheckflag);
                            bussBill.set("feebankcheckflag", feebankcheckflag);
                            feeMount = bussBill.getBigDecimal("commissionamount");
                        }
                        // The bill's trade date is cleared only when this detail is its single
                        // source; with several sources, acttradedate stays as it is.
                        Set<Long> srcBillByDestBill = CasBotpHelper.getSrcBillByDestBill((Long) bussBill.getPkValue(), SourceBillTypeEnum.EXCHANGEBILL.getValue(), "bei_transdetail_cas");
                        if (CasHelper.isNotEmpty(srcBillByDestBill) && srcBillByDestBill.size() == 1) {
                            if (srcBillByDestBill.contains((Long) detail.getPkValue())) {
                                bussBill.set("acttradedate", null);
                            }
                        }
                        // 同时更新流水。不同账号见则业务单据的id且更新对象仅仅是其中的含有detail单据的记录那一条
                        if (bankjournals.length > 0) {
                            for (int k = 0; k < bankjournals.length; k++) {
                                Long sourcebillid = bankjournals[k].getLong("sourcebillid");
                                // Only journals generated from this particular bill are
                                // considered.
                                if (sourcebillid.compareTo((Long) bussBill.getPkValue()) == 0) {// 是关联的业务单
                                    Long accountbankjournal = (Long) bankjournals[k].getDynamicObject("accountbank").getPkValue();
                                    Long currencyjournal = (Long) bankjournals[k].getDynamicObject("currency").getPkValue();
                                    // 是此条明细的银行日记账
                                    if (accountbankjournal.compareTo(accountBankId) == 0 && currencyjournal.compareTo(currencyId) == 0) {
                                        BigDecimal creditamount = bankjournals[k].getBigDecimal("creditamount");
                                        // The journal's credit amount decides which flag list it
                                        // belongs to, and the selling side is tested first.
                                        // Example: selling amount 1000, fee 5, journal credit 1000
                                        // gives the selling flags; credit 5 gives the fee flags.
                                        // If neither matches, the journal is left unchanged.
                                        if (sellMount.compareTo(BigDecimal.ZERO) != 0 && sellMount.compareTo(creditamount) == 0) {
                                            // bankcheckflag gets CasHelper.subFlag of the
                                            // remaining list, while bankcheckflag_tag keeps the
                                            // list itself; the journal's trace date is cleared.
                                            bankjournals[k].set("bankcheckflag", CasHelper.subFlag(sellingbankcheckflag));
                                            bankjournals[k].set("bankcheckflag_tag", sellingbankcheckflag);
                                            bankjournals[k].set("tracedate", null);
                                        } else if (feeMount.compareTo(BigDecimal.ZERO) != 0 && feeMount.compareTo(creditamount) == 0) {
                                            bankjournals[k].set("bankcheckflag", CasHelper.subFlag(feebankcheckflag));
                                            bankjournals[k].set("bankcheckflag_tag", feebankcheckflag);
                                            bankjournals[k].set("tracedate", null);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Pay and agent pay bills keep a single list in bankcheckflag_tag, which
                        // is edited the same way as the exchange flags.
                        String bussbankcheckflag = bussBill.getString("bankcheckflag_tag");
                        Date bizdate = null;
                        if (bussbankcheckflag.contains(bankcheckflag)) {
                            bussbankcheckflag = this.dealBankcheckflag(bankcheckflag, bussbankcheckflag);
                            bussBill.set("bankcheckflag", CasHelper.subFlag(bussbankcheckflag));
                            bussBill.set("bankcheckflag_tag", bussbankcheckflag);
                            // For a pay bill, the bill's source details decide its trade date. If
                            // this detail is its only source, the date is cleared and the bill
                            // counts as an end bill. With several sources, this detail is removed
                            // and the latest bizdate among the rest is kept.
                            if (MessageDigest.isEqual(key.getBytes(), SourceBillTypeEnum.PAYBILL.getValue().getBytes())) {
                                Set<Long> srcBillByDestBill = CasBotpHelper.getSrcBillByDestBill((Long) bussBill.getPkValue(), SourceBillTypeEnum.PAYBILL.getValue(), "bei_transdetail_cas");
                                isEndBill = false;
                                if (CasHelper.isNotEmpty(srcBillByDestBill) && srcBillByDestBill.size() > 0) {
                                    if (srcBillByDestBill.contains((Long) detail.getPkValue())) {
                                        if (srcBillByDestBill.size() == 1) {// 一对一则清空
                                            bussBill.set("acttradedate", null);
                                            isEndBill = true;
                                        } else {
                                            srcBillByDestBill.remove(detail.getPkValue());
                                            DynamicObject[] ids = BusinessDataServiceHelper.load("bei_transdetail_cas", "id,bizdate", new QFilter[]{new QFilter("id", "in", srcBillByDestBill)});
                                            // The reduce keeps the later of two dates, and null
                                            // dates are filtered out first. Example: the remaining
                                            // sources have bizdates on the 3rd and the 5th, so the
                                            // 5th becomes acttradedate; if all are null, the
                                            // result is null.
                                            bizdate = Arrays.stream(ids).map(o -> o.getDate(
                                                            "bizdate"))
                                                    .filter(o -> CasHelper.isNotEmpty(o))
                                                    .reduce((a, b) -> a.compareTo(b) > 0 ? a : b)
                                                    .orElse(null);
                                            bussBill.set("acttradedate", bizdate);
                                        }
                                    }
                                }
                            } else if (MessageDigest.isEqual(key.getBytes(), SourceBillTypeEnum.AGENTPAYBILL.getValue().getBytes())) {
                                Set<Long> srcBillByDestBill = CasBotpHelper.getSrcBillByDestBill((Long) bussBill.getPkValue(), SourceBillTypeEnum.AGENTPAYBILL.getValue(), "bei_transdetail_cas");
                                isEndBill = false;
                                if (CasHelper.isNotEmpty(srcBillByDestBill) && srcBillByDestBill.size() > 1) {
                                    srcBillByDestBill.remove(detail.getPkValue());
                                    DynamicObject[] ids = BusinessDataServiceHelper.load("bei_transdetail_cas", "id,bizdate", new QFilter[]{new QFilter("id", "in", srcBillByDestBill)});
                                    bizdate = Arrays.stream(ids).map(o -> o.getDate("bizdate"))
                                            .filter(o -> CasHelper.isNotEmpty(o))
                                            .reduce((a, b) -> a.compareTo(b) > 0 ? a : b)
                                            .orElse(null);
                                } else {
                                    // 清空代付回单真实交易日期
                                    isEndBill = true;
                                }
                                // 更新业务单据
                                bussBill.set("acttradedate", bizdate);
                            }
                        }
                        // 同时更新流水。不同账号见则业务单据的id且更新对象仅仅是其中的含有detail单据的记录那一条
                        if (bankjournals.length > 0) {
                            for (int k = 0; k < bankjournals.length; k++) {
                                Long sourcebillid = bankjournals[k].getLong("sourcebillid");
                                if (sourcebillid.compareTo((Long) bussBill.getPkValue()) == 0) {// 是关联的业务单
                                    bankjournals[k].set("bankcheckflag", CasHelper.subFlag(bussbankcheckflag));
                                    bankjournals[k].set("bankcheckflag_tag", bussbankcheckflag);
                                    if (CasHelper.isNotEmpty(bizdate)) {
                                        bankjournals[k].set("tracedate", bizdate);
                                    }
                                    if (isEndBill) { // 结束单清楚日记账真实交易日
                                        bankjournals[k].set("tracedate", null);
                                    }
                                }
                            }
                        }
                    }
                }
                // 缓存单据
                toSaveBussData.put(key, bussBills);
            }

        }
        // The detail returns to a pending, unlinked state before its links are deleted and it is
        // saved.
        detail.set("ishandlink", false);
        detail.set("receredtype", ReceredtypeEnum.Pending.getValue());
        // 删除关联关系
        CasBotpHelper.deleteRation(detail.getPkValue(), entityKeys.toArray(new String[entityKeys.size()]));
        // Detail, journals and bills are saved by separate calls. All loaded journals are saved,
        // including ones this method left unchanged.
        SaveServiceHelper.save(new DynamicObject[]{detail});
        // 然后更新流水
        SaveServiceHelper.save(bankjournals);
        // 然后更新各种单据
        for (Map.Entry<String, DynamicObject[]> stringEntry : toSaveBussData.entrySet()) {
            SaveServiceHelper.save(stringEntry.getValue());
        }
    }

    /**
     * 确认已入账
     */
    private void confirmEnter(ListSelectedRowCollection selectedRows, String thisOpnumber) {
        // Confirms the selected pending details as recorded. How depends on system parameter cs115
        // of each detail's company. When it is on, a manual bill-selection form opens. When it is
        // off, auto match runs first, and the details it did not match are marked Accounted
        // directly.
        if (selectedRows.isEmpty()) {
            return;
        }
        Object recordbotn = this.getModel().getDataEntity().get("recordbotn");
        if (TabRecordStatusEnum.ALRECORD.getValue().equals(recordbotn)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只有“待入账”状态的交易明细才能进行入账操作。", "PassivePayWorkbenchPlugin_2", "fi-cas-formplugin"));
            return;
        }
        // The primary keys are kept for passing to the selection form and for the directly
        // confirmed loads below.
        Object[] selectedPks = selectedRows.getPrimaryKeyValues();
        // 判断所选交易明细是否全部开启手工关联
        DynamicObject[] details = BusinessDataServiceHelper.load("bei_transdetail_cas",
                "id, company,accountbank,currency,debitamount",
                new QFilter[]{new QFilter("id", "in", selectedPks)});
        // Collecting the parameter values into a set shows at a glance whether all selected
        // companies agree: size 1 means they do.
        Set<Boolean> isEnable = Arrays.stream(details).map(o -> {
            Long company = (Long) o.getDynamicObject("company").getPkValue();
            return SystemParameterHelper.getParameterBoolean(company, "cs115");
        }).collect(Collectors.toSet());
        Set<Object> accountbank = new HashSet<>();
        Set<Object> currency = new HashSet<>();
        // 是否开启手工关联,部分开启时提示
        if (isEnable.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("所选数据组织不一致,且部分开启手工关联业务单据,部分未开启手工关联,请检查",
                    "PassivePayWorkbenchPlugin_2_1", "fi-cas-formplugin"));
            return;
        }
        // Reaching this branch means at least one detail was loaded, so details[0] below always
        // exists.
        if (isEnable.contains(true)) {
            // 全部关联单据,校验是否为同银行账号同币别,一致可以操作,不一致提示
            if (details.length > 0) {
                accountbank = Arrays.stream(details)
                        .map(o -> o.getDynamicObject("accountbank").getPkValue())
                        .collect(Collectors.toSet());
                currency = Arrays.stream(details)
                        .map(o -> o.getDynamicObject("currency").getPkValue())
                        .collect(Collectors.toSet());
                // Manual linking needs one bank account and one currency across the whole
                // selection. For example, two details on different accounts are refused.
                if (accountbank.size() != 1 || currency.size() != 1) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("所选交易明细的银行账户或币别不一致，请重新选择。",
                                    "RecWorkbenchPlugin_45", "fi-cas-formplugin"));
                    return;
                }
            }
            // 总记账金额
            BigDecimal totalamount = (BigDecimal) Arrays.stream(details)
                    .map(o -> o.getBigDecimal("debitamount"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            //手工关联业务单据
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("cas_handselectbill");
            fsp.setCustomParam("type", "pay");
            fsp.setCustomParam("selectId", selectedPks);
            // 取第一条单据的银行账户
            if (accountbank != null) {
                Iterator<Object> accountbankIt = accountbank.iterator();
                if (accountbankIt.hasNext()) {
                    fsp.setCustomParam("accountbank", accountbankIt.next());
                }
            }
            // The first detail's company is passed as the org. Only the cs115 setting, not the
            // company, was checked for agreement above.
            fsp.setCustomParam("orgId", (Long) details[0].getDynamicObject("company").getPkValue());
            // 币别
            if (currency != null) {
                Iterator<Object> currencyIt = currency.iterator();
                if (currencyIt.hasNext()) {
                    fsp.setCustomParam("currency", currencyIt.next());
                }
            }
            // 总记账金额
            fsp.setCustomParam("totalamount", totalamount);
            // The "paycallback" id routes the selection form's result to the matching case in
            // closedCallBack.
            CloseCallBack callBack = new CloseCallBack(this, "paycallback");
            fsp.setCloseCallBack(callBack);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        } else {
            // Auto match runs before anything is confirmed, so matched details are left for the
            // confirmation form and are not marked Accounted here.
            boolean isHasMatch = AutoMatchHelper.autoMatch(selectedRows, MatchBizTypeEnum.PAY, thisOpnumber);
            if (!isHasMatch) {
                // 直接确认已入账
                DynamicObjectType type = EntityMetadataCache
                        .getDataEntityType("bei_transdetail_cas");
                DynamicObject[] transbills = BusinessDataServiceHelper.load(selectedPks, type);
                // With no matches, every selected detail is switched from Pending to Accounted in
                // one save.
                this.receredOp("recered", transbills, type);
                this.refreshList();
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("确认入账成功!", "PassivePayWorkbenchPlugin_7", "fi-cas-formplugin"));
            } else {
                // 打开已确认单据界面
                QFilter numberFilter = new QFilter("number", "=", thisOpnumber);// 唯一标识码
                // The match results of this run are found through thisOpnumber, which autoMatch
                // was given as their number.
                DynamicObject[] automatchresultsaves = BusinessDataServiceHelper.load("cas_autocalresult",
                        "id,name,entryentity,entryentity.billid", new QFilter[]{numberFilter});
                Set<Object> remainDetailIds = new HashSet<>();// 剩余的交易明细id
                Set<Object> successDetailIds = new HashSet<>(automatchresultsaves.length);// 成功的交易明细id
                for (DynamicObject automatchresultsave : automatchresultsaves) {
                    DynamicObjectCollection entryentity = automatchresultsave.getDynamicObjectCollection("entryentity");

                    // Only the first entry of each result is read, and its billid is parsed to a
                    // Long. The contains test below therefore needs the selected primary keys to
                    // be Long values as well.
                    Long billid = Long.valueOf(((DynamicObject) entryentity.get(0)).getString("billid"));
                    successDetailIds.add(billid);
                }

                for (Object object : selectedPks) {
                    if (!successDetailIds.contains(object)) {
                        remainDetailIds.add(object);
                    }
                }
                // 直接确认未匹配到的对象
                if (!CasHelper.isEmpty(remainDetailIds) && remainDetailIds.size() > 0) {
                    DynamicObjectType type = EntityMetadataCache
                            .getDataEntityType("bei_transdetail_cas");
                    DynamicObject[] transbills = BusinessDataServiceHelper.load(remainDetailIds.toArray(), type);
                    this.receredOp("recered", transbills, type);
                }
                // 打开已入账界面
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("cas_operationconfirm");
                fsp.setCustomParam("opflag", "confirm");
                fsp.setCustomParam("thisOpnumber", thisOpnumber);
                fsp.setCustomParam("selectedSize", selectedRows.size() + "");
                fsp.setCustomParam("type", "pay");
                // alreadyEntered is the number of details confirmed directly. For example, 5
                // selected with 3 matched gives "2".
                String alreadyentered = !CasHelper.isEmpty(remainDetailIds) ? remainDetailIds.size() + "" : "0";
                fsp.setCustomParam("alreadyEntered", alreadyentered);
                CloseCallBack callBack = new CloseCallBack(this, "confirm");
                fsp.setCloseCallBack(callBack);
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(fsp);
            }
            this.refresh();
        }
    }

    /**
     * 取消匹配操作
     */
    private void cancelMatch(ListSelectedRowCollection selectedRows) {
        // Undoes auto matches, allowed only on the already-recorded tab. Each detail is reset to
        // pending and unmatched. Its pay bill loses its bank check flags and gets a recomputed
        // trade date. Auto-recorded bills that are already paid have payment cancelled, and the
        // bills' journals are updated last.
        if (selectedRows.isEmpty()) {
            return;
        }
        Object recordbotn = this.getModel().getDataEntity().get("recordbotn");
        if (TabRecordStatusEnum.NORECORD.getValue().equals(recordbotn)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只有“已入账”状态的交易明细才能进行取消匹配。", "PassivePayWorkbenchPlugin_8", "fi-cas-formplugin"));
            return;
        }
        Object[] selectedPks = selectedRows.getPrimaryKeyValues();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("bei_transdetail_cas");
        DynamicObject[] detailArr = BusinessDataServiceHelper.load(selectedPks, type);
        // Every selected detail must be smart-matched; the first one that is not aborts the
        // operation before anything is saved.
        if (!CasHelper.isEmpty(detailArr) && detailArr.length > 0) {
            ArrayList<String> recedbillnumbers = new ArrayList<>(detailArr.length);
            for (DynamicObject transactionDetail : detailArr) {
                String flag = transactionDetail.getString("smartmatch");
                String recedbillnumber = transactionDetail.getString("recedbillnumber");
                if (!MatchStatusEnum.SMARTMATCH.getValue().equals(flag)) {
                    String billno = transactionDetail.getString("billno");
                    String format = String.format(ResManager.loadKDString(
                                    "操作失败！交易明细（编号：%s）不是已自动匹配记录。只有自动匹配的记录，才能取消匹配。",
                                    "PassivePayWorkbenchPlugin_9", "fi-cas-formplugin"),
                            billno);
                    this.getView().showTipNotification(format);
                    return;
                }
                recedbillnumbers.add(recedbillnumber);
            }

            // Pay bills are found through the detail's recorded bill number, loading only the
            // fields listed in getUseProp.
            QFilter filter = new QFilter("billno", "in", recedbillnumbers.toArray());
            DynamicObject[] businessBills = BusinessDataServiceHelper.load("cas_paybill",
                    String.join(",", this.getUseProp()),
                    new QFilter[]{filter});

            ArrayList<DynamicObject> transactionDetailList = new ArrayList<>(detailArr.length);
            ArrayList<DynamicObject> businessBillList = new ArrayList<>(businessBills.length);
            ArrayList<Object> cancelPayBusinessBillList = new ArrayList<>();
            Date bizdate = null;
            for (DynamicObject transactionDetail : detailArr) {
                for (DynamicObject businessBill : businessBills) {
                    if (!CasHelper.isEmpty(businessBill)) {
                        // Details and bills are paired by bill number; a detail whose bill no
                        // longer exists is neither reset nor saved.
                        if (businessBill.getString("billno").equals(transactionDetail.getString("recedbillnumber"))) {
                            String status = businessBill.getString("billstatus");
                            // autorecorpay is read before it is cleared below, because it decides
                            // whether payment must be cancelled.
                            boolean autorecorpay = transactionDetail.getBoolean("autorecorpay");
                            transactionDetail.set("receredtype", ReceredtypeEnum.Pending.getValue());
                            transactionDetail.set("smartmatch", MatchStatusEnum.UNSMARTMATCH.getValue());
                            transactionDetail.set("recedbillnumber", null);
                            transactionDetail.set("autorecorpay", false);// 自动入账
                            transactionDetail.set("recedbilltype", null);
                            // 清零
                            businessBill.set("bankcheckflag", null);
                            businessBill.set("bankcheckflag_tag", null);
                            // 更新业务单
                            Set<Long> srcBillByDestBill = CasBotpHelper.getSrcBillByDestBill((Long) businessBill.getPkValue(), "cas_paybill", "bei_transdetail_cas");
                            if (CasHelper.isNotEmpty(srcBillByDestBill) && srcBillByDestBill.size() > 0) {
                                DynamicObject[] ids = BusinessDataServiceHelper.load("bei_transdetail_cas", "id,bizdate", new QFilter[]{new QFilter("id", "in", srcBillByDestBill)});
                                bizdate = Arrays.stream(ids).map(o -> o.getDate("bizdate"))
                                        .reduce((a, b) -> a.compareTo(b) > 0 ? a : b)
                                        .orElse(null);
                            }
                            // 更新付款单实际交易日
                            businessBill.set("acttradedate", bizdate);
                            // 是自动入账的付款单已付款需要取消付款
                            if (autorecorpay && BillStatusEnum.PAY.getValue().equals(status)) {
                                cancelPayBusinessBillList.add(businessBill.getPkValue());
                            }
                            transactionDetailList.add(transactionDetail);
                            businessBillList.add(businessBill);
                        }
                    }
                }
            }

            // Details and bills are saved before cancelpay runs, and the journals are changed only
            // after it.
            SaveServiceHelper.save(
                    transactionDetailList.toArray(new DynamicObject[transactionDetailList.size()]));
            SaveServiceHelper.save(businessBillList.toArray(new DynamicObject[businessBillList.size()]));

            // Payment is cancelled after the saves above, so the cancel operation works on the
            // saved bills and its result is kept.
            if (cancelPayBusinessBillList.size() > 0) {
                OperateServiceHelper.execOperate("cancelpay",
                        "cas_paybill", cancelPayBusinessBillList.toArray(),
                        OperateOption.create(), true);
            }
            // 清空银行日记账标记
            Map<String, String> map = new HashMap<>(businessBills.length);
            // Matched bills had bankcheckflag_tag cleared above, so their entries map to null.
            // Their journals then get the tag and batch number set to null and bankcheckflag set
            // to CasHelper.subFlag of null.
            for (DynamicObject bill : businessBills) {
                map.put(bill.getString("billno"),
                        bill.getString("bankcheckflag_tag"));
            }

            List<DynamicObject> jornals = new ArrayList<>(1);
            for (Map.Entry<String, String> billnoAndCheck : map.entrySet()) {
                QFilter billnoQfilter = new QFilter("sourcebillnumber", "=", billnoAndCheck.getKey());
                QFilter billTypeQfilter = new QFilter("sourcebilltype", "=",
                        "cas_paybill");
                // The journal is found by source bill number and type. Only one journal per bill
                // is loaded and changed.
                DynamicObject journal = BusinessDataServiceHelper.loadSingle(
                        "cas_bankjournal",
                        "id,bankcheckflag,bankcheckflag_tag,batchno,tracedate",
                        new QFilter[]{billnoQfilter, billTypeQfilter});

                // A bill without a journal is skipped.
                if (!CasHelper.isNotEmpty(journal)) {
                    continue;
                }
                journal.set("bankcheckflag", CasHelper.subFlag(billnoAndCheck.getValue()));
                journal.set("bankcheckflag_tag", billnoAndCheck.getValue());
                journal.set("batchno", billnoAndCheck.getValue());
                // 实际交易日
                journal.set("tracedate", bizdate);
                jornals.add(journal);
            }
            if (jornals.size() > 0) {
                DynamicObject[] temp = new DynamicObject[jornals.size()];
                DynamicObject[] res = jornals.toArray(temp);
                SaveServiceHelper.save(res);
            }
        }

        // The success message is shown even when no detail was loaded.
        this.refreshList();
        this.getView().showSuccessNotification(
                ResManager.loadKDString("取消匹配成功!", "PassivePayWorkbenchPlugin_10", "fi-cas-formplugin"));
    }

    /**
     * 自动匹配
     */
    private void matchEntry(ListSelectedRowCollection selectedRows, String thisOpnumber) {
        // Runs auto match only for pending details. With matches, the result form gets
        // thisOpnumber so it can show this run's matches; its callback id falls into
        // closedCallBack's default case, which refreshes the list.
        if (selectedRows.isEmpty()) {
            return;
        }
        Object recordbotn = this.getModel().getDataEntity().get("recordbotn");
        if (TabRecordStatusEnum.ALRECORD.getValue().equals(recordbotn)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只有“待入账”状态的交易明细才能进行入账操作。", "PassivePayWorkbenchPlugin_2", "fi-cas-formplugin"));
            return;
        }
        // Matches are recorded under thisOpnumber by the helper; this method only learns whether
        // any were found.
        boolean isHasMatch = AutoMatchHelper.autoMatch(selectedRows, MatchBizTypeEnum.PAY, thisOpnumber);
        // 无匹配结果
        if (!isHasMatch) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("无自动匹配结果。可能是未配置自动匹配规则，或根据规则未匹配到业务单据。",
                            "PassivePayWorkbenchPlugin_11", "fi-cas-formplugin"));
            return;
        }
        // 打开自动匹配结果界面
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cas_automatchresult");
        fsp.setCustomParam("thisOpnumber", thisOpnumber);
        fsp.setCustomParam("selectedSize", selectedRows.size() + "");
        fsp.setCustomParam("type", "pay");
        CloseCallBack callBack = new CloseCallBack(this, "cas_automatchresult");
        fsp.setCloseCallBack(callBack);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }

    /**
     * 按规则入账
     */
    private void ruleEntry(ListSelectedRowCollection selectedRows, String thisOpnumber) {
        // Records pending details by rule. Auto match runs first. With no match, genpaybill runs
        // for every selected detail. With matches, genpaybill runs only for the unmatched ones,
        // and the enter-confirm form opens with the counts.
        if (selectedRows.isEmpty()) {
            return;
        }

        Object recordbotn = this.getModel().getDataEntity().get("recordbotn");
        if (TabRecordStatusEnum.ALRECORD.getValue().equals(recordbotn)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只有“待入账”状态的交易明细才能进行入账操作。", "PassivePayWorkbenchPlugin_2", "fi-cas-formplugin"));
            return;
        }

        Object[] selectedPks = selectedRows.getPrimaryKeyValues();
        boolean isHasMatch = AutoMatchHelper.autoMatch(selectedRows, MatchBizTypeEnum.PAY, thisOpnumber);
        // 无匹配结果
        if (!isHasMatch) {
            // 直接生成付款单

            Boolean errorFlag = Boolean.FALSE;
            List<Object> succIdList = new ArrayList<>(selectedPks.length);
            OperationResult result = new OperationResult();

            // genpaybill runs once per detail, so one failing detail is caught and recorded while
            // the others still generate their pay bills.
            for (Object selectedPk : selectedPks) {
                try {
                    OperateServiceHelper.execOperate(
                            "genpaybill", "bei_transdetail_cas",
                            new Object[]{selectedPk}, OperateOption.create());
                    succIdList.add(selectedPk);
                    // The same list is set as the success ids on each pass, so the result always
                    // reflects every success so far.
                    result.setSuccess(true);
                    result.setSuccessPkIds(succIdList);
                } catch (Exception ee) {
                    errorFlag = Boolean.TRUE;
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    operateErrorInfo.setPkValue(selectedPk);
                    operateErrorInfo.setMessage(ee.getMessage());
                    result.addErrorInfo(operateErrorInfo);
                }
            }
            if (errorFlag) {
                // The bill count is the number of selected details, so failures in the result
                // dialog equal total minus successes. For example, 4 selected with 3 generated
                // show 1 failed.
                result.setBillCount(selectedPks.length);
                this.showOperationResultMulti(result,
                        ResManager.loadKDString("入账", "PassivePayWorkbenchPlugin_30", "fi-cas-formplugin"), false);
                this.refreshList();
            } else {
                this.refreshList();
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("按规则入账成功!", "PassivePayWorkbenchPlugin_12", "fi-cas-formplugin"));
            }

        } else {
            // 单据已成功的提示用户
            QFilter numberFilter = new QFilter("number", "=", thisOpnumber);// 唯一标识码
            DynamicObject[] automatchresultsaves = BusinessDataServiceHelper.load("cas_autocalresult",
                    "id,name,entryentity,entryentity.billid", new QFilter[]{numberFilter});
            Set<Object> remainDetailIds = new HashSet<>();// 剩余的交易明细id
            Set<Object> successDetailIds = new HashSet<>(automatchresultsaves.length);// 成功的交易明细id
            for (DynamicObject automatchresultsave : automatchresultsaves) {
                DynamicObjectCollection
                        entryentity = automatchresultsave.getDynamicObjectCollection("entryentity");

                // As in confirmEnter, the first entry's billid marks a detail as matched; matched
                // details are left out of generation.
                Long billid = Long.valueOf(((DynamicObject) entryentity.get(0)).getString("billid"));
                successDetailIds.add(billid);
            }

            for (Object selectedPk : selectedPks) {
                if (!successDetailIds.contains(selectedPk)) {
                    remainDetailIds.add(selectedPk);
                }
            }

            FormShowParameter fsp = new FormShowParameter();
            Boolean errorFlag = Boolean.FALSE;
            List<Object> succIdList = new ArrayList<>(remainDetailIds.size());
            OperationResult result = new OperationResult();
            for (Object remainDetailId : remainDetailIds) {
                try {
                    OperateServiceHelper.execOperate(
                            "genpaybill", "bei_transdetail_cas",
                            new Object[]{remainDetailId}, OperateOption.create());
                    succIdList.add(remainDetailId);
                    result.setSuccess(true);
                    result.setSuccessPkIds(succIdList);
                } catch (Exception ee) {
                    errorFlag = Boolean.TRUE;
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    operateErrorInfo.setPkValue(remainDetailId);
                    operateErrorInfo.setMessage(ee.getMessage());
                    result.addErrorInfo(operateErrorInfo);
                }
            }
            if (errorFlag) {
                // The total here includes matched details, so showOperationResultMulti reports
                // them as pending confirmation. For example, 10 selected, 4 matched, 5 generated
                // and 1 failed give 10, 5, 1 and 4.
                result.setBillCount(selectedPks.length);
                this.showOperationResultMulti(result,
                        ResManager.loadKDString("入账", "PassivePayWorkbenchPlugin_30", "fi-cas-formplugin"), true);
            }
            // The list is refreshed before the confirm form opens, whether or not errors occurred.
            this.refreshList();
            // 打开已入账界面
            fsp.setFormId("cas_enterconfirm");
            fsp.setCustomParam("opflag", "rule");
            fsp.setCustomParam("thisOpnumber", thisOpnumber);
            fsp.setCustomParam("selectedSize", selectedRows.size() + "");
            // These counts cover only the unmatched details sent to genpaybill.
            fsp.setCustomParam("successIds", result.getSuccessPkIds().size() + "");
            fsp.setCustomParam("failIds", result.getAllErrorInfo().size() + "");
            fsp.setCustomParam("type", "pay");
            // alreadyEntered counts the details sent to genpaybill, successful or not.
            if (!CasHelper.isEmpty(remainDetailIds) && remainDetailIds.size() > 0) {
                fsp.setCustomParam("alreadyEntered", remainDetailIds.size() + "");
            } else {
                fsp.setCustomParam("alreadyEntered", "0");
            }
            CloseCallBack callBack = new CloseCallBack(this, "cas_enterconfirm");
            fsp.setCloseCallBack(callBack);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        }
    }

    /**
     * 多条字符打印
     *
     * @param operationResult
     * @param operateName
     */
    private void showOperationResultMulti(OperationResult operationResult, String operateName, boolean isHasMatch) {

        // Shows an operation result in the bos_operationresult modal. The title carries counts.
        // The message shows at most five error messages, with a flag when there are more. The
        // whole result is serialized into this page's cache under "operationresult".
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("operateName", operateName);

        HashMap<Object, Object> pkNumbers = new HashMap<>();
        // Bill numbers are added only when at least one operation succeeded.
        if (operationResult.getSuccessPkIds() != null && !operationResult.getSuccessPkIds().isEmpty()) {
            if (!operationResult.getBillNos().isEmpty()) {
                pkNumbers.putAll(operationResult.getBillNos());
            }
        }
        parameters.setCustomParam("pkNumbers", pkNumbers);

        IPageCache pageCache = this.getPageCache();
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        // Complex properties are included so that the serialized result keeps its nested error
        // information.
        option.setIncludeComplexProperty(true);
        String serialResult = DataEntitySerializer.serializerToString(operationResult, option);
        pageCache.put("operationresult", serialResult);

        int totalCount = operationResult.getBillCount();
        int successCount = operationResult.getSuccessPkIds().size();
        int errorCount = operationResult.getAllErrorInfo().size();
        String title = "";
        // Without matches, every non-success counts as a failure; for example, 3 bills with 2
        // successes show 1 failed.
        if (!isHasMatch) {
            title = String.format(ResManager.loadKDString("共%1$s张单据，%2$s成功%3$s张，失败%4$s张",
                    "PassivePayWorkbenchPlugin_20", "fi-cas-formplugin"), operationResult.getBillCount(),
                    (StringUtils.isBlank(operateName) ? "" : operateName), successCount,
                    operationResult.getBillCount() - successCount);

        } else {
            // With matches, the rest after successes and errors is shown as awaiting confirmation;
            // for example, 10 total, 5 successes and 1 error give 4.
            title = String.format(ResManager.loadKDString("共%1$s张单据，%2$s成功%3$s张，失败%4$s张，待入账确认%5$s张",
                    "PassivePayWorkbenchPlugin_21", "fi-cas-formplugin"), totalCount,
                    (StringUtils.isBlank(operateName) ? "" : operateName), successCount, errorCount,
                    totalCount - successCount - errorCount);
        }

        parameters.setCustomParam("title", title);

        StringBuilder buf = new StringBuilder();
        buf.append("<div style='" + "overflow:auto;" + "word-wrap:break-word;" + "word-break:break-all;"
                + "width:100%'" + ">");

        int len = errorInfos.size();
        // Only the first five messages are embedded; hasMore tells the result form whether any
        // were left out.
        for (int i = 0; i < 5 && i < len; i++) {
            buf.append(errorInfos.get(i).getMessage()).append("<br/>");
        }
        parameters.setCustomParam("hasMore", (errorInfos.size() > 5));
        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());

        this.getView().showForm(parameters);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent args) {
        // Handles the return of each modal opened here, keyed by the callback id set on it. Manual
        // entry does its generation here; the confirmation forms report successes or a result
        // summary. Any other id, such as cas_automatchresult, only refreshes the list.
        super.closedCallBack(args);
        String actionId = args.getActionId();

        switch (actionId) {
            /* 手工入账(cas_paybizinfo)回调 */
            case "cas_paybizinfo": {
                Object returnData = args.getReturnData();
                // The manual entry form returns a map of the entered fields; an empty or missing
                // map means nothing was entered.
                Map<String, String> returnDataMap = (HashMap) returnData;
                if (CasHelper.isEmpty(returnDataMap)) {
                    return;
                }
                BillList list = this.getControl("billlistap");
                // The selection is read again at callback time, so the rows selected when dohand
                // was clicked must still be selected.
                ListSelectedRowCollection selectedRows = list.getSelectedRows();
                Object[] selectedPks = selectedRows.getPrimaryKeyValues();

                OperateOption operateOption = OperateOption.create();
                // 字段
                String returnDataStr = SerializationUtils.toJsonString(returnDataMap);
                operateOption.setVariableValue("returnDataByOpHand", returnDataStr);

                // A new operation id is drawn here because the one from the dohand click is not
                // kept.
                String thisOpnumber = "" + DB.genGlobalLongId();
                // From here the flow mirrors ruleEntry, except that operateOption carries the
                // hand-entered fields.
                boolean isHasMatch = AutoMatchHelper.autoMatch(selectedRows, MatchBizTypeEnum.PAY, thisOpnumber);
                // 无匹配结果
                if (!isHasMatch) {
                    Boolean errorFlag = Boolean.FALSE;
                    List<Object> succIdList = new ArrayList<>(selectedPks.length);
                    OperationResult result = new OperationResult();
                    for (Object selectedPk : selectedPks) {
                        try {
                            // genpaybill
                            OperateServiceHelper.execOperate(
                                    "genpaybill", "bei_transdetail_cas",
                                    new Object[]{selectedPk}, operateOption);
                            succIdList.add(selectedPk);
                            result.setSuccess(true);
                            result.setSuccessPkIds(succIdList);
                        } catch (Exception ee) {
                            errorFlag = Boolean.TRUE;
                            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                            operateErrorInfo.setLevel(ErrorLevel.Error);
                            operateErrorInfo.setPkValue(selectedPk);
                            operateErrorInfo.setMessage(ee.getMessage());
                            result.addErrorInfo(operateErrorInfo);
                        }
                    }
                    if (errorFlag) {
                        result.setBillCount(selectedPks.length);
                        this.showOperationResultMulti(result,
                                ResManager.loadKDString("入账", "PassivePayWorkbenchPlugin_30", "fi-cas-formplugin"),
                                false);

                        this.refreshList();
                    } else {
                        this.refreshList();
                        this.getView().showSuccessNotification(
                                ResManager.loadKDString("手工入账成功!", "PassivePayWorkbenchPlugin_15", "fi-cas-formplugin"));
                    }
                } else {
                    // 单据已成功的提示用户
                    QFilter numberFilter = new QFilter("number", "=", thisOpnumber);// 唯一标识码
                    DynamicObject[] automatchresultsaves = BusinessDataServiceHelper.load("cas_autocalresult",
                            "id,name,entryentity,entryentity.billid", new QFilter[]{numberFilter});
                    Set<Object> remainDetailIds = new HashSet<>(selectedPks.length);// 剩余的交易明细id
                    Set<Object> successDetailIds = new HashSet<>(automatchresultsaves.length);// 成功的交易明细id
                    for (DynamicObject automatchresultsave : automatchresultsaves) {
                        DynamicObjectCollection entryentity = automatchresultsave.getDynamicObjectCollection("entryentity");

                        Long billid = Long.valueOf(((DynamicObject) entryentity.get(0)).getString("billid"));
                        successDetailIds.add(billid);
                    }

                    for (Object object : selectedPks) {
                        if (!successDetailIds.contains(object)) {
                            remainDetailIds.add(object);
                        }
                    }

                    FormShowParameter fsp = new FormShowParameter();
                    Boolean errorFlag = Boolean.FALSE;
                    List<Object> succIdList = new ArrayList<>(remainDetailIds.size());
                    OperationResult result = new OperationResult();
                    for (Object remainDetailId : remainDetailIds) {
                        try {
                            // genpaybill
                            OperateServiceHelper.execOperate(
                                    "genpaybill", "bei_transdetail_cas",
                                    new Object[]{remainDetailId}, operateOption);
                            succIdList.add(remainDetailId);
                            result.setSuccess(true);
                            result.setSuccessPkIds(succIdList);
                        } catch (Exception ee) {
                            errorFlag = Boolean.TRUE;
                            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                            operateErrorInfo.setLevel(ErrorLevel.Error);
                            operateErrorInfo.setPkValue(remainDetailId);
                            operateErrorInfo.setMessage(ee.getMessage());
                            result.addErrorInfo(operateErrorInfo);
                        }
                    }
                    if (errorFlag) {
                        // As in ruleEntry, the total includes matched details, so they appear as
                        // awaiting confirmation in the title.
                        result.setBillCount(selectedPks.length);
                        this.showOperationResultMulti(result,
                                ResManager.loadKDString("入账", "PassivePayWorkbenchPlugin_30", "fi-cas-formplugin"),
                                true);
                        this.refreshList();
                    }
                    this.refreshList();
                    // 打开已入账界面
                    fsp.setFormId("cas_enterconfirm");
                    // "hand" tells the confirm form this run came from manual entry; handparam
                    // passes the same JSON so it can generate bills the same way.
                    fsp.setCustomParam("opflag", "hand");
                    fsp.setCustomParam("thisOpnumber", thisOpnumber);
                    fsp.setCustomParam("selectedSize", selectedRows.size() + "");
                    fsp.setCustomParam("successIds", result.getSuccessPkIds().size() + "");
                    fsp.setCustomParam("failIds", result.getAllErrorInfo().size() + "");
                    fsp.setCustomParam("type", "pay");
                    String alreadyentered = !CasHelper.isEmpty(remainDetailIds)
                            && remainDetailIds.size() > 0 ? remainDetailIds.size() + "" : "0";
                    fsp.setCustomParam("alreadyEntered", alreadyentered);
                    fsp.setCustomParam("handparam", returnDataStr);
                    CloseCallBack callBack = new CloseCallBack(this, "cas_enterconfirm");
                    fsp.setCloseCallBack(callBack);
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(fsp);
                }
                break;
            }
            case "cas_enterconfirm": {
                Object returnData = args.getReturnData();
                // A form closed without return data leaves the list as it is.
                if (CasHelper.isEmpty(returnData)) {
                    return;
                }
                // Any returned success ids mean records were generated, so the list is refreshed
                // before the message.
                Object successPkIds = ((HashMap) returnData).get("successPkIds");
                if (!CasHelper.isEmpty(successPkIds)) {
                    // 入账成功后刷新列表
                    this.refreshList();
                    this.getView().showSuccessNotification(ResManager
                            .loadKDString("入账成功!已对剩余记录生成付款单。", "PassivePayWorkbenchPlugin_16", "fi-cas-formplugin"));
                }
                Object operateResult = ((HashMap) returnData).get("operateResultMap");
                if (!CasHelper.isEmpty(operateResult)) {
                    Map<String, Object> operateResultMap = (Map<String, Object>) operateResult;
                    // 返回的错误提示信息
                    List<String> allErrorInfoList = (List<String>) operateResultMap.get("allErrorInfoList");
                    // Failures in the title are total minus successes; for example, 6 total with 4
                    // successes show 2 failed.
                    int totalCount = (Integer) operateResultMap.get("totalCount");
                    int successCount = (Integer) operateResultMap.get("successCount");
                    String title = String.format(ResManager.loadKDString("共%1$s张单据，入账成功%2$s张，失败%3$s张",
                                    "PassivePayWorkbenchPlugin_19", "fi-cas-formplugin"), totalCount,
                            successCount, (totalCount - successCount));
                    StringBuilder detailInfo = new StringBuilder();
                    // Error texts are joined with no separator into the message body.
                    for (String allErrorInfo : allErrorInfoList) {
                        detailInfo.append(allErrorInfo);
                    }
                    this.getView().showMessage(title, detailInfo.toString(), MessageTypes.Default);
                }
                break;
            }
            case "confirm": {
                Object returnDataConfirm = args.getReturnData();
                if (!CasHelper.isEmpty(returnDataConfirm)) {
                    // The "confirm" id comes from confirmEnter's cas_operationconfirm form; only a
                    // non-empty success list refreshes the list.
                    Object confirmSuccessPkIds = ((HashMap) returnDataConfirm).get("successPkIds");
                    if (!CasHelper.isEmpty(confirmSuccessPkIds)) {
                        // 入账成功后刷新列表
                        this.refreshList();
                        this.getView().showSuccessNotification(ResManager
                                .loadKDString("入账成功!已对剩余记录确认已入账。", "PassivePayWorkbenchPlugin_17", "fi-cas-formplugin"));
                    }
                }
                break;
            }
            case "paycallback": {
                Object returnDatalink = args.getReturnData();
                if (!CasHelper.isEmpty(returnDatalink)) {
                    // The manual selection form reports success through a "flag" entry rather than
                    // a success id list.
                    Object confirmSuccessPkIds = ((HashMap) returnDatalink).get("flag");
                    if (!CasHelper.isEmpty(confirmSuccessPkIds)) {
                        // 入账成功后刷新列表
                        this.refreshList();
                        this.getView().showSuccessNotification(ResManager
                                .loadKDString("手工关联入账成功!", "RecWorkbenchPlugin_46", "fi-cas-formplugin"), 4000);
                    }
                }
                break;
            }
            default:
                // Any other callback id, such as cas_automatchresult, just reloads the list.
                this.refreshList();
                break;
        }
    }

    /**
     * Opens a form as a modal whose callback id is callBackBtn; dohand uses it with the callback
     * id equal to the form id.
     */
    public void showForm(String formId, String callBackBtn) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        CloseCallBack callBack = new CloseCallBack(this, callBackBtn);
        fsp.setCloseCallBack(callBack);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }

    /**
     * 已入账/取消已入账操作
     */
    private void receredOp(String opName, DynamicObject[] transdetails, DynamicObjectType type) {
        // Switches receredtype between Pending and Accounted for the named operation. Details in
        // any other state are left unchanged but still saved.
        for (DynamicObject transdetail : transdetails) {
            if ("recered".equals(opName)) {
                if (ReceredtypeEnum.Pending.getValue()
                        .equals(transdetail.getString("receredtype"))) {
                    transdetail.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
                }
            } else if ("cancelrecered".equals(opName)) {
                if (ReceredtypeEnum.ACCOUNTED.getValue()
                        .equals(transdetail.getString("receredtype"))) {
                    transdetail.set("receredtype", ReceredtypeEnum.Pending.getValue());
                }
            }
        }
        // The save runs through saveInNewTransaction, as the detail save in cancelEnter does.
        saveInNewTransaction(() -> SaveServiceHelper.save(transdetails));
    }

    /**
     * 取消匹配时查询付款单所使用的字段
     *
     * @return 字段集合
     */
    private List<String> getUseProp() {
        // The fields cancelMatch loads for pay bills, joined with commas by the caller. They
        // include the flag and trade date fields that it clears or recomputes.
        List<String> lst = new ArrayList<>(30);
        lst.add("billno");// 单据编号
        lst.add("org");// 组织
        lst.add("id");// id
        lst.add("billstatus");// 单据状态
        lst.add("bizdate");// 业务日期
        lst.add("sourcetype");// 来源
        lst.add("sourcebilltype");// 源单类型
        lst.add("sourcebillid");// 源单ID
        lst.add("cashier");// 收银员
        lst.add("paydate");// 付款日期
        lst.add("iscommitbe");// 是否生成银企联
        lst.add("bankpayingid");// 指令id
        lst.add("entrance");// 付款入口
        lst.add("paymenttype");// 付款方式
        lst.add("isvoucher");// 生成凭证
        lst.add("applyorg");// 费用归属组织
        lst.add("entrustorg");// 委托组织
        lst.add("e_sourcebillid");// 分录源单ID
        lst.add("e_sourcebillentryid");// 分录源单分录ID
        lst.add("e_actamt");// 分录实付金额
        lst.add("draftbill");// 关联票据
        lst.add("settletype");// 结算方式
        lst.add("isvoucher");// 生成凭证
        lst.add("fee");// 手续费
        lst.add("bankcheckflag");// 银行对账状态
        lst.add("acttradedate");// 实际交易日
        lst.add("bankcheckflag_tag");// 银行对账标记
        return lst;
    }

    // 取消银行对账标记
    private String dealBankcheckflag(String detailFlag, String bussFlag) {
        // Removes one token from a comma-separated flag list. Example with token B: "B" gives
        // null, "B,C" gives "C" through the leading-token branch, and "A,B,C" gives "A,C" through
        // the later-position branch. A null list is returned as null.
        if (bussFlag != null) {
            if (bussFlag.equals(detailFlag)) {// 相等只剩一个标记直接清空
                return null;
            }
            // A leading token is removed together with its following comma; any other position is
            // removed together with its preceding comma.
            if (bussFlag.startsWith(detailFlag)) {// 是第一个，先形式删除
                return bussFlag.replace(detailFlag + ",", "");
            } else if (bussFlag.contains(detailFlag)) {// 是中间和最后位置
                return bussFlag.replace("," + detailFlag, "");
            }
        }
        return bussFlag;
    }

}
