/*
 * Drives the edit form of a receipt change bill that is tied to a source receipt through
 * sourcebillid and sourcebilltype. While binding, it loads that receipt, stores in the page cache
 * whether any of its entry rows is settled (non-zero e_settledamt) or match-tagged, and uses the
 * same test to lock header fields, entry fields and row buttons. At save or submit,
 * beforeItemClick reloads the receipt and cancels if it has become matched since binding. Payer
 * type options are rebuilt from business type, receiving type and an org parameter, and settlement
 * number editing follows the settle type. After a successful submit or unsubmit, the view closes
 * itself and reopens the bill in a new main tab.
 */
package kd.fi.cas.formplugin.recchg;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.RecTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * Each override calls its parent method first, so the shared bill behaviour of BillEditPlugin runs
 * before the change-bill logic below.
 */
public class RecBillChangeEditPlugin extends BillEditPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the toolbar and the generatevoucher key is what routes the voucher button to
        // itemClick.
        this.addItemClickListeners(new String[]{"toolbarap", "generatevoucher"});
        fillRecType();
        // setEnable returns without changes when sourcebillid is empty, so this early call only
        // acts if the model already holds a source id; afterBindData calls it again once data is
        // bound.
        setEnable();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (key.equals("generatevoucher")) {
            // The voucher is generated only for the bill currently open, passed by primary key;
            // execOperateWithoutThrow reports failure in the OperationResult instead of throwing,
            // so the failure text is shown as a tip.
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            // 执行生成凭证操作
            OperationResult connOperate = OperateServiceHelper.execOperateWithoutThrow("generatevoucher",
                    "cas_recchgbill", new Object[]{pkValue}, OperateOption.create());
            if (connOperate.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.
                        loadKDString("操作成功",
                                "RecBillChangeEditPlugin_1",
                                "fi-cas-formplugin",
                                new Object[0]));
            } else {
                this.getView().showTipNotification(connOperate.getMessage());
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // The settle type filter is attached here, while the receiving type filter is attached in
        // registerListener.
        fillSettleType();
    }

    /**
     * 填充收款类型
     */
    private void fillRecType() {
        // The lookup list for receiving type is restricted to records whose enable field equals
        // "1".
        BasedataEdit receivabletypeF7 = (BasedataEdit) this.getControl("receivingtype");
        receivabletypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("enable", "=", "1");
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    //绑定数据之前获取recBill，判断是否匹配
    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        // The whole source bill is loaded by id and entity name, including the entry collection
        // that isMatchBoolean reads.
        Object sourcebillid = this.getModel().getValue("sourcebillid");
        String sourcebilltype = (String) this.getModel().getValue("sourcebilltype");
        DynamicObject recBill =
                BusinessDataServiceHelper.loadSingle(sourcebillid,sourcebilltype);
        // Whether the source receipt was matched at bind time; beforeItemClick compares it with a
        // fresh load of that receipt.
        this.getPageCache().put("matchBoolean", String.valueOf(isMatchBoolean(recBill)));
    }

    /**
     * 绑定数据后执行业务方法
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // changepayee is always hidden; changepayer is shown further down.
        this.getView().setVisible(Boolean.FALSE, new String[]{"changepayee"});
        Object sourcebillid = this.getModel().getValue("sourcebillid");
        Object sourcebilltype = this.getModel().getValue("sourcebilltype");
        // Only the listed fields of the source receipt are read, which include the settled amount
        // and match tag of each entry row, enough for isMatchBoolean.
        DynamicObject recBill = BusinessDataServiceHelper.loadSingle(sourcebilltype.toString(),
                "id,billstatus,org,payer,payername,accountcash,sourcebilltype,entry,entry.e_settledamt,entry."
                        + "e_matchselltag",
                new QFilter[]{new QFilter("id", "=", sourcebillid)});
        // The org parameter cs113 is read as an integer; only when it equals 2 does bizdate
        // editing depend on whether the source billstatus is "C".
        int changeType = SystemParameterHelper.
                getParameterInteger(recBill.getDynamicObject("org").getLong("id"), "cs113");
        if (changeType == 2) {
            this.getView().setEnable(Boolean.valueOf("C".equals(recBill.getString("billstatus"))),
                    new String[]{"bizdate"});
        }

        // This is the change bill's own status; for "B" or "C" both the change and save buttons
        // are hidden.
        String billStatus = (String) this.getModel().getValue("billstatus");
        if (CasHelper.isNotEmpty(billStatus) && ("B".equals(billStatus) || "C".equals(billStatus))) {
            this.getView().setVisible(false, new String[]{"btnchg"});
            this.getView().setVisible(false, new String[]{"btn_save"});
        }

        String sourceBillType = recBill.getString("sourcebilltype");
        //已经匹配
        boolean matchBoolean = isMatchBoolean(recBill);
        // Because && binds tighter than ||, the test reads (source type is cas_claimcenterbill) or
        // (receipt matched); either one locks receiving type editing.
        if (EmptyUtil.isNoEmpty(sourceBillType) && "cas_claimcenterbill".equals(sourceBillType) || matchBoolean) {
            //来源收款单类型为cas_claimcenterbill或已匹配时，分录行收款类型不可编辑
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"multireceivingtype"});
            // The lock is applied row by row to the change bill's current entry rows, not to the
            // source receipt's rows.
            DynamicObjectCollection entries = this.getModel().getEntryEntity("entry");
            for (int i = 0; i < entries.size(); i++) {
                this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"e_receivingtype"});
            }
        }

        // The source cash account is copied into this bill and its name shown on the label; both
        // are cached so enableSettleNum can restore them later.
        if (CasHelper.isNotEmpty(recBill.get("accountcash"))) {
            Object accountcashId = ((DynamicObject) recBill.get("accountcash")).getPkValue();
            String accountcashText = ((DynamicObject)recBill.get("accountcash")).getLocaleString("name").toString();
            this.getModel().setValue("accountcash", accountcashId);
            ((Label)this.getControl("payeebanknumv")).setText(accountcashText);
            this.getPageCache().put("accountcashId", accountcashId.toString());
            this.getPageCache().put("accountcashText", accountcashText);
        }
        // Clearing the changed flag here keeps the values set during binding from counting as user
        // edits.
        this.getModel().setDataChanged(false);
        this.getView().setVisible(Boolean.TRUE, new String[]{"changepayer"});
        this.getView().setEnable(Boolean.FALSE, new String[]{"billno"});
        this.getView().setEnable(Boolean.TRUE, new String[]{"payertype"});
        // Order matters: setVisibleBtn shows all row buttons, and the later setEnable may hide
        // add, copy and delete again; swapping them would show buttons that setEnable meant to
        // hide.
        enableSettleNum();
        setVisibleBtn();
        changeRecType();
        setVisableFromPermission();
        setEnable();
    }

    /**
     * 根据权限控制按钮显示
     */
    private void setVisableFromPermission() {
        //获取当前切换的组织id
        long orgId = RequestContext.get().getOrgId();
        //当前用户是否有权限
        boolean hasAudit = PermissionHelper.checkCurrentUserPermission(orgId, "cas_recchgbill", "47162f66000000ac");
        // Both checks use the org from the request context and two permission item ids on
        // cas_recchgbill; the first controls bar_auditnew and this one controls bar_delnew.
        boolean hasDelete = PermissionHelper.checkCurrentUserPermission(orgId, "cas_recchgbill", "4715e1f1000000ac");
        if (!hasAudit) {
            //隐藏审核按钮
            this.getView().setVisible(false, new String[]{"bar_auditnew"});
        }

        if (!hasDelete) {
            //隐藏删除按钮
            this.getView().setVisible(false, new String[]{"bar_delnew"});
        }
    }

    /**
     * 设置锁定不可编辑 当只有结算行或者来源类型为认领中心时候,不可编辑
     */
    private void setEnable() {
        // An empty source id means there is no receipt to check, so nothing is locked or hidden.
        Long sourceBillId = (Long) this.getModel().getValue("sourcebillid");
        if (sourceBillId == null) {
            return;
        }
        // The source is always loaded as cas_recbill here, whatever sourcebilltype holds on the
        // change bill.
        DynamicObject dbData = BusinessDataServiceHelper.loadSingle(sourceBillId,
                EntityMetadataCache.getDataEntityType("cas_recbill"));
        // This is the receipt's own source type, so the claim center rule is about where the
        // receipt came from.
        String sourceBillType = (String) dbData.get("sourcebilltype");
        DynamicObjectCollection recEntryCol = dbData.getDynamicObjectCollection("entry");
        // The same test as isMatchBoolean: the first row with a non-zero settled amount or a true
        // match tag sets the flag. Example: rows with settled amounts 0 and 50 give true.
        boolean matchBoolean = false;
        for (DynamicObject recEntry : recEntryCol) {
            BigDecimal amt = recEntry.getBigDecimal("e_settledamt");
            if (amt.compareTo(BigDecimal.ZERO) != 0 || recEntry.getBoolean("e_matchselltag")) {
                matchBoolean = true;
                break;
            }
        }

        //已匹配核心业务标识。打开之后不可以修改
        if (matchBoolean || "cas_claimcenterbill".equals(sourceBillType)) {
            //表头核心业务字段，不可编辑
            this.getView().setEnable(false, "bizdate");
            // Together with bizdate, these header fields stay locked for a matched or claim-center
            // receipt, and the payer change button is hidden.
            this.getView().setEnable(false, "receivingtype");
            this.getView().setEnable(false, "payertype");
            this.getView().setEnable(false, "fee");
            this.getView().setVisible(false, "changepayer");
        }
        //未匹配。整单控制匹配按钮不显示
        if (!matchBoolean) {
            // The match hit info is only useful once some row is matched, so it is hidden
            // otherwise.
            this.getView().setVisible(false, "matchhitinfo");
        }
        if ("cas_claimcenterbill".equals(sourceBillType)) {
            // Entry locks loop over this model's row count, so rows added after binding are not
            // covered until setEnable runs again.
            int iRow = this.getModel().getEntryRowCount("entry");
            for (int i = 0; i < iRow; i++) {
                this.getView().setEnable(false, i, "realreccompany");
                this.getView().setEnable(false, i, "e_fee");
                this.getView().setEnable(false, i, "e_settleorg");
                this.getView().setEnable(false, i, "e_material");
                this.getView().setEnable(false, i, "e_expenseitem");
                this.getView().setEnable(false, i, "e_receivableamt");
                this.getView().setEnable(false, i, "e_discountamt");
                this.getView().setEnable(false, i, "e_actamt");
                this.getView().setEnable(false, i, "project");
            }
        }
        // entryBoolean stays true only if every source row is settled or tagged; an empty entry
        // collection also leaves it true. Example: rows (0, untagged) and (100, untagged) give
        // matchBoolean true but entryBoolean false, so the header is locked while row buttons stay
        // visible.
        boolean entryBoolean = true;
        for (DynamicObject recEntry : recEntryCol) {
            BigDecimal amt = recEntry.getBigDecimal("e_settledamt");
            if (amt.compareTo(BigDecimal.ZERO) == 0 && !recEntry.getBoolean("e_matchselltag")) {
                entryBoolean = false;
                break;
            }
        }
        if (entryBoolean) {
            this.getView().setVisible(false,new String[]{"addrow"});
            this.getView().setVisible(false, new String[]{"copyentryrow"});
            this.getView().setVisible(false, new String[]{"deleterow"});
        }
    }

    /**
     * 切换收款类型时候，交易对象类型控制
     */
    private void changeRecType() {
        // Without a receiving type, the payer type options are left as they are.
        Object receivingType = this.getModel().getValue("receivingtype");
        if (receivingType != null) {
            ComboEdit payertypeCbo = (ComboEdit) this.getView().getControl("payertype");
            //业务类型
            String rectype = this.getValue("biztype").toString();
            //多收款类型
            boolean multiReceivingType = (Boolean)this.getModel().getValue("multireceivingtype");
            //收款组织
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            //收款类型
            DynamicObject receivingtype = (DynamicObject)receivingType;
            // When the org is empty, the select-all parameter is taken as false.
            boolean isSelectAllPayerType = false;
            //参数：是否选择所有交易对象类型
            if(EmptyUtil.isNoEmpty(org)){
                isSelectAllPayerType = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "selectallpayertype");
            }
            // Both branches start with employee, customer and supplier. Other and company are
            // added when multireceivingtype is set, and also, for other receipts, when the
            // receiving type is not part-receivable or is part-receivable with selectallpayertype
            // on. For sales, only the part-receivable case with the parameter on adds them.
            // Example: a sales receipt, not part-receivable, multi off, gives three options.
            List<ComboItem> comboItem = new ArrayList<>();
            //若业务类型为其他收款
            if (rectype.equals(RecTypeEnum.OtherRec.toString())) {
                //员工、客户、供应商都可选
                comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()),
                        AsstActTypeEnum.EMPLOYEE.getValue()));
                comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()),
                        AsstActTypeEnum.CUSTOMER.getValue()));
                comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()),
                        AsstActTypeEnum.SUPPLIER.getValue()));
                //如果勾选了多收款类型 ||（收款类型不为空 &&（收款类型不为已分组应收 ||（收款类型为已分组应收 && 参数为勾选所有交易对象类型）））
                if (multiReceivingType || EmptyUtil.isNoEmpty(receivingtype)
                        && (!receivingtype.getBoolean("ispartreceivable") || receivingtype.getBoolean("ispartreceivable") && isSelectAllPayerType)) {
                    //交易对象类型增加其他、公司
                    comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.OTHER.getName()),
                            AsstActTypeEnum.OTHER.getValue()));
                    comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.COMPANY.getName()),
                            AsstActTypeEnum.COMPANY.getValue()));
                }
                //隐藏物料，显示费用项目
                this.getView().setVisible(false, new String[]{"e_material"});
                // Other receipts post against expense items, so the material column is hidden.
                this.getView().setVisible(true, new String[]{"e_expenseitem"});
            } else { //若业务类型为对客户销售收款
                //客户、供应商、员工都可选
                comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()),
                        AsstActTypeEnum.CUSTOMER.getValue()));
                comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()),
                        AsstActTypeEnum.SUPPLIER.getValue()));
                comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()),
                        AsstActTypeEnum.EMPLOYEE.getValue()));
                //如果勾选了多收款类型 || （如果收款类型不为空 && 收款类型为已分组应收 && 参数为全选交易对象类型）
                if (multiReceivingType || EmptyUtil.isNoEmpty(receivingtype) && receivingtype.getBoolean("ispartreceivable") && isSelectAllPayerType) {
                    //交易对象类型增加其他、公司
                    comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.OTHER.getName()),
                            AsstActTypeEnum.OTHER.getValue()));
                    comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.COMPANY.getName()),
                            AsstActTypeEnum.COMPANY.getValue()));
                }
                //显示物料，隐藏费用项目
                this.getView().setVisible(true, new String[]{"e_material"});
                // The sales branch shows material and hides expense item, the reverse of the other
                // branch.
                this.getView().setVisible(false, new String[]{"e_expenseitem"});
            }
            // The built list replaces the combo's options each time, so the choices always reflect
            // the latest receiving type.
            payertypeCbo.setComboItems(comboItem);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Only delegates to the parent; no change-bill rule applies to plain clicks.
        super.beforeClick(evt);
    }


    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        EntryProp entryevent = e.getEntryProp();
        IDataModel model = this.getModel();
        // Only the main entry is guarded; deletes on other entries pass through.
        if ("entry".equals(entryevent.getName())) {
            // Each selected row is checked; one settled or tagged row cancels the whole delete,
            // and the error shows once per such row. Example: deleting rows 1 and 3 where row 3
            // has a settled amount of 20 deletes nothing.
            int[] idxs = e.getRowIndexs();
            for (int idx : idxs) {
                DynamicObject recEntry = model.getEntryRowEntity(entryevent.getName(), idx);
                BigDecimal amt = recEntry.getBigDecimal("e_settledamt");
                if (amt.compareTo(BigDecimal.ZERO) != 0 || recEntry.getBoolean("e_matchselltag")) {
                    this.getView().showErrorNotification(ResManager.
                            loadKDString("结算金额不等于0或者已匹配核心单据标识为是的数据不能删除",
                                    "RecBillChangeEditPlugin_2",
                                    "fi-cas-formplugin",
                                    new Object[0]));
                    e.setCancel(true);
                }
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        super.beforeItemClick(evt);
        String opKey = evt.getOperationKey();
        // Both checks below run for save and for submit alike.
        if ("submit".equals(opKey) || "save".equals(opKey)) {
            //比较收款单 表头实收金额(收款单收款金额)与表体收款金额
            BigDecimal actrecamt = (BigDecimal) this.getModel().getValue("actrecamt");
            BigDecimal actrecamtsour = (BigDecimal) this.getModel().getValue("actrecamtsour");
            // compareTo ignores scale, so 100.00 and 100.0 count as equal; a mismatch cancels but
            // the second check still runs, so two tips can appear.
            if (actrecamt.compareTo(actrecamtsour) != 0) {
                this.getView().showTipNotification(ResManager.
                        loadKDString("收款明细总金额与收款金额不一致",
                                "RecBillChangeEditPlugin_0",
                                "fi-cas-formplugin",
                                new Object[0]));
                evt.setCancel(true);
            }
            // The receipt is reloaded now, so a settlement or match made after the form opened is
            // seen.
            Object sourcebillid = this.getModel().getValue("sourcebillid");
            String sourcebilltype = (String) this.getModel().getValue("sourcebilltype");
            DynamicObject recBill =
                    BusinessDataServiceHelper.loadSingle(sourcebillid,sourcebilltype);
            //未匹配--> 已匹配
            boolean boundMatch = Boolean.parseBoolean(this.getPageCache().get("matchBoolean"));
            // Only the change from unmatched at bind time to matched now cancels; a missing cache
            // entry parses as false and counts as unmatched.
            if(!boundMatch && isMatchBoolean(recBill)){
                this.getView().showTipNotification(ResManager.
                        loadKDString("变更失败。收款单已结算/已匹配业务单据，请先前往应收模块反结算或者前往合同管理/销售管理取消匹配再发起变更。",
                                "RecBillChangeEditPlugin_01",
                                "fi-cas-formplugin",
                                new Object[0]));
                evt.setCancel(true);
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Without a result there is nothing to inspect, so nothing below runs.
        if (operationResult == null) {
            return;
        }
        boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
        // On successful submit, the default message is suppressed and the same bill is reopened as
        // cas_recchgbill in a new main tab.
        if ("submit".equals(opKey) && success == true) {
            afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
            DynamicObject dataEntity = this.getModel().getDataEntity();
            Long pkValue =(Long)dataEntity.getPkValue();
            Long sourcebillid = (Long) this.getModel().getValue("sourcebillid");
            String sourcebilltype = (String) this.getModel().getValue("sourcebilltype");
            //收款变更单打开
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("cas_recchgbill");
            showParameter.setCloseCallBack(new CloseCallBack(this, "recchgbill"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getOpenStyle().setTargetKey("content");
            // The content panel is hidden before the view closes and the new tab is shown.
            this.getView().setVisible(false, new String[]{"contentpanelflex"});
            // The new page is attached to this view's parent page and form, so a parent view must
            // exist.
            showParameter.setParentPageId(this.getView().getParentView().getFormShowParameter().getPageId());

            showParameter.setParentFormId(this.getView().getParentView().getFormShowParameter().getFormId());
            showParameter.setPkId(pkValue);
            // The view is closed before showForm, and the close callback ties the new page back to
            // this plugin.
            this.getView().close();
            this.getView().showForm(showParameter);
            List<Object> successPkIds = operationResult.getSuccessPkIds();

            //无审批记录时触发工作流
            if (null != successPkIds && successPkIds.size() > 0) {
                // The first successful primary key is the workflow business key; a process is
                // triggered only when no approval record exists for it yet.
                String busKey = String.valueOf(successPkIds.get(0));
                List<IApprovalRecordGroup> allApprovalRecord = WorkflowServiceHelper.getAllApprovalRecord(busKey);
                if (allApprovalRecord == null || allApprovalRecord.size() == 0) {
                    //用以触发工作流的后续流程
                    WorkflowServiceHelper.tryTriggerProcess(busKey, "submit", "cas_recchgbill", null);
                }
            }
            //构建推单关联关系 源 --> 变更单
            CasBotpHelper.deleteRation(sourcebillid,pkValue);
            // The link from source bill to change bill is deleted first and then saved again, so
            // it is rewritten on each successful submit.
            CasBotpHelper.saveRelation(sourcebilltype,sourcebillid, "cas_recchgbill", pkValue);
        } else if ("unsubmit".equals(opKey) && success == true) {
            // On unsubmit, the bill is reopened with the cas_recbill_change form instead of
            // cas_recchgbill.
            DynamicObject dataEntity = this.getModel().getDataEntity();
            Long pkValue =(Long)dataEntity.getPkValue();
            //收款变更单打开
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("cas_recbill_change");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getOpenStyle().setTargetKey("content");
            showParameter.setCloseCallBack(new CloseCallBack(this, "recchgbill"));
            showParameter.setParentPageId(this.getView().getParentView().getFormShowParameter().getPageId());

            showParameter.setParentFormId(this.getView().getParentView().getFormShowParameter().getFormId());
            showParameter.setPkId(pkValue);
            this.getView().close();
            this.getView().showForm(showParameter);
        } else if ("save".equals(opKey) && success == true) {
            // After a save, the payer change button is shown again.
            this.getView().setVisible(Boolean.TRUE, new String[]{"changepayer"});
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // "recchgbill" is the action id given to both reopened pages, so closing one of them makes
        // this plugin invoke the close operation.
        if ("recchgbill".equals(actionId)) {
            this.getView().invokeOperation("close");
        }
    }

    private void setVisibleBtn() {
        // All row buttons are shown first; setEnable later hides add, copy and delete when every
        // source row is settled or tagged.
        this.getView().setVisible(true, new String[]{"addrow", "copyentryrow", "deleterow", "moveentryup",
                "moveentrydown"});
    }

    private void enableSettleNum() {
        // A bank account takes precedence; the cash account branch runs only when no bank account
        // is set.
        Object accountbank = this.getModel().getValue("accountbank");
        Object accountcash = this.getModel().getValue("accountcash");
        if (CasHelper.isNotEmpty(accountbank)) {
            DynamicObject settletype = (DynamicObject) this.getModel().getValue("settletype");
            // Without a settle type, settlementtype is null, which matches none of the listed
            // values and so leaves the number editable.
            Object settlementtype = CasHelper.isEmpty(settletype) ? null : settletype.get("settlementtype");
            // settletnumber is editable unless the settle type's settlementtype is "6", "5" or
            // "1".
            if (!"6".equals(settlementtype) && !"5".equals(settlementtype) && !"1".equals(settlementtype)) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"settletnumber"});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"settletnumber"});
            }
        } else if (CasHelper.isNotEmpty(accountcash)) {
            // The cached id and name exist only if afterBindData found a cash account on the
            // source receipt; the id is set back as a string.
            String accountcashId = this.getPageCache().get("accountcashId");
            String accountcashText = this.getPageCache().get("accountcashText");
            this.getModel().setValue("accountcash", accountcashId);
            ((Label) this.getControl("payeebanknumv")).setText(accountcashText);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is compared and used.
        String propName = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // Handling stops only when both values are the same object or both are null.
        if (newValue == oldValue) {
            return;
        }
        switch (propName) {
            // A new settle type may change whether the settlement number is editable.
            case "settletype":
                enableSettleNum();
                break;
            // A new receiving type rebuilds the payer type options and the material and expense
            // item visibility.
            case "receivingtype":
                changeRecType();
                break;
            default:
                break;
        }
    }

    private void fillSettleType() {
        // The filter reads accountbank when the lookup opens, not when the listener is added.
        BasedataEdit settleTypeF7 = (BasedataEdit) this.getControl("settletype");
        settleTypeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            Object accountbank = this.getModel().getValue("accountbank");
            // With a bank account set, settle types whose settlementtype is "0" are excluded;
            // without one, only those are listed.
            QFilter qFilter = new QFilter("settlementtype", CasHelper.isNotEmpty(accountbank) ? "!=" : "=", "0");
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    //判断收款单分录是否已结算或已匹配
    private boolean isMatchBoolean(DynamicObject recBill) {
        // Returns true at the first entry row with a non-zero settled amount or a true match tag;
        // an empty entry collection gives false. Example: settled amounts 0 and 0 with one tagged
        // row give true.
        DynamicObjectCollection recEntryCol = recBill.getDynamicObjectCollection("entry");
         boolean matchBoolean = false;
        for (DynamicObject recEntry : recEntryCol) {
            BigDecimal amt = recEntry.getBigDecimal("e_settledamt");
            if (amt.compareTo(BigDecimal.ZERO) != 0 || recEntry.getBoolean("e_matchselltag")) {
                matchBoolean = true;
                break;
            }
        }
        return matchBoolean;
    }

}
