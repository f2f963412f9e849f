/*
 * When the "viewreceipt" toolbar item is clicked, this gathers receipt flags from the rows of the
 * open claim bill's bankcheckentity entry. It also traces the bill back to its bei_transdetail_cas
 * source bills. Then it opens cas_multitag in a new main tab, with the flags as receiptID and the
 * source ids as detailIds. The flags come from the form's current model, not from a database
 * lookup, so they match what the form holds when the item is clicked.
 */
package kd.fi.cas.formplugin.recclaim.recript;

import com.alibaba.fastjson.JSON;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

public class ClaimNoticeReceiptEditPlugin extends BillEditPlugin {

    //认领单
    private static final String claim_NOTICEBILL = "cas_claimcenterbill";
    //认领单分录
    private static final String bankcheckentity  = "bankcheckentity";
    //源单标识
    private static final String claim_GEN_TABID = "bei_transdetail_cas";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operateKey = evt.getItemKey();
        if (operateKey.equals("viewreceipt")) {
            viewReceipt();
        }
    }

    private void viewReceipt() {
        // The current bill's primary key, cast to Long, is the starting point for tracing source
        // bills.
        Long pkId = (Long) getModel().getDataEntity().getPkValue();
        DynamicObjectCollection bankCheckEntity = getModel().getEntryEntity(bankcheckentity);
        StringBuilder bankcheckflag = new StringBuilder();
        // If the entry is missing or has no rows, an error is raised before any tracing or form
        // opening.
        if(bankCheckEntity==null||bankCheckEntity.size()<=0){
            throw new KDBizException(new ErrorCode("cas.COMMON",
                    ResManager.loadKDString("暂无关联的电子回单", "ClaimNoticeReceiptEditPlugin_0", "fi-cas-formplugin", new Object[0])));
        }
        // Null rows and rows with an empty ebankcheckflag are skipped. Every other value is
        // appended with a trailing comma, so rows "A", "", "B" give "A,B,".
        for (DynamicObject entry  : bankCheckEntity) {
            if (entry==null){
                continue;
            }
            String entryBankCheckFlag = entry.getString("ebankcheckflag");
            if (CasHelper.isNotEmpty(entryBankCheckFlag)) {
                StringBuilder sb = new StringBuilder(entryBankCheckFlag);
                bankcheckflag.append(sb.append(","));
            }
        }
        //根据认领单查源单，获取流水id
        Set<Long> handsrcBill = CasBotpHelper.getSrcBillByDestBill(pkId, claim_NOTICEBILL, claim_GEN_TABID);
        FormShowParameter para = new FormShowParameter();
        para.setFormId("cas_multitag");
        String appId = this.getView().getFormShowParameter().getAppId();
        if (appId != null && "cas".equals(appId)) {
            appId = "cbei";
        } else {
            appId = "bei";
        }
        // receiptID is set only if at least one row had a flag; if every row was empty, the viewer
        // opens without it.
        if (!EmptyUtil.isEmpty(bankcheckflag.toString())){
            para.setCustomParam("receiptID",bankcheckflag.toString());
        }
        // detailIds is added only when source bills were found and is serialized as a JSON array
        // of the Long ids.
        if (CasHelper.isNotEmpty(handsrcBill) && handsrcBill.size() > 0) {
            para.setCustomParam("detailIds", JSON.toJSONString(handsrcBill));
        }
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(para);
    }
}
