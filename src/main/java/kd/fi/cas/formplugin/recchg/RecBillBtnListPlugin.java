/*
 * Guards two list operations on receipt bills before they run. For recinfochg, the operation is
 * cancelled unless infoChgvaild accepts the selection; infoChgvaild shows its own tip whenever it
 * rejects. For trackdown, the first selected bill's settlement type is loaded, and if its code is
 * in settleTypes an option variable is set so the tracking window opens editable. Both paths read
 * the selection from the billlistap list control.
 */
package kd.fi.cas.formplugin.recchg;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 *
 * 收款单列表按钮扩展
 */
public class RecBillBtnListPlugin extends AbstractListPlugin {
	/**
	 * SYSTEMTYPE is passed as the resource project to every ResManager.loadKDString lookup in this
	 * class.
	 */
	private static final String SYSTEMTYPE = "fi-cas-formplugin";
	/**
	 * Codes of five settlement-type enum values; a bill whose settlement type code is in this list
	 * gets an editable trackdown window.
	 */
	private List<String> settleTypes = Arrays.asList(SettleMentTypeEnum.PROMISSORY.getValue(),SettleMentTypeEnum.CHECK.getValue(),SettleMentTypeEnum.DRAFT.getValue(),SettleMentTypeEnum.BUSINESS.getValue(),SettleMentTypeEnum.BANK.getValue());
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate)args.getSource();
		String key = op.getOperateKey();
		// Only recinfochg and trackdown are handled; every other operation key passes through
		// unchanged.
		if("recinfochg".equals(key)){
			boolean infoChgvaild = infoChgvaild();
			if(!infoChgvaild){
				// Only the cancel flag is set here, because infoChgvaild has already shown the
				// reason.
				args.cancel = true;
			}
		} else if("trackdown".equals(key)){
		    //cas_recbill 收款单单据标识
			BillList list = (BillList)this.getView().getControl("billlistap");
			ListSelectedRowCollection selectedRows = list.getSelectedRows();
			// Only the first selected row decides the flag, even when several rows are selected.
			Object selectPk = selectedRows.get(0).getPrimaryKeyValue();
			DynamicObject recBill = BusinessDataServiceHelper.loadSingle("cas_recbill","id,settletype",new QFilter[]{new QFilter("id","=",selectPk)});
			DynamicObject settleType = recBill.getDynamicObject("settletype");
			if(settleType != null){
				String settlementtype = settleType.getString("settlementtype");
				// A blank code, or a code outside settleTypes, leaves the option unset, so the
				// window keeps its default state.
				if(EmptyUtil.isNoEmpty(settlementtype) && settleTypes.contains(settlementtype)){
					op.getOption().setVariableValue("botp_track_edit_status", "true");// 设置为true，弹出窗体可以进行编辑
				}
			}
		}
	}


	 /**
	  *@description 校验所选收款单是否允许信息变更，不允许时给出提示
	  */
	 private boolean infoChgvaild(){
		 BillList list = (BillList)this.getView().getControl("billlistap");
		 ListSelectedRowCollection selectedRows = list.getSelectedRows();
		 // The check for more than one row comes before the check for an empty selection, so each
		 // case gets its own message.
		 if(selectedRows.getPrimaryKeyValues().length>1){
			 this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行变更","RecBillBtnListPlugin_0",SYSTEMTYPE));
			 return false;
		 }else if(selectedRows.size()<1){
			 this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据","RecBillBtnListPlugin_1",SYSTEMTYPE));
			 return false;
		 }
		 //cas_recbill 收款单单据标识
		 Object selectPk = selectedRows.get(0).getPrimaryKeyValue();
		 DynamicObject recBill = BusinessDataServiceHelper.loadSingle("cas_recbill","id,billno,billstatus,sourcebilltype,hotaccount,receivingtype",new QFilter[]{new QFilter("id","=",selectPk)});
		 String sourcebilltype = recBill.getString("sourcebilltype");
		 String billstatus = recBill.getString("billstatus");
		 String hotAccount = recBill.getString("hotaccount");
		 // Any non-empty hotaccount value other than "0" blocks the change. For example, "1" is
		 // rejected, while an empty value or "0" passes on to the next check.
		 if(CasHelper.isNotEmpty(hotAccount) && !"0".equals(hotAccount)){
			 this.getView().showTipNotification( String.format( ResManager.loadKDString("%s：收款单已发生红冲业务，不允许进行业务变更。","RecBillBtnListPlugin_3",SYSTEMTYPE,new Object[0]),recBill.getString("billno")  ),6000);
			 return false;
		 }
		 DynamicObject recType = recBill.getDynamicObject("receivingtype");
		 if(recType!=null){
			 String type = recType.getString("biztype");
			 // A null receivingtype skips this check; otherwise the biztypes FUNDS_DOWN and
			 // FUNDS_UP are rejected.
			 if(PayAndRecBizTypeEnum.FUNDS_DOWN.getValue().equals(type)||PayAndRecBizTypeEnum.FUNDS_UP.getValue().equals(type)) {
				 this.getView().showTipNotification( String.format( ResManager.loadKDString("%s：结算中心收款，不允许进行业务变更。","RecBillBtnListPlugin_4",SYSTEMTYPE,new Object[0]),recBill.getString("billno")  ),6000);
				 return false;
			 }
		 }
		 // Both parts must hold: billstatus must be "D" or "C", and sourcebilltype must be one of
		 // the four listed types or empty. For example, status "C" with "cas_claimcenterbill"
		 // passes, while status "B" fails whatever the source type.
		 if(!("D".equals(billstatus)||"C".equals(billstatus))||!("bei_transdetail".equals(sourcebilltype)||"cas_betransdetail".equals(sourcebilltype)||"bei_intelrec".equals(sourcebilltype)
				 ||"cas_claimcenterbill".equals(sourcebilltype)||CasHelper.isEmpty(sourcebilltype))){
			 this.getView().showTipNotification(ResManager.loadKDString("所选单据不满足变更条件，只有单据状态=“已收款/已审核”且源单类型=“交易明细/认领通知单/空”的收款单才允许变更。","RecBillBtnListPlugin_2_2",SYSTEMTYPE),10000);
			 return false;
		 }
		 // True is reached only after the selection, red-offset, receiving-type and status/source
		 // checks have all passed.
		 return true;
	 }

}
