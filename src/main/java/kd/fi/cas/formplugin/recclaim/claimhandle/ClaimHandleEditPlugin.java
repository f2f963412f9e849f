package kd.fi.cas.formplugin.recclaim.claimhandle;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimCoreBillTypeEnum;
import kd.fi.cas.enums.ClaimHandleStatusEnum;
import kd.fi.cas.enums.ClaimPaymentTypeEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.enums.MergeStatusEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.enums.RecAmtTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.formplugin.recclaim.CommonOperationHandler;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.result.InvokeResult;
import kd.fi.cas.util.EmptyUtil;
import kd.sdk.fi.cas.extpoint.claimbill.IClaimbillFilter;

/**
 * 描述: 认领单编辑页面插件 <br/>
 */
public class ClaimHandleEditPlugin extends BillEditPlugin implements HyperLinkClickListener, EntryGridBindDataListener {

    /**
     * Shared logger; it records the import dialog's returned payload, each failed import row and
     * the extension-point call made before the core bill list opens.
     */
    private static Log logger = LogFactory.getLog(ClaimHandleEditPlugin.class);

    /**
     * Marks the model unchanged right after the parent fills new-bill defaults, so those defaults
     * do not count as user edits.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().getModel().setDataChanged(false);
    }

    /**
     * Prepares the loaded bill before it reaches the UI, in a fixed order: default the payee from
     * oppunit, set must-input fields and multi-type visibility by business type, optionally copy
     * payer/payee data from an earlier audited claim, rebuild the payer-type and core-bill-type
     * combos, sync the display payer, refresh notice amounts, apply the merge display, and finally
     * clear payer and payee on new bills with several counterparties. Later steps read values
     * earlier steps may have written; for example the payment type default below reads
     * multireceivingtype after it may have been copied.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        IDataModel iDataModel = this.getModel();
        String billstatus = (String) iDataModel.getValue("billstatus");
        String claimNo = (String) iDataModel.getValue("claimno");
        String claimtype = (String) iDataModel.getValue("claimtype");
        DynamicObject org = (DynamicObject) iDataModel.getValue("org");
        DynamicObject recbasepayee = (DynamicObject) iDataModel.getValue("recbasepayee");
        // setRecInfo runs only while recbasepayee is empty, so a payee chosen earlier is not
        // overwritten by the oppunit name match.
        if (CasHelper.isEmpty(recbasepayee)) {
            setRecInfo(iDataModel);
        }
        String businesstype = (String) iDataModel.getValue("businesstype");
        // The stored business type may be either the enum name or its value, so both forms are
        // tested. Pay bills make the payee-side header fields and the entry payment type mandatory
        // and hide multireceivingtype; every other business type makes the payer-side fields and
        // the entry receiving type mandatory and hides multipaymenttype.
        if (Arrays.asList(BusinessTypeEnum.PAY.getName(),BusinessTypeEnum.PAY.getValue()).contains(businesstype)) {
            ((FieldEdit) this.getView().getControl("paytype")).setMustInput(true);
            ((FieldEdit) this.getView().getControl("payeetype")).setMustInput(true);
            ((FieldEdit) this.getView().getControl("recpayee")).setMustInput(true);
            ((FieldEdit) this.getView().getControl("recbasepayee")).setMustInput(true);
            ((FieldEdit) this.getView().getControl("e_paymenttype")).setMustInput(true);
            this.getView().setVisible(false, "multireceivingtype");
        } else {
            ((FieldEdit) this.getView().getControl("recpaytype")).setMustInput(true);
            ((FieldEdit) this.getView().getControl("paymenttype")).setMustInput(true);
            ((FieldEdit) this.getView().getControl("recpayer")).setMustInput(true);
            ((FieldEdit) this.getView().getControl("recbasepayer")).setMustInput(true);
            ((FieldEdit) this.getView().getControl("e_receivingtype")).setMustInput(true);
            this.getView().setVisible(false, "multipaymenttype");
        }
        // claimNoQ is reused for two different queries; isNeedUpdate decides whether this bill may
        // take its payer and payee data from an earlier audited claim on the same claim number.
        QFilter claimNoQ = null;
        boolean isNeedUpdate = true;
        // Only bills in SAVE, SUBMIT or AUDIT status are candidates for that copy.
        if (StringUtils.equals(billstatus, BillStatusEnum.SAVE.getValue()) || StringUtils.equals(billstatus, BillStatusEnum.SUBMIT.getValue()) || StringUtils.equals(billstatus, BillStatusEnum.AUDIT.getValue())) {
            //调整或变更的认领单已保存时不再更新
            if (StringUtils.equals(claimtype, ClaimTypeEnum.ADJUST.getValue()) || StringUtils.equals(claimtype, ClaimTypeEnum.CHANGE.getValue())) {
                // An adjust or change bill is looked up by its own id: once a record with that id
                // exists in cas_claimbill it has been saved, and its own values are kept instead
                // of being replaced.
                claimNoQ = new QFilter("id", "=", this.getModel().getValue("id"));
                DynamicObject[] load = BusinessDataServiceHelper.load("cas_claimbill", "id", claimNoQ.toArray());
                if (EmptyUtil.isNoEmpty(load)) {
                    isNeedUpdate = false;
                }
            }

        } else {
            // Any other bill status disables the copy entirely.
            isNeedUpdate = false;
        }
        // isRecpayer stays true unless an audited sibling claim is found below; the last step of
        // this method clears payer and payee only while it is still true.
        boolean isRecpayer = true;
        if (isNeedUpdate) {
            // Sibling claims share claimNo, have billstatus C and handlestatus NOTCLAIM, and are
            // not of claim type ADJUST; ordering by auditdate ascending makes colls.get(0) the
            // earliest audited one.
            claimNoQ = new QFilter("claimNo", "=", claimNo);
            claimNoQ.and(new QFilter("billstatus", "=", "C")).and(new QFilter("handlestatus", "=", ClaimHandleStatusEnum.NOTCLAIM.getValue())).and(new QFilter("claimtype", "!=", ClaimTypeEnum.ADJUST.getValue()));
            String selectProperties = "multireceivingtype,multipaymenttype,recpaytype,paytype," +
                    "payeetype,recbasetype,recbasepayee,recpayee,recviewpayee," + "paymenttype,recpayer,bizdate,inneraccount" ;
            DynamicObjectCollection colls = QueryServiceHelper.query("cas_claimbill", selectProperties, claimNoQ.toArray(), " auditdate asc ");
            if (!EmptyUtil.isEmpty(colls)) {
                isRecpayer = false;
                boolean updateFlag = false;
                // 通知单下已有审核的认领单时，取按审核日期排序的第一张认领单的信息
                DynamicObject claimbill = (DynamicObject) colls.get(0);
                // Values from that earliest claim are used twice: first to detect whether this
                // bill's payer data differs, then as the values copied in.
                Long recpaytypeDy = claimbill.getLong("recpaytype");
                String paymenttypeStr = claimbill.getString("paymenttype");
                String recpayerDy = claimbill.getString("recpayer");
                Date biz = claimbill.getDate("bizdate");
                boolean multiReceivingType = claimbill .getBoolean("multireceivingtype");
                Object recpaytypeObj = iDataModel.getValue("recpaytype");
                String paymenttype = (String)iDataModel.getValue("paymenttype");
                Object recpayerObj = iDataModel.getValue("recpayer");
                Date bizDate = (Date) iDataModel.getValue("bizdate");
                // If any of receiving type, payment type or payer is missing on this bill, the
                // payer copy is forced without comparing.
                if(EmptyUtil.isEmpty(recpaytypeObj) || EmptyUtil.isEmpty(paymenttype) || EmptyUtil.isEmpty(recpayerObj)){
                    updateFlag = true;
                }else{
                    // The model may hold recpaytype as a raw Long id or a loaded DynamicObject,
                    // and recpayer as a Long, a DynamicObject or a String id, so both are brought
                    // to the shapes of the queried row (Long id and String id) before comparing.
                    // Example: a recpayer DynamicObject with id 1001 becomes "1001" and matches a
                    // stored recpayer of "1001".
                    Long recpaytype = null;
                    String recpayer = null;
                    if(recpaytypeObj instanceof Long){
                        recpaytype = (Long)recpaytypeObj;
                    }
                    if(recpaytypeObj instanceof DynamicObject){
                        recpaytype = ((DynamicObject)recpaytypeObj).getLong("id");
                    }
                    if(recpayerObj instanceof  Long){
                        recpayer =  String.valueOf(recpayerObj);
                    }
                    if(recpayerObj instanceof  DynamicObject){
                        recpayer = String.valueOf(((DynamicObject)recpayerObj).getLong("id"));
                    }
                    if(recpayerObj instanceof  String){
                        recpayer = (String) recpayerObj;
                    }
                    // A difference in any one of receiving type id, payment type, payer id or
                    // business date sets updateFlag; all four must match for the bill to keep its
                    // own payer data.
                    if(recpaytypeDy.compareTo(recpaytype) != 0 || !StringUtils.equals(paymenttypeStr,paymenttype) || !StringUtils.equals(recpayerDy,recpayer) || biz.compareTo(bizDate)!=0){
                        updateFlag = true;
                    }
                }
                // A non-zero payamount marks the payment side: payee type, base type, payee,
                // display payee and business date are copied from the earliest claim whenever this
                // bill is not audited, without consulting updateFlag.
                BigDecimal payAmount = (BigDecimal) iDataModel.getValue("payamount");
                if (payAmount.compareTo(BigDecimal.ZERO)!=0 && !StringUtils.equals(billstatus, BillStatusEnum.AUDIT.getValue())) {
                    // The writes run inside beginInit/endInit so no change events fire; otherwise
                    // the payeetype handler in propertyChanged would blank recpayee and
                    // recbasepayee right after payeetype is set.
                    iDataModel.beginInit();
                    iDataModel.setValue("multipaymenttype", claimbill.get("multipaymenttype"));
                    iDataModel.setValue("payeetype", claimbill.get("payeetype"));
                    iDataModel.setValue("recbasetype", claimbill.get("recbasetype"));
                    // recbasepayee is copied only when the source holds a non-empty id, so an
                    // existing payee is not replaced by an empty one.
                    if (CasHelper.isNotEmpty(claimbill.getLong("recbasepayee"))) {
                        iDataModel.setValue("recbasepayee", claimbill.get("recbasepayee"));
                    }
                    iDataModel.setValue("recpayee", claimbill.get("recpayee"));
                    iDataModel.setValue("recviewpayee", claimbill.get("recviewpayee"));
                    iDataModel.setValue("bizdate", biz);
                    iDataModel.endInit();
                    this.getView().showTipNotification(ResManager.loadKDString("通知单下已存在审核的认领信息，将使用已审核认领单的收款人类型、收款人信息、业务日期",
                            "ClaimHandleEditPlugin_0", "fi-cas-formplugin", new Object[0]), 8000);
                }
                // A zero payamount marks the receipt side: the multi-type flag, payment type,
                // payer, business date and inner account are copied only when updateFlag found a
                // difference, and not on an audited bill. The init block again keeps the
                // paymenttype handler from blanking recpayer after it is written.
                if (updateFlag && payAmount.compareTo(BigDecimal.ZERO)==0 && !StringUtils.equals(billstatus, BillStatusEnum.AUDIT.getValue())) {
                    iDataModel.beginInit();
                    iDataModel.setValue("multireceivingtype",Boolean.valueOf(multiReceivingType));
                    iDataModel.setValue("paymenttype",paymenttypeStr);
                    iDataModel.setValue("recpayer",recpayerDy);
                    iDataModel.setValue("bizdate",biz);
                    iDataModel.setValue("inneraccount",claimbill.get("inneraccount"));
                    iDataModel.endInit();
                    this.getView().showTipNotification(ResManager.loadKDString("通知单下已存在审核的认领信息，将使用已审核认领单的付款人类型、付款人信息、业务日期",
                            "ClaimHandleEditPlugin_0_1", "fi-cas-formplugin", new Object[0]), 8000);
                }
                // Only plain claims lock the payer and payee fields once an audited sibling
                // exists; adjust and change bills keep them editable.
                if (StringUtils.equals(claimtype, ClaimTypeEnum.CLAIM.getValue())) {
                    //已有审核认领单时锁定收付款人相关字段
                    this.getView().setEnable(false, "payeetype", "recbasetype", "recbasepayee", "recpayee", "recviewpayee", "inneraccount","paymenttype", "recpayer",
                            "recbasepayer", "bizdate");
                }
            }
        }
        // payment is read after the optional copy above, so a copied paymenttype counts as already
        // set and is not replaced by the default computed later in this method.
        String payment = (String) iDataModel.getValue("paymenttype");
        Object recpaytypeObj = this.getModel().getValue("recpaytype");
        boolean ispartreceivable = true;
        Boolean multiReceivingType = (Boolean) this.getModel().getValue("multireceivingtype");
        if (!EmptyUtil.isEmpty(recpaytypeObj)) {
            //每次加载时判断用户是否有内部账户的权限,是否显示内部账户,针对是否结算中心收款业务类型
            DynamicObject recpaytype = (DynamicObject) recpaytypeObj;
            String bizType = recpaytype.getString("biztype");
            // The inner account fields are shown only when the receiving type's biztype equals the
            // SETTLCENTER_COLLECT value and bd_finorginfo holds a record for this org whose
            // finorgtype.type is "1"; propertyChanged repeats the same test when recpaytype
            // changes. org must be set whenever recpaytype is, since its key is read here.
            QFilter typeFilter = new QFilter("finorgtype.type", "=", "1");
            QFilter orgFilter = new QFilter("org.id", "=", org.getPkValue());
            DynamicObject[] bdFinorginfo = BusinessDataServiceHelper.load("bd_finorginfo", "id", new QFilter[]{typeFilter.and(orgFilter)});
            if (PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(bizType) && bdFinorginfo.length > 0) {
                //如果有内部账户的权限则显示内部账户和内部账户名称（不管是否为空）
                this.getView().setVisible(Boolean.TRUE, "inneraccount");
                this.getView().setVisible(Boolean.TRUE, "inneraccountname");
            } else {
                //如果没有内部账户权限则不显示内部账户和内部账户名称
                this.getView().setVisible(Boolean.FALSE, "inneraccount");
                this.getView().setVisible(Boolean.FALSE, "inneraccountname");
            }
            String paymenttype = "";

            //付款人类型：非部分结算时默认其它，否则默认客户
            List <ComboItem> comboItem = new ArrayList<ComboItem>();
            // Customer, supplier and user are offered in both branches below; org and other are
            // added only when the bill is neither multi-type nor partial-receivable.
            comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.CUSTOMER.getName()), ClaimPaymentTypeEnum.CUSTOMER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.SUPPLIER.getName()), ClaimPaymentTypeEnum.SUPPLIER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.USER.getName()), ClaimPaymentTypeEnum.USER.getValue()));
            // A receiving type that is not partial-receivable, with multi types off, hides the
            // settle org, entry seq, item, material, discount and salesman columns and clears
            // those cells on every row, and the default payer type becomes "other".
            // multiReceivingType must be non-null to unbox here.
            if (!multiReceivingType && !recpaytype.getBoolean("ispartreceivable")) {
                ispartreceivable = false;
                this.getView().setVisible(false, "e_settleorg", "e_corebillentryseq", "e_itemname", "e_material", "e_discountamt", "e_saleman");
                if (!EmptyUtil.isEmpty(this.getModel().getEntryEntity("entryentity"))) {
                    int entryRowCount = this.getModel().getEntryRowCount("entryentity");
                    for (int i = 0; i < entryRowCount; i++) {
                        this.getModel().setValue("e_corebillentryseq", null, i);
                        this.getModel().setValue("e_itemname", null, i);
                        this.getModel().setValue("e_material", null, i);
                        this.getModel().setValue("e_discountamt", null, i);
                        this.getModel().setValue("e_saleman", null, i);
                        // e_corebillno is hidden just below, so each row's core bill number is
                        // copied into e_corebillnoinput, which this branch leaves shown.
                        this.getModel().setValue("e_corebillnoinput", this.getModel().getValue("e_corebillno", i), i);
                    }
                }
                paymenttype = "other";

                comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.ORG.getName()), ClaimPaymentTypeEnum.ORG.getValue()));
                comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.OTHER.getName()), ClaimPaymentTypeEnum.OTHER.getValue()));

                this.getView().setVisible(Boolean.FALSE, "e_corebillno");
            } else {
                this.getView().setVisible(true, "e_settleorg", "e_corebillentryseq", "e_itemname", "e_material", "e_discountamt", "e_saleman");
                // Partial-receivable or multi-type bills default the payer type to bd_customer and
                // hide the free-text e_corebillnoinput column, leaving the core bill number to
                // e_corebillno.
                paymenttype = "bd_customer";
                this.getView().setVisible(Boolean.FALSE, "e_corebillnoinput");
            }
            ComboEdit recpaytypeCbo = (ComboEdit) this.getView().getControl("paymenttype");
            recpaytypeCbo.setComboItems(comboItem);
            // The computed default is applied only when the bill has no payment type yet;
            // paymentbasetype mirrors it except that "other" maps to an empty string. Example:
            // default "bd_customer" sets both fields to "bd_customer"; default "other" sets
            // paymenttype "other" and paymentbasetype "".
            if(EmptyUtil.isEmpty(payment)){
                this.getModel().beginInit();
                this.getModel().setValue("paymenttype", paymenttype);
                this.getModel().setValue("paymentbasetype", StringUtils.equals("other",paymenttype)?"":paymenttype);
                this.getModel().endInit();
            }
        } else {
            // Without a receiving type the inner account fields and the free-text core bill number
            // column are hidden, and the payer combo keeps its metadata items.
            this.getView().setVisible(Boolean.FALSE, "inneraccount");
            this.getView().setVisible(Boolean.FALSE, "inneraccountname");
            this.getView().setVisible(Boolean.FALSE, "e_corebillnoinput");
        }



        // For base-data payer types the payer id in recpayer is loaded into recbasepayer and its
        // name copied to recviewpayer; for "other" or an empty type, recpayer already holds free
        // text and goes to recviewpayer unchanged. Example: paymenttype "bd_customer" with
        // recpayer "1001" gives recbasepayer customer 1001 and recviewpayer that customer's name.
        // payment was read before the default above, so a type set by that default takes the else
        // branch in this pass.
        if (EmptyUtil.isNotEmpty(payment) && !StringUtils.equals(payment, "other")) {
            iDataModel.setValue("paymentbasetype", payment);
            iDataModel.setValue("recbasepayer", iDataModel.getValue("recpayer"));
            Object recbasepayerDy = this.getModel().getValue("recbasepayer");
            if (EmptyUtil.isEmpty(recbasepayerDy)) {
                this.getModel().setValue("recviewpayer", null);
            } else {
                this.getModel().setValue("recviewpayer", ((DynamicObject) recbasepayerDy).getString("name"));
            }
        } else {
            iDataModel.setValue("recviewpayer", iDataModel.getValue("recpayer"));
        }

        // refreshNoticeBillInfo sets e_fee editability per existing row; rebuildCoreBillType uses
        // the ispartreceivable result computed above, which stays true when no receiving type is
        // set.
        refreshNoticeBillInfo();
        rebuildCoreBillType(multiReceivingType, ispartreceivable);

        // recviewpayer is kept in sync above but hidden here; it carries the payer's display text
        // only.
        this.getView().setVisible(Boolean.FALSE, "recviewpayer");
        changeCaption();
        // 合并处理 start
        Object sourceid = this.getModel().getValue("sourceid");
        // When the bill comes from a notice (sourceid), a notice whose mergestatus is ALMARGE has
        // its child notices listed by getDataToEntry; otherwise the detail and ticket panels are
        // hidden. loadSingle expects that notice to exist.
        if(sourceid!=null && !"".equals(sourceid)){
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(sourceid,"cas_claimcenterbill");
            String mergestatus = dynamicObject.getString("mergestatus");
            if(MergeStatusEnum.ALMARGE.getValue().equals(mergestatus)){
                getDataToEntry();
            }else{
                //界面刷新，分录隐藏
                this.getView().setVisible(false,"detailentry","ticketdetail");
            }

        }
        // 合并处理 end

        this.getView().getModel().setDataChanged(false);
        //设置标题
        BigDecimal payAmount = (BigDecimal) this.getModel().getValue("payamount");
        // A non-zero payamount marks a payment claim, so contentpanel is retitled with the payment
        // claim result caption through updateControlMetadata.
        if (payAmount.compareTo(BigDecimal.ZERO)!=0) {
            Map<String, Object> props = new HashMap<>(1);
            props.put("text", new LocaleString(ResManager.loadKDString("付款认领结果","ClaimAppealEditPlugin_2", "fi-cas-formplugin", new Object[0])));
            this.getView().updateControlMetadata("contentpanel", props);
        }
        //根据表体得到分组
        DynamicObjectCollection detailentryentity = this.getModel().getEntryEntity("detailentryentity");
        //根据e_oppunit对银行交易流水分组
        Map<String, List<DynamicObject>> oppBankNumberMap = detailentryentity.stream().collect(Collectors.groupingBy(c -> c.getString("e_oppunit")));
        //未传入showTips参数时才清空收付款人
        Boolean boolTemp = true;
        // The showTips parameter is passed when this form is opened by the adjust or change
        // redirect in beforeDoOperation; its presence keeps payer and payee from being cleared
        // below.
        if (null !=this.getView().getFormShowParameter().getCustomParams().get("showTips")) {
            boolTemp = false;
        }
        //是否是新增状态
        boolean addnew = this.getView().getFormShowParameter().getStatus().toString().equals("ADDNEW");
        // Clears payer and payee only on a new bill whose detail rows carry more than one distinct
        // e_oppunit, with no audited sibling claim found and no showTips parameter. Example:
        // detail rows with oppunit values "A", "A" and "B" form two groups, so a new bill opened
        // normally starts with no payer or payee.
        if (addnew && oppBankNumberMap.size() > 1 && isRecpayer && boolTemp) {
            getModel().setValue("recbasepayer",null);
            getModel().setValue("recviewpayer",null);
            getModel().setValue("recpayer",null);
            getModel().setValue("recpayee",null);
            getModel().setValue("recbasepayee",null);
            getModel().setValue("recviewpayer",null);
        }
    }

    /**
     * 根据结算时是否是部分结算或多收款人类型重新构造核心单据类型
     */
    private void rebuildCoreBillType(boolean multiType, boolean ispartreceivable) {
        // Fills the e_corebilltype combo with the combo items of one cas_claimbill metadata
        // property; if that property or its items are missing, the combo is set to an empty list
        // rather than left as it was.
        List <ComboItem> coreComboItem = new ArrayList<ComboItem>();
        // Example: multiType true selects multicorebilltype whatever the other flag; multiType
        // false with ispartreceivable true selects settlecorebilltype; both false selects
        // unsettlecorebilltype.
        String selectType = multiType ? "multicorebilltype" : ispartreceivable ? "settlecorebilltype" : "unsettlecorebilltype";
        ComboProp property = (ComboProp) EntityMetadataCache.getDataEntityType("cas_claimbill").getProperty(selectType);
        if(EmptyUtil.isNoEmpty(property)){
            List<ValueMapItem> comboItems = property.getComboItems();
            if(EmptyUtil.isNoEmpty(comboItems)){
                ComboItem comboItem = null;
                for (ValueMapItem valueMapItem : comboItems) {
                    comboItem = new ComboItem(valueMapItem.getName(), valueMapItem.getValue());
                    coreComboItem.add(comboItem);
                }
            }
        }
        ComboEdit coreCbo = (ComboEdit) this.getView().getControl("e_corebilltype");
        coreCbo.setComboItems(coreComboItem);
    }

