/*
 * Imports manual bank or cash journals, with the mode chosen by accountName: "accountbank" gives
 * bank journals and any other value gives cash journals, each with its own account entity, journal
 * entity and bill type. beforeImportData checks one row against the account, organization,
 * currency, its first entry, system initialization, periods, exchange rates and balance
 * adjustments. On success it stores the resolved organization under "orgid" in the row map.
 * importData then builds a new journal from that map in saveInfo and saves it in saveFound,
 * together with one allocation row, inside a transaction. Any failure in validation becomes an
 * import log entry instead of an exception.
 */
package kd.fi.cas.formplugin;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.JSONUtils;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelLogHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.CodeRuleHelper;
import kd.fi.cas.helper.ManualJournalHelper;
import kd.fi.cas.helper.RecDecInitHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;

/**
 * 手工日记账导入插件
 */
public class ManualJournalImportPlugin implements IImportPlugin {
	
	/**
	 * Info-level logger used where date or JSON parsing fails; those failures return null, false
	 * or nothing instead of propagating.
	 */
	private Log logger=LogFactory.getLog(ManualJournalImportPlugin.class);
	
	/**
	 * Serves as the row key holding the account cell and as the journal field that receives the
	 * account id. A subclass may assign another key, which switches every mode-dependent helper
	 * below to the cash entities.
	 */
	protected String accountName="accountbank";
	
	private boolean isBankJournal() {
		return "accountbank".equals(accountName);
	}
	
	private String getAccountEntity() {
		return isBankJournal() ? "bd_accountbanks" : "cas_accountcash";
	}
	
	private String getMainEntity() {
		return isBankJournal() ? "cas_bankjournal" : "cas_cashjournal";
	}
	
	private String getBillType() {
		return isBankJournal() ? "cas_manualbankjournal" : "cas_manualcashjournal";
	}
	
	/**
	 * Checks the plain string form, so scientific notation is expanded first. With no fractional
	 * part, more than 13 digits throws. With a fractional part, more than two decimals throws:
	 * 12.345 splits into "12" and "345" and is rejected, while 10.34 passes. It never returns
	 * true; it either throws or returns false.
	 */
	private boolean checkDecimalFormat(BigDecimal b,String fieldName) {
		String str = b.toPlainString();
		String[] split = str.split("\\.");
		String msg=null;
		if(split.length==1&&split[0].length()>13) {
			msg=String.format(ResManager.loadKDString("“%s”引入不成功。请填写正确格式的金额（示例：10.34）后重新引入", "ManualJournalImportPlugin_42", "fi-cas-formplugin", new Object[0]),fieldName);
			throw new KDBizException(msg);
		}
		if(split.length==2&&split[1].length()>2) {
			msg=String.format(ResManager.loadKDString("“%s”引入不成功。请填写正确格式的金额（示例：10.34）后重新引入", "ManualJournalImportPlugin_42", "fi-cas-formplugin", new Object[0]),fieldName);
			throw new KDBizException(msg);
		}
		return false;
	}
	
	/**
	 * Throws when the key is absent or maps to null. The title names the column in the message.
	 */
	public void checkNull(Map<String, Object> data, String key, String title) throws Exception {
    	Object value = data.get(key);
        if(value==null) {
        	throw new KDBizException(String.format(ResManager.loadKDString("请填写“%s“", "ManualJournalImportPlugin_11", "fi-cas-formplugin", new Object[0]), title));
        }
	}
	
