/*
 * Filters the source rows of a receipt-bill push and then fills in a missing settlement type on
 * the generated bills. afterGetSourceData collects the source entry ids already recorded on
 * existing cas_recbill entries. It then drops each source row whose entry appears there, or whose
 * openorg equals its e_settleorg. afterFieldMapping goes through the mapped bills of the target
 * main entity and sets a default settlement type only where that field is empty.
 */
package kd.fi.cas.formplugin.recbill.convert;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款单下推虚拟收款单的转换插件。
 */
public class RecevieBillToVirtualRecBillConverter extends AbstractConvertPlugIn
{
	@Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e)
    {
		super.afterGetSourceData(e);
		List<DynamicObject> sourceRows = e.getSourceRows();
		Map<String,DynamicProperty> fldProperties = e.getFldProperties();
		// The bill id of every source row is collected, so the rows may come from several receipt
		// bills.
		List<Long> sourceIdList = new ArrayList<Long>(10);
		for(DynamicObject sourceData : sourceRows){
			// The id is read through the field-property map because source row values are keyed by
			// those properties, and the string is turned into a Long for the sourcebillid filter.
			String id = sourceData.getString(fldProperties.get("id"));
			sourceIdList.add(Long.valueOf(id));
		}
		QFilter idFilter = new QFilter("sourcebillid","in",sourceIdList);
		// Every receipt bill already pushed from these source bills is loaded so that its entries'
		// source entry ids can be collected.
		DynamicObject[] pushBills = BusinessDataServiceHelper.load("cas_recbill", "id,entry,entry.e_sourcebillentryid", new QFilter[]{idFilter});
		List<Long> entryIdList = new ArrayList<Long>(10);
		// When no pushed bill matches, entryIdList stays empty and no source row is removed as
		// already pushed.
		if(!EmptyUtil.isEmpty(pushBills) && pushBills.length>0){
			for(DynamicObject pushBill : pushBills){
				DynamicObjectCollection entryList = pushBill.getDynamicObjectCollection("entry");
				for(DynamicObject entry : entryList){
					Long sourcebillEntryId = (Long)entry.getLong("e_sourcebillentryid");
					// Entries whose source entry id is unset or zero are skipped, so they can
					// never match a source row.
					if(!EmptyUtil.isEmpty(sourcebillEntryId) && sourcebillEntryId.longValue()!=0){
						entryIdList.add(sourcebillEntryId);
					}
				 }
			}
		}
		// An explicit iterator lets rows be dropped from sourceRows in place through
		// iterators.remove() while walking it.
		Iterator<DynamicObject> iterators = sourceRows.iterator();
		while(iterators.hasNext()){
			DynamicObject sourceRow = iterators.next();
			String openorg = sourceRow.getString(fldProperties.get("openorg"));
			String settleOrg = sourceRow.getString(fldProperties.get("e_settleorg"));
			String entryId = sourceRow.getString(fldProperties.get("entry.id"));
			// 已下推过的源单分录不再重复生成
			if(!EmptyUtil.isEmpty(entryIdList) && entryIdList.size()>0 && entryIdList.contains(Long.valueOf(entryId))){
				iterators.remove();
				continue;
			}
			// 过滤掉 openorg 与结算组织相同的源单行
			if(openorg != null && settleOrg != null && openorg.equals(settleOrg)){
				iterators.remove();
			}
		}
	}

	@Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e){
		super.afterFieldMapping(e);
		// The target main type name selects the bill-level data entities, not entry-level ones,
		// from the extended data set.
		String targetEntityNumber = getTgtMainType().getName();
		//获取主表实体
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
			DynamicObject targetBill = billDataEntity.getDataEntity();
			DynamicObject settleType = targetBill.getDynamicObject("settletype");
			//  若目标单结算方式为空，则取结算类型为“14”的结算方式进行字段赋值。
			if (EmptyUtil.isEmpty(settleType)){
				// This query runs again for every target bill whose settletype is empty.
				DynamicObject settlementtype =	BusinessDataServiceHelper.loadSingle("bd_settlementtype","id",new QFilter[]{new QFilter("settlementtype","=","14")});
				targetBill.set("settletype",settlementtype);
			}
		}
	}
}
