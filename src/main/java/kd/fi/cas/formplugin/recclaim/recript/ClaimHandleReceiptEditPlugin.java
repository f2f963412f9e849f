/*
 * When the "viewreceipt" toolbar item is clicked, this loads the claim bill whose bill number
 * matches the form's claimno field and reads its bankcheckflag text. It then opens the
 * cas_multitag form in a new main tab. That text is passed as receiptID, and the ids found by
 * tracing the claim bill back to its bei_transdetail_cas source bills are passed as detailIds. If
 * no claim bill is found or its flag is empty, a business exception stops the form from opening.
 */
package kd.fi.cas.formplugin.recclaim.recript;

import com.alibaba.fastjson.JSON;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * @description  收款、收票认领单，领取回单
 *
 */
public class ClaimHandleReceiptEditPlugin extends BillEditPlugin {

    //单据表
    private static final String claim_BILL = "cas_claimcenterbill";
    //源单标识
    private static final String claim_GEN_TABID = "bei_transdetail_cas";
    @Override
    public void itemClick(ItemClickEvent evt) {
        // The base plugin handles the click first; this class only adds handling for the
        // viewreceipt key.
        super.itemClick(evt);
        String operateKey = evt.getItemKey();
        if (operateKey.equals("viewreceipt")) {
            viewReceipt();
        }
    }

    private void viewReceipt() {
        // claimno holds a bill number rather than a primary key, so the claim bill is matched on
        // billno, and only its id and bankcheckflag are loaded.
        String billId = (String) getModel().getValue("claimno");
        QFilter claimNoQ = new QFilter("billno","=",billId);
        DynamicObject noticeBill = BusinessDataServiceHelper.loadSingle(claim_BILL, "id,bankcheckflag", new QFilter[]{claimNoQ});
        // A missing claim bill and an empty flag raise the same "no linked electronic receipt"
        // error, so the viewer is never opened without receipt data.
        if(CasHelper.isEmpty(noticeBill) || CasHelper.isEmpty(noticeBill.getString("bankcheckflag"))) {
            throw new KDBizException(new ErrorCode("cas.COMMON",
                    ResManager.loadKDString("暂无关联的电子回单", "ClaimNoticeReceiptEditPlugin_0", "fi-cas-formplugin", new Object[0])));
        }
        // The loaded bill's primary key is used later for the source-bill trace and is cast to
        // Long.
        Long pkId = (Long) noticeBill.getPkValue();
        String bankCheckFlag = noticeBill.getString("bankcheckflag");
        String[] fields = bankCheckFlag.split(",");
        if(fields.length<=0){
            throw new KDBizException(new ErrorCode("cas.COMMON",
                    ResManager.loadKDString("暂无关联的电子回单", "ClaimNoticeReceiptEditPlugin_0", "fi-cas-formplugin", new Object[0])));
        }
        //根据认领单查源单，获取流水id
        Set<Long> handsrcBill = CasBotpHelper.getSrcBillByDestBill(pkId, claim_BILL, claim_GEN_TABID);
        FormShowParameter para = new FormShowParameter();
        para.setFormId("cas_multitag");
        if (!EmptyUtil.isEmpty(bankCheckFlag)){
            para.setCustomParam("receiptID",bankCheckFlag);
        }
        // detailIds is sent as a JSON array only when the trace found source bills; for example,
        // ids 101 and 102 become "[101,102]".
        if (CasHelper.isNotEmpty(handsrcBill) && handsrcBill.size() > 0) {
            para.setCustomParam("detailIds", JSON.toJSONString(handsrcBill));
        }
        // The viewer opens as a new tab of the main page rather than as a modal dialog.
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(para);

    }
}
