/*
 * Lets a user hand-pick business bills to match against bank transaction details whose ids, total
 * amount, account, currency and direction arrive as custom parameters of the form. When the form
 * opens it fills the bill-type combo for the pay or the receiving side. A click on billno builds
 * query filters and opens a selection list, and the list's close callback reads the chosen bills
 * and writes them into entryentity rows. initMatchAmount then shares the transaction total across
 * those rows. After a successful btnok, the summed unmatched amounts are checked against that
 * total, and confirmToAccount sends one AutoMatchInfoParam per link to a remote service and
 * closes. The page cache key "billtype" keeps all rows on one bill type between events.
 */
package kd.fi.cas.formplugin.workbench;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedata.query.BillTypeQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.MatchAmountDealHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ReceredWayEnum;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.param.AutoMatchInfoParam;

/**
 * 手工选择业务单据插件
 *
 */
public class HandSelectBillPlugin extends AbstractFormPlugin {

    /**
     * Shared logger; showBillF7 writes the final list filter to it so the conditions used for a
     * match can be traced.
     */
    private static Log logger = LogFactory.getLog(HandSelectBillPlugin.class);

    /**
     * Callback id of the "continue anyway" confirm from afterDoOperation; confirmCallBack compares
     * against the same literal rather than this constant.
     */
    public static final String IS_ENABLE_CALLBACK = "is_enable_callback";

    /**
     * Callback id of the "clear the other rows" confirm raised when row 0 changes bill type; also
     * matched by literal in confirmCallBack.
     */
    public static final String IS_CLEAR_CALLBACK = "is_clear_callback";
    /**
     * Key used in the getBillField map to name the entry property of bill types that can be
     * matched per entry; its value is in turn a key to that entry's columns.
     */
    private static final String entrykey ="entrykey";

    /**
     * Registers billno as clickable so that click can open the bill selection list instead of
     * ordinary editing.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{"billno"});
    }

    /**
     * Builds the bill-type combo before the form shows: five types are offered on both sides, the
     * pay side adds agent pay, transfer-down and transfer-handle bills, and any other "type" value
     * adds receipt and transfer-up bills instead. The header labels are filled last through
     * changeTitle.
     */
    @Override
    public void initialize() {
        super.initialize();
        String customParam = (String) getView().getFormShowParameter().getCustomParam("type");
        List<ComboItem> comboItems = new ArrayList();

        ComboItem exchangebillci = new ComboItem();
        exchangebillci.setCaption(new LocaleString(SourceBillTypeEnum.EXCHANGEBILL.getName()));
        exchangebillci.setValue(SourceBillTypeEnum.EXCHANGEBILL.getValue());
        comboItems.add(exchangebillci);

        ComboItem paybillci = new ComboItem();
        paybillci.setCaption(new LocaleString(SourceBillTypeEnum.PAYBILL.getName()));
        paybillci.setValue(SourceBillTypeEnum.PAYBILL.getValue());
        comboItems.add(paybillci);

        ComboItem synonymci = new ComboItem();
        synonymci.setCaption(new LocaleString(SourceBillTypeEnum.PAYBILL_SYNONYM.getName()));
        synonymci.setValue(SourceBillTypeEnum.PAYBILL_SYNONYM.getValue());
        comboItems.add(synonymci);

        ComboItem spanCi = new ComboItem();
        spanCi.setCaption(new LocaleString(SourceBillTypeEnum.PAYBILL_SPAN.getName()));
        spanCi.setValue(SourceBillTypeEnum.PAYBILL_SPAN.getValue());
        comboItems.add(spanCi);

        ComboItem cashCi = new ComboItem();
        cashCi.setCaption(new LocaleString(SourceBillTypeEnum.PAYCASHBILL.getName()));
        cashCi.setValue(SourceBillTypeEnum.PAYCASHBILL.getValue());
        comboItems.add(cashCi);

        // Only the exact string "pay" selects the paying side; a null or any other value falls
        // through to the receiving set.
        if ("pay".equals(customParam)) {
            ComboItem agentpaybillci = new ComboItem();
            agentpaybillci.setCaption(new LocaleString(SourceBillTypeEnum.AGENTPAYBILL.getName()));
            agentpaybillci.setValue(SourceBillTypeEnum.AGENTPAYBILL.getValue());
            comboItems.add(agentpaybillci);

            ComboItem transdownbill = new ComboItem();
            transdownbill.setCaption(new LocaleString(SourceBillTypeEnum.TRANSDOWNBILL.getName()));
            transdownbill.setValue(SourceBillTypeEnum.TRANSDOWNBILL.getValue());
            comboItems.add(transdownbill);

            ComboItem transhandlebill = new ComboItem();
            transhandlebill.setCaption(new LocaleString(SourceBillTypeEnum.TRANSHANDLEBILL.getName()));
            transhandlebill.setValue(SourceBillTypeEnum.TRANSHANDLEBILL.getValue());
            comboItems.add(transhandlebill);
        } else {
            ComboItem recbillci = new ComboItem();
            recbillci.setCaption(new LocaleString(SourceBillTypeEnum.RECBILL.getName()));
            recbillci.setValue(SourceBillTypeEnum.RECBILL.getValue());
            comboItems.add(recbillci);

            ComboItem transupbill = new ComboItem();
            transupbill.setCaption(new LocaleString(SourceBillTypeEnum.TRANSUPBILL.getName()));
            transupbill.setValue(SourceBillTypeEnum.TRANSUPBILL.getValue());
            comboItems.add(transupbill);
        }

        // Replacing the items here means a billtype value outside this list cannot be picked on
        // this form.
        ComboEdit payerTypeField = (ComboEdit) this.getControl("billtype");
        payerTypeField.setComboItems(comboItems);
        changeTitle();
    }

