/*
 * Derives fields of a receipt bill being imported into the "cas_recbill" entity: entry amounts,
 * local-currency amounts rounded to the base currency's precision, the payer reference and the
 * payer bank. Each method reads and writes the inherited `data` map, or a single entry row passed
 * in as a JSONObject, and uses importHelper to load referenced basedata. setPayerBankInfo reads
 * the "payer" value that setPayerInfo stores, so payer resolution should run before bank
 * resolution. Invalid input stops the import by throwing an exception with a localized message.
 */
package kd.fi.cas.formplugin.importplugin.importservice;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

public class ReceivingBillImportService extends BaseImportService {

	/**
	 * Binds the base import logic to the "cas_recbill" entity, together with the raw import data
	 * and options.
	 */
	public ReceivingBillImportService(Map<String, Object> data,Map<String, Object> option) {
		super("cas_recbill", data,option);
	}

	/**
	 * Fills the paired amount fields of one entry row for the SalesRec and OtherRec bill types;
	 * other bill types leave the row untouched. A receiving type must resolve, otherwise the
	 * import stops.
	 */
	public void calcEntryAmt(JSONObject row,JSONObject receivingtype,String billtype) throws Exception {
		DynamicObject receivingbilltype = importHelper.loadBasedata("receivingtype",0,"id,name,number,ispartreceivable");
		if(receivingbilltype != null) {
			boolean ispartreceivable = receivingbilltype.getBoolean("ispartreceivable");
			if(("SalesRec".equals(billtype) || "OtherRec".equals(billtype))) {
				DynamicObject org = importHelper.loadBasedata("org",0);
				// The org's "cs117" parameter decides the direction: value 2 treats the actual
				// amount as input, and any other value treats the receivable amount as input.
				int cs = SystemParameterHelper.getParameterInteger(org.getLong("id"), "cs117");
				BigDecimal discountamt = row.getBigDecimal("e_discountamt");
				BigDecimal efee = row.getBigDecimal("e_fee");
				// Missing discount or fee counts as zero, so the sums below never see null.
				discountamt = discountamt==null?BigDecimal.ZERO:discountamt;
				efee = efee==null?BigDecimal.ZERO:efee;
				if(cs == 2) {
					BigDecimal actamt = row.getBigDecimal("e_actamt");
					actamt = actamt==null?BigDecimal.ZERO:actamt;
					// Example: actual 100, discount 5, fee 2 gives receivable 107, and the
					// unlocked and unsettled amounts are both set to 107.
					BigDecimal receivableamt =actamt.add(discountamt).add(efee);
					row.put("e_receivableamt", receivableamt);
					row.put("e_unlockamt", receivableamt);
					row.put("e_unsettledamt", receivableamt);
				}else {
					BigDecimal receivableamt = row.getBigDecimal("e_receivableamt");
					receivableamt = receivableamt==null?BigDecimal.ZERO:receivableamt;
					// Inverse of the other branch: receivable 107, discount 5, fee 2 gives actual
					// 100.
					row.put("e_actamt", receivableamt.subtract(discountamt).subtract(efee));
					row.put("e_unlockamt", receivableamt);
					row.put("e_unsettledamt", receivableamt);
				}
			}
			
		}else {
			// Reached when no receiving type loads at index 0.
			throw new Exception(ResManager.loadKDString("导入终止！原因：获取收款类型失败！对应编码的收款类型不存在或为空！", "ReceivingBillImportService_0", "fi-cas-formplugin"));
		}
	}

	@Override
	public void toLocalAmt(String amtKey, String amtLocKey, JSONObject row) {
		// The base conversion runs first; this override only rounds its result.
		super.toLocalAmt(amtKey, amtLocKey, row);
		BigDecimal amt = BigDecimal.ZERO;
		if(row != null) {
			// Reads the converted amount from the row for entry fields, or from the bill-level map
			// when row is null.
			amt = row.getBigDecimal(amtLocKey);
		}else {
			amt = (BigDecimal) data.get(amtLocKey);
		}
		// Null or zero amounts skip rounding and are written back unchanged.
		if(null != amt && amt.compareTo(BigDecimal.ZERO) != 0) {
			JSONObject value = (JSONObject) data.get("basecurrency");
			if(value != null) {
				Map basecurrency = value.toJavaObject(Map.class);
				String number = (String)basecurrency.get("number");
				DynamicObject currency = BusinessDataServiceHelper.loadSingle("bd_currency", "amtprecision", new QFilter[] {new QFilter("number","=",number)});
				if(null != currency) {
					int amtprecision = currency.getInt("amtprecision");
					if(amtprecision>0) {
						// Example: 12.345 with precision 2 becomes 12.35 (HALF_UP). A precision of
						// 0 or less leaves the scale as converted.
						amt = amt.setScale(amtprecision, RoundingMode.HALF_UP);
					}
				}
			}
		}
		if(row != null) {
			row.put(amtLocKey, amt);
		}else {
			data.put(amtLocKey, amt);
		}
	}