    /**
     * 刷新认领通知单相关信息
     */
    private void refreshNoticeBillInfo() {
        // Looks up the notice bill (cas_claimcenterbill) whose billno equals this bill's claimno
        // and copies its claim status and claimed and unclaimed amounts into the header; when
        // nothing matches, the header and e_fee editability are left as they were.
        IDataModel iDataModel = this.getModel();
        String claimNo = (String) iDataModel.getValue("claimno");
        QFilter claimNoQ = new QFilter("billno", "=", claimNo);
        DynamicObjectCollection colls = QueryServiceHelper.query("cas_claimcenterbill", "claimstatus,claimedamount,unclaimamount,isaddfee", claimNoQ.toArray());
        if (!EmptyUtil.isEmpty(colls)) {
            iDataModel.setValue("claimstatus", ((DynamicObject) colls.get(0)).get("claimstatus"));
            iDataModel.setValue("claimedamount", ((DynamicObject) colls.get(0)).get("claimedamount"));
            iDataModel.setValue("unclaimamount", ((DynamicObject) colls.get(0)).get("unclaimamount"));
            this.getView().updateView("claimstatus");
            // e_fee is editable on each row only when the notice is not flagged isaddfee; with
            // isaddfee set, fees on change claims are instead recomputed from the source claim in
            // the amount branch of propertyChanged.
            Boolean feeEnable = !((DynamicObject) colls.get(0)).getBoolean("isaddfee");
            if (!EmptyUtil.isEmpty(this.getModel().getEntryEntity("entryentity"))) {
                int entryRowCount = this.getModel().getEntryRowCount("entryentity");
                for (int i = 0; i < entryRowCount; i++) {
                    this.getView().setEnable(feeEnable, i, new String[]{"e_fee"});
                }
            }
        }
    }