    /**
     * Keeps every entry row on a single bill type and clears dependent fields when a bill number
     * is removed. The accepted type is remembered in the page cache under "billtype" so later rows
     * and the confirm callbacks can compare against it.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeData = e.getChangeSet();
        String propertyName = e.getProperty().getName();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        // Same reference (including both null) means nothing changed, so no check or clearing
        // runs.
        if (newValue == oldValue) {
            return;
        }
        if ("billtype".equals(propertyName)) {
            int rowIndex = changeData[0].getRowIndex();
            // An emptied billtype is not allowed; the old value is written back, which fires this
            // handler again with non-empty data.
            if (CasHelper.isEmpty(newValue)) {
                this.getModel().setValue("billtype", oldValue, rowIndex);
                return;
            }
            String billtype = (String) this.getModel().getValue("billtype", rowIndex);
            String billtype1 = (String) this.getPageCache().get("billtype");
            // Row 0 sets the type for the grid. Changing it while other rows exist or any row
            // already holds a bill asks before wiping them; the cache is not updated here, so a
            // Cancel in confirmCallBack can restore the previous type.
            if (rowIndex == 0 && !billtype.equals(billtype1)) {
                DynamicObjectCollection entryData = this.getModel().getEntryEntity("entryentity");
                // Example: one row holding bill id 12 counts as data; a single row whose billid is
                // 0 does not, so the change is accepted silently.
                if (entryData.size() > 1 || entryData.stream().anyMatch(o -> Long.compare(o.getLong("billid"), 0L) != 0)) {
                    this.getView().showConfirm(ResManager.loadKDString("所选单据类型已改变,分录后面数据将被清除,是否确认清除？", "HandSelectBillPlugin_0", "fi-cas-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("is_clear_callback", this));
                    return;
                }
            } else if (CasHelper.isNotEmpty(billtype) && CasHelper.isNotEmpty(billtype1) && !billtype.equals(billtype1)) {
                this.getModel().setValue("billtype", billtype1, rowIndex);
                this.getView().showTipNotification(ResManager.loadKDString("所选单据类型必须相同,请检查。", "HandSelectBillPlugin_1", "fi-cas-formplugin", new Object[0]));
                return;
            }
            // Reached when the change is accepted, so the cache always holds the last type allowed
            // for the grid.
            this.getPageCache().put("billtype", (String) billtype);
        } else if ("billno".equals(propertyName) && CasHelper.isEmpty(newValue)) {
            int rowIndex = changeData[0].getRowIndex();
            List<String> entryFieldList = Arrays.asList("billno", "amount", "billid", "tracetype", "unmatchamount", "billentryid", "matchamount");
            for (String entryField : entryFieldList) {
                this.getModel().setValue(entryField, (Object) null, rowIndex);
            }
        }

    }

    /**
     * Only the billno control is handled; other clicks go to the base class only.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        if (StringUtils.equals("billno", key)) {
            showBillF7();
        }
    }

    /**
     * Opens the list of the current row's bill type, filtered to bills that can match the
     * transaction's account, currency and direction. The result comes back through closedCallBack
     * with action id "selectbillno".
     */
    private void showBillF7() {
        int currrow = this.getModel().getEntryCurrentRowIndex("entryentity");
        String billtype = (String) this.getModel().getValue("billtype", currrow);
        if (CasHelper.isEmpty(billtype)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先填写单据类型", "HandSelectBillPlugin_2", "fi-cas-formplugin", new Object[0]));
        } else {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String oppbanknumber = (String) formShowParameter.getCustomParam("oppbanknumber");
            String type = (String) formShowParameter.getCustomParam("type");
            Object orgId = formShowParameter.getCustomParam("orgId");
            // Paying bills matched from the receiving side are filtered by the counterparty
            // account numbers in oppbanknumber (parsed as JSON in getBillQFilter), so the list is
            // refused when it is empty.
            if ("cas_paybill".equals(billtype) && !"pay".equals(type) && CasHelper.isEmpty(oppbanknumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("交易明细对方账号为空，无法匹配付款单。", "HandSelectBillPlugin_14", "fi-cas-formplugin", new Object[0]));
            } else {
                Object obj = formShowParameter.getCustomParam("accountbank");
                // accountbank and currency must be present: String.valueOf(null) yields "null",
                // which Long.parseLong rejects with NumberFormatException.
                Long accountbank = Long.parseLong(String.valueOf(obj));
                obj = formShowParameter.getCustomParam("currency");
                Long currency = Long.parseLong(String.valueOf(obj));
                List<QFilter> qFilterList = this.getBillQFilter(billtype, type, accountbank, currency, oppbanknumber, orgId);
                // When no condition at all was produced, the list is not opened at all rather than
                // shown unfiltered.
                if (qFilterList == null || qFilterList.size() < 1) {
                    return;
                }

                ListShowParameter lsp = ShowFormHelper.createShowListForm(billtype, true, 2);
                lsp.setCustomParam("ismergerows", Boolean.FALSE);
                lsp.getListFilterParameter().getQFilters().addAll(qFilterList);
                // The filters logged are those on the list parameter after the additions above, so
                // the log shows exactly what the list will apply.
                logger.info("确认入账匹配的" + billtype + "过滤条件是:" + lsp.getListFilterParameter().getQFilters());
                lsp.setCloseCallBack(new CloseCallBack(this, "selectbillno"));
                this.getView().showForm(lsp);
            }
        }

    }

