/*
 * Builds payment bills from receipt bills ("cas_recbill") in two stages. afterCreateTarget sets
 * each target's org from the receipt's payer. For a supplier or customer this is the internal
 * company; for other payer types it is the payer id itself; a bill whose supplier or customer has
 * no internal company is left without an org. afterFieldMapping handles only bills that have an
 * org. It resolves the payer bank account, base currency, exchange-rate date, table, rate and
 * quotation. It then converts each entry's payable, discount and actual amounts to local amounts
 * and sums them into localamt. setValueIfAbsent keeps mapped values wherever the code uses it.
 */
package kd.fi.cas.formplugin.paybill.convert;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款单生成付款单
 */
public class Rec2PayConvertPlugin extends AbstractConvertPlugIn {

	/**
	 * Used only by setDefaultExratetable to log a failed exchange-rate table lookup.
	 */
	private static Log logger = LogFactory.getLog(Pay2RecConvertPlugin.class);
	@Override
	public void afterCreateTarget(AfterCreateTargetEventArgs e) {
		super.afterCreateTarget(e);
		String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
        
            DynamicObject targetBill = billDataEntity.getDataEntity();//目标单
            List<DynamicObject> srcData = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");//源单数据行
            // Only the first source row's id is read, and the receipt is reloaded with just the
            // payer type and payer id.
            Object  id = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcData.get(0));
            //付款方类型
            DynamicObject payertypeDO = BusinessDataServiceHelper.loadSingle(
            		id, "cas_recbill", "payertype,payer");
            //付款方ID
            Long payer = payertypeDO.getLong("payer");//付款方ID
            Object pkValue = null;//付款方组织id
            // The payer type value doubles as the entity name passed to loadSingle, so the payer
            // record is read from the supplier or customer entity itself.
            if(AsstActTypeEnum.SUPPLIER.getValue().equals(payertypeDO.getString("payertype"))){
            	DynamicObject supplierDO = BusinessDataServiceHelper.loadSingle(payer, AsstActTypeEnum.SUPPLIER.getValue());
            	DynamicObject internal_company = supplierDO.getDynamicObject("internal_company");
            	if(CasHelper.isEmpty(internal_company)){
            		// A bill without an internal company is skipped; the remaining target bills
            		// still get their org set.
            		continue;
            	}
                pkValue = internal_company.getPkValue();
            }else if(AsstActTypeEnum.CUSTOMER.getValue().equals(payertypeDO.getString("payertype"))){
               	DynamicObject customerDO = BusinessDataServiceHelper.loadSingle(payer, AsstActTypeEnum.CUSTOMER.getValue());
            	DynamicObject internal_company = customerDO.getDynamicObject("internal_company");
            	if(CasHelper.isEmpty(internal_company)){
            		continue;
            	}
                pkValue = internal_company.getPkValue();
            }else{
                // For any other payer type, the payer id is used directly as a "bos_org" key.
                pkValue = payer;
            }
            DynamicObject org = BusinessDataServiceHelper.loadSingle(pkValue, "bos_org");
            targetBill.set("org", org);
            
        }
	}
	@Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {

            DynamicObject targetBill = billDataEntity.getDataEntity();//目标单
            // A bill skipped by afterCreateTarget has no org to fill the rest from.
            if (targetBill.getDynamicObject("org") == null) {
                continue;
            }
            List<DynamicObject> srcData = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");//源单数据行
            // A second reload reads the receipt's payer account fields, which the first stage did
            // not load.
            Object  id = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcData.get(0));//源单id
            
            DynamicObject payertypeDO = BusinessDataServiceHelper.loadSingle(
          		id, "cas_recbill", "payeracctbank,payeracctbanknum,basecurrency");
            DynamicObject payeeAccount = null;
            // The receipt's payer account id is tried first; null or 0 counts as not set.
            Long payeracctbank = payertypeDO.getLong("payeracctbank");
            if(payeracctbank != null && payeracctbank != 0){
            	payeeAccount = BusinessDataServiceHelper.loadSingle(
                		"bd_accountbanks", "id,bank,openorg", new QFilter[] {
        						new QFilter("id", "=", payeracctbank) });
            }
            // The fallback matches on the account number, normal status and company equal to the
            // org set in afterCreateTarget. That org is present here because bills without it were
            // skipped above.
            if(payeeAccount == null){
                String payeracctbanknum = payertypeDO.getString("payeracctbanknum");
                QFilter banknumFilter = new QFilter("bankaccountnumber", "=", payeracctbanknum);
                QFilter acctstatusFilter = new QFilter("acctstatus", "=", "normal");
                QFilter companyFilter = new QFilter("company", "=", targetBill.getDynamicObject("org").getPkValue());
                payeeAccount = BusinessDataServiceHelper.loadSingle(
                		"bd_accountbanks", "id,bank,openorg", new QFilter[] {
        						banknumFilter,acctstatusFilter,companyFilter });
            }
        	// A found account always replaces payeracctbank. Its bank and opening org fill
        	// payerbank and openorg only when empty, and setSettleorg then spreads openorg to the
        	// entries.
        	if(payeeAccount != null){
				targetBill.set("payeracctbank", payeeAccount);
				setValueIfAbsent(targetBill,"payerbank",payeeAccount.getDynamicObject("bank"));
				setValueIfAbsent(targetBill,"openorg",payeeAccount.getDynamicObject("openorg"));
				setSettleorg(targetBill);
			}
        	
        	DynamicObject companyDO = targetBill.getDynamicObject("org");
			// A non-Long primary key of the org fails here.
			long orgId = ((Long) companyDO.getPkValue()).longValue();
			// The org's base currency overrides the mapped one only when it is not empty.
			DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
			if (EmptyUtil.isNoEmpty(baseCurrency)) {
				targetBill.set("basecurrency", baseCurrency);
			}
			
			// The rate date defaults to today, and the rate table to the org's configured table
			// when none was mapped.
			setValueIfAbsent(targetBill,"exratedate",DateUtils.getCurrentDate());
			if (CasHelper.isEmpty(targetBill.getDynamicObject("exratetable"))) {
				setDefaultExratetable(targetBill, orgId);
			}

			DynamicObject currency = targetBill.getDynamicObject("currency");
			BigDecimal exchangeRate = targetBill.getBigDecimal("exchangerate");

			// A mapped rate other than 1 is kept, and quotation defaults to "0". Otherwise the
			// rate is rebuilt: it stays 1 with quotation "0" unless currency and base currency
			// differ and a table exists. In that case the table's rate at exratedate is used, and
			// quoteType true sets quotation "1".
			if (CasHelper.isEmpty(exchangeRate) || exchangeRate.compareTo(BigDecimal.ONE) == 0) {
				exchangeRate = BigDecimal.ONE;
				String payquotation = "0";
				if(currency != null && baseCurrency != null) {
					long srcCurrencyId = currency.getLong("id");
					long destCurrencyId = baseCurrency.getLong("id");
					boolean isCurrencyDifferent = srcCurrencyId != destCurrencyId;
					if (isCurrencyDifferent) {
						// 获取币别汇率
						Date exrateDate = targetBill.getDate("exratedate");
						DynamicObject exrateTable = targetBill.getDynamicObject("exratetable");
						if (CasHelper.isNotEmpty(exrateTable)) {
							Map<String, Object> exchangeRateMap = BaseDataServiceHelper.getExchangeRateMap(srcCurrencyId,
									destCurrencyId, exrateTable.getLong("id"), exrateDate);
							if (exchangeRateMap.get("exchangeRate") != null) {
								exchangeRate = (BigDecimal) exchangeRateMap.get("exchangeRate");
							}
							if (exchangeRateMap.get("quoteType") != null && (Boolean) exchangeRateMap.get("quoteType")) {
								payquotation = "1";
							}
						}
					}
				}
				
				targetBill.set("exchangerate", exchangeRate);
				targetBill.set("payquotation", payquotation);
			} else {
				setValueIfAbsent(targetBill,"payquotation","0");
			}
			
			String payquotation = targetBill.getString("payquotation");//标价方式  
			DynamicObject basecurrency = targetBill.getDynamicObject("basecurrency");
			// Amounts are rounded to the base currency's amount precision, or to 10 places when
			// there is no base currency.
			int round = 10;
			if(basecurrency != null) round = basecurrency.getInt("amtprecision");
			
			//设置本位币金额
		    DynamicObjectCollection entries = (DynamicObjectCollection)targetBill.get("entry");
        	BigDecimal sumLocAmt = BigDecimal.ZERO;
		    for(DynamicObject entry : entries){
				BigDecimal payAmount = entry.getBigDecimal("e_payableamt");//应付
	    		if(payAmount != null){
					// Each local amount comes from QuotationHelper.callToCurrency with the same
					// rate, quotation and precision.
					BigDecimal payLocAmt = QuotationHelper.callToCurrency(payAmount,exchangeRate,payquotation,round);
					entry.set("e_payablelocamt", payLocAmt);
		    	}
		    	
		    	BigDecimal discountAmt = entry.getBigDecimal("e_discountamt");//优惠
	    		if(discountAmt != null){
					BigDecimal disLocAmt = QuotationHelper.callToCurrency(discountAmt,exchangeRate,payquotation,round);
					entry.set("e_discountlocamt", disLocAmt);
		    	}
				
	    		BigDecimal actAmt = entry.getBigDecimal("e_actamt");//实付
	    		// The actual amount is derived only when it is empty and both inputs exist, for
	    		// example payable 100 and discount 5 give 95.
	    		if(payAmount != null && discountAmt != null && CasHelper.isEmpty(actAmt)){
					actAmt = payAmount.subtract(discountAmt);
					entry.set("e_actamt", actAmt);
		    	}
				// Read again so that either a mapped or a just-derived actual amount gets
				// converted.
				actAmt = entry.getBigDecimal("e_actamt");//实付
	    		if(CasHelper.isNotEmpty(actAmt)){
					BigDecimal actLocAmt = QuotationHelper.callToCurrency(actAmt,exchangeRate,payquotation,round);
		    		entry.set("e_localamt", actLocAmt);
		    	}
				
	    		// Read back from the entry, so a local amount left by mapping still counts when no
	    		// actual amount was converted.
	    		BigDecimal actLocalAmt = entry.getBigDecimal("e_localamt");//本位币金额
				
				sumLocAmt = sumLocAmt.add(actLocalAmt);
		    }
		    targetBill.set("localamt", sumLocAmt);
        }
        
    }
	private void setSettleorg(DynamicObject targetBill) {

		// Entries with an empty settleorg take the header's opening org; existing values are kept.
		DynamicObjectCollection entry = targetBill.getDynamicObjectCollection("entry");
		DynamicObject openorg = targetBill.getDynamicObject("openorg");
		for (DynamicObject rowInfo : entry) {
			setValueIfAbsent(rowInfo, "settleorg", openorg);
		}
	}
    private void setValueIfAbsent(DynamicObject targetBill, String key, Object value) {
		// Emptiness is judged by CasHelper.isEmpty, and a non-empty value is never overwritten.
		if (CasHelper.isEmpty(targetBill.get(key))) {
			targetBill.set(key, value);
		}
	}
    private static void setDefaultExratetable(DynamicObject targetBill, Long orgId) {
		DynamicObject exchangeRateTable = null;
		// A failed lookup is logged and the table is set to null. The later rate lookup is then
		// skipped, leaving the rate at 1.
		try {
			exchangeRateTable = SystemStatusCtrolHelper.getExrateTable(orgId);
		} catch (Exception e) {
			logger.error(e);
		}
		targetBill.set("exratetable", exchangeRateTable);
	}
}