    /**
     * Runs after data is bound: hides the approval panel when not needed, shows load-time tips
     * once, switches counterparty name between header and entry, applies amount editability and
     * totals, and fills entry receiving or payment types and their fund flow items from the header
     * before rebuilding the payer or payee combo.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        final DynamicObject claim = getModel().getDataEntity();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object showConer = customParams.get("showConer");
        // The right-hand approval panel stays open only when the bill has workflow approval
        // records and the opener passed showConer; if either is missing it is hidden and
        // collapsed.
        List<IApprovalRecordGroup> workflowlist = WorkflowServiceHelper.getAllApprovalRecord(claim.getPkValue().toString());
        if (CollectionUtils.isEmpty(workflowlist) || CasHelper.isEmpty(showConer)) {
            SplitContainer control = (SplitContainer) this.getControl("splitcontainerap");
            control.hidePanel(SplitDirection.right, true);
            control.setCollapse("splitpanelap1", true);
        }

        // firstTip in the page cache makes the rejection reason, the showTips text and the merge
        // notice appear only on the first bind of this page, not on later rebinds.
        if (EmptyUtil.isEmpty(this.getPageCache().get("firstTip"))) {
            Object rejectreason = this.getModel().getValue("rejectreason");

            if (rejectreason != null && !"".equals(String.valueOf(rejectreason))) {
                String msg = String.format(ResManager.loadKDString("认领单驳回原因:%s", "ClaimHandleEditPlugin_1",
                        "fi-cas-formplugin", new Object[0]), rejectreason);
                this.getView().showMessage(msg);
            }
            Object showTips = getView().getFormShowParameter().getCustomParam("showTips");
            if (showTips != null) {
                this.getView().showTipNotification((String) showTips);
            }
            Boolean isnoticemerge = (Boolean) this.getModel().getValue("isnoticemerge");
            String billStatus = (String) this.getModel().getValue("billstatus");
            // For a bill whose notice was merged (isnoticemerge) and whose status is not C, the
            // tip names the notice's creator; an empty name is used when the notice or its creator
            // cannot be found. isnoticemerge must be non-null to unbox.
            if (isnoticemerge && !StringUtils.equals("C", billStatus)) {
                String claimNo = (String) this.getModel().getValue("claimno");
                QFilter claimNoQ = new QFilter("billno", "=", claimNo);
                DynamicObject[] colls = BusinessDataServiceHelper.load("cas_claimcenterbill", "id,creator", claimNoQ.toArray());
                String userName = "";
                if (EmptyUtil.isNoEmpty(colls) && EmptyUtil.isNoEmpty(colls[0].getDynamicObject("creator"))) {
                    userName = colls[0].getDynamicObject("creator").getString("name");
                }
                this.getView().showTipNotification(String.format(ResManager.loadKDString("该认领单所属的通知单已被合并人%1$s合并成编号%2$s的认领通知单。", "ClaimHandleEditPlugin_15", "fi-cas-formplugin", new Object[0]), userName, claimNo), 8000);
            }
            this.getPageCache().put("firstTip", "yes");
        }
        // Views opened with the onlyView parameter hide the unsubmitaudit and change buttons.
        if (this.getView().getFormShowParameter().getCustomParam("onlyView") != null) {
            this.getView().setVisible(Boolean.FALSE, "unsubmitaudit", "change");
        }
        setEntryAmountCaption();
        // The first bound tradedetailno is cached once per page; the tradedetailno branch of
        // propertyChanged writes this value back whenever the field changes.
        if(this.getView().getPageCache().get("tradedetailno") == null){
            this.getView().getPageCache().put("tradedetailno",(String) this.getModel().getValue("tradedetailno"));
        }
        //根据表体得到分组
        DynamicObjectCollection detailentryentity = this.getModel().getEntryEntity("detailentryentity");
        //根据e_oppunit对银行交易流水分组
        Map<String, List<DynamicObject>> oppBankNumberMap = detailentryentity.stream().collect(Collectors.groupingBy(c -> c.getString("e_oppunit")));
        //如果根据对方户名分组条数大于1，隐藏表头对方户名，显示分录对方户名
        if(oppBankNumberMap.size() > 1){
            this.getView().setVisible(Boolean.FALSE, "oppunit");
            this.getView().setVisible(Boolean.TRUE, "e_oppunit");
        }else{
            this.getView().setVisible(Boolean.TRUE, "oppunit");
            this.getView().setVisible(Boolean.FALSE, "e_oppunit");
        }
        // Applies the cs117-driven editability to both grids and then recalculates receipt rows
        // and claimamount; this runs on every bind, so derived amounts are rewritten from the
        // input side each time.
        controlRecAmt();
        controlPayAmt();
        calculateRecAmt();
        String businessType=(String) this.getModel().getValue("businesstype");
        DynamicObject recType = (DynamicObject) this.getModel().getValue("recpaytype");
        DynamicObject payType = (DynamicObject) this.getModel().getValue("paytype");
        Boolean multiType;
        // Pay bills read multipaymenttype and work on payentity; all other business types read
        // multireceivingtype and work on entryentity, and the flag read here is passed to
        // multiTypeSelect at the end.
        if (Arrays.asList(BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue()).contains(businessType)) {
            multiType= (Boolean)this.getModel().getValue("multipaymenttype");
            DynamicObjectCollection entries = this.getModel().getDataEntity().getDynamicObjectCollection("payentity");
            // Without multi payment types every row must carry the header paytype: empty cells
            // take it, then every row's e_paymenttype is locked.
            if(!multiType){
                for(int i=0;i<entries.size();i++){
                    if(this.getModel().getValue("e_paymenttype",i)==null ){
                        this.getModel().setValue("e_paymenttype",payType,i);
                    }
                }
                DynamicObjectCollection payEntries = this.getModel().getEntryEntity("payentity");
                for (int i = 0; i < payEntries.size(); i++) {
                    this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"e_paymenttype"});
                }
            }
            // Each row with a payment type gets that type's fundflowitem id, or null when the type
            // has none; beginInit keeps these writes from raising change events.
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = (DynamicObject) entries.get(i);
                DynamicObject ePaymentType = entry.getDynamicObject("e_paymenttype");
                if (ePaymentType != null) {
                    DynamicObject ePayDefaultFundFlow = ePaymentType.getDynamicObject("fundflowitem");
                    this.getModel().beginInit();
                    this.getModel().setValue("e_payfundflowitem", ePayDefaultFundFlow == null ? null : ePayDefaultFundFlow.getLong("id"), i);
                    this.getModel().endInit();
                }
            }

        } else {
            // Receipt-side mirror of the block above: empty e_receivingtype cells take the header
            // recpaytype and are locked unless multireceivingtype is on, and each typed row gets
            // its fund flow item.
            multiType = (Boolean) this.getModel().getValue("multireceivingtype");
            DynamicObjectCollection entries = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            if (!multiType) {
                for (int i = 0; i < entries.size(); i++) {
                    if (this.getModel().getValue("e_receivingtype", i) == null) {
                        this.getModel().setValue("e_receivingtype", recType, i);
                    }
                }
                DynamicObjectCollection recEntries = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
                for (int i = 0; i < recEntries.size(); i++) {
                    this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"e_receivingtype"});
                }
            }
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = (DynamicObject) entries.get(i);
                DynamicObject eReceivingType = entry.getDynamicObject("e_receivingtype");
                if (eReceivingType != null) {
                    DynamicObject eDefaultFundFlow = eReceivingType.getDynamicObject("fundflowitem");
                    this.getModel().beginInit();
                    this.getModel().setValue("e_fundflowitem", eDefaultFundFlow == null ? null : eDefaultFundFlow.getLong("id"), i);
                    this.getModel().endInit();
                }
            }
        }
        // multiType is the pay or receipt flag chosen above, so the payer or payee combo matches
        // the side this bill is on.
        multiTypeSelect(multiType);
    }

    /**
     * Intercepts three operations before they run; setting cancel on args stops the operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // entryimport does no work of its own here: it opens cas_entryimport modally, passing the
        // current paymenttype under the key payeetype plus the form and entry ids, and the rows
        // come back in closedCallBack under the action id cas_entryimport.
        if ("entryimport".equals(operateKey)) {
            FormShowParameter showForm = new FormShowParameter();
            Object payeetype = this.getModel().getValue("paymenttype");
            showForm.setFormId("cas_entryimport");
            showForm.getOpenStyle().setShowType(ShowType.Modal);
            final String billFormId = this.getModel().getDataEntityType().getName();
            logger.info("billFormId: " + billFormId);
            final Map<String, Object> params = new HashMap<>();
            params.put("payeetype", payeetype);
            params.put("BillFormId", billFormId);
            params.put("BillEntryId", "entryentity");
            showForm.setCustomParams(params);
            showForm.setCloseCallBack(new CloseCallBack(this, "cas_entryimport"));
            this.getView().showForm(showForm);
        } else if(StringUtils.equals(operateKey,"adjust")){
            Object id = this.getModel().getValue("id");
            InvokeResult ret = CommonOperationHandler.beforeAdjust(id);
            if (!ret.isSuccess()) {
                if (ret.get("recentDateId") != null) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("cas_claimbill");
                    showParameter.setPkId(ret.get("recentDateId"));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParam("showTips",ret.getMsg());
                    this.getView().showForm(showParameter);
                    args.setCancel(true);
                }else{
                    this.getView().showTipNotification(ret.getMsg());
                    args.setCancel(true);
                }
            }
        } else if (StringUtils.equals(operateKey, "change")) {
            // change follows the same failure pattern through beforeChangeClaimBill; a bill with
            // an empty primary key is cancelled.
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            if(CasHelper.isEmpty(pkValue)){
                args.setCancel(true);
            }
            InvokeResult ret = CommonOperationHandler.beforeChangeClaimBill(this.getModel().getDataEntity().getPkValue());
            if (!ret.isSuccess()) {
                if (ret.get("recentDateId") != null) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("cas_claimbill");
                    showParameter.setPkId(ret.get("recentDateId"));
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParam("showTips",ret.getMsg());
                    this.getView().showForm(showParameter);
                }else{
                    this.getView().showTipNotification(ret.getMsg());
                }
                args.setCancel(true);
            }
        }
    }

    /**
     * After rows are added: re-applies amount editability for the grid that grew, gives new rows
     * the header receiving or payment type when multi types are off, and, on receipt claims (zero
     * payamount), fills each new row's settle org and fund flow item and refreshes notice data.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String entryName = entryProp.getName();
        if ("entryentity".equals(entryName)) {
            controlRecAmt();
        } else if ("payentity".equals(entryName)) {
            controlPayAmt();
        }
        IDataModel iDataModel = getModel();
        //新增行默认带出表头的收付款类型
        RowDataEntity[] rowDatas = e.getRowDataEntities();
        if (!EmptyUtil.isEmpty(rowDatas)) {
            for (int j = 0; j < rowDatas.length; j++) {
                int insertIndex = rowDatas[j].getRowIndex();
                String businessType = (String) this.getModel().getValue("businesstype");
                if (Arrays.asList(BusinessTypeEnum.PAY.getName(), BusinessTypeEnum.PAY.getValue()).contains(businessType)) {
                    Boolean multiPaymentType = (Boolean) this.getModel().getValue("multipaymenttype");
                    if (!multiPaymentType) {
                        DynamicObject payType = (DynamicObject) this.getModel().getValue("paytype");
                        iDataModel.setValue("e_paymenttype",payType,insertIndex);
                        this.getView().setEnable(Boolean.valueOf(false), insertIndex, new String[]{"e_paymenttype"});
                    }
                } else {
                    Boolean multiReceivingType = (Boolean) this.getModel().getValue("multireceivingtype");
                    if (!multiReceivingType) {
                        DynamicObject recType = (DynamicObject) this.getModel().getValue("recpaytype");
                        iDataModel.setValue("e_receivingtype",recType,insertIndex);
                        this.getView().setEnable(Boolean.valueOf(false), insertIndex, new String[]{"e_receivingtype"});
                    }
                }
            }
        }
        // A non-zero payamount marks a payment claim, which gets no settle org defaults, so the
        // method ends here.
        BigDecimal payAmount = (BigDecimal)this.getModel().getValue("payamount");
        if(payAmount.compareTo(BigDecimal.ZERO)!=0){
            return;
        }
        // settOrg starts as the header org if that org is an accounting org (fisaccounting), and
        // is then replaced by the bank account's opening org if that one is an accounting org.
        // Example: header org not accounting and opening org accounting gives the opening org;
        // both accounting also gives the opening org; neither gives null.
        DynamicObject recOrg = (DynamicObject) iDataModel.getValue("org");
        DynamicObject settOrg = null;
        if(EmptyUtil.isNoEmpty(recOrg)){
            DynamicObject centerOrg = BusinessDataServiceHelper.loadSingle(recOrg.getPkValue(),recOrg.getDynamicObjectType().getName(), "fisaccounting");
            if(EmptyUtil.isNoEmpty(centerOrg) && centerOrg.getBoolean("fisaccounting")){
                settOrg = recOrg;
            }
            DynamicObject recAccount = (DynamicObject) iDataModel.getValue("accountbank");
            if (recAccount != null) {
                DynamicObject openOrg = recAccount.getDynamicObject("openorg");
                DynamicObject openOrgObj = BusinessDataServiceHelper.loadSingle(openOrg.getPkValue(), openOrg.getDynamicObjectType().getName(),"fisaccounting");
                if(!EmptyUtil.isEmpty(openOrgObj) && openOrgObj.getBoolean("fisaccounting")){
                    settOrg = openOrg;
                }
            }
        }
        if (!EmptyUtil.isEmpty(rowDatas)) {
            for (int j = 0; j < rowDatas.length; j++) {
                int insertIndex = rowDatas[j].getRowIndex();
                // A new row first copies e_settleorg from the row above (or reads its own cell
                // when inserted at index 0) and falls back to settOrg only when that is empty.
                // Example: inserting at row 3 copies row 2's settle org.
                DynamicObject settleorg = (DynamicObject) iDataModel.getValue("e_settleorg",insertIndex>0?insertIndex-1:insertIndex);
                if(EmptyUtil.isEmpty(settleorg)){
                    settleorg = settOrg;
                }
                iDataModel.setValue("e_settleorg", settleorg, insertIndex);
                // The fund flow item follows the row's receiving type, which the first loop may
                // just have set from the header.
                DynamicObject eReceivingType = iDataModel.getEntryRowEntity("entryentity", insertIndex).getDynamicObject("e_receivingtype");
                if (eReceivingType != null) {
                    DynamicObject defaultFundFlow = eReceivingType.getDynamicObject("fundflowitem");
                    iDataModel.setValue("e_fundflowitem", defaultFundFlow == null ? null : defaultFundFlow.getLong("id"), insertIndex);
                }
            }
            // Refreshing the notice info re-applies the isaddfee-driven e_fee lock to the new rows
            // as well as the old ones.
            refreshNoticeBillInfo();
        }
    }

    /**
     * 表格绑定数据时重新控制应收、实收金额字段的可编辑性
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Row-level enable states are set per row index, so they are re-applied whenever a grid
        // binds its data; both grids are handled whichever one raised the event.
        EntryGridBindDataListener.super.entryGridBindData(e);
        this.controlRecAmt();
        this.controlPayAmt();
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        if (StringUtils.equals(e.getEntryProp().getName(), "entryentity")) {
            controlRecAmt();
            calculateRecAmt();
        } else if (StringUtils.equals(e.getEntryProp().getName(), "payentity")) {
            // Deleting a pay row only re-totals. Deleting a receipt row re-applies
            // editability and re-totals.
            calculatePayAmt();
        }
    }

    /**
     * Central dispatcher for field changes. recpaytype has its own branch; the four receipt amount
     * fields (e_receivableamt, e_discountamt, e_fee, e_actamt) go to the final branch that
     * recalculates amounts; every other field goes through a chain of per-field handlers. After
     * dispatch, changes to recpaytype, paymenttype, recbasepayer or recpayer re-sync the display
     * payer.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty iDataEntityProperty = e.getProperty();
        String propertyName = iDataEntityProperty.getName();
        // Changing the receiving type re-decides inner account visibility and refills entry types;
        // if the partial-receivable flag changed, it also rebuilds the payer combo, resets core
        // bill links on every row and resets the payer.
        if (StringUtils.equals(propertyName, "recpaytype")) {
            Object recpaytypeObj = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            DynamicObject newobject = (DynamicObject) recpaytypeObj;
            DynamicObject oldobject = (DynamicObject) oldValue;
            if(newobject!=null){
                String bizType = newobject.getString("biztype");
                //结算中心收款且组织为资金组织时才显示内部账户
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                // Same inner-account test as beforeBindData; here a hidden inner account is also
                // cleared, so a value chosen under a SETTLCENTER_COLLECT type does not survive a
                // switch to another type or to no type.
                QFilter typeFilter = new QFilter("finorgtype.type", "=", "1");
                QFilter orgFilter = new QFilter("org.id", "=", org.getPkValue());
                DynamicObject[] bdFinorginfo = BusinessDataServiceHelper.load("bd_finorginfo", "id", new QFilter[]{typeFilter.and(orgFilter)});
                if(PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(bizType) && bdFinorginfo.length > 0){
                    //如果有内部账户的权限则显示内部账户和内部账户名称（不管是否为空）
                    this.getView().setVisible(Boolean.TRUE, "inneraccount");
                    this.getView().setVisible(Boolean.TRUE, "inneraccountname");
                }else{
                    //如果没有内部账户权限则不显示内部账户和内部账户名称
                    this.getView().setVisible(Boolean.FALSE, "inneraccount");
                    this.getView().setVisible(Boolean.FALSE, "inneraccountname");
                    this.getModel().setValue("inneraccount",null);
                }
            }else{
                //没有值也要隐藏内部账户
                this.getView().setVisible(Boolean.FALSE, "inneraccount");
                this.getView().setVisible(Boolean.FALSE, "inneraccountname");
                this.getModel().setValue("inneraccount",null);
            }

            Boolean multiReceivingType = (Boolean) this.getModel().getValue("multireceivingtype");
            DynamicObject recpaytype = (DynamicObject) recpaytypeObj;
            // With multi receiving types off, every row's e_receivingtype follows the header
            // through fillEntryType, which also refreshes each row's fund flow item through the
            // e_receivingtype handler.
            if (!multiReceivingType) {
                DynamicObjectCollection recEntries = this.getModel().getEntryEntity("entryentity");
                fillEntryType(recEntries, "e_receivingtype", recpaytype);
            }
            // When both old and new types exist and share the same ispartreceivable flag, the rest
            // of this branch is skipped. Example: switching between two partial-receivable types
            // keeps the combo, core bill links and payer as they are.
            if (newobject != null && oldobject != null && (newobject.getBoolean("ispartreceivable") == oldobject.getBoolean("ispartreceivable"))) {
                return;
            }
            //根据是否部分结算重新构造收款人类型ComboEdit
            List <ComboItem> comboItem = new ArrayList<ComboItem>();
            comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.CUSTOMER.getName()), ClaimPaymentTypeEnum.CUSTOMER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.SUPPLIER.getName()), ClaimPaymentTypeEnum.SUPPLIER.getValue()));
            comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.USER.getName()), ClaimPaymentTypeEnum.USER.getValue()));
            String paymenttype = "";
            if (!EmptyUtil.isEmpty(recpaytypeObj)) {
                boolean ispartreceivable = true;
                DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
                Boolean selectAllType = SystemParameterHelper.getParameterBoolean((Long)org.getPkValue(), "selectallpayertype");
                ComboEdit recpaytypeCbo = (ComboEdit) this.getView().getControl("paymenttype");
                // Only a non-multi, partial-receivable type with the org parameter
                // selectallpayertype off restricts the payer combo to customer, supplier and user;
                // every other case adds org and other.
                if (!multiReceivingType && recpaytype != null && recpaytype.getBoolean("ispartreceivable") && !selectAllType) {
                    recpaytypeCbo.setComboItems(comboItem);
                } else {
                    comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.ORG.getName()), ClaimPaymentTypeEnum.ORG.getValue()));
                    comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.OTHER.getName()), ClaimPaymentTypeEnum.OTHER.getValue()));
                    recpaytypeCbo.setComboItems(comboItem);
                }
                // The non-partial case hides and clears the core bill detail columns on every row,
                // sets the default payer type to other and swaps the visible core bill number
                // column to the free-text input; the partial case shows them and defaults to
                // customer. recpaytype is non-null here because recpaytypeObj was checked above.
                if (!multiReceivingType && !recpaytype.getBoolean("ispartreceivable")) {
                    ispartreceivable = false;
                    this.getView().setVisible(false, "e_settleorg", "e_corebillentryseq", "e_itemname", "e_material", "e_discountamt", "e_saleman");
                    if (!EmptyUtil.isEmpty(this.getModel().getEntryEntity("entryentity"))) {
                        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
                        for (int i = 0; i < entryRowCount; i++) {
                            this.getModel().setValue("e_corebillentryseq", null, i);
                            this.getModel().setValue("e_itemname", null, i);
                            this.getModel().setValue("e_material", null, i);
                            this.getModel().setValue("e_discountamt", null, i);
                            this.getModel().setValue("e_saleman", null, i);
                            this.getModel().setValue("e_corebilltype", null, i);
                        }
                    }
                    paymenttype = ClaimPaymentTypeEnum.OTHER.getValue();
                    this.getView().setVisible(Boolean.FALSE, "e_corebillno");
                    this.getView().setVisible(Boolean.TRUE, "e_corebillnoinput");
                } else {
                    this.getView().setVisible(true, "e_settleorg", "e_corebillentryseq", "e_itemname", "e_material", "e_discountamt", "e_saleman");
                    paymenttype = ClaimPaymentTypeEnum.CUSTOMER.getValue();
                    this.getView().setVisible(Boolean.TRUE, "e_corebillno");
                    this.getView().setVisible(Boolean.FALSE, "e_corebillnoinput");
                }
                // Because the partial flag changed, every row's core bill and contract link fields
                // are cleared, and rows without a settle org get settOrg, chosen the same way as
                // in afterAddRow: header org, then the bank account's opening org, each only if it
                // is an accounting org.
                if (!EmptyUtil.isEmpty(this.getModel().getEntryEntity("entryentity"))) {
                    DynamicObject recOrg = (DynamicObject) this.getModel().getValue("org");
                    DynamicObject settOrg = null;
                    if(EmptyUtil.isNoEmpty(recOrg)){
                        DynamicObject centerOrg = BusinessDataServiceHelper.loadSingle(recOrg.getPkValue(),recOrg.getDynamicObjectType().getName(), "fisaccounting");
                        if(EmptyUtil.isNoEmpty(centerOrg) && centerOrg.getBoolean("fisaccounting")){
                            settOrg = recOrg;
                        }
                        DynamicObject recAccount = (DynamicObject) this.getModel().getValue("accountbank");
                        if (recAccount != null) {
                            DynamicObject openOrg = recAccount.getDynamicObject("openorg");
                            DynamicObject openOrgObj = BusinessDataServiceHelper.loadSingle(openOrg.getPkValue(), openOrg.getDynamicObjectType().getName(),"fisaccounting");
                            if(!EmptyUtil.isEmpty(openOrgObj) && openOrgObj.getBoolean("fisaccounting")){
                                settOrg = openOrg;
                            }
                        }
                    }
                    int entryRowCount = this.getModel().getEntryRowCount("entryentity");
                    for (int i = 0; i < entryRowCount; i++) {
                        this.getModel().setValue("e_corebilltype", null, i);
                        this.getModel().setValue("e_corebillno", null, i);
                        this.getModel().setValue("e_corebillnoinput", null, i);
                        this.getModel().setValue("e_corebillid", null, i);
                        this.getModel().setValue("e_corebillentryid", null, i);
                        this.getModel().setValue("e_corebillentryseq", null, i);

                        this.getModel().setValue("conbillentity", null, i);
                        this.getModel().setValue("conbillnumber", null, i);
                        this.getModel().setValue("conbillrownum", null, i);
                        this.getModel().setValue("conbillid", null, i);
                        this.getModel().setValue("conbillentryid", null, i);
                        if(EmptyUtil.isNoEmpty(settOrg) && EmptyUtil.isEmpty(this.getModel().getValue("e_settleorg",i))){
                            this.getModel().setValue("e_settleorg", settOrg, i);
                        }
                    }
                }
                // The allowed core bill types are rebuilt with the new partial flag; a null
                // receiving type skips this whole block and leaves the previous core bill type
                // items.
                rebuildCoreBillType(multiReceivingType, ispartreceivable);
            }
            // Payer fields are reset only when the current payer type is neither customer nor
            // supplier, the two types offered in both combo variants. Setting paymenttype outside
            // the init block raises its change event, so the paymenttype branch also runs and
            // clears the payer. With no new receiving type, paymenttype stays an empty string and
            // the payer type is cleared.
            String oldpaymenttype = (String) this.getModel().getValue("paymenttype");
            if (!StringUtils.equals(ClaimPaymentTypeEnum.CUSTOMER.getValue(), oldpaymenttype) && !StringUtils.equals(ClaimPaymentTypeEnum.SUPPLIER.getValue(), oldpaymenttype)) {
                this.getModel().beginInit();
                this.getModel().setValue("recpayer", "");
                this.getModel().setValue("recbasepayer", "");
                this.getModel().setValue("paymentbasetype", StringUtils.equals("other",paymenttype)?"":paymenttype);
                this.getModel().endInit();
                this.getModel().setValue("paymenttype", paymenttype);
                this.getView().updateView("recpayer");
                this.getView().updateView("recbasepayer");
                this.getView().updateView("paymenttype");
                this.getView().updateView("paymentbasetype");
            }

        } else if (!StringUtils.equals(propertyName, "e_receivableamt") && !StringUtils.equals(propertyName, "e_discountamt")
                && !StringUtils.equals(propertyName, "e_fee") && !StringUtils.equals(propertyName, "e_actamt")) {
            // Changing the core bill type clears every core bill and contract link on the grid's
            // current row, which is used here rather than the row index from the change set,
            // before the claim dimension and claim control are set.
            if (StringUtils.equals(propertyName, "e_corebilltype")) {
                /////核心单据类型修改字段联动
                int entryInd = getModel().getEntryCurrentRowIndex("entryentity");
                getModel().setValue("e_corebillno", null, entryInd);
                getModel().setValue("e_corebillnoinput", null, entryInd);
                getModel().setValue("e_corebillid", null, entryInd);
                getModel().setValue("e_corebillentryid", null, entryInd);
                getModel().setValue("e_corebillentryseq", null, entryInd);
                getModel().setValue("conbillentity", null, entryInd);
                getModel().setValue("conbillnumber", null, entryInd);
                getModel().setValue("conbillrownum", null, entryInd);
                getModel().setValue("conbillid", null, entryInd);
                getModel().setValue("conbillentryid", null, entryInd);
                ///////联动认领维度和认领预占控制
                Object coreBilltype = this.getModel().getValue("e_corebilltype", entryInd);
                // 选择对象为应收单
                if("ar_finarbill".equals(coreBilltype))
                {
                    // For ar_finarbill the row copies claimdimension and claimcomtrol from the
                    // first entry of the first cas_claimcontrol record, loaded without any filter;
                    // with no record or no entry, the row's values stay as they were. Other types
                    // clear the dimension and switch claim control off.
                    DynamicObject[] claimControls = BusinessDataServiceHelper.load("cas_claimcontrol",
                            "id,entry.claimdimension,entry.claimcomtrol", new QFilter[0]);
                    if (CasHelper.isNotEmpty(claimControls) && claimControls.length > 0) {
                        DynamicObject claimControl = claimControls[0];
                        if(claimControl.getDynamicObjectCollection("entry").size()>0) {
                            DynamicObject entry = (DynamicObject)claimControl.getDynamicObjectCollection("entry").get(0);
                            String dimensionStr = entry.getString("claimdimension");
                            Boolean comTrolBool = entry.getBoolean("claimcomtrol");
                            this.getModel().setValue("claimdimension", dimensionStr, entryInd);
                            this.getModel().setValue("claimcomtrol", comTrolBool, entryInd);
                        }
                    }
                }else{
                    this.getModel().setValue("claimdimension", null, entryInd);
                    this.getModel().setValue("claimcomtrol", false, entryInd);
                }
            }else if (StringUtils.equals(propertyName, "paymenttype")) {
                // Any payer type change blanks the payer id and base payer; paymentbasetype
                // becomes empty for "other" and otherwise mirrors the new type.
                Object newValueObj = e.getChangeSet()[0].getNewValue();
                String newValue = newValueObj == null ? null:newValueObj.toString();
                if ("other".equals(newValue)) {
                    this.getModel().setValue("recpayer","");
                    this.getModel().setValue("recbasepayer","");
                    this.getModel().setValue("paymentbasetype","");
                } else {
                    this.getModel().setValue("recpayer","");
                    this.getModel().setValue("recbasepayer","");
                    this.getModel().setValue("paymentbasetype", newValue);
                }
            } else if (StringUtils.equals(propertyName, "recbasepayer")) {
                // recpayer stores the primary key of the chosen base payer, or an empty string
                // when it is cleared; the display payer is then re-synced by the shared block at
                // the end of this method.
                Object payerid = this.getModel().getValue("recbasepayer");
                if (payerid != null) {
                    this.getModel().setValue("recpayer", ((DynamicObject) payerid).getPkValue());
                } else {
                    this.getModel().setValue("recpayer", "");
                }
            } else if (StringUtils.equals(propertyName, "e_corebillno")) {
                // A typed or selected core bill number is checked: the row needs a core bill type,
                // and for types known to ClaimCoreBillTypeEnum a settle org and a matching core
                // bill. A missing type or a number with no match resets the number inside
                // beginInit, so the reset does not re-enter this branch.
                Object newValueObj = e.getChangeSet()[0].getNewValue();
                if(EmptyUtil.isNoEmpty(newValueObj)){
                    int entryInd = e.getChangeSet()[0].getRowIndex();
                    Object coreBillTypeObj = this.getModel().getValue("e_corebilltype",entryInd);
                    if(!EmptyUtil.isNoEmpty(coreBillTypeObj)){
                        getModel().beginInit();
                        this.getModel().setValue("e_corebillno", null,entryInd);
                        getModel().endInit();
                        this.getView().showTipNotification(ResManager.loadKDString("请先指定核心单据类型", "ClaimHandleEditPlugin_2",
                                "fi-cas-formplugin", new Object[0]));
                        return;
                    }
                    String coreBillType = (String) coreBillTypeObj;
                    if(EmptyUtil.isNoEmpty(ClaimCoreBillTypeEnum.getName(coreBillType))){
                        String corebillno = (String) newValueObj;
                        DynamicObject settleorg = (DynamicObject) getModel().getValue("e_settleorg",entryInd);
                        if(EmptyUtil.isEmpty(settleorg)){
                            this.getView().showTipNotification(ResManager.loadKDString("请先指定结算组织", "ClaimHandleEditPlugin_3",
                                    "fi-cas-formplugin", new Object[0]));
                            return;
                        }
                        QFilter billNoFilter = new QFilter("billno", "=", corebillno);
                        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
                        String businessType = (String) getModel().getValue("businesstype");
                        List<QFilter> coreBillFilters = getCoreBillFilter(coreBillType, settleorg, currency);
                        coreBillFilters.add(billNoFilter);
                        DynamicObject recPayType = (DynamicObject) this.getModel().getValue("recpaytype");

                        boolean isPartReceivable = false;
                        if (recPayType != null) {
                            isPartReceivable = recPayType.getBoolean("ispartreceivable");
                        }
                        // For receipt claims (rec or recticket) with a partial-receivable type and
                        // the pay bill core type, the number must also pass
                        // getRecTypePayBillFilter, the same filter list showCoreBillF7 gives the
                        // pick list, so typing and picking accept the same pay bills.
                        if (Arrays.asList("recticket", "rec").contains(businessType) && isPartReceivable && StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.PAYBILL.getValue())) {
                            coreBillFilters.addAll(getRecTypePayBillFilter(currency,settleorg));
                        }

                        DynamicObject[] coreBillColl = BusinessDataServiceHelper.load(coreBillType,
                            "id", coreBillFilters.toArray(new QFilter[0])
                        );
                        // No matching core bill under the combined filters resets the number and
                        // shows a tip; otherwise the first match's id becomes e_corebillid.
                        if (!EmptyUtil.isNoEmpty(coreBillColl)) {
                            getModel().beginInit();
                            this.getModel().setValue("e_corebillno", null,entryInd);
                            getModel().endInit();
                            this.getView().showTipNotification(ResManager.loadKDString("对应核心单据类型不存在此核心单据编号", "ClaimHandleEditPlugin_4",
                                    "fi-cas-formplugin", new Object[0]));
                            return;
                        }
                        // isSelectCoreBillNo is "true" while closedCallBack writes numbers picked
                        // from the list; then only the id is set here, because closedCallBack
                        // fills the contract link fields from the selected entry row itself.
                        Object isSelectCoreBillNo = getView().getFormShowParameter().getCustomParam("isSelectCoreBillNo");
                        if (!"true".equals(isSelectCoreBillNo)) {
                            this.getModel().setValue("e_corebillid", coreBillColl[0].getLong("id"), entryInd);
                            // 联动合同关联字段
                            if (ClaimCoreBillTypeEnum.SALORDER.getValue().equals(coreBillType)
                                    || ClaimCoreBillTypeEnum.SALCONTRACT.getValue().equals(coreBillType)) {
                                // For a typed sales order or sales contract number, contract links
                                // come from the first row of a query on the core bill: a sales
                                // order supplies its billentry contract number and id, while a
                                // sales contract links to itself through its own billno and id.
                                // conbillentity is set to conm_salcontract and the row number left
                                // blank, since no entry was picked.
                                boolean isSalOrder = ClaimCoreBillTypeEnum.SALORDER.getValue().equals(coreBillType);
                                List<String> conGroupFields = isSalOrder ?
                                        Arrays.asList("billentry.conbillnumber", "billentry.conbillrownum", "billentry.conbillid", "billentry.conbillentryid") :
                                        Arrays.asList("id", "billno", "billentry.lineno", "billentry.id");
                                QFilter filter = new QFilter("id", "=", coreBillColl[0].getLong("id"));
                                DynamicObject queryInfo = QueryServiceHelper.queryOne(coreBillType, String.join(
                                        ",", conGroupFields), new QFilter[]{filter});
                                if (queryInfo != null) {
                                    this.getModel().setValue("conbillnumber", isSalOrder ? queryInfo.getString("billentry.conbillnumber") : queryInfo.getString("billno"),entryInd);
                                    this.getModel().setValue("conbillid", isSalOrder ? queryInfo.getLong("billentry.conbillid") : queryInfo.getLong("id"),entryInd);
                                    this.getModel().setValue("conbillentity", "conm_salcontract",entryInd);
                                    this.getModel().setValue("conbillrownum", "",entryInd);
                                }
                            }
                        } else {
                            this.getModel().setValue("e_corebillid", coreBillColl[0].getLong("id"), entryInd);
                        }
                    }
                }else{
                    // When the number is cleared and the row's e_paycorebillno is also empty,
                    // every core bill and contract link on the row is removed.
                    int entryIndex = e.getChangeSet()[0].getRowIndex();
                    String billNo = (String) this.getModel().getValue("e_paycorebillno",entryIndex);
                    if(StringUtils.isEmpty(billNo)){
                        //清除关联
                        this.getModel().setValue("e_corebillid", null, entryIndex);
                        this.getModel().setValue("e_corebillentryid", null, entryIndex);
                        this.getModel().setValue("e_corebillentryseq", null, entryIndex);
                        this.getModel().setValue("conbillentity", null,entryIndex);
                        this.getModel().setValue("conbillnumber", null,entryIndex);
                        this.getModel().setValue("conbillrownum", null,entryIndex);
                        this.getModel().setValue("conbillid", null,entryIndex);
                        this.getModel().setValue("conbillentryid", null,entryIndex);
                    }
                }
            } else if("tradedetailno".equals(propertyName)){
                // tradedetailno is pinned to the value cached in afterBindData: any other value is
                // written back at once. The write-back raises this branch again, but the value
                // then matches the cache and the cycle stops. Example: cache "TD01", user enters
                // "TD02", the field returns to "TD01".
                ChangeData[] changeSet = e.getChangeSet();
                String newValue = String.valueOf(changeSet[0].getNewValue());
                if(!this.getView().getPageCache().get("tradedetailno").equals(newValue)){
                    this.getModel().setValue("tradedetailno",this.getView().getPageCache().get("tradedetailno"));
                }
            }else if("recbasepayee".equals(propertyName)) {
                // Picking a base-data payee copies its name into recpayee; clearing recbasepayee
                // leaves recpayee unchanged.
                Object recbasepayeeDy = this.getModel().getValue("recbasepayee");
                if (!EmptyUtil.isEmpty(recbasepayeeDy)) {
                    this.getModel().setValue("recpayee", ((DynamicObject) recbasepayeeDy).getString("name"));
                }

            }else if(StringUtils.equals(propertyName,"payeetype")){
                // Payee-side counterpart of the paymenttype branch: any payee type change blanks
                // the payee, and recbasetype becomes empty for "other" or mirrors the new type.
                Object newValueObj = e.getChangeSet()[0].getNewValue();
                String newValue = newValueObj == null ? null:newValueObj.toString();
                if ("other".equals(newValue)) {
                    this.getModel().setValue("recpayee","");
                    this.getModel().setValue("recbasepayee","");
                    this.getModel().setValue("recbasetype","");
                } else {
                    this.getModel().setValue("recpayee","");
                    this.getModel().setValue("recbasepayee","");
                    this.getModel().setValue("recbasetype", newValue);
                }
            }else if(StringUtils.equals(propertyName,"paytype")) {
                // With multi payment types off, all pay rows are deleted when the new and old
                // types differ in ispartpayment; switching between two types with the same flag,
                // or from or to no type, keeps the rows.
                DynamicObject newValueObj = (DynamicObject) e.getChangeSet()[0].getNewValue();
                DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
                Boolean multiPaymentType = (Boolean) this.getModel().getValue("multipaymenttype");
                if (null != newValueObj && null != oldValue && !multiPaymentType) {
                    if (newValueObj.getBoolean("ispartpayment") && !oldValue.getBoolean("ispartpayment")) {
                        this.getModel().deleteEntryData("payentity");
                    }
                    if (!newValueObj.getBoolean("ispartpayment") && oldValue.getBoolean("ispartpayment")) {
                        this.getModel().deleteEntryData("payentity");
                    }
                }
                // The e_payableamt column header follows the new type's ispartpayment flag.
                setEntryAmountCaption();

                DynamicObject paytype = (DynamicObject) this.getModel().getValue("paytype");
                ComboEdit paytypeCom = (ComboEdit) this.getView().getControl("payeetype");
                List <ComboItem> comboItem = new ArrayList<ComboItem>();
                comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()), AsstActTypeEnum.SUPPLIER.getValue()));
                comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()), AsstActTypeEnum.CUSTOMER.getValue()));
                comboItem.add(new ComboItem(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()), AsstActTypeEnum.EMPLOYEE.getValue()));
                // Non-multi bills push the new payment type into every pay row, raising each row's
                // e_paymenttype change so its fund flow item refreshes.
                if (!multiPaymentType) {
                    DynamicObjectCollection payEntries = this.getModel().getDataEntity().getDynamicObjectCollection("payentity");
                    fillEntryType(payEntries, "e_paymenttype", newValueObj);
                }
                DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
                Boolean selectAllType = SystemParameterHelper.getParameterBoolean((Long)org.getPkValue(), "selectallpayeetype");

                // The payee combo starts from supplier, customer and employee (AsstActTypeEnum
                // values); only a non-multi partial-payment type with selectallpayeetype off keeps
                // it at those three, otherwise org and other are added.
                if (!multiPaymentType && paytype != null && paytype.getBoolean("ispartpayment") && !selectAllType) {
                    paytypeCom.setComboItems(comboItem);
                } else {
                    comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.ORG.getName()), ClaimPaymentTypeEnum.ORG.getValue()));
                    comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.OTHER.getName()), ClaimPaymentTypeEnum.OTHER.getValue()));
                    paytypeCom.setComboItems(comboItem);
                }

            } else if (StringUtils.equals(propertyName, "e_payactamt") ||
                    StringUtils.equals(propertyName, "e_payableamt") || StringUtils.equals(propertyName, "e_paydiscountamt")) {
                // Any pay-side amount edit recomputes the derived pay amounts and claimamount.
                calculatePayAmt();
            } else if ("multireceivingtype".equals(propertyName)) {
                // Toggling multi receiving types rebuilds the payer combo, locks or unlocks entry
                // receiving types (possibly after a confirmation), and rebuilds core bill types.
                // recpaytype is read after multiTypeChange, which may have set a default type;
                // with no type the partial flag counts as false.
                Boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
                multiTypeSelect(newValue);
                multiTypeChange(newValue);
                DynamicObject recpaytype = (DynamicObject) this.getModel().getValue("recpaytype");
                boolean ispartreceivable = recpaytype == null ? false : recpaytype.getBoolean("ispartreceivable");
                rebuildCoreBillType(newValue, ispartreceivable);
            } else if ("e_receivingtype".equals(propertyName)) {
                // Only a receiving type with a fund flow item changes the row; clearing the type
                // or picking one without a fund flow item leaves the row's existing fund flow
                // item.
                DynamicObject eReceivingType = (DynamicObject) e.getChangeSet()[0].getNewValue();
                DynamicObject defaultFundFlow = eReceivingType != null ? eReceivingType.getDynamicObject("fundflowitem") : null;
                if (defaultFundFlow != null) {
                    long defaultFundFlowId = defaultFundFlow.getLong("id");
                    // The fund flow default goes to the row whose type changed.
                    this.getModel().setValue("e_fundflowitem", defaultFundFlowId, e.getChangeSet()[0].getRowIndex());
                }
            } else if ("multipaymenttype".equals(propertyName)) {
                // Pay-side toggle: rebuilds the payee combo and locks or unlocks entry payment
                // types; core bill types are not rebuilt on this side.
                Boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
                multiTypeSelect(newValue);
                multiTypeChange(newValue);
            } else if ("e_paymenttype".equals(propertyName)) {
                // Pay-side counterpart of the e_receivingtype branch, writing e_payfundflowitem on
                // the row whose type changed.
                DynamicObject ePaymentType = (DynamicObject) e.getChangeSet()[0].getNewValue();
                DynamicObject defaultFundFlow = ePaymentType != null ? ePaymentType.getDynamicObject("fundflowitem") : null;
                if (defaultFundFlow != null) {
                    long defaultFundFlowId = defaultFundFlow.getLong("id");
                    this.getModel().setValue("e_payfundflowitem", defaultFundFlowId, e.getChangeSet()[0].getRowIndex());
                }
            }
        } else {
            // Receipt amount fields land here. A change claim that edits e_receivableamt on a
            // notice flagged isaddfee first re-spreads the source claim's fees; every amount
            // change ends with calculateRecAmt.
            DynamicObjectCollection entryDyColl = getModel().getEntryEntity("entryentity");
            String claimtype = (String) this.getModel().getValue("claimtype");
            //如果是变更认领单
            if (StringUtils.equals(claimtype, ClaimTypeEnum.CHANGE.getValue()) && StringUtils.equals(propertyName, "e_receivableamt")) {
                String claimNo = (String) this.getModel().getValue("claimno");
                QFilter claimNoQ = new QFilter("billno", "=", claimNo);
                DynamicObjectCollection colls = QueryServiceHelper.query("cas_claimcenterbill", "isaddfee", claimNoQ.toArray());
                //如果是追加费用的通知单
                if (EmptyUtil.isNoEmpty(colls) && ((DynamicObject) colls.get(0)).getBoolean("isaddfee")) {
                    // The source claim (sourceclaimid) supplies the total fee to distribute; this
                    // claim's rows supply the receivable amounts used as weights.
                    Long sourceclaimid = (Long) this.getModel().getValue("sourceclaimid");
                    DynamicObject[] sourceclaims = BusinessDataServiceHelper.load("cas_claimbill",
                            "entryentity.e_receivableamt,entryentity.e_fee", new QFilter("id", "=", sourceclaimid).toArray());
                    if (EmptyUtil.isNoEmpty(sourceclaims)) {
                        //获取源认领单
                        DynamicObject sourceclaim = sourceclaims[0];
                        //源认领单表体分录
                        DynamicObjectCollection entrys = sourceclaim.getDynamicObjectCollection("entryentity");
                        //新认领单应收总额
                        BigDecimal oldsumrec = entryDyColl.stream().<BigDecimal>map(dy -> dy.getBigDecimal("e_receivableamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        //源认领单费用总额
                        BigDecimal oldsumfee = entrys.stream().<BigDecimal>map(dy -> dy.getBigDecimal("e_fee")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        BigDecimal totolfee = BigDecimal.ZERO;
                        //币别精度
                        int amtprecision = ((DynamicObject) getModel().getValue("currency")).getInt("amtprecision");
                        // Both totals must be non-zero: a zero receivable total would divide by
                        // zero and a zero fee total leaves nothing to spread, so the fees are then
                        // left as they are.
                        if (oldsumrec.compareTo(BigDecimal.ZERO) != 0 && oldsumfee.compareTo(BigDecimal.ZERO) != 0) {
                            BigDecimal tempfee;
                            for (int i = 0; i < entryDyColl.size(); i++) {
                                // Each row gets receivable * total fee / total receivable, rounded
                                // down to the currency's amtprecision, and the last row takes the
                                // remainder so the rows add up exactly to the source fee. Example:
                                // fee 10.00 over receivables 1, 1 and 1 at precision 2 gives 3.33,
                                // 3.33 and 10.00 - 6.66 = 3.34.
                                tempfee = entryDyColl.get(i).getBigDecimal("e_receivableamt").multiply(oldsumfee).divide(oldsumrec, amtprecision, RoundingMode.DOWN);
                                if (i == entryDyColl.size() - 1) {
                                    tempfee = oldsumfee.subtract(totolfee);
                                } else {
                                    totolfee = totolfee.add(tempfee);
                                }
                                // e_fee is written inside beginInit so the write does not re-enter
                                // this branch, and updateView pushes the silent change to the grid
                                // cell.
                                getModel().beginInit();
                                getModel().setValue("e_fee", tempfee, i);
                                getModel().endInit();
                                getView().updateView("e_fee", i);
                            }
                        }
                    }
                }
            }
            // Runs for every receipt amount change, after any fee redistribution, so the derived
            // amount and claimamount include the new fees.
            calculateRecAmt();
        }
        // Shared tail for payer-related fields, repeating the sync done in beforeBindData with the
        // current paymenttype. Example: payer type "other" with a typed payer name copies that
        // name to recviewpayer; a base-data type loads recbasepayer from recpayer and shows its
        // name.
        if (StringUtils.equals(propertyName, "recpaytype") || StringUtils.equals(propertyName,"paymenttype") || StringUtils.equals(propertyName,"recbasepayer") || StringUtils.equals(propertyName,"recpayer")) {
            String payment = (String) this.getModel().getValue("paymenttype");
            if (EmptyUtil.isNotEmpty(payment) && !StringUtils.equals(payment, "other")) {
                this.getModel().setValue("paymentbasetype", payment);
                this.getModel().setValue("recbasepayer",  this.getModel().getValue("recpayer"));
                Object recbasepayerDy = this.getModel().getValue("recbasepayer");
                if (EmptyUtil.isEmpty(recbasepayerDy)) {
                    this.getModel().setValue("recviewpayer", null);
                } else {
                    this.getModel().setValue("recviewpayer", ((DynamicObject) recbasepayerDy).getString("name"));
                }
            } else {
                this.getModel().setValue("recviewpayer", this.getModel().getValue("recpayer"));
            }
        }
    }

    /**
     * Registers listeners once per view: click handlers for tradedetailno and the two core bill
     * number fields, F7 filters, and hyperlink handlers on the detail, ticket and claim entry
     * grids. Several F7 filters read model values at this point, so they follow the bill as it was
     * when registered.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("tradedetailno");
        addClickListeners("e_corebillno","e_corebillnoinput");
        initF7();
        // 初始化内部账户的F7过滤
        setFinAccF7Filter();
        Control entryentity1 = this.getView().getControl("detailentryentity");
        Control entryentity2 = this.getView().getControl("ticketentryentity");
        EntryGrid entry1 = (EntryGrid) entryentity1;
        EntryGrid entry2 = (EntryGrid) entryentity2;
        entry1.addHyperClickListener(this);
        entry2.addHyperClickListener(this);
        Control entryentity = this.getView().getControl("entryentity");
        final EntryGrid entry = (EntryGrid)entryentity;
        entry.addHyperClickListener(this);

    }

    /**
     * Installs the F7 filter listeners; fillPayOrg and fillRecBasePayer both add listeners to
     * recbasepayer.
     */
    private void initF7() {
        fillSettleOrg();
        fillRecPayType();
        fillPayOrg();
        fillRecBasePayer();
        fillReceivingPayType();
    }