    /**
     * Builds the list conditions for one bill type and direction. Common rules (excluding bills
     * already in the grid, match-flag and related-flow checks) come first, then a per-type block
     * on account, currency and status. A bill type with no case adds only the common rules;
     * billtype must be non-null for the switch, which showBillF7 ensures.
     */
    private List<QFilter> getBillQFilter(String billtype, String type, Long accountbank, Long currency, String oppbanknumber, Object orgId) {
        List<QFilter> qFilterList = new ArrayList(0);
        // Collects ids of bills already on header-level rows of this type (billentryid 0, billid
        // set), so the same bill cannot be picked twice; entry-level rows are not excluded because
        // other entries of that bill may still be chosen.
        List<Object> setIds =(List<Object>) this.getModel().getEntryEntity("entryentity").stream().filter((o) -> {
            return billtype != null && billtype.equals(o.getString("billtype")) && Long.compare(o.getLong("billentryid"), 0L) == 0 && Long.compare(o.getLong("billid"), 0L) != 0;
        }).map((o) -> {
            return (Object) o.getLong("billid");
        }).distinct().collect(Collectors.toList());
        // Exchange bills stay selectable because one exchange bill can fill separate sell and fee
        // rows, which checkSelectBillInEntry tells apart by tracetype.
        if (setIds != null && !setIds.isEmpty() && !"cas_exchangebill".equals(billtype)) {
            qFilterList.add(new QFilter("id", "not in", setIds));
        }
        //关联其他流程的单据
        QFilter needFlowQ = new QFilter ( "relateotherflow", "=", "1" );
        //匹配状态为0或2的单据
        QFilter canMatchQ = new QFilter ( "matchflag", "in", Arrays.asList( "0", "2") );
        // Only bill types in the helper's BUSINESS_TYPE set get the match-flag and related-flow
        // rules; needType folds the three paying-bill variants into cas_paybill.
        if(MatchAmountDealHelper.BUSINESS_TYPE.contains(billtype)){
            qFilterList.add (canMatchQ);
            String needType = null;
            if("cas_paybill".equals (billtype) || "cas_paybill_synonym".equals (billtype) || "cas_paybill_spanmainpart".equals (billtype)){
                needType = "cas_paybill";
            }else if("cas_recbill".equals (billtype)){
                needType = billtype;
            }else{
                needType = "";
            }
            //付款明细匹配收款单、收款明细匹配付款单时需关联其他流程
            if (("pay".equals (type) && "cas_recbill".equals (needType)) ||
                    (!"pay".equals (type) && "cas_paybill".equals (needType)) ){
                qFilterList.add (needFlowQ);
            }
        }

        QFilter payercurrency;
        QFilter payeracctbank;
        QFilter payeeacctbank;
        QFilter synonymcurrency;
        QFilter synonympayeracctbank;
        QFilter synonymrecbank;
        switch(billtype) {
            // Agent pay bills must pay from the transaction's account in its currency and must not
            // be in the CHARGEBANK or DEAD status.
            case "cas_agentpaybill":
                payeracctbank = new QFilter("payeracctbank", "=", accountbank);
                QFilter agentcurrency = new QFilter("dpcurrency", "=", currency);
                qFilterList.add(payeracctbank.and(agentcurrency));
                qFilterList.add(new QFilter("billstatus", "not in", Arrays.asList(BillStatusEnum.CHARGEBANK.getValue(), BillStatusEnum.DEAD.getValue())));
                qFilterList.add(canMatchQ);
                break;
            case "cas_exchangebill":
                // On the pay side an exchange bill qualifies through either leg: its selling
                // account and currency with an open sell flag, or its commission account and
                // currency with an open fee flag, joined by OR so one match is enough.
                if ("pay".equals(type)) {
                    QFilter paycommissionaccount = new QFilter("paycommissionaccount", "=", accountbank);
                    QFilter commissioncurrency = new QFilter("commissioncurrency", "=", currency);
                    QFilter feematchflag = new QFilter("feematchflag", "in", Arrays.asList("0", "2"));
                    QFilter exchangecurrency = new QFilter("sellingcurrency", "=", currency);
                    QFilter exchangeaccount = new QFilter("sellingaccount", "=", accountbank);
                    QFilter sellmatchflag = new QFilter("sellmatchflag", "in", Arrays.asList("0", "2"));
                    qFilterList.add(exchangeaccount.and(exchangecurrency).and(sellmatchflag).or(paycommissionaccount.and(commissioncurrency).and(feematchflag)));
                } else {
                    // On the receiving side only the buying leg counts, and its three conditions
                    // are added as separate filters.
                    QFilter exchangecurrency = new QFilter("buyingcurrency", "=", currency);
                    QFilter exchangeaccount = new QFilter("buyingaccount", "=", accountbank);
                    QFilter buymatchflag = new QFilter("buymatchflag", "in", Arrays.asList("0", "2"));
                    qFilterList.add(exchangecurrency);
                    qFilterList.add(exchangeaccount);
                    qFilterList.add(buymatchflag);
                }
                qFilterList.add(canMatchQ);
                break;
            case "cas_paybill":
                payercurrency = new QFilter("dpcurrency", "=", currency);
                // From the pay side the transaction account is the payer; from the receiving side
                // it is the payee, and the payer's bank number must be among the counterparty
                // numbers, within the passed org.
                if ("pay".equals(type)) {
                    payeracctbank = new QFilter("payeracctbank", "=", accountbank);
                    qFilterList.add(payeracctbank.and(payercurrency));
                } else {
                    payeeacctbank = new QFilter("payeeacctbank", "=", accountbank);
                    // oppbanknumber must hold a JSON array of account numbers; showBillF7 has
                    // already refused an empty value for this case.
                    Set<String> sets = (Set) JSON.parseObject(oppbanknumber, Set.class);
                    qFilterList.add(payeeacctbank.and(payercurrency));
                    qFilterList.add(new QFilter("payeracctbank.number", "in", sets));
                    qFilterList.add(new QFilter("org", "=", orgId));
                }
                qFilterList.add(new QFilter("billstatus", "not in", Arrays.asList(BillStatusEnum.CHARGEBANK.getValue(), BillStatusEnum.DEAD.getValue(), BillStatusEnum.DRAFTING.getValue())));
                // Keeps every paying-bill type except the synonym and cash ones, which have their
                // own combo entries and branches; if the query finds no ids, no billtype condition
                // is added.
                List<Long> billTypeList = (List) Arrays.stream(BillTypeQueryHelper.queryAllBillTypeID("cas_paybill")).filter((o) -> {
                    return !Arrays.asList(BillTypeConstants.PAYBILL_SYN, BillTypeConstants.PAYBILL_CASH).contains(o);
                }).collect(Collectors.toList());
                if (billTypeList != null && billTypeList.size() > 0) {
                    qFilterList.add(new QFilter("billtype", "in", billTypeList));
                }
                break;
            case "cas_paybill_cash":
                QFilter currencyQf = new QFilter("dpcurrency","=",currency);
                // Cash paying bills are split by business type: cashout with the payer account on
                // the pay side, cashin with the payee account on the receiving side.
                if("pay".equals(type)){
                    QFilter businessType =new QFilter("businesstype","=","cashout");
                    QFilter cashPayerAcc = new QFilter("payeracctbank","=",accountbank);
                    qFilterList.add(cashPayerAcc);
                    qFilterList.add(businessType);
                }else{//rev
                    QFilter businessType =new QFilter("businesstype","=","cashin");
                    QFilter cashPayeeAcc = new QFilter("payeeacctbank","=",accountbank);
                    qFilterList.add(cashPayeeAcc);
                    qFilterList.add(businessType);
                }
                qFilterList.add(currencyQf);
                qFilterList.add (new QFilter("billtype","=",BillTypeConstants.PAYBILL_CASH));
                qFilterList.add(new QFilter("billstatus", "not in", Arrays.asList(BillStatusEnum.CHARGEBANK.getValue(), BillStatusEnum.DEAD.getValue())));
                break;
            // Span bills are restricted to the PAYBILL_SPAN and PAYBILL_SYN types and always use
            // the payer account, whatever the direction.
            case "cas_paybill_spanmainpart":
                qFilterList.add(new QFilter("payeracctbank", "=", accountbank));
                qFilterList.add(new QFilter("dpcurrency", "=", currency));
                qFilterList.add(new QFilter("billstatus", "not in", Arrays.asList(BillStatusEnum.CHARGEBANK.getValue(), BillStatusEnum.DEAD.getValue())));
                qFilterList.add(new QFilter("billtype", "in", Arrays.asList(BillTypeConstants.PAYBILL_SPAN, BillTypeConstants.PAYBILL_SYN)));
                break;
            case "cas_paybill_synonym":
                synonymcurrency = new QFilter("dpcurrency", "=", currency);
                if ("pay".equals(type)) {
                    synonympayeracctbank = new QFilter("payeracctbank", "=", accountbank);
                    qFilterList.add(synonymcurrency.and(synonympayeracctbank));
                } else {
                    synonymrecbank = new QFilter("payeeacctbank", "=", accountbank);
                    qFilterList.add(synonymrecbank);
                    qFilterList.add(synonymcurrency);
                }
                qFilterList.add(new QFilter("billstatus", "not in", Arrays.asList(BillStatusEnum.CHARGEBANK.getValue(), BillStatusEnum.DEAD.getValue())));
                qFilterList.add(new QFilter("billtype", "=", BillTypeConstants.PAYBILL_SYN));
                break;
            // Receipt bills exclude only the CHARGEBANK status, unlike the paying-bill branches
            // that also exclude DEAD.
            case "cas_recbill":
                qFilterList.add(new QFilter("accountbank", "=", accountbank));
                qFilterList.add(new QFilter("currency", "=", currency));
                qFilterList.add(new QFilter("billstatus", "not in", Collections.singletonList(BillStatusEnum.CHARGEBANK.getValue())));
                break;
            // Transfer bills need matching currency and account, a status other than "S", and a
            // positive unmatched amount, so fully matched bills are not offered.
            case "fca_transdownbill":
                qFilterList.add((new QFilter("currency", "=", currency)).and("accountbank", "=", accountbank).and("billstatus", "!=", "S").and("unmatchamount", ">",0));
                break;
            case "fca_transupbill":
                qFilterList.add((new QFilter("currency", "=", currency)).and("accountbank", "=", accountbank).and("billstatus", "!=", "S").and("unmatchamount", ">",0));
                break;
            // Transfer-handle bills match on the agent payer account and exclude paidstatus "C".
            case "ifm_transhandlebill":
                qFilterList.add((new QFilter("currency", "=", currency)).and("agentpayeraccount", "=", accountbank).and("paidstatus", "!=", "C"));
        }

        return qFilterList;
    }

