/*
 * Lists bank journal entries and lets a user create journals by hand from a general-ledger
 * voucher. On load, custom form parameters decide whether the filter panel, the delete button, the
 * import items and the batch-number column are shown. For each page, the data provider asks
 * VoucherBookService for source numbers and stores them in voucherNoCache, and packageData then
 * reads that map to rewrite cells as they are formatted. The voucherbyhand toolbar item opens a
 * voucher list, and its close callback checks for existing journals, builds JournalInfo records
 * from the chosen voucher, turns them into bank or cash journal objects in saveBankJournal and
 * passes them to JournalBookImpl.process.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.EnumBillStatus;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.journal.BookJournalLogger;
import kd.fi.cas.business.journal.JournalBookImpl;
import kd.fi.cas.business.journal.JournalEntryInfo;
import kd.fi.cas.business.journal.JournalInfo;
import kd.fi.cas.business.journal.SourceNumber;
import kd.fi.cas.business.journal.VoucherBookJournalBuilder;
import kd.fi.cas.business.journal.VoucherBookService;
import kd.fi.cas.formplugin.common.CasCommonFilterListPlugin;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemParameterHelper;

/**
 * 银行日记账
 */

public class BankJournalListPlugin extends CasCommonFilterListPlugin {
	//当前页日记账对应的来源凭证号
	private Map<DynamicObject,SourceNumber> voucherNoCache = new HashMap<DynamicObject,SourceNumber>();
	/**
	 * Serves as both the toolbar item key and the close-callback action id, so itemClick and
	 * closedCallBack stay paired through this one value.
	 */
	private static final String VOUCHERBYHAND = "voucherbyhand";
	private static Log logger = LogFactory.getLog(BankJournalListPlugin.class);
	
	@Override
	public void initialize() {
		super.initialize();
		// Only the exact value "no" hides the filter container, and a missing parameter keeps it
		// visible.
		FormShowParameter p=this.getView().getFormShowParameter();
		String isshowtoolbarap=(String)p.getCustomParam("isshowtoolbarap");
		if(null!=isshowtoolbarap &&isshowtoolbarap.equals("no")) {//是否显示过滤容器
			this.getView().setVisible(Boolean.FALSE, new String[]{"filtercontainerap"});
		}
	}
	

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
 