	public void setPayerInfo() {

		String payerType = (String) data.get("payertype");
		// Payer type "other" needs no basedata lookup, so the payer fields stay as imported.
		if(!"other".equals(payerType)) {
			String name = (String) data.get("payername");
			String payernumber = (String) data.get("payernumber");
			if(CasHelper.isEmpty(payerType)) {
				throw new KDBizException(ResManager.loadKDString("导入失败，付款人类型为空", "ReceivingBillImportService_6", "fi-cas-formplugin"));
			}
			// With neither number nor name there is nothing to resolve, so the payer stays empty
			// without error.
			if(CasHelper.isEmpty(name) && CasHelper.isEmpty(payernumber)) {
				return;
			}
			List<QFilter> qFilters = new ArrayList<>();

			String tipname = "";
			String payerinfo = "";
			// A payer number takes precedence over the name when both are present.
			if(CasHelper.isNotEmpty(payernumber)) {
				tipname = ResManager.loadKDString("付款人编码", "ReceivingBillImportService_7", "fi-cas-formplugin");
				payerinfo = payernumber;
				qFilters.add(new QFilter("number", "=", payernumber.trim()));
			}else {
				tipname = ResManager.loadKDString("付款人名称", "ReceivingBillImportService_8", "fi-cas-formplugin");
				payerinfo = name;
				qFilters.add(new QFilter("name", "=", name.trim()));
			}
			qFilters.add(new QFilter("enable", "=", true));
			// orgId comes from the base class and limits matches to basedata that org may use.
			qFilters.add(BaseDataServiceHelper.getBaseDataFilter(payerType, orgId));

			DynamicObject[] payer = BusinessDataServiceHelper.load(payerType, "id,name,number,status,enable",
					qFilters.toArray(new QFilter[0]));
			DynamicObject payerDy = null;
			if (EmptyUtil.isEmpty(payer)) {
				throw new KDBizException(
						String.format(ResManager.loadKDString("导入失败，付款人类型【%1$s】和%2$s【%3$s】不匹配", "ReceivingBillImportService_1", "fi-cas-formplugin"),payerType,tipname,payerinfo));	
			}else {
				// The payer must match exactly one record; zero or several matches both abort the
				// import.
				if(payer.length != 1) {
					throw new KDBizException(String.format(ResManager.loadKDString("导入失败，付款人类型【%1$s】和%2$s【%3$s】匹配到多条数据", "ReceivingBillImportService_2", "fi-cas-formplugin"),payerType,tipname,payerinfo));
				}

				payerDy = payer[0];
				if("bd_supplier".equals(payerType) || "bd_customer".equals(payerType)) {
					//客商需要校验状态
					String status = payerDy.getString("status");
					String enable = payerDy.getString("enable");
					// Suppliers and customers must be in the AUDIT status and have enable "1".
					if(!BillStatusEnum.AUDIT.getValue().equals(status) || !"1".equals(enable)) {
						throw new KDBizException(ResManager.loadKDString("客商主数据不满足：数据状态为“已审核”且使用状态为“可用“", "ReceivingBillImportService_9", "fi-cas-formplugin"));
					}
				}
				// Replaces the imported number and name with the stored values, so both stay
				// consistent with the referenced record.
				data.put("payer", payerDy.getPkValue());
				data.put("payerformid", payerType);
				data.put("payernumber", payerDy.getString("number"));
				data.put("payername", payerDy.getString("name"));

			}
		}
	}