    /**
     * Turns the bills chosen in the list into entry rows starting at the current row. It queries
     * the selected bills, skips ones that fail checkSelectBill or are already in the grid, and on
     * the pay side may write a second fee row per bill. Match amounts are then recomputed from the
     * transaction total.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        if ("selectbillno".equals(e.getActionId()) && CasHelper.isNotEmpty(returnData)) {
            ListSelectedRowCollection coreBillCollection = (ListSelectedRowCollection) returnData;
            IDataModel model = this.getModel();
            int currentRowIndex = model.getEntryCurrentRowIndex("entryentity");
            String billtype = (String) model.getValue("billtype", currentRowIndex);
            if (CasHelper.isEmpty(billtype)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写单据类型", "HandSelectBillPlugin_2", "fi-cas-formplugin", new Object[0]));
                return;
            }
            boolean fieldInEntry=false;
            Map<String, String> tBillFieldMap = this.getBillField(billtype);
            Object[] tEntryPrimaryKeyValues = null;
            // Rows picked at header level come back with null entry keys; those are dropped so
            // only real entry ids count.
            if (coreBillCollection.getEntryPrimaryKeyValues() != null) {
                tEntryPrimaryKeyValues = Arrays.stream(coreBillCollection.getEntryPrimaryKeyValues()).filter((o) -> {
                    return o!=null;
                }).toArray();
            }
            QFilter tQFilter = new QFilter("id", "in", coreBillCollection.getPrimaryKeyValues());
            // Entry mode is used only when the type defines entry fields, at least one entry key
            // came back, and there are no fewer selected rows than bill ids. Example: three
            // entries from two transfer bills give size 3 ≥ 2, so the query also filters on
            // entrys.id.
            if(coreBillCollection.size() >= coreBillCollection.getPrimaryKeyValues().length &&tEntryPrimaryKeyValues != null && tEntryPrimaryKeyValues.length > 0 && tBillFieldMap.containsKey(entrykey)){
                fieldInEntry = true;
                tQFilter.and(String.join(".", tBillFieldMap.get(entrykey),"id"), "in", coreBillCollection.getEntryPrimaryKeyValues());
            }
            DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            boolean isPay = "pay".equals(formShowParameter.getCustomParam("type"));
            // fieldMap says which columns hold account, currency, amount, fee and unmatched amount
            // for this type, direction and mode.
            Map<String, String> fieldMap = this.getBillFieldMap(isPay, billtype,fieldInEntry);
            String tQueryBillType;
            // Synonym, cash and span paying bills have no entity of their own and are read from
            // cas_paybill.
            if (!"cas_paybill_synonym".equals(billtype) && !"cas_paybill_cash".equals(billtype) && !"cas_paybill_spanmainpart".equals(billtype)) {
                tQueryBillType = billtype;
            } else {
                tQueryBillType = "cas_paybill";
            }

            // Select list = header fields from getBillField, plus entry columns in entry mode,
            // plus the distinct fieldMap columns, joined by commas. Example: transfer-down in
            // entry mode on the pay side adds "entrys.id,entrys.state" and columns such as
            // "entrys.transamt,entrys.entryunmatchamount".
            String SelectFields = (String)Arrays.stream(new String[]{(String)tBillFieldMap.get(billtype), tBillFieldMap.containsKey(entrykey)&&fieldInEntry ? (String)tBillFieldMap.get((String)tBillFieldMap.get(entrykey)) : null, (String)fieldMap.values().stream().distinct().reduce((s1, s2) -> {
                return String.join(",", s1, s2);
            }).orElse(null)}).filter((o) -> {
                return o != null;
            }).reduce((s1, s2) -> {
                return String.join(",", s1, s2);
            }).orElseGet(() -> {
                return (String)EntityMetadataCache.getDataEntityType(tQueryBillType).getProperties().stream().map((o) -> {
                    return o.getName();
                }).reduce((s1, s2) -> {
                    return String.join(",", s1, s2);
                }).orElse("id");
            });
            DynamicObjectCollection busnessBillCollection = QueryServiceHelper.query(tQueryBillType, SelectFields, tQFilter.toArray());
            // Here accountbank is cast directly, so the parameter must already be a Long, while
            // currency is parsed from text as in showBillF7.
            Long accountbank = (Long)formShowParameter.getCustomParam("accountbank");
            // j counts rows written so far; row currentRowIndex + j is the next target.
            int j = 0;
            Object currency2 = formShowParameter.getCustomParam("currency");
            Long currency = Long.parseLong(String.valueOf(currency2));
            List<String> errMsg = new ArrayList <>( busnessBillCollection.size() );

            // Errors are collected rather than shown one by one, so one failing bill does not stop
            // the others from being added.
            for (DynamicObject busnessBill : busnessBillCollection) {
                List<String> result = this.checkSelectBill(billtype, busnessBill,fieldInEntry);
                if (result.size() > 0) {
                    errMsg.addAll(result);
                    continue;
                }

                // Account, currency and fee values left at 0 when the bill lacks them, so the
                // equality checks below fail and no row is written for that side.
                if (isPay) {
                    Long acctId = 0L;
                    Long currency1Id = 0L;
                    Long feeAcctId = 0L;
                    Long feeCurrencyId = 0L;
                    BigDecimal fee = BigDecimal.ZERO;
                    if (CasHelper.isNotEmpty(busnessBill.getLong((String)fieldMap.get("acct")))) {
                        acctId = busnessBill.getLong((String)fieldMap.get("acct"));
                    }

                    if (CasHelper.isNotEmpty(busnessBill.getLong((String)fieldMap.get("currency")))) {
                        currency1Id = busnessBill.getLong((String)fieldMap.get("currency"));
                    }

                    if (CasHelper.isNotEmpty(busnessBill.getLong((String)fieldMap.get("feeAcct")))) {
                        feeAcctId = busnessBill.getLong((String)fieldMap.get("feeAcct"));
                    }

                    if (CasHelper.isNotEmpty(busnessBill.getLong((String)fieldMap.get("feeCurrency")))) {
                        feeCurrencyId = busnessBill.getLong((String)fieldMap.get("feeCurrency"));
                    }

                    if (fieldMap.containsKey("feeAmount") && CasHelper.isNotEmpty(busnessBill.getBigDecimal((String)fieldMap.get("feeAmount")))) {
                        fee = busnessBill.getBigDecimal((String)fieldMap.get("feeAmount"));
                    }

                    // The main (sell) row is written only when the bill's account and currency are
                    // the transaction's and that bill or leg is not already in the grid.
                    if (accountbank.compareTo(acctId) == 0 && currency.compareTo(currency1Id) == 0 && !this.checkSelectBillInEntry(busnessBill, billtype, tBillFieldMap,fieldInEntry, "sell")) {
                        // A row is added when there is none at the target position or it holds
                        // another type; otherwise that row is reused. Example: starting on an
                        // empty row 0 of the same type, the first bill overwrites row 0 and the
                        // second finds size 1 < 2, so a row is appended.
                        if (entryentity.size() < currentRowIndex + j + 1 || !billtype.equals(model.getValue("billtype", (currentRowIndex + j)))) {
                            model.appendEntryRow("entryentity", (currentRowIndex + j - 1), 1);
                        }

                        this.getPageCache().put("IndexFlase", "yes");
                        model.setValue("billtype", billtype, (currentRowIndex + j));
                        model.setValue("billno", busnessBill.getString("billno"), (currentRowIndex + j));
                        model.setValue("billid", busnessBill.getLong("id"), (currentRowIndex + j));
                        if(fieldInEntry) {
                            model.setValue("billentryid", busnessBill.getLong(String.join(".", tBillFieldMap.get(entrykey), "id")), (currentRowIndex + j));
                        }
                        model.setValue("currency", currency, (currentRowIndex + j));
                        BigDecimal amount = busnessBill.getBigDecimal((String)fieldMap.get("amount"));
                        // Agent pay bills carry their fee inside the main row, so fee is zeroed
                        // and the fee-row block below is skipped. In header mode a bill in status
                        // "D" that is not cross-currency uses actpayamount instead. Example: dpamt
                        // 1000 and fee 5 give amount 1005.
                        if (SourceBillTypeEnum.EXCHANGEBILL.getValue().equals(billtype)) {
                            model.setValue("tracetype", "sell", (currentRowIndex + j));
                        } else if (SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(billtype)) {
                            amount = amount.add(fee);
                            fee = BigDecimal.ZERO;
                            if ("D".equals(busnessBill.getString("billstatus")) && !busnessBill.getBoolean("isdiffcur") && !fieldInEntry) {
                                amount = busnessBill.getBigDecimal("actpayamount");
                            }
                        }

                        model.setValue("amount", amount, (currentRowIndex + j));
                        model.setValue("unmatchamount", busnessBill.getBigDecimal((String)fieldMap.get("unMatchAmount")), (currentRowIndex + j));
                        ++j;
                    }

                    // 手续费单独占一行
                    if (!fieldInEntry && accountbank.compareTo(feeAcctId) == 0 && currency.compareTo(feeCurrencyId) == 0 && BigDecimal.ZERO.compareTo(fee) != 0 && !this.checkSelectBillInEntry(busnessBill, billtype, tBillFieldMap,fieldInEntry, "fee")) {
                        if (entryentity.size() < currentRowIndex + j + 1 || !billtype.equals(model.getValue("billtype", (currentRowIndex + j)))) {
                            model.appendEntryRow("entryentity", (currentRowIndex + j - 1), 1);
                        }

                        this.getPageCache().put("IndexFlase", "yes");
                        model.setValue("billtype", billtype, (currentRowIndex + j));
                        model.setValue("billno", busnessBill.getString("billno"), (currentRowIndex + j));
                        model.setValue("billid", busnessBill.getLong("id"), (currentRowIndex + j));
                        model.setValue("currency", currency, (currentRowIndex + j));
                        if (SourceBillTypeEnum.EXCHANGEBILL.getValue().equals(billtype)) {
                            model.setValue("tracetype", "fee", (currentRowIndex + j));
                        }

                        // The fee row's unmatched amount comes from feeUnMatchAmount, which for
                        // most types equals the main unmatched field and for exchange bills is
                        // feeunmatchamount.
                        model.setValue("amount", busnessBill.getBigDecimal((String)fieldMap.get("feeAmount")), (currentRowIndex + j));
                        model.setValue("unmatchamount", busnessBill.getBigDecimal((String)fieldMap.get("feeUnMatchAmount")), (currentRowIndex + j));
                        ++j;
                    }
                    // The receiving-side block below is not run for pay-side bills.
                    continue;
                }

                // Receiving side writes one row per bill, with no account check here; account and
                // currency were already filtered in the list. Exchange bills are tagged "buy".
                if (this.checkSelectBillInEntry(busnessBill, billtype, tBillFieldMap,fieldInEntry, "buy")) {
                    continue;
                }

                if (entryentity.size() < currentRowIndex + j + 1 || !billtype.equals(model.getValue("billtype", (currentRowIndex + j)))) {
                    model.appendEntryRow("entryentity", (currentRowIndex + j - 1), 1);
                }

                this.getPageCache().put("IndexFlase", "yes");
                model.setValue("billtype", billtype, (currentRowIndex + j));
                model.setValue("billno", busnessBill.getString("billno"), (currentRowIndex + j));
                model.setValue("billid", busnessBill.getLong("id"), (currentRowIndex + j));
                if(fieldInEntry) {
                    model.setValue("billentryid", busnessBill.getLong(String.join(".", tBillFieldMap.get(entrykey), "id")), (currentRowIndex + j));
                }
                model.setValue("currency", currency, (currentRowIndex + j));
                if (SourceBillTypeEnum.EXCHANGEBILL.getValue().equals(billtype)) {
                    model.setValue("tracetype", "buy", (currentRowIndex + j));
                }

                model.setValue("amount", busnessBill.getBigDecimal((String)fieldMap.get("amount")), (currentRowIndex + j));
                model.setValue("unmatchamount", busnessBill.getBigDecimal((String)fieldMap.get("unMatchAmount")), (currentRowIndex + j));
                ++j;
            }

            // Identical messages are reported once, joined by line breaks; bills that passed are
            // still kept in the grid.
            if (errMsg.size() > 0) {
                this.getView().showErrorNotification((String)errMsg.stream().distinct().reduce((s1, s2) -> {
                    return String.join("\n", s1, s2);
                }).get());
            }

            model.updateCache();
            BigDecimal totalamount = (BigDecimal)this.getView().getFormShowParameter().getShowParameter().getCustomParam("totalamount");
            // Match amounts are spread again over all rows, including ones written by earlier
            // selections.
            this.initMatchAmount(totalamount);
        }
    }

    /**
     * Returns true when the bill (or, for exchange bills, the given leg) must not be added: null
     * input, an identical row already in the grid, or an exchange leg with nothing left to match.
     * In entry mode duplicates are judged by bill id plus entry id.
     */
    private boolean checkSelectBillInEntry(DynamicObject busnessBill, String billtype, Map<String, String> tBillFieldMap,boolean fieldInEntry, String tracetype) {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        if (busnessBill== null ||billtype== null) {
            return true;
        } else if (tBillFieldMap.containsKey(entrykey)&&fieldInEntry) {
            return entryentity.stream().anyMatch((o) -> {
                return billtype.equals(o.getString("billtype")) && Long.compare(o.getLong("billid"), busnessBill.getLong("id"))==0 &&Long.compare(o.getLong("billentryid"), busnessBill.getLong(String.join(".", tBillFieldMap.get(entrykey), "id")))==0;
            });
        } else if (SourceBillTypeEnum.EXCHANGEBILL.getValue().equals(billtype)) {
            // tracetype picks the column: "sell" reads sellunmatchamount, "fee" feeunmatchamount,
            // "buy" buyunmatchamount; each is in the select list through fieldMap for that
            // direction.
            if (BigDecimal.ZERO.compareTo(busnessBill.getBigDecimal(tracetype + "unmatchamount")) == 0){
                return true;
            }

            return entryentity.stream().anyMatch((o) -> {
                return billtype.equals(o.getString("billtype")) && Long.compare(o.getLong("billid"), busnessBill.getLong("id")) == 0 && o.getString("tracetype").equals(tracetype);
            });
        } else {
            // Other types count as duplicates on bill id and type alone, so a header-level bill
            // can appear only once.
            return entryentity.stream().anyMatch((o) -> {
                return billtype.equals(o.getString("billtype")) && Long.compare(o.getLong("billid"), busnessBill.getLong("id")) == 0;
            });
        }
    }

