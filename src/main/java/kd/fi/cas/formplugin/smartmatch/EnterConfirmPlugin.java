/*
 * Drives the dialog that confirms smart-match results. It lists the cas_autocalresult records
 * whose number equals the thisOpnumber custom parameter, shows counts of matched and unmatched
 * records in labels, and lets the user confirm or cancel matches or generate bills for unmatched
 * records. The same thisOpnumber ties every step together: it filters the list, is passed to
 * LoadCalResultDataHelper when data is created, selects the records counted by changeTitle and
 * processed by ruleORHandOp, and is used on close to delete those records on a background thread.
 * The type parameter ("pay" or anything else) switches columns, buttons and label text, and opflag
 * chooses rule or hand processing.
 */
package kd.fi.cas.formplugin.smartmatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.cas.business.helper.ReceredWayHelper;
import kd.fi.cas.business.opservice.helper.LoadCalResultDataHelper;
import kd.fi.cas.enums.AutoMatchBillTypeEnum;
import kd.fi.cas.enums.MatchStatusEnum;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.enums.ResultSaveAutoMatchStatus;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 智能匹配结果确认
 */
public class EnterConfirmPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    /**
     * Wires clicks for btnok and btncancel, the toolbar, and hyperlinks in the result list.
     * paybtnok is not registered here; it reaches ruleORHandOp as an operation, through
     * beforeDoOperation.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel");

        this.addItemClickListeners("advcontoolbarap");
        BillList list = this.getControl("billlistap");
        list.addHyperClickListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        BillList list = this.getControl("billlistap");
        // Sorts by operation number and then rule name, so rows of one rule stay together.
        list.setOrderBy("number,rulename");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String thisOpnumber = (String)formShowParameter.getCustomParam("thisOpnumber");
        //根据自定义参数的操作编号过滤当前操作对应的单据
        QFilter numberFilter = new QFilter("number", "=", thisOpnumber);
        // Without this filter the list would show result rows of every operation, not just the one
        // that opened this dialog.
        list.setFilter(numberFilter);
        // The listener reads type again when the columns are built, so the hidden columns always
        // follow the current show parameter.
        list.addCreateListColumnsListener(new CreateListColumnsListener() {
            @Override
            public void createListColumns(BeforeCreateListColumnsArgs args) {
                List<IListColumn> listColumns = args.getListColumns();
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                String type = (String) formShowParameter.getCustomParam("type");
                for (IListColumn column : listColumns) {
                    String key = column.getListFieldKey();
                    // In "pay" mode the receipt columns (amount, keys starting with rectype) are
                    // hidden. In any other mode, including a missing type, the payment columns
                    // (payamount, keys starting with paytype) are hidden instead.
                    if (("amount".equals(key) || key.startsWith("rectype")) && "pay".equals(type)) {
                        column.setVisible(0);
                    } else if(("payamount".equals(key) || key.startsWith("paytype")) && !"pay".equals(type))
                        column.setVisible(0);
                }
            }
        });
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        // Only the num column opens a bill; clicks on other hyperlink fields are ignored.
        if ("num".equals(fieldName)) {
            BillList list = this.getControl("billlistap");
            int rowIndex = event.getRowIndex();
            //获取焦点行单据pk
            Object focusRowPkId = list.getFocusRowPkId();
            // Loads the whole result record of the focused row, because its entry collection holds
            // the bill ids that the list row does not carry.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(focusRowPkId,"cas_autocalresult");
            DynamicObjectCollection col = obj.getDynamicObjectCollection("entryentity");
            //去匹配对应的具体的单据实体
            //预估0为银行流水，1为收款单或付款单
            DynamicObject bizDO = col.get(rowIndex%2);
            String billId = bizDO.getString("billid");
            //获取单据类型
           String billFlag = LoadCalResultDataHelper.getBizBillType(bizDO);
           //打开当前的详细单据页面
            BillShowParameter showParameter = new BillShowParameter();
            // The form id comes from the entry's own bill type, so one link can open different
            // bill forms depending on the row.
            showParameter.setFormId(billFlag);
            showParameter.setPkId(billId);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
       String type = (String)formShowParameter.getCustomParam("type");
       // Only one confirm button stays visible: paybtnok in "pay" mode, btnok otherwise.
       if("pay".equals(type)){
           this.getView().setVisible(false,"btnok");
       }else{
           this.getView().setVisible(false,"paybtnok");
       }
        String thisOpnumber = (String)formShowParameter.getCustomParam("thisOpnumber");
       // Runs with the same operation number that later filters the list and the title counts,
       // before afterBindData calls changeTitle.
       LoadCalResultDataHelper.loadCalResultData(thisOpnumber);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Counts are recomputed on every bind, so the labels reflect the records as loaded at that
        // moment.
        changeTitle();
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String thisOpnumber = (String)formShowParameter.getCustomParam("thisOpnumber");
        // The delete is skipped when no operation number was passed, so no filter is built from an
        // empty value.
        if(!CasHelper.isEmpty(thisOpnumber)){
            //删除当前操作数据
            asynDelThisOpData(thisOpnumber);
        }

    }

    /**
     * 关闭当前的核对确认页面，重新调度任务去删除自动核对的结果表数据
     *
     * @param thisOpnumber 当前操作编号
     */
    public void asynDelThisOpData(Object thisOpnumber) {
        //开启线程异步删除自动核对的结果表数据
        ThreadPools.executeOnceIncludeRequestContext("delThisOpNumber", new Runnable() {
            @Override
            public void run() {
                // The captured operation number is the only filter, so every result row of this
                // operation is removed, whatever its match status.
                QFilter thisOpnumberFilter = new QFilter("number", "=", thisOpnumber);
                //批量删除当前操作对应的智能核对结果临时数据
                DeleteServiceHelper.delete("cas_autocalresult", new QFilter[]{thisOpnumberFilter});
            }
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // btncancel returns this map empty. The parent can tell a cancel from a processed result
        // because the map then has neither successPkIds nor operateResultMap.
        Map<String,Object> returnData = new HashMap<String,Object>();
        switch (key) {
            case "btnok": {
                //进行规则处理
                ruleORHandOp();
                break;
            }
            case "btncancel": {
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        // Sets batch size "0" for every operation started from this form, before the
        // operation-specific options below.
        op.getOption().setVariableValue("batchop_batchsize", String.valueOf(0));
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "confirmmatch": {
                BillList list = this.getControl("billlistap");
                ListSelectedRowCollection rows = list.getSelectedRows();
                // The selected primary keys are sent as one comma-joined string, e.g. keys 101 and
                // 102 become "101,102". The operation service must split this string again.
                op.getOption().setVariableValue("selectedRowsData", StringUtils.join(rows.getPrimaryKeyValues(), ","));
                break;
            }
        }

        switch (operateKey) {
            case "cancelmatch": {
                BillList list = this.getControl("billlistap");
                ListSelectedRowCollection rows = list.getSelectedRows();
                // Same encoding as confirmmatch, so both operations read selectedRowsData the same
                // way.
                op.getOption().setVariableValue("selectedRowsData", StringUtils.join(rows.getPrimaryKeyValues(), ","));
                break;
            }
        }
        switch (operateKey) {
            // paybtnok is a toolbar operation rather than a registered click, so its bill
            // generation starts here. It uses the same routine as btnok.
            case "paybtnok": {
                //进行规则处理
               ruleORHandOp();
                break;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        BillList list = this.getControl("billlistap");
        String key = evt.getOperateKey();
        // The list changes only when the operation reports success; a failed confirm leaves the
        // selection and labels untouched.
        if ("confirmmatch".equals(key) && evt.getOperationResult().isSuccess()) {
            list.clearSelection();
            list.refresh();
            // Recounts after refresh, because confirming changes match statuses and may disable
            // the confirm buttons.
            changeTitle();
            this.getView().showSuccessNotification(ResManager.loadKDString("匹配成功!", "EnterConfirmPlugin_0", "fi-cas-formplugin", new Object[0]));
        }

        if ("cancelmatch".equals(key) && evt.getOperationResult().isSuccess()) {
            list.clearSelection();
            list.refresh();
            // Same refresh path as confirmmatch, so cancelled matches can re-enable the confirm
            // buttons.
            changeTitle();
            this.getView().showSuccessNotification(ResManager.loadKDString("取消匹配成功!", "EnterConfirmPlugin_1", "fi-cas-formplugin", new Object[0]));
        }
    }

    /**
     * 根据传参对各行显示进行标题拼接
     */
    private void changeTitle() {
        Label titleLabel = this.getControl("labelap");
        Label autoMatchLabel = this.getControl("labelap1");
        Label matchedLabel = this.getControl("labelap3");
        Label noMatchLabel = this.getControl("labelap5");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String type = (String)formShowParameter.getCustomParam("type");
        String failIds = (String)formShowParameter.getCustomParam("failIds");
        String thisOpnumber = (String)formShowParameter.getCustomParam("thisOpnumber");
        //根据自定义操作编号去加载单据
        QFilter numberFilter = new QFilter("number", "=", thisOpnumber);
        // Only id and matchstatus are loaded, which is enough for counting.
        DynamicObject[] objs = BusinessDataServiceHelper.load("cas_autocalresult", "id,matchstatus",
                new QFilter[]{numberFilter});
        // When no records exist for this operation, the labels and buttons are left as they were.
        if (!CasHelper.isEmpty(objs) && objs.length > 0) {
            int size = objs.length;
            int count_nomatch = 0;
            int count_matched = 0;
            for (DynamicObject obj : objs) {
                String matchStatus = obj.getString("matchstatus");
                // Statuses other than these two are counted in neither group. For 5 records with 2
                // AlMATCH, 1 UNMATCH and 2 others, the labels show 2 and 1, while the auto-match
                // text still says 5.
                if (ResultSaveAutoMatchStatus.AlMATCH.getValue().equals(matchStatus)) {
                    count_matched++;
                } else if (ResultSaveAutoMatchStatus.UNMATCH.getValue().equals(matchStatus)) {
                    count_nomatch++;
                }
            }
            String selectedSize = (String)formShowParameter.getCustomParam("selectedSize");
            String successIds = (String)formShowParameter.getCustomParam("successIds");
            // selectedSize, successIds and failIds are taken as strings from the caller and
            // formatted unchanged. A missing parameter is formatted as "null".
            String titleText = String.format(ResManager.loadKDString("所选的%1$s条记录中，%2$s条已入账成功，%3$s条失败", "EnterConfirmPlugin_2", "fi-cas-formplugin", new Object[0])+"，",selectedSize,
                    successIds,failIds);

            String autoMatchText = String.format(ResManager.loadKDString("另外%s条可进行自动匹配", "EnterConfirmPlugin_3", "fi-cas-formplugin", new Object[0])+"，",size);
            String matchedText = count_matched + "";
            String noMatchText = count_nomatch + "";

            titleLabel.setText(titleText);
            autoMatchLabel.setText(autoMatchText);
            matchedLabel.setText(matchedText);
            noMatchLabel.setText(noMatchText);
            if("pay".equals(type)){
                // labelap6 gets text only in "pay" mode; otherwise it keeps whatever the form
                // defines.
                Label payBillLabel = this.getControl("labelap6");
                payBillLabel.setText(ResManager.loadKDString("条记录生成付款单。", "EnterConfirmPlugin_4", "fi-cas-formplugin", new Object[0]));
            }
            // Both confirm buttons are disabled when nothing is unmatched, since there is nothing
            // left to generate bills for. Only one of them is visible anyway.
            if(count_nomatch<=0){
                this.getView().setEnable(false,"btnok","paybtnok");
            }else{
                this.getView().setEnable(true,"btnok","paybtnok");
            }
        }
    }

    /**
     * 自定义按钮，根据操作标志进行处理
     * 操作标志有2种
     * 第一种为rule，根据规则进行处理
     * 第二种为hand，根据手动指定返回的前台传参进行处理
     */
    private void ruleORHandOp() {
        Map<String, Object> returnData = new HashMap<String, Object>();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<Object> successPkIds = new ArrayList<>();
        String thisOpnumber = (String)formShowParameter.getCustomParam("thisOpnumber");
        //根据自定义操作编号去加载单据
        QFilter numberFilter = new QFilter("number", "=", thisOpnumber);
        // entryentity.record is loaded because the bill type in the second entry decides the
        // target entity below.
        DynamicObject[] resultArr = BusinessDataServiceHelper.load("cas_autocalresult",
                "id,matchstatus,entryentity,entryentity.billid,entryentity.record", new QFilter[]{numberFilter});
        if (!CasHelper.isEmpty(resultArr) && resultArr.length > 0) {
            Set<Long> detailIds = new HashSet<>();
            for (DynamicObject obj : resultArr) {
                String matchStatus = obj.getString("matchstatus");
                // Only records with the UNSMARTMATCH status feed bill generation. Their first
                // entry's billid, the bank flow side, is collected. The set drops duplicates, so
                // two result rows sharing one flow generate once.
                if (MatchStatusEnum.UNSMARTMATCH.getValue().equals(matchStatus)) {
                    DynamicObjectCollection col = obj.getDynamicObjectCollection("entryentity");
                    //预估0为银行流水，1为收款单或付款单
                    DynamicObject detail = col.get(0);
                    Long detailId = detail.getLong("billid");
                    detailIds.add(detailId);
                }
            }
            //操作标识 rule为规则处理，hand为手动处理
            String opflag = (String) formShowParameter.getCustomParam("opflag");
            // Any opflag other than "rule" or "hand" does nothing, and the dialog stays open.
            if ("rule".equals(opflag)) {
                //根据生单规则进行处理
                DynamicObjectCollection col = resultArr[0].getDynamicObjectCollection("entryentity");
                String operateFlag = "pushandsave";
                String detailEntityName = "bei_transdetail_cas";
                //预估0为银行流水，1为收款单或付款单
                if (Arrays.asList(AutoMatchBillTypeEnum.RECBILL.getValue(), AutoMatchBillTypeEnum.TRANSUP.getValue()).contains(col.get(1).getString("record"))) {
                    detailEntityName = "bei_intelrec";
                } else if (Arrays.asList(AutoMatchBillTypeEnum.PAYBILL.getValue(), AutoMatchBillTypeEnum.AGENTPAYBILL.getValue(), AutoMatchBillTypeEnum.TRANSDOWN.getValue(), AutoMatchBillTypeEnum.TRANSHANDLEBILL.getValue()).contains(col.get(1).getString("record"))) {
                    detailEntityName = "bei_intelpay";
                }
                OperateOption create = OperateOption.create();

                 /*  手动记录处理的结果 */
                Boolean errorFlag = Boolean.FALSE;
                List<Object> succIdList = new ArrayList<>();
                OperationResult result = new OperationResult();
                Iterator<Long> it = detailIds.iterator();
                // Each id is pushed in its own call so that one failure does not stop the rest.
                // Example: for ids A, B, C where B throws, succIdList ends as [A, C] and one error
                // is recorded.
                while (it.hasNext()) {
                    Long detailId = it.next();
                    try {
                        OperateServiceHelper.execOperate(operateFlag, detailEntityName,
                                new Object[]{detailId}, create);
                        succIdList.add(detailId);
                        // succIdList is the same list object each time, so the result's success
                        // ids grow with every successful push.
                        result.setSuccess(true);
                        result.setSuccessPkIds(succIdList);
                    } catch (Exception ee) {
                        errorFlag = Boolean.TRUE;
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setLevel(ErrorLevel.Error);
                        operateErrorInfo.setPkValue(detailId);
                        operateErrorInfo.setMessage(ee.getMessage());
                        result.addErrorInfo(operateErrorInfo);
                    }

                }
                if (errorFlag) {
                    // totalCount is the number of distinct ids tried, e.g. 3 in the A, B, C
                    // example, against a successCount of 2.
                    result.setBillCount(detailIds.size());
                    Map<String, Object> returnDataMap = new HashMap<>();
                    List<OperateErrorInfo> allErrorInfo = result.getAllErrorInfo();
                    List<String> allErrorInfoList = new ArrayList<>(allErrorInfo.size());
                    for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                        allErrorInfoList.add(operateErrorInfo.getMessage());
                    }
                    returnDataMap.put("allErrorInfoList", allErrorInfoList);
                    returnDataMap.put("totalCount", result.getBillCount());
                    returnDataMap.put("successCount", result.getSuccessPkIds().size());

                    //将错误信息放到returnData中返回父页面
                    returnData.put("operateResultMap", returnDataMap);
                    // The error summary goes back to the parent, which presents totalCount,
                    // successCount and the messages.
                    this.getView().returnDataToParent(returnData);
                    this.getView().close();
                } else {
                    // The receive way is recorded as RULE only when every id succeeded. After a
                    // partial failure no id gets it, not even the ones that were pushed.
                    ReceredWayHelper.setReceredWay(detailIds.toArray(), ReceredWayEnum.RULE.getValue());
                }

                // After a partial failure this block also runs. The parent then receives the same
                // map again, now holding both operateResultMap and successPkIds.
                if (result != null && result.isSuccess()) {
                    successPkIds.addAll(result.getSuccessPkIds());
                    returnData.put("successPkIds", successPkIds);
                    this.getView().returnDataToParent(returnData);
                    this.getView().close();
                }
            } else if ("hand".equals(opflag)) {
                //根据弹窗进行处理
                //根据智能匹配对应的生单规则进行处理
                DynamicObjectCollection col = resultArr[0].getDynamicObjectCollection("entryentity");
                String operateFlag = "pushandsave";
                String detailEntityName = "bei_transdetail_cas";
                // The hand branch recognises fewer record types than the rule branch. TRANSUP,
                // TRANSDOWN and TRANSHANDLEBILL fall through to bei_transdetail_cas here.
                if (AutoMatchBillTypeEnum.RECBILL.getValue().equals(col.get(1).getString("record"))) {
                    detailEntityName = "bei_intelrec";
                } else if (AutoMatchBillTypeEnum.PAYBILL.getValue().equals(col.get(1).getString("record")) || AutoMatchBillTypeEnum.AGENTPAYBILL.getValue().equals(col.get(1).getString("record"))) {
                    detailEntityName = "bei_intelpay";
                }
                String handparam = (String) this.getView().getFormShowParameter().getCustomParam("handparam");
                OperateOption create = OperateOption.create();
                // The caller's handparam string is passed unchanged to the push operation as the
                // returnDataByOpHand option. That is the only input difference from the rule
                // branch.
                create.setVariableValue("returnDataByOpHand", handparam);

                /*  手动记录处理的结果 */
                Boolean errorFlag = Boolean.FALSE;
                List<Object> succIdList = new ArrayList<>();
                OperationResult result = new OperationResult();
                Iterator<Long> it = detailIds.iterator();
                while (it.hasNext()) {
                    Long detailId = it.next();
                    try {
                        // Same per-id push and error capture as the rule branch, with the same
                        // shared success list.
                        OperateServiceHelper.execOperate(operateFlag, detailEntityName,
                                new Object[]{detailId}, create);
                        succIdList.add(detailId);
                        result.setSuccess(true);
                        result.setSuccessPkIds(succIdList);
                    } catch (Exception ee) {
                        errorFlag = Boolean.TRUE;
                        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                        operateErrorInfo.setLevel(ErrorLevel.Error);
                        operateErrorInfo.setPkValue(detailId);
                        operateErrorInfo.setMessage(ee.getMessage());
                        result.addErrorInfo(operateErrorInfo);
                    }

                }
                if (errorFlag) {
                    result.setBillCount(detailIds.size());
                    Map<String, Object> returnDataMap = new HashMap<>();
                    List<OperateErrorInfo> allErrorInfo = result.getAllErrorInfo();
                    List<String> allErrorInfoList = new ArrayList<>(allErrorInfo.size());
                    for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                        allErrorInfoList.add(operateErrorInfo.getMessage());
                    }
                    returnDataMap.put("allErrorInfoList", allErrorInfoList);
                    returnDataMap.put("totalCount", result.getBillCount());
                    // Counts follow the same rules as in the rule branch: distinct ids tried
                    // against successful pushes.
                    returnDataMap.put("successCount", result.getSuccessPkIds().size());

                    //将错误信息放到returnData中返回父页面
                    returnData.put("operateResultMap", returnDataMap);
                    this.getView().returnDataToParent(returnData);
                    this.getView().close();
                } else {
                    // Marks the ids with the HAND receive way, again only when no push failed.
                    ReceredWayHelper.setReceredWay(detailIds.toArray(), ReceredWayEnum.HAND.getValue());
                }

                // As in the rule branch, a partial success sends the map to the parent a second
                // time, with successPkIds added beside the error summary.
                if (result != null && result.isSuccess()) {
                    successPkIds.addAll(result.getSuccessPkIds());
                    returnData.put("successPkIds", successPkIds);
                    this.getView().returnDataToParent(returnData);
                    this.getView().close();
                }
            }
        }
    }

}