    /**
     * 描述:填充多收款、多付款类型F7过滤条件 <br/>
     */
    private void fillReceivingPayType(){
        // Pay bills filter paytype and e_paymenttype; other bills filter recpaytype and
        // e_receivingtype. The multi flag is read once here and captured by the listeners, so the
        // filters use the value present when they were registered.
        String businessType = (String) this.getModel().getValue("businesstype");
        if(Arrays.asList(BusinessTypeEnum.PAY.getName(),BusinessTypeEnum.PAY.getValue()).contains(businessType)) {
            Boolean multiPaymentType = (Boolean) this.getModel().getValue("multipaymenttype");
            BasedataEdit payType = (BasedataEdit) this.getControl("paytype");
            BasedataEdit ePaymentType = (BasedataEdit) this.getControl("e_paymenttype");
            // Header filter: with multi types off, types with biztype "110" are excluded; with
            // multi types on, only biztype "110" types are offered. The entry filter is the
            // complement and applies only with multi types on, since entry types are locked
            // otherwise.
            payType.addBeforeF7SelectListener(evt -> {
                if (!multiPaymentType) {
                    final ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    QFilter  qFilter = new QFilter("biztype", "!=", "110");
                    showParameter.getListFilterParameter().setFilter(qFilter);
                } else {
                    final ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    QFilter  qFilter = new QFilter("biztype", "=", "110");
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
            });
            ePaymentType.addBeforeF7SelectListener(evt -> {
                if (multiPaymentType) {
                    final ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    QFilter  qFilter = new QFilter("biztype", "!=", "110");
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
            });

        }else{
            Boolean multiReceivingType = (Boolean) this.getModel().getValue("multireceivingtype");
            BasedataEdit recPayType = (BasedataEdit) this.getControl("recpaytype");
            BasedataEdit eReceivingType = (BasedataEdit) this.getControl("e_receivingtype");
            recPayType.addBeforeF7SelectListener(evt -> {
                if (!multiReceivingType) {
                    final ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    QFilter  qFilter = new QFilter("biztype", "!=", "110");
                    showParameter.getListFilterParameter().setFilter(qFilter);
                } else {
                    final ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    QFilter  qFilter = new QFilter("biztype", "=", "110");
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
            });
            eReceivingType.addBeforeF7SelectListener(evt -> {
                if (multiReceivingType) {
                    final ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    QFilter  qFilter = new QFilter("biztype", "!=", "110");
                    showParameter.getListFilterParameter().setFilter(qFilter);
                }
            });
        }

    }

    private void fillRecBasePayer() {
        BasedataEdit recbasepayer = (BasedataEdit) this.getControl("recbasepayer");
        // Cancels the payer F7 and shows a tip while paymenttype is blank.
        recbasepayer.addBeforeF7SelectListener(evt -> {
            Object paymenttype = this.getString("paymenttype");
            if (StringUtils.isBlank((String)paymenttype)) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("请先选择付款人类型","ClaimNoticeEditPlugin_38",
                        "fi-cas-formplugin", new Object[0]));
                return;
            }
        });
    }

    /**
     * Only when paymentbasetype is bos_org at registration is the payer F7 limited to enabled orgs
     * with fisbankroll set; a payer type chosen later does not add this filter.
     */
    private void fillPayOrg() {
        Object paymentbasetype = this.getModel().getValue("paymentbasetype");
        if(EmptyUtil.isNoEmpty(paymentbasetype) && StringUtils.equals("bos_org",paymentbasetype.toString())){
            BasedataEdit orgF7 = (BasedataEdit) this.getControl("recbasepayer");
            orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                QFilter  qFilter = new QFilter("enable", "=", "1");
                qFilter.and(new QFilter("fisbankroll", "=","1"));
                showParameter.getListFilterParameter().setFilter(qFilter);
            });
        }


    }

    /**
     * Bills of business type recticket cannot pick a receiving type whose biztype is
     * SETTLCENTER_COLLECT.
     */
    private void fillRecPayType() {
        String businessType = (String) this.getModel().getValue("businesstype");
        if ("recticket".equals(businessType)) {
            BasedataEdit orgF7 = (BasedataEdit) this.getControl("recpaytype");
            orgF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                QFilter  qFilter = new QFilter("biztype", "!=", PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue());
                showParameter.getListFilterParameter().setFilter(qFilter);
            });
        }
    }

    /**
     * The settle org F7 passes orgFuncId "10" as a custom parameter to the org list.
     */
    private void fillSettleOrg() {
        BasedataEdit settleorg = (BasedataEdit) this.getControl("e_settleorg");
        settleorg.addBeforeF7SelectListener(select -> {
            ListShowParameter showParam = (ListShowParameter) select.getFormShowParameter();
            showParam.setCustomParam("orgFuncId", "10");
        });
    }

    private void setFinAccF7Filter() {
        BasedataEdit finAcc = (BasedataEdit) getControl("inneraccount");
        finAcc.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            QFilter innerAccQFilter = new QFilter("acctclassify", "=", "I");
            innerAccQFilter.and(new QFilter("acctstatus", "!=", "closed"));
            DynamicObject currency = (DynamicObject) getModel().getValue("currency");
            if (currency != null) {
                innerAccQFilter.and(new QFilter("currency.fbasedataid.id", "in", currency.getPkValue()));
            }
            DynamicObject orgId = (DynamicObject) getModel().getValue("org");
            if (orgId != null) {
                innerAccQFilter.and(new QFilter("bank.org.id", "=", orgId.getPkValue()));
            }
            ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if (CasHelper.isNotEmpty(showPara)) {
                showPara.setCustomParam("isclearcorefilter", "true");
                showPara.getListFilterParameter().setFilter(innerAccQFilter);
            }
        });

    }

    /**
     * Handles clicks on the linked fields: core bill number fields open the core bill list, and
     * tradedetailno opens the source record in view mode.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        if (StringUtils.equals("e_corebillno", key)||StringUtils.equals("e_corebillnoinput", key)) {
            showCoreBillF7();
        }
        if(StringUtils.equals("tradedetailno", key)){
            String businesstype = (String) this.getModel().getValue("businesstype");
            String billno = (String)this.getModel().getValue("tradedetailno");
            // For recticket bills the number is looked up as draftbillno in cdm_receivablebill,
            // otherwise as billno in bei_transdetail_cas; a missing record stops with a tip.
            QFilter  billnoQf = new QFilter("recticket".equals(businesstype)?"draftbillno":"billno", "=",billno);
            String entity = "recticket".equals(businesstype)?"cdm_receivablebill":"bei_transdetail_cas";
            DynamicObject[] ids = BusinessDataServiceHelper.load(entity, "id",new QFilter[] {billnoQf});
            if("recticket".equals(businesstype)) {
                if (ids.length < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("此应收票据未找到,请检查该单是否被删除.",
                            "ClaimNoticeEditPlugin_22", "fi-cas-formplugin", new Object[0]));
                    return;
                }
            }else{
                if (ids.length < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("此银行收付处理单未找到,请检查该单是否被删除",
                            "ClaimNoticeEditPlugin_21", "fi-cas-formplugin", new Object[0]));
                    return;
                }
            }


            // The form opened is the one checked above, but its primary key comes from the notice
            // bill's sourceid rather than from that lookup; colls[0] requires a notice whose
            // billno equals claimno.
            String claimNo = (String) this.getModel().getValue("claimno");
            QFilter claimNoQ = new QFilter("billno", "=", claimNo);
            DynamicObject[] colls = BusinessDataServiceHelper.load("cas_claimcenterbill", "id,sourceid", claimNoQ.toArray());
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(entity);
            showParameter.setPkId(colls[0].get("sourceid"));
            showParameter.setCustomParam("onlyView","onlyView");
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }

    }

    /**
     * Opens the multi-select list for the current row's core bill type after a chain of checks,
     * each of which stops with a tip: a type must be set, the types that need it must have a
     * settle org, and claim control must agree with the receivables settle model. The close
     * callback id e_corebillno routes the selection to closedCallBack.
     */
    private void showCoreBillF7() {
        int currrow = this.getModel().getEntryCurrentRowIndex("entryentity");
        String corebilltype = (String) this.getModel().getValue("e_corebilltype",currrow);
        String businessType = (String) getModel().getValue("businesstype");
        DynamicObject recPayType = (DynamicObject) this.getModel().getValue("recpaytype");

        boolean isPartReceivable = false;
        if (recPayType != null) {
            isPartReceivable = recPayType.getBoolean("ispartreceivable");
        }

        if (StringUtils.isEmpty(corebilltype)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先指定核心单据类型", "ClaimHandleEditPlugin_2",
                    "fi-cas-formplugin", new Object[0]));
            return;
        }

        // Types not in ClaimCoreBillTypeEnum open nothing and show no tip.
        if (EmptyUtil.isEmpty(ClaimCoreBillTypeEnum.getName(corebilltype))) {
            return;
        }
        // A settle org is required for FINARBILL, SALORDER, GLREIMBILL, GLREIMRECBILL and
        // SALCONTRACT, and for PAYBILL on partial-receivable rec or recticket claims.
        List<String> billList = Arrays.asList(ClaimCoreBillTypeEnum.FINARBILL.getValue(), ClaimCoreBillTypeEnum.SALORDER.getValue(), ClaimCoreBillTypeEnum.GLREIMBILL.getValue(), ClaimCoreBillTypeEnum.GLREIMRECBILL.getValue(), ClaimCoreBillTypeEnum.SALCONTRACT.getValue());
        DynamicObject settleorg = (DynamicObject) this.getModel().getValue("e_settleorg", currrow);
        if (EmptyUtil.isEmpty(settleorg) && (billList.contains(corebilltype) || (Arrays.asList("recticket", "rec").contains(businessType) && isPartReceivable && StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.PAYBILL.getValue())))) {
            this.getView().showTipNotification(ResManager.loadKDString("请先指定结算组织", "ClaimHandleEditPlugin_3",
                    "fi-cas-formplugin", new Object[0]));
            return;
        }

        // With claim control on and a claim dimension set, the settle org's ar_init record is
        // checked: a missing record, or the pairs ar_finarbill_planlayout with settlemodel "1" and
        // ar_finarbill_detaillayout with "2", stop with a tip. claimComtrol must be non-null to
        // unbox, and settleorg must be set.
        Boolean claimComtrol = (Boolean) this.getModel().getValue("claimcomtrol",currrow);
        String claimDimenSion = (String) this.getModel().getValue("claimdimension",currrow);
        if(claimComtrol && CasHelper.isNotEmpty(claimDimenSion)){
            QFilter qFilter = new QFilter("org.id", "=", settleorg.getPkValue());
            DynamicObject[] arInit = BusinessDataServiceHelper.load("ar_init", "id,org,settlemodel",
                    new QFilter[]{qFilter});
            Boolean dsBool = false;
            //认领维度与应收初始化的结算模式不匹配，或没有应收初始化时提示
            if(CasHelper.isNotEmpty(arInit) && arInit.length > 0) {
                String settleModel = arInit[0].getString("settlemodel");
                if(("ar_finarbill_planlayout".equals(claimDimenSion) && "1".equals(settleModel))
                        || ("ar_finarbill_detaillayout".equals(claimDimenSion) && "2".equals(settleModel))){
                    dsBool = true;
                }
            }else{
                dsBool = true;
            }
            if(dsBool){
                this.getView().showTipNotification(ResManager.loadKDString("认领维度与应收结算模式不一致，请修改认领维度或关闭认领预占控制。",
                        "ClaimHandleEditPlugin_19", "fi-cas-formplugin", new Object[0]));
                return;
            }
        }

        // A claim dimension replaces the core bill type as the list form; getCoreBillFilter still
        // matches it through the ar_finarbill prefix.
        if(CasHelper.isNotEmpty(claimDimenSion)){
            corebilltype = claimDimenSion;
        }

        ListShowParameter lsp = ShowFormHelper.createShowListForm(corebilltype, true, 2);
        ListFilterParameter lfp = new ListFilterParameter();
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        // getCoreBillFilter supplies the type-specific QFilters; the status filters below are
        // added on top through setFilter.
        List<QFilter> coreBillFilters = getCoreBillFilter(corebilltype, settleorg, currency);
        if (!coreBillFilters.isEmpty()) {
            lfp.setQFilters(coreBillFilters);
        }
        // GLREIMBILL and GLREIMRECBILL are narrowed to the settle org as accountingorg and to
        // castorecamount of at least 0.
        if (StringUtils.equals(corebilltype,ClaimCoreBillTypeEnum.GLREIMBILL.getValue()) || StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.GLREIMRECBILL.getValue())) {
            lfp.setFilter(new QFilter("accountingorg", "=", settleorg.getPkValue()));
            //核销金额大于等于0
            lfp.setFilter(new QFilter("castorecamount", ">=", 0));
        }

        // For non-partial receiving types, pay bills must have billstatus D and match this bill's
        // own account as payeracctbank and oppbanknumber as payeebanknum, with a null comparison
        // when either is empty; partial rec and recticket claims use getRecTypePayBillFilter as
        // the filter list instead.
        if (StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.PAYBILL.getValue())) {
            if (!isPartReceivable) {
                lfp.setFilter(new QFilter("billstatus", "=", "D"));
                Object accountbankObj = this.getModel().getValue("accountbank");
                if (EmptyUtil.isNoEmpty(accountbankObj)) {
                    lfp.setFilter(new QFilter("payeracctbank", "=",((DynamicObject)accountbankObj).getPkValue()));
                }
                else{
                    lfp.setFilter(new QFilter("payeracctbank", "=",null));
                }
                Object payeebanknumObj = this.getModel().getValue("oppbanknumber");
                if (EmptyUtil.isNoEmpty(payeebanknumObj)) {
                    lfp.setFilter(new QFilter("payeebanknum", "=",(String) payeebanknumObj));
                }
                else{
                    lfp.setFilter(new QFilter("payeebanknum", "=",null));
                }
            }else if (Arrays.asList("recticket", "rec").contains(businessType)) {
                //收款类型为部分结算时，按部分付款的付款单过滤
                lfp.setQFilters(getRecTypePayBillFilter(currency,settleorg));
            }
        } else if (StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.GLREIMBILL.getValue()) ||
                StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.GLREIMRECBILL.getValue())) {
            // Remaining status filters: GLREIMBILL and GLREIMRECBILL need D, REPAYMENTBILL needs
            // E, and all other types need C.
            lfp.setFilter(new QFilter("billstatus", "=", "D"));
        } else if (StringUtils.equals(corebilltype, ClaimCoreBillTypeEnum.REPAYMENTBILL.getValue())) {
            lfp.setFilter(new QFilter("billstatus", "=", "E"));
        } else {
            lfp.setFilter(new QFilter("billstatus", "=", "C"));
        }
        // Extension plugins registered for IClaimbillFilter may adjust lfp, with the whole bill
        // available, before the list opens.
        this.setIFilters(lfp, this.getModel().getDataEntity());
        lsp.setCustomParam("ismergerows", Boolean.FALSE);
        lsp.setListFilterParameter(lfp);
        // The select entity tells the list which entry rows are selectable, so returned rows carry
        // the entry key and id that closedCallBack writes to e_corebillentryid and
        // e_corebillentryseq; the plan-layout dimension sets it on the show parameter instead.
        if (ClaimCoreBillTypeEnum.SALCONTRACT.getValue().equals(corebilltype)) {
            lfp.setSelectEntity("payentry");
        } else if (ClaimCoreBillTypeEnum.SALORDER.getValue().equals(corebilltype)){
            lfp.setSelectEntity("recplanentry");
        } else if (ClaimCoreBillTypeEnum.FINARBILL.getValue().equals(corebilltype)) {
            lfp.setSelectEntity("entry");
        } else if ("ar_finarbill_planlayout".equals(corebilltype)){
            lsp.setSelectedEntity("planentity");
        }
        lsp.setCustomParam("ismergerows", Boolean.FALSE);
        lsp.setListFilterParameter(lfp);
        CloseCallBack closeCallBack = new CloseCallBack(this, "e_corebillno");
        lsp.setCloseCallBack(closeCallBack);
        this.getView().showForm(lsp);
    }

    /**
     * Filter list for partial-payment pay bills: ispartpayment on the payment type, the given
     * currency, billstatus D, an entry settled by the given org and a non-zero unsettled amount;
     * shared by the typed e_corebillno check and showCoreBillF7.
     */
    private List<QFilter> getRecTypePayBillFilter(DynamicObject currency, DynamicObject settleorg) {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("paymenttype.ispartpayment", "=", "1"));
        qFilters.add(new QFilter("dpcurrency", "=", currency.getPkValue()));
        qFilters.add(new QFilter("billstatus", "=", "D"));
        qFilters.add(new QFilter("entry.settleorg", "=", settleorg.getPkValue()));
        qFilters.add(new QFilter("entry.e_unsettledamt", "!=", 0));
        return qFilters;
    }

    /**
     * 设置核心单据filter
     */
    private List<QFilter> getCoreBillFilter(String coreBillType, DynamicObject settleorg, DynamicObject currency) {
        // Builds type-specific filters; types not covered here get an empty list, and callers add
        // status filters separately.
        List<QFilter> list = new ArrayList<>(8);
        // startsWith covers ar_finarbill and the dimension forms ar_finarbill_planlayout and
        // ar_finarbill_detaillayout: all need unsettled or partly settled bills of the settle org
        // in the bill currency, and the two layouts also need a non-zero unlocked amount at plan
        // or entry level.
        if (coreBillType.startsWith(ClaimCoreBillTypeEnum.FINARBILL.getValue())) { //核心单据为财务应收单
            //需要有未结算单据，则结算状态为未结算或部分结算
            list.add(new QFilter("settlestatus", "in", new String[]{"unsettle", "partsettle"}));
            list.add(new QFilter("org", "=", settleorg.getPkValue()));
            list.add(new QFilter("currency", "=", currency.getPkValue()));
            //如果单据维度为汇总行时，需要过滤方案锁定金额不等于0
            if("ar_finarbill_planlayout".equals(coreBillType)){
                list.add(new QFilter("planentity.unplanlockamt", "!=", BigDecimal.ZERO));
            }else if("ar_finarbill_detaillayout".equals(coreBillType)){//如果单据维度为明细行时，需要过滤明细锁定金额不等于0
                list.add(new QFilter("entry.e_unlockamt", "!=", BigDecimal.ZERO));
            }
        }
        // Sales orders need an audited bill, entries settled by the settle org, this bill's payer
        // as customer, a change status other than B, and receiptamount below totalallamount.
        if (StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.SALORDER.getValue())) {
            String appId = AppMetadataCache.getAppInfo("ar").getId();
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            // The ar application parameter ar_011 for this org decides the allowed pay modes:
            // CREDIT only when true, CREDIT or CASH when false.
            boolean isAutoCreateBill = (boolean) SystemParamServiceHelper.getAppParameter(appId, "10", org.getLong("id"), "ar_011");
            if (isAutoCreateBill){
                list.add(new QFilter("paymode", "=", "CREDIT"));
            }else {
                list.add(new QFilter("paymode", "in", new String[]{"CREDIT", "CASH"}));
            }
            list.add(new QFilter("billentry.entrysettleorg", "=", settleorg.getPkValue()));
            Object recpayer = this.getModel().getValue("recpayer");
            // recpayer holds the payer's primary key as text (see the recbasepayer branch of
            // propertyChanged), so it is parsed as a long; an empty payer falls back to 0L.
            list.add(new QFilter("customer", "=", !ObjectUtils.isEmpty(recpayer) ? Long.parseLong(recpayer.toString()):0L));
            list.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
            list.add(new QFilter("changestatus", "<>", "B"));
            list.add(QFilter.of(" receiptamount < totalallamount "));
        }
        // Sales contracts use the same settle org and customer rules, plus validstatus other than
        // A, change status other than B and receiptallamount below totalallamount.
        if (StringUtils.equals(coreBillType, ClaimCoreBillTypeEnum.SALCONTRACT.getValue())) {
            list.add(new QFilter("billentry.entrysettleorg", "=", settleorg.getPkValue()));
            Object recpayer = this.getModel().getValue("recpayer");
            list.add(new QFilter("customer", "=", !ObjectUtils.isEmpty(recpayer) ? Long.parseLong(recpayer.toString()):0L));
            list.add(new QFilter("validstatus", "<>", "A"));
            list.add(new QFilter("changestatus", "<>", "B"));
            list.add(QFilter.of(" receiptallamount < totalallamount "));
        }
        return list;
    }

    /**
     * Receives results from the two dialogs this form opens: the entry import (cas_entryimport)
     * and the core bill list (e_corebillno or e_corebillnoinput). A null or empty return leaves
     * the bill unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (!"e_corebillno".equals(e.getActionId())&&!"e_corebillnoinput".equals(e.getActionId())) {
            if ("cas_entryimport".equals(e.getActionId())) {
                Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
                if (returnData == null) {
                    return;
                }
                logger.info("EntryImport >> Data>> " + SerializationUtils.toJsonString(returnData));
                entryImportDataHandler(returnData);
            }
        } else {
            // The core bill list returns the selected rows; the first fills the current row and
            // each further one the following row, with rows appended when too few follow.
            Object returnData = e.getReturnData();
            if(!CasHelper.isEmpty(returnData)) {
                IDataModel model = this.getModel();
                int currentRowIndex = model.getEntryCurrentRowIndex("entryentity");
                String coreBillType = (String) model.getValue("e_corebilltype", currentRowIndex);
                if (EmptyUtil.isEmpty(ClaimCoreBillTypeEnum.getName(coreBillType))) {
                    return;
                }
                Boolean claimComtrol = (Boolean) getModel().getValue("claimcomtrol",currentRowIndex);
                String claimDimenSion = (String) getModel().getValue("claimdimension",currentRowIndex);
                ListSelectedRowCollection coreBillCollection = (ListSelectedRowCollection) returnData;
                // 防止核心单据多于认领单分录的情况
                int entryRowCount = model.getEntryRowCount("entryentity");
                // Example: 5 rows and current row 1 leave 3 following rows; picking 6 bills needs
                // 5 following rows, so 2 rows are appended after the last row.
                int followingRowCount = entryRowCount - currentRowIndex - 1;
                // 当前行之后的行数不足时追加行
                if (coreBillCollection.size() - 1 > followingRowCount) {
                    model.appendEntryRow("entryentity", entryRowCount - 1, coreBillCollection.size() - 1 - followingRowCount);
                }
                // Every filled row takes the current row's settle org, core bill type, claim
                // control and claim dimension.
                DynamicObject settleorg = (DynamicObject) model.getValue("e_settleorg", currentRowIndex);
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                // Set before the loop so each e_corebillno write below only sets the id in
                // propertyChanged, leaving the contract links to this method; it remains on the
                // show parameter afterwards.
                formShowParameter.setCustomParam("isSelectCoreBillNo", "true");
                Map<Integer, Long> actMap = new HashMap<>(coreBillCollection.size());
                Set<Long> actSet = new HashSet<>(coreBillCollection.size());
                for (int i = 0; i < coreBillCollection.size(); i++) {
                    ListSelectedRow listSelectedRow = coreBillCollection.get(i);
                    // The core bill type is written inside beginInit because its change handler
                    // would clear the number and link fields this loop is about to fill.
                    model.setValue("e_settleorg", settleorg, currentRowIndex + i);
                    getModel().beginInit();
                    model.setValue("e_corebilltype", coreBillType, currentRowIndex + i);
                    getModel().endInit();
                    this.getView().updateView("e_corebilltype", currentRowIndex + i);
                    // This write raises the e_corebillno check in propertyChanged, which
                    // re-queries the bill under getCoreBillFilter and may reset the number if it
                    // does not match.
                    model.setValue("e_corebillno", listSelectedRow.getBillNo(), currentRowIndex + i);
                    model.setValue("e_corebillnoinput", listSelectedRow.getBillNo(), currentRowIndex + i);
                    model.setValue("e_corebillid", listSelectedRow.getPrimaryKeyValue(), currentRowIndex + i);
                    //认领预占管控，认领预占维度关联相关字段
                    model.setValue("claimcomtrol", claimComtrol, currentRowIndex + i);
                    model.setValue("claimdimension", claimDimenSion, currentRowIndex + i);

                    String entryEntityKey = listSelectedRow.getEntryEntityKey();
                    Object entryPKValue = listSelectedRow.getEntryPrimaryKeyValue();
                    // When an entry row was picked, its seq is read from the core bill and shown
                    // as e_corebillentryseq.
                    if(entryPKValue != null){
                        QFilter[] filters = {new QFilter(entryEntityKey + ".id", "=", entryPKValue)};
                        DynamicObject coreBill = QueryServiceHelper.queryOne(coreBillType, entryEntityKey + ".seq", filters);
                        if(coreBill != null){
                            model.setValue("e_corebillentryseq",coreBill.getString(entryEntityKey + ".seq"),currentRowIndex + i);
                        }
                    }
                    getModel().beginInit();
                    // 是否选中分录单据
                    boolean isSelectEntry = !(StringUtils.isEmpty(entryEntityKey) || ObjectUtils.isEmpty(entryPKValue));
                    if (isSelectEntry) {
                        model.setValue("e_corebillentryid", entryPKValue,currentRowIndex + i);
                    } else {
                        model.setValue("e_corebillentryid", null,currentRowIndex + i);
                        model.setValue("e_corebillentryseq", null,currentRowIndex + i);
                    }
                    // Sales orders and contracts also fill the contract link fields. When a
                    // billentry row was picked, the links come from that entry: a sales order
                    // supplies its entry's contract number, row number, id and entry id, while a
                    // contract supplies itself plus the picked entry's line number and id.
                    if(ClaimCoreBillTypeEnum.SALORDER.getValue().equals(coreBillType) || ClaimCoreBillTypeEnum.SALCONTRACT.getValue().equals(coreBillType)){
                        boolean isSalOrder = ClaimCoreBillTypeEnum.SALORDER.getValue().equals(coreBillType);
                        boolean isMaterialEntry = !StringUtils.isEmpty(entryEntityKey) && (("billentry").equals(entryEntityKey));
                        if (isSelectEntry && isMaterialEntry) {
                            List<String> conGroupFields = isSalOrder ?
                                    Arrays.asList(entryEntityKey +".conbillnumber", entryEntityKey +"" +
                                            ".conbillrownum", entryEntityKey +".conbillid", entryEntityKey +".conbillentryid") :
                                    Arrays.asList("id", "billno", entryEntityKey +".lineno", entryEntityKey +".id");
                            QFilter[] filters = {new QFilter(entryEntityKey + ".id", "=", entryPKValue)};
                            DynamicObject queryInfo = QueryServiceHelper.queryOne(coreBillType, String.join(
                                    ",", conGroupFields), filters);
                            if (queryInfo != null) {
                                this.getModel().setValue("conbillentity", "conm_salcontract",currentRowIndex + i);
                                this.getModel().setValue("conbillnumber", isSalOrder ? queryInfo.getString(entryEntityKey + ".conbillnumber") : queryInfo.getString("billno"),currentRowIndex + i);
                                this.getModel().setValue("conbillrownum", isSalOrder ? queryInfo.getString(entryEntityKey +".conbillrownum") : queryInfo.getString(entryEntityKey +".lineno"),currentRowIndex + i);
                                this.getModel().setValue("conbillid", isSalOrder ? queryInfo.getLong(entryEntityKey +".conbillid") : queryInfo.getLong("id"),currentRowIndex + i);
                                this.getModel().setValue("conbillentryid", isSalOrder ? queryInfo.getLong(entryEntityKey +".conbillentryid") : queryInfo.getLong(entryEntityKey + ".id"),currentRowIndex + i);
                            }
                        }else{
                            // Without a billentry selection the links come from the first row of a
                            // query on the bill; the row number is left blank, and for a contract
                            // the entry id is the picked entry id, if any.
                            List<String> conGroupFields = isSalOrder ? Arrays.asList("billentry.conbillnumber", "billentry.conbillrownum", "billentry.conbillid", "billentry.conbillentryid") :
                                    Arrays.asList("id", "billno", "billentry.id");
                            QFilter filter = new QFilter("id", "=", listSelectedRow.getPrimaryKeyValue());
                            DynamicObject queryInfo = QueryServiceHelper.queryOne(coreBillType, String.join(",", conGroupFields), new QFilter[]{filter});
                            if (queryInfo != null) {
                                this.getModel().setValue("conbillnumber", isSalOrder ? queryInfo.getString("billentry.conbillnumber") : queryInfo.getString("billno"),currentRowIndex + i);
                                this.getModel().setValue("conbillid", isSalOrder ? queryInfo.getLong("billentry.conbillid") : queryInfo.getLong("id"),currentRowIndex + i);
                                this.getModel().setValue("conbillentity", "conm_salcontract",currentRowIndex + i);
                                this.getModel().setValue("conbillrownum", "",currentRowIndex + i);
                                if(!isSalOrder){
                                    this.getModel().setValue("conbillentryid", entryPKValue,currentRowIndex + i);
                                }
                            }
                        }
                    }
                    getModel().endInit();
                    this.getView().updateView("e_corebillentryid", currentRowIndex + i);
                    this.getView().updateView("conbillentity", currentRowIndex + i);
                    this.getView().updateView("conbillnumber", currentRowIndex + i);
                    this.getView().updateView("conbillrownum", currentRowIndex + i);
                    this.getView().updateView("conbillid", currentRowIndex + i);
                    this.getView().updateView("conbillentryid", currentRowIndex + i);
                    this.getView().updateView("e_corebillentryseq",currentRowIndex + i);

                    // Remembers each filled row's bill id so pay bill amounts can be loaded in one
                    // query after the loop.
                    actMap.put(currentRowIndex + i, (Long) listSelectedRow.getPrimaryKeyValue());
                    actSet.add((Long) listSelectedRow.getPrimaryKeyValue());
                }

                // 付款单认领返回时 应收金额 = 付款单实付金额
                if(StringUtils.equals(coreBillType,ClaimCoreBillTypeEnum.PAYBILL.getValue())){
                    // For pay bills each filled row's e_receivableamt becomes that pay bill's
                    // actpayamt; writing it raises the receipt amount branch of propertyChanged,
                    // which recalculates the row and claimamount.
                    QFilter qFilter = new QFilter("id", "in", actSet);
                    Map<Long, BigDecimal> actpayamt = QueryServiceHelper.query( "cas_paybill", "id , actpayamt", new QFilter[]{qFilter} ).stream().collect(Collectors.toMap(dy->dy.getLong("id"),dy->dy.getBigDecimal("actpayamt")));
                    for(Map.Entry<Integer,Long> act : actMap.entrySet()){
                        this.getModel().setValue("e_receivableamt", actpayamt.get(act.getValue()), act.getKey().intValue());
                    }

                }
            }
        }
    }
    /**
     * Applies rows returned by the import dialog to entryentity: optionally wipes existing rows,
     * drops rows with no data, then creates one entry row per sheet row, converting names, numbers
     * and labels to stored values and collecting a message for each failure. A row that hits any
     * error is deleted again.
     */
    private void entryImportDataHandler(Map<String, Object> returnData) {
        Object imptMethod = returnData.get("imptmethod");
        // The "cover" import method deletes every existing row first; any other method keeps them.
        if (imptMethod != null && "cover".equals(imptMethod)) {
            this.getModel().deleteEntryData("entryentity");
        }
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        String businessType = (String) this.getModel().getValue("businesstype");
        // Business types other than REC and RECTICKET keep multiType true, so their rows are not
        // locked here; receipt and receipt-ticket bills read multireceivingtype.
        Boolean multiType = true;
        if(Arrays.asList(BusinessTypeEnum.REC.getName(), BusinessTypeEnum.REC.getValue(),BusinessTypeEnum.RECTICKET.getName(),BusinessTypeEnum.RECTICKET.getValue()).contains(businessType)) {
            multiType = (Boolean) this.getModel().getValue("multireceivingtype");
        }
        if (entryentity != null && entryentity.size() > 0) {
            Boolean flag = true;
            Set<String> claimbillFields = EntityPropertyHelper.getEntryPropertys("cas_claimbill","entryentity");
            // Walks rows from last to first so deleting a row does not shift the indexes still to
            // be visited. A row is dropped when every field is null, empty, "0", "0.00" or a zero
            // BigDecimal, ignoring e_settleorg, e_receivingtype and claimcomtrol.
            for(int i = entryentity.size()-1; i >= 0; i--){
                for(String claimbillField : claimbillFields){
                    Object filedValue = ((DynamicObject)entryentity.get(i)).get(claimbillField);
                    if (filedValue != null && !"".equals(filedValue) && !"0".equals(String.valueOf(filedValue)) && !"0.00".equals(String.valueOf(filedValue))&& !"e_settleorg".equals(claimbillField)
                            &&!"e_receivingtype".equals(claimbillField)&&!"claimcomtrol".equals(claimbillField)) {
                        if((filedValue instanceof BigDecimal) && BigDecimal.ZERO.compareTo((BigDecimal)filedValue) == 0){
                            continue;
                        }
                        flag = false;
                        break;
                    }
                }
                if (flag) {
                    this.getModel().deleteEntryRow("entryentity", i);
                    this.getView().updateView("entryentity");
                } else {
                    flag = true;
                }
            }
        }
        entryentity = this.getModel().getEntryEntity("entryentity");
        for(int i=0; i < entryentity.size();i++){
            if(!multiType){
                this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"e_receivingtype"});
            }
        }

        //获取 附加表格中所有数据 封装在List 中  一个Map代表一行
        List<Map<String, String>> rowDatas = (List<Map<String, String>>) returnData.get("rowDatas");
        // errorInfo collects one line per failure, identified by the excelrow value from that
        // sheet row.
        StringBuilder errorInfo = new StringBuilder();
        // The whole import runs inside one beginInit block, so field writes raise no change
        // events; values that handlers would normally derive are set explicitly below, and the
        // grid is refreshed once at the end.
        getModel().beginInit();
        for (int rowNum = 0; rowNum < rowDatas.size(); rowNum++) {
            Map<String, String> row = rowDatas.get(rowNum);
            // 创建一行
            int rowIndex = this.getModel().createNewEntryRow("entryentity");
            //按表头收付款类型填充分录收付款类型
            if (Arrays.asList(BusinessTypeEnum.PAY.getName(),BusinessTypeEnum.PAY.getValue()).contains(businessType)) {
                Boolean multiPaymentType = (Boolean) this.getModel().getValue("multipaymenttype");
                if (!multiPaymentType) {
                    DynamicObject payType = (DynamicObject) this.getModel().getValue("paytype");
                    getModel().setValue("e_paymenttype",payType,rowIndex);
                    this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"e_paymenttype"});
                }
            } else {
                Boolean multiReceivingType = (Boolean) this.getModel().getValue("multireceivingtype");
                if (!multiReceivingType) {
                    DynamicObject recType = (DynamicObject) this.getModel().getValue("recpaytype");
                    getModel().setValue("e_receivingtype",recType,rowIndex);
                    this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"e_receivingtype"});
                }
                // The fund flow default is set explicitly from the row's receiving type because
                // change events are suppressed during the import.
                DynamicObject eReceivingType = this.getModel().getEntryRowEntity("entryentity", rowIndex).getDynamicObject("e_receivingtype");
                if (eReceivingType != null) {
                    DynamicObject defaultFundFlow = eReceivingType.getDynamicObject("fundflowitem");
                    getModel().setValue("e_fundflowitem", defaultFundFlow == null ? null : defaultFundFlow.getLong("id"), rowIndex);
                }
            }
            // 根据key值 向该行设置相应数据
            try {
                // Each sheet column key is resolved to a model property: "x.number" and "x.name"
                // map to x, any other dotted key to the part before the first dot, and plain keys
                // to themselves. Example: "e_material.number" resolves to e_material and
                // "e_saleman.operatorname" to e_saleman. Columns with no matching property are
                // skipped.
                for (Map.Entry<String, String> r : row.entrySet()) {
                    String key = r.getKey();
                    String value = r.getValue();
                    // Blank cells are skipped, leaving the row's default value.
                    if (value == null || "".equals(value.trim())) {
                        continue;
                    }
                    IDataEntityProperty property = null;
                    if (key.contains(".number")) {
                        String keyNum = key.replace(".number", "");
                        property = this.getModel().getProperty(keyNum);
                    } else if (key.contains(".name")) {
                        String keyName = key.replace(".name", "");
                        property = this.getModel().getProperty(keyName);
                    } else if(key.contains(".")){
                        String keyName = key.substring(0,key.indexOf("."));
                        property = this.getModel().getProperty(keyName);
                    } else {
                        property = this.getModel().getProperty(key);
                    }
                    if (property == null) {
                        continue;
                    } else {
                        //获取页面的字段 长度就行判断 防止长度溢出
                        if ("e_remark".equals(key)) {
                            // e_remark values longer than the text area's maximum length are cut
                            // to that length and reported, but the row is kept.
                            TextAreaProp text = new TextAreaProp();
                            if (property instanceof TextAreaProp){
                                text = (TextAreaProp) property;
                            }
                            if ((text.getMaxLenth() > 0 && value != null) && (value.length() > text.getMaxLenth())) {
                                value = value.substring(0, text.getMaxLenth());
                                String truncatedInfo = String.format(ResManager.loadKDString("第 %1$s 行: %2$s 字段数据超出最大限制, 已截取有效部分!", "ClaimHandleEditPlugin_10", "fi-cas-formplugin", new Object[0]), row.get("excelrow"), property.getDisplayName().getLocaleValue());
                                errorInfo.append(truncatedInfo);
                            }
                        }
                        // Amount and decimal cells must parse as BigDecimal; a parse failure
                        // deletes the row, reports it and stops processing that row's remaining
                        // cells.
                        if ((property instanceof AmountProp) ||
                                (property instanceof DecimalProp)) {
                            BigDecimal amount = BigDecimal.ZERO;
                            try {
                                amount = new BigDecimal(value);
                                this.getModel().setValue(key, amount, rowIndex);

                                // Change events are suppressed, so the actual amount is computed
                                // here from the raw cells: e_actamt = receivable - discount - fee,
                                // with a blank discount or fee counted as zero. Example: 100, 5
                                // and blank gives 95.
                                if("e_receivableamt".equals(key)){
                                    BigDecimal receivableamt = new BigDecimal(row.get("e_receivableamt"));
                                    String e_discountamt = row.get("e_discountamt");
                                    String e_fee = row.get("e_fee");
                                    BigDecimal discountamt = BigDecimal.ZERO;
                                    BigDecimal fee = BigDecimal.ZERO;
                                    if(e_discountamt == null || "".equals(e_discountamt)){

                                    }else{
                                        discountamt = new BigDecimal(e_discountamt);
                                    }
                                    if(e_fee == null || "".equals(e_fee)){

                                    }else{
                                        fee = new BigDecimal(e_fee);
                                    }
                                    this.getModel().setValue("e_actamt", receivableamt.subtract(discountamt).subtract(fee), rowIndex);
                                }

                            } catch (Exception e) {
                                // 删除本行
                                getModel().deleteEntryRow("entryentity", rowIndex);
                                String formatErrorInfo = String.format(ResManager.loadKDString("第 %1$s 行: %2$s 字段, 输入数据格式有误!\n", "ClaimHandleEditPlugin_6", "fi-cas-formplugin", new Object[0]), new Object[] { row.get("excelrow"), property.getDisplayName().getLocaleValue() });
                                errorInfo.append(formatErrorInfo);
                                break;
                            }
                        } else if (property instanceof BasedataProp) {
                            if (row.get(key) == null) {
                                continue;
                            }
                            //名称或编码转换为主键id时查询的基础资料
                            String enity = null;
                            //基础资料名称类别 有name operatorname
                            String name = "name";
                            String number = "number";
                            //启用字段名称
                            String enable = "enable";
                            // 标志该基础资料是 bill.name enable=1  还是 bill.operatorname invalid=0
                            Boolean flag = true;
                            // The switch picks the lookup entity for known base data columns;
                            // salesman columns look up bd_operator by operatornumber or
                            // operatorname and require invalid to be false, while the others
                            // require enable to be true.
                            switch (key) {
                                case "e_settleorg.name":
                                case "e_settleorg.number":
                                    enity = "bos_org";
                                    break;
                                case "e_itemname.name":
                                case "e_itemname.number":
                                    enity = "bos_assistantdata_detail";
                                    break;
                                // 物料
                                case "e_material.name":
                                case "e_material.number":
                                    enity = "bd_material";
                                    break;
                                // 项目
                                case "e_project.name":
                                case "e_project.number":
                                    enity = "bd_project";
                                    break;
                                // 资金流向
                                case "e_fundflowitem.name":
                                case "e_fundflowitem.number":
                                    enity = "cas_fundflowitem";
                                    break;
                                case "e_saleman.name":
                                case "e_saleman.number":
                                case "e_saleman.operatornumber":
                                case "e_saleman.operatorname":
                                    enity = "bd_operator";
                                    name = "operatorname";
                                    number = "operatornumber";
                                    enable = "invalid";
                                    flag = false;
                                    break;
                                default:
                                    break;
                            }
                            //扩展点：自定义处理基础资料字段时跳过默认处理
                            if (CustomSetBaseData(key, rowIndex)) {

                            } else {
                                // Reached when the CustomSetBaseData hook declined the key. For a
                                // known entity the cell is matched by number for ".number" and
                                // ".operatornumber" keys and by name otherwise, and the found id
                                // goes into the field named before the suffix; no match deletes
                                // the row.
                                DynamicObject payeeNameDyms = null;
                                if (enity != null) {
                                    if(key.contains(".number") || key.contains(".operatornumber")){
                                        payeeNameDyms = BusinessDataServiceHelper.loadSingle(enity, "id," + number + ',' + name, new QFilter[]{new QFilter(number, "=", value), new QFilter(enable, "=", flag)});
                                    }else{
                                        payeeNameDyms = BusinessDataServiceHelper.loadSingle(enity, "id," + number + ',' + name, new QFilter[]{new QFilter(name, "=", value), new QFilter(enable, "=", flag)});
                                    }
                                    if (payeeNameDyms != null) {
                                        if(key.contains(".number") || key.contains(".operatornumber")){
                                            String fileName = key.contains(".number")?key.replace(".number",""):key.replace(".operatornumber","");
                                            this.getModel().setValue(fileName, payeeNameDyms.getPkValue(), rowIndex);
                                        }else{
                                            String fileName = key.contains(".name")?key.replace(".name",""):key.replace(".operatorname","");
                                            this.getModel().setValue(fileName, payeeNameDyms.getPkValue(), rowIndex);
                                        }

                                    } else {
                                        errorInfo.append(String.format(ResManager.loadKDString("第 %1$s 行: %2$s 字段,未找到对应的数据,请检查。\n"
                                                , "ClaimHandleEditPlugin_16", "fi-cas-formplugin", new Object[0]), row.get("excelrow"),key));
                                        // 删除本行
                                        getModel().deleteEntryRow("entryentity", rowIndex);
                                        break;
                                    }
                                }else{
                                    // Columns not in the switch use the property's own base entity
                                    // and the part after the dot as the lookup field;
                                    // ItemClassProp columns are skipped, and an undotted key finds
                                    // nothing and rejects the row.
                                    if(property instanceof ItemClassProp){
                                        continue;
                                    }
                                    enity = ((BasedataProp)property).getBaseEntityId();
                                    if(key.contains(".")){
                                        int i = key.indexOf(".");
                                        String fileName = key.substring(i+1);
                                        payeeNameDyms = BusinessDataServiceHelper.loadSingle(enity, "id," + number + ',' + name, new QFilter[]{new QFilter(fileName, "=", value), new QFilter(enable, "=", flag)});
                                    }
                                    if (payeeNameDyms != null) {
                                        if(key.contains(".")){
                                            String fileName = key.substring(0,key.indexOf("."));
                                            this.getModel().setValue(fileName, payeeNameDyms.getPkValue(), rowIndex);
                                        }
                                    } else {
                                        errorInfo.append(String.format(ResManager.loadKDString("第 %1$s 行: %2$s 字段,未找到对应的数据,请检查。\n"
                                                , "ClaimHandleEditPlugin_16", "fi-cas-formplugin", new Object[0]), row.get("excelrow"),key));
                                        // 删除本行
                                        getModel().deleteEntryRow("entryentity", rowIndex);
                                        break;
                                    }
                                }

                            }
                        } else if (property instanceof ItemClassTypeProp){
                            //多类别基础资料类型字段不做转换
                            continue;
                        } else if ("e_corebillno".equals(key)||"e_corebilltype".equals(key)){
                            // Core bill columns need a core bill type in the same sheet row; it is
                            // read from the raw row, so the order in which e_corebilltype and
                            // e_corebillno are visited does not matter.
                            String e_corebilltype = row.get("e_corebilltype");
                            if(e_corebilltype==null || "".equals(e_corebilltype)) {
                                errorInfo.append(String.format(ResManager.loadKDString("第 %1$s 行:若需要导入核心单据编号,请先填写核心单据类型\n"
                                        , "ClaimHandleEditPlugin_17", "fi-cas-formplugin", new Object[0]), row.get("excelrow")));
                                // 删除本行
                                getModel().deleteEntryRow("entryentity", rowIndex);
                                break;
                            }else{
                                // Display labels of six core bill types are mapped to their entity
                                // ids; any other text is used unchanged as the entity id.
                                switch (e_corebilltype){
                                    case "财务应收单":
                                        e_corebilltype="ar_finarbill";
                                        break;
                                    case "销售订单":
                                        e_corebilltype="sm_salorder";
                                        break;
                                    case "销售合同":
                                        e_corebilltype="conm_salcontract";
                                        break;
                                    case "付款单":
                                        e_corebilltype="cas_paybill";
                                        break;
                                    case "总账报账单":
                                        e_corebilltype="fr_glreim_bill";
                                        break;
                                    case "总账收款单":
                                        e_corebilltype="fr_glreim_recbill";
                                        break;
                                }

                                // The type column is stored as mapped; the number column must
                                // match a bill's billno in that entity, and then the id, the
                                // number and the free-text input are all set.
                                if("e_corebilltype".equals(key)){
                                    getModel().setValue(key, e_corebilltype, rowIndex);
                                }else{
                                    DynamicObject corebill = BusinessDataServiceHelper.loadSingle(e_corebilltype, "id",new QFilter[]{new QFilter("billno", "=", value)});
                                    if (corebill != null) {
                                        this.getModel().setValue("e_corebillid", corebill.getPkValue(), rowIndex);
                                        this.getModel().setValue(key, value, rowIndex);
                                        this.getModel().setValue("e_corebillnoinput", value, rowIndex);
                                    }else{
                                        errorInfo.append(String.format(ResManager.loadKDString("第 %1$s 行: 不存在核心单据类型为 %2$s, 核心单据编号为 %3$s 的数据,请检查。\n",
                                                "ClaimHandleEditPlugin_18", "fi-cas-formplugin", new Object[0]), row.get("excelrow"),row.get("e_corebilltype"),value));
                                        // 删除本行
                                        getModel().deleteEntryRow("entryentity", rowIndex);
                                        break;
                                    }
                                }

                            }
                        } else {
                            // Any other property takes the cell text as is.
                            this.getModel().setValue(key, value, rowIndex);
                        }
                    }

                }
                //扩展点：自定义设置分录值
                CustomSetEntryValue(row, rowIndex);

            } catch (KDBizException bizExp) {
                // 删除本行
                getModel().deleteEntryRow("entryentity", rowIndex);
                // Business exceptions and any other exception both delete the row and report its
                // message; processing continues with the next sheet row.
                String rowErrorInfo = String.format(ResManager.loadKDString("第 %1$s 行: %2$s\n", "ClaimHandleEditPlugin_7",
                        "fi-cas-formplugin", new Object[0]), row.get("excelrow"), bizExp.getMessage());
                errorInfo.append(rowErrorInfo);
                logger.info("EntryImport >> data >> " + bizExp);
            } catch (Exception e) {
                // 删除本行
                getModel().deleteEntryRow("entryentity", rowIndex);
                String rowErrorInfo = String.format(ResManager.loadKDString("第 %1$s 行: %2$s\n", "ClaimHandleEditPlugin_7",
                        "fi-cas-formplugin", new Object[0]), row.get("excelrow"), e.getMessage());
                errorInfo.append(rowErrorInfo);
                logger.info("EntryImport >> data >> " + e.getMessage());
            }

        }
        // Closes the init block opened before the loop and refreshes the grid once; failures are
        // shown together in one message with the collected details.
        this.getModel().endInit();
        this.getView().updateView("entryentity");
        if (!"".equals(errorInfo.toString())) {
            this.getView().showMessage(ResManager.loadKDString("部分数据导入异常, 请点击\"展示详情\"查看!",
                    "ClaimHandleEditPlugin_8", "fi-cas-formplugin", new Object[0]), errorInfo.toString(),
                    MessageTypes.Default);
        }

    }

    /**
     * Extension hook for subclasses: returning true means the subclass has handled that base data
     * column for the row and the default lookup is skipped. It returns false here, so every base
     * data column uses the default lookup.
     */
    public boolean CustomSetBaseData(String key, int rowIndex) {
        return false;
    }

    /**
     * 描述：扩展方法 ，{@code row} 为Excel 一行数据  , {@code rowIndex} 就是对应此行对应的分录的行号 <br/>
     */
    public void CustomSetEntryValue(Map<String, String> row, int rowIndex){

    }

    /**
     * After an operation: any failed operation re-applies the merge display, except that a failed
     * save, submit, unsubmit, audit or unsubmitaudit returns early when no notice with this
     * claimno exists; copyentryrow warns when no row was selected; those five operations, when
     * successful, rebuild the merged lists, refresh notice amounts and clear the dirty flag.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (!EmptyUtil.isEmpty(operationResult) && !operationResult.isSuccess()) {
            if ("save".equals(operateKey) || "submit".equals(operateKey) || "unsubmit".equals(operateKey) || "audit".equals(operateKey) || "unsubmitaudit".equals(operateKey)) {
                String claimno = (String) this.getModel().getValue("claimno");
                QFilter  billnoQf = new QFilter("billno", "=",claimno);
                DynamicObject[] bills = BusinessDataServiceHelper.load("cas_claimcenterbill", "id",new QFilter[] {billnoQf});
                if( EmptyUtil.isEmpty(bills)){
                    return;
                }
                if(bills.length < 1){
                    return;
                }
            }
            // 是否展示分录。合并状态是否是已合并
            Object sourceid = this.getModel().getValue("sourceid");
            if(sourceid!=null && !"".equals(sourceid)){
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(sourceid,"cas_claimcenterbill");
                String mergestatus = dynamicObject.getString("mergestatus");
                if(MergeStatusEnum.ALMARGE.getValue().equals(mergestatus)){
                    getDataToEntry();
                }else{
                    //界面刷新，分录隐藏
                    this.getView().setVisible(false,"detailentry","ticketdetail");
                }

            }
        } else if("copyentryrow".equals(operateKey)){
            EntryGrid entry = (EntryGrid) getControl("entryentity");
            if(entry.getSelectRows().length == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作", "ClaimHandleEditPlugin_9",
                        "fi-cas-formplugin", new Object[0]));
            }
        } else if ("save".equals(operateKey) || "submit".equals(operateKey) || "unsubmit".equals(operateKey) || "audit".equals(operateKey) || "unsubmitaudit".equals(operateKey)) {
            // The child notice lists are rebuilt and notice amounts reloaded, then the bill is
            // marked unchanged so this refresh does not count as an edit.
            getDataToEntry();
            refreshNoticeBillInfo();
            this.getModel().setDataChanged(Boolean.FALSE);
        }
    }

    /**
     * Adapts the header for recticket bills: tradedetailno, oppunit, tradetime and detailid get
     * ticket captions, registtime takes tradetime, and bank fields are hidden; other bills hide
     * the draft fields instead.
     */
    private void changeCaption(){
        String businesstype = (String) this.getModel().getValue("businesstype");
        //如果是应收票据
        if("recticket".equals(businesstype)){
            FieldEdit tradedetailno = (FieldEdit) this.getView().getControl("tradedetailno");
            tradedetailno.setCaption(new LocaleString(ResManager.loadKDString("票据号", "ClaimHandleEditPlugin_11", "fi-cas-formplugin", new Object[0])));
            FieldEdit oppunit = (FieldEdit) this.getView().getControl("oppunit");
            oppunit.setCaption(new LocaleString(ResManager.loadKDString("交票人全称", "ClaimHandleEditPlugin_12", "fi-cas-formplugin", new Object[0])));
            FieldEdit tradetime = (FieldEdit) this.getView().getControl("tradetime");
            tradetime.setCaption(new LocaleString(ResManager.loadKDString("登记日期", "ClaimHandleEditPlugin_13", "fi-cas-formplugin", new Object[0])));
            this.getModel().setValue("registtime",this.getModel().getValue("tradetime"));
            FieldEdit detailid = (FieldEdit) this.getView().getControl("detailid");
            detailid.setCaption(new LocaleString(ResManager.loadKDString("承兑人名称", "ClaimHandleEditPlugin_14", "fi-cas-formplugin", new Object[0])));

            this.getView().setVisible(false,"accountbank","bank","oppbanknumber","oppbank","tradetime");
        }else{
            this.getView().setVisible(false,"draftbilltype","draftbillexpiredate","drawername");
        }
    }

    /**
     * Lists the child notice bills of a merged notice in a grid; the header's single-source fields
     * are hidden first because several sources are shown instead.
     */
    private void getDataToEntry(){
        this.getView().setVisible(false,"tradedetailno","accountbank"
                ,"bank","tradetime","oppbanknumber","oppbank","bankdetailno","detailid","datasource","draftbilltype","draftbillexpiredate","drawername","description");
        Object noticeBillId = this.getModel().getValue("sourceid");
        // RecClaimHelper.getAllChildNoticeBill returns the notices merged into sourceid; each
        // becomes one grid row.
        List<DynamicObject> margeBills =  RecClaimHelper.getAllChildNoticeBill(noticeBillId);
        String type = (String)this.getModel().getValue("businesstype");
        // Business types other than rec and pay fill the ticket grid; rec and pay fill the
        // transaction detail grid. Each grid is emptied before filling, so repeated calls do not
        // duplicate rows.
        if(!"rec".equals(type) && !"pay".equals(type) ){
            this.getView().setVisible(false,"detailentry");
            this.getModel().deleteEntryData("ticketentryentity");
            DynamicObjectCollection detailentryentity = (DynamicObjectCollection)this.getModel().getValue("ticketentryentity");
            BigDecimal sumreamount = BigDecimal.ZERO;
            
            for (DynamicObject margeBill : margeBills) {
            	DynamicObject addNew = detailentryentity.addNew();
            	addNew.set("e_ticketbillno",margeBill.getString("tradedetailno"));
            	addNew.set("e_ticketamount",margeBill.getBigDecimal("reamount"));
                String name = margeBill.getDynamicObject("draftbilltype")==null ? "" : margeBill.getDynamicObject("draftbilltype").getString("name");
            	addNew.set("e_draftbilltype",name);
            	addNew.set("e_ticketdescription",margeBill.getString("description"));
            	addNew.set("e_ticketdate",margeBill.getDate("tradetime"));
            	addNew.set("e_draftbillexpiredate",margeBill.getDate("draftbillexpiredate"));
            	addNew.set("e_drawername",margeBill.getString("drawername"));
            	addNew.set("e_ticketname",margeBill.getString("detailid"));
            	addNew.set("e_ticketsource",margeBill.getString("datasource"));
                sumreamount = sumreamount.add(margeBill.getBigDecimal("reamount"));
			}
            this.getView().updateView("ticketentryentity");
        }else {
            this.getView().setVisible(false,"ticketdetail");
            this.getModel().deleteEntryData("detailentryentity");
            DynamicObjectCollection detailentryentity = (DynamicObjectCollection)this.getModel().getValue("detailentryentity");
            for (DynamicObject margeBill : margeBills) {
            	DynamicObject addNew = detailentryentity.addNew();
            	addNew.set("e_billno",margeBill.getString("tradedetailno"));
            	addNew.set("e_tracebillno",margeBill.getString("detailid"));
            	addNew.set("e_bankdetailno",margeBill.getString("bankdetailno"));
            	addNew.set("e_bankaccount",margeBill.get("accountbank"));
            	addNew.set("e_tracedate",margeBill.getDate("tradetime"));
                String bankName = margeBill.getDynamicObject("bank") == null ? null : margeBill.getDynamicObject("bank").getString("name");
                addNew.set("e_opeanbank",bankName);
                // Receipt bills show the child's reamount, payment bills its payamount. The
                // e_oppunit written here is what beforeBindData and afterBindData group on to
                // detect several counterparties.
                addNew.set("e_reamount","rec".equals(type) ? margeBill.getBigDecimal("reamount") : margeBill.getBigDecimal("payamount"));
            	addNew.set("e_oppunit",margeBill.getString("oppunit"));
            	addNew.set("e_oppbanknumber",margeBill.getString("oppbanknumber"));
            	addNew.set("e_oppbank",margeBill.getString("oppbank"));
            	addNew.set("e_datasource",margeBill.getString("datasource"));
            	addNew.set("e_description",margeBill.getString("description"));
			}
            this.getView().updateView("detailentryentity");
        }
    }

    /**
     * 超链接点击：联查交易明细、应收票据或核心单据
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Opens linked records in view mode from grid hyperlinks; clicks with row index -1 are
        // ignored.
        final int rowIndex = evt.getRowIndex();
        final String key = evt.getFieldName();
        // A transaction detail row opens bei_transdetail_cas by billno; a missing record stops
        // with a tip.
        if(rowIndex >-1 && StringUtils.equals(key, "e_billno")){
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("detailentryentity", rowIndex);
            String e_billno = entryRowEntity.getString("e_billno");
            QFilter  billno = new QFilter("billno", "=",e_billno);
            DynamicObject[] ids = BusinessDataServiceHelper.load("bei_transdetail_cas", "id",new QFilter[] {billno});
            if(ids.length < 1){
                this.getView().showTipNotification(ResManager.loadKDString("此银行收付处理单未找到,请检查该单是否被删除", "ClaimNoticeEditPlugin_21",
                        "fi-cas-formplugin", new Object[0]));
                return;
            }
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("bei_transdetail_cas");
            showParameter.setCustomParam("onlyView","onlyView");
            showParameter.setPkId(ids[0].getPkValue());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }else if(rowIndex >-1 && StringUtils.equals(key, "e_ticketbillno")){
            // A ticket row opens cdm_receivablebill by draftbillno, with the same missing-record
            // tip.
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("ticketentryentity", rowIndex);
            String e_billno = entryRowEntity.getString("e_ticketbillno");
            QFilter  billno = new QFilter("draftbillno", "=",e_billno);
            DynamicObject[] ids = BusinessDataServiceHelper.load("cdm_receivablebill", "id",new QFilter[] {billno});
            if(ids.length < 1){
                this.getView().showTipNotification(ResManager.loadKDString("此应收票据未找到,请检查该单是否被删除.",
                        "ClaimNoticeEditPlugin_22", "fi-cas-formplugin", new Object[0]));
                return;
            }
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("cdm_receivablebill");
            showParameter.setPkId(ids[0].getPkValue());
            showParameter.setCustomParam("onlyView","onlyView");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
        else if (rowIndex > -1 && (StringUtils.equals(key, "e_corebillno")||StringUtils.equals(key, "e_corebillnoinput"))) {
            // Core bill number links on the claim entry open through RecClaimHelper.openCoreBillNo
            // for that row.
            RecClaimHelper.openCoreBillNo(this.getView(), rowIndex);
        }
    }

    /**
     * 根据对方户名匹配唯一的客户或供应商作为收款人
     */
    private void setRecInfo(IDataModel iDataModel) {
        // Matches oppunit by exact name against enabled customers with status C, then suppliers.
        // Exactly one match sets payee type, base type and payee; several matching customers end
        // the search without setting anything and without trying suppliers. Example: two customers
        // named like oppunit leave the payee empty even when exactly one supplier matches.
        String oppunit = (String) iDataModel.getValue("oppunit");
        QFilter  enableFilter = new QFilter("enable", "=", "1");
        QFilter  statusFilter = new QFilter("status", "=", "C");
        QFilter oppunitNameFilter = new QFilter("name", "=", oppunit);
        DynamicObject[] customers = BusinessDataServiceHelper.load("bd_customer", "id", new QFilter[]{enableFilter, statusFilter, oppunitNameFilter});
        if (!EmptyUtil.isEmpty(customers)) {
            if (customers.length == 1) {
                iDataModel.setValue("payeetype", ClaimPaymentTypeEnum.CUSTOMER.getValue());
                iDataModel.setValue("recbasetype", ClaimPaymentTypeEnum.CUSTOMER.getValue());
                iDataModel.setValue("recbasepayee", customers[0].get("id"));
            }
            return;
        }
        oppunitNameFilter = new QFilter("name", "=", oppunit);
        DynamicObject[] suppliers = BusinessDataServiceHelper.load("bd_supplier", "id", new QFilter[]{enableFilter, statusFilter, oppunitNameFilter});
        if (!EmptyUtil.isEmpty(suppliers)) {
            if (suppliers.length == 1) {
                iDataModel.setValue("payeetype", ClaimPaymentTypeEnum.SUPPLIER.getValue());
                iDataModel.setValue("recbasetype", ClaimPaymentTypeEnum.SUPPLIER.getValue());
                iDataModel.setValue("recbasepayee", suppliers[0].get("id"));
            }
            return;
        }

    }


    /**
     * Relabels the e_payableamt column header with the actual-paid caption for non-partial payment
     * types and the payable caption for partial ones; no payment type leaves the header unchanged.
     */
    private void setEntryAmountCaption(){
        DynamicObject billType = (DynamicObject) this.getModel().getValue("paytype");
        if (billType == null){
            return;
        }
        final EntryGrid entryCtr = (EntryGrid)getControl("payentity");
        if(!billType.getBoolean("ispartpayment")) {
            entryCtr.setColumnProperty("e_payableamt", "header",new LocaleString(ResManager.loadKDString("实付金额", "PaymentBillEdit_8",
                    "fi-cas-formplugin", new Object[0])));
        }
        else{
            entryCtr.setColumnProperty("e_payableamt", "header",new LocaleString(ResManager.loadKDString("应付金额", "PaymentBillEdit_10",
                    "fi-cas-formplugin", new Object[0])));
        }

    }

    /**
     * Extension point: PluginProxy gathers IClaimbillFilter plugins registered under
     * fi.cas.filter.claimbill, and callReplace lets them modify lfp, with the claim bill as
     * context, before the list opens.
     */
    private void setIFilters(ListFilterParameter lfp,DynamicObject claimBill) {
        logger.info("开始进行二开扩展字段对外服务业务埋点 - kd.sdk.fi.cas.extpoint.claimbill.IClaimbillFilter");
        // 二开扩展字段对外服务
        PluginProxy<IClaimbillFilter> pluginProxy = PluginProxy.create(IClaimbillFilter.class, "fi.cas.filter.claimbill");
        pluginProxy.callReplace(filter ->{
            filter.setIFilters(lfp,claimBill);
            return null;
        });
    }

    /**
     * Derives one amount per receipt row from the other according to org parameter cs117 and
     * totals claimamount. With the RECEIVABLEAMT setting e_actamt = receivable - discount - fee;
     * otherwise e_receivableamt = actual + discount + fee. Example: 100, 5 and 2 give an actual
     * amount of 93; 93, 5 and 2 give a receivable of 100. Without an org nothing is computed.
     */
    private void calculateRecAmt() {
        IDataModel model = this.getModel();
        Object org = model.getValue("org");
        if (org != null) {
            DynamicObjectCollection entryDyColl = getModel().getEntryEntity("entryentity");
            int cs = SystemParameterHelper.getParameterInteger(((DynamicObject) org).getLong("id"), "cs117");
            BigDecimal claimAmount = BigDecimal.ZERO;
            if (RecAmtTypeEnum.RECEIVABLEAMT.getValue().equals(String.valueOf(cs))) {
                for (int i = 0; i < entryDyColl.size(); i++) {
                    BigDecimal receivableamt = entryDyColl.get(i).getBigDecimal("e_receivableamt");
                    BigDecimal discountamt = entryDyColl.get(i).getBigDecimal("e_discountamt");
                    BigDecimal fee = entryDyColl.get(i).getBigDecimal("e_fee");
                    getModel().setValue("e_actamt", receivableamt.subtract(discountamt).subtract(fee), i);
                    claimAmount = claimAmount.add(entryDyColl.get(i).getBigDecimal("e_receivableamt"));
                }
            } else {
                for (int i = 0; i < entryDyColl.size(); i++) {
                    BigDecimal actamt = entryDyColl.get(i).getBigDecimal("e_actamt");
                    BigDecimal discountamt = entryDyColl.get(i).getBigDecimal("e_discountamt");
                    BigDecimal fee = entryDyColl.get(i).getBigDecimal("e_fee");
                    getModel().setValue("e_receivableamt", actamt.add(discountamt).add(fee), i);
                    claimAmount = claimAmount.add(entryDyColl.get(i).getBigDecimal("e_receivableamt"));
                }
            }
            // claimamount sums receivable amounts in both modes; each row is read again after its
            // own write, so a derived receivable is included.
            getModel().setValue("claimamount", claimAmount);
        }
    }

    /**
     * Pay-side version without fees: with RECEIVABLEAMT, e_payactamt = payable - discount;
     * otherwise e_payableamt = actual + discount. Example: payable 50 and discount 3 give 47. The
     * payable total goes into the same claimamount header field the receipt side writes.
     */
    private void calculatePayAmt() {
        IDataModel model = this.getModel();
        Object org = model.getValue("org");
        if (org != null) {
            int cs = SystemParameterHelper.getParameterInteger(((DynamicObject) org).getLong("id"), "cs117");
            BigDecimal claimAmount = BigDecimal.ZERO;
            DynamicObjectCollection entryDyColl = getModel().getEntryEntity("payentity");
            if (RecAmtTypeEnum.RECEIVABLEAMT.getValue().equals(String.valueOf(cs))) {
                for (int i = 0; i < entryDyColl.size(); i++) {
                    BigDecimal receivableamt = entryDyColl.get(i).getBigDecimal("e_payableamt");
                    BigDecimal discountamt = entryDyColl.get(i).getBigDecimal("e_paydiscountamt");
                    getModel().setValue("e_payactamt", receivableamt.subtract(discountamt), i);
                    claimAmount = claimAmount.add(entryDyColl.get(i).getBigDecimal("e_payableamt"));
                }
            } else {
                for (int i = 0; i < entryDyColl.size(); i++) {
                    BigDecimal actamt = entryDyColl.get(i).getBigDecimal("e_payactamt");
                    BigDecimal discountamt = entryDyColl.get(i).getBigDecimal("e_paydiscountamt");
                    getModel().setValue("e_payableamt", actamt.add(discountamt), i);
                    claimAmount = claimAmount.add(entryDyColl.get(i).getBigDecimal("e_payableamt"));
                }
            }
            getModel().setValue("claimamount", claimAmount);
        }
    }

    /**
     * Locks the receipt amount column that calculateRecAmt derives and unlocks the one entered by
     * hand: by default e_receivableamt is editable and e_actamt locked, and the ACTAMT setting of
     * cs117 swaps them. For the ACTAMT and RECEIVABLEAMT settings the locked column is the one
     * calculateRecAmt writes.
     */
    public void controlRecAmt(){
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object org = model.getValue("org");
        String field = "e_actamt";
        String enableField = "e_receivableamt";
        if(org != null){
            int cs = SystemParameterHelper.getParameterInteger(((DynamicObject)org).getLong("id"),"cs117");
            if (RecAmtTypeEnum.ACTAMT.getValue().equals(String.valueOf(cs))) {
                field = "e_receivableamt";
                enableField = "e_actamt";
            }
        }
        //高亮显示第一个取值字段
        int entryCount = model.getEntryRowCount("entryentity");
        for(int i = 0; i < entryCount; i++){
            view.setEnable(Boolean.valueOf(true), i, new String[]{enableField});
            view.setEnable(Boolean.valueOf(false), i, new String[]{field});
        }
    }

    /**
     * Pay-side counterpart for e_payableamt and e_payactamt, matching calculatePayAmt for the
     * ACTAMT and RECEIVABLEAMT settings in the same way.
     */
    public void controlPayAmt(){
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object org = model.getValue("org");
        String field = "e_payactamt";
        String enableField = "e_payableamt";
        if(org != null){
            int cs = SystemParameterHelper.getParameterInteger(((DynamicObject)org).getLong("id"),"cs117");
            if (RecAmtTypeEnum.ACTAMT.getValue().equals(String.valueOf(cs))) {
                field = "e_payableamt";
                enableField = "e_payactamt";
            }
        }
        //高亮显示第一个取值字段
        int entryCount = model.getEntryRowCount("payentity");
        for(int i = 0; i < entryCount; i++) {
            view.setEnable(Boolean.valueOf(true), i, new String[]{enableField});
            view.setEnable(Boolean.valueOf(false), i, new String[]{field});
        }
    }

    /**
     * 描述:根据是否多收付款类型重建收付款人类型下拉项 <br/>
     */
    private void multiTypeSelect(Boolean multiType) {
        // Rebuilds the payer combo (paymenttype) on receipt bills or the payee combo (payeetype)
        // on pay bills. Example: multi off, a partial type and the select-all parameter off give
        // customer, supplier and user; multi on gives those plus org and other.
        DynamicObject recType = (DynamicObject) this.getModel().getValue("recpaytype");
        DynamicObject payType = (DynamicObject) this.getModel().getValue("paytype");
        String businessType = (String) this.getModel().getValue("businesstype");
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        List <ComboItem> comboItem = new ArrayList<ComboItem>();
        comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.CUSTOMER.getName()), ClaimPaymentTypeEnum.CUSTOMER.getValue()));
        comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.SUPPLIER.getName()), ClaimPaymentTypeEnum.SUPPLIER.getValue()));
        comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.USER.getName()), ClaimPaymentTypeEnum.USER.getValue()));
        final ComboEdit recPayTypeCbo = Arrays.asList(BusinessTypeEnum.PAY.getName(),BusinessTypeEnum.PAY.getValue()).contains(businessType)
                ? (ComboEdit) this.getView().getControl("payeetype") : (ComboEdit) this.getView().getControl("paymenttype");
        // With multi types off, the header type's partial flag (ispartpayment or ispartreceivable,
        // false when no type is set) and the org's select-all parameter for that side decide
        // whether org and other are offered.
        if (!multiType) {
            boolean isPartSettlement;
            boolean selectAllType;
            if(Arrays.asList(BusinessTypeEnum.PAY.getName(),BusinessTypeEnum.PAY.getValue()).contains(businessType)){
                isPartSettlement = payType == null ? false : payType.getBoolean("ispartpayment");
                selectAllType = SystemParameterHelper.getParameterBoolean((Long)org.getPkValue(), "selectallpayeetype");
            }else{
                isPartSettlement = recType == null ? false : recType.getBoolean("ispartreceivable");
                selectAllType = SystemParameterHelper.getParameterBoolean((Long)org.getPkValue(), "selectallpayertype");
            }

            if (isPartSettlement && !selectAllType) {
                recPayTypeCbo.setComboItems(comboItem);
            } else {
                comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.ORG.getName()), ClaimPaymentTypeEnum.ORG.getValue()));
                comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.OTHER.getName()), ClaimPaymentTypeEnum.OTHER.getValue()));
                recPayTypeCbo.setComboItems(comboItem);
            }

        } else {
            comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.ORG.getName()), ClaimPaymentTypeEnum.ORG.getValue()));
            comboItem.add(new ComboItem(new LocaleString(ClaimPaymentTypeEnum.OTHER.getName()), ClaimPaymentTypeEnum.OTHER.getValue()));
            recPayTypeCbo.setComboItems(comboItem);
        }
    }

    /**
     * Writes the same type into every row through the model, so each row raises its own change
     * event and the matching handler refreshes that row's fund flow item; the field name is passed
     * in, so the pay and receipt grids share this loop.
     */
    private void fillEntryType(DynamicObjectCollection entries, String recPayType, DynamicObject type) {
        for (int i = 0; i < entries.size(); i++) {
            getModel().setValue(recPayType, type, i);
        }
    }

    /**
     * 切换多收付款类型：开启时放开分录类型并带出默认表头类型，关闭时清空表头类型并锁定分录类型。
     */
    private void multiTypeChange(Boolean multiType) {
        // Applies a multi-type toggle to entry types. Switching off with any row already typed
        // asks for confirmation and leaves the change to confirmCallBack; with no typed row the
        // header type is cleared and entry types locked at once. Switching on unlocks entry types
        // and sets the header to the first enabled default type whose biztype is "110".
        String businessType = (String) this.getModel().getValue("businesstype");
        if(Arrays.asList(BusinessTypeEnum.PAY.getName(),BusinessTypeEnum.PAY.getValue()).contains(businessType)) {
            if (!multiType) {
                final DynamicObjectCollection entries = this.getModel().getEntryEntity("payentity");
                // The confirmation is shown at most once, at the first typed row found.
                boolean haveValue = false;
                for (DynamicObject entry : entries) {
                    DynamicObject ePaymentType = entry.getDynamicObject("e_paymenttype");
                    if (ePaymentType != null) {
                        haveValue = true;
                        this.getView().showConfirm(ResManager.loadKDString("关闭多付款类型将自动清空认领明细付款类型，请确认是否继续？",
                                "ClaimHandleEditPlugin_21", "fi-cas-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("clearPayType", this));
                        break;
                    }
                }
                if (!haveValue) {
                    this.getModel().setValue("paytype", null);
                    for (int i = 0; i < entries.size(); i++) {
                        this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"e_paymenttype"});
                    }
                }
            } else {
                DynamicObjectCollection payEntries = this.getModel().getEntryEntity("payentity");
                for (int i = 0; i < payEntries.size(); i++) {
                    this.getView().setEnable(Boolean.valueOf(true), i, new String[]{"e_paymenttype"});
                }
                // Setting the header paytype here raises its change handler, which leaves the pay
                // rows alone because the multi flag is already on.
                QFilter qFilter = new QFilter("biztype", "=", "110").and(new QFilter("default", "=", "1")).and(new QFilter("enable", "=", "1"));
                DynamicObject[] paymentBillType = BusinessDataServiceHelper.load("cas_paymentbilltype", "id,biztype,ispartpayment", new QFilter[]{qFilter});
                if (paymentBillType != null&&paymentBillType.length != 0) {
                    this.getModel().setValue("paytype", paymentBillType[0]);
                }
            }
        }else{
            if (!multiType) {
                final DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
                boolean haveValue = false;
                for (DynamicObject entry : entries) {
                    DynamicObject eReceivingType = entry.getDynamicObject("e_receivingtype");
                    if (eReceivingType != null) {
                        haveValue = true;
                        this.getView().showConfirm(ResManager.loadKDString("关闭多收款类型将自动清空认领明细收款类型，请确认是否继续？",
                                "ClaimHandleEditPlugin_20", "fi-cas-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("clearReceivingType", this));
                        break;
                    }
                }
                if (!haveValue) {
                    this.getModel().setValue("recpaytype", null);
                    for (int i = 0; i < entries.size(); i++) {
                        this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"e_receivingtype"});
                    }
                }
            } else {
                DynamicObjectCollection recEntries = this.getModel().getEntryEntity("entryentity");
                for (int i = 0; i < recEntries.size(); i++) {
                    this.getView().setEnable(Boolean.valueOf(true), i, new String[]{"e_receivingtype"});
                }
                QFilter qFilter = new QFilter("biztype", "=", "110").and(new QFilter("default", "=", "1")).and(new QFilter("enable", "=", "1"));
                DynamicObject[] receivingBillType = BusinessDataServiceHelper.load("cas_receivingbilltype", "id,biztype,ispartreceivable", new QFilter[]{qFilter});
                if (receivingBillType != null && receivingBillType.length != 0) {
                    this.getModel().setValue("recpaytype", receivingBillType[0]);
                }
            }
        }
    }

    /**
     * Completes the confirmations raised by multiTypeChange. Yes clears the header type and every
     * row's type and locks the type column; No puts the multi flag back on inside beginInit, so
     * the flag's change handler does not run again and reset the header type, then refreshes the
     * checkbox.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals("clearReceivingType", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getModel().setValue("recpaytype", null);
                DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
                for (int i = 0; i < entries.size(); i++) {
                    this.getModel().setValue("e_receivingtype", null, i);
                    this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"e_receivingtype"});
                }
                this.getView().updateView("entryentity");
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
                this.getModel().beginInit();
                this.getModel().setValue("multireceivingtype","1");
                this.getModel().endInit();
                this.getView().updateView("multireceivingtype");
            }
        } else if (StringUtils.equals("clearPayType", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getModel().setValue("paytype", null);
                DynamicObjectCollection entries = this.getModel().getEntryEntity("payentity");
                for (int i = 0; i < entries.size(); i++) {
                    this.getModel().setValue("e_paymenttype", null, i);
                    this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"e_paymenttype"});
                }
                this.getView().updateView("payentity");
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
                this.getModel().beginInit();
                this.getModel().setValue("multipaymenttype", "1");
                this.getModel().endInit();
                this.getView().updateView("multipaymenttype");
            }
        }
    }
}
