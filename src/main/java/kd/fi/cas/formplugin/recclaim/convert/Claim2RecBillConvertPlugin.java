/*
 * Fills in receipt bills (cas_recbill) that a bill conversion builds from claim notices
 * (cas_claimcenterbill), after the field mapping has run. afterFieldMapping first gathers one
 * notice id per target bill. It then loads, in batches, the notices, their linked transaction
 * details or receivable drafts, payer base data, payer bank accounts, settlement types and the
 * audited, unclaimed appeal or change claim bills, and keys each set in a map. A second pass over
 * the target bills uses those maps to fill detail rows, the payer and payer account, the
 * settlement type, the fee split across entries, claim overrides, currency and exchange rate, the
 * settlement org and bank-check flags. The private helpers and setValueIfAbsent are called from
 * that pass.
 */
package kd.fi.cas.formplugin.recclaim.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ClaimHandleStatusEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * 
 * 收款理赔单 收款单
 * 
 *
 */
public class Claim2RecBillConvertPlugin extends AbstractConvertPlugIn {

	/**
	 * Only hands off to the superclass; no source data is changed before it is fetched.
	 */
	@Override
	public void beforeGetSourceData(BeforeGetSourceDataEventArgs e) {
		super.beforeGetSourceData(e);

	}

	/**
	 * Runs once per conversion batch. Lookups are loaded up front so the per-bill loop below makes
	 * no per-bill queries, except the payer name load and the org reload in setSettleOrg.
	 */
	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {

		super.afterFieldMapping(e);
		// 得到转换后目标单元数据包
		String targetEntityNumber = this.getTgtMainType().getName();
		// Each target entity links back to its source rows through its ConvertSource value.
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
		List<Object> claimNoticeIdList = new ArrayList<>(billDataEntitys.length);//存放索赔通知单Id
		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
			/*********** 取当前单据的来源单据维护 ******************/
			// 取源单ID转换规则设置
			List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");

			// 当前源单id
			Object pkValue = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRows.get(0));
			// Only the first ConvertSource row's id is taken, so each target bill adds exactly one
			// notice id, in target order.
			claimNoticeIdList.add(pkValue);
		}
		// A full metadata load, so entry collections such as entryentity, bankcheckentity and the
		// draft bill type's settlement types can be read in the second loop.
		DynamicObject[] claimNoticeDts = BusinessDataServiceHelper.load(claimNoticeIdList.toArray(),
				MetadataServiceHelper.getDataEntityType("cas_claimcenterbill"));
		// Keyed by primary key so each target bill can find its notice by the id taken from
		// ConvertSource.
		Map<Object, DynamicObject> claimNoticeMap = Arrays.stream(claimNoticeDts)
				.collect(Collectors.toMap(o -> o.getPkValue(), Function.identity()));
		// 获取索赔通知单主键-结算明细ID集合
		HashMap<Object, List<Object>> allChildNoticeBatchBill = RecClaimHelper.getAllChildNoticeBatchBill(claimNoticeDts);
		List<Object> claimNoticeIdBeiList = new ArrayList<>(10);//存放结算明细Id
		List<Object> claimNoticeIdCdmList = new ArrayList<>(10);//存放应收票据Id
		for (DynamicObject claimNoticeDt : claimNoticeDts) {
			String businessType = claimNoticeDt.getString("businesstype");
			List<Object> transIdList = allChildNoticeBatchBill.get(claimNoticeDt.getPkValue());
			// The business type decides what a child id means: for "rec" it is a transaction
			// detail id, for "recticket" a receivable draft id. Notices of other types, or with no
			// children, add nothing.
			if (StringUtils.equals(businessType, "rec") && null != transIdList) {
				claimNoticeIdBeiList.addAll(transIdList);
			}else if (StringUtils.equals(businessType, "recticket") && null != transIdList) {
				claimNoticeIdCdmList.addAll(transIdList);
			}
		}
		// 获取结算明细集合
		Map<Object, DynamicObject> beiMap = null;
		// 获取应收票据集合
		Map<Object, DynamicObject> cdmMap = null;
		// Loaded only when there are ids. Otherwise beiMap stays null, and the second loop checks
		// for null before using it; the same holds for cdmMap.
		if (claimNoticeIdBeiList.size() > 0) {
			DynamicObject[] beiDts = BusinessDataServiceHelper.load("bei_transdetail",
					String.join(",", EntityPropertyHelper.getPropertys("bei_transdetail")),
					new QFilter[] { new QFilter("id", "in", claimNoticeIdBeiList) });
			beiMap = Arrays.stream(beiDts).collect(Collectors.toMap(o -> o.getPkValue(), Function.identity()));
		}
		if (claimNoticeIdCdmList.size() > 0) {
			DynamicObject[] cdmDts = BusinessDataServiceHelper.load("cdm_receivablebill",
					String.join(",", EntityPropertyHelper.getPropertys("cdm_receivablebill")),
					new QFilter[] { new QFilter("id", "in", claimNoticeIdCdmList) });
			cdmMap = Arrays.stream(cdmDts).collect(Collectors.toMap(o -> o.getPkValue(), Function.identity()));
		}
		// Notices are grouped by payment type, which names the entity the payer belongs to. These
		// groups drive the bank account lookups and each getPayerIds call.
		Map<String, List<DynamicObject>> claimNoticeGroupMap = Arrays.stream(claimNoticeDts).collect(Collectors.groupingBy(o -> o.getString("paymenttype")));
		// Org payers and user payers resolve their opposite bank number through different
		// entities: bd_accountbanks by bankaccountnumber for orgs, and er_payeer by payeraccount
		// for users, limited to audited and enabled records.
		List<DynamicObject> orgTypeDtList = claimNoticeGroupMap.get("bos_org");
		List<DynamicObject> userTypeDtList = claimNoticeGroupMap.get("bos_user");
		DynamicObject[] orgBaseBills = null;
		DynamicObject[] userBaseBills = null;
		Map<Object, DynamicObject> orgBankMap = null;
		Map<Object, DynamicObject> userBankMap = null;
		if (CasHelper.isNotEmpty(orgTypeDtList)) {
			List<String> orgOppBankNumber = orgTypeDtList.stream().map(o -> o.getString("oppbanknumber")).collect(Collectors.toList());
			if (CasHelper.isNotEmpty(orgOppBankNumber)) {
				orgBaseBills = BusinessDataServiceHelper.load("bd_accountbanks", "id,bankaccountnumber",
						new QFilter[] { new QFilter("bankaccountnumber", "in", orgOppBankNumber) });
			}

		}
		if (null != orgBaseBills) {
			// The merge function keeps the later record when two accounts share a number, so each
			// number maps to one account.
			orgBankMap = Arrays.stream(orgBaseBills)
					.collect(Collectors.toMap(o -> o.getString("bankaccountnumber"), Function.identity(), (a, b) -> b));
		}

		if (CasHelper.isNotEmpty(userTypeDtList)) {
			List<String> orgOppBankNumber = userTypeDtList.stream().map(o -> o.getString("oppbanknumber"))
					.collect(Collectors.toList());
			if (CasHelper.isNotEmpty(orgOppBankNumber)) {
				userBaseBills = BusinessDataServiceHelper.load("er_payeer", "id,payeraccount",
						new QFilter[] { new QFilter("payeraccount", "in", orgOppBankNumber),
								new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()),
								new QFilter("enable", "=", "1") });
			}
		}
		if (null != userBaseBills) {
			// Same rule as for orgs: the later of two payee records with the same account number
			// wins.
			userBankMap = Arrays.stream(userBaseBills)
					.collect(Collectors.toMap(o -> o.getString("payeraccount"), Function.identity(), (k1, k2) -> k2));
		}
		// Each map goes from payer id (the Long parsed from recpayer) to the loaded base record. A
		// map is empty when no notice has that payment type.
		Map<Object, DynamicObject> supplierDtIds = getPayerIds(claimNoticeGroupMap, "bd_supplier");
		Map<Object, DynamicObject> customerDtIds = getPayerIds(claimNoticeGroupMap, "bd_customer");
		Map<Object, DynamicObject> orgDtIds = getPayerIds(claimNoticeGroupMap, "bos_org");
		Map<Object, DynamicObject> userDtIds = getPayerIds(claimNoticeGroupMap, "bos_user");
		// Settlement type codes from every notice, used to find the matching enabled
		// bd_settlementtype records in a single query.
		List<String> settlementtypeList = Arrays.stream(claimNoticeDts).map(o -> o.getString("settlementtype"))
				.collect(Collectors.toList());
		// 应收票据信息
		DynamicObject[] sourceCdmDys = BusinessDataServiceHelper.load("cdm_receivablebill", "id,draftbillno",
				new QFilter[] { new QFilter("id", "in", claimNoticeIdCdmList)});
		// Only the draft numbers are needed from these drafts, for the settletnumber field. On a
		// duplicate id the first record is kept.
		Map<Object, DynamicObject> cdmDtMap = Arrays.stream(sourceCdmDys)
				.collect(Collectors.toMap(o->o.getPkValue(), Function.identity(), (e1, e2) -> e1));
		// 根据结算方式编码查询结算方式
		QFilter[] filters = new QFilter[] { new QFilter("settlementtype", "in", settlementtypeList),
				new QFilter("enable", "=", "1") };
		DynamicObject[] settleDy = BusinessDataServiceHelper.load("bd_settlementtype", "id,settlementtype", filters);
		// Keyed by settlement type code rather than by id, because notices store the code. The
		// first record wins on a duplicate code.
		Map<Object, DynamicObject> settlementtypeMap = Arrays.stream(settleDy)
				.collect(Collectors.toMap(o->o.getString("settlementtype") , Function.identity(), (e1, e2) -> e1));
		// 获取系统配置中的默认结算方式
		DynamicObject defaultSettleType = BaseDataHelper.getDefaultSettleType();
		
		
		
		// 查询已审核、未认领的申诉/变更理赔单
				QFilter filter = new QFilter("sourceid", "in",
						claimNoticeIdList.stream().map(String::valueOf).collect(Collectors.toList()))
								.and(new QFilter("sourcetype", "=", "cas_claimcenterbill"))
								.and(new QFilter("claimtype", "in", new String[] { ClaimTypeEnum.APPEAL.getValue(),
										ClaimTypeEnum.CHANGE.getValue() }))
								.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()))
								.and(new QFilter("handlestatus", "=", ClaimHandleStatusEnum.NOTCLAIM.getValue()));
		// Sorted by audit date ascending. The loop near the end writes every claim's values in
		// turn, so the most recently audited claim's values are the ones that remain.
		DynamicObject[] claims = BusinessDataServiceHelper.load("cas_claimbill",
				"id,sourceid,claimtype,recpaytype,paymenttype,inneraccount,recpayer,bizdate", new QFilter[] { filter },
				" auditdate asc ");
		// 理赔单-索赔通知单Id
		Map<String, List<DynamicObject>> claimMap = Arrays.stream(claims)
				.collect(Collectors.groupingBy(o -> o.getString("sourceid")));
		// Second pass. It reads the maps built above and writes only into the current target bill.
		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
			// Collects the notice's bank-check flag followed by a comma. The trailing comma is
			// removed before the value is stored.
			StringBuilder str = new StringBuilder();
			/*********** 取当前单据的来源单据维护 ******************/
			// 取源单ID转换规则设置
			List<DynamicObject> sourceDys = new ArrayList<>(10);
			DynamicObject targetBill = billDataEntity.getDataEntity();
			List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");

			// 当前源单id
			Object pkValue = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRows.get(0));
			// getOrDefault gives an empty list, so a notice without children adds no info rows.
			List<Object> sourceIdList = allChildNoticeBatchBill.getOrDefault(pkValue, new ArrayList<>());
			DynamicObject sourceBill = claimNoticeMap.get(pkValue);
			String businessType = sourceBill.getString("businesstype");
			if (StringUtils.equals(businessType, "rec") && null != beiMap) {
				for (Object sourceId : sourceIdList) {
					DynamicObject sourceDy = beiMap.get(sourceId);
					sourceDys.add(sourceDy);
				}
			} else if (StringUtils.equals(businessType, "recticket") && null != cdmMap) {
				for (Object sourceId : sourceIdList) {
					DynamicObject sourceDy = cdmMap.get(sourceId);
					sourceDys.add(sourceDy);
				}
			}
			// One infoentry row is added per linked source record, and its prefixed fields are
			// copied from that record.
			if (sourceDys.size() > 0) {
				/*********** 取当前单据借贷分录维护,需要加工的字段分录 ******************/
				// 分录行属性名称cas_recbill
				DynamicObjectCollection voucher = targetBill.getDynamicObjectCollection("infoentry");
				// The entry field names are narrowed to the prefix that matches the business type.
				// The substring(4) below removes the four-character prefix "bei_" or "cdm_", so a
				// field named bei_X reads field X of the source record.
				Set<String> changeFields = EntityPropertyHelper.getEntryPropertys("cas_recbill", "infoentry.");
				if (StringUtils.equals(businessType, "rec")) {
					changeFields = changeFields.stream().filter(f -> f.startsWith("bei_"))
							.collect(Collectors.toCollection(HashSet::new));
				} else if (StringUtils.equals(businessType, "recticket")) {
					changeFields = changeFields.stream().filter(f -> f.startsWith("cdm_"))
							.collect(Collectors.toCollection(HashSet::new));
				}
				for (DynamicObject sourceDy : sourceDys) {
					DynamicObject addNew = voucher.addNew();
					// infoid ties the new row to the primary key of the transaction detail or
					// draft it came from.
					addNew.set("infoid", sourceDy.getPkValue());
					for (String changeField : changeFields) {
						addNew.set(changeField, sourceDy.get(changeField.substring(4)));
					}
				}
			}
			
			DynamicObjectCollection entrys = sourceBill.getDynamicObjectCollection("entryentity");
			// Ids of the notice entries whose e_billstatus is true. Target entries built from
			// these are removed further down.
			List<Long> entryIds = (List<Long>) entrys.stream().filter(entry -> entry.getBoolean("e_billstatus")).map(entry -> entry.getLong("id")).collect(Collectors.toList());
			// 获取目标单收付款单类型
			String paymentType = sourceBill.getString("paymenttype");
			// 获取对方银行账号
			String oppbankNumber = sourceBill.getString("oppbanknumber");
			// 设置收款账户-账户类型-其他
			String payerFormId = "other";
			// 设置收款账户-账户id
			Long payerAcctBank = 0L;
			// For suppliers and customers, the account type becomes bd_accountbanks when the
			// opposite bank number matches one of their entry_bank accounts. The id stored is that
			// bank entry's id.
			if ("bd_supplier".equals(paymentType)) {
				// For these payment types recpayer must be a numeric id string, since it is parsed
				// to match the Long keys of the payer maps.
				Long recPayer = Long.valueOf(sourceBill.getString("recpayer"));
				DynamicObject recPayerDt = supplierDtIds.get(recPayer);
				if (CasHelper.isNotEmpty(recPayerDt)) {
					setTargetBill(targetBill, recPayerDt);
					// 银行 账户类型-银行账号
					DynamicObjectCollection entryBankDtCol = recPayerDt.getDynamicObjectCollection("entry_bank");
					if (CasHelper.isNotEmpty(entryBankDtCol)) {
						for (DynamicObject entryBankDt : entryBankDtCol) {
							String bankAccount = entryBankDt.getString("bankaccount");
							// The loop does not stop at a match, so if several bank entries match,
							// the last one's id is stored.
							if (null != oppbankNumber && oppbankNumber.equals(bankAccount)) {
								payerFormId = "bd_accountbanks";
								payerAcctBank = entryBankDt.getLong("id");
							}
						}
					}
				}
			} else if ("bd_customer".equals(paymentType)) {
				Long recPayer = Long.valueOf(sourceBill.getString("recpayer"));
				DynamicObject recPayerDt = customerDtIds.get(recPayer);
				if (CasHelper.isNotEmpty(recPayerDt)) {
					setTargetBill(targetBill, recPayerDt);
					// 银行 账户类型-银行账号
					DynamicObjectCollection entryBankDtCol = recPayerDt.getDynamicObjectCollection("entry_bank");
					if (CasHelper.isNotEmpty(entryBankDtCol)) {
						for (DynamicObject entryBankDt : entryBankDtCol) {
							String bankAccount = entryBankDt.getString("bankaccount");
							if (null != oppbankNumber && oppbankNumber.equals(bankAccount)) {
								payerFormId = "bd_accountbanks";
								payerAcctBank = entryBankDt.getLong("id");
							}
						}
					}
				}
			} else if ("bos_org".equals(paymentType)) {
				Long recPayer = Long.valueOf(sourceBill.getString("recpayer"));
				DynamicObject recPayerDt = orgDtIds.get(recPayer);
				if (CasHelper.isNotEmpty(recPayerDt)) {
					setTargetBill(targetBill, recPayerDt);
				}
				// Org payers take the bank account only when the opposite bank number was found in
				// bd_accountbanks. Otherwise the type stays "other" with id 0.
				if (CasHelper.isNotEmpty(oppbankNumber) && null != orgBankMap && null != orgBankMap.get(oppbankNumber)) {
					payerFormId = "bd_accountbanks";
					payerAcctBank = orgBankMap.get(oppbankNumber).getLong("id");
				}

			} else if ("bos_user".equals(paymentType)) {
				Long recPayer = Long.valueOf(sourceBill.getString("recpayer"));
				DynamicObject recPayerDt = userDtIds.get(recPayer);
				if (CasHelper.isNotEmpty(recPayerDt)) {
					setTargetBill(targetBill, recPayerDt);
				}
				// User payers always get the er_payeer account type. The id stays 0 when no
				// audited, enabled payee record has the opposite bank number.
				payerFormId = "er_payeer";
				if (CasHelper.isNotEmpty(oppbankNumber) && null != userBankMap && null != userBankMap.get(oppbankNumber)) {
					payerAcctBank = userBankMap.get(oppbankNumber).getLong("id");
				}
			} else {
				// 其他
				targetBill.set("payername", sourceBill.getString("recpayer"));
			}
			// 设置收款账户-账户类型
			targetBill.set("payeraccformid", payerFormId);
			// 设置收款账户-账户
			long oriPayerAcctBank = targetBill.getLong("payeracctbank");
			// An account that field mapping already set is kept. Only a value of zero or less is
			// replaced by the one derived above.
			if (oriPayerAcctBank <= 0) {
				targetBill.set("payeracctbank", payerAcctBank);
			}
			// 设置结算方式
			Object settleType = targetBill.get("settletype");
			// A settlement type is derived only when the mapping left it empty. Drafts look at
			// their bill type first, then the notice's code, then the system default.
			if (CasHelper.isEmpty(settleType)) {
				DynamicObject settleTypeDy = null;
				if (StringUtils.equals(sourceBill.getString("businesstype"), "recticket")) {
					DynamicObject draftBillType = sourceBill.getDynamicObject("draftbilltype");
					DynamicObjectCollection settTypeColl = null;
					if (draftBillType != null) {
						settTypeColl = draftBillType.get("settlementtypebd") == null ? null
								: draftBillType.getDynamicObjectCollection("settlementtypebd");
					}
					// 如果票据小类有多个结算方式，就取编号第一个
					if (!CollectionUtils.isEmpty(settTypeColl)) {
						// The settlement types are sorted by number and the first is taken. The
						// comparison is between strings, so number "10" sorts before "9".
						List<DynamicObject> sortedList = settTypeColl.stream()
								.map(i -> i.getDynamicObject("fbasedataid"))
								.sorted((a, b) -> a.getString("number").compareTo(b.getString("number")))
								.collect(Collectors.toList());
						settleTypeDy = sortedList.get(0);
					} else {
						// Used when the draft bill type has no settlement types. The notice's code
						// is looked up in the map built from enabled bd_settlementtype records.
						String settlementtype = sourceBill.getString("settlementtype");
						if(null != settlementtype &&EmptyUtil.isNoEmpty(settlementtypeMap.get(settlementtype))){
							settleTypeDy =settlementtypeMap.get(settlementtype);
						}
					}
					// Gathers the loaded drafts linked to this notice, skipping ids that did not
					// load.
					ArrayList<DynamicObject> sourceCdmDysList = new ArrayList<>(10);
					List<Object> transIdList = allChildNoticeBatchBill.get(sourceBill.getPkValue());
					if (EmptyUtil.isNoEmpty(transIdList)) {
						for (Object transId : transIdList) {
							if (null != cdmDtMap.get(transId)) {
								sourceCdmDysList.add(cdmDtMap.get(transId));
							}
						}
					}
					if (EmptyUtil.isNoEmpty(sourceCdmDys)) {
						// The draft numbers are joined with commas, for example drafts A1 and B2
						// give "A1,B2". The helper then cuts the value to the field's maximum
						// length.
						targetBill.set("settletnumber", sourceCdmDysList.stream().map(dy -> dy.getString("draftbillno")).collect(Collectors.joining(",")));
						// 结算号码长度控制
						DynamicObjectHelper.subStringPropMaxLenth(targetBill, "settletnumber");
					}
				}
				// The system default is the last fallback. A default whose settlementtype code is
				// "0" is dropped, so settletype is set to null.
				if(EmptyUtil.isEmpty(settleTypeDy)) {
					settleTypeDy = defaultSettleType;
					if (EmptyUtil.isNoEmpty(settleTypeDy) && "0".equals(settleTypeDy.getString("settlementtype"))) {
						settleTypeDy = null;
					}
				}
				targetBill.set("settletype", settleTypeDy);
			}
			// Removes the target entries whose e_sourcebillentryid is one of the flagged notice
			// entry ids collected above. The iterator's remove lets this happen during the walk.
			DynamicObjectCollection tarEntrys = targetBill.getDynamicObjectCollection("entry");
			Iterator<DynamicObject> iterator = tarEntrys.iterator();
			while(iterator.hasNext()) {
				DynamicObject entry = iterator.next();
				if(entryIds.contains(entry.getLong("e_sourcebillentryid"))) {
					iterator.remove();
				}
			}
			List<DynamicObject> claimList = claimMap.get(sourceBill.getPkValue().toString());

			
			/*************理赔分摊手续费*****************/
			
			Boolean isaddfee = sourceBill.getBoolean("isaddfee");
			
			// Spreads the notice fee over the target entries in proportion to e_receivableamt.
			// Each share is rounded down to the currency precision and the last entry takes the
			// remainder. For example, a fee of 10.00 over amounts 30, 30 and 40 gives 3.00, 3.00
			// and 4.00, and a fee of 1.00 over three equal amounts gives 0.33, 0.33 and 0.34.
			if(isaddfee) {
				BigDecimal allfee = sourceBill.getBigDecimal("fee") ;//后续按照币别精度处理
				DynamicObject currency = sourceBill.getDynamicObject("currency");
				DynamicObject entry = null; 
				//设置分录手续费
				BigDecimal fee = BigDecimal.ZERO;
				BigDecimal totolfee = BigDecimal.ZERO;
				BigDecimal actamt  = BigDecimal.ZERO;
				if(EmptyUtil.isNoEmpty(tarEntrys)) {
					// Ordered by source entry id, so the entry that takes the rounding remainder
					// is the one with the highest source entry id.
					tarEntrys.sort((dy1, dy2) -> dy1.getLong("e_sourcebillentryid") - dy2.getLong("e_sourcebillentryid") > 0 ? 1:-1);
					
					BigDecimal totolamt = tarEntrys.stream().map(dy -> dy.getBigDecimal("e_receivableamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
					for(int i = 0 ; i < tarEntrys.size() ; i++) {
						entry = tarEntrys.get(i);
						//计算手续费
						fee = entry.getBigDecimal("e_receivableamt");
						fee = fee.multiply(allfee).divide(totolamt, currency.getInt("amtprecision") , RoundingMode.DOWN);
						if(i == tarEntrys.size()-1) {
							fee = allfee.subtract(totolfee);
						}else {
							totolfee = totolfee.add(fee);
						}
						entry.set("e_fee", fee);
						
						// Set to true when any claim for this notice is a change claim. This
						// chooses how e_actamt is recalculated below.
						Boolean actAmtBol = false;
						if (CasHelper.isNotEmpty(claimList)) {
							List<DynamicObject> claimType = claimList.stream().filter(o -> ClaimTypeEnum.CHANGE.getValue().equals(o.getString("claimtype"))).collect(Collectors.toList());
							if(null != claimType &&claimType.size() > 0 ) {
								actAmtBol = true;
							}
						}
						//计算实际金额以及手续费金额
						if(actAmtBol) {
							actamt = entry.getBigDecimal("e_actamt").add(fee).subtract(fee);
						}else {
							// Without a change claim, the actual amount drops by the entry's fee
							// share. For example, 30.00 with a fee share of 3.00 becomes 27.00.
							actamt = entry.getBigDecimal("e_actamt").subtract(fee);
						}
						
						entry.set("e_actamt", actamt);
					}
				}
			}
		
			/*****************************************************************/
			
			//获取目标单收款方类型
			if (CasHelper.isNotEmpty(claimList)) {
				// Every claim overwrites the same payer fields. With the audit-date ascending
				// order, the last-audited claim sets the final payer, receiving type, inner
				// account and bizdate.
				for (DynamicObject claim : claimList) {
					String payType = claim.getString("paymenttype");
					targetBill.set("payerformid", payType);
					targetBill.set("itempayertype", payType);
					targetBill.set("receivingtype", claim.getDynamicObject("recpaytype"));
					targetBill.set("payertype", payType);
					targetBill.set("inneraccount", claim.getDynamicObject("inneraccount"));
					// 获取目标单收款方
					String recPayerCal = claim.getString("recpayer");
					if("other".equals(payType)) {
						targetBill.set("payername", recPayerCal);
					}else {
						targetBill.set("payer", recPayerCal);
						targetBill.set("itempayer", recPayerCal);
						// For payment types other than "other", recpayer is parsed as an id and
						// loaded from the entity named by the payment type, only to read its
						// display name.
						DynamicObject[] payer = BusinessDataServiceHelper.load(new Object[]{Long.valueOf(recPayerCal)},
								EntityMetadataCache.getDataEntityType(payType));
						if(payer!=null && payer.length>0){
							targetBill.set("payername",payer[0].get("name"));
						}
					}
					targetBill.set("bizdate", claim.getDate("bizdate"));
				}
			}
			
			DynamicObject org = targetBill.getDynamicObject("org");

			// Currency, base currency, exchange rate, payee bank and open org are filled only when
			// the target bill has an org.
			if (org != null) {
				long orgId = org.getLong("id");

				DynamicObject currency = targetBill.getDynamicObject("currency");

				if (currency != null) {
					// 读取最新的币别信息
					currency = BusinessDataServiceHelper.loadSingleFromCache(currency.getPkValue(), "bd_currency");
					// The cached currency replaces the mapped one only when the load returns a
					// record.
					if (CasHelper.isNotEmpty(currency)) {
						targetBill.set("currency", currency);
					}
				}

				DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);

				if (baseCurrency != null) {
					// 1、设置本位币
					targetBill.set("basecurrency", baseCurrency);
				}

				// 2、设置汇率表、汇率日期
				setValueIfAbsent(targetBill, "exratetable", SystemStatusCtrolHelper.getExrateTable(orgId));
				// The exchange-rate table and date are set only when empty, so mapped values are
				// kept.
				setValueIfAbsent(targetBill, "exratedate", DateUtils.getCurrentDate());

				// The rate is recalculated only when it is empty or exactly 1. Any other value
				// counts as fixed and is kept, and then payeebank and openorg below are also
				// skipped.
				BigDecimal exchangeRate = targetBill.getBigDecimal("exchangerate");

				// 固定汇率情况下不更新汇率值
				if (CasHelper.isEmpty(exchangeRate) || exchangeRate.compareTo(BigDecimal.ONE) == 0) {
					// 如果币别不一致，则要设置汇率（如果汇率表不为空）
					if (currency != null && baseCurrency != null) {
						long srcCurrencyId = currency.getLong("id");
						long destCurrencyId = baseCurrency.getLong("id");
						boolean isCurrencyDifferent = srcCurrencyId != destCurrencyId;
						// When the two currencies are the same, the existing rate (empty or 1) is
						// written back unchanged.
						if (isCurrencyDifferent) {
							Date exrateDate = targetBill.getDate("exratedate");
							DynamicObject exrateTable = targetBill.getDynamicObject("exratetable");
							if (CasHelper.isNotEmpty(exrateTable)) {
								// The rate is looked up from the bill's table for the org and the
								// rate date. Without a table, the earlier value remains.
								exchangeRate = BaseDataHelper.getExchangeRateByTable(srcCurrencyId, destCurrencyId, orgId,
										exrateDate, exrateTable.getLong("id"));
							}
						}
					}
					// 3、设置汇率
					targetBill.set("exchangerate", exchangeRate);
					// 4、依据银行账号设置银行网点、银行账号的开户组织
					DynamicObject accountBank = targetBill.getDynamicObject("accountbank");
					// payeebank always follows the account's bank, but openorg is only filled when
					// empty. setSettleOrg may later read openorg.
					if (accountBank != null) {
						targetBill.set("payeebank", accountBank.getDynamicObject("bank"));
						setValueIfAbsent(targetBill, "openorg", accountBank.getDynamicObject("openorg"));
					}
				}
			}
			//处理结算组织
			setSettleOrg(targetBill);
			
			if(sourceBill!=null) {
				DynamicObjectCollection bankCheckEntity = sourceBill.getDynamicObjectCollection("bankcheckentity");
				if(bankCheckEntity !=null && bankCheckEntity.size()>0) {
				DynamicObjectCollection banFlagEntry = targetBill.getDynamicObjectCollection("bankcheckentity");
				// Copies each bank-check row of the notice into the target's bankcheckentity,
				// carrying only ebankcheckflag.
				for (DynamicObject entry : bankCheckEntity) {
					DynamicObject dynamicObject = banFlagEntry.addNew();
					dynamicObject.set("ebankcheckflag", entry.getString("ebankcheckflag"));
				}
				
				}
				//银行对账状态汇总栏赋值
				Object bankCheckFlag = sourceBill.get("bankcheckflag");
				// A non-empty flag X is added as "X,". The comma is removed at the end of the
				// loop.
				if (EmptyUtil.isNoEmpty(bankCheckFlag)) {
					str.append(bankCheckFlag);
					str.append(",");
				}
				
			}
			String strFlag = str.toString();
			// Removes the single trailing comma. With no flag the string stays empty, and both
			// fields are set to "".
			if (EmptyUtil.isNotEmpty(strFlag) && strFlag.length() >=1) {
				strFlag = strFlag.substring(0, strFlag.length()-1);
			}
			targetBill.set("bankcheckflag_tag", strFlag);
			targetBill.set("bankcheckflag", strFlag);
		}

	}

	/**
	 * Loads the base records for every notice whose payment type equals type, keyed by primary
	 * key. Org and user records bring only id, number and name. Supplier and customer records also
	 * bring entry_bank.bankaccount, which the bank-number match in afterFieldMapping reads. An
	 * empty map is returned when no notice has this type or nothing loads. Each recpayer is parsed
	 * with Long.valueOf, so it must be numeric.
	 */
	private Map<Object, DynamicObject> getPayerIds(Map<String, List<DynamicObject>> claimNoticeGroupMap, String type) {
		Map<Object, DynamicObject> recPayerMap = new HashMap<>();
		// 获取该类型的收款人
		List<DynamicObject> typeDtList = claimNoticeGroupMap.get(type);
		if(CasHelper.isEmpty(typeDtList)) {
			return recPayerMap;
		}
		List<String> typeList = typeDtList.stream().map(o -> o.getString("recpayer")).collect(Collectors.toList());
		DynamicObject[] baseBills = null;
		if ("bos_org".equals(type) ||"bos_user".equals(type)) {
			baseBills = BusinessDataServiceHelper.load(type, "id,number,name",
					new QFilter[] { new QFilter("id", "in", typeList.stream().map(o -> Long.valueOf(o)).collect(Collectors.toList())) });
		} else {
			baseBills = BusinessDataServiceHelper.load(type, "id,number,name,entry_bank.bankaccount",
					new QFilter[] { new QFilter("id", "in", typeList.stream().map(o -> 
					Long.valueOf(o)).collect(Collectors.toList())) });
		}
		if (CasHelper.isNotEmpty(baseBills)) {
			recPayerMap = Arrays.stream(baseBills)
					.collect(Collectors.toMap(o -> o.getPkValue(), Function.identity()));
		}
		return recPayerMap;
	}

	/**
	 * Writes the payer's name, id and number to the target bill, and uses the same id for the item
	 * payer.
	 */
	private void setTargetBill(DynamicObject targetBill, DynamicObject baseBill) {
		// 获取名称
		targetBill.set("payername", baseBill.getString("name"));
		targetBill.set("payer", baseBill.getPkValue());
		// 获取收款单位
		targetBill.set("itempayer", baseBill.getPkValue());
		targetBill.set("payernumber", baseBill.get("number"));
	}
	
	/**
	 * Sets value only when the current value of key counts as empty for CasHelper.isEmpty, so a
	 * value that is already present is never overwritten.
	 */
	public void setValueIfAbsent(DynamicObject targetBill, String key ,Object value) {
		if(CasHelper.isEmpty(targetBill.get(key))) {
			targetBill.set(key, value);
		}
	}
	
	/**
	 * Picks a settlement org and gives it to every entry that has no e_settleorg yet. When the
	 * receiving type is a partial receivable, it uses the bill's org if a fresh load shows it as
	 * an accounting org (fisaccounting), and otherwise the bank account's openorg. For any other
	 * receiving type it uses the bill's openorg. A null result leaves every entry unchanged.
	 */
	private void setSettleOrg(DynamicObject targetBill) { 
		DynamicObject receivingtype = targetBill.getDynamicObject("receivingtype");
		Object org = null;
		if(receivingtype!=null && receivingtype.getBoolean("ispartreceivable")) {
			DynamicObject recOrg = targetBill.getDynamicObject("org");
			// Reloads only fisaccounting for the org, from the entity type of the org object
			// already on the bill. This relies on org being set whenever the receiving type is a
			// partial receivable.
			recOrg = BusinessDataServiceHelper.loadSingle(recOrg.getPkValue(), recOrg.getDynamicObjectType().getName(), 
					new StringBuilder("fisaccounting").toString());
			if(recOrg.getBoolean("fisaccounting")) {
				org = recOrg;
			}else {
				DynamicObject recAccount = targetBill.getDynamicObject("accountbank");
				if(recAccount!=null){
					org = recAccount.get("openorg");
				}
			}
		}else {
			org = targetBill.get("openorg");
		}
		for (DynamicObject entry : targetBill.getDynamicObjectCollection("entry")) {
			if(org != null && entry.getDynamicObject("e_settleorg")==null) {
				entry.set("e_settleorg", org);
			}
		}
	}

}
