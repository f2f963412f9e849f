/*
 * Lets a user enter and edit unreached bank items that belong before a start period. When the form
 * opens, it takes the organisation, start period, bank account and currency from its show
 * parameters, fills the header and loads the matching bank journal records into the entry grid.
 * Adding a row defaults its dates. Deleting rows remembers their journal ids in the page cache.
 * Saving validates every row, replaces the loaded journal records with newly built ones, deletes
 * the remembered ids, and then reloads the grid from the database. Debit and credit on a row are
 * kept mutually exclusive as the user types.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.formplugin.common.DynamicFormPlugin;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;

/**
 * 
 * @description 银行未达账录入单据插件
 */
public class BankUnreachEditPlugin extends DynamicFormPlugin {
	
	

	@Override
	public void initialize() {
		super.initialize();
		// Registers both the header and the entry toolbars so their button clicks reach itemClick
		// below.
		this.addItemClickListeners(new String[]{"toolbarap","entrytoolbarap"});
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		//新增行
		if ("bar_addrow".equals(itemKey)) {	
			addrow();
		}
		//删除行
		if ("bar_deleterow".equals(itemKey)) {
			delrow();
		}
		//保存
		if ("bar_save".equals(itemKey)) {
			// Each row problem adds one line to the buffer, and saveData runs only when no row
			// produced a message.
			StringBuffer errorMsg = dataValidate();
			if(errorMsg!=null && errorMsg.toString().length()>0) {
				this.getView().showErrorNotification(errorMsg.toString());
				return;
			}
			saveData();
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Also called from saveData with a null event after the grid is cleared; the event is not
		// read here, so that call simply reloads the rows.
		Map<String, Object> customParams = this.getView().getFormShowParameter()
				.getCustomParams();
		// All four ids must be present, otherwise the form shows an error and stays empty.
		if (customParams == null
				|| customParams.get("orgid") == null
				|| customParams.get("currencyid") == null
				|| customParams.get("periodid") == null
				|| customParams.get("accountbankid") == null) {
			this.getView()
					.showErrorNotification(
							ResManager.loadKDString("请先维护组织、启用期间、账户、币别数据，再进行银行未达账录入。",
									"BankUnreachEditPlugin_0", "fi-cas-formplugin", new Object[0]));
			return;
		}
		QFilter qfilterOne = null;
		QFilter qfilterTwo = null;
		QFilter qfilterThree = null;
		QFilter qfilterSix= null;
		if (customParams.get("orgid") != null
				&& !customParams.get("orgid").toString().equals("")) {
			// Each non-blank id is parsed with Long.parseLong, so a non-numeric value throws
			// NumberFormatException; each parsed id is written to the header and also becomes a
			// query filter.
			long orgId = Long
					.parseLong(customParams.get("orgid").toString());
			this.setValue("org", orgId);
			qfilterOne = new QFilter("org","=",orgId);
		}
		if (customParams.get("periodid") != null
				&& !customParams.get("periodid").toString().equals("")) {
			long periodid = Long.parseLong(customParams.get("periodid")
					.toString());
			this.setValue("period", periodid);
			// The period id filters on the journal's recinitperiod field, the same field saveData
			// fills, not on its period field.
			qfilterSix= new QFilter("recinitperiod","=",periodid);
		}
		if (customParams.get("accountbankid") != null
				&& !customParams.get("accountbankid").toString().equals("")) {
			long accountbankid = Long.parseLong(customParams.get(
					"accountbankid").toString());
			this.setValue("accountbank", accountbankid);
			qfilterTwo = new QFilter("accountbank","=",accountbankid);
		}
		if (customParams.get("currencyid") != null
				&& !customParams.get("currencyid").toString().equals("")) {
			long currencyid = Long.parseLong(customParams.get("currencyid")
					.toString());
			this.setValue("currency", currencyid);
			qfilterThree = new QFilter("currency","=",currencyid);
		}
		if (qfilterOne == null || qfilterTwo == null || qfilterThree == null) {
			return;
		}
		// These two filters keep only journals whose period is 0 and whose ischeck flag is "0";
		// the results come back sorted by bookdate.
		QFilter qfilterFour = new QFilter("period","=",0);
		QFilter qfilterFive = new QFilter("ischeck","=","0");
		//带入当前组织、账户、币别、初始化期间下未对账、记账期间为0的银行日记账
		DynamicObjectCollection bankjournalCol = QueryServiceHelper.query("cas_bankjournal", "id,bookdate,bizdate,description,sourcebilltype,sourcebillnumber,settlementtype,settlementnumber,debitamount,creditamount",
				new QFilter[]{qfilterOne,qfilterTwo,qfilterThree,qfilterFour,qfilterFive,qfilterSix}, "bookdate");
		if(bankjournalCol != null && bankjournalCol.size() > 0) {
			bindJournalData(bankjournalCol);
		}
	}
	/**
	 * Fills the grid in one batch; the order of the addField calls must match the order of the
	 * values in each rowData array, or values land in the wrong columns.
	 */
	private void bindJournalData(DynamicObjectCollection bankjournalCol) {
		if(bankjournalCol != null && bankjournalCol.size() > 0) {
			// 开始 init 模式
			AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
			// The batch insert runs between beginInit and endInit, and the grid is refreshed
			// explicitly with updateView afterwards.
			model.beginInit();
			TableValueSetter vs = new TableValueSetter();
			vs.addField("bookdate");
			vs.addField("bizdate");
			vs.addField("sourcebilltype");
			vs.addField("sourcebillnumber");
			vs.addField("description");
			vs.addField("settlementtype");
			vs.addField("settlementnumber");
			vs.addField("creditamount");
			vs.addField("debitamount");
			// journalid holds the id of the source journal, which delrow and saveData later use to
			// delete that record.
			vs.addField("journalid");
			for(DynamicObject journal: bankjournalCol){
				Object[] rowData = {
						journal.getDate("bookdate"),
						journal.getDate("bizdate"),
						journal.getString("sourcebilltype"),
						journal.getString("sourcebillnumber"),
						journal.getString("description"),
						journal.getLong("settlementtype"),
						journal.getString("settlementnumber"),
						journal.getBigDecimal("creditamount"),
						journal.getBigDecimal("debitamount"),
						journal.getLong("id")
				};
				vs.addRow(rowData); 
			}
			model.batchCreateNewEntryRow("entryentity", vs);
			// 结束 init 模式
			model.endInit();
			this.getView().updateView("entryentity");
		} 
		
	}
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Only the first entry of the change set is read.
		ChangeData[] changeData = e.getChangeSet();
		Object newValue = changeData[0].getNewValue();
		Object oldValue = changeData[0].getOldValue();
		// 值未变化或被清空时不处理
		if (newValue == null || newValue.equals(oldValue)) {
			return;
		}
		// The row is taken from the grid's current row, not from the change data.
		int currenctIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
		if ("debitamount".equals(name)) {
			amountChanged(name, newValue, currenctIndex);
		} else if ("creditamount".equals(name)) {
			amountChanged(name, newValue, currenctIndex);
		}
	}
	/**
	 * A non-zero amount on one side sets the other side to 0 on the same row; for example, typing
	 * debit 50 on a row with credit 100 sets credit to 0. A zero value leaves the other field
	 * alone.
	 */
	protected void amountChanged(String name, Object newValue, int rowIndex){
		BigDecimal value = (BigDecimal)newValue;
		if(value.signum() != 0){
			if("debitamount".equals(name)){
				this.setValue("creditamount", 0d, rowIndex);
			}
			else{
				this.setValue("debitamount", 0d, rowIndex);
			}
		}
	}
	private void addrow() {
		// The new row is appended, and its index is used to default both dates.
		int rowIndex = this.getModel().createNewEntryRow("entryentity");
		initRowData(rowIndex);
	}
	private void delrow() {
		// The selected row indices are read from the client view's entry state.
		IClientViewProxy proxy = ((IClientViewProxy) this.getView().getService(IClientViewProxy.class));
		int[] rowIndexs = proxy.getEntryState("entryentity").getSelectedRows();
		if(rowIndexs.length > 0) {
			Set<Long> delJournalIds = new HashSet<Long>();
			// Ids already in the cache are merged with the new ones, so several deletions add up
			// until the next save.
			if(this.getPageCache().get("delJournalIds")!=null && !this.getPageCache().get("delJournalIds").equals("")) {
				delJournalIds = SerializationUtils.fromJsonString(this.getPageCache().get("delJournalIds"), Set.class);
			}
			for(int i=0;i<rowIndexs.length;i++) {
				DynamicObject rowData = this.getModel().getEntryRowEntity("entryentity", rowIndexs[i]);
				long jounalid = rowData.getLong("journalid");
				// Rows typed in by hand have journalid 0, so they are not recorded because there
				// is no stored journal to delete.
				if(jounalid > 0) {
					delJournalIds.add(jounalid);
				}
			}
			this.getPageCache().put("delJournalIds", SerializationUtils.toJsonString(delJournalIds));
			// Ids are cached before the rows are deleted, because the row entities are read by
			// index.
			this.getModel().deleteEntryRows("entryentity", rowIndexs);
		}
	}
	/**
	 * 
	 * @description 初始化分录行数据
	 */
	protected void initRowData(int index) {
		this.setValue("bizdate", this.getDefaultDate(), index);
		this.setValue("bookdate", this.getDefaultDate(), index);
	}
	
