/*
 * Drives the edit form of a claim notice bill. On each data bind it reshapes the form: field
 * visibility and captions, the payer display, a one-time refund message, embedded appeal or change
 * subpages, merged child-bill detail rows, and the header receiving or payment type derived from
 * the entry rows. Clicks on the trade number or on entry hyperlinks look up the linked bill by its
 * number and open it in a new tab. Operations are checked before they run and followed by
 * refreshes or popups whose results return through closedCallBack. The page cache carries state
 * across binds: the first trade number, whether the refund message was shown, and the keys of the
 * added subpage containers.
 */
package kd.fi.cas.formplugin.recclaim.claimnotice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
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
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.BusinessTypeEnum;
import kd.fi.cas.enums.ClaimHandleStatusEnum;
import kd.fi.cas.enums.ClaimStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.enums.MergeStatusEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.formplugin.recclaim.CommonOperationHandler;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.result.InvokeResult;
import kd.fi.cas.util.EmptyUtil;

/**
 * Registers itself as the hyperlink listener and the grid bind-data listener, so this one object
 * handles form events, entry hyperlink clicks and row colouring.
 */
public class ClaimNoticeEditPlugin extends BillEditPlugin implements HyperLinkClickListener, EntryGridBindDataListener {


    @Override
    public void initialize() {
        // Hooks this plugin to the bind event of entryentity so entryGridBindData recolours its
        // rows each time the grid binds; the cast requires that control to be an EntryGrid.
        super.initialize();
        Control entryentity = this.getView().getControl("entryentity");
        EntryGrid entry = (EntryGrid) entryentity;
        entry.addDataBindListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only tradedetailno gets a click listener, and click() reacts to that key alone; the
        // three grids below route hyperlink clicks to hyperLinkClick, which dispatches on the
        // field name.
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
            // The lookup field depends on both values: a recticket notice from any source other
            // than elerecticket is matched on draftbillno, and every other case is matched on
            // billno.
            QFilter billNoQf = new QFilter(("recticket".equals(businessType) && !"elerecticket".equals(dataSource))? "draftbillno" : "billno", "=", billNo);
            // Picks the bill to check and open. A recticket notice from a non-electronic source
            // uses cdm_receivablebill; an elerecticket source uses cdm_electronic_sign_deal;
            // anything else uses bei_transdetail_cas. For example, businesstype "rec" with
            // datasource "elerecticket" searches cdm_electronic_sign_deal by billno.
            String entity= ("recticket".equals(businessType) && !"elerecticket".equals(dataSource))? "cdm_receivablebill" : "elerecticket".equals(dataSource) ? "cdm_electronic_sign_deal" : "bei_transdetail_cas";
            // The loaded ids are only tested for existence; the form opened below uses sourceid,
            // not these ids.
            DynamicObject[] ids = BusinessDataServiceHelper.load(entity, "id", new QFilter[]{billNoQf});
            if ("recticket".equals(businessType)) {
                // Both recticket checks test the same empty result, and the source decides which
                // message appears: a non-electronic source gets the receivable-bill text, and the
                // next check is reached only for an elerecticket source.
                if ( ids.length < 1 && !"elerecticket".equals(dataSource)) {
                    this.getView().showTipNotification(ResManager.loadKDString("此应收票据未找到,请检查该单是否被删除.", "ClaimNoticeEditPlugin_22", "fi-cas-formplugin", new Object[0]));
                    return;
                }
                if ( ids.length < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("此待签收票据未找到,请检查该单是否被删除", "ClaimNoticeEditPlugin_45", "fi-cas-formplugin", new Object[0]));
                    return;
                }
            }else {
                // Every non-recticket business type shows the bank transaction bill message when
                // nothing matches.
                if (ids.length < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("此银行收付处理单未找到,请检查该单是否被删除", "ClaimNoticeEditPlugin_21", "fi-cas-formplugin", new Object[0]));
                    return;
                }
            }
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(entity);
            // The key comes from the notice's own sourceid field, so the number lookup above acts
            // only as a guard that the linked bill still exists.
            showParameter.setPkId(this.getModel().getValue("sourceid"));
            // Passes the onlyView marker together with VIEW status, so the linked bill opens for
            // viewing in a new main tab.
            showParameter.setCustomParam("onlyView", "onlyView");
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();//属性name
        ChangeData[] changeSet = e.getChangeSet();//数据值
        // Keeps tradedetailno fixed. Any edit is reset to the value cached on the first bind in
        // afterBindData. The reset fires this handler again, and that second call stops because
        // the value now equals the cache.
        if( "tradedetailno".equals(key) ){
            // String.valueOf turns a cleared (null) value into the text "null", which differs from
            // the cache, so clearing the field is also reverted.
            String newValue = String.valueOf(changeSet[0].getNewValue());
            if (!((String)this.getView().getPageCache().get("tradedetailno")).equals(newValue)) {
                this.getModel().setValue("tradedetailno", ((String)this.getView().getPageCache().get("tradedetailno")));
            }
        }

    }



    @Override
    public void afterBindData(EventObject e) {
        // The steps below run in order, and later ones read values set earlier in this method: the
        // payer fields, then subpages, the entry cleanup, captions, merge details, and finally the
        // header type derived from the entries.
        super.afterBindData(e);
        IDataModel iDataModel = this.getModel();
        DynamicObject dataEntity = iDataModel.getDataEntity();
        if (dataEntity != null) {
            // Visibility here uses the recpaytype stored before the end of this method, which may
            // replace recpaytype from the entry rows.
            DynamicObject recType= (DynamicObject) iDataModel.getValue("recpaytype");//收款类型
            if (recType != null){
                String bizType = recType.getString("biztype");
                // The inner account fields are shown only when the receiving type's biztype equals
                // the settlement-centre collection value; every other biztype hides them.
                if (PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(bizType)) {
                    getView().setVisible(Boolean.TRUE, "inneraccount");
                    getView().setVisible(Boolean.TRUE, "inneraccountname");
                } else {
                    getView().setVisible(Boolean.FALSE, "inneraccount");
                    getView().setVisible(Boolean.FALSE, "inneraccountname");
                }
                // The partial-receivable flag of the receiving type controls six entry columns
                // together: the settlement organisation, item, material, core bill row, discount
                // and salesman columns.
                boolean ispartreceivable = recType.getBoolean("ispartreceivable");//收款类型信息
                if (!ispartreceivable) {
                    getView().setVisible(false, "e_settleorg","e_itemname","e_material","e_corebillentryseq","e_discountamt","e_saleman");
                }else {
                    getView().setVisible(true, "e_settleorg","e_itemname","e_material","e_corebillentryseq","e_discountamt","e_saleman");
                }
            }
            // flag is true only when the payer is base data. It chooses which of the two payer
            // fields is visible.
            Boolean flag = false;
            String payment = (String)iDataModel.getValue("paymenttype");//付款方属性
            Object value = iDataModel.getValue("recpayer");//财务自定义付款方
            // A blank payer type or "other" means the payer is free text, so it is shown as text;
            // otherwise the base-data payer is copied and its name shown. An empty payer value
            // leaves the shown name empty.
            if (EmptyUtil.isNotEmpty(payment)&&!StringUtils.equals(payment, "other")) {//支付类型不为其他的时候进行赋值
                iDataModel.setValue("paymentbasetype", payment);//付款方属性
                iDataModel.setValue("recbasepayer", value);
                DynamicObject recbasepayer = (DynamicObject) iDataModel.getValue("recbasepayer");
                iDataModel.setValue("payertext", recbasepayer == null ? null : recbasepayer.getString("name"));
                flag = true;
            } else {
                iDataModel.setValue("payertext", value);
            }
            // Exactly one of recbasepayer and recpayer is visible. The helper fields
            // paymentbasetype and payertext are filled but always hidden.
            this.getView().setVisible(flag, "recbasepayer");
            this.getView().setVisible(!flag, "recpayer");
            this.getView().setVisible(false, "paymentbasetype", "payertext");
            //已退单时提示退单原因
            Object chargereason = this.getModel().getValue("chargereason");
            // A non-empty refund reason is announced only once per page. The cache marker is set
            // after the first showing, so a refresh that binds again does not repeat the message.
            if (chargereason!=null && !"".equals(chargereason)) {
                if( this.getPageCache().get("chargereason")==null ) {
                    String msg = String.format(ResManager.loadKDString("收款认领通知单（%1$s）已退单。退单原因: %2$s。",
                            "ClaimNoticeEditPlugin_12", "fi-cas-formplugin", new Object[0]),
                            this.getModel().getValue("billno"), String.valueOf(chargereason));
                    this.getView().showMessage(msg);
                    this.getPageCache().put("chargereason","yes");
                }
            }
            //申诉变更子页面添加
            Container control = (Container) this.getControl("flexpanelap");
            // Containers added by an earlier bind are removed first, using the comma-joined keys
            // saved in addContainerCache. This keeps a refresh from stacking duplicate subpages.
            String addContainerCache = this.getPageCache().get("addContainerCache");
            if(EmptyUtil.isNotEmpty(addContainerCache)){
                control.deleteControls(addContainerCache.split(","));
            }
            String claimstatus = (String) iDataModel.getValue("claimstatus");//认领状态
            // Subpages are built only when the claim status is appeal or change; any other status
            // hides flexpanelap.
            if( StringUtils.equals(claimstatus, ClaimStatusEnum.APPEAL.getValue()) ||  StringUtils.equals(claimstatus, ClaimStatusEnum.CHANGE.getValue()) ){
                String claimNo = (String) iDataModel.getValue("billno");
                // Selects the claim bills of this notice's number whose type is appeal or change,
                // whose billstatus is "C", and whose handle status is the not-claimed value.
                QFilter qFilter = new QFilter("claimno", "=", claimNo);
                qFilter.and(new QFilter("claimtype", "in", new String[]{ClaimTypeEnum.APPEAL.getValue(), ClaimTypeEnum.CHANGE.getValue()}));
                qFilter.and(new QFilter("billstatus", "=", "C"));
                qFilter.and(new  QFilter("handlestatus", "=", ClaimHandleStatusEnum.NOTCLAIM.getValue()));
                DynamicObject[] colls = BusinessDataServiceHelper.load("cas_claimbill", "id", new QFilter[]{qFilter});
                if (EmptyUtil.isNoEmpty(colls)) {
                    FlexPanelAp flex = null;
                    BillShowParameter showParameter = null;
                    StringBuilder flexNumber = new StringBuilder();
                    List<String> lst = new ArrayList<>(colls.length);
                    // Each match gets its own flex panel with a cas_claimappeal form shown inside
                    // it, keyed by the claim bill's id. For example, two matches create
                    // flexpanelaptemp0 and flexpanelaptemp1 and cache
                    // "flexpanelaptemp0,flexpanelaptemp1" for removal on the next bind.
                    for (int i=0; i < colls.length; i++) {
                        //加入flexpanel容器，内容在子页面中加载
                        flexNumber.setLength(0);
                        flexNumber.append("flexpanelaptemp").append(i);
                        flex = new FlexPanelAp();
                        flex.setKey(flexNumber.toString());
                        control.addControls(Collections.singletonList(flex.createControl()));
                        //打开子页面
                        showParameter = new BillShowParameter();
                        showParameter.setFormId("cas_claimappeal");//认领信息
                        showParameter.getOpenStyle().setShowType(ShowType.InContainer);//子页面
                        showParameter.getOpenStyle().setTargetKey(flexNumber.toString());//容器名称
                        lst.add(flexNumber.toString());
                        showParameter.setPkId(colls[i].getLong("id"));
                        this.getView().showForm(showParameter);
                    }
                    this.getPageCache().put("addContainerCache",String.join(",",lst));
                    // Reached only when at least one bill matched. With appeal or change status
                    // and no match, flexpanelap keeps its previous visibility.
                    this.getView().setVisible(Boolean.TRUE, "flexpanelap");
                }
            }else{
                this.getView().setVisible(Boolean.FALSE, "flexpanelap");
            }
            //认领中止后未认领的认领变更/申诉单不显示在该单据分录中
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Removes from the model the appeal or change rows whose e_handlestatus is false.
            // Indexes are gathered first and deleted in one call after the scan, so no index
            // shifts while the loop still reads rows.
            if (EmptyUtil.isNoEmpty(entryEntity)) {
                List<Integer> deleteindex = new ArrayList<>(entryEntity.size());//存放需要删除行的索引
                for (int j = 0; j < entryEntity.size(); j++) {
                    if (StringUtils.equals(entryEntity.get(j).getString("e_claimtype"), ClaimTypeEnum.APPEAL.getValue()) || StringUtils.equals(entryEntity.get(j).getString("e_claimtype"), ClaimTypeEnum.CHANGE.getValue())) {
                        if(!entryEntity.get(j).getBoolean("e_handlestatus")) {
                            deleteindex.add(j);
                        }
                    }
                }
                if (!deleteindex.isEmpty()) {
                    // Copies the boxed indexes into the int array that deleteEntryRows takes; for
                    // example, flagged rows 1 and 3 give {1, 3}.
                    int[] index = new int[deleteindex.size()];//需要删除的行下标
                    for (int i = 0; i < deleteindex.size(); i++) {
                        index[i] = deleteindex.get(i);
                    }
                    this.getModel().deleteEntryRows("entryentity", index);
                }
            }

            //根据单据类型改变标题，单据上某些字段的可见信息
            changeCaption();
            String mergestatus = (String) this.getModel().getValue("mergestatus");//是否合并
            // Only a parent merged bill collects its child bills into the detail entries; an
            // unmerged or child bill hides both detail panels.
            if (MergeStatusEnum.ALMARGE.getValue().equals(mergestatus)) {//父单据
                getDataToEntry();
            }else{//不合并或子单据
                this.getView().setVisible(false, "detailentry", "ticketdetail");
            }
            //区分交易信息分录上对方单位和交易明细上对方银行账号规则
            DynamicObjectCollection detailentryentity = this.getModel().getEntryEntity("detailentryentity");
            // Groups the trade detail rows by counterpart unit. For example, rows with units A, A
            // and B form two groups, so the per-row counterpart column is shown, the header unit
            // is hidden, and recbasepayer is cleared. One group, or an empty entry with zero
            // groups, keeps the header unit.
            Map<String, List<DynamicObject>> oppBankNumberMap = detailentryentity.stream().collect(Collectors.groupingBy(c -> c.getString("e_oppunit")));//根据对方单位分组
            if (oppBankNumberMap.size() > 1) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"oppunit"});//关闭表头对方单位headoppunit，打开交易信息分录上对方单位 e_oppunit
                this.getView().setVisible(Boolean.TRUE, new String[]{"e_oppunit"});
                iDataModel.setValue("recbasepayer",null);
            }else{
                this.getView().setVisible(Boolean.TRUE, new String[]{"oppunit"});//打开表头对方单位headoppunit，关闭交易信息分录上对方单位 e_oppunit
                this.getView().setVisible(Boolean.FALSE, new String[]{"e_oppunit"});
            }
        }

        // Caches the trade number only when the cache is empty, so later binds keep the first
        // loaded value that propertyChanged restores from.
        if (this.getView().getPageCache().get("tradedetailno") == null) {
            this.getView().getPageCache().put("tradedetailno", (String)this.getModel().getValue("tradedetailno"));
        }
        //修改付款认领结果对应的名字
        BigDecimal payAmount = (BigDecimal)this.getModel().getValue("payamount");
        // A non-zero payment amount retitles flexpanelap1 as the payment claim result; a zero
        // amount leaves its title unchanged.
        if (payAmount.compareTo(BigDecimal.ZERO) != 0) {
            Map<String, Object> props = new HashMap<>(1);
            props.put("text", new LocaleString(ResManager.loadKDString("付款认领结果", "ClaimAppealEditPlugin_2", "fi-cas-formplugin", new Object[0])));
            this.getView().updateControlMetadata("flexpanelap1", props);
        }

        // The same filter is applied to both the payment and the receiving bill type entities. Its
        // first result serves only as the default when the entry rows carry more than one type.
        QFilter qFilter = new QFilter("biztype", "=", "110").and(new QFilter("default", "=", "1")).and(new QFilter("enable", "=", "1"));
        DynamicObject[] paymentBillType = BusinessDataServiceHelper.load("cas_paymentbilltype", "id,biztype,ispartpayment",new QFilter[]{qFilter});
        DynamicObject[] receivingBillType = BusinessDataServiceHelper.load("cas_receivingbilltype", "id,biztype,ispartreceivable",new QFilter[]{qFilter});
        String businessType = (String)this.getModel().getValue("businesstype");

        //同一单据下的收付款业务类型处理
        if ( Arrays.asList(BusinessTypeEnum.PAY.getName(),BusinessTypeEnum.PAY.getValue()).contains(businessType) ){
            DynamicObjectCollection payentity = this.getModel().getEntryEntity("payentity");
            // Counts the distinct payment types among rows whose e_paybillstatus is false; flagged
            // rows are ignored. For example, types X, X and Y with the Y row flagged give a count
            // of 1, so paytype becomes X and multipaymenttype false.
            long disTypeNum = payentity.stream().filter(o->{return !(o.getBoolean("e_paybillstatus"));}).map(o->{return (DynamicObject)o.getDynamicObject("e_paymenttype");}).distinct().count();
            if ( disTypeNum== 1){
                this.getModel().setValue("multipaymenttype", Boolean.FALSE);
                DynamicObject ePaymentType = null;
                // Takes the type from the first unflagged row, which equals the single distinct
                // value counted above.
                for(DynamicObject entry : payentity){
                    if ( !entry.getBoolean("e_paybillstatus") ) {
                        ePaymentType = entry.getDynamicObject("e_paymenttype");
                        break;
                    }
                }
                this.getModel().setValue("paytype", ePaymentType);
            }else if (disTypeNum>1){
                this.getModel().setValue("multipaymenttype", Boolean.TRUE);
                // With several types, paytype gets the first default payment type found; if the
                // query returned nothing, paytype keeps its current value.
                if (paymentBillType!=null && paymentBillType.length!=0) {
                    this.getModel().setValue("paytype", paymentBillType[0]);
                }
            }else if (disTypeNum==0){
                // A count of zero means no rows or all rows flagged, so the header type is
                // cleared.
                this.getModel().setValue("multipaymenttype", Boolean.FALSE);
                this.getModel().setValue("paytype", null);
            }

        }else{

            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // Mirrors the payment branch for receiving rows: distinct e_receivingtype values among
            // rows whose e_billstatus is false decide multireceivingtype and recpaytype.
            long disTypeNum = entryentity.stream().filter(o->{return !(o.getBoolean("e_billstatus"));}).map(o->{return (DynamicObject)o.getDynamicObject("e_receivingtype");}).distinct().count();
            if ( disTypeNum== 1 ){
                this.getModel().setValue("multireceivingtype", Boolean.FALSE);
                DynamicObject eReceivingType = null;
                for(DynamicObject entry : entryentity){
                    if ( !entry.getBoolean("e_billstatus") ) {
                        eReceivingType = entry.getDynamicObject("e_receivingtype");
                        break;
                    }
                }
                this.getModel().setValue("recpaytype", eReceivingType);
            }else if (disTypeNum > 1){
                this.getModel().setValue("multireceivingtype", Boolean.TRUE);
                // With several receiving types, the first default receiving type is used; if none
                // was found, recpaytype is left unchanged.
                if (receivingBillType!=null && receivingBillType.length!=0) {
                    this.getModel().setValue("recpaytype", receivingBillType[0]);
                }
            }else if (disTypeNum==0){
                this.getModel().setValue("multireceivingtype", Boolean.FALSE);
                this.getModel().setValue("recpaytype", null);
            }

        }
    }


    /**
     *功能描述: 收付款单据对应修改标题
     */
    private void changeCaption() {
        // A recticket notice relabels four header fields with ticket terms, copies tradetime into
        // registtime, and hides the bank fields and tradetime. Every other business type only
        // hides the three ticket-only fields.
        String businesstype = (String) this.getModel().getValue("businesstype");
        if ("recticket".equals(businesstype)) {
            FieldEdit tradedetailno = (FieldEdit) this.getView().getControl("tradedetailno");
            tradedetailno.setCaption(new LocaleString(ResManager.loadKDString("票据号","ClaimNoticeEditPlugin_17", "fi-cas-formplugin", new Object[0])));
            FieldEdit oppunit = (FieldEdit) this.getView().getControl("oppunit");
            oppunit.setCaption(new LocaleString(ResManager.loadKDString("交票人全称","ClaimNoticeEditPlugin_18", "fi-cas-formplugin", new Object[0])));
            FieldEdit tradetime = (FieldEdit) this.getView().getControl("tradetime");
            tradetime.setCaption(new LocaleString(ResManager.loadKDString("登记日期","ClaimNoticeEditPlugin_19", "fi-cas-formplugin", new Object[0])));
            // Copies the trade time into the registration date field shown in place of tradetime,
            // which is hidden just below.
            this.getModel().setValue("registtime",this.getModel().getValue("tradetime"));
            FieldEdit detailid = (FieldEdit) this.getView().getControl("detailid");
            detailid.setCaption(new LocaleString(ResManager.loadKDString("承兑人名称","ClaimNoticeEditPlugin_20", "fi-cas-formplugin", new Object[0])));
            this.getView().setVisible(false, "accountbank","bank","oppbanknumber","oppbank","tradetime");//关闭交易时间tradetime,由“交易日期”改为“登记日期”
        }else {
            this.getView().setVisible(false, "draftbilltype","draftbillexpiredate","drawername");//关闭票据类型，到期日，出票人
        }
    }


    /**
     *功能描述:  父单据的交易明细合并展示
     */
    private void getDataToEntry() {
        // The single-bill header fields are hidden because a merged parent shows one row per child
        // bill instead.
        this.getView().setVisible(false, "tradedetailno", "accountbank", "bank", "tradetime", "oppbanknumber", "oppbank", "detailid", "datasource", "draftbilltype", "draftbillexpiredate", "drawername","description");
        // Child notice bills come from the helper, keyed by this bill's primary key; an empty list
        // adds no rows but still hides the fields and refreshes the grid.
        List<DynamicObject> margeBills = RecClaimHelper.getAllChildNoticeBill(this.getModel().getDataEntity().getPkValue());
        String type = (String) this.getModel().getValue("businesstype");
        // Only "rec" and "pay" fill the bank detail grid; every other business type fills the
        // ticket grid and hides the bank detail panel.
        if ("rec".equals(type) || "pay".equals(type)) {
            this.getView().setVisible(false, "ticketdetail");
            // getValue returns the model's entry collection, so addNew appends rows to the model
            // directly; updateView afterwards redraws the grid from it.
            DynamicObjectCollection detailentryentity = (DynamicObjectCollection) this.getModel().getValue("detailentryentity");
            for (DynamicObject margeBill : margeBills) {
                DynamicObject addNew = detailentryentity.addNew();
                addNew.set("e_billno",margeBill.getString("tradedetailno"));
                addNew.set("e_tracebillno",margeBill.getString("detailid"));
                addNew.set("e_bankaccount",margeBill.get("accountbank"));
                addNew.set("e_tracedate",margeBill.getDate("tradetime"));
                // A child bill without a bank gives a null bank name instead of failing on the
                // missing reference.
                String bankName=  margeBill.getDynamicObject("bank")==null?null:margeBill.getDynamicObject("bank").getString("name");
                addNew.set("e_opeanbank",bankName);
                // The row amount is the child's reamount for "rec" and its payamount for "pay".
                addNew.set("e_reamount","rec".equals(type)?margeBill.getBigDecimal("reamount"):margeBill.getBigDecimal("payamount"));
                addNew.set("e_oppunit",margeBill.getString("oppunit"));
                addNew.set("e_oppbanknumber",margeBill.getString("oppbanknumber"));
                addNew.set("e_oppbank",margeBill.getString("oppbank"));
                addNew.set("e_datasource",margeBill.getString("datasource"));
                addNew.set("e_description",margeBill.getString("description"));
            }
            this.getView().updateView("detailentryentity");
        }else {
            this.getView().setVisible(false, "detailentry");
            DynamicObjectCollection detailentryentity = (DynamicObjectCollection) this.getModel().getValue("ticketentryentity");
            BigDecimal sumreamount = BigDecimal.ZERO;
            for (DynamicObject margeBill : margeBills) {
                DynamicObject addNew = detailentryentity.addNew();
                addNew.set("e_ticketbillno",margeBill.getString("tradedetailno"));
                addNew.set("e_ticketamount",margeBill.getBigDecimal("reamount"));
                // A missing draft bill type becomes an empty name rather than null.
                String name=margeBill.getDynamicObject("draftbilltype")==null?"":margeBill.getDynamicObject("draftbilltype").getString("name");
                addNew.set("e_draftbilltype",name);
                addNew.set("e_ticketdescription",margeBill.getString("description"));
                addNew.set("e_ticketdate",margeBill.getDate("tradetime"));//登记 交易日期-登记日期
                addNew.set("e_draftbillexpiredate",margeBill.getDate("draftbillexpiredate"));
                addNew.set("e_drawername",margeBill.getString("drawername"));
                addNew.set("e_ticketname",margeBill.getString("detailid"));
                addNew.set("e_ticketsource",margeBill.getString("datasource"));
                sumreamount = sumreamount.add(margeBill.getBigDecimal("reamount"));
            }
            this.getView().updateView("ticketentryentity");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Clears the modified flag so closing does not treat this bill as changed.
        if( "close".equals(operateKey) ){
            this.getModel().setDataChanged(false);
        }else if("mytrackdown".equals(operateKey)) {
            Object primaryKeyValue = getModel().getDataEntity().getPkValue();
            // Reloads the bill by primary key to read its bill number, which is the claimno that
            // links the claim bills.
            DynamicObject claimNoticeBill = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "cas_claimcenterbill");
            QFilter qFilter = new QFilter("claimno", "=", claimNoticeBill.getString("billno"));
            DynamicObject[] ids = BusinessDataServiceHelper.load("cas_claimbill", "id", new QFilter[]{qFilter});
            if (ids.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("未找到相应的认领单,请检查数据是否被删除", "ClaimNoticeEditPlugin_0", "fi-cas-formplugin", new Object[0]));
                return;
            }
            // One claim bill opens directly; two or more open a cas_claimbill list filtered to
            // exactly those ids.
            if (ids.length == 1) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("cas_claimbill");
                showParameter.setPkId(ids[0].getPkValue());
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            }else{
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("cas_claimbill");
                List<QFilter> qFilters = new ArrayList<>();
                // A set collects the primary keys, so repeated keys appear only once in the "in"
                // filter.
                Set<Object> pks=new HashSet<>(ids.length);
                for (DynamicObject targetBill : ids) {
                    pks.add(targetBill.getPkValue());
                }
                qFilters.add(new QFilter("id", "in", pks.toArray()));
                showParameter.getListFilterParameter().setQFilters(qFilters);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            }
        }else if ("rejectclaim".equals(operateKey)) {
            String claimstatus = (String) this.getModel().getValue("claimstatus");
            // A notification is shown and the operation is cancelled here.
            if (ClaimStatusEnum.SURE.getValue().equals(claimstatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("已入账的数据不能执行驳回操作", "ClaimNoticeEditPlugin_1", "fi-cas-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }else if ("beforeaccount".equals(operateKey)) {
            Object primaryKeyValue = getModel().getDataEntity().getPkValue();
            // The check result decides the next step. Success runs claimaccount at once. A failure
            // carrying showMessge shows the message and refreshes. A failure carrying showConfirm
            // asks the user, and confirmCallBack resumes accounting. A failure with neither marker
            // does nothing. The operation is not cancelled on any of these paths.
            InvokeResult ret = CommonOperationHandler.beforeAccount(primaryKeyValue);
            if (!ret.isSuccess()) {
                if (ret.get("showMessge")!=null) {
                    this.getView().showMessage(ret.getMsg());
                    this.getView().invokeOperation("refresh");
                }else if (ret.get("showConfirm")!=null) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("beforeaccount", this);
                    this.getView().showConfirm(ret.getMsg(), MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                }
                return;
            }
            this.getView().invokeOperation("claimaccount");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only an OK answer to the beforeaccount confirm continues to claimaccount; Cancel ends
        // the flow without accounting.
        if (e.getCallBackId().equals("beforeaccount") && e.getResult() == MessageBoxResult.Yes){//是
            this.getView().invokeOperation("claimaccount");
        }
    }

    /**
     *功能描述: 操作完成后按操作类型刷新页面或弹出后续窗口
     *@Param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Each handled operation key reacts after the operation finishes. Most react only when the
        // result succeeded; the two cancel keys refresh regardless of the result.
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        OperationResult result = e.getOperationResult();
        switch (operateKey) {
            case "claim":
                if (result.isSuccess()) {
                    // Sets the status to confirmed in the model before refreshing; the refresh
                    // then reloads the stored bill.
                    this.getModel().setValue("claimstatus", ClaimStatusEnum.SURE.getValue());
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "cancelaccount":
            case "cancelclaim":
                this.getView().invokeOperation("refresh");
                break;
            case "claimaccount":
                if (result.isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "transpond":
                // After a successful forward, opens a user picker; the chosen users are handled in
                // closedCallBack under usercard_add.
                if (result.isSuccess()
                ) {
                    userCardAdd();
                }
                break;
            case "rejectclaim":
                if (result.isSuccess()) {
                    //驳回认领弹窗
                    //获取驳回数据
                    String billNo = (String) this.getModel().getValue("billno");
                    // Reject data is read only after the reject operation succeeded. A failed read
                    // shows its message and opens no popup.
                    InvokeResult ret = CommonOperationHandler.beforeRejectClaim( billNo);
                    if (!ret.isSuccess()) {
                        this.getView().showSuccessNotification(ret.getMsg());
                        return;
                    }else{
                        List<Object[]> rejectDataRet = (List<Object[]>)ret.get("rejectData");
                        Map<Object,Object> rejectData = new HashMap<>(rejectDataRet.size());
                        // Each pair of claim bill and claim person becomes a display key with four
                        // spaces between them, mapped to the bill. For example, ["CB01", "P1"]
                        // gives "CB01    P1" → "CB01". A repeated pair overwrites the earlier
                        // entry.
                        for (Object[] arr : rejectDataRet) {
                            Object e_claimbill = arr[0];
                            Object e_claimperson = arr[1];
                            rejectData.put(e_claimbill +"    "+e_claimperson,e_claimbill);
                        }
                        //弹窗同时传入驳回相关数据
                        String json = SerializationUtils.toJsonString(rejectData);
                        this.showForm("cas_rejectclaimres", "cas_rejectclaim", json);
                    }
                }
                break;
            case "mytrackdownrec":
                if (result.isSuccess()) {
                    // A successful mytrackdownrec chains into the trackdown operation.
                    this.getView().invokeOperation("trackdown");
                }
                break;
        }
    }

    /**
     *功能描述:  弹出用户列表，选择转发的用户
     */
    private void userCardAdd() {
        // Opens a modal 960 by 580 lookup list of bos_user in the bos_listf7 form, with
        // multi-select, rights and organisation isolation. The selected rows come back to
        // closedCallBack under usercard_add.
        ListShowParameter para = new ListShowParameter();
        para.setHasRight(true);
        para.setLookUp(true);
        para.setBillFormId("bos_user");
        para.setFormId("bos_listf7");
        StyleCss css = new StyleCss();
        css.setWidth("960");// 设置宽度
        css.setHeight("580");// 设置高度
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setMultiSelect(true);// 多选
        para.setShowUsed(true);// 显示已选
        para.setShowTitle(false);// 不显示标题
        para.setStatus(OperationStatus.ADDNEW);
        para.setShowQuickFilter(true);// 快速定位
        para.setIsolationOrg(true);
        para.setCloseCallBack(new CloseCallBack(this,"usercard_add"));// 设置回调信息
        this.getView().showForm(para);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Each branch below fires only for a row click (row index above -1) on its own field. It
        // looks the linked bill up by number, warns if none exists, and otherwise opens the first
        // match in a new main tab.
        int rowIndex = evt.getRowIndex();
        String key = evt.getFieldName();//点击超链接的字段名
        // A claim number in entryentity opens the claim bill with the onlyView marker "yes".
        if (rowIndex > -1 && StringUtils.equals(key, "e_claimbill")) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", rowIndex);
            String e_claimbill = entryRowEntity.getString("e_claimbill");//索引为rowIndex的认领编号
            QFilter billno = new QFilter("billno", "=", e_claimbill);
            DynamicObject[] ids = BusinessDataServiceHelper.load("cas_claimbill", "id", new QFilter[]{billno});
            if (ids.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("此认领单数据未找到,请检查该认领单是否被删除.", "ClaimNoticeEditPlugin_2", "fi-cas-formplugin", new Object[0]));
                return;
            }
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("cas_claimbill");
            showParameter.setPkId(ids[0].getPkValue());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("onlyView", "yes");
            this.getView().showForm(showParameter);
        }
        // A bill number in the merged bank detail grid opens the bank transaction detail bill
        // matched by billno.
        if (rowIndex > -1 && StringUtils.equals(key, "e_billno")) {

            DynamicObject entryRowEntity = getModel().getEntryRowEntity("detailentryentity", rowIndex);
            String e_billno = entryRowEntity.getString("e_billno");
            QFilter billno = new QFilter("billno", "=", e_billno);
            DynamicObject[] ids = BusinessDataServiceHelper.load("bei_transdetail_cas", "id", new QFilter[]{billno});
            if (ids.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("此银行收付处理单未找到,请检查该单是否被删除", "ClaimNoticeEditPlugin_21", "fi-cas-formplugin", new Object[0]));
                return;
            }
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("bei_transdetail_cas");
            showParameter.setCustomParam("onlyView", "onlyView");
            showParameter.setPkId(ids[0].getPkValue());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
        // A ticket number in the merged ticket grid opens the receivable bill whose draftbillno
        // matches.
        if (rowIndex > -1 && StringUtils.equals(key, "e_ticketbillno")) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("ticketentryentity", rowIndex);
            String e_billno = entryRowEntity.getString("e_ticketbillno");
            QFilter billno = new QFilter("draftbillno", "=", e_billno);
            DynamicObject[] ids = BusinessDataServiceHelper.load("cdm_receivablebill", "id", new QFilter[]{billno});
            if (ids.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("此应收票据未找到,请检查该单是否被删除.", "ClaimNoticeEditPlugin_22", "fi-cas-formplugin", new Object[0]));
                return;
            }
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("cdm_receivablebill");
            showParameter.setPkId(ids[0].getPkValue());
            showParameter.setCustomParam("onlyView", "onlyView");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
        if (rowIndex > -1 && StringUtils.equals(key,"e_corebillno")) {
            // Core bill links are handled entirely by the helper, which gets the view and the
            // clicked row index.
            RecClaimHelper.openCoreBillNo( this.getView(),  rowIndex);
        }
    }

    /**
     *功能描述: 以模态窗口打开驳回页面，并传入驳回数据
     *@Param rejectData 驳回数据的json
     */
    private void showForm(String formId, String callBackBtn, String rejectData) {
        // Opens any form as a modal with the JSON under the rejectData parameter. callBackBtn
        // becomes the close action id, which closedCallBack matches.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        fsp.setCustomParam("rejectData", rejectData);
        CloseCallBack callBack = new CloseCallBack(this, callBackBtn);
        fsp.setCloseCallBack(callBack);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Runs on every close, clearing the modified flag so closing does not treat the bill as
        // changed.
        this.getModel().setDataChanged(false);
    }

    /**
     *功能描述: 弹窗回调
     *@Param args
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent args) {
        super.closedCallBack(args);
        String actionId = args.getActionId();
        // Each close action id routes to its own handling: reject results come back under
        // cas_rejectclaim and forwarding users under usercard_add.
        if ("cas_rejectclaim".equals(actionId)) {//认领驳回
            Map returnDataMap = (HashMap) args.getReturnData();
            // An empty or missing return map, as when the reject dialog closes without a choice,
            // ends here without changes.
            if (CasHelper.isEmpty(returnDataMap)) {
                return;
            }
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            //rejectbill为String:"[双单号1,双单号2]",去掉首尾括号
            String rejectbill = (String)returnDataMap.get("rejectbill");
            // Strips the first and last characters, so "[A,B]" becomes "A,B" before the map goes
            // to rejectClaim. The value must be at least two characters long.
            String substring = rejectbill.substring(1, rejectbill.length() - 1);
            returnDataMap.put("rejectbill",substring);
            CommonOperationHandler.rejectClaim(returnDataMap, pkValue);
            // The bill is refreshed after the reject so the form shows the stored result, and then
            // success is reported.
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(ResManager.loadKDString("驳回认领结果成功。","ClaimNoticeEditPlugin_3", "fi-cas-formplugin", new Object[0]));

        }else if ("usercard_add".equals(actionId)) {
            //获取选择的用户信息
            if (args.getReturnData() == null) {
                // A null return means the picker closed without a selection, so nothing is
                // forwarded.
                return;
            }
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) args.getReturnData();
            Map<Object, String> userIdNames = new HashMap<>();
            if (!EmptyUtil.isEmpty(returnData)) {
                // Maps each selected user's primary key to its name; when a key repeats, the later
                // name is kept.
                userIdNames = returnData.stream().collect(Collectors.toMap(ListSelectedRow::getPrimaryKeyValue,
                        ListSelectedRow::getName, (e1, e2) -> e2));
            }
            //获取当前单据id
            Object id = this.getModel().getDataEntity().getPkValue();
            // Only the current bill is forwarded to the selected users.
            Object[] selectids = {id};
            CommonOperationHandler.transpond(userIdNames, selectids);
            this.getView().showSuccessNotification(ResManager.loadKDString( "操作成功", "ClaimRecWorkbenchPlugin_2", "fi-cas-formplugin", new Object[0] ));
        }

    }


    /**
     * The callback method for actions performed on EntryGrid
     * while binding data.
     *
     * @param e The EntryGridBindDataEvent Object contains some properties that will be used.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Rows whose e_billstatus is true get the fixed background colour, and the others are
        // reset with null. For example, flags [true, false, true] colour rows {0, 2} and clear
        // {1}. When no row is flagged, no colour call is made at all.
        EntryGridBindDataListener.super.entryGridBindData(e);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (EmptyUtil.isNoEmpty(entryEntity)) {
            List<Integer> rowindex = new ArrayList<>(entryEntity.size());//存放颜色标注行数
            List<Integer> norowindex = new ArrayList<>(entryEntity.size());//存放无需颜色标注的行数
            for (int j = 0; j < entryEntity.size(); j++) {
                if (entryEntity.get(j).getBoolean("e_billstatus")) {
                    rowindex.add(j);
                }else {
                    norowindex.add(j);
                }
            }
            if (!rowindex.isEmpty()) {
                // Copies the boxed row numbers into the int array that setRowBackcolor takes.
                int[] index = new int[rowindex.size()];//获取需要设置颜色的行下标
                for (int i = 0; i < rowindex.size(); i++) {
                    index[i] = rowindex.get(i);
                }
                String redColor = "#EFEFEF";
                EntryGrid entryGrid = this.getView().getControl( "entryentity" );
                entryGrid.setRowBackcolor(redColor, index);
                int[] noindex = new int[norowindex.size()];//获取需要清除颜色的行下标
                for (int i = 0; i < norowindex.size(); i++) {
                    noindex[i] = norowindex.get(i);
                }
                entryGrid.setRowBackcolor(null, noindex);
            }
        }
    }
}
