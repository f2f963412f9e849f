/*
 * Drives the settlement number field of a receipt bill when the settlement type is bill-based.
 * beforeClick guards the field's button: a settlement type, an organisation and the matching bill
 * parameter must all be present. click then opens the draftbill F7 filtered to eligible receivable
 * drafts. Picking drafts rebuilds the cas_draftinfo entry and writes their numbers, joined by ';',
 * into settletnumber. Editing that text so it no longer matches the picked drafts clears them.
 * Changing the settlement type clears both fields unless the source bill type is lc_present or
 * lc_forfaiting.
 */
package kd.fi.cas.formplugin.rec;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.DraftHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款单结算号编辑页面插件
 *
 */
public class RecBillSettleNumberEdit extends BillEditPlugin {

    /**
     * 注册事件
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit settleNumber = this.getView().getControl("settletnumber");
        settleNumber.addButtonClickListener(this);
    }

    /**
     * 点击之前
     * @param evt
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Keys are lowercased before comparing, so the match does not depend on the case of the
        // control key.
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        if ("settletnumber".equals(key)) {
            DynamicObject settleType = this.getDynamicObject("settletype");
            //未选择结算方式，提示"请先选择结算方式。"
            if (ObjectUtils.isEmpty(settleType)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择结算方式。", "RecBillSettleNumberEdit_0", "fi-cas-formplugin"), 3000);
                // Cancelling the event stops the button action from going ahead.
                evt.setCancel(true);
                return;
            }
            //选择结算类型
            String settleTypeBizType = settleType.getString("settlementtype");
            // Only the four bill-based settlement types need an organisation and an enabled bill
            // parameter; for any other type the click goes ahead.
            if (SettleMentTypeEnum.PROMISSORY.getValue().equals(settleTypeBizType)
                    || SettleMentTypeEnum.DRAFT.getValue().equals(settleTypeBizType)
                    || SettleMentTypeEnum.BUSINESS.getValue().equals(settleTypeBizType)
                    || SettleMentTypeEnum.BANK.getValue().equals(settleTypeBizType)) {
                DynamicObject orgDy = this.getModel().getDataEntity().getDynamicObject("org");
                if (EmptyUtil.isNoEmpty(orgDy)) {
                    long orgIdvalue = orgDy.getLong("id");
                    // The parameter name depends on the type code (see getTypeParam), and the
                    // organisation id scopes the lookup.
                    String paramValue = getTypeParam(settleTypeBizType);
                    boolean isParamOpen = SystemParameterHelper.getCdmParameterBoolean(orgIdvalue, paramValue);
                    //票据系统参数未开启,则不可点击.
                    if (!isParamOpen) evt.setCancel(true);
                } else {
                    //请先选择收款方。
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择收款方。", "RecBillSettleNumberEdit_1", "fi-cas-formplugin"), 3000);
                    evt.setCancel(true);
                }
            }
        }
    }

    /**
     * 根据结算类型获取对应的票据系统参数名
     * @param settleTypeBizType
     * @return
     */
    private String getTypeParam(String settleTypeBizType) {
        // Codes 5 and 6 share isdraft, 1 maps to ischeck and 2 to ispromissorynote; any other code
        // yields an empty name.
        String paramValue = "";
        switch (settleTypeBizType) {
            case "5":
            case "6":
                paramValue = "isdraft";
                break;
            case "1":
                paramValue = "ischeck";
                break;
            case "2":
                paramValue = "ispromissorynote";
                break;
            default:
                break;
        }
        return paramValue;
    }