	/**
	 * Validates one imported row and returns true only when every check passes. Any exception,
	 * business or technical, is caught at the end and passed to throwException, which appends it
	 * to importlogs, and the method then returns false.
	 */
	@Override
	public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLog> importlogs) {

		String msg=null;
	    try{
	    	 checkNull(data, accountName, ResManager.loadKDString("银行账户","ManualJournalImportPlugin_6","fi-cas-formplugin",new Object[0]));
		     // The account cell holds a JSON map. Bank mode reads its bankaccountnumber and cash
		     // mode its number, and either value is matched against the account entity's "number"
		     // field.
		     HashMap<String,Object> acctMap = (HashMap<String, Object>) JSONUtils.cast(data.get(accountName).toString(), HashMap.class);
		     Object accountnumber = isBankJournal() ? acctMap.get("bankaccountnumber") : acctMap.get("number");
		     if(accountnumber == null) {
		    	 msg=ResManager.loadKDString("该“银行账户”不存在", "ManualJournalImportPlugin_0", "fi-cas-formplugin", new Object[0]);
		    	 throw new KDBizException(msg);
		     }
		      QFilter acctFilter=new QFilter("number", "=", accountnumber);
			  // Only bank accounts load createorg, isvirtual and bankaccountnumber, which the
			  // bank-only checks below rely on.
			  String selectProperties=isBankJournal() ? "id,currency,company,createorg,openorg,isvirtual,bankaccountnumber" : "id,currency,org";
		      final DynamicObject acct=BusinessDataServiceHelper.loadSingle(getAccountEntity(), selectProperties, new QFilter[]{acctFilter});
		      if(acct==null) {
		    	  msg=ResManager.loadKDString("该“银行账户”不存在", "ManualJournalImportPlugin_0", "fi-cas-formplugin", new Object[0]);
				  throw new KDBizException(msg);
		      }
		      
		      // Bank journals need the organization column filled, and a virtual bank account
		      // rejects the row before any organization lookup.
		      if(isBankJournal()) {
		    	  checkNull(data, "org", ResManager.loadKDString("组织", "ManualJournalImportPlugin_36", "fi-cas-formplugin", new Object[0]));
			      boolean isVirtual = acct.getBoolean("isvirtual");
			      if(isVirtual) {
			    	  String bankNumber = acct.getString("bankaccountnumber");
			    	  msg = String.format(ResManager.loadKDString("【%s】该“银行账户”为虚拟账户，不允许导入", "ManualJournalImportPlugin_43", "fi-cas-formplugin", new Object[0]), bankNumber);
			    	  throw new KDBizException(msg);
			      }
		      }
		      
		      Object orgPk = null;
		      DynamicObject org = null;
		      // A given organization number must exist, must enable at least one of the three
		      // manual-booking parameters, and must be allowed to use the account. If the
		      // organization cell has no number, orgPk stays null and the account's own
		      // organization is used further down.
		      if(isBankJournal() && data.get("org") != null) {
		    	  HashMap<String,Object> orgMap = (HashMap<String, Object>) JSONUtils.cast(data.get("org").toString(), HashMap.class);
			      Object orgNumber = orgMap.get("number");
			      if(orgNumber!=null) {
			    	  QFilter orgFilter=new QFilter("number", "=", orgNumber);
				      org = BusinessDataServiceHelper.loadSingle("bos_org", "id", new QFilter[]{orgFilter});
				      if(org==null) {
				    	  msg=ResManager.loadKDString("该“组织”不存在", "ManualJournalImportPlugin_37", "fi-cas-formplugin", new Object[0]);
					      throw new KDBizException(msg);
				      }
				      boolean isManualJournal = SystemParameterHelper.isManualJournal(org.getLong("id"));
				      boolean isVoucherMixBookJournal = SystemParameterHelper.isVoucherMixBookJournal(org.getLong("id"));
				      boolean isTradeMixHandJournal = SystemParameterHelper.isTradeMixHandJournal(org.getLong("id"));
				      if(!(isManualJournal||isVoucherMixBookJournal||isTradeMixHandJournal)) {
				    	  msg=ResManager.loadKDString("该“组织”不支持手工登账", "ManualJournalImportPlugin_38", "fi-cas-formplugin", new Object[0]);
					      throw new KDBizException(msg);
				      }
				      orgPk = org.getPkValue();
					  // The primary key is converted through its string form so the permission
					  // check gets a long whatever the key's boxed type.
					  if(!AccountBankHelper.canUseAccount(Long.parseLong(String.valueOf(orgPk)), acct.getLong("id"))){
						  msg=ResManager.loadKDString("“组织”没有账户使用权限", "ManualJournalImportPlugin_4", "fi-cas-formplugin", new Object[0]);
		    	    	  throw new KDBizException(msg);
					  }
			      }
		      }
		      
		      checkNull(data, "currency", ResManager.loadKDString("币别", "ManualJournalImportPlugin_7", "fi-cas-formplugin", new Object[0]));
		      final HashMap<String,Object> currencyMap = (HashMap<String, Object>) JSONUtils.cast(data.get("currency").toString(), HashMap.class);
		      if(currencyMap.get("number")==null) {
		    	  msg=ResManager.loadKDString("该“币别”不存在", "ManualJournalImportPlugin_1", "fi-cas-formplugin", new Object[0]);
			      throw new KDBizException(msg);
		      }
		      // Each row of the account's currency collection holds the currency object at
		      // property index 1. The row's currency number must match one of these, otherwise the
		      // row is rejected.
		      DynamicObjectCollection currencys = acct.getDynamicObjectCollection("currency");
		      if(currencys==null||currencys.isEmpty()) {
		    	  msg=ResManager.loadKDString("该“币别”不存在", "ManualJournalImportPlugin_1", "fi-cas-formplugin", new Object[0]);
					throw new KDBizException(msg);
				}
				boolean isExist = false;
				for (DynamicObject currency : currencys)
				{
					if(currency.getDynamicObject(1).getString("number").equals(currencyMap.get("number"))&&isExist==false)
					{
						isExist = true;
					}
				}
				if(!isExist) {
					msg=ResManager.loadKDString("“银行账户”中不存在该币别", "ManualJournalImportPlugin_2", "fi-cas-formplugin", new Object[0]);
					throw new KDBizException(msg);
				}
				QFilter currencyFilter=new QFilter("number", "=", currencyMap.get("number"));
				DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bd_currency", "id", new QFilter[]{currencyFilter});
				// Only the first element of manualentry is validated here, and saveInfo and
				// saveFound also read only that element.
				List<Map<String, Object>> entryList = (List<Map<String, Object>>) JSONUtils.cast(data.get("manualentry").toString(), List.class);
		  	    if(Utils.isListEmpty(entryList)){
		    	  msg=ResManager.loadKDString("分录信息为空", "ManualJournalImportPlugin_3", "fi-cas-formplugin", new Object[0]);
		    	  throw new KDBizException(msg);
		      }
		      final Map<String,Object> entry = (LinkedHashMap<String, Object>) entryList.get(0);
		      // dateFormatValidate passes a null or non-string value, so a missing date is not
		      // rejected at this step.
		      boolean dateValidate = dateFormatValidate(entry.get("bizdate"));
		      if(!dateValidate) {
		    	  msg=ResManager.loadKDString("“业务日期”引入不成功。请填写正确格式的日期后重新引入", "ManualJournalImportPlugin_8", "fi-cas-formplugin", new Object[0]);
		    	  throw new KDBizException(msg);
		      }
			  dateValidate = dateFormatValidate(entry.get("bookdate"));
			  if(!dateValidate) {
				  msg=ResManager.loadKDString("“记账日期”引入不成功。请填写正确格式的日期（示例：2020-01-01，日期格式）后重新引入", "ManualJournalImportPlugin_9", "fi-cas-formplugin", new Object[0]);
		    	  throw new KDBizException(msg);
		      }
			  Date bizDate = getDateBy(entry.get("bizdate"));
			  Date bookDate = getDateBy(entry.get("bookdate"));
			  // A non-empty message from the date check makes the method return false directly,
			  // without adding an entry to importlogs.
			  msg=ManualJournalHelper.checkDate(bizDate, bookDate);
			  if(StringUtils.isNotEmpty(msg)) {
	    		  return false;
	    	  }
			  // A missing amount counts as zero. A non-numeric value throws NumberFormatException,
			  // which the outer catch logs with its stack trace.
			  BigDecimal debit = getAmountBy(entry.get("debitamount"));
			  BigDecimal credit = getAmountBy(entry.get("creditamount"));
			  checkDecimalFormat(debit,ResManager.loadKDString("借方金额", "ManualJournalImportPlugin_40", "fi-cas-formplugin", new Object[0]));
			  checkDecimalFormat(credit,ResManager.loadKDString("贷方金额", "ManualJournalImportPlugin_41", "fi-cas-formplugin", new Object[0]));
			  // Code -1 means neither amount is set and -2 means both are set. Any other code is
			  // accepted.
			  final int code = ManualJournalHelper.checkAmount(debit, credit);
			  if(code==-1) {
		    	  msg=ResManager.loadKDString("借方金额与贷方金额不能同时为空", "ManualJournalImportPlugin_30", "fi-cas-formplugin", new Object[0]);
			      throw new KDBizException(msg);
			  }else if(code==-2) {
				  msg=ResManager.loadKDString("借方金额与贷方金额不能同时有值", "ManualJournalImportPlugin_31", "fi-cas-formplugin", new Object[0]);
				  throw new KDBizException(msg);
			  }
			  
			  	Date startperiodDate = null;
				Date currentperiodDate = null;
				// Without an organization from the file, the account's createorg (bank) or org
				// (cash) is used. The id is then stored under "orgid", which saveInfo reads, so
				// this method must run on the same map before importData.
				if(orgPk==null) {
					org=isBankJournal() ? (DynamicObject)acct.getDynamicObject("createorg") : (DynamicObject)acct.getDynamicObject("org");
					orgPk=org.getPkValue();
				}
				HashMap<String, Object> orgMap = new HashMap<String, Object>(10);
				orgMap.put("id", orgPk);
				data.put("orgid", orgMap);
				// The casts to Long assume the organization primary key is a Long.
				if(!SystemStatusCtrolHelper.isInitEnable((Long) orgPk)) {
					throw new KDBizException(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(org, "name")));
				}
				DynamicObject init = SystemStatusCtrolHelper.getSystemStatusCtrol((Long) orgPk);
				startperiodDate = init.getDate("startperiod.begindate");
				DynamicObject currentperiod = (DynamicObject) init.getDynamicObject("currentperiod");
				if (currentperiod!=null) {
					currentperiodDate = currentperiod.getDate("begindate");
				}
				DynamicObject basecurrency = (DynamicObject) init.getDynamicObject("standardcurrency");//本位币
				DynamicObject exratetable = (DynamicObject) init.getDynamicObject("exratetable");//汇率表
				BigDecimal exChangeRate = null;
				// For a foreign currency with no imported rate, a rate must exist in the
				// organization's rate table for the business date, otherwise the row fails. The
				// rate found here is only checked; saveInfo looks it up again.
				if (currency != null && basecurrency != null
						&& currency.getLong("id") != basecurrency.getLong("id")) {
					Object exchangerate = entry.get("exchangerate");
					if(exchangerate == null) {
						exChangeRate = BaseDataHelper.getExchangeRateByTable(currency.getLong("id"),
								basecurrency.getLong("id"), (Long) orgPk, bizDate, exratetable.getLong("id"));
						if(exChangeRate ==null) {
							msg=ResManager.loadKDString("请维护当前日期的汇率！", "ManualJournalImportPlugin_33", "fi-cas-formplugin", new Object[0]);
							throw new KDBizException(msg);
						}
					}
				}
				// Neither date check applies when the book date or the period date is null. A book
				// date earlier than the initialization start period, or earlier than the current
				// period's start, is rejected.
				if(startperiodDate!=null&&bookDate!=null&&bookDate.before(startperiodDate)) {
					msg=ResManager.loadKDString("不允许新增组织初始化日期之前的日记账！", "ManualJournalImportPlugin_32", "fi-cas-formplugin", new Object[0]);
					throw new KDBizException(msg);
				}
				if(currentperiodDate!=null&&bookDate!=null&&bookDate.before(currentperiodDate)) {
					msg=ResManager.loadKDString("不允许新增组织当前期间起始日期之前的日记账！", "ManualJournalImportPlugin_34", "fi-cas-formplugin", new Object[0]);
					throw new KDBizException(msg);
				}
			  // This organization always comes from the account, not from the file's organization
			  // column. It is the one used for the cs095 parameter and the balance adjustment
			  // lookup.
			  long orgid=isBankJournal() ? acct.getDynamicObject("createorg").getLong("id") : acct.getDynamicObject("org").getLong("id");
			  Date balanceDate=null;
			  String billNo="";
			  boolean parameterBoolean = SystemParameterHelper.getParameterBoolean(orgid, "cs095");
				// When cs095 is off, the latest balance adjustment for this organization, account
				// and currency is considered only if it is audited or submitted. If its business
				// date is later than the book date, the row fails and the message names that
				// adjustment's bill number.
				if (!parameterBoolean) {
				    DynamicObject balanceAdust = BalanceAdjustHelper.getLastBalanceAdjust(orgid,acct.getLong("id"),currency.getLong("id"));
					if(balanceAdust!=null&&(BillStatusEnum.AUDIT.getValue().equals(balanceAdust.getString("billstatus"))||BillStatusEnum.SUBMIT.getValue().equals(balanceAdust.getString("billstatus")))) {
						balanceDate=balanceAdust.getDate("bizdate");
						billNo=balanceAdust.getString("billno");
					}			
					if(balanceDate!=null&&balanceDate.compareTo(bookDate)>0) {
						msg=String.format(String.format(ResManager.loadKDString("记账日期之后已生成余额调节表[%s]", "ManualJournalImportPlugin_35", "fi-cas-formplugin", new Object[0]),billNo));
				    	  throw new KDBizException(msg);
					}
				}
				return true;
	    }catch (Exception exc){
	    	this.throwException(exc, importlogs);
	    }
	    return false;
	}
	
	/**
	 * Business exceptions are logged with their message only; any other exception is logged with
	 * its full stack trace.
	 */
	public void throwException(Exception exc, List<ImportLog> importlogs) {
		if(exc instanceof KDBizException){
			importlogs.add(new ImportLog(exc.getMessage()));
		}else{
			importlogs.add(new ImportLog(ExceptionUtils.getExceptionStackTraceMessage(exc)));
		}
	}
	
	/**
	 * A Date is returned as is and a string is parsed as yyyy-MM-dd. A parse failure or any other
	 * type yields null. SimpleDateFormat is lenient by default, so out-of-range day or month
	 * values roll over instead of failing.
	 */
	private Date getDateBy(Object item) {
    	if(item instanceof Date) {
    		return (Date)item;
    	}else if(item instanceof String) {
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    		try {
				return sdf.parse(item.toString());
			} catch (ParseException e) {
				logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
			}
    	}
    	return null;
    }
    
    /**
     * Null becomes zero; any other value is parsed from its string form, so a Number or a numeric
     * string both work.
     */
    private BigDecimal getAmountBy(Object item) {
    	if(item == null) {
    		return BigDecimal.ZERO;
    	}
    	return new BigDecimal(String.valueOf(item));
    }
	
	/**
	 * Builds and saves one journal for the row. The returned list is always empty, so no primary
	 * keys are passed back through this return value.
	 */
	public List<Object> importData(Map<String, Object> data, Map<String, Object> option,	List<ImportLog> importlogs)
	{
		final List<Object> result=new ArrayList<>();
		DynamicObject journal = BusinessDataServiceHelper.newDynamicObject(getMainEntity());
		saveInfo(journal, data);
		return result;
	}
	
	@Override
	public void init(Map<String, Object> importParams) {
		IImportPlugin.super.init(importParams);
	}
	
	/**
	 * Delegates unchanged to the interface's default resolve.
	 */
	@Override
	public boolean resolve(Map<String, ImportLogger> urls,
			BiFunction<Map<String, Object>, Map<String, Object>, List<ImportLog>> dataHandler) {
		return IImportPlugin.super.resolve(urls, dataHandler);
	}
	
	@Override
    /**
     * 完成导入
     */
    public void afterImportData(List<Object> pkIds, List<ImportLog> importlogs){
        // Deletes every journal of the main entity whose primary key is in pkIds, and does nothing
        // for a null or empty list.
        if (pkIds == null || pkIds.isEmpty()) {
            return;
        }else {
        	DynamicObjectType type = EntityMetadataCache.getDataEntityType(getMainEntity());
    		DeleteServiceHelper.delete(type, pkIds.toArray());
        }
    }

	private boolean saveInfo(DynamicObject journal, Map<String, Object> dataMap) {
		// Requires the "orgid" map that beforeImportData put into the same data map; without it
		// orgMap is null and this line fails.
		final HashMap<String,Object> orgMap = (HashMap<String, Object>) dataMap.get("orgid");
		Object orgId = orgMap.get("id");
		// One number from the journal's coding rule, scoped to the organization, serves as both
		// billno and sourcebillnumber.
		String code = CodeRuleHelper.generateNumber(getMainEntity(), journal, String.valueOf(orgId), null);
		Date time = journal.getDate("createtime");
		// A new object has no createtime, so the current time is used. The same time also produces
		// batchno below.
		time = time == null ? new Date() : time;
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		journal.set("createtime", time);
		journal.set("creator", userId);
		journal.set("cashier", userId);
		journal.set("source", 3);
		journal.set("sourcebilltype", getBillType());
		journal.set("sourcebillnumber", code);
		journal.set("billno", code);
		// The journal is written directly in audited status, with source 3 and the manual bill
		// type of the current mode.
		journal.set("billstatus", BillStatusEnum.AUDIT.getValue());//数据状态
		
		journal.set("modifier", userId);
		journal.set("modifytime", new Date());
		//反向查询银行账户
		HashMap<String, Object> acctMap = null;
		try {
			// If the account cell cannot be parsed, the method returns false and nothing is saved.
			acctMap = (HashMap<String, Object>) JSONUtils.cast(dataMap.get(accountName).toString(), HashMap.class);
		} catch (IOException e) {
			logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
		}
		if(acctMap == null) {
			return false;
		}
		Object accountnumber = isBankJournal() ? acctMap.get("bankaccountnumber") : acctMap.get("number");
		QFilter numberFilter=new QFilter("number", "=", accountnumber);
		String selectFields=isBankJournal() ? "id,number,company,currency,openorg" : "id,number,org,currency";
		// The account is reloaded with openorg, which bank journals copy below, and its id is
		// written into the account field at the end.
		DynamicObject acct=BusinessDataServiceHelper.loadSingle(getAccountEntity(), selectFields, new QFilter[]{numberFilter});
		DynamicObject currency = null;
		try {
			HashMap<String, Object> currencyMap = (HashMap<String, Object>) JSONUtils.cast(dataMap.get("currency").toString(), HashMap.class);
			QFilter currencyFilter=new QFilter("number", "=", currencyMap.get("number"));
			currency = QueryServiceHelper.queryOne("bd_currency", "id", new QFilter[]{currencyFilter});
			journal.set("currency",currency.get("id"));
		} catch (IOException e) {
			logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
		}
		journal.set("batchno", DateUtils.formatString(time, "yyyyMMddhhmmss"));
		journal.set("org", orgId);
		if(isBankJournal()) {
			journal.set("openorg",acct.getDynamicObject("openorg").getPkValue());
		}
		QFilter filter = new QFilter("org", "=", orgId);
		// The cash management initialization record supplies the base currency, period type and
		// rate table. Without it, period and base currency stay unset and the exchange rate falls
		// back to 1.
		DynamicObject initOrg = QueryServiceHelper.queryOne("cas_cashmgtinit", "id,standardcurrency,periodtype,exratetable", filter.toArray());
		//获取第一条分录信息
		List<Map<String, Object>> entryList = null;
		try {
			entryList = (List<Map<String, Object>>) JSONUtils.cast(dataMap.get("manualentry").toString(), List.class);
		} catch (IOException e) {
			logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
		}
		BigDecimal exRate = null;
		if(entryList !=null &&!entryList.isEmpty()) {
			Map<String,Object> entry = (LinkedHashMap<String, Object>) entryList.get(0);
			//反向查询结算方式
			Map<String,Object> settleType = (LinkedHashMap<String, Object>) entry.get("settlementtype");
			if(settleType != null) {
				QFilter setFilter = new QFilter("number", "=", settleType.get("number"));
				DynamicObject setTypeItem = QueryServiceHelper.queryOne("bd_settlementtype", "id", new QFilter[] {setFilter});
				if(setTypeItem != null) {
					journal.set("settlementtype",setTypeItem.get("id"));	
				}
			}
			// A missing exchangerate becomes zero, never null, which the rate selection below
			// relies on.
			BigDecimal bizRate = getAmountBy(entry.get("exchangerate"));
			journal.set("description",entry.get("description"));
			Date bizDate = getDateBy(entry.get("bizdate"));
			Date bookDate = getDateBy(entry.get("bookdate"));
			BigDecimal debit = getAmountBy(entry.get("debitamount"));
			BigDecimal credit = getAmountBy(entry.get("creditamount"));
			BigDecimal localAmount = BigDecimal.ZERO;
			journal.set("bizdate",bizDate);
			journal.set("bookdate",bookDate);
			journal.set("debitamount",debit);
			journal.set("creditamount",credit);
			Long exratetable = null;
			boolean diffCurr = false;
			Long basecurrency = null;
			// The same currency as the base currency gives a rate of 1; a different one marks the
			// journal as foreign currency.
			if(initOrg!=null) {
				basecurrency = (Long)initOrg.get("standardcurrency");//本位币
				if (currency != null && basecurrency != null
						&& currency.getLong("id") != basecurrency) {
					diffCurr=true;
				}else {
					exRate=BigDecimal.ONE;
				}
				Long baseCurrency = (Long)initOrg.get("standardcurrency");
				Long periodType = (Long)initOrg.get("periodtype");
				//设置本位币
				journal.set("basecurrency", baseCurrency);
				//设置期间
				long period = ManualJournalHelper.getPeriodIdByDate(bookDate, periodType);
				journal.set("period", period);
				exratetable = (Long) initOrg.get("exratetable");
			}
			// For a foreign currency whose imported rate is zero or missing, the rate is taken
			// from the organization's rate table for the business date, if one is found.
			if (diffCurr  && basecurrency != null && exratetable != null 
					&& (bizRate == null || bizRate.compareTo(BigDecimal.ZERO)==0))
			{
				BigDecimal exchangeRate = BaseDataHelper.getExchangeRateByTable(currency.getLong("id"), basecurrency, (Long) orgId, bizDate, exratetable);
				if(exchangeRate!=null) {
					exRate = exchangeRate;
				}
			}
			// A non-zero imported rate always wins over the table rate, and when neither applies
			// the rate defaults to 1 below.
			if (diffCurr && bizRate.compareTo(BigDecimal.ZERO)!=0) {
				exRate = bizRate;
			}
			if(exRate==null) {
				exRate=BigDecimal.ONE;
			}
			journal.set("exchangerate", exRate);
			// Zero debit gives direction 1 and zero credit gives direction 2. If both are
			// non-zero, neither branch sets a direction.
			if (debit.doubleValue() == 0) {
				journal.set("direction", 1);
			} else if (credit.doubleValue() == 0) {
				journal.set("direction", 2);
			}
			// The local amount is the non-zero side times the rate, with debit checked first. For
			// example, a debit of 100 at a rate of 7.1 gives 710.
			if (debit.compareTo(BigDecimal.ZERO)!=0) {
				localAmount = debit.multiply(exRate);
			} else if (credit.compareTo(BigDecimal.ZERO)!=0) {
				localAmount = credit.multiply(exRate);
			}
			journal.set("localamount", localAmount);
			
			journal.set("oppunit",entry.get("oppunit"));//对方单位
			journal.set(accountName, acct.get("id"));
			if(isBankJournal()) {
				journal.set("settlementnumber",entry.get("settlementnumber"));//结算号
				journal.set("oppbank",entry.get("oppbank"));//对方开户行
				journal.set("oppacctnumber",entry.get("oppacctnumber"));//对方账户账号
				//更新 是否余额初始化
				RecDecInitHelper.setValid(journal, acct, (Long) orgId, bookDate);
			}
		}
		// extendSave runs after saveFound's transaction block has closed, so changes made there
		// are not part of that transaction. It is not reached when saveFound rolled back the save,
		// because that path throws.
		saveFound(journal, dataMap, (Long) orgId, exRate);
		extendSave(journal, dataMap);
		return true;
	}
	
	/**
	 * Returns false only for a string that does not parse as yyyy-MM-dd. A Date, null or any other
	 * type returns true.
	 */
	private boolean dateFormatValidate(Object item) {
    	if(item instanceof Date) {
    		return true;
    	}else if(item instanceof String) {
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    		try {
				sdf.parse(item.toString());
			} catch (ParseException e) {
				logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
				return false;
			}
    	}
    	return true;
    }
	
	/**
	 * 保存分摊数据
	 */
	public void saveFound(DynamicObject journal, Map<String, Object> dataMap, Long org, BigDecimal exRate) {
		//新增分摊
		DynamicObjectCollection entrys = journal.getDynamicObjectCollection("entry");
		// Each call adds exactly one allocation row, and it mirrors the header's currency,
		// organization, counterparty and amount.
		DynamicObject entry = entrys.addNew();
		Object currencys = journal.get("currency");
		if(!CasHelper.isEmpty(currencys)) {
			entry.set("e_currency", currencys);
		}
		List<Map<String, Object>> entryList = null;//分录信息
		try {
			// If the entry JSON cannot be parsed, the method returns before the save, so the
			// journal is never stored.
			entryList = (List<Map<String, Object>>) JSONUtils.cast(dataMap.get("manualentry").toString(), List.class);
		} catch (IOException e) {
			logger.info(ExceptionUtils.getExceptionStackTraceMessage(e));
			return;
		}
		if(entryList!=null && !entryList.isEmpty()) {
			Map<String,Object> manulentry = (LinkedHashMap<String, Object>) entryList.get(0);
			if(manulentry != null) {
				// The fund flow item is matched by number; if it is not found, e_fundflowitem
				// stays unset.
				Map<String, Object> foundUse = (LinkedHashMap<String, Object>) manulentry.get("fundflowitem");
				if(foundUse != null) {
					QFilter filter=new QFilter("number", "=", foundUse.get("number"));
					DynamicObject item = QueryServiceHelper.queryOne("cas_fundflowitem", "id", filter.toArray());
					if(item != null) {
						entry.set("e_fundflowitem", item.get("id"));
					}
				}
			}
		}
		entry.set("e_org", org);
		BigDecimal localAmount = BigDecimal.ZERO;
		BigDecimal amount = BigDecimal.ZERO;
		BigDecimal debit = journal.getBigDecimal("debitamount");
		BigDecimal credit = journal.getBigDecimal("creditamount");
		// The allocation amounts repeat the header rule. For example, a credit of 50 at rate 1
		// gives e_amount 50 and e_localamount 50.
		if(exRate == null) {
			exRate=BigDecimal.ONE;
		}
		if(debit.compareTo(BigDecimal.ZERO)!=0) {
			localAmount = debit.multiply(exRate);
			amount = debit;
		}else if(credit.compareTo(BigDecimal.ZERO)!=0) {
			localAmount = credit.multiply(exRate);
			amount = credit;
		}
		entry.set("e_amount", amount);
		entry.set("e_localamount", localAmount);
		entry.set("e_oppunit", journal.getString("oppunit"));
		DynamicObject[] d; //为本模块设置私有事务
      	// The save and the balance-model log share one transaction. If either fails, the
      	// transaction is rolled back and the error is rethrown as a KDBizException carrying only
      	// the message. If the bank balance update fails, it is also rolled back and rethrown as
      	// a KDBizException carrying only the message.
      	try (TXHandle tx = TX.required("manualimport")) {
	        try
	        {
	        	// d keeps the saved array so the balance-model log and the bank helpers below work
	        	// on the same saved objects.
	        	SaveServiceHelper.save(d = new DynamicObject[] { journal });
	        	BalanceModelLogHelper.doBalanceModelLog(d, OperateType.ADD);
	        }
	        catch (Exception e)
	        {
	        	tx.markRollback();
	        	throw new KDBizException(e.getMessage());
	
	        }
	        try
	        {

		        // Only bank journals update bill values and then balances, after the save and log
		        // but still inside the same transaction.
		        if("cas_bankjournal".equals(getMainEntity())) {	                
		        	CasBankJournalHelper.updateBillValue(d);
		        	CasBankJournalHelper.updateBalance(d);	                
		        }
	        }
	        catch (Exception e)
	        {
	        	tx.markRollback();
	        	throw new KDBizException(e.getMessage());

	        }
      	}
	}
	
	/**
	 * 自定义扩展保存
	 * 
	 * @param journal
	 * @param dataMap
	 */
	public void extendSave(DynamicObject journal, Map<String, Object> dataMap) {}
}