    /**
     * Lists the reasons a bill cannot be matched in the chosen mode, each naming its bill number;
     * an empty list means it may be added.
     */
    private List<String> checkSelectBill(String billtype, DynamicObject busnessBill,boolean fieldInEntry) {
        List<String> errMsg = new ArrayList (1);
        // A bill already matched by header cannot be matched again by entry; this applies to agent
        // pay and both transfer types.
        if ((SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(billtype) || SourceBillTypeEnum.TRANSUPBILL.getValue().equals(billtype) || SourceBillTypeEnum.TRANSDOWNBILL.getValue().equals(billtype)) && busnessBill.getBoolean("ismatchbyhead") && fieldInEntry) {
            errMsg.add(String.format(ResManager.loadKDString("单据【%s】已经按头匹配，不支持按分录匹配", "HandSelectBillPlugin_10", "fi-cas-formplugin", new Object[0]), busnessBill.getString("billno")));
        }
        // For transfer bills in entry mode the selected entry's state must be "normal"; the state
        // column is in the query through getBillField.
        if(fieldInEntry && (SourceBillTypeEnum.TRANSUPBILL.getValue().equals(billtype) || SourceBillTypeEnum.TRANSDOWNBILL.getValue().equals(billtype)) && !"normal".equals(busnessBill.getString("entrys.state"))){
            errMsg.add(String.format(ResManager.loadKDString("单据【%s】所选分录状态有误，请检查分录状态", "HandSelectBillPlugin_9", "fi-cas-formplugin", new Object[0]), busnessBill.getString("billno")));
        }
        // Agent pay entries cannot be matched one by one when the bill's amounts are encrypted or
        // it pays in a different currency; both messages can be added for the same bill.
        if (fieldInEntry && SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(billtype)) {
            if (busnessBill.getBoolean("isencryption")) {
                errMsg.add(String.format(ResManager.loadKDString("单据【%s】所选分录金额加密，不支持按分录匹配", "HandSelectBillPlugin_11", "fi-cas-formplugin", new Object[0]), busnessBill.getString("billno")));
            }

            if (busnessBill.getBoolean("isdiffcur")) {
                errMsg.add(String.format(ResManager.loadKDString("单据【%s】为异币别付款单据，不支持按分录匹配", "HandSelectBillPlugin_13", "fi-cas-formplugin", new Object[0]), busnessBill.getString("billno")));
            }
        }

        return errMsg;
    }

