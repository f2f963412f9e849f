/*
 * Backs a dialog in which drafts are picked for one receipt bill, whose id arrives as the custom
 * parameter recBillId. While listeners are registered, the draftbill F7 gets a filter built from
 * that id and from the drafts already selected. On confirmop the selection is validated before the
 * operation runs. The operation is cancelled if the draft face amounts do not add up to the
 * receipt amount or if any draft is already referenced. Only after a successful confirm are the
 * receipt id and the selected draft ids handed back to the parent view, and the dialog then
 * closes.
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
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.business.helper.RecDraftHelper;

public class RecBillSelectDraftEdit extends AbstractFormPlugin {

    /**
     * 注册事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.initDraftBillF7();
    }

    /**
     * 操作之前
     *
     * @param args 事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The cast assumes the operation source is an AbstractOperate; only confirmop is validated
        // here.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("confirmop".equals(operateKey)) {
            boolean validate = draftValidate();
            if (!validate) {
                // Cancelling stops confirmop, so afterDoOperation sees no successful result and
                // the dialog stays open for correction.
                args.setCancel(true);
            }
        }
    }

    /**
     * 操作之后
     *
     * @param e 事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("confirmop".equals(operateKey)
                && e.getOperationResult().isSuccess()) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // recBillId is passed back unchanged so the parent can tell which receipt bill the
            // returned drafts belong to.
            Object recBillId = customParams.get("recBillId");
            DynamicObjectCollection draftBillColl = (DynamicObjectCollection) this.getModel().getValue("draftbill");
            // Each row of the multi-select field holds the chosen draft under fbasedataid; only
            // its id is returned, in row order.
            List<Object> draftBillIdList = (List) draftBillColl.stream().map(i -> i.get("fbasedataid.id")).collect(Collectors.toList());
            Map<String,Object> returnData = new HashMap<>();
            returnData.put("recBillId", recBillId);
            returnData.put("draftBillIdList", draftBillIdList);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * Returns true only if the summed face amount equals the receipt's actrecamt and no draft is
     * flagged isendorsepay; the first failing check shows its message and stops.
     */
    private boolean draftValidate() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object recBillId = formShowParameter.getCustomParam("recBillId");
        DynamicObject recBillData = BusinessDataServiceHelper.loadSingle(recBillId, MetadataServiceHelper.getDataEntityType("cas_recbill"));
        BigDecimal recAmount = recBillData.getBigDecimal("actrecamt");
        DynamicObjectCollection draftBillColl = (DynamicObjectCollection) this.getModel().getValue("draftbill");
        List<Object> draftBillIdList = (List) draftBillColl.stream().map(i -> i.get("fbasedataid.id")).collect(Collectors.toList());
        DynamicObject[] draftDataArr = BusinessDataServiceHelper.load(draftBillIdList.toArray(), MetadataServiceHelper.getDataEntityType("cdm_payandrecdraft_f7"));
        //校验金额
        BigDecimal billAmount = (BigDecimal) Arrays.stream(draftDataArr).map(i -> i.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // compareTo ignores scale, so 1000 and 1000.00 match. For a receipt of 1000, drafts of 600
        // and 400 pass, while 600 and 300 fail. With no drafts the sum is zero, so the check
        // passes only for a zero receipt amount.
        if (recAmount.compareTo(billAmount) != 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("票据票面金额合计必须与收款单原金额相同", "RecBillSelectDraftEdit_0", "fi-cas-formplugin"));
            return false;
        }

        //校验票据是否已被引用
        for (DynamicObject dt : draftDataArr) {
            boolean isendorsepay = dt.getBoolean("isendorsepay");//是否已被引用
            if (isendorsepay) {
                this.getView().showErrorNotification(ResManager.loadKDString("票据已被引用，不能进行操作","RecBillSelectDraftEdit_1", "fi-cas-formplugin"));
                return false;
            }
        }

        return true;
    }

    /**
     * The selected ids are read once, while listeners are registered, and the lambda reuses that
     * same list each time the F7 opens; RecDraftHelper turns the receipt id and those ids into the
     * list filter.
     */
    private void initDraftBillF7() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object recBillId = formShowParameter.getCustomParam("recBillId");
        List<Long> selectedDraftIds = new ArrayList<>();
        Object draftBillColl = this.getModel().getValue("draftbill");
        if(null != draftBillColl){
            DynamicObjectCollection colls = (DynamicObjectCollection)draftBillColl;
            for(DynamicObject coll : colls){
                selectedDraftIds.add(((DynamicObject) coll.get("fbasedataid")).getLong("id"));
            }
        }

        BasedataEdit draftBillEdit = this.getControl("draftbill");
        draftBillEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = RecDraftHelper.getDraftFilter(recBillId, selectedDraftIds, null);
            showParameter.setCustomParam("source", "rec");
            showParameter.setCaption(ResManager.loadKDString("票据", "PaymentBillDraftEditPlugin_1", "fi-cas-formplugin"));
            // The filter is appended to the list's existing QFilters rather than replacing them.
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        });
    }
}