        IFormView view = getView();
        // The delete button starts hidden and is shown again below only when the caller passes any
        // non-null "delete" parameter, whatever its value.
        view.setVisible(false, new String[] { "tbldel" });//默认隐藏
        
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam("delete");//获取参数 delete
        if (customParam != null) {
            view.setVisible(true, new String[] { "tbldel" });
            // In delete mode the import and other toolbar groups are hidden, so the delete button
            // is the only action left.
            view.setVisible(false, new String[] { "baritemap1", "baritemap2","importdata","importdetails","importtemplate"});
        }
    }
	
	@Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam("delete");//获取参数 delete
        // The batch-number column appears only in delete mode, which is the same "delete"
        // parameter test as afterBindData.
        if(customParam == null){
        	 List<IListColumn> columns = args.getListColumns();
             IListColumn removeColumn = null;
             // The match is only remembered here and removed after the loop, because removing from
             // the list while iterating over it would break the iteration; if several columns
             // match, only the last one is removed.
             for (final IListColumn column : columns) {
                 final String fieldName = column.getListFieldKey();//得到列名
                 if ("batchno".equals(fieldName)) {//如果是批号列进行删除
                	 removeColumn = column;
                 }
             }
             if (removeColumn != null) {
                 columns.remove(removeColumn);//从列表移除
                 args.setListColumns(columns);
             }
        }
        
    }
	@Override
	public void packageData(PackageDataEvent e) {
		super.packageData(e);
		DynamicObject journal = e.getRowData();
		AbstractColumnDesc column = (AbstractColumnDesc) e.getSource();
		String columnName = column.getFieldKey();//明细的标识
		
		// A row gets a value only if the map filled for the current page has an entry for it, so
		// rows from a page whose data had no sourcebilltype property keep their stored values.
		// setFormatValue changes only the displayed text, not the saved field.
		if(voucherNoCache.size()>0&&voucherNoCache.get(journal)!=null) {
			SourceNumber sourceNumber = voucherNoCache.get(journal);
			if("voucherno".equalsIgnoreCase(columnName)) {
				e.setFormatValue(sourceNumber.getVoucherNo());
			}else if("sourcebillnumber".equalsIgnoreCase(columnName)) {
				e.setFormatValue(sourceNumber.getVoucherNo());

			}
		}
	}
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		// Wraps the default provider so each page fetch can also work out source numbers for
		// exactly the rows about to be shown.
		args.setListDataProvider(new ListDataProvider () {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				DynamicObjectCollection data = super.getData(start, limit);
				DynamicProperty property = data.getDynamicObjectType().getProperty("sourcebilltype");
				// The cache is replaced on every fetch of a page that has a sourcebilltype column
				// and is left as it was otherwise; packageData runs after this fetch for the same
				// rows.
				if(property!=null) {
					voucherNoCache = new VoucherBookService().getSourceNumbers(data, "cas_bankjournal");
				}
				return data;
			}
		});
	}
	@Override
	protected String getAcctEntity() {
		return "bd_accountbanks";
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if(VOUCHERBYHAND.equals(itemKey)) {
			// The voucher list is opened with a close callback tagged VOUCHERBYHAND, so the
			// selection comes back through closedCallBack.
			ListShowParameter listForm = ShowFormHelper.createShowListForm("gl_voucher",false);
			CloseCallBack closeCallBack = new CloseCallBack(this,VOUCHERBYHAND);
			listForm.setCloseCallBack(closeCallBack);
			getView().showForm(listForm);
		}
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		if(VOUCHERBYHAND.equals(closedCallBackEvent.getActionId())) {
			
			Object returnData = closedCallBackEvent.getReturnData();
			
			// Closing the voucher list without picking anything returns empty data and ends the
			// handler.
			if(CasHelper.isEmpty(returnData)) {
				return;
			}
			List<ListSelectedRow> rows = (List<ListSelectedRow>)returnData;
			
			// Only the first selected voucher is processed, even if several were picked.
			Object voucherId = rows.get(0).getPrimaryKeyValue();
			// A voucher counts as already booked if any bank journal has it as its gl_voucher
			// source, in which case an error is shown and nothing is created. The query looks only
			// at cas_bankjournal.
			DynamicObject[] bankJournals = BusinessDataServiceHelper.load("cas_bankjournal", "id", 
					new QFilter[] { 
							new QFilter("sourcebilltype", "=", "gl_voucher"), 
							new QFilter("sourcebillid", "=", voucherId)});
			if (!CasHelper.isEmpty(bankJournals)) {
				getView().showErrorNotification(
						ResManager.loadKDString("\u6240\u9009\u51ed\u8bc1\u5df2\u751f\u6210\u65e5\u8bb0\u8d26\uff01", "BankJournalListPlugin_0", "fi-cas-formplugin", new Object[0]));
				return;
			}
			
			DynamicObject voucher = BusinessDataServiceHelper.loadSingle(voucherId, "gl_voucher");
			// A voucher that cannot be loaded ends the handler without any message.
			if(voucher==null) {
				return;
			}
			List<JournalInfo> journalInfoList = new VoucherBookJournalBuilder().getJournalInfoList(voucher);
			List<DynamicObject> saveBankJournal = saveBankJournal(journalInfoList);
			// saveBankJournal returns null when every JournalInfo was skipped, so this guard
			// avoids calling process with nothing to post.
			if (saveBankJournal != null && saveBankJournal.size() > 0) {
				JournalBookImpl journalBookImpl = new JournalBookImpl();
				journalBookImpl.process(saveBankJournal.toArray(new DynamicObject[0]));
			}
		}
	}
	
	/**
	 * 根据日记账信息生成银行或现金日记账对象
	 */
	public List<DynamicObject> saveBankJournal(List<JournalInfo> journalInfoList){
		// Any failure while building the journals is logged and rethrown as a KDBizException
		// carrying only the original message, so the caller sees one business error type.
		try {
			List<DynamicObject> journalList = new ArrayList<DynamicObject>();
			for (int i = 0; i < journalInfoList.size(); i++) {
				DynamicObject journal = null;
				JournalInfo journalInfo = journalInfoList.get(i);
				
				//虚拟结算方式不登日记账
				DynamicObject settlementType = journalInfo.getSettlementType();
				
				// A settlement type whose settlementtype field is "14" is logged with its number
				// and produces no journal.
				if (settlementType != null && "14".equals(settlementType.getString("settlementtype"))) {
					BookJournalLogger.log(String.format(ResManager.loadKDString("\u865a\u62df\u652f\u4ed8\u4e0d\u767b\u65e5\u8bb0\u8d26%s", "BankJournalListPlugin_1", "fi-cas-formplugin", new Object[0]),settlementType.getString("number")));
					continue;
				}
				
				DynamicObject org = journalInfo.getOrg();
				long orgId = (Long) org.getPkValue();
				
				// Both registration switches are read per organisation, so one voucher with lines
				// for different orgs can book some lines and skip others.
				boolean isVoucherBookJournal = SystemParameterHelper.isVoucherBookJournal(orgId);
				String sourceBillType = journalInfo.getSourceBillType();
				BookJournalLogger.log(
						String.format(ResManager.loadKDString("\u767b\u8d26\u53c2\u6570\uff0csourceBillType=%1$s,CS105=%2$s", "BankJournalListPlugin_2", "fi-cas-formplugin", new Object[0]),
								sourceBillType, isVoucherBookJournal));

				if ("gl_voucher".equals(sourceBillType)) {// 凭证
					boolean isCashCount = "cas_cash_verification"
							.equals(journalInfo.getSourceBillTypeOfSourceBill());// 是否现金盘点凭证
					// A voucher line is booked only when the org's voucher-booking parameter is on
					// or the voucher came from cas_cash_verification; for any other source type
					// the bill-booking parameter alone decides.
					if (!isVoucherBookJournal && !isCashCount) {
						continue;
					}
				} else {
					// 单据开关关闭，也不登记日记账
					if (!SystemParameterHelper.isBillBookJournal(orgId)) {
						continue;
					}
				}
				// A bank account takes priority: when both accounts are set, a bank journal is
				// made and the cash account is ignored.
				if(journalInfo.getAccountBank()!=null) {
					journal = newJournalObject("cas_bankjournal"); // 银行日记账
					//银行日记账设置保存银行调节表标识
					DynamicObjectHelper.setValue(journal, "accountbank",journalInfo.getAccountBank());
					DynamicObjectHelper.setValue(journal, "ischeck", false);
					// The bank check flag is saved twice, shortened through CasHelper.subFlag in
					// bankCheckFlag and in full in bankcheckflag_tag.
					DynamicObjectHelper.setValue(journal, "bankCheckFlag",CasHelper.subFlag(journalInfo.getBankCheckFlag()));
					DynamicObjectHelper.setValue(journal, "bankcheckflag_tag", journalInfo.getBankCheckFlag());
					DynamicObjectHelper.setValue(journal, "synccheck", journalInfo.getSynccheck());
				}else {
					// With neither account set, the line is logged and skipped rather than failing
					// the whole batch.
					if(journalInfo.getAccountCash()==null) {
						BookJournalLogger.log(
								ResManager.loadKDString("\u94f6\u884c\u8d26\u6237\u3001\u73b0\u91d1\u8d26\u6237\u4e3a\u7a7a", "BankJournalListPlugin_3", "fi-cas-formplugin", new Object[0]));
						continue;
					}
					journal = newJournalObject("cas_cashjournal"); // 现金日记账
					DynamicObjectHelper.setValue(journal, "accountcash",journalInfo.getAccountCash());
				}
				// 负金额转为反方向的正金额
				BigDecimal creditAmount = journalInfo.getCreditAmount();
				BigDecimal debitAmount = journalInfo.getDebitAmount();
				int direction = journalInfo.getDirection();
				// Example: credit -50 with debit 0 becomes debit 50, credit 0, direction 2. Debit
				// -30 with credit 0 becomes credit 30, debit 0, direction 1. Direction keeps the
				// JournalInfo value when neither amount is negative.
				if (creditAmount.compareTo(BigDecimal.ZERO) < 0) {
					debitAmount = creditAmount.abs();
					creditAmount = BigDecimal.ZERO;
					direction = 2;
				}
				if (debitAmount.compareTo(BigDecimal.ZERO) < 0) {
					creditAmount = debitAmount.abs();
					debitAmount = BigDecimal.ZERO;
					direction = 1;
				}

				
				DynamicObjectHelper.setValue(journal, "org", org);
				DynamicObjectHelper.setValue(journal, "currency", journalInfo.getCurrency());
				DynamicObjectHelper.setValue(journal, "cashier", journalInfo.getCashier());
				DynamicObjectHelper.setValue(journal, "settlementType", journalInfo.getSettlementType());

				// Parameter cs104 picks the journal date: 2 gives the current time, 3 gives the
				// JournalInfo book date, and any other value keeps the business date.
				int CS104 = SystemParameterHelper.getParameterInteger(orgId, "cs104"); // 登账参数-日记账日期
				Date bookDate = journalInfo.getBizDate();
				if (CS104 == 2) {
					bookDate = new Date();
				} else if (CS104 == 3) {
					bookDate = journalInfo.getBookDate();
				}

				//登账参数-付款申请单/代理付款单、代理付款回单 生成日记账日期配置的通道
				Set<String> cs109 = SystemParameterHelper.getParameterComboxs(orgId, "cs109");
				//如果付款日期为空，则默认使用业务日期作为出账日期
				if (("cas_paybill".equals(sourceBillType) || "cas_agentpaybill".equals(sourceBillType))
						&& cs109.contains(journalInfo.getPaychannel()) && journalInfo.getPayDate() != null) {//日期配置了通道，且当前通道在日期配置中，使用付款日期作为出账日期
					bookDate = journalInfo.getPayDate();
				}
				DynamicObjectHelper.setValue(journal,"bookDate",bookDate);
				// The period is worked out from the booking date just stored, so it follows the
				// final date choice rather than the business date.
				DynamicObjectHelper.setValue(journal, "period",
						PeriodHelper.getPeriodByDate(orgId, journal.getDate("bookDate")));
				DynamicObjectHelper.setValue(journal, "bizDate", journalInfo.getBizDate());
				DynamicObjectHelper.setValue(journal, "description", journalInfo.getDescription());
				// The description is set first and then cut to the property's maximum length, so
				// long source texts do not fail on save.
				DynamicObjectHelper.subStringPropMaxLenth(journal,"description");
				DynamicObjectHelper.setValue(journal, "sourceBillType", sourceBillType); // 单据类型
				DynamicObjectHelper.setValue(journal, "sourceBillNumber", journalInfo.getSourceBillNumber());
				DynamicObjectHelper.setValue(journal, "billno", journalInfo.getBillno());
				DynamicObjectHelper.setValue(journal, "settlementNumber", journalInfo.getSettlementNumber()); // 结算号
				DynamicObjectHelper.setValue(journal, "sourceBillId", journalInfo.getSourceBillId());
				DynamicObjectHelper.setValue(journal, "direction", direction);
				DynamicObjectHelper.setValue(journal, "source", journalInfo.getSource());
				DynamicObjectHelper.setValue(journal, "relatedBizDate", journalInfo.getRelatedBizDate());
				DynamicObjectHelper.setValue(journal, "ticketNumber", journalInfo.getTicketNumber());

				DynamicObjectHelper.setValue(journal, "lineno", journalInfo.getLineno());
				DynamicObjectHelper.setValue(journal, "oppUnit", journalInfo.getOppUnit());
				DynamicObjectHelper.setValue(journal, "oppAcctNumber", journalInfo.getOppAcctNumber());
				DynamicObjectHelper.setValue(journal, "oppBank", journalInfo.getOppBank());
				DynamicObjectHelper.setValue(journal, "creditAmount", creditAmount);
				DynamicObjectHelper.setValue(journal, "debitAmount", debitAmount);
				DynamicObjectHelper.setValue(journal, "exchangeRate", journalInfo.getExchangeRate());

				DynamicObjectHelper.setValue(journal, "batchNo", journalInfo.getBatchNo());
				// Local amounts are stored as absolute values, and the sign is carried only by the
				// debit/credit split and the direction above.
				if (journalInfo.getLocalAmount() != null) {
					DynamicObjectHelper.setValue(journal, "localamount", journalInfo.getLocalAmount().abs());
				}
				DynamicObjectHelper.setValue(journal, "basecurrency", OrgHelper.getBaseCurrency(org.getLong("id")));
				// Every generated journal is created directly in status C, with createtime set to
				// now.
				DynamicObjectHelper.setValue(journal, "billstatus", EnumBillStatus.C);
				DynamicObjectHelper.setValue(journal, "createtime", new Date());
				DynamicObjectHelper.setValue(journal, "tracedate", journalInfo.getTraceDate());
				DynamicObjectHelper.setValue(journal, "avddate", journalInfo.getAvd());
				DynamicObjectHelper.setValue(journal, "pddate", journalInfo.getPd());
				DynamicObjectHelper.setValue(journal, "preparationdate", journalInfo.getPreparationdate());
				DynamicObjectHelper.setValue(journal, "feepayer", journalInfo.getFeepayer());
				// 分录
				EntryProp prop = (EntryProp) EntityMetadataCache
						.getDataEntityType(journal.getDataEntityType().getName()).findProperty("entry");
				// The entry row type is read from the metadata of the journal's own entity, so the
				// same code builds entries for both cas_bankjournal and cas_cashjournal.
				DynamicObjectType dt = prop.getDynamicCollectionItemPropertyType();
				List<JournalEntryInfo> entryList = journalInfo.getEntry();
				for (int j = 0; j < entryList.size(); j++) {
					JournalEntryInfo entryInfo = entryList.get(j);
					DynamicObject entryObject = new DynamicObject(dt);
					// Sequence numbers start at 1 in entry-list order, for example the third
					// JournalEntryInfo gets seq 3.
					DynamicObjectHelper.setValue(entryObject, "seq", j + 1);
					DynamicObjectHelper.setValue(entryObject, "e_fundflowitem", entryInfo.getFundFlowItem());
					if (entryInfo.getAmount() != null) {
						DynamicObjectHelper.setValue(entryObject, "e_amount", entryInfo.getAmount().abs());
					}
					if (entryInfo.getLocalAmount() != null) {
						DynamicObjectHelper.setValue(entryObject, "e_localamount", entryInfo.getLocalAmount().abs());
					}
					DynamicObjectHelper.setValue(entryObject, "e_org", org);
					DynamicObjectHelper.setValue(entryObject, "e_currency", journalInfo.getCurrency());
					// Each entry repeats the journal's own account choice, bank when present and
					// cash otherwise, matching the header account.
					if(journalInfo.getAccountBank()!=null) {
						DynamicObjectHelper.setValue(entryObject, "e_accountbank", journalInfo.getAccountBank());
					}else {
						DynamicObjectHelper.setValue(entryObject, "e_accountcash", journalInfo.getAccountCash());
					}
					
					// An entry without its own counterparty inherits the one on the JournalInfo.
					DynamicObjectHelper.setValue(entryObject, "e_oppunit",entryInfo.getOppUnit()!=null?entryInfo.getOppUnit():journalInfo.getOppUnit());
					journal.getDynamicObjectCollection("entry").add(entryObject);
				}
				journalList.add(journal);
			}
			// An empty result is returned as null, not as an empty list, so callers must check for
			// null as closedCallBack does.
			return journalList.isEmpty() ? null : journalList;
		}catch (Exception e) {
			logger.error("error voucher："+e.getMessage());
			throw new KDBizException(e.getMessage());
		}
	}
	
	private DynamicObject newJournalObject(String entityName) {
		// The new object is empty, and every field saveBankJournal needs is set afterwards through
		// DynamicObjectHelper.
		return BusinessDataServiceHelper.newDynamicObject(entityName);
	}

}