    /**
     * Maps logical names to the columns of the chosen bill type. The pay side uses
     * unmatchamountpay by default and the receiving side unmatchamountrec, and entry mode points
     * at entry columns. Every type the combo offers for a direction has a case; any other type
     * returns null.
     */
    private Map<String, String> getBillFieldMap(boolean isPay, String billtype,boolean fieldInEntry) {
        Map<String, String> fieldMap = null;
        String unMatchAmount = "unmatchamount";
        if (isPay) {
            unMatchAmount = "unmatchamountpay";
            switch(billtype) {
                case "cas_paybill":
                    fieldMap = this.getFieldMap("payeracctbank", "dpcurrency", "totalpayamt", "feeactbank", "feecurrency", (String)null, unMatchAmount);
                    break;
                case "cas_paybill_synonym":
                    fieldMap = this.getFieldMap("payeracctbank", "dpcurrency", "totalpayamt", "feeactbank", "feecurrency", (String)null, unMatchAmount);
                    break;
                case "cas_paybill_spanmainpart":
                    fieldMap = this.getFieldMap("payeracctbank", "dpcurrency", "dpamt", "feeactbank", "feecurrency", "fee", unMatchAmount);
                    break;
                case "cas_recbill":
                    fieldMap = this.getFieldMap("actrecamt", unMatchAmount);
                    break;
                case "cas_agentpaybill":
                    // In entry mode the amounts come from the agent pay entry and no fee amount is
                    // given, so no fee is added to the entry's amount.
                    if(fieldInEntry){
                        fieldMap = this.getFieldMap("payeracctbank", "currency", "entry.e_amount", "feeactbank", "feecurrency", null ,"entry.entryunmatchamount");
                    }else {
                        fieldMap = this.getFieldMap("payeracctbank", "dpcurrency", "dpamt", "feeactbank", "feecurrency", "fee", "unmatchamount");
                    }
                    break;
                case "cas_exchangebill":
                    // Exchange bills use the eight-argument form so the fee row reads
                    // feeunmatchamount while the sell row reads sellunmatchamount.
                    fieldMap = this.getFieldMap("sellingaccount", "sellingcurrency", "sellamount", "paycommissionaccount", "commissioncurrency", "commissionamount", "sellunmatchamount", "feeunmatchamount");
                    break;
                case "cas_paybill_cash":
                    fieldMap = this.getFieldMap("payeracctbank", "dpcurrency", "totalpayamt", "feeactbank", "feecurrency", (String)null, unMatchAmount);
                    break;
                case "fca_transdownbill":
                    if (fieldInEntry) {
                        fieldMap = this.getFieldMap("accountbank", "currency", "entrys.transamt", "accountbank", "currency", (String)null, "entrys.entryunmatchamount");
                    } else {
                        fieldMap = this.getFieldMap("accountbank", "currency", "amount", "accountbank", "currency", (String)null, "unmatchamount");
                    }
                    break;
                case "ifm_transhandlebill":
                    fieldMap = this.getFieldMap("agentpayeraccount","currency","actpayamt","agentpayeraccount","currency",(String)null,unMatchAmount);
                    break;
            }
        } else {
            unMatchAmount = "unmatchamountrec";
            if ("cas_recbill".equals(billtype)) {
                fieldMap = this.getFieldMap("actrecamt", unMatchAmount);
            } else if ("cas_exchangebill".equals(billtype)) {
                fieldMap = this.getFieldMap("buyamount", "buyunmatchamount");
            } else if (!"cas_paybill".equals(billtype) && !"cas_paybill_synonym".equals(billtype) && !"cas_paybill_cash".equals(billtype) && !"cas_paybill_spanmainpart".equals(billtype)) {
                if (SourceBillTypeEnum.TRANSUPBILL.getValue().equals(billtype)) {
                    if (fieldInEntry) {
                        fieldMap = this.getFieldMap("entrys.transamt", "entrys.entryunmatchamount");
                    } else {
                        fieldMap = this.getFieldMap("amount", "unmatchamount");
                    }
                }
            } else {
                fieldMap = this.getFieldMap("dpamt", unMatchAmount);
            }
        }

        return fieldMap;
    }

