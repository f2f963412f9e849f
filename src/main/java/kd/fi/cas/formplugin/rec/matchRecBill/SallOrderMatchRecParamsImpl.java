/*
 * Validates, applies and reverses matches between receipt bill entries (cas_recbill) and sales
 * order or sales contract lines passed as SallDetailParams. Validation is chosen by the request's
 * operate string: it checks each requested entry and its bill header, writes a status and messages
 * onto every detail, and for matchValidate restages the passing details as cas_salldetail rows.
 * Matching then either tags an entry whose unlocked amount equals the matched amount, or splits
 * the entry by cloning a new one for the matched share. Cancelling clears the tags. Both
 * operations save the bills directly in a new transaction, then refresh bank or cash journals and
 * run pushchgsave with pre-change snapshots.
 */
package kd.fi.cas.formplugin.rec.matchRecBill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBankJournalHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.param.SallDetailParams;
import kd.fi.cas.param.SallOrderMatchResult;
import kd.fi.cas.param.SallOrderParams;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.SerializeHelper;

/**
 * 收款单与销售单匹配的实现
 */

public class SallOrderMatchRecParamsImpl implements ISallOrderMatchRecParams
{

	private static Log log = LogFactory.getLog(SallOrderMatchRecParamsImpl.class);

	/**
	 * Applies matches without calling validateData itself; in this class the entry and amount
	 * checks live only in the validate methods.
	 */
	@Override
	public SallOrderMatchResult match(SallOrderParams sallOrderParams)
	{
		return sallOrderMatch(sallOrderParams);
	}

	/**
	 * Clears sales matches on the requested entries; like match, it runs no validation of its own.
	 */
	@Override
	public SallOrderMatchResult canceMatch(SallOrderParams cancelMatchParams)
	{
		return sallCanceMatch(cancelMatchParams);
	}

	/**
	 * Follows the same validation path as canceMatchValidate; the operate string inside the params
	 * decides which checks run.
	 */
	@Override
	public SallOrderMatchResult matchValidate(SallOrderParams sallOrderParams)
	{
		return validateData(sallOrderParams);
	}

	/**
	 * Works in two passes. This method checks each detail's amount and groups entry ids by bill.
	 * validateBillData then runs the entry and header checks and returns the details. Any message
	 * added to errorList turns the whole result into ERROR, so errorList serves only as a failure
	 * count and may hold duplicates.
	 */
	private SallOrderMatchResult validateData(SallOrderParams sallOrderParams)
	{
		SallOrderMatchResult result = new SallOrderMatchResult();
		String operateStr = sallOrderParams.getOperate();
		try
		{
			List<String> errorList = new ArrayList<>();
			// Maps each bill id to its requested entry ids, in request order and with duplicates
			// kept; keys holds the same bill ids and is what validateBillData loads.
			Map<Long, List<Long>> billAndEntryIdMap = new HashMap<>();
			Set<Long> keys = new HashSet<>();
			List<SallDetailParams> detailParamsList = sallOrderParams.getDetails();

			for (SallDetailParams detailParams : detailParamsList)
			{
				Long billId = detailParams.getBillId();
				Long billEntryId = detailParams.getBillEntryId();
				// 校验匹配金额大于0
				if (detailParams.getMatchAmt().compareTo(BigDecimal.ZERO) <= 0)
				{
					// A zero or negative amount fails the detail here. The message text is set
					// only for the two known operate values. setErrorMsgAndStatusForDetail later
					// keeps this message and appends the entry and header messages after it.
					errorList.add("money is error");
					detailParams.setStatus("ERROR");
					if ("matchValidate".equalsIgnoreCase(operateStr))
					{
						detailParams.setErrMsg(ResManager.loadKDString("匹配金额不能小于等于0", "SallOrderMatchRecParamsImpl_1", "fi-cas-formplugin"));
					}
					else if ("cancelMatchValidate".equalsIgnoreCase(operateStr))
					{
						detailParams.setErrMsg(ResManager.loadKDString("取消匹配金额不能小于等于0", "SallOrderMatchRecParamsImpl_15", "fi-cas-formplugin"));
					}
				}
				if (billAndEntryIdMap.containsKey(billId))
				{
					billAndEntryIdMap.get(billId).add(billEntryId);
				}
				else
				{
					List<Long> billEntryList = new ArrayList<>();
					billEntryList.add(billEntryId);
					billAndEntryIdMap.put(billId, billEntryList);
					keys.add(billId);
				}
			}
			// The returned list is rebuilt from a map keyed by entry id, so its order follows that
			// map rather than the input order.
			List<SallDetailParams> sallDetailParamsList = validateBillData(detailParamsList, keys, billAndEntryIdMap, errorList, operateStr);
			result.setDetails(sallDetailParamsList);
			if (errorList.size() > 0)
			{
				result.setStatus("ERROR");
				result.setErrMsg(ResManager.loadKDString("存在匹配失败数据", "SallOrderMatchRecParamsImpl_0", "fi-cas-formplugin"));
			}
			else
			{
				result.setStatus("SUCCESS");
				result.setErrMsg("");
			}
		}
		catch (Exception e)
		{
			// Any exception, including one thrown by a loader, yields ERROR with no details, so
			// callers see no per-detail status in that case.
			log.error("e", e.getMessage());
			result.setStatus("ERROR");
			result.setErrMsg("SystemException" + e.getMessage());
			result.setDetails(null);
		}
		return result;
	}