	public void setPayerBankInfo() {

		String payertype = (String) data.get("payertype");//付款人类型
		Long payer = (Long) data.get("payer");//付款人
		String acctBankNum = (String) data.get("payeracctbanknum");//付款银行账号
		// An explicitly imported bank reference wins. The bank text is then filled from it, or
		// must equal its name, and no account-based lookup runs.
		DynamicObject payerBank =  importHelper.loadBasedata("f7_payerbank");
		String payerBankName = (String) data.get("payerbankname");//付款银行名称
		if(payerBank != null) {
			if (StringUtils.isBlank(payerBankName)) {
				data.put("payerbankname",payerBank.getString("name"));
			}else {
				if (!payerBankName.equals(payerBank.getString("name"))) {  //付款银行（基础资料）与付款银行（文本）引入值不一致，不允许引入
					throw new KDBizException(ResManager.loadKDString("付款银行（基础资料）与付款银行（文本）引入值不一致，不允许引入", "ReceivingBillImportService_10", "fi-cas-formplugin"));
				}	
			}
			return;
		}

		if (!StringUtils.isBlank(payerBankName)) {//根据付款银行文本取付款银行基础资料,
			//单据中付款银行需对应银行基础资料中“已审核”且使用状态为“可用“的数据
			data.put("f7_payerbank", getBeBank(payerBankName));
		}else if (acctBankNum != null && payer != null) {
			if (AsstActTypeEnum.SUPPLIER.getValue().equals(payertype)
					|| AsstActTypeEnum.CUSTOMER.getValue().equals(payertype)) {
				DynamicObject payerDY = BusinessDataServiceHelper.loadSingle(payer, payertype);

				//是否为内部客商
				DynamicObject org = importHelper.loadBasedata("org");
				// 判断是否为内部客户或内部供应商
				DynamicObject internalOrg = BaseDataHelper.getInternalOrg(org, payerDY);
				if (internalOrg != null) {
					// Fills only when the bank text is null; a blank but non-null text skips the
					// fill.
					if(payerBank == null && payerBankName == null && acctBankNum != null) {
						//内部客商根据银行账号反填
						setBeBankByAcct((Long)internalOrg.getPkValue(),acctBankNum);
					}
				}else {
					DynamicObjectCollection bankcolls = payerDY.getDynamicObjectCollection("entry_bank");
					// Every entry whose account matches overwrites the fields, so the last match
					// wins; no match leaves the bank unset.
					for(DynamicObject entry:bankcolls) {
						if(acctBankNum.equals(entry.getString("bankaccount"))) {
							data.put("f7_payerbank", entry.getDynamicObject("bank"));
							data.put("payerbankname", entry.getDynamicObject("bank").getString("name"));;
						}
					}
				}


			}else if (AsstActTypeEnum.EMPLOYEE.getValue().equals(payertype)){//付款人类型人员,存在多个付款人则不会反填
				QFilter filter = new QFilter("payer", "=", payer).and("status", "=", "C").and("payeraccount","=",acctBankNum);
				DynamicObject[] payeers = BusinessDataServiceHelper.load("er_payeer", "id,payerbank", new QFilter[]{filter});
				// Zero or several payee records leave the bank unset.
				if (payeers.length == 1) {
					DynamicObject bebank = payeers[0].getDynamicObject("payerbank");
					data.put("f7_payerbank", bebank);
					data.put("payerbankname", bebank.getString("name"));
				}
			}else if (AsstActTypeEnum.COMPANY.getValue().equals(payertype)) {//根据付款人+付款银行账号
				//付款银行
				setBeBankByAcct(payer, acctBankNum);
			}
		}
	}

	public void isZeroReceiving(JSONObject receivingtype,String billtype) throws Exception {
		DynamicObject receivingbilltype = importHelper.loadBasedata("receivingtype",0,"id,name,number,ispartreceivable");
		if(receivingbilltype != null) {
			boolean ispartreceivable = receivingbilltype.getBoolean("ispartreceivable");
			// Because && binds tighter than ||, SalesRec always checks, while OtherRec checks only
			// for partially receivable types.
			if(("SalesRec".equals(billtype) || "OtherRec".equals(billtype) && ispartreceivable)) {
				HashMap<String,String[]> entryAmts = new HashMap<>();
				String[] keyname = new String[] {ResManager.loadKDString("应收金额", "ReceivingBillImportService_3", "fi-cas-formplugin"),ResManager.loadKDString("现金折扣", "ReceivingBillImportService_4", "fi-cas-formplugin")};
				entryAmts.put(ResManager.loadKDString("收款金额", "ReceivingBillImportService_5", "fi-cas-formplugin"), keyname);
				HashMap<String,BigDecimal> billAmts = new HashMap<>();
				BigDecimal actpayamt = (BigDecimal) data.get("actrecamt");
				billAmts.put(ResManager.loadKDString("收款金额", "ReceivingBillImportService_5", "fi-cas-formplugin"), actpayamt);
				// Maps the label of the bill-level received amount to the labels of its entry
				// amounts and passes the bill amount under the same label; the base isZero does
				// the check.
				isZero(entryAmts, billAmts);
			}
		}
	}

	/**
	 * Looks up the bank of an org's usable account by account number. The first match supplies the
	 * bank name, and the reference is then resolved from that name.
	 */
	private void setBeBankByAcct(Long payer, String acctBankNumber) {
		List<QFilter> filters = new ArrayList<>();
		QFilter[] accountFilter = AccountBankHelper.getUsableAccountFilter(payer);
		filters.addAll(Arrays.asList(accountFilter));
		filters.add(new QFilter("bankaccountnumber", "=",acctBankNumber ));
		DynamicObject[] accountbanks = BusinessDataServiceHelper.load(
				"bd_accountbanks",
				"id,payerbank,bank",
				filters.toArray(new QFilter[0]));
		if (accountbanks != null && accountbanks.length > 0) {
			data.put("payerbankname", accountbanks[0].getString("bank.name"));
			data.put("f7_payerbank", getBeBank(accountbanks[0].getString("bank.name")));
		}
	}

	/**
	 * Returns the first enabled bank with status "C" whose name matches exactly, or null if none
	 * matches.
	 */
	private DynamicObject getBeBank(String name) {
		DynamicObject beBank = null;
		QFilter filter = new QFilter("name","=", name).and("enable", "=", "1").and("status", "=", "C");
		DynamicObject[] bebanks = BusinessDataServiceHelper.load("bd_bebank", "id,name,number", new QFilter[] {filter});
		if(bebanks!=null && bebanks.length > 0) {
			beBank = (bebanks[0]);
		}
		return beBank;
	}


}