	/**
	 * Uses today's date unless a period is set. If the period before the start period exists, the
	 * date is built from that period's enddate; otherwise it is built from the start period's
	 * begindate through DateUtils.getLastDay.
	 */
	private Date getDefaultDate(){
		Date defaultDate = new Date();
		DynamicObject period = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("period");
		long periodid = 0;
		if(period != null) {
			periodid = period.getLong("id");
		}
		//查找启用期间的前一个期间
		if(periodid > 0){
			DynamicObject lastPeriod = PeriodHelper.getPrevPeriod(periodid);
			if(lastPeriod != null) {
				Date lastDate = lastPeriod.getDate("enddate");
				defaultDate = DateUtils.getDataFormat(lastDate, true);
			}else if(period != null && period.getDate("begindate") != null){
				Date firstDay = period.getDate("begindate");
				Date lastDay = DateUtils.getLastDay(firstDay, 1);
				defaultDate = DateUtils.getDataFormat(lastDay, true);
			}
		}
		return defaultDate;
	}
	//数据合法性判断
	private StringBuffer dataValidate(){
		// Checks every row and gathers the messages with 1-based row numbers, separated by %n line
		// breaks.
		StringBuffer errorMsg = new StringBuffer();
		DynamicObject period = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("period");
		long periodid = period.getLong("id");
		DynamicObject startPeriod = PeriodHelper.getPeriodById(periodid);
		Date firstDay = startPeriod.getDate("begindate");
		int size = this.getModel().getEntryRowCount("entryentity");
		for(int i=0;i<size;i++) {
			DynamicObject rowData = this.getModel().getEntryRowEntity("entryentity", i);
			// compareDate becomes false when either date is missing, so the bookdate-to-bizdate
			// check below never compares a null.
			boolean compareDate = true;
			if(rowData.getDate("bookdate") == null){
				errorMsg.append(String.format(ResManager.loadKDString("第%s行：记账日期不能为空。%n","BankUnreachEditPlugin_1", "fi-cas-formplugin", new Object[0]),(i+1)));
				compareDate = false;
			}else if(rowData.getDate("bookdate").compareTo(firstDay) >= 0){
				errorMsg.append(String.format(ResManager.loadKDString("第%s行：记账日期必须小于启用期间第一天。%n","BankUnreachEditPlugin_2", "fi-cas-formplugin", new Object[0]),(i+1)));
			}
			if(rowData.getDate("bizdate") == null){
				errorMsg.append(String.format(ResManager.loadKDString("第%s行：业务日期不能为空。%n","BankUnreachEditPlugin_3", "fi-cas-formplugin", new Object[0]),(i+1)));
				compareDate = false;
			}else if(rowData.getDate("bizdate").compareTo(firstDay) >= 0){
				errorMsg.append(String.format(ResManager.loadKDString("第%s行：业务日期必须小于启用期间第一天。%n","BankUnreachEditPlugin_4", "fi-cas-formplugin", new Object[0]),(i+1)));
			}
			if(compareDate){
				// A row whose bizdate is on the first day and whose bookdate is earlier gets two
				// messages: the bizdate rule and the ordering rule.
				if(rowData.getDate("bookdate").compareTo(rowData.getDate("bizdate")) < 0){
					errorMsg.append(String.format(ResManager.loadKDString("第%s行：记账日必须大于等于业务日期。%n","BankUnreachEditPlugin_5", "fi-cas-formplugin", new Object[0]),(i+1)));
				}
			}
			// BigDecimal.compareTo ignores scale, so 0 and 0.00 both count as zero here.
			if(rowData.getBigDecimal("debitamount").compareTo(new BigDecimal("0.00")) == 0 && rowData.getBigDecimal("creditamount").compareTo(new BigDecimal("0.00")) == 0){
				errorMsg.append(String.format(ResManager.loadKDString("第%s行：借方金额与贷方金额不能同时为零。%n","BankUnreachEditPlugin_6", "fi-cas-formplugin", new Object[0]),(i+1)));
			}
		}
		return errorMsg;
	}	
	private void saveData(){
		// Existing records are not updated in place. Every grid row becomes a new cas_bankjournal
		// object, the records behind loaded rows are deleted, and the new objects are then saved.
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cas_bankjournal");
		DynamicObject dataEntity = this.getModel().getDataEntity();
		DynamicObject org = dataEntity.getDynamicObject("org");
		long orgid = org.getLong("id");
		DynamicObject accountbank = dataEntity.getDynamicObject("accountbank");
		long accountbankid = accountbank.getLong("id");
		// The account is loaded in full from bd_accountbanks so that its createorg can be copied
		// into openorg.
		accountbank = BusinessDataServiceHelper.loadSingle(accountbankid, "bd_accountbanks");
		DynamicObject currency = dataEntity.getDynamicObject("currency");
		long currencyid = currency.getLong("id");
		DynamicObject recinitperiod = null;
		if(this.getModel().getEntryRowCount("entryentity") > 0) {
			recinitperiod = dataEntity.getDynamicObject("period");
			int rowcount = this.getModel().getEntryRowCount("entryentity");
			DynamicObject bookInfo;
			DynamicObject entryDO;
			Object[] bookEntities = new Object[rowcount];
			ArrayList<Long> editJournalIds= new ArrayList<Long>();
			for (int i = 0; i < rowcount; i++) {
				entryDO = this.getModel().getEntryRowEntity("entryentity", i);
				bookInfo = new DynamicObject(entityType);
				// Rows that came from a journal give their old id, and that record is deleted
				// before the new objects are saved.
				if(entryDO.get("journalid") != null && entryDO.getLong("journalid") > 0){
					editJournalIds.add(entryDO.getLong("journalid"));
				}
				DynamicObjectHelper.setValue(bookInfo, "org", org);
				DynamicObjectHelper.setValue(bookInfo, "openorg", accountbank.getDynamicObject("createorg"));
				DynamicObjectHelper.setValue(bookInfo,"accountbank",accountbank);
				DynamicObjectHelper.setValue(bookInfo,"currency",currency);
				DynamicObjectHelper.setValue(bookInfo, "bookdate", entryDO.getDate("bookdate"));
				DynamicObjectHelper.setValue(bookInfo, "bizdate", entryDO.getDate("bizdate"));
				DynamicObjectHelper.setValue(bookInfo, "createtime", new Date());
				DynamicObjectHelper.setValue(bookInfo, "description", entryDO.getString("description"));
				DynamicObjectHelper.setValue(bookInfo,"sourcebilltype",entryDO.getString("sourcebilltype"));
				//原单号
				DynamicObjectHelper.setValue(bookInfo, "sourcebillnumber", entryDO.getString("sourcebillnumber"));
				// 结算方式
				DynamicObjectHelper.setValue(bookInfo, "settlementtype", entryDO.getDynamicObject("settlementtype"));
				//结算号
				DynamicObjectHelper.setValue(bookInfo, "settlementnumber", entryDO.getString("settlementnumber"));
				// These two blocks set the amounts and direction: debit gives "1", credit gives
				// "2". If both amounts were non-zero, the credit block runs last and wins.
				if(entryDO.getBigDecimal("debitamount").compareTo(BigDecimal.ZERO) != 0 ){
					DynamicObjectHelper.setValue(bookInfo,"debitamount",entryDO.getBigDecimal("debitamount"));
					DynamicObjectHelper.setValue(bookInfo,"creditamount",new BigDecimal("0.00"));
					DynamicObjectHelper.setValue(bookInfo, "direction", "1");
				}
				if(entryDO.getBigDecimal("creditamount").compareTo(BigDecimal.ZERO) != 0 ){
					DynamicObjectHelper.setValue(bookInfo,"creditamount",entryDO.getBigDecimal("creditamount"));
					DynamicObjectHelper.setValue(bookInfo,"debitamount",new BigDecimal("0.00"));
					DynamicObjectHelper.setValue(bookInfo, "direction", "2");
				}
				// recinitperiod is set to the header period, which is the field afterCreateNewData
				// filters on when it reloads.
				DynamicObjectHelper.setValue(bookInfo,"source","1");
				// The rate is looked up per row for the row currency against the organisation's
				// base currency on the row's bizdate. It is null when the organisation has no base
				// currency.
				DynamicObjectHelper.setValue(bookInfo, "exchangerate", getExchangeRate(orgid,currencyid,entryDO.getDate("bizdate")));
				DynamicObjectHelper.setValue(bookInfo,"period",null);
				DynamicObjectHelper.setValue(bookInfo,"recinitperiod",recinitperiod);
				DynamicObjectHelper.setValue(bookInfo,"isvalid","0");
				bookEntities[i] = bookInfo;
			}
			if(editJournalIds != null && editJournalIds.size()>0){
				// The old records are deleted first, and then every rebuilt row is saved,
				// including rows typed in by hand.
				DeleteServiceHelper.delete(entityType,editJournalIds.toArray());
			}
			SaveServiceHelper.save(entityType, bookEntities);
		}
		// This runs even when the grid is empty, so saving after deleting every row still removes
		// those journals.
		if(this.getPageCache().get("delJournalIds")!=null && !this.getPageCache().get("delJournalIds").equals("")) {
			Set<Long> delJournalIds = new HashSet<Long>();
			delJournalIds = SerializationUtils.fromJsonString(this.getPageCache().get("delJournalIds"), Set.class);
			if(delJournalIds != null && delJournalIds.size()>0){
				DeleteServiceHelper.delete(entityType,delJournalIds.toArray());
			}
		}
		// Clearing the grid and calling afterCreateNewData reloads the rows, which now carry the
		// ids of the newly saved records.
		this.getModel().deleteEntryData("entryentity");
		afterCreateNewData(null);
		this.getView().showSuccessNotification(ResManager.loadKDString("保存成功！","BankUnreachEditPlugin_7", "fi-cas-formplugin", new Object[0]));
		// The cache is reset so that a later save does not try to delete the same ids again.
		this.getPageCache().put("delJournalIds", null);
	}
	
	/**
	 * Returns null when the organisation has no base currency; otherwise it returns the rate that
	 * BaseDataHelper gives for the currency pair, organisation and date.
	 */
	private BigDecimal getExchangeRate(long orgId,long currencyId,Date date){
		DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
		if(baseCurrency == null) {
			return null;
		}
		BigDecimal exchangeRate = BaseDataHelper.getExchangeRate(currencyId, baseCurrency.getLong("id"), orgId, date);
		return exchangeRate;
	}
}