    /**
     * 点击事件
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey().toLowerCase();
        if ("settletnumber".equals(key)) {
            // Relies on beforeClick having already ensured that a settlement type is chosen.
            DynamicObject settleType = this.getDynamicObject("settletype");
            String settleTypeBizType = settleType.getString("settlementtype");

            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            Object payerType = this.getModel().getValue("payertype");
            Long payer = (Long) this.getModel().getValue("payer");
            String payername = (String) this.getModel().getValue("payername");
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            if (SettleMentTypeEnum.PROMISSORY.getValue().equals(settleTypeBizType)
                    || SettleMentTypeEnum.DRAFT.getValue().equals(settleTypeBizType)
                    || SettleMentTypeEnum.BUSINESS.getValue().equals(settleTypeBizType)
                    || SettleMentTypeEnum.BANK.getValue().equals(settleTypeBizType)) {

                // A new F7 listener is attached on each click, and then the draftbill control is
                // clicked so the picker opens from the settlement number button. The filter is
                // built inside the listener, at the moment the picker opens.
                BasedataEdit settleNumberId = this.getControl("draftbill");
                settleNumberId.addBeforeF7SelectListener(e -> {
                    ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

                    // 按组织和交票人过滤
                    QFilter billHandleFilter = new QFilter(String.join(".", "company", "id"), "=", org.getLong("id"));
                    billHandleFilter.and(new QFilter("delivername", "=", payername));

                    String appId = AppMetadataCache.getAppInfo("cdm").getId();
                    // 可流转的票据状态
                    String noticeClaimAllowStatus = (String) SystemParamServiceHelper.getAppParameter(appId, "08", org.getLong("id"),"noticeclaimallowstatus");
                    List<String> allowStatusList = Arrays.asList(noticeClaimAllowStatus.split(","));
                    List<String> draftBillStatusList = new ArrayList<>();
                    for(String allowStatus : allowStatusList){
                        if(EmptyUtil.isEmpty(allowStatus)){
                            continue;
                        }
                        draftBillStatusList.add(allowStatus);
                    }
                    billHandleFilter.and(new QFilter("draftbillstatus", "in", draftBillStatusList));

                    // Excludes drafts sourced from cas and keeps receivable drafts that are
                    // unreferenced, in the bill's currency, audited and with some amount still
                    // available.
                    billHandleFilter.and(new QFilter("source", "!=", "cas"));
                    billHandleFilter.and(new QFilter("rptype", "=", "receivebill"));
                    billHandleFilter.and(new QFilter("isendorsepay", "=", "0"));
                    billHandleFilter.and(new QFilter("currency", "=", currency.getPkValue()));
                    billHandleFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
                    billHandleFilter.and(new QFilter("availableamount", ">", 0));

                    if (settleType != null) {
                        // Restricts the list to the draft types that DraftHelper returns for this
                        // settlement type.
                        List<Object> billTypeIdList = DraftHelper.getBillTypeIdList(settleType.getPkValue(), settleTypeBizType);
                        billHandleFilter.and(new QFilter("draftbilltype.id", "in", billTypeIdList));
                    }
                    DynamicObject[] billHandleDataArr = BusinessDataServiceHelper.load("cdm_receivablebill",
                            "id,claimnoticebillno", new QFilter[]{billHandleFilter});
                    // The query result is narrowed in memory: drafts for which
                    // RecBillHepler.existsRecBill is true, or which carry a claim notice number,
                    // are dropped.
                    List<Object> billIdList = Arrays.stream(billHandleDataArr)
                            .filter(i->!RecBillHepler.existsRecBill(i.getLong("id")))
                            .filter(x->EmptyUtil.isEmpty(x.getString("claimnoticebillno")))
                            .map(i -> i.get("id")).collect(Collectors.toList());
                    QFilter qFilter = new QFilter("id", "in", billIdList);

                    // Drafts already picked are OR-ed back in, so they stay visible in the picker
                    // even if they no longer pass the filter above.
                    List<Long> ids = new ArrayList<>(0);
                    Object draftBillColl = this.getModel().getValue("draftbill");
                    if(null != draftBillColl){
                        DynamicObjectCollection colls = (DynamicObjectCollection)draftBillColl;
                        for(DynamicObject coll : colls){
                            ids.add(((DynamicObject) coll.get("fbasedataid")).getLong("id"));
                        }
                    }
                    if(ids.size()>0){
                        qFilter.or(new QFilter("id", "in", ids));
                    }

                    // setFilter replaces any existing list filter with this one.
                    showParameter.getListFilterParameter().setFilter(qFilter);
                    showParameter.setCaption(ResManager.loadKDString("票据", "PaymentBillDraftEditPlugin_1", "fi-cas-formplugin"));
                    showParameter.setCustomParam("source", "rec");
                });
                settleNumberId.click();
            }

        }

    }

    /**
     * Only the first entry of the change set is inspected, and a change whose new value is the
     * same object as the old one is ignored.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();


        if (newValue == oldValue) return;

        // When the settlement number changes under a bill-based type, the picked drafts are kept
        // only if the text still lists exactly their numbers; otherwise draftbill is cleared.
        if (fieldKey.equals("settletnumber")) {
            DynamicObject settleType = this.getDynamicObject("settletype");
            if (!ObjectUtils.isEmpty(settleType)) {
                String settleTypeBizType = settleType.getString("settlementtype");

                if (SettleMentTypeEnum.PROMISSORY.getValue().equals(settleTypeBizType)
                        || SettleMentTypeEnum.DRAFT.getValue().equals(settleTypeBizType)
                        || SettleMentTypeEnum.BUSINESS.getValue().equals(settleTypeBizType)
                        || SettleMentTypeEnum.BANK.getValue().equals(settleTypeBizType)) {
                    if (isEquals()) return;
                    this.setValue("draftbill", null);
                }
            }
        }

        // Rebuilds the draft entry, then writes the joined draft numbers, so A1 and B2 give
        // "A1;B2". That write re-enters this handler for settletnumber, where isEquals matches and
        // the drafts are left in place.
        if (fieldKey.equals("draftbill") && newValue != null) {
            DynamicObjectCollection coll = (DynamicObjectCollection) this.getValue("draftbill");
            updateDraftInfo(coll);

            List<String> draftNoList = getDraftNoList(coll);
            if(draftNoList == null || draftNoList.size() == 0)return;
            StringBuilder sb = new StringBuilder();
            draftNoList.forEach(o -> sb.append(o).append(";"));
            this.setValue("settletnumber", sb.substring(0, sb.length() - 1));
        }

        // Bills sourced from lc_present or lc_forfaiting keep their drafts and settlement number
        // when the settlement type changes.
        String sourceBillType = (String) getModel().getValue("sourcebilltype");
        if(!"lc_present".equals(sourceBillType) && !"lc_forfaiting".equals(sourceBillType) && fieldKey.equals("settletype")){
            this.setValue("draftbill", null);
            this.setValue("settletnumber", null);
        }
    }

    /**
     * Replaces all cas_draftinfo rows with one row per picked draft; an empty or missing
     * collection only deletes the existing rows.
     */
    private void updateDraftInfo(DynamicObjectCollection draftBillColl) {

        if(EmptyUtil.isEmpty(draftBillColl) || draftBillColl.size() < 1){
            this.getModel().deleteEntryData("cas_draftinfo");
            return;
        }

        this.getModel().deleteEntryData("cas_draftinfo");

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are created between beginInit and endInit, and the view is then refreshed
        // explicitly at the end.
        model.beginInit();

        // The field order here must match the value order in each addRow call.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("draftbillinfo");
        vs.addField("recbillcurrency");
        vs.addField("transamount");
        vs.addField("draftbilllogid");
        vs.addField("srcbilltype");
        vs.addField("srcbillindex");

        //本次对应的票据对应的金额
        Map<Long, BigDecimal> draftIdDealAmountMapDB = new HashMap<>(10);
        Map<Long, Long> draftIdLogIdMapDB = new HashMap<>(10);

        // If a receipt bill with this billno is already stored, its saved transfer amount and log
        // id are reused for each draft; where a draft id appears twice, the first row wins.
        String billNo = (String) this.getModel().getValue("billno");
        if(EmptyUtil.isNotEmpty(billNo)){
            String entityName = "cas_recbill";
            QFilter[] filters = {new QFilter("billno", "=", billNo)};
            boolean isExists = QueryServiceHelper.exists(entityName, filters);
            if(isExists){
                DynamicObject recBill = BusinessDataServiceHelper.loadSingle(entityName, filters);
                DynamicObjectCollection entrysDB = recBill.getDynamicObjectCollection("cas_draftinfo");
                //本次对应的票据对应的金额
                draftIdDealAmountMapDB = (HashMap<Long, BigDecimal>) entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getBigDecimal("transamount"), (o1, o2) -> o1, HashMap::new));
                draftIdLogIdMapDB = (HashMap<Long, Long>)entrysDB.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbillinfo").getLong("id"), o -> o.getLong("draftbilllogid"), (o1, o2) -> o1, HashMap::new));
            }
        }

        for (DynamicObject entryInfo : draftBillColl) {
            BigDecimal transamount = draftIdDealAmountMapDB.get(entryInfo.getDynamicObject("fbasedataid").getLong("id"));
            Long draftbilllogid = draftIdLogIdMapDB.get(entryInfo.getDynamicObject("fbasedataid").getLong("id"));

            // A draft without a stored amount takes its current availableamount and log id 0. A
            // draft saved with 500 keeps 500 even if its availableamount is now 300.
            transamount = EmptyUtil.isEmpty(transamount) ? entryInfo.getDynamicObject("fbasedataid").getBigDecimal("availableamount") : transamount;
            draftbilllogid = EmptyUtil.isEmpty(draftbilllogid) ? 0L : draftbilllogid;
            // Each row records cas_recbill as the source bill type, with index 1.
            vs.addRow(entryInfo.getDynamicObject("fbasedataid").getLong("id"),
                    entryInfo.getDynamicObject("fbasedataid").getDynamicObject("currency").getLong("id"),
                    transamount,
                    draftbilllogid,
                    "cas_recbill",1);
        }

        model.batchCreateNewEntryRow("cas_draftinfo", vs);
        model.endInit();
        this.getView().updateView("cas_draftinfo");
    }

    /**
     * Returns the draft numbers in the collection's row order.
     */
    private List<String> getDraftNoList(DynamicObjectCollection coll) {
        List<String> draftNoList = new ArrayList<String>(coll.size());
        if (coll.size() == 0) return draftNoList;
        draftNoList = (List<String>) coll.stream().map(o -> ((DynamicObject) o.getDynamicObject("fbasedataid")).getString("draftbillno")).collect(Collectors.toList());
        return draftNoList;
    }

    /**
     * True only when drafts are picked, the text is non-empty, and the text split on ';' equals
     * the draft numbers in the same order. Drafts A1 and B2 with the text "B2;A1" give false.
     */
    private boolean isEquals() {
        DynamicObjectCollection coll = (DynamicObjectCollection) this.getValue("draftbill");
        String settleNumber = this.getString("settletnumber");
        if (coll.size() == 0 || StringUtils.isEmpty(settleNumber)) return false;
        String[] draftNoList = (String[]) coll.stream().map(o -> ((DynamicObject) o.getDynamicObject("fbasedataid")).getString("draftbillno")).toArray(i -> new String[i]);
        String[] draftNoList2 = settleNumber.split(";");
        boolean equals = Arrays.equals(draftNoList, draftNoList2);
        return equals;
    }
}
