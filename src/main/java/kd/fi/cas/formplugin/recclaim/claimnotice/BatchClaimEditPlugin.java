/*
 * Backs a dialog that gathers the attributes of a claim: receipt type, payer type, payer,
 * settlement org, and core bill type and number. It pre-fills them from the opening form's custom
 * parameters and hands them back to that form when OK is clicked. beforeBindData copies the
 * parameters into the model and calls setTypeVisible. That method reads the receipt type's
 * ispartreceivable flag and the org's selectallpayertype parameter to decide which fields are
 * visible and which payer types the combo offers, and through rebuildCoreBillType which core bill
 * types can be picked. propertyChanged clears dependent fields when an upstream field changes and
 * checks typed core bill numbers against the chosen type. Clicking a number field opens a filtered
 * list in showCoreBillF7, and the pick comes back in closedCallBack.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimCoreBillTypeEnum;
import kd.fi.cas.enums.ClaimPaymentTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 批量认领插件
 *
 */
public class BatchClaimEditPlugin extends BillEditPlugin {
    @Override
    public void initialize() {
        super.initialize();
        // Both number fields open the same picker; setTypeVisible decides which of the two is
        // shown.
        addClickListeners("corebillno");//设置侦听事件
        addClickListeners("corebillnoinput");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object recpaytype = showParameter.getCustomParam("recpaytype");
        // recpaytype is set only when passed, so a missing parameter leaves the model's default in
        // place.
        if (CasHelper.isNotEmpty(recpaytype)) {
            this.getModel().setValue("recpaytype",recpaytype);
        }
        String paymenttype = (String)showParameter.getCustomParam("paymenttype");
        if (CasHelper.isNotEmpty(paymenttype)) {
            this.getModel().setValue("paymenttype",paymenttype);
            // payerbasetype first mirrors paymenttype; an explicit payerbasetype parameter read
            // next overrides it, so the order of these blocks matters.
            this.getModel().setValue("payerbasetype",paymenttype);
        }
        Object payerbasetype = showParameter.getCustomParam("payerbasetype");
        if(CasHelper.isNotEmpty(payerbasetype)) {
            this.getModel().setValue("payerbasetype",payerbasetype);
        }
        Object accountbank = showParameter.getCustomParam("accountbank");//银行账号
        this.getModel().setValue("accountbank",accountbank);
        Object orgObj = showParameter.getCustomParam("org");//组织
        this.getModel().setValue("org",orgObj);
        Object settleOrgObj = showParameter.getCustomParam("settleorg");//结算组织
        this.getModel().setValue("settleorg",settleOrgObj);
        Object oppbanknumber = showParameter.getCustomParam("oppbanknumber");//对方账号
        this.getModel().setValue("oppbanknumber",oppbanknumber);

        Object payer = showParameter.getCustomParam("payer");//付款方
        this.getModel().setValue("payer",payer);
        Object recpayer = showParameter.getCustomParam("recpayer");
        // payerid is filled only for a non-"other" payer type, because an "other" payer is
        // returned as the plain payer value in returnDataToParent.
        if (CasHelper.isNotEmpty(paymenttype) && !"other".equals(paymenttype)) {
            this.getModel().setValue("payerid",recpayer);
        }
        Object corebilltype = showParameter.getCustomParam("corebilltype");
        this.getModel().setValue("corebilltype",corebilltype);
        Object corebillno = showParameter.getCustomParam("corebillno");
        this.getModel().setValue("corebillno",corebillno);
        // Both number fields get the same value, so the one that ends up visible shows it.
        this.getModel().setValue("corebillnoinput",corebillno);
        ComboEdit payerTypeField = this.getControl("paymenttype");
        // An empty type argument means setTypeVisible sets visibility and combo items without
        // presetting paymenttype, though it may still replace a paymenttype that is not customer,
        // supplier or user.
        setTypeVisible(this.getDynamicObject("recpaytype"),payerTypeField,"recpaytype", "ispartreceivable","");
        // The claimtag parameter is unboxed straight to boolean, so the caller has to pass it on
        // every open.
        boolean claimTag = (boolean)showParameter.getCustomParam("claimtag");
        setEnable(claimTag);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok");
        // The F7 listeners are attached here; fillPayOrg reads payerbasetype at this moment, so
        // its filter depends on the value present when listeners are registered.
        initF7();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals("btnok")) {
            returnDataToParent();
        }
        else  if( StringUtils.equals("corebillno", key)|| StringUtils.equals("corebillnoinput", key)){
            // Either number field opens the same list; the close callback is always keyed
            // "corebillno".
            showCoreBillF7();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read.
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        switch (propName) {
            case "recpaytype":
                //收款类型
                if(CasHelper.isNotEmpty(newValue) && newValue.equals(oldValue)){
                    return;
                }
                // Clearing the receipt type empties payer type and all core bill fields but does
                // not call setTypeVisible, so the combo items stay as they were.
                if (CasHelper.isEmpty(newValue)) {
                    this.getModel().setValue("paymenttype","");
                    this.getModel().setValue("corebilltype",null);
                    this.getModel().setValue("corebillno",null);
                    this.getModel().setValue("corebillnoinput",null);
                }
                else {
                    this.getModel().setValue("corebilltype",null);
                    this.getModel().setValue("corebillno",null);
                    this.getModel().setValue("corebillnoinput",null);
                    ComboEdit payerTypeField = this.getControl("paymenttype");
                    // Passing "rec" makes setTypeVisible preset paymenttype: customer for a
                    // partial-receivable type when not all payer types are allowed, "other"
                    // otherwise.
                    setTypeVisible(newValue,payerTypeField,"recpaytype", "ispartreceivable","rec");
                }
                break;
            case "paymenttype":
                if(CasHelper.isNotEmpty(newValue) && newValue.equals(oldValue)){
                    return;
                }
                // For "other" the base type is blanked, because such payers have no base data. For
                // any other type payerbasetype follows the new value; choosing supplier, for
                // example, sets payerbasetype to the supplier value and empties payerid and payer.
                if (CasHelper.isNotEmpty(newValue) && "other".equals(newValue)) {
                    this.getModel().setValue("payerbasetype","");
                    this.getModel().setValue("payerid","");
                    this.getModel().setValue("payer","");
                } else {
                    this.getModel().setValue("payerid","");
                    this.getModel().setValue("payer","");
                    this.getModel().setValue("payerbasetype",newValue);
                }
                break;
            case "payerid":
                Object payerid = this.getModel().getValue("payerid");
                if (payerid != null) {
                    // payer stores the primary key of the chosen payer record; returnDataToParent
                    // later sends the record's name instead.
                    this.getModel().setValue("payer",((DynamicObject) payerid).getPkValue());
                }
                else {
                    this.getModel().setValue("payer","");
                }
                break;
            case "corebilltype":
                if(CasHelper.isNotEmpty(newValue) && newValue.equals(oldValue)){
                    return;
                }
                // A new core bill type invalidates any number chosen for the old type.
                this.getModel().setValue("corebillno",null);
                this.getModel().setValue("corebillnoinput",null);
                if("ar_finarbill".equals(newValue)){
                    // All cas_claimcontrol records are loaded without a filter and only the first
                    // is looked at. When it has entry rows, both number fields are disabled for AR
                    // finance bills. Whenever at least one record exists, the break leaves the
                    // switch, so the enable calls below run only when no record is found.
                    DynamicObject[] claimControls = BusinessDataServiceHelper.load("cas_claimcontrol", "id,entry.claimdimension,entry.claimcomtrol", new QFilter[] {});
                    if (CasHelper.isNotEmpty(claimControls) && claimControls.length > 0) {
                        DynamicObject claimControl = claimControls[0];
                        if (claimControl.getDynamicObjectCollection("entry").size() > 0) {
                            getView().setEnable(Boolean.valueOf(false), new String[] { "corebillno" });
                            getView().setEnable(Boolean.valueOf(false), new String[] { "corebillnoinput" });
                        }
                        break;
                    }
                    getView().setEnable(Boolean.valueOf(true), new String[] { "corebillno" });
                    getView().setEnable(Boolean.valueOf(true), new String[] { "corebillnoinput" });
                }
                else {
                    getView().setEnable(Boolean.valueOf(true), new String[] { "corebillno" });
                    getView().setEnable(Boolean.valueOf(true), new String[] { "corebillnoinput" });
                }
                break;

            case "corebillno":
                Object newValueObj = e.getChangeSet()[0].getNewValue();
                // Validation runs only for a non-empty number; clearing the field passes through.
                if(EmptyUtil.isNoEmpty(newValueObj)){
                    Object coreBillTypeObj = this.getModel().getValue("corebilltype");
                    //为空就提示：先指定核心单据类型
                    if(EmptyUtil.isNoEmpty(coreBillTypeObj)){
                        String coreBillType = (String)coreBillTypeObj;
                        // Only types known to ClaimCoreBillTypeEnum are checked; a number typed
                        // for any other type is accepted as is.
                        if(EmptyUtil.isNoEmpty(ClaimCoreBillTypeEnum.getName(coreBillType))) {
                            //检查该核心单据编号是否存在于核心类型中
                            String corebillno = (String) newValueObj;
                            QFilter filter = new QFilter("billno", "=", corebillno);
                            List<QFilter> coreBillFilters = new ArrayList<>(2);
                            coreBillFilters.add(filter);
                            // The currency parameter is cast to JSONObject and read before the
                            // condition below, so it must be present whenever a number is checked
                            // for a known type.
                            Object currencyId = ((JSONObject)getView().getFormShowParameter().getCustomParam("currency")).get("id");
                            String businessType = (String)getView().getFormShowParameter().getCustomParam("businesstype");
                            DynamicObject settleorg = (DynamicObject) this.getModel().getValue("settleorg");
                            DynamicObject recPayType = (DynamicObject)this.getModel().getValue("recpaytype");
                            boolean isPartReceivable = false;
                            if(recPayType != null) {
                                isPartReceivable = recPayType.getBoolean("ispartreceivable");
                            }
                            // businessType may arrive as an enum value or an enum name, so all
                            // four forms are listed. The extra filters apply only to receipt
                            // business types with a partial-receivable receipt type and a payment
                            // bill core type, so a typed number must meet the same rules the
                            // picker uses.
                            if(Arrays.asList(BusinessTypeEnum.REC.getValue(),BusinessTypeEnum.RECTICKET.getValue(),BusinessTypeEnum.REC.getName() ,BusinessTypeEnum.RECTICKET.getName()).contains(businessType) && isPartReceivable && StringUtils.equals(coreBillType,ClaimCoreBillTypeEnum.PAYBILL.getValue())){
                                coreBillFilters.addAll(getRecTypePayBillFilter(currencyId,settleorg));
                            }
                            // Only ids are loaded; the call serves as an existence check with
                            // every filter combined.
                            DynamicObject[] coreBillColl = BusinessDataServiceHelper.load(coreBillType, "id", coreBillFilters.toArray(new QFilter[0]));
                            if(EmptyUtil.isEmpty(coreBillColl)){
                                // beginInit/endInit suppress change events, so clearing the number
                                // does not re-enter this case.
                                this.getModel().beginInit();
                                this.getModel().setValue("corebillno",null);
                                this.getModel().endInit();
                                this.getView().showTipNotification(ResManager.loadKDString("\u5bf9\u5e94\u6838\u5fc3\u5355\u636e\u7c7b\u578b\u4e0d\u5b58\u5728\u6b64\u6838\u5fc3\u5355\u636e\u7f16\u53f7", "ClaimHandleEditPlugin_4", "fi-cas-formplugin", new Object[0]));
                                return;
                            }
                        }
                    }else {
                        this.getModel().beginInit();
                        this.getModel().setValue("corebillno",null);
                        this.getModel().endInit();
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u6307\u5b9a\u6838\u5fc3\u5355\u636e\u7c7b\u578b", "ClaimHandleEditPlugin_2", "fi-cas-formplugin", new Object[0]));
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 处理核心单据回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // The callback is created with "corebillno" in showCoreBillF7; the "corebillnoinput" test
        // also accepts that key.
        if ("corebillno".equals(e.getActionId()) || "corebillnoinput".equals(e.getActionId())) {
            Object returnData = e.getReturnData();
            if (!CasHelper.isEmpty(returnData)) {
                IDataModel model = this.getModel();
                String coreBillType = (String)model.getValue("corebilltype");
                // A selection is dropped when the current core bill type is unknown to the enum.
                if (EmptyUtil.isEmpty(ClaimCoreBillTypeEnum.getName(coreBillType))) {
                    return;
                }
                ListSelectedRowCollection coreBillCollection = (ListSelectedRowCollection)returnData;
                // The list is single-select, so only row 0 is used. Setting corebillno fires the
                // corebillno validation in propertyChanged.
                model.setValue("corebillno", coreBillCollection.get(0).getBillNo());
                model.setValue("corebillnoinput", coreBillCollection.get(0).getBillNo());
            }
        }
    }

    private void returnDataToParent() {
        IDataModel model = this.getModel();
        Map<String, Object> data = new HashMap<>();
        DynamicObject recpaytype = (DynamicObject) model.getValue("recpaytype");
        Object paymenttype = model.getValue("paymenttype");
        Object payerbasetype = model.getValue("payerbasetype");
        Object settleorg = model.getValue("settleorg");//结算组织
        Object corebilltype = model.getValue("corebilltype");//核心单据类型
        Object corebillno = model.getValue("corebillno");//核心单据编号
        data.put("recpaytype",recpaytype);
        data.put("paymenttype",paymenttype);
        data.put("payerbasetype",payerbasetype);
        data.put("settleorg",settleorg);
        data.put("corebilltype",corebilltype);
        data.put("corebillno",corebillno);
        // An "other" payer is sent as the payer field's value. For other types the localized name
        // of payerid is sent as payer, together with payerid itself. When paymenttype is empty,
        // neither key is added.
        if ("other".equals(paymenttype)) {
            Object payer = model.getValue("payer");//付款方
            data.put("payer",payer);
        }
        else if (CasHelper.isNotEmpty(paymenttype)) {
            DynamicObject payerid = (DynamicObject)model.getValue("payerid");
            if (CasHelper.isNotEmpty(payerid)) {
                String payer = payerid.getLocaleString("name").getLocaleValue();
                data.put("payer",payer);
            }
            data.put("payerid",payerid);
        }
        // Data is returned before the view closes so the parent's close callback receives it.
        getView().returnDataToParent(data);
        getView().close();
    }

    private void initF7(){
        //结算组织
        fillSettleOrg();
        // 付款组织
        fillPayOrg();
        //付款人类型
        fillRecBasePayer();
    }

    private void fillSettleOrg(){
        BasedataEdit settleorg = getControl("settleorg");
        settleorg.addBeforeF7SelectListener(select -> {
            ListShowParameter showParam = (ListShowParameter)select.getFormShowParameter();
            // The settlement org list receives orgFuncId "10" as a custom parameter.
            showParam.setCustomParam("orgFuncId", "10");
        });
    }

    /**
     * 付款人选择前须先选付款人类型
     */
    private void fillRecBasePayer() {
        BasedataEdit recbasepayer = this.getControl("payerid");
        recbasepayer.addBeforeF7SelectListener(evt -> {
            String paymenttype = (String)this.getString("paymenttype");
            // The payer F7 is cancelled while no payer type is chosen, because the payer's base
            // type follows paymenttype.
            if (StringUtils.isBlank(paymenttype)) {
                evt.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4ed8\u6b3e\u4eba\u7c7b\u578b", "ClaimNoticeEditPlugin_38", "fi-cas-formplugin", new Object[0]));
                return;
            }
        });
    }


    /**
     * 付款组织
     */
    private void fillPayOrg() {
        Object paymentbasetype = getModel().getValue("payerbasetype");
        // The filter on enable and fisbankroll is attached only if payerbasetype equals bos_org
        // when listeners are registered; later changes to the payer type neither add nor remove
        // it.
        if(EmptyUtil.isNoEmpty(paymentbasetype)&&StringUtils.equals("bos_org",paymentbasetype.toString())){
            BasedataEdit orgF7 = this.getControl("payerid");
            orgF7.addBeforeF7SelectListener(beforeF7SelectEvent ->{
                ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                QFilter qFilter = new QFilter( "enable" ,"=","1" );//使用
                qFilter.and(new QFilter("fisbankroll","=","1"));
                showParameter.getListFilterParameter().setFilter(qFilter);
            });
        }
    }

    /**
     * 核心单据类型可选项重建
     */
    private void rebuildCoreBillType(boolean ispartreceivable){
        List<ComboItem> coreComboItem = new ArrayList<>();
        // The ispartreceivable flag picks which combo property of cas_claimbill supplies the
        // choices: settlecorebilltype when true, unsettlecorebilltype otherwise. The items are
        // copied in metadata order.
        ComboProp property=(ComboProp)EntityMetadataCache.getDataEntityType("cas_claimbill").getProperty(ispartreceivable?"settlecorebilltype":"unsettlecorebilltype");
        if(EmptyUtil.isNoEmpty(property)){
            List<ValueMapItem> comboItems = property.getComboItems();
            if(EmptyUtil.isNoEmpty(comboItems)){
                ComboItem comboItem=null;
                for(ValueMapItem valueMapItem : comboItems){
                    comboItem=new ComboItem(valueMapItem.getName(),valueMapItem.getValue());
                    coreComboItem.add(comboItem);
                }
            }
        }
        ComboEdit coreCbo = this.getView().getControl("corebilltype");
        // If the property or its items are missing, an empty list is set and the combo offers
        // nothing.
        coreCbo.setComboItems(coreComboItem);
    }

    /**
     * 设置可编辑
     * @param claimTag true -- 锁定收款类型及付款人信息
     */
    private void setEnable(boolean claimTag){
        // False leaves the current enable state untouched.
        if (claimTag) {
            //收款类型、付款人类型及付款人不可编辑
            getView().setEnable(Boolean.valueOf(false), new String[] {"recpaytype","paymenttype","payerid" , "payer"});
        }
    }

    /**
     * 动态根据收款类型的“是否是部分收款”字段切换付款方类型
     * @param newValue 收款类型对象
     * @param payerTypeField 付款方类型字段对象
     */
    private void setTypeVisible(Object newValue,ComboEdit payerTypeField,String rec_payType,String isPartProp,String type) {
        //收款类型change之后，联动核心单据类型
        boolean ispartreceivable = true;
        // Five payer-type items are built up front; the branch below decides which of them the
        // combo gets.
        List<ComboItem> comboItems = new ArrayList<ComboItem>();
        ComboItem customerCI = new ComboItem();
        customerCI.setCaption(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()));
        customerCI.setValue(AsstActTypeEnum.CUSTOMER.getValue());
        ComboItem supplierCI = new ComboItem();
        supplierCI.setCaption(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()));
        supplierCI.setValue(AsstActTypeEnum.SUPPLIER.getValue());
        ComboItem employeeCI = new ComboItem();
        employeeCI.setCaption(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()));
        employeeCI.setValue(AsstActTypeEnum.EMPLOYEE.getValue());
        ComboItem companyCI = new ComboItem();//公司类型
        companyCI.setCaption(new LocaleString(AsstActTypeEnum.COMPANY.getName()));
        companyCI.setValue(AsstActTypeEnum.COMPANY.getValue());
        ComboItem otherCI = new ComboItem();
        otherCI.setCaption(new LocaleString(AsstActTypeEnum.OTHER.getName()));
        otherCI.setValue(AsstActTypeEnum.OTHER.getValue());
        DynamicObject receivingtype = (DynamicObject)newValue;
        String paymenttype = "";
        if (!CasHelper.isEmpty(receivingtype)) {
            boolean ispart = receivingtype.getBoolean(isPartProp);
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Object orgObj = showParameter.getCustomParam("org");
            // The org parameter may arrive as Long or Integer; any other type leaves orgId at 0
            // for the parameter lookup.
            long orgId = 0l;
            if(orgObj instanceof Long){
                orgId = (Long) orgObj;
            }else if(orgObj instanceof Integer){
                orgId = ((Integer) orgObj).longValue();
            }
            boolean selectAllType = SystemParameterHelper.getParameterBoolean(orgId, "selectallpayertype");
            // The first visibility pass depends only on the partial flag; the branch below can
            // override it when all payer types are allowed.
            if (ispart) {
                getView().setVisible(Boolean.FALSE, new String[] {"corebillnoinput" });
                getView().setVisible(Boolean.TRUE, new String[] {"corebillno" });

            } else {
                getView().setVisible(Boolean.TRUE, new String[] { "corebillnoinput" });
                getView().setVisible(Boolean.FALSE, new String[] {"corebillno" });
            }
            // For example, a partial-receivable receipt type with selectallpayertype off shows
            // settleorg and the number picker and limits the combo to customer, supplier and
            // employee.
            if(ispart&&!selectAllType){//部分收款且未允许选择全部付款人类型：显示结算组织与核心单据编号选择，付款人类型仅限客户、供应商、员工
                getView().setVisible(false, new String[] { "corebillnoinput" });
                getView().setVisible(true, new String[] { "settleorg", "corebillno" });
                comboItems.add(customerCI);
                comboItems.add(supplierCI);
                comboItems.add(employeeCI);
                payerTypeField.setComboItems(comboItems);
                // An empty type (from beforeBindData) skips the preset, "rec" picks customer, and
                // any other non-empty value picks supplier.
                if (EmptyUtil.isNoEmpty(type)) {
                    if (type.equals("rec")) {
                        this.getModel().setValue("paymenttype",AsstActTypeEnum.CUSTOMER.getValue());
                    }
                    else {
                        this.getModel().setValue("paymenttype",AsstActTypeEnum.SUPPLIER.getValue());
                    }
                }
                // The local paymenttype is only a fallback, applied below when the current model
                // value is not customer, supplier or user.
                paymenttype = ClaimPaymentTypeEnum.CUSTOMER.getValue();
            }
            else {//否则隐藏结算组织，显示核心单据编号输入框，付款人类型可选全部
                // Reached for non-partial types, and for partial types when all payer types are
                // allowed; the combo then offers all five items.
                getView().setVisible(Boolean.TRUE, new String[] { "corebillnoinput" });
                getView().setVisible(Boolean.FALSE,new String[] { "settleorg", "" });
                paymenttype = ClaimPaymentTypeEnum.OTHER.getValue();
                comboItems.add(customerCI);
                comboItems.add(supplierCI);
                comboItems.add(employeeCI);
                comboItems.add(companyCI);
                comboItems.add(otherCI);
                payerTypeField.setComboItems(comboItems);
                if (EmptyUtil.isNoEmpty(type)) {
                    this.getModel().setValue("paymenttype",AsstActTypeEnum.OTHER.getValue());
                }
            }
            // Without a receipt type the flag stays true, so the settle core bill types are
            // offered.
            ispartreceivable = ispart;
        }
        else {
            getView().setVisible(Boolean.FALSE, new String[] { "corebillnoinput" });
            getView().setVisible(Boolean.TRUE, new String[] {"corebillno" });

        }
        String oldpaymenttype = (String)this.getModel().getValue("paymenttype");
        // The reset happens only when the current payer type is not customer, supplier or user.
        // For example, a current "other" becomes the customer fallback when switching to a partial
        // type with the restricted combo. payerbasetype is blanked when the fallback is "other".
        if(!StringUtils.equals(ClaimPaymentTypeEnum.CUSTOMER.getValue(), oldpaymenttype) && !StringUtils.equals(ClaimPaymentTypeEnum.SUPPLIER.getValue(), oldpaymenttype) && !StringUtils.equals(ClaimPaymentTypeEnum.USER.getValue(), oldpaymenttype)) {
            // Inside init, clearing payerid and payerbasetype fires no handlers; the final
            // paymenttype set is outside init, so the paymenttype case of propertyChanged runs.
            this.getModel().beginInit();
            this.getModel().setValue("payerid","");//付款人
            this.getModel().setValue("payerbasetype",StringUtils.equals("other",paymenttype)?"":paymenttype);
            this.getModel().endInit();
            this.getModel().setValue("paymenttype",paymenttype);
        }
        // Always rebuilt, so the core bill type choices follow the receipt type even when
        // paymenttype is kept.
        rebuildCoreBillType(ispartreceivable);//收款类型改变，联动核心单据类型。
    }

