/*
 * Drives the edit form of a receipt or payment claim notice: it shapes the header and entry grids
 * on each data bind, links the trade number and row fields to their source bills, screens the
 * claim operation and records a rejection on the notice and its electronic sign record.
 * afterBindData is the hub: it trims entry rows, embeds pending appeal or change forms, fills
 * merged child notices into detail grids through getDataToEntry, relabels fields through
 * changeCaption and derives the receipt or payment type from the entry rows. The page cache
 * carries state between binds and events: the original trade number that propertyChanged restores,
 * the keys of embedded panels to remove before re-adding, and a flag so the merge message shows
 * once. A reject operation opens a modal form, and its close callback does the saves.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimHandleStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.enums.MergeStatusEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * Acts as its own hyperlink and entry grid bind listener, so the registrations in initialize and
 * registerListener must run before hyperLinkClick and entryGridBindData are ever called.
 */
public class NoticeEditPlugin extends BillEditPlugin implements HyperLinkClickListener, EntryGridBindDataListener {
    @Override
    public void initialize() {
        super.initialize();

        // Adding this bind listener on the main entry grid makes entryGridBindData run whenever
        // that grid binds; that is where generated rows get their background color.
        Control entryentity = this.getView().getControl("entryentity");
        EntryGrid entry = (EntryGrid) entryentity;
        entry.addDataBindListener(this);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The trade number field gets a plain click listener, handled in click, while the three
        // grids below get hyperlink listeners, handled in hyperLinkClick.
        this.addClickListeners("tradedetailno");
        Control entryentity = this.getView().getControl("entryentity");
        Control entryentity1 = this.getView().getControl("detailentryentity");
        Control entryentity2 = this.getView().getControl("ticketentryentity");
        EntryGrid entry = (EntryGrid) entryentity;

        EntryGrid entry1 = (EntryGrid) entryentity1;
        EntryGrid entry2 = (EntryGrid) entryentity2;

        entry.addHyperClickListener(this);
        entry1.addHyperClickListener(this);
        entry2.addHyperClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals("tradedetailno", key)) {
            String businessType = (String) this.getModel().getValue("businesstype");

            String dataSource = (String) this.getModel().getValue("datasource");

            String billNo = (String) this.getModel().getValue("tradedetailno");
            // The target entity and its lookup field follow from business type and data source. A
            // recticket business type from a non-electronic source searches cdm_receivablebill by
            // draftbillno, an elerecticket source searches cdm_electronic_sign_deal by billno, and
            // everything else searches bei_transdetail_cas by billno. For example, businesstype
            // recticket with datasource elerecticket selects the electronic sign entity.
            QFilter billNoQf = new QFilter(("recticket".equals(businessType) && !"elerecticket".equals(dataSource) ? "draftbillno" : "billno"), "=", billNo);
            String entity = "recticket".equals(businessType) && !"elerecticket".equals(dataSource) ? "cdm_receivablebill" : "elerecticket".equals(dataSource) ? "cdm_electronic_sign_deal" : "bei_transdetail_cas";
            // Only existence is checked with this load; the form opened below uses the notice's
            // sourceid, not the id loaded here.
            DynamicObject[] ids = BusinessDataServiceHelper.load(entity, "id", new QFilter[]{billNoQf});
            // For recticket, two messages tell a missing receivable bill apart from a missing
            // electronic record; any other business type reports a missing bank transaction
            // record.
            if ("recticket".equals(businessType)) {
                if (ids.length < 1 && !"elerecticket".equals(dataSource)) {
                    this.getView().showTipNotification(ResManager.loadKDString("此应收票据未找到,请检查该单是否被删除.", "ClaimNoticeEditPlugin_22", "fi-cas-formplugin"));
                    return;
                }
                if (ids.length < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("此待签收票据未找到,请检查该单是否被删除", "ClaimNoticeEditPlugin_45", "fi-cas-formplugin"));
                    return;
                }
            } else if (ids.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("此银行收付处理单未找到,请检查该单是否被删除", "ClaimNoticeEditPlugin_21", "fi-cas-formplugin"));
                return;
            }
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(entity);
            showParameter.setPkId(this.getModel().getValue("sourceid"));
            // The onlyView custom parameter together with VIEW status opens the source bill
            // read-only in a new main tab.
            showParameter.setCustomParam("onlyView", "onlyView");
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // The trade number is locked to the value cached on first bind: any edit is reverted by
        // writing the cached value back. The revert fires this handler again, but then the new
        // value equals the cache, so it does not loop.
        if ("tradedetailno".equals(key)) {
            String newValue = String.valueOf(changeSet[0].getNewValue());
            if (!this.getView().getPageCache().get("tradedetailno").equals(newValue)) {
                this.getModel().setValue("tradedetailno", this.getView().getPageCache().get("tradedetailno"));
            }
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter showParameters = this.getView().getFormShowParameter();
        String mergeFlag = (String)showParameters.getCustomParam("mergeSuccessFlag");
        // The message shows only when the opener passed mergeSuccessFlag as success, and the
        // showMessage cache key then stops it from appearing again on later binds of the same
        // page.
        if (mergeFlag != null && StringUtils.equals(mergeFlag, "success") && (this.getView().getPageCache().get("showMessage") == null)) {
            String message = (String)showParameters.getCustomParam("showMessage");
            this.getView().showSuccessNotification(message, 5000);
            this.getView().getPageCache().put("showMessage", "showMessage");
        }
        IDataModel iDataModel = getModel();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if (dataEntity != null) {
            DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
            DynamicObject e_claimperson;
            Boolean flag = false;
            HashSet<Integer> intSet = new HashSet<Integer>();
            String userId = RequestContext.get().getUserId();
            int flag1 = 0;
            // When issolate is set, each main entry row whose claim person differs from the
            // current user is removed, leaving only the user's own rows. For example, rows claimed
            // by user A, the current user and user B put indexes 0 and 2 in the set to delete.
            Object issolate = this.getModel().getValue("issolate");
            if (issolate != null && (boolean) issolate){
                for (DynamicObject dynamicObject : entryentity) {
                    e_claimperson = dynamicObject.getDynamicObject("e_claimperson");
                    // Compared as strings because the request context gives the user id as a
                    // String while the claim person's primary key is an object.
                    if (!userId.equals(String.valueOf(e_claimperson.getPkValue()))) {
                        intSet.add(flag1);
                    }
                    flag1 ++;
                }
                // The collected indexes are copied into the int array that deleteEntryRows takes,
                // and all are deleted in one call.
                int[] ints = new int[intSet.size()];
                int i = 0;
                for (Integer integer : intSet) {
                    ints[i++] = integer;
                }
                this.getModel().deleteEntryRows("entryentity", ints);
            }
            String payment = (String) iDataModel.getValue("paymenttype");
            Object value = iDataModel.getValue("recpayer");
            // A payer type that is set and not other means the payer is a base-data record: it is
            // copied into recbasepayer, payertext takes its name (empty when absent) and flag
            // makes the base-data field the visible one. Otherwise the raw payer value goes to
            // payertext and recpayer stays visible.
            if (EmptyUtil.isNotEmpty(payment) && !StringUtils.equals(payment, "other")) {
                iDataModel.setValue("paymentbasetype", payment);
                iDataModel.setValue("recbasepayer", value);
                DynamicObject recbasepayer = (DynamicObject) iDataModel.getValue("recbasepayer");
                iDataModel.setValue("payertext", recbasepayer == null ? "" : recbasepayer.getString("name"));
                flag = true;
            } else {
                iDataModel.setValue("payertext", value);
            }
            this.getView().setVisible(flag, new String[]{"recbasepayer"});
            this.getView().setVisible(!flag, new String[]{"recpayer"});
            // paymentbasetype and payertext are filled above but kept hidden here on every bind.
            this.getView().setVisible(false, new String[]{"paymentbasetype"});
            this.getView().setVisible(false, new String[]{"payertext"});

            String payeetype = (String)iDataModel.getValue("payeetype");
            // Same rule for the payee: a typed payee copies its type into recbasetype and the
            // base-data payee's name into recviewpayer, with an empty string when no payee is set.
            if (EmptyUtil.isNotEmpty(payeetype) && !StringUtils.equals(payeetype, "other")) {
                iDataModel.setValue("recbasetype", payeetype);
                DynamicObject recbasepayer = (DynamicObject) iDataModel.getValue("recbasepayee");
                iDataModel.setValue("recviewpayer",recbasepayer == null ? "" : recbasepayer.getString("name"));
            }

            Container control = (Container) this.getControl("flexpanelap");

            // Panels added on an earlier bind are removed first, using the keys saved further
            // down, so a rebind does not leave old panels next to new ones.
            String addContainerCache = this.getPageCache().get("addContainerCache");
            if(EmptyUtil.isNotEmpty(addContainerCache))
                control.deleteControls(addContainerCache.split(","));

            String claimstatus = (String)iDataModel.getValue("claimstatus");
            // Only an appeal or change claim status shows the embedded panel area; any other
            // status hides it.
            if(StringUtils.equals(claimstatus, ClaimStatusEnum.APPEAL.getValue()) || StringUtils.equals(claimstatus, ClaimStatusEnum.CHANGE.getValue())){

                String claimNo = (String)iDataModel.getValue("billno");

                // Matches claim bills for this notice's bill number whose claim type is appeal or
                // change, bill status is C and handling status is not claimed.
                QFilter qFilter = new QFilter("claimno", "=", claimNo);
                qFilter.and(new QFilter("claimtype", "in", new String[]{ClaimTypeEnum.APPEAL.getValue(),ClaimTypeEnum.CHANGE.getValue()}));
                qFilter.and(new QFilter("billstatus", "=","C"));
                qFilter.and(new QFilter("handlestatus", "=", ClaimHandleStatusEnum.NOTCLAIM.getValue()));
                DynamicObject[] colls = BusinessDataServiceHelper.load("cas_claimbill", "id", new QFilter[]{qFilter});

                if(EmptyUtil.isNoEmpty(colls)) {
                    FlexPanelAp flex = null;
                    BillShowParameter showParameter = null;
                    StringBuilder flexNumber = new StringBuilder();
                    List<String> lst = new ArrayList<>(colls.length);
                    // Each match gets its own flex panel keyed flexpanelaptemp plus its position,
                    // so two bills give flexpanelaptemp0 and flexpanelaptemp1, and a
                    // cas_claimappeal form is opened inside that panel by the bill's id. The panel
                    // is added before showForm targets its key.
                    for (int i = 0; i < colls.length; i++) {
                        flexNumber.setLength(0);
                        flexNumber.append("flexpanelaptemp").append(i);
                        flex = new FlexPanelAp();
                        flex.setKey(flexNumber.toString());
                        control.addControls(Collections.singletonList(flex.createControl()));
                        showParameter = new BillShowParameter();
                        showParameter.setFormId("cas_claimappeal");
                        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                        showParameter.getOpenStyle().setTargetKey(flexNumber.toString());
                        lst.add(flexNumber.toString());
                        showParameter.setPkId(colls[i].getLong("id"));
                        this.getView().showForm(showParameter);
                    }
                    // The comma-joined keys are what the deleteControls call above splits on the
                    // next bind.
                    this.getPageCache().put("addContainerCache", String.join(",", lst));

                    this.getView().setVisible(Boolean.TRUE, "flexpanelap");
                }
            }else{
                this.getView().setVisible(Boolean.FALSE, "flexpanelap");
            }
            // Appeal or change rows whose handle status is false are removed, so of those types
            // only handled rows stay; rows of other claim types are untouched. Indexes are
            // gathered first and deleted together so that a deletion inside the loop cannot shift
            // the indexes still to be checked.
            if(EmptyUtil.isNoEmpty(entryentity)){
                List<Integer> deleteindex = new ArrayList<>(entryentity.size());
                for(int j = 0 ; j < entryentity.size() ; j++){
                    if(StringUtils.equals(entryentity.get(j).getString("e_claimtype"),ClaimTypeEnum.APPEAL.getValue())
                        || StringUtils.equals(entryentity.get(j).getString("e_claimtype"),ClaimTypeEnum.CHANGE.getValue())){
                        if(!entryentity.get(j).getBoolean("e_handlestatus"))
                            deleteindex.add(j);
                    }
                }
                if(!deleteindex.isEmpty()){
                    int [] index = new int [deleteindex.size()];
                    for(int i = 0 ; i < deleteindex.size() ; i++){
                        index [i] = deleteindex.get(i);
                    }
                    this.getModel().deleteEntryRows("entryentity",index);
                }

            }
            this.changeCaption();

            String mergestatus = (String) this.getModel().getValue("mergestatus");
            // A merged notice lists its child notices in the detail or ticket grid; an unmerged
            // notice hides both grids.
            if (MergeStatusEnum.ALMARGE.getValue().equals(mergestatus)) {
                this.getDataToEntry();
            } else {
                this.getView().setVisible(false, new String[]{"detailentry", "ticketdetail"});
            }

            // These visibility checks read recpaytype as loaded; the block at the end of this
            // method may then overwrite recpaytype from the entry rows.
            DynamicObject recType = (DynamicObject) iDataModel.getValue("recpaytype");
            if(recType != null) {
                String bizType = recType.getString("biztype");
                // The inner account fields appear only when the receipt type's business type is
                // settlement center collection.
                if (PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(bizType)) {
                    this.getView().setVisible(Boolean.TRUE, "inneraccount");
                    this.getView().setVisible(Boolean.TRUE, "inneraccountname");
                } else {
                    this.getView().setVisible(Boolean.FALSE, "inneraccount");
                    this.getView().setVisible(Boolean.FALSE, "inneraccountname");
                }

                // Receipt types that allow partial receipt show the entry columns for settlement
                // organization, item, material, core bill row, discount and salesperson; other
                // types hide them.
                boolean ispartreceivable = recType.getBoolean("ispartreceivable");
                if (!ispartreceivable) {
                    this.getView().setVisible(false, new String[]{"e_settleorg", "e_itemname", "e_material", "e_corebillentryseq", "e_discountamt", "e_saleman"});
                } else {
                    this.getView().setVisible(true, new String[]{"e_settleorg", "e_itemname", "e_material", "e_corebillentryseq", "e_discountamt", "e_saleman"});
                }
            }

            DynamicObjectCollection detailentryentity = this.getModel().getEntryEntity("detailentryentity");
            // Detail rows are grouped by counterparty name. More than one group means the header
            // counterparty cannot stand for all rows, so the entry column is shown instead; with
            // zero or one group the header field is shown.
            Map<String, List<DynamicObject>> oppBankNumberMap = detailentryentity.stream().collect(Collectors.groupingBy(c -> c.getString("e_oppunit")));
            if (oppBankNumberMap.size() > 1) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"oppunit"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"e_oppunit"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"oppunit"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"e_oppunit"});
            }
        }

        // The trade number is cached only once per page, so later binds keep the first value that
        // propertyChanged restores.
        if(this.getView().getPageCache().get("tradedetailno") == null) {
            this.getView().getPageCache().put("tradedetailno", (String) this.getModel().getValue("tradedetailno"));
        }

        // A nonzero payment amount gives the result panel flexpanelap1 the payment claim result
        // caption. payamount is read with no null check, so the field has to hold a value here.
        BigDecimal payAmount = (BigDecimal)this.getModel().getValue("payamount");
        if(payAmount.compareTo(BigDecimal.ZERO) != 0){
            Map<String, Object> props = new HashMap<>(1);
            props.put("text", new LocaleString(ResManager.loadKDString("付款认领结果", "ClaimAppealEditPlugin_2", "fi-cas-formplugin")));
            this.getView().updateControlMetadata("flexpanelap1",props);
        }

        // 按分录中未生成单据的收付款类型种数设置多类型标识及收付类型：一种取该类型，多种取默认类型，无则清空
        QFilter qFilter = new QFilter("biztype", "=", "110").and(new QFilter("default", "=", "1")).and(new QFilter("enable", "=", "1"));
        DynamicObject[] paymentBillType = BusinessDataServiceHelper.load("cas_paymentbilltype", "id,biztype,ispartpayment", new QFilter[]{qFilter});
        DynamicObject[] receivingBillType = BusinessDataServiceHelper.load("cas_receivingbilltype", "id,biztype,ispartreceivable", new QFilter[]{qFilter});
        String businessType = (String)this.getModel().getValue("businesstype");
        // The business type is compared with both the name and the value of the pay enum, so
        // either form selects the payment branch; any other value is treated as a receipt.
        if (Arrays.asList(BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue()).contains(businessType)) {
            DynamicObjectCollection payentity = this.getModel().getEntryEntity("payentity");
            // Only rows whose payment bill is not yet generated count. For example, rows of types
            // X, X and Y where the Y row already has its bill give one distinct type, X, so
            // multipaymenttype becomes false and paytype becomes X, taken from the first
            // ungenerated row.
            long disTypeNum = payentity.stream().filter(o -> !o.getBoolean("e_paybillstatus")).map(o -> o.getDynamicObject("e_paymenttype")).distinct().count();
            if (disTypeNum == 1) {
                this.getModel().setValue("multipaymenttype", false);
                DynamicObject ePaymentType = null;
                for (DynamicObject entry : payentity) {
                    if (!entry.getBoolean("e_paybillstatus")) {
                        ePaymentType = entry.getDynamicObject("e_paymenttype");
                        break;
                    }
                }
                this.getModel().setValue("paytype", ePaymentType);
            } else if (disTypeNum > 1) {
                this.getModel().setValue("multipaymenttype", true);
                // With no default payment type found the method returns, leaving paytype as it was
                // while multipaymenttype is already true.
                if (paymentBillType == null || paymentBillType.length == 0) {
                    return;
                }
                this.getModel().setValue("paytype", paymentBillType[0]);
            } else if (disTypeNum == 0) {
                this.getModel().setValue("multipaymenttype", false);
                this.getModel().setValue("paytype", null);
            }
        } else {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // Same rule for receipts on the main entry, keyed by e_billstatus and e_receivingtype
            // and writing multireceivingtype and recpaytype.
            long disTypeNum = entryentity.stream().filter(o -> !o.getBoolean("e_billstatus")).map(o -> o.getDynamicObject("e_receivingtype")).distinct().count();
            if (disTypeNum == 1) {
                this.getModel().setValue("multireceivingtype", false);
                DynamicObject eReceivingType = null;
                for (DynamicObject entry : entryentity) {
                    if (!entry.getBoolean("e_billstatus")) {
                        eReceivingType = entry.getDynamicObject("e_receivingtype");
                        break;
                    }
                }
                this.getModel().setValue("recpaytype", eReceivingType);
            } else if (disTypeNum > 1) {
                this.getModel().setValue("multireceivingtype", true);
                // With no default receiving type found, recpaytype keeps its previous value while
                // multireceivingtype is already true.
                if (receivingBillType == null || receivingBillType.length == 0) {
                    return;
                }
                this.getModel().setValue("recpaytype", receivingBillType[0]);
            } else if (disTypeNum == 0) {
                this.getModel().setValue("multireceivingtype", false);
                this.getModel().setValue("recpaytype", null);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Clearing the changed flag before close keeps the values written through setValue during
        // binding from counting as unsaved changes.
        if ("close".equals(operateKey)) {
            this.getModel().setDataChanged(false);
        } else if ("claim".equals(operateKey)) {
            // The claim status is read fresh from cas_claimcenterbill by this record's id, not
            // from the form; only waiting, partly claimed or claimed records may be claimed. If no
            // record is found, every check is skipped and the operation goes ahead.
            DynamicObject[] loads = BusinessDataServiceHelper.load("cas_claimcenterbill", "id,claimstatus,billno", new QFilter[]{new QFilter("id", "=", this.getModel().getValue("id"))});
            if (!EmptyUtil.isEmpty(loads)) {
                if (!StringUtils.equals(loads[0].getString("claimstatus"), ClaimStatusEnum.WAIT.getValue())
                        && !StringUtils.equals(loads[0].getString("claimstatus"), ClaimStatusEnum.PART.getValue())
                        && !StringUtils.equals(loads[0].getString("claimstatus"), ClaimStatusEnum.CLAIMED.getValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("只有可认领的记录，才能进行认领操作", "NoticeListPlugin_11", "fi-cas-formplugin"));
                    args.setCancel(true);
                    return;
                }

                // 校验当前用户是否存在已提交的认领单
                QFilter qFilter = new QFilter("claimno", "=", loads[0].getString("billno"));
                QFilter billstatusQf = new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getValue());
                // Together with the bill number and claim type filters, this limits the search to
                // claim bills created by the current user, so other users' submitted bills do not
                // block the claim.
                QFilter creatorQf = new QFilter("creator", "=", Long.valueOf(RequestContext.get().getUserId()));
                QFilter claimtypeQf = new QFilter("claimtype", "=", ClaimTypeEnum.CLAIM.getValue());
                DynamicObject[] claimblls = BusinessDataServiceHelper.load("cas_claimbill", "id", new QFilter[]{qFilter, billstatusQf, creatorQf, claimtypeQf});
                if (claimblls.length > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("存在已提交的认领单，请撤销提交后修改，无需新增新认领单。", "NoticeListPlugin_9", "fi-cas-formplugin"));
                    args.setCancel(true);
                } else {
                    // 校验暂存的认领单
                    QFilter billstatusQf1 = new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue());
                    // A saved but unsubmitted claim bill of the current user is opened in a new
                    // tab and the operation is cancelled, so no second claim bill is created; the
                    // tip text travels as a custom parameter for the opened form. The claim
                    // continues only when neither a submitted nor a saved bill exists.
                    DynamicObject[] claimbllsSave = BusinessDataServiceHelper.load("cas_claimbill", "id,createtime", new QFilter[]{qFilter, billstatusQf1, creatorQf, claimtypeQf});
                    if (claimbllsSave.length >= 1) {
                        Object recentDateId = null;
                        Date recentDate = null;
                        // Each bill's creation time is compared with the first bill's; a bill
                        // created later than that one replaces the chosen id, and with a single
                        // bill that bill is opened.
                        for (DynamicObject claimbill : claimbllsSave) {
                            Date createtime = claimbill.getDate("createtime");
                            if (recentDate == null) {
                                recentDate = createtime;
                                recentDateId = claimbill.getPkValue();
                            }

                            recentDateId = createtime.compareTo(recentDate) > 0 ? claimbill.getPkValue() : recentDateId;
                        }

                        BillShowParameter showParameter = new BillShowParameter();
                        showParameter.setFormId("cas_claimbill");
                        showParameter.setPkId(recentDateId);
                        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

                        showParameter.setCustomParam("showTips", ResManager.loadKDString("存在暂存的认领单，已帮您打开，无需新增新认领单。", "NoticeListPlugin_10", "fi-cas-formplugin"));
                        this.getView().showForm(showParameter);
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult result = e.getOperationResult();
        // reject opens a modal reason form only when the operation succeeded; the status writes
        // happen later in closedCallBack under the notesigninreject action id.
        switch(operateKey) {
            case "reject":
                if (result.isSuccess()) {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setAppId("cas");
                    showParameter.setFormId("cas_noticeclaim_reject");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setCloseCallBack(new CloseCallBack(this, "notesigninreject"));
                    this.getView().showForm(showParameter);
                }
                break;
            // The claim status is set to confirmed and the form refreshed after claim without
            // checking the operation result.
            case "claim":
                //回刷认领状态
                this.getModel().setValue("claimstatus", ClaimStatusEnum.SURE.getValue());
                this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The changed flag is cleared on every close, so neither edits nor values set during
        // binding are reported as unsaved when the form closes.
        this.getModel().setDataChanged(false);
    }

    /**
     * Each hyperlink field maps to its own grid and target: e_claimbill on the main entry opens a
     * claim bill, e_billno on the detail entry a bank transaction record, e_ticketbillno on the
     * ticket entry a receivable bill found by draft bill number, and e_corebillno is handed to
     * RecClaimHelper. A negative row index is ignored for all four.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        String key = evt.getFieldName();
        DynamicObject entryRowEntity;
        // The clicked row's bill number is searched, the first match is opened in a new tab, and a
        // missing bill shows a tip instead.
        if (rowIndex > -1 && StringUtils.equals(key, "e_claimbill")) {
            entryRowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            String e_claimbill = entryRowEntity.getString("e_claimbill");
            QFilter billno = new QFilter("billno", "=", e_claimbill);
            DynamicObject[] ids = BusinessDataServiceHelper.load("cas_claimbill", "id", new QFilter[]{billno});
            if (ids.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("此认领单数据未找到,请检查该认领单是否被删除.", "ClaimNoticeEditPlugin_2", "fi-cas-formplugin"));
                return;
            }

            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("cas_claimbill");
            showParameter.setPkId(ids[0].getPkValue());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }

        // Detail rows hold numbers of bank transaction records, opened read-only through the
        // onlyView parameter.
        if (rowIndex > -1 && StringUtils.equals(key, "e_billno")) {
            entryRowEntity = this.getModel().getEntryRowEntity("detailentryentity", rowIndex);
            String e_billno = entryRowEntity.getString("e_billno");
            QFilter billno = new QFilter("billno", "=", e_billno);
            DynamicObject[] ids = BusinessDataServiceHelper.load("bei_transdetail_cas", "id", new QFilter[]{billno});
            if (ids.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("此银行收付处理单未找到,请检查该单是否被删除", "ClaimNoticeEditPlugin_21", "fi-cas-formplugin"));
                return;
            }
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("bei_transdetail_cas");
            showParameter.setPkId(ids[0].getPkValue());
            showParameter.setCustomParam("onlyView", "onlyView");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }

        // Ticket rows store the draft bill number, so the receivable bill is looked up by
        // draftbillno rather than billno.
        if (rowIndex > -1 && StringUtils.equals(key, "e_ticketbillno")) {
            entryRowEntity = this.getModel().getEntryRowEntity("ticketentryentity", rowIndex);
            String e_billno = entryRowEntity.getString("e_ticketbillno");
            QFilter billno = new QFilter("draftbillno", "=", e_billno);
            DynamicObject[] ids = BusinessDataServiceHelper.load("cdm_receivablebill", "id", new QFilter[]{billno});
            if (ids.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("此应收票据未找到,请检查该单是否被删除.", "ClaimNoticeEditPlugin_22", "fi-cas-formplugin"));
                return;
            }
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("cdm_receivablebill");
            showParameter.setPkId(ids[0].getPkValue());
            showParameter.setCustomParam("onlyView", "onlyView");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }

        if (rowIndex > -1 && StringUtils.equals(key, "e_corebillno")) {
            RecClaimHelper.openCoreBillNo(this.getView(), rowIndex);
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        EntryGridBindDataListener.super.entryGridBindData(e);

        // Rows whose bill is already generated are shaded grey and all other rows get their color
        // reset, but only when at least one row is generated; with none, no row colors are set.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if(EmptyUtil.isNoEmpty(entryEntity)){
            List<Integer> rowindex = new ArrayList<>(entryEntity.size());
            List<Integer> norowindex = new ArrayList<>(entryEntity.size());
            for(int j = 0 ; j < entryEntity.size() ; j++){
                if(entryEntity.get(j).getBoolean("e_billstatus")){
                    rowindex.add(j);
                } else {
                    norowindex.add(j);
                }
            }
            if(!rowindex.isEmpty()){

                int [] index = new int [rowindex.size()];
                for(int i = 0 ; i < rowindex.size() ; i++){
                    index [i] = rowindex.get(i);
                }
                String redColor = "#EFEFEF";
                EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
                entryGrid.setRowBackcolor(redColor,index);


                int [] noindex = new int [norowindex.size()];
                for(int i = 0 ; i < norowindex.size() ; i++){
                    noindex [i] = norowindex.get(i);
                }
                // A null color resets the background of the rows whose bill is not generated.
                entryGrid.setRowBackcolor(null,noindex);
            }
        }
    }

    /**
     * For the recticket business type, the trade number, counterparty, trade time and detail id
     * fields are relabelled as bill number, bill submitter full name, registration date and
     * acceptor name, the trade time is copied into registtime and bank fields are hidden; any
     * other type hides the draft bill fields instead.
     */
    private void changeCaption() {
        String businesstype = (String) this.getModel().getValue("businesstype");
        if ("recticket".equals(businesstype)) {
            FieldEdit tradedetailno = (FieldEdit) this.getView().getControl("tradedetailno");
            tradedetailno.setCaption(new LocaleString(ResManager.loadKDString("票据号", "NoticeEditPlugin_0", "fi-cas-formplugin")));
            FieldEdit oppunit = (FieldEdit) this.getView().getControl("oppunit");
            oppunit.setCaption(new LocaleString(ResManager.loadKDString("交票人全称", "NoticeEditPlugin_1", "fi-cas-formplugin")));
            FieldEdit tradetime = (FieldEdit) this.getView().getControl("tradetime");
            tradetime.setCaption(new LocaleString(ResManager.loadKDString("登记日期", "NoticeEditPlugin_2", "fi-cas-formplugin")));
            // registtime takes the trade time because the trade time field itself is hidden just
            // below.
            this.getModel().setValue("registtime", this.getModel().getValue("tradetime"));
            FieldEdit detailid = (FieldEdit) this.getView().getControl("detailid");
            detailid.setCaption(new LocaleString(ResManager.loadKDString("承兑人名称", "NoticeEditPlugin_3", "fi-cas-formplugin")));
            this.getView().setVisible(false, new String[]{"accountbank", "bank", "oppbanknumber", "oppbank", "tradetime"});
        } else {
            this.getView()
                    .setVisible(false, new String[]{"draftbilltype", "draftbillexpiredate", "drawername"});
        }
    }

    /**
     * Hides header fields that describe a single transaction, then appends one row per child
     * notice of this merged notice, to the detail grid for rec or pay types and to the ticket grid
     * for any other type.
     */
    private void getDataToEntry() {
        this.getView().setVisible(false, new String[]{"tradedetailno", "accountbank", "bank", "tradetime", "oppbanknumber", "oppbank", "bankdetailno", "detailid", "datasource", "draftbilltype", "draftbillexpiredate", "drawername", "description"});
        // Child notices are looked up by this notice's primary key.
        List<DynamicObject> margeBills = RecClaimHelper.getAllChildNoticeBill(this.getModel().getDataEntity().getPkValue());

        String type = (String) this.getModel().getValue("businesstype");
        if ("rec".equals(type) || "pay".equals(type)) {
            this.getView().setVisible(false, new String[]{"ticketdetail"});
            DynamicObjectCollection detailentryentity = (DynamicObjectCollection) this.getModel().getValue("detailentryentity");
            for (DynamicObject margeBill : margeBills) {
                DynamicObject addNew = detailentryentity.addNew();
                addNew.set("e_billno", margeBill.getString("tradedetailno"));
                addNew.set("e_tracebillno", margeBill.getString("detailid"));
                addNew.set("e_bankdetailno", margeBill.getString("bankdetailno"));

                addNew.set("e_bankaccount", margeBill.get("accountbank"));
                addNew.set("e_tracedate", margeBill.getDate("tradetime"));
                // A child notice without a bank leaves the opening bank name null.
                String bankName = margeBill.getDynamicObject("bank") == null ? null : margeBill.getDynamicObject("bank").getString("name");
                addNew.set("e_opeanbank", bankName);
                // The amount comes from reamount for rec and from payamount for pay.
                addNew.set("e_reamount", "rec".equals(type) ? margeBill.getBigDecimal("reamount") : margeBill.getBigDecimal("payamount"));
                addNew.set("e_oppunit", margeBill.getString("oppunit"));
                addNew.set("e_oppbanknumber", margeBill.getString("oppbanknumber"));
                addNew.set("e_oppbank", margeBill.getString("oppbank"));
                addNew.set("e_datasource", margeBill.getString("datasource"));
                addNew.set("e_description", margeBill.getString("description"));
            }
            // Rows were added directly to the entity collection, so the grid is refreshed to show
            // them.
            this.getView().updateView("detailentryentity");
        } else {
            this.getView().setVisible(false, new String[]{"detailentry"});
            DynamicObjectCollection detailentryentity = (DynamicObjectCollection) this.getModel().getValue("ticketentryentity");
            BigDecimal sumreamount = BigDecimal.ZERO;
            for (DynamicObject margeBill : margeBills) {
                DynamicObject addNew = detailentryentity.addNew();
                addNew.set("e_ticketbillno", margeBill.getString("tradedetailno"));
                addNew.set("e_ticketamount", margeBill.getBigDecimal("reamount"));
                // A child notice without a draft bill type gets an empty type name.
                String name = margeBill.getDynamicObject("draftbilltype") == null ? "" : margeBill.getDynamicObject("draftbilltype").getString("name");
                addNew.set("e_draftbilltype", name);
                addNew.set("e_ticketdescription", margeBill.getString("description"));
                addNew.set("e_ticketdate", margeBill.getDate("tradetime"));
                addNew.set("e_draftbillexpiredate", margeBill.getDate("draftbillexpiredate"));
                addNew.set("e_drawername", margeBill.getString("drawername"));
                addNew.set("e_ticketname", margeBill.getString("detailid"));
                addNew.set("e_ticketsource", margeBill.getString("datasource"));
                sumreamount = sumreamount.add(margeBill.getBigDecimal("reamount"));
            }
            this.getView().updateView("ticketentryentity");
        }
    }

    /**
     * Handles the reject reason window: with returned data under the notesigninreject id, it sets
     * this notice's claim status to 6 and writes the rejection onto the electronic sign record
     * named by the notice's sourceid.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        // Closing the window without data gives null return data, and nothing is changed.
        if (e.getReturnData() != null && e.getActionId().equals("notesigninreject")) {
            Map<String, Object> popWindowInfo = (Map<String, Object>) e.getReturnData();
            String rejectOpinion = (String) popWindowInfo.get("rejectOpinion");
            Long pkValue = (Long) getModel().getValue("id");
            // The notice is reloaded as cas_claimannounce by its own id, so the array holds at
            // most this one record.
            DynamicObject[] selectDys = BusinessDataServiceHelper.load(new Object[] {pkValue} ,
                    EntityMetadataCache.getDataEntityType("cas_claimannounce"));
            // sourceid links the notice to its cdm_electronic_sign_deal record, which is loaded by
            // these ids below.
            Object[] eleDraftIds = Arrays.stream(selectDys).map(o -> o.getLong("sourceid")).toArray();
            for (DynamicObject selectDy : selectDys) {
                selectDy.set("claimstatus", "6");
            }
            SaveServiceHelper.save(selectDys);
            // Only when a source id exists is the sign record marked with signopinion reject, the
            // typed opinion as remark and the current user's name, then the success tip and
            // refresh follow; otherwise the notice status change is saved with no message.
            if (eleDraftIds.length > 0) {
                DynamicObject[] eleDraftDys = BusinessDataServiceHelper.load(eleDraftIds, EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));
                for (DynamicObject eleDraftDy : eleDraftDys) {
                    eleDraftDy.set("signopinion", "reject");
                    eleDraftDy.set("remark", rejectOpinion);
                    eleDraftDy.set("username", RequestContext.get().getUserName());
                }
                SaveServiceHelper.save(eleDraftDys);
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "NoticeListPlugin_8", "fi-cas-formplugin"));
                this.getView().invokeOperation("refresh");
            }
        }
    }
}