    /**
     * feeAmount is stored only when non-null; closedCallBack checks for that key, so without it
     * the fee stays zero and no fee row or fee addition happens.
     */
    private Map<String, String> getFieldMap(String acct, String currency, String amount, String feeAcct, String feeCurrency, String feeAmount, String unMatchAmount, String feeUnMatchAmount) {
        Map<String, String> fieldMap = new HashMap(8);
        fieldMap.put("amount", amount);
        fieldMap.put("unMatchAmount", unMatchAmount);
        fieldMap.put("feeUnMatchAmount", feeUnMatchAmount);
        fieldMap.put("acct", acct);
        fieldMap.put("currency", currency);
        fieldMap.put("feeAcct", feeAcct);
        fieldMap.put("feeCurrency", feeCurrency);
        if (feeAmount != null) {
            fieldMap.put("feeAmount", feeAmount);
        }

        return fieldMap;
    }

    /**
     * Uses the main unmatched column for the fee row too, so both rows start from the same
     * unmatched amount.
     */
    private Map<String, String> getFieldMap(String acct, String currency, String amount, String feeAcct, String feeCurrency, String feeAmount, String unMatchAmount) {
        return this.getFieldMap(acct, currency, amount, feeAcct, feeCurrency, feeAmount, unMatchAmount, unMatchAmount);
    }

    /**
     * Amount-only map for receipt and receiving-side bills; it has no account, currency or fee
     * keys.
     */
    private Map<String, String> getFieldMap(String amount, String unMatchAmount) {
        Map<String, String> fieldMap = new HashMap(2);
        fieldMap.put("amount", amount);
        fieldMap.put("unMatchAmount", unMatchAmount);
        return fieldMap;
    }

    /**
     * Gives the header columns under the bill-type key and, for types that can match per entry,
     * the entry property under entrykey and that property's columns under its own name. Example
     * for transfer-down: entrykey → "entrys", "entrys" → "entrys.id,entrys.state".
     */
    private Map<String, String> getBillField(String billtype) {
        Map<String, String> tBillField = new HashMap(3);
        tBillField.put(billtype, "id,billno");
        if (!SourceBillTypeEnum.TRANSUPBILL.getValue().equals(billtype) && !SourceBillTypeEnum.TRANSDOWNBILL.getValue().equals(billtype)) {
            if (SourceBillTypeEnum.AGENTPAYBILL.getValue().equals(billtype)) {
                tBillField.put(billtype, "id,billno,ismatchbyhead,isencryption,actpayamount,billstatus,isdiffcur");
                tBillField.put(entrykey, "entry");
                tBillField.put("entry", "entry.id");
            }
        } else {
            tBillField.put(billtype, "id,billno,ismatchbyhead");
            tBillField.put(entrykey, "entrys");
            tBillField.put("entrys", "entrys.id,entrys.state");
        }

        return tBillField;
    }