    /**
     * 核心单据的显示选择过滤器
     */
    private void showCoreBillF7(){
        String corebilltype = (String)this.getModel().getValue("corebilltype");
        // Without a core bill type there is no entity to list, so a tip is shown instead.
        if(StringUtils.isEmpty(corebilltype)){
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u6307\u5b9a\u6838\u5fc3\u5355\u636e\u7c7b\u578b", "ClaimHandleEditPlugin_2", "fi-cas-formplugin", new Object[0]));
            return;
        }
        DynamicObject recPayType = (DynamicObject)this.getModel().getValue("recpaytype");
        boolean isPartReceivable = false;
        if(recPayType != null) {
            isPartReceivable = recPayType.getBoolean("ispartreceivable");
        }
        // The types in this list build filters from settleorg below, as does a payment bill for a
        // partial-receivable receipt type.
        List<String> billList = Arrays.asList(new String[] { ClaimCoreBillTypeEnum.FINARBILL.getValue(), ClaimCoreBillTypeEnum.SALORDER.getValue(), ClaimCoreBillTypeEnum.GLREIMBILL.getValue(),ClaimCoreBillTypeEnum.GLREIMRECBILL.getValue(), ClaimCoreBillTypeEnum.SALCONTRACT.getValue() });
        DynamicObject settleorg = (DynamicObject)getModel().getValue("settleorg");
        // A settlement org is required for these types, because the filters below dereference
        // settleorg. Sales contracts are in this list too, since their filter also reads settleorg.
        if (EmptyUtil.isEmpty(settleorg) && (billList.contains(corebilltype) || (isPartReceivable && StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.PAYBILL.getValue())))) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u6307\u5b9a\u7ed3\u7b97\u7ec4\u7ec7", "ClaimHandleEditPlugin_3", "fi-cas-formplugin", new Object[0]));
            return;
        }
        // Opens a list of the entity named by the core bill type.
        ListShowParameter lsp = ShowFormHelper.createShowListForm(corebilltype, true, 2);
        ListFilterParameter lfp = new ListFilterParameter();

        if( StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.FINARBILL.getValue()))
        {
            // AR finance bills are offered only when unsettled or partly settled, and only in the
            // settlement org.
            lfp.setFilter(new QFilter("settlestatus", "in", new String[] { "unsettle", "partsettle" }));
            lfp.getQFilters().add(new QFilter("org", "=", settleorg.getPkValue()));
        }
        if( StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.SALORDER.getValue()))
        {
            String appId = AppMetadataCache.getAppInfo("ar").getId();
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            // Reads the ar app's ar_011 parameter for the form's org, so org must be set. When it
            // is true only CREDIT-mode orders are listed, otherwise CREDIT and CASH. The amount
            // condition keeps orders not yet fully received.
            final boolean isAutoCreateBill = (boolean) SystemParamServiceHelper.getAppParameter(appId, "10", org.getLong("id"), "ar_011");
            if(isAutoCreateBill){
                lfp.setFilter(new QFilter("paymode", "=","CREDIT" ));//CREDIT:有账期  CASH:款到发货
            }else {
                lfp.setFilter(new QFilter("paymode", "in", new String[] { "CREDIT", "CASH" }));
            }
            lfp.getQFilters().add(new QFilter("billentry.entrysettleorg", "=", settleorg.getPkValue()));
            lfp.getQFilters().add(QFilter.of(" receiptamount < totalallamount "));
        }
        if( StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.GLREIMBILL.getValue()) || StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.GLREIMRECBILL.getValue()))
        {
            lfp.setFilter(new QFilter("accountingorg", "=", settleorg.getPkValue()));
            lfp.setFilter(new QFilter("castorecamount", ">=", 0));
        }
        if(StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.SALCONTRACT.getValue())){
            lfp.setFilter(new QFilter("billentry.entrysettleorg", "=", settleorg.getPkValue()));
            // Sales contracts in the settlement org are offered only outside states A and B and
            // while their received amount is below the total.
            lfp.getQFilters().add(new QFilter("validstatus", "<>", "A"));//不处于暂存状态
            lfp.getQFilters().add(new QFilter("changestatus", "<>", "B"));//不处于变更状态
            lfp.getQFilters().add(QFilter.of(" receiptallamount < totalallamount "));
        }

        // The currency parameter is read here for every core bill type, not only payment bills.
        Object currencyId = ((JSONObject)getView().getFormShowParameter().getCustomParam("currency")).get("id");
        if( StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.PAYBILL.getValue()))
        {
            // For a non-partial receipt type, payment bills are filtered by status D, the dialog's
            // bank account and the opposite bank number; an empty value is compared with null.
            if(!isPartReceivable) {
                lfp.setFilter(new QFilter("billstatus", "=", "D"));
                Object accountbankObj = this.getModel().getValue("accountbank");
                if (EmptyUtil.isNoEmpty(accountbankObj)) {
                    lfp.setFilter(new QFilter("payeracctbank", "=", ((DynamicObject) accountbankObj).getPkValue()));
                } else {
                    lfp.setFilter(new QFilter("payeracctbank", "=", null));
                }
                Object payeebanknumObj = this.getModel().getValue("oppbanknumber");
                if (EmptyUtil.isNoEmpty(payeebanknumObj)) {
                    lfp.setFilter(new QFilter("payeebanknum", "=", (String) payeebanknumObj));
                } else {
                    lfp.setFilter(new QFilter("payeebanknum", "=", null));
                }
            }
            else {
                // For a partial receipt type, the shared list from getRecTypePayBillFilter
                // replaces the QFilters, the same rules used when a number is typed.
                lfp.setQFilters(getRecTypePayBillFilter(currencyId,settleorg));
            }

        }
        else if( StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.GLREIMBILL.getValue()) || StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.GLREIMRECBILL.getValue())) {
            lfp.setFilter(new QFilter("billstatus", "=", "D"));
        }
        else if( StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.REPAYMENTBILL.getValue()))
        {
            lfp.setFilter(new QFilter("billstatus", "=", "E"));
        }
        else {
            // Core bill types not handled above get status C appended to their existing filters.
            lfp.getQFilters().add(new QFilter("billstatus", "=", "C"));
        }
        lsp.setCustomParam("ismergerows", Boolean.FALSE);
        lsp.setListFilterParameter(lfp);
        lsp.setMultiSelect(false);
        // The callback key is "corebillno" whichever field was clicked; closedCallBack accepts it.
        CloseCallBack closeCallBack = new CloseCallBack(this, "corebillno");
        lsp.setCloseCallBack(closeCallBack);
        getView().showForm(lsp);
    }

    private List<QFilter> getRecTypePayBillFilter(Object currencyId,DynamicObject settleorg){
        // Payment bills must have a payment type flagged ispartpayment, the passed currency,
        // status D, an entry in the settlement org and a non-zero unsettled amount. The picker and
        // the typed-number check both use this list, so they accept the same bills.
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("paymenttype.ispartpayment", "=","1" ));
        qFilters.add(new QFilter("dpcurrency", "=",currencyId ));
        qFilters.add(new QFilter("billstatus", "=", "D"));
        qFilters.add(new QFilter("entry.settleorg", "=", settleorg.getPkValue()));
        qFilters.add(new QFilter("entry.e_unsettledamt", "!=", 0));
        return qFilters;
    }
}