	/**
	 * 校验收款单的分录数据（匹配时、取消匹配时）
	 */
	private List<SallDetailParams> validateBillData(List<SallDetailParams> detailParamsList, Set<Long> keys, Map<Long, List<Long>> billAndEntryIdMap, List<String> errorList, String operateStr)
	{
		//key是收款单id
		Map<Long, List<SallDetailParams>> billAndDetailBenaMap = detailParamsList.stream().collect(Collectors.groupingBy(e -> e.getBillId()));
		//key是收款单分录id
		Map<Long, List<SallDetailParams>> billEntryIdAndDetailBenaListMap = detailParamsList.stream().collect(Collectors.groupingBy(e -> e.getBillEntryId()));
		//获取收款单分录id列表
		List<Long> BillEntryIdList = detailParamsList.stream().map(o -> o.getBillEntryId()).collect(Collectors.toList());
		//获取销售明细数据
		List<Long> requestSallDetailIdList = detailParamsList.stream().map(o -> o.getSallDetailId()).collect(Collectors.toList());
		// Sums the amounts already staged for the same entries by earlier matchValidate calls.
		// Rows whose salldetailid is in this request are excluded because the request is about to
		// replace them, so re-validating the same batch does not count its own amounts twice.
		DynamicObject[] sallDetailObjs = BusinessDataServiceHelper.load("cas_salldetail", "id,matchamt,billentryid",
				new QFilter[] { new QFilter("billentryid", "in", BillEntryIdList).and(new QFilter("salldetailid", "not in", requestSallDetailIdList)) });
		//key是收款单分录id
		Map<Long, List<DynamicObject>> sallDetailListMap = Arrays.stream(sallDetailObjs).collect(Collectors.groupingBy(e -> e.getLong("billentryid")));

		//单据数据
		Object[] arr = keys.toArray();
		// Full cas_recbill objects are loaded so that the entry collection, bill status and
		// receiving type can all be read below.
		DynamicObject[] billEntryDataArr = BusinessDataServiceHelper.load(arr, EntityMetadataCache.getDataEntityType("cas_recbill"));
		for (DynamicObject billData : billEntryDataArr)
		{
			// 校验提示字符串
			StringJoiner stringJoiner = new StringJoiner("；");
			List<Long> billEntryIdList = billAndEntryIdMap.get(billData.getLong("id"));
			String billno = billData.getString("billno");
			//单据关联的分录数据
			DynamicObjectCollection billEntrys = billData.getDynamicObjectCollection("entry");
			for (DynamicObject billEntry : billEntrys)
			{
				// Only entries named in the request are checked; other entries of the bill get no
				// messages.
				if (EmptyUtil.isNoEmpty(billEntryIdList) && billEntryIdList.contains(billEntry.getLong("id")))
				{
					// Collects every detail aimed at this entry, so amt below is their total:
					// details of 30 and 50 on one entry give amt 80.
					List<SallDetailParams> sallDetailParams = billEntryIdAndDetailBenaListMap.get(billEntry.getLong("id"));
					// 校验提示字符串
					StringJoiner stringJoiner1 = new StringJoiner("；");
					// 核心单据编号
					String e_corebillno = billEntry.getString("e_corebillno");
					// 未锁定金额
					BigDecimal e_unlockamt = billEntry.getBigDecimal("e_unlockamt");
					//权责核心单据类型
					String e_corebilltype = billEntry.getString("e_corebilltype");
					//已结算金额
					BigDecimal e_settledamt = billEntry.getBigDecimal("e_settledamt");
					//匹配销售订单
					Boolean e_matchselltag = billEntry.getBoolean("e_matchselltag");
					//该分录的匹配金额合计
					BigDecimal amt = sallDetailParams.stream().map(SallDetailParams::getMatchAmt).reduce(BigDecimal.ZERO, BigDecimal::add);
					//收款单分录上面的序号
					int entrySeq = billEntry.getInt("seq");
					//执行匹配销售单的校验
					if (operateStr.equalsIgnoreCase("matchValidate"))
					{
						// Staged cas_salldetail rows for this entry from other requests; with
						// none, sallDetailAmt stays zero.
						List<DynamicObject> sallDetailList = sallDetailListMap.get(billEntry.getLong("id"));
						//对应销售单明细的金额
						BigDecimal sallDetailAmt = BigDecimal.ZERO;
						if (CasHelper.isNotEmpty(sallDetailList))
						{
							sallDetailAmt = sallDetailList.stream().map(o -> o.getBigDecimal("matchamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
						}
						if (EmptyUtil.isNoEmpty(e_corebillno))
						{
							stringJoiner1.add(String.format(ResManager.loadKDString("第%s行分录的核心单据号不为空", "SallOrderMatchRecParamsImpl_2", "fi-cas-formplugin"), entrySeq));
						}
						if (EmptyUtil.isNoEmpty(e_matchselltag) && e_matchselltag)
						{
							stringJoiner1.add(String.format(ResManager.loadKDString("第%s行分录已经匹配了销售订单或者销售合同", "SallOrderMatchRecParamsImpl_13", "fi-cas-formplugin"), entrySeq));
						}
						if (BigDecimal.ZERO.compareTo(e_unlockamt) >= 0)
						{
							stringJoiner1.add(String.format(ResManager.loadKDString("第%s行分录的未锁定金额小于等于0，已经全部锁定", "SallOrderMatchRecParamsImpl_3", "fi-cas-formplugin"), entrySeq));
						}
						// Applies two limits in order: first the request alone against the
						// unlocked amount, then the request plus staged rows. With e_unlockamt 100
						// and 40 staged, a request of 70 passes the first test, but 110 exceeds
						// 100 and gives the overmatched message. A request of 120 gives only the
						// first message because of the else.
						if (e_unlockamt.compareTo(amt) < 0)
						{
							stringJoiner1.add(String.format(ResManager.loadKDString("第%s行分录的匹配金额超过未锁定金额", "SallOrderMatchRecParamsImpl_4", "fi-cas-formplugin"), entrySeq));
						}
						else if (e_unlockamt.compareTo(sallDetailAmt.add(amt)) < 0)
						{
							stringJoiner1.add(String.format(ResManager.loadKDString("第%s行分录的匹配金额已经超额", "SallOrderMatchRecParamsImpl_12", "fi-cas-formplugin"), entrySeq));
						}
					}
					//执行取消匹配的校验
					else if (operateStr.equalsIgnoreCase("cancelMatchValidate"))
					{
						// Cancelling requires the entry to carry a core bill number of type
						// sm_salorder or conm_salcontract, the match tag, no settled amount, and
						// an unlocked amount exactly equal to the cancelled total. With unlocked
						// 100, a total of 100 passes and a total of 60 fails.
						if (EmptyUtil.isEmpty(e_corebillno))
						{
							stringJoiner1.add(String.format(ResManager.loadKDString("第%s行分录的核心单据号为空", "SallOrderMatchRecParamsImpl_5", "fi-cas-formplugin"), entrySeq));
						}
						if (!"sm_salorder".equalsIgnoreCase(e_corebilltype) && !"conm_salcontract".equalsIgnoreCase(e_corebilltype))
						{
							stringJoiner1.add(String.format(ResManager.loadKDString("第%s行分录的核心单据类型不为销售订单或者销售合同", "SallOrderMatchRecParamsImpl_6", "fi-cas-formplugin"), entrySeq));
						}
						if (EmptyUtil.isEmpty(e_matchselltag) || !e_matchselltag)
						{
							stringJoiner1.add(String.format(ResManager.loadKDString("第%s行分录未匹配销售订单或者销售合同", "SallOrderMatchRecParamsImpl_14", "fi-cas-formplugin"), entrySeq));
						}
						if (BigDecimal.ZERO.compareTo(e_settledamt) != 0)
						{
							stringJoiner1.add(String.format(ResManager.loadKDString("第%s行分录的已结算金额不为0，已经产生结算记录", "SallOrderMatchRecParamsImpl_7", "fi-cas-formplugin"), entrySeq));
						}
						if (e_unlockamt.compareTo(amt) != 0)
						{
							stringJoiner1.add(String.format(ResManager.loadKDString("第%s行分录的未锁定金额与取消匹配金额不一致", "SallOrderMatchRecParamsImpl_8", "fi-cas-formplugin"), entrySeq));
						}
					}
					// Writes the entry messages onto every detail of this entry, together with its
					// seq and the bill number; a detail stays SUCCESS only if it had no earlier
					// message either.
					setErrorMsgAndStatusForDetail(stringJoiner1, sallDetailParams, errorList, entrySeq, billno, true);
				}
			}
			Long billId = billData.getLong("id");
			String billStatus = billData.getString("billstatus");
			//D=已收款
			if (!"D".equalsIgnoreCase(billStatus))
			{
				// Header messages are collected once per bill and merged into each of its details
				// in the loop below, after the entry messages.
				stringJoiner.add(ResManager.loadKDString("该收款单的单据状态不是已收款", "SallOrderMatchRecParamsImpl_9", "fi-cas-formplugin"));
			}
			//仅支持收款类型的参与应收结算的单据
			DynamicObject receivingtype = billData.getDynamicObject("receivingtype");
			boolean ispartreceivable = receivingtype.getBoolean("ispartreceivable");
			if (!ispartreceivable)
			{
				stringJoiner.add(ResManager.loadKDString("该收款单的收款类型的不参与应收结算", "SallOrderMatchRecParamsImpl_11", "fi-cas-formplugin"));
			}
			//对于同billid 并且billEntryId 的去重
			List<String> sameBillEntryIdAndbillId = new ArrayList<>(10);
			// setErrorMsgAndStatusForDetail already walks every detail of an entry, so each bill
			// and entry pair is handled once; without this check the header messages would be
			// appended again for each extra detail on the same entry.
			for (SallDetailParams sallDetailParams : billAndDetailBenaMap.get(billId))
			{
				String idStr = billId + "_" + sallDetailParams.getBillEntryId();
				if (sameBillEntryIdAndbillId.contains(idStr))
				{
					continue;
				}
				sameBillEntryIdAndbillId.add(idStr);

				List<SallDetailParams> sallDetailParams1 = billEntryIdAndDetailBenaListMap.get(sallDetailParams.getBillEntryId());
				// Passing isEntry false keeps the index and bill number set earlier. An empty
				// header joiner still recomputes the status from the existing message, so an ERROR
				// detail can add its text to errorList a second time.
				setErrorMsgAndStatusForDetail(stringJoiner, sallDetailParams1, errorList, null, null, false);
			}

		}
		// Details whose bill id was not returned by the load are still in this list but get no
		// status from this method, so the staging step below skips them.
		List<SallDetailParams> list = new ArrayList<>();
		billEntryIdAndDetailBenaListMap.forEach((key, value) -> {
			list.addAll(value);
		});
		// 仅保存匹配销售单的数据
		if (operateStr.equalsIgnoreCase("matchValidate"))
		{
			List<DynamicObject> sallDetailList = new ArrayList<>(10);
			// All staged rows for this request's salldetailids are removed first, including those
			// of failed details, so that after repeated validations only the latest passing
			// details remain staged.
			deleteSallDetail(list);
			for (SallDetailParams sallDetailParams : list)
			{
				if (!"SUCCESS".equals(sallDetailParams.getStatus()))
				{
					continue;
				}
				// Creates one staging row per passing detail, holding the ids and amount that
				// later matchValidate calls sum as staged amounts.
				DynamicObject sallDetail = new DynamicObject(MetadataServiceHelper.getDataEntityType("cas_salldetail"));
				sallDetail.set("salldetailid", sallDetailParams.getSallDetailId());
				sallDetail.set("billid", sallDetailParams.getBillId());
				sallDetail.set("billentryid", sallDetailParams.getBillEntryId());
				sallDetail.set("sourcebillid", sallDetailParams.getSourceBillId());
				sallDetail.set("sourcebillentryid", sallDetailParams.getSourceBillEntryId());
				sallDetail.set("matchamt", sallDetailParams.getMatchAmt());
				sallDetailList.add(sallDetail);
			}
			if (sallDetailList.size() > 0)
			{
				// Nothing is saved when no detail passed.
				SaveServiceHelper.save(sallDetailList.toArray(new DynamicObject[0]));
			}
		}
		return list;
	}

	/**
	 * Joins the detail's existing errMsg and the joiner's text with "；": existing "A" and joiner
	 * "B；C" give "A；B；C". The status is SUCCESS only when that text is empty; otherwise it is
	 * ERROR and the text goes into errorList. The list must not be null; both callers take it from
	 * a map keyed by the same entry ids.
	 */
	private void setErrorMsgAndStatusForDetail(StringJoiner stringJoiner, List<SallDetailParams> sallDetailParamList, List<String> errorList, Integer entryIndex, String billNo,
			boolean isEntry)
	{
		for (SallDetailParams sallDetailParams : sallDetailParamList)
		{
			if (isEntry)
			{
				sallDetailParams.setBillEntryIndex(entryIndex);
				sallDetailParams.setBillno(billNo);
			}
			String errorMsg = sallDetailParams.getErrMsg();
			StringJoiner stringJoiner2 = new StringJoiner("；");
			if (EmptyUtil.isNoEmpty(errorMsg))
			{
				stringJoiner2.add(errorMsg);
			}
			if (EmptyUtil.isNoEmpty(stringJoiner.toString()))
			{
				stringJoiner2.merge(stringJoiner);
			}

			sallDetailParams.setErrMsg(stringJoiner2.toString());
			if (EmptyUtil.isEmpty(stringJoiner2.toString()))
			{
				sallDetailParams.setStatus("SUCCESS");
			}
			else
			{
				sallDetailParams.setStatus("ERROR");
				errorList.add(stringJoiner2.toString());
			}
		}
	}

	/**
	 * Takes the same path as matchValidate: getOperate on the params decides which checks run, so
	 * a cancel request must carry cancelMatchValidate to get the cancel checks.
	 */
	@Override
	public SallOrderMatchResult canceMatchValidate(SallOrderParams cancelMatchParams)
	{
		return validateData(cancelMatchParams);
	}

	/**
	 * Groups details by bill so each bill is loaded, changed and saved once inside a new
	 * transaction. It then refreshes journals, fires the change event and records the result under
	 * the batch number. It performs no amount checks of its own.
	 */
	private SallOrderMatchResult sallOrderMatch(SallOrderParams sallOrderParams)
	{
		SallOrderMatchResult result = new SallOrderMatchResult();
		List<SallDetailParams> detailParamsList = sallOrderParams.getDetails();
		// Collects only details whose entry was found on a loaded bill; the others are left out of
		// the result.
		List<SallDetailParams> detailParamsListNew = new ArrayList<>(detailParamsList.size());

		List<DynamicObject> recBillList = new ArrayList<>(10);
		List<Long> successIdList = new ArrayList<>(10);
		List<String> serializeRecList = new ArrayList<>(10);
		Map<Long, List<SallDetailParams>> billAndDetailBenaMap = detailParamsList.stream().collect(Collectors.groupingBy(e -> e.getBillId()));
		// Exceptions in the body are caught inside the transaction block, so the method goes on to
		// the change push and the result save.
		try (TXHandle h = TX.requiresNew())
		{
			try
			{
				for (Iterator<Map.Entry<Long, List<SallDetailParams>>> iterator = billAndDetailBenaMap.entrySet().iterator(); iterator.hasNext();)
				{
					log.info("iterator start! ");
					Map.Entry<Long, List<SallDetailParams>> entry = iterator.next();

					Long recBillId = entry.getKey();
					//获取收款单数据
					DynamicObject recBill = BusinessDataServiceHelper.loadSingle(recBillId, "cas_recbill");
					//序列化数据
					String serializeRec = SerializeHelper.serializeDynamicObj(recBill);
					// Serialized before any entry is changed, so the list holds pre-change images
					// for pushchgsave.
					serializeRecList.add(serializeRec);
					for (SallDetailParams detailParams : entry.getValue())
					{
						log.info("detailParams fill Data start! ");
						//收款单分录id
						Long recBillEntryId = detailParams.getBillEntryId();
						//金额
						BigDecimal money = detailParams.getMatchAmt();
						//核心单据类型
						String sourceBillType = detailParams.getSourceBillType();
						//核心单据id
						Long sourceBillId = detailParams.getSourceBillId();
						//核心单据分录id
						Long sourceBillEntryId = detailParams.getSourceBillEntryId();
						//核心单据分录序号
						Long sourceBillEntrySeq = detailParams.getSourceBillEntrySeq();
						//核心单据编号
						String sourceBillNo = detailParams.getSourceBillNo();
						// When the bill is missing, its details are not touched and stay out of
						// the result list.
						if (null != recBill)
						{
							//汇率
							BigDecimal exchangeRate = recBill.getBigDecimal("exchangerate");
							// Defaults apply when the bill lacks values: rate 1, 10 decimal places
							// when there is no currency, and a quotation from quoteType when the
							// field is null. All of these feed QuotationHelper.callToCurrency for
							// the local amounts.
							if (exchangeRate == null)
							{
								exchangeRate = BigDecimal.ONE;
							}
							DynamicObject currency = recBill.getDynamicObject("currency");
							int round = 10;
							if (currency != null)
							{
								round = currency.getInt("amtprecision");
							}
							String quotation = recBill.getString("quotation");
							if (null == quotation)
							{
								quotation = quoteType(recBill);
							}
							//老的收款单分录解析
							DynamicObjectCollection recBillCol = recBill.getDynamicObjectCollection("entry");
							//需要新增的收款单分录
							DynamicObject recBillEntryNew = null;

							for (DynamicObject recBillEntry : recBillCol)
							{
								//找到可以匹配的收款单分录
								if (recBillEntryId.compareTo(recBillEntry.getLong("id")) == 0)
								{
									// The status is set as soon as the entry is found, whichever
									// branch follows.
									detailParams.setStatus("SUCCESS");
									detailParams.setBillno(recBill.getString("billno"));
									//如果未锁定金额等于匹配金额的话，填充对应的信息
									if (money.compareTo(recBillEntry.getBigDecimal("e_unlockamt")) == 0)
									{
										// Full match: with unlocked 100 and money 100, the entry
										// is tagged in place and no new entry is made.
										recBillEntry.set("e_matchselltag", "1");
										recBillEntry.set("e_corebilltype", sourceBillType);
										recBillEntry.set("e_corebillno", sourceBillNo);
										recBillEntry.set("e_corebillid", sourceBillId);
										recBillEntry.set("e_corebillentryid", sourceBillEntryId);
										recBillEntry.set("e_corebillentryseq", sourceBillEntrySeq);

										if ("conm_salcontract".equals(sourceBillType))
										{
											// For contracts, the entity reference is the
											// bos_entityobject whose key is the type string
											// itself, alongside the contract number and id.
											DynamicObject bosEntityobject = BusinessDataServiceHelper.loadSingle(sourceBillType, "bos_entityobject");
											recBillEntry.set("conbillentity", bosEntityobject);
											//合同单号
											recBillEntry.set("conbillnumber", sourceBillNo);
											//销售合同的id
											recBillEntry.set("conbillid", detailParams.getSourceBillId());
										}

										// The detail points back to the same entry, so
										// newBillEntryId equals the requested entry id here.
										detailParams.setBillEntryIndex(recBillEntry.getInt("seq"));
										detailParams.setNewBillEntryId(recBillEntry.getLong("id"));
									}
									else
									{
										//应收金额
										BigDecimal rceDecimal = recBillEntry.getBigDecimal("e_receivableamt");
										//应收金额减去匹配金额
										BigDecimal erceivableamt = rceDecimal.subtract(money);
										// A partial match splits the entry: the old entry keeps
										// the receivable minus money. Local amounts are recomputed
										// from each new foreign amount with the bill's rate,
										// quotation and precision.
										recBillEntry.set("e_receivableamt", erceivableamt);
										recBillEntry.set("e_receivablelocamt", QuotationHelper.callToCurrency(erceivableamt, exchangeRate, quotation, round));
										//应收与原金额的占比
										BigDecimal disCountAmtRatio = erceivableamt.divide(rceDecimal, 2, BigDecimal.ROUND_HALF_UP);
										//当前的金额占比加上新增的收款单分录的金额占比为1
										BigDecimal disCountAmtRatioNew = new BigDecimal("1").subtract(disCountAmtRatio);
										//折扣金额
										BigDecimal edisCountAmt = recBillEntry.getBigDecimal("e_discountamt");
										// Discount and fee are shared by the ratio, rounded to two
										// places. Receivable 100 and money 30 give 0.70 and 0.30,
										// so discount 10 becomes 7.00 and 3.00, and fee 5 becomes
										// 3.50 and 1.50. A zero receivable makes the divide throw,
										// and the catch then fails the whole call.
										recBillEntry.set("e_discountamt", disCountAmtRatio.multiply(edisCountAmt));
										BigDecimal feeAmt = recBillEntry.getBigDecimal("e_fee");
										recBillEntry.set("e_fee", disCountAmtRatio.multiply(feeAmt));
										recBillEntry.set("e_discountlocamt", QuotationHelper.callToCurrency(disCountAmtRatio.multiply(edisCountAmt), exchangeRate, quotation, round));
										//老的收款单分录金额设置
										BigDecimal eactAmt = erceivableamt.subtract(disCountAmtRatio.multiply(feeAmt)).subtract(disCountAmtRatio.multiply(edisCountAmt));
										// Continuing the example, the old entry's actual amount is
										// 70 − 3.50 − 7.00 = 59.50.
										recBillEntry.set("e_actamt", eactAmt);
										recBillEntry.set("e_localamt", QuotationHelper.callToCurrency(eactAmt, exchangeRate, quotation, round));
										//老的收款单分录未锁定金额，未结算金额，未结算本位币金额设置
										recBillEntry.set("e_unlockamt", recBillEntry.getBigDecimal("e_unlockamt").subtract(money));

										// Unlocked and unsettled amounts drop by the matched
										// amount; the locked and settled amounts on the old entry
										// are left as they were.
										BigDecimal eunSettledAmt = recBillEntry.getBigDecimal("e_unsettledamt").subtract(money);
										recBillEntry.set("e_unsettledamt", eunSettledAmt);
										recBillEntry.set("e_unsettledlocalamt", QuotationHelper.callToCurrency(eunSettledAmt, exchangeRate, quotation, round));
										//克隆相同数据
										recBillEntryNew = clone(recBillEntry);
										// The clone is taken after the old entry was reduced, so
										// fields not reset below carry the old entry's reduced
										// values. The sets that follow give it the matched share,
										// e.g. receivable 30 and actual 30 − 1.50 − 3.00 = 25.50.
										recBillEntryNew.set("e_receivableamt", money);
										recBillEntryNew.set("e_receivablelocamt", QuotationHelper.callToCurrency(money, exchangeRate, quotation, round));

										BigDecimal edisCountAmtNew = disCountAmtRatioNew.multiply(edisCountAmt);
										recBillEntryNew.set("e_discountamt", edisCountAmtNew);
										recBillEntryNew.set("e_discountlocamt", QuotationHelper.callToCurrency(edisCountAmtNew, exchangeRate, quotation, round));

										BigDecimal feeAmtNew = disCountAmtRatioNew.multiply(feeAmt);
										recBillEntryNew.set("e_fee", feeAmtNew);
										BigDecimal eactAmtNew = money.subtract(feeAmtNew).subtract(edisCountAmtNew);
										recBillEntryNew.set("e_actamt", eactAmtNew);
										recBillEntryNew.set("e_localamt", QuotationHelper.callToCurrency(eactAmtNew, exchangeRate, quotation, round));

										// The new entry starts fully unlocked and unsettled for
										// the matched amount, with nothing locked or settled.
										recBillEntryNew.set("e_unlockamt", money);
										recBillEntryNew.set("e_lockamt", BigDecimal.ZERO);
										recBillEntryNew.set("e_unsettledamt", money);
										recBillEntryNew.set("e_unsettledlocalamt", QuotationHelper.callToCurrency(money, exchangeRate, quotation, round));
										recBillEntryNew.set("e_settledamt", BigDecimal.ZERO);
										recBillEntryNew.set("e_settledlocalamt", BigDecimal.ZERO);

										recBillEntryNew.set("e_matchselltag", "1");
										recBillEntryNew.set("e_corebilltype", sourceBillType);
										recBillEntryNew.set("e_corebillno", sourceBillNo);
										recBillEntryNew.set("e_corebillid", sourceBillId);
										recBillEntryNew.set("e_corebillentryid", sourceBillEntryId);
										recBillEntryNew.set("e_corebillentryseq", sourceBillEntrySeq);

										if ("conm_salcontract".equals(sourceBillType))
										{
											DynamicObject bosEntityobject = BusinessDataServiceHelper.loadSingle(sourceBillType, "bos_entityobject");
											recBillEntryNew.set("conbillentity", bosEntityobject);
											recBillEntryNew.set("conbillnumber", sourceBillNo);
											recBillEntryNew.set("conbillid", detailParams.getSourceBillId());
										}
										// 给分录id消除虚拟id手动生成
										Long recBillEntryIdNew = DB.genLongId("T_CAS_ReceivingBillEntry");
										recBillEntryNew.set("id", recBillEntryIdNew);
										// The caller receives the generated id, which is the id
										// the saved entry will carry.
										detailParams.setNewBillEntryId(recBillEntryIdNew);

										// Seq and index use the size before the new entry is added
										// after the loop: three entries give seq 4.
										recBillEntryNew.set("seq", (recBillCol.size() + 1));
										detailParams.setBillEntryIndex(recBillCol.size() + 1);
									}
									detailParamsListNew.add(detailParams);
								}
							}
							// The entry is added after the loop so the collection is not changed
							// while it is being iterated; one detail adds at most one entry.
							if (null != recBillEntryNew)
							{
								recBillCol.add(recBillEntryNew);
							}
						}
						log.info("detailParams fill Data end! ");
					}
					// The bill is queued once per group, even after several details changed it.
					recBillList.add(recBill);
				}
				//不走业务服务，直接保存数据
				DynamicObject[] save = SaveServiceHelper.save(recBillList.toArray(new DynamicObject[0]));
				// The ids of saved bills drive the journal refresh and the change event; after an
				// exception the list stays empty.
				successIdList = Arrays.stream(save).map(o -> o.getLong("id")).collect(Collectors.toList());

				result.setStatus("SUCCESS");
				result.setDetails(detailParamsListNew);
				// Staged rows for the request are removed on both success and failure.
				deleteSallDetail(detailParamsList);
			}
			catch (Exception e)
			{
				log.error("e", e.getMessage());
				result.setStatus("ERROR");
				result.setErrMsg("SystemException---" + e.getMessage());
				result.setDetails(null);
				deleteSallDetail(detailParamsList);
			}
		}
		//操作成功后推送变更事件
		pushRecBillChange(successIdList, "sallMatch", serializeRecList);

		// The result is recorded after the change push, whatever its status.
		saveSallResult(sallOrderParams, result);

		return result;
	}

	/**
	 * Clears the match fields on each requested entry by id, in a new transaction, without
	 * touching amounts, so an entry split by a match stays split. It then refreshes journals and
	 * pushes the change event like sallOrderMatch, but records no result and deletes no staged
	 * rows.
	 */
	private SallOrderMatchResult sallCanceMatch(SallOrderParams sallOrderParams)
	{
		SallOrderMatchResult result = new SallOrderMatchResult();
		List<SallDetailParams> detailParamsList = sallOrderParams.getDetails();
		// Grouping gives one bill load and one save per bill id.
		Map<Long, List<SallDetailParams>> billAndDetailBenaMap = detailParamsList.stream().collect(Collectors.groupingBy(e -> e.getBillId()));
		List<DynamicObject> recBillList = new ArrayList<>(10);
		List<Long> successIdList = new ArrayList<>(10);

		List<String> serializeRecList = new ArrayList<>(10);
		try (TXHandle h = TX.requiresNew())
		{
			try
			{
				for (Iterator<Map.Entry<Long, List<SallDetailParams>>> iterator = billAndDetailBenaMap.entrySet().iterator(); iterator.hasNext();)
				{
					Map.Entry<Long, List<SallDetailParams>> entry = iterator.next();

					Long recBillId = entry.getKey();
					DynamicObject recBill = BusinessDataServiceHelper.loadSingle(recBillId, "cas_recbill");
					// Pre-change snapshot for pushchgsave, taken before the entries are cleared.
					String serializeRec = SerializeHelper.serializeDynamicObj(recBill);
					serializeRecList.add(serializeRec);
					for (SallDetailParams detailParams : entry.getValue())
					{
						//收款单分录id
						Long recBillEntryId = detailParams.getBillEntryId();
						if (null != recBill)
						{
							DynamicObjectCollection recBillCol = recBill.getDynamicObjectCollection("entry");
							for (DynamicObject recBillEntry : recBillCol)
							{
								if (recBillEntryId.compareTo(recBillEntry.getLong("id")) == 0)
								{
									// Resets the tag and the core and contract references to empty
									// or zero, so the entry no longer trips the core bill number
									// and match tag checks of a later matchValidate.
									recBillEntry.set("e_matchselltag", "0");
									recBillEntry.set("e_corebilltype", null);
									recBillEntry.set("e_corebillno", "");
									recBillEntry.set("e_corebillid", "");
									recBillEntry.set("conbillentity", null);
									recBillEntry.set("conbillnumber", "");
									recBillEntry.set("conbillid", 0);
									recBillEntry.set("e_corebillentryid", 0);
									recBillEntry.set("e_corebillentryseq", 0);
								}
							}
						}
					}
					recBillList.add(recBill);
				}
				//不走业务服务，直接保存数据
				DynamicObject[] save = SaveServiceHelper.save(recBillList.toArray(new DynamicObject[0]));
				successIdList = Arrays.stream(save).map(o -> o.getLong("id")).collect(Collectors.toList());

				result.setStatus("SUCCESS");
				// Returns the input details as given; this method sets no per-detail status.
				result.setDetails(detailParamsList);
			}
			catch (Exception e)
			{
				// A failure returns ERROR with no details, and successIdList stays empty.
				log.error("e", e.getMessage());
				result.setStatus("ERROR");
				result.setErrMsg("SystemException" + e.getMessage());
				result.setDetails(null);
			}
		}
		//操作成功后推送变更事件
		pushRecBillChange(successIdList, "sallCanceMatch", serializeRecList);
		return result;
	}

	/**
	 * Copies the entry through OrmUtils with its own entity type, so the copy fits the same entry
	 * collection.
	 */
	private static DynamicObject clone(DynamicObject info)
	{
		final DynamicObject clone = (DynamicObject) OrmUtils.clone(info, info.getDataEntityType(), true, true);
		return clone;
	}

	/**
	 * Deletes staged cas_salldetail rows by the request's salldetailid values.
	 */
	private static void deleteSallDetail(List<SallDetailParams> detailParamsList)
	{
		List<Long> getSallDetailIdList = detailParamsList.stream().map(o -> o.getSallDetailId()).collect(Collectors.toList());
		DeleteServiceHelper.delete("cas_salldetail", new QFilter[] { new QFilter("salldetailid", "in", getSallDetailIdList) });
	}

	/**
	 * Refreshes journals for the saved bills, then runs the pushchgsave operation on them in a
	 * separately named new transaction. The options carry the snapshots as JSON, source "sm" and
	 * the operate name. Errors from the operation are logged and swallowed, so they never change
	 * the caller's result. The operation call is made even when no bill was saved.
	 */
	private static void pushRecBillChange(List<Long> successIdList, String operate, List<String> serializeRecList)
	{
		if (successIdList.size() > 0)
		{
			DynamicObjectType type = EntityMetadataCache.getDataEntityType("cas_recbill");
			// Bills are reloaded after saving so the journals see the saved entries, including
			// split ones.
			DynamicObject[] recBillObjs = BusinessDataServiceHelper.load(successIdList.toArray(), type);
			for (DynamicObject recBillObj : recBillObjs)
			{
				// 添加流水变更逻辑
				updateJournal(recBillObj);
			}
		}

		try (TXHandle h = TX.requiresNew("pushRecBillChange"))
		{
			try
			{
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue("serializeRecList", JSON.toJSONString(serializeRecList));
				operateOption.setVariableValue("source", "sm");
				operateOption.setVariableValue("operate", operate);
				OperationServiceHelper.executeOperate("pushchgsave", "cas_recbill", successIdList.toArray(new Long[0]), operateOption);
			}
			catch (Exception e)
			{
				log.error("e", "SallOrderMatchRecParamsImpl----" + e.getMessage());
			}
		}
	}

	/**
	 * Writes one cas_salldetailparams row per call, keyed by batch number. The full result JSON
	 * goes in message_tag and CasHelper.subFlag of the same JSON goes in message; successflag is
	 * "1" whatever the result status.
	 */
	private static void saveSallResult(SallOrderParams sallOrderParams, SallOrderMatchResult result)
	{
		DynamicObject sallResultObj = new DynamicObject(MetadataServiceHelper.getDataEntityType("cas_salldetailparams"));
		sallResultObj.set("batchnumber", sallOrderParams.getBatchNumber());
		sallResultObj.set("message", CasHelper.subFlag(JSON.toJSONString(result)));
		sallResultObj.set("message_tag", JSON.toJSONString(result));
		sallResultObj.set("successflag", "1");
		SaveServiceHelper.save(new DynamicObject[] { sallResultObj });
	}

	/**
	 * Copies settlement data, dates, payer details and one line per receipt entry into the
	 * journals sourced from this bill, only for bills whose status matches BillStatusEnum.PAY. A
	 * bank account takes precedence over a cash account; with neither, nothing is updated.
	 */
	private static void updateJournal(DynamicObject bill)
	{
		// 只对已收的流水生效
		if (!BillStatusEnum.PAY.getValue().equals(bill.getString("billstatus")))
		{
			return;
		}

		DynamicObject[] journals = null;
		QFilter filters = new QFilter("sourcebilltype", "=", "cas_recbill").and("sourcebillid", "=", bill.getPkValue());

		// 更新银行流水
		if (bill.getDynamicObject("accountbank") != null)
		{
			// The bank journal loads every property listed by EntityPropertyHelper; the cash
			// journal loads a fixed list that covers each field written below.
			journals = BusinessDataServiceHelper.load("cas_bankjournal", String.join(",", EntityPropertyHelper.getEntryPropertys("cas_bankjournal", "")), new QFilter[] { filters });
		}
		else if (bill.getDynamicObject("accountcash") != null) // 更新现金流水
		{
			journals = BusinessDataServiceHelper.load("cas_cashjournal", "id,settlementtype,settlementnumber,direction,bizdate,bookdate,oppunit,oppacctnumber,oppbank,org,accountbank,entry.e_amount,entry.e_localamount,entry.e_fundflowitem", new QFilter[] { filters });
		}

		if (journals == null)
		{
			return;
		}

		for (DynamicObject journal : journals)
		{
			// 结算方式
			journal.set("settlementtype", bill.get("settletype"));
			// 结算号
			journal.set("settlementnumber", bill.get("settletnumber"));
			// 业务日期
			journal.set("bizdate", bill.get("bizdate"));
			// 入账时间
			int CS104 = SystemParameterHelper.getParameterInteger(bill.getDynamicObject("org").getLong("id"), "cs104");
			// The cs104 parameter is read from the bill's org for each journal; bookdate follows
			// bizdate only when the parameter is 1 and is otherwise left as loaded.
			if (1 == CS104)
			{
				journal.set("bookdate", bill.get("bizdate"));
			}
			// 对方户名
			journal.set("oppunit", bill.get("payername"));
			// 对方账号
			journal.set("oppacctnumber", bill.get("payeracctbanknum"));
			// 对方开户行
			DynamicObject payerBank = bill.getDynamicObject("f7_payerbank");
			// The bank name comes from the referenced payer bank when it is set, else from the
			// bill's text field.
			if (payerBank != null)
			{
				journal.set("oppbank", payerBank.getString("name"));
			}
			else
			{
				journal.set("oppbank", bill.getString("payerbankname"));
			}
			// 资金流向项目
			DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
			DynamicObjectCollection journalEntrys = journal.getDynamicObjectCollection("entry");
			// Entries are rebuilt rather than patched. After a split, a bill with two entries
			// gives two journal lines, each carrying its entry's actual and local amounts and fund
			// flow item.
			journalEntrys.clear();
			for (int i = 0; i < entry.size(); i++)
			{
				DynamicObject journalEntry = journalEntrys.addNew();
				DynamicObject recentryInfo = entry.get(i);
				journalEntry.set("e_amount", recentryInfo.getBigDecimal("e_actamt"));
				journalEntry.set("e_localamount", recentryInfo.getBigDecimal("e_localamt"));
				journalEntry.set("e_fundflowitem", recentryInfo.getDynamicObject("e_fundflowitem"));
			}
		}

		// Saves all journals of the bill, then CasBankJournalHelper.updateBillValue runs on the
		// same array.
		SaveServiceHelper.save(journals);
		CasBankJournalHelper.updateBillValue(journals);
	}

	/**
	 * Returns "1" only when currency, base currency, rate table and rate date are all set and the
	 * rate map's quoteType is Boolean true; otherwise returns "0". The value is passed as the
	 * quotation to QuotationHelper.callToCurrency.
	 */
	private String quoteType(DynamicObject recBill)
	{
		DynamicObject currency = recBill.getDynamicObject("currency");
		DynamicObject baseCurrency = recBill.getDynamicObject("basecurrency");
		DynamicObject exRateTable = recBill.getDynamicObject("exratetable");
		Date exRateDate = (Date) recBill.get("exratedate");
		// 获取标价方式
		String quoteType = "0";
		if (currency != null && baseCurrency != null && exRateTable != null && exRateDate != null)
		{
			Map<String, Object> exchangeRateByRules = BaseDataServiceHelper.getExchangeRateMap(currency.getLong("id"), baseCurrency.getLong("id"), exRateTable.getLong("id"), exRateDate);
			if (exchangeRateByRules.get("quoteType") != null && (Boolean) exchangeRateByRules.get("quoteType"))
			{
				quoteType = "1";
			}
		}
		return quoteType;
	}
}
