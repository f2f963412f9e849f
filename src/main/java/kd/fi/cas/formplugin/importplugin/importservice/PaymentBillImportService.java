/*
 * Prepares payment-bill import data before it is saved, working on the inherited header map
 * `data`, `orgId` and `importHelper`. It derives entry amounts, resolves the payee to an enabled
 * base-data record (cached per org, type and code), and fills the receiving bank plus its country,
 * province and city. Bank details come from a bank reference, from bank text, or from the payee's
 * account number. It also prepares the actual-pay zero check and rounds local amounts to the base
 * currency's precision. `setPayeeBankInfo` needs the `payee` id that `setPayeeInfo` writes, and
 * sees the bank name that `setPayeeInfo` may have filled, so `setPayeeInfo` has to run first.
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.PayBusinessTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.TmcAppCache;

public class PaymentBillImportService extends BaseImportService {
	/**
	 * Only these two bill types get `e_actamt` derived and the actual-pay zero check.
	 */
	private static final String PUR_PAY = "cas_paybill_pur_BT_S";
	private static final String OTHER_SETTLE_PAY = "cas_paybill_other&settle_BT_S";
	
	public PaymentBillImportService(Map<String,Object> data,Map<String,Object> option) {
		super("cas_paybill",data,option);
	}
	
	/**
	 * Missing amounts count as zero. With payable 100 and discount 5, these two types get
	 * `e_actamt` = 95, while every type gets unlock and unsettled amounts of 100.
	 */
	public void calcEntryAmt(JSONObject row,String billtypeNum) {
		BigDecimal payableamt = row.getBigDecimal("e_payableamt");
		BigDecimal discountamt = row.getBigDecimal("e_discountamt");
		if(payableamt == null) {
			payableamt =BigDecimal.ZERO;
		}
		if(discountamt == null) {
			discountamt = BigDecimal.ZERO;
		}
		if(PUR_PAY.equals(billtypeNum) || OTHER_SETTLE_PAY.equals(billtypeNum)) {
			row.put("e_actamt" , payableamt.subtract(discountamt));
		}
		row.put("e_unlockamt" , payableamt);
		row.put("e_unsettledamt" , payableamt);
	}
	/**
	 * Payee lookups are cached as JSON [id, name, number] under "orgId-payeetype-number" or
	 * "orgId-payeetype-name" for 600 seconds, which spares a repeated query for each row of the same
	 * payee.
	 */
	private IAppCache iAppCache = TmcAppCache.get("cas", "paybill", "imp");
	public void setPayeeInfo() {
		DynamicObject payeebank = importHelper.loadBasedata("payeebank");
		if(payeebank != null) {
			// Reloads the bank by id to reach country and province/city text, which the default
			// `loadBasedata` selectors omit. Each value is copied only into fields the import left
			// empty.
			payeebank = QueryServiceHelper.queryOne(
					payeebank.getDataEntityType().getName(),
					"id,name,number,country.name,country.id,country.number,provincetxt,citytxt",
					new QFilter[] { new QFilter("id", QCP.equals, payeebank.getPkValue()) });
			if(payeebank != null) {
				if(data.get("payeebankname") == null) {
					data.put("payeebankname", payeebank.getString("name"));
				}
				if(data.get("recbanknumber") == null) {
					data.put("recbanknumber", payeebank.getString("number"));
				}
				if(data.get("reccountry") == null && payeebank.getString("country.number") != null) {
					Map<String,Object> countryM = new HashMap<>();
					countryM.put("number",payeebank.getString("country.number"));
					data.put("reccountry", new JSONObject(countryM));
				}
				if(data.get("recprovince") == null) {
					data.put("recprovince", payeebank.getString("provincetxt"));
				}
				if(data.get("reccity") == null) {
					data.put("reccity", payeebank.getString("citytxt"));
				}
				
			}
		}
		
		String payeeType = (String)data.get("payeetype");
		// Payee type "other" is free text and gets no base-data lookup.
		if(!"other".equals(payeeType)) {
			String number = (String)data.get("payeenumber");
			String name = (String)data.get("payeename");
			StringBuilder cacheKey = new StringBuilder();
			cacheKey.append(orgId).append("-").append(payeeType).append("-");
			QFilter nameOrNoFilter = null;
			// Number wins over name, and the chosen value is trimmed before it goes into both the
			// filter and the cache key. With neither value, the method returns leaving `payee`
			// unset.
			if(StringUtils.isNotBlank(number)) {
				number = number.trim();
				nameOrNoFilter = new QFilter("number",QCP.equals,number);
				cacheKey.append(number);
			}else if(StringUtils.isNotBlank(name)) {
				name = name.trim();
				nameOrNoFilter = new QFilter("name",QCP.equals,name);
				cacheKey.append(name);
			}else {
				return;
			}
			String cache_key = cacheKey.toString();
			String payeeInfoStr = iAppCache.get(cache_key ,String.class);
			// A cache hit replaces the imported name and number with the stored canonical values
			// and skips the query.
			if(StringUtils.isNotBlank(payeeInfoStr)) {
				Object[] payeeInfos = SerializationUtils.fromJsonString(payeeInfoStr, Object[].class);
				data.put("payee",payeeInfos[0]);
				data.put("payeename",payeeInfos[1]);
				data.put("payeenumber", payeeInfos[2]);
				data.put("payeeformid",payeeType);
			}else {
				// Searches enabled records of `payeeType` visible to `orgId`. Zero or several
				// matches abort the import, so only an unambiguous single match is stored and
				// cached.
				DynamicObjectCollection payee = BaseDataServiceHelper.queryBaseData( payeeType, orgId, 
						nameOrNoFilter.and(new QFilter("enable", QCP.equals, "1")), "id,name,number");
				if(payee != null && payee.isEmpty()) {
					throw new KDBizException(String.format(ResManager.loadKDString("导入失败，收款人类型【%1$s】和编码/名称【%2$s】不匹配","PaymentBillImportService_0", "fi-cas-formplugin"),payeeType,StringUtils.isNotBlank(number)?number:name));
				}
				if(payee != null && payee.size() > 1) {
					throw new KDBizException(String.format(ResManager.loadKDString("导入失败，收款人类型【%1$s】和编码/名称【%2$s】匹配到多条数据","PaymentBillImportService_1", "fi-cas-formplugin"),payeeType,StringUtils.isNotBlank(number)?number:name));
				}
				if(payee != null) {
					data.put("payee", payee.get(0).get("id"));
					data.put("payeename",payee.get(0).getString("name"));
					data.put("payeenumber", payee.get(0).getString("number"));
					Object[] payeeInfos = new Object[] {payee.get(0).get("id"),payee.get(0).getString("name"),payee.get(0).getString("number")};
					iAppCache.put(cache_key, SerializationUtils.toJsonString(payeeInfos), 600);
					data.put("payeeformid",payeeType);
				}
			}
		}
		
	}
	
	/**
	 * Chooses the bank source in order: the bank base-data reference, then bank-name text, then
	 * the account number combined with the resolved payee.
	 */
	public void setPayeeBankInfo() {
		String payeetype = (String)data.get("payeetype");
		Long payee = (Long)data.get("payee");
		String acctBankNum = (String)data.get("payeebanknum");
		DynamicObject payeeBank = importHelper.loadBasedata("payeebank");
		String payeeBankName = (String)data.get("payeebankname");
		// When both a bank reference and bank text are imported, the two names must match exactly
		// or the import stops. Blank text is filled from the reference.
		if(payeeBank != null) {
			//校验收款银行（基础资料）与收款银行（文本）引入值不一致的情况
			if(StringUtils.isBlank(payeeBankName)){
				data.put("payeebankname", payeeBank.getString("name"));
			}else if(!payeeBankName.equals(payeeBank.getString("name"))) {
				throw new KDBizException(ResManager.loadKDString("收款银行（基础资料）与收款银行（文本）引入值不一致，不允许引入","PaymentBillImportService_5", "fi-cas-formplugin"));
			}
		}else if(!StringUtils.isBlank(payeeBankName)){
			// Text alone is matched to an enabled, audited bank by exact name; with no match,
			// `payeebank` is set to null.
			data.put("payeebank", getBeBank(payeeBankName));
		}else if(acctBankNum != null && payee != null) {
			//收款人类型为供应商和客户：对应内部组织时按银行账号查询银行账户主数据带出开户银行，否则按收款人银行信息分录匹配银行账号取银行
			if(AsstActTypeEnum.SUPPLIER.getValue().equals(payeetype) || AsstActTypeEnum.CUSTOMER.getValue().equals(payeetype)) {
				DynamicObject payeeDY = BusinessDataServiceHelper.loadSingle(payee, payeetype);
				DynamicObject org = importHelper.loadBasedata("org");
				DynamicObject internalOrg = BaseDataHelper.getInternalOrg(org,payeeDY);
				if(internalOrg != null) {
					setBeBankByAcct((Long)internalOrg.getPkValue(),acctBankNum);
				}else {
					for(DynamicObject entry:payeeDY.getDynamicObjectCollection("entry_bank")) {
						if(acctBankNum.equals(entry.getString("bankaccount"))) {
							data.put("payeebank", entry.getDynamicObject("bank"));
							data.put("payeebankname", entry.getDynamicObject("bank").getString("name"));
						}
					}
				}
			}else if(AsstActTypeEnum.EMPLOYEE.getValue().equals(payeetype)) {
				// For employees, audited (status "C") payer records with this account are loaded,
				// and the bank is set only when exactly one record matches.
				QFilter filter = new QFilter("payer",QCP.equals,payee).and("status",QCP.equals,"C");
				filter = filter.and("payeraccount",QCP.equals,acctBankNum);
				DynamicObject[] payeers = BusinessDataServiceHelper.load("er_payeer", "id,payerbank", new QFilter[] {filter});
				if(payeers.length == 1) {
					DynamicObject bebank = payeers[0].getDynamicObject("payerbank");
					data.put("payeebank", bebank);
					data.put("payeebankname", bebank.getString("name"));
				}
			}else if(AsstActTypeEnum.COMPANY.getValue().equals(payeetype)) {
				// For a company payee, a cash bill with the cash-out business type keeps no bank.
				// Any other company payee's bank is resolved through its account master.
				DynamicObject billType = importHelper.loadBasedata("billtype");
				String businesstype = (String)data.get("businesstype");
				if(BillTypeConstants.PAYBILL_CASH.equals(billType.getPkValue()) && businesstype !=null && PayBusinessTypeEnum.CASHOUT.getValue().equals(businesstype)) {
					return;
				}
				setBeBankByAcct(payee,acctBankNum);
			}
			
		}
	}
	
	/**
	 * Only the two bill types above are checked. The maps pair the bill-level actual-pay label and
	 * amount with the entry-level payable and discount labels, and are handed to the inherited
	 * `isZero`.
	 */
	public void isZeroPayment(String billtypeNum) throws Exception {
		if(PUR_PAY.equals(billtypeNum) || OTHER_SETTLE_PAY.equals(billtypeNum)) {
			HashMap<String,String[]> entryAmts = new HashMap<>();
			String[] keyname = {ResManager.loadKDString("应付金额","PaymentBillImportService_2", "fi-cas-formplugin"),ResManager.loadKDString("现金折扣","PaymentBillImportService_3", "fi-cas-formplugin")};
			entryAmts.put(ResManager.loadKDString("实付金额","PaymentBillImportService_4", "fi-cas-formplugin"),keyname);
			HashMap<String,BigDecimal> billAmts = new HashMap<>();
			BigDecimal actpayamt = (BigDecimal)data.get("actpayamt");
			billAmts.put(ResManager.loadKDString("实付金额","PaymentBillImportService_4", "fi-cas-formplugin"),actpayamt);
			isZero(entryAmts,billAmts);
		}
	}
	
	@Override
	public void toLocalAmt(String amtKey ,String amtLocKey ,JSONObject row) {
		super.toLocalAmt(amtKey, amtLocKey, row);
		BigDecimal amt = BigDecimal.ZERO;
		if(row != null) {
			amt = row.getBigDecimal(amtLocKey);
		}else {
			amt = (BigDecimal)data.get(amtLocKey);
		}
		if(null != amt && amt.compareTo(BigDecimal.ZERO)!=0) {
			JSONObject value = (JSONObject)data.get("basecurrency");
			if(value != null) {
				Map basecurrency = (Map)value.toJavaObject(Map.class);
				String number = (String)basecurrency.get("number") ;
				DynamicObject currency = BusinessDataServiceHelper.loadSingle("bd_currency", "amtprecision", new QFilter[] {new QFilter("number",QCP.equals,number)});
				if(null !=currency) {
					int amtprecision =currency.getInt("amtprecision");
					if(amtprecision>0) {
						amt = amt.setScale(amtprecision,RoundingMode.HALF_UP);
					}
				}
			}
		}
		if(row != null) {
			row.put(amtLocKey, amt);
		}else {
			data.put(amtLocKey,amt);
		}
		
	}
	
	
	
	/**
	 * Takes the first usable account of org `payee` with this account number. It copies that
	 * account's bank name, then resolves the bank by name to fill the union number, province, city
	 * and country only where they are still blank.
	 */
	private void setBeBankByAcct(Long payee ,String acctBankNumber) {
		List<QFilter> filters = new ArrayList<>();
	    QFilter[] accountFilter = AccountBankHelper.getUsableAccountFilter(payee);
	    filters.addAll(Arrays.asList(accountFilter));
	    filters.add(new QFilter("bankaccountnumber",QCP.equals,acctBankNumber));
	    DynamicObject[] accountbanks = BusinessDataServiceHelper.load("bd_accountbanks",
	          "id,bank.name", filters.toArray(new QFilter[0]));
	    if(accountbanks != null && accountbanks.length > 0) {
	    	data.put("payeebankname", accountbanks[0].getString("bank.name"));
	    	DynamicObject bebank =getBeBank(accountbanks[0].getString("bank.name"));
	    	if(bebank != null) {
	    		data.put("payeebank",bebank);
	    		if(StringUtils.isBlank(data.get("recbanknumber"))) {
	    			data.put("recbanknumber",bebank.getString("union_number"));
	    		}
	    		if(StringUtils.isBlank(data.get("recprovince"))) {
	    			data.put("recprovince",bebank.getString("provincetxt"));
	    		}
	    		if(StringUtils.isBlank(data.get("reccity"))) {
	    			data.put("reccity",bebank.getString("citytxt"));
	    		}
	    		if (CasHelper.isEmpty(data.get("reccountry"))) {
					data.put("reccountry",bebank.get("country"));
				}
	    	} 
	    }
	}
	
	/**
	 * Returns the first enabled, audited bank with exactly this name, or null when none exists.
	 */
	private DynamicObject getBeBank(String name) {
		DynamicObject bebank = null;
		QFilter filter = new QFilter("name", QCP.equals, name).and("enable", QCP.equals, "1").and("status",QCP.equals, "C");
		DynamicObject[] bebanks = BusinessDataServiceHelper.load("bd_bebank", "id,name,number,union_number,country,provincetxt,citytxt", new QFilter[]{filter});
		if(bebanks !=null && bebanks.length > 0) {
			bebank = bebanks[0];
		}
		return bebank;
	}
}