    /**
     * Handles the replies to both confirms: Yes to the amount check commits; Yes to the type
     * change rewrites all rows; Cancel to it puts the cached type back on the current row.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes) && callBackId.equals("is_enable_callback")) {
            this.confirmToAccount();
        } else if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes) && callBackId.equals("is_clear_callback")) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // Row 0 already holds the new non-empty type, so the first non-empty type found is
            // normally that one, and it becomes the cached type.
            String billtype = (String)entryentity.stream().filter((o) -> {
                return CasHelper.isNotEmpty(o.getString("billtype"));
            }).map((o) -> {
                return o.getString("billtype");
            }).findFirst().orElse((String) null);
            this.getPageCache().put("billtype", billtype);
            List<String> entryFieldList = Arrays.asList("billno", "amount", "billid", "tracetype", "unmatchamount", "billentryid", "matchamount");

            // Each row gets the new type and loses its bill data, leaving empty rows to refill.
            for(int i = 0; i < entryentity.size(); ++i) {
                this.getModel().setValue("billtype", billtype, i);
                for (String entryField : entryFieldList) {
                    this.getModel().setValue(entryField, (Object)null, i);
                }
            }
        } else if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Cancel) && callBackId.equals("is_clear_callback")) {
            this.getPageCache().put("IndexFlase", "yes");
            String billtype = (String)this.getPageCache().get("billtype");
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            this.getModel().setValue("billtype", billtype, rowIndex);
        }

    }

    /**
     * After a successful btnok the match amounts are recomputed, then the summed unmatched amounts
     * decide the outcome. Example: total 100 with rows at 60 and 50 sums to 110, so the user is
     * asked to continue; with 60 and 30 the sum 90 is rejected; exactly 100 commits.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult opResult = args.getOperationResult();
        if ("btnok".equals(operateKey) && opResult.isSuccess()) {
            BigDecimal totalamount = (BigDecimal)this.getView().getFormShowParameter().getShowParameter().getCustomParam("totalamount");
            this.initMatchAmount(totalamount);
            DynamicObjectCollection entryentity = (DynamicObjectCollection)this.getModel().getValue("entryentity");
            BigDecimal amount = (BigDecimal)entryentity.stream().map((o) -> {
                return o.getBigDecimal("unmatchamount");
            }).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (amount.compareTo(totalamount) > 0) {
                this.getView().showConfirm(ResManager.loadKDString("所选单据合计金额不等于交易明细发生金额，是否继续关联？", "HandSelectBillPlugin_3", "fi-cas-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("is_enable_callback", this));
            } else if (amount.compareTo(totalamount) < 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("所选业务单据未匹配合计金额不能小于交易明细金额。", "HandSelectBillPlugin_4", "fi-cas-formplugin", new Object[0]));
            } else {
                this.confirmToAccount();
            }

        }
    }

    /**
     * Builds and sends the match records. For several details, all must link to one bill key (bill
     * id, entry id, tracetype), and each detail gives one record with its own amount. For a single
     * detail, each row with a bill and a non-zero match amount gives one record. The parent
     * receives flag "ok" and the form closes.
     */
    private void confirmToAccount() {
        Object selectId1 = this.getView().getFormShowParameter().getCustomParam("selectId");
        // selectId must be a JSON array of detail ids; they are loaded from bei_intelpay on the
        // pay side and bei_intelrec otherwise.
        List<Object> selectId = JSONArray.parseArray(selectId1.toString(), Object.class);
        String bunessType = (String)this.getView().getFormShowParameter().getCustomParam("type");
        String tDataEntityType = "pay".equals(bunessType) ? "bei_intelpay" : "bei_intelrec";
        DynamicObject[] details = BusinessDataServiceHelper.load(selectId.toArray(), EntityMetadataCache.getDataEntityType(tDataEntityType));
        List<DynamicObject> collect = (List)this.getModel().getEntryEntity("entryentity").stream().filter((o2) -> {
            return o2.get("billid") != null;
        }).collect(Collectors.toList());
        // Rows are reduced to "billid,billentryid,tracetype" strings, so a sell row and a fee row
        // of one exchange bill count as two links.
        Set<String> CheckCollect = (Set)collect.stream().map((o2) -> {
            return String.join(",", o2.getString("billid"), o2.getString("billentryid"), o2.getString("tracetype"));
        }).collect(Collectors.toSet());
        List<AutoMatchInfoParam> tAutoMatchInfoList = new ArrayList (details.length * CheckCollect.size());
        if (details.length > 1) {
            if (CheckCollect.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("多条交易明细只能关联一条业务单据,请检查。", "HandSelectBillPlugin_5", "fi-cas-formplugin", new Object[0]));
                return;
            }

            if (CheckCollect.size() == 1 && collect.get(0).getString("billno") != null) {
                String billtype = ((DynamicObject)collect.get(0)).getString("billtype");
                String billno = ((DynamicObject)collect.get(0)).getString("billno");
                Long billid = ((DynamicObject)collect.get(0)).getLong("billid");
                Long billEntryId = ((DynamicObject)collect.get(0)).getLong("billentryid");
                String tracetype = ((DynamicObject)collect.get(0)).getString("tracetype");
                // All records share the latest bizdate among the details. Example: details dated
                // on the 3rd and the 5th both get the 5th.
                Date traceDate = (Date)Arrays.stream(details).map((o2) -> {
                    return o2.getDate("bizdate");
                }).reduce((a,b) -> {return a.compareTo(b)>0? a:b;}).orElse((Date)null);
                String amountProp;
                // The amount comes from the detail itself, debitamount on the pay side and
                // creditamount otherwise, not from the row's match amount.
                if ("pay".equals(bunessType)) {
                    amountProp = "debitamount";
                } else {
                    amountProp = "creditamount";
                }

                Arrays.stream(details).forEach((entryEntity) -> {
                    tAutoMatchInfoList.add(new AutoMatchInfoParam(tDataEntityType, entryEntity.getString("billno"), entryEntity.getLong("id"), billtype, billno, billid,billEntryId, entryEntity.getLong("currency.id"), tracetype, entryEntity.getBigDecimal(amountProp), entryEntity.getString("bankcheckflag"), traceDate));
                });
            }
        } else {
                // Rows without a type, with billid 0 or with a zero match amount are left out, so
                // rows that initMatchAmount gave nothing do not create a record.
                List<DynamicObject> entryentityList = (List)this.getModel().getEntryEntity("entryentity").stream().filter((dynamicObject) -> {
                String billtype1 = dynamicObject.getString("billtype");
                if (billtype1 != null && billtype1.length() >= 1) {
                    if (Long.compare(dynamicObject.getLong("billid"), 0L) <= 0) {
                        return false;
                    } else {
                        return BigDecimal.ZERO.compareTo(dynamicObject.getBigDecimal("matchamount")) != 0;
                    }
                } else {
                    return false;
                }
            }).collect(Collectors.toList());
            String bankcheckflag = details[0].getString("bankcheckflag");
            Date traceDate = details[0].getDate("bizdate");
            entryentityList.forEach((entryEntity) -> {
                tAutoMatchInfoList.add(new AutoMatchInfoParam(tDataEntityType, details[0].getString("billno"), details[0].getLong("id"), entryEntity.getString("billtype"), entryEntity.getString("billno"), entryEntity.getLong("billid"),entryEntity.getLong("billentryid"), details[0].getLong("currency.id"), entryEntity.getString("tracetype"), entryEntity.getBigDecimal("matchamount"), bankcheckflag, traceDate));
            });
        }

        // Sends the records to AutoMatchHelperService in the tmc/bei service with the HANDMATCH
        // way, before the parent is told and the form closes.
        DispatchServiceHelper.invokeBizService("tmc", "bei", "AutoMatchHelperService", "excute", new Object[]{tAutoMatchInfoList, ReceredWayEnum.HANDMATCH.getValue(), null, true, null});
        HashMap<String, String> returnData = new HashMap();
        returnData.put("flag", "ok");
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * Spends the transaction total over the rows with a bill, in row order: each row takes its
     * full unmatched amount while enough remains, and the first row that does not fit takes the
     * rest, later rows take zero. Example: total 100 with unmatched 60, 50, 30 gives 60, 40, 0.
     */
    private void initMatchAmount(BigDecimal totalamount) {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        BigDecimal canMatchAmount = totalamount;
        // A missing total counts as zero, so every row with a bill gets a zero match amount.
        if (totalamount == null) {
            canMatchAmount = BigDecimal.ZERO;
        }

        BigDecimal unMatchAmount = null;

        for(int i = 0; i < entryentity.size(); ++i) {
            DynamicObject entry = (DynamicObject)entryentity.get(i);
            if (Long.compare(entry.getLong("billid"), 0L) != 0) {
                unMatchAmount = entry.getBigDecimal("unmatchamount");
                // Once the remainder hits zero the first condition fails and every later row falls
                // to the else branch with zero.
                if (BigDecimal.ZERO.compareTo(canMatchAmount) != 0 && canMatchAmount.compareTo(unMatchAmount) >= 0) {
                    this.getModel().setValue("matchamount", unMatchAmount, i);
                    canMatchAmount = canMatchAmount.subtract(unMatchAmount);
                } else {
                    this.getModel().setValue("matchamount", canMatchAmount, i);
                    canMatchAmount = BigDecimal.ZERO;
                }
            }
        }

    }

    /**
     * Fills the two header labels with the number of selected details and their total; both the
     * selectId and totalamount parameters must be present.
     */
    private void changeTitle() {
        Label label1 = (Label)this.getControl("labelap");
        Label label2 = (Label)this.getControl("labelap1");
        Object selectId1 = this.getView().getFormShowParameter().getCustomParam("selectId");
        List<Object> selectId = JSONArray.parseArray(selectId1.toString(), Object.class);
        StringBuilder str1 = new StringBuilder();
        BigDecimal totalamount = (BigDecimal)this.getView().getFormShowParameter().getCustomParam("totalamount");
        str1.append(String.format(ResManager.loadKDString("所选的%s条交易明细中", "HandSelectBillPlugin_6", "fi-cas-formplugin", new Object[0]), selectId.size())).append("，");
        // Rounding mode 4 is BigDecimal.ROUND_HALF_UP, so the total shows with four decimals
        // rounded half up.
        String str2 = String.format(ResManager.loadKDString("汇总金额为%s", "HandSelectBillPlugin_7", "fi-cas-formplugin", new Object[0]), totalamount.setScale(4, 4));
        label1.setText(str1.toString());
        label2.setText(str2);
    }
}
