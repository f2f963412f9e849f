/*
 * Fills each payable bill built from a payment bill ("cas_paybill") once field mapping is done.
 * afterBuildQueryParemeter adds the source org and payer account to the conversion query.
 * afterFieldMapping then reloads the whole source bill from the first source row's id. It copies
 * the paid amount and usage into the target and picks a draft bill type from the source settlement
 * type; draftbilltypeChange maps that type to a "bos_billtype". It also fills drawer and acceptor
 * bank data from the payer account (or the org's default payment account) through setValue, and
 * sets the receiver bank from the payee bank number.
 */
package kd.fi.cas.formplugin.paybill.convert;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.consts.CdmBizConstant;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 付款单生成应付票据
 */
public class PaymentBillRecbookConverter extends AbstractConvertPlugIn {
	
    /**
     * Both keys go to addSrcField as one comma-separated string, so org and payer account are read
     * together with the source rows.
     */
    protected String getSourceKey() {
        return "org,payeracctbank";
    }

    protected String getTargetKey() {
        return "draweraccount,drawerbankname,drawerbankno,payeetype";
    }

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        e.addSrcField(getSourceKey());
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        // Target bills are looked up by the target main entity's name. Each ExtendedDataEntity
        // holds one target bill, with its source rows stored under "ConvertSource".
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);

        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();//目标单

            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");//源单数据行
            // Only the first source row's id is used, so at least one row must exist. The bill is
            // reloaded in full because fields read below, such as settletype, actpayamt, usage,
            // payeebank and recbanknumber, are not in the added query fields.
            Object pkValue = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRows.get(0)); //源单id
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(pkValue, "cas_paybill");

            // The settlement type must be present: its pk drives the bill type query, and its
            // "settlementtype" value drives the business and check branches, both with no null
            // check.
            DynamicObject type = sourceBill.getDynamicObject("settletype");
            
            BigDecimal actpayamt = sourceBill.getBigDecimal("actpayamt");
            //付款金额和原单金额保持一致
            targetBill.set("casamount", actpayamt);
            // Both amount fields get the same value, so a source paid amount of 500 puts 500 in
            // casamount and 500 in supperbillamount.
            targetBill.set("supperbillamount",actpayamt);
            //是否拆单默认不是
            targetBill.set("issplit", '0');
            //处理描述字段
            String description = targetBill.getString("description");
            // A description already produced by mapping is kept; the source usage only fills an
            // empty one.
            if(EmptyUtil.isEmpty(description)){
                targetBill.set("description", sourceBill.getString("usage"));
            }
          //根据结算方式设置默认票据类型
            DynamicObject[] dynObjWithId = BusinessDataServiceHelper.load("cdm_billtype", //票据类型
                    "id,settlementtype,billmedium",
                    new QFilter[]{new QFilter("settlementtypebd.fbasedataid.id", "=", type.getPkValue()),
                            new QFilter("enable", "=", "1")
                    });
            // Several enabled bill types may be linked to the settlement type, and the first
            // returned is used. When none match, draftbilltype and billtype keep their mapped
            // values.
            if(dynObjWithId.length!=0){
                targetBill.set("draftbilltype", dynObjWithId[0]);
                draftbilltypeChange(dynObjWithId[0],targetBill);
            }
            // Decides the acceptor fields: for commercial acceptance, the acceptor name comes from
            // the drawer company. Otherwise the acceptor bank data is copied from the drawer's
            // bank, both below and in setValue.
            Boolean isBusiness =  SettleMentTypeEnum.BUSINESS.getValue().equals(type.get("settlementtype"));
           //商业承兑汇票
           if(isBusiness){
               //商业承兑汇票，承兑人名称默认取出票人名称
               DynamicObject  drawercompany = targetBill.getDynamicObject("drawercompany");
               if( drawercompany != null){
                   targetBill.set("acceptername",drawercompany.getString("name"));
               }
           }
            //设置出票人默认账号
            if(CasHelper.isEmpty(sourceBill.get("payeracctbank"))){
                // With no payer account on the source, the drawer account is the org's account
                // that is marked default-pay and has normal status. The first match goes to
                // setValue, and if none match the drawer fields stay as mapped.
                DynamicObject org = sourceBill.getDynamicObject("org");
                QFilter filter = new QFilter("company", "=", org.getPkValue());
                QFilter deffilter = new QFilter("isdefaultpay", "=", "1");
                QFilter statusFilter = new QFilter("acctstatus", "=", "normal");
                DynamicObject[] accountBank = BusinessDataServiceHelper.load("bd_accountbanks",// 银行账号
                        "id,bankaccountnumber,bank,isdefaultpay",
                        new QFilter[]{filter, deffilter,statusFilter});
                if (null != accountBank && accountBank.length>0) {
                   setValue(targetBill,accountBank[0],type.getString("settlementtype"));
                } 
            }
            else{
                // With an explicit payer account, the account is found again by its number. This
                // branch sets only the bank union number (plus drawerorg for checks), so
                // draweraccount and drawerbankname come from mapping alone.
                DynamicObject accountBank = sourceBill.getDynamicObject("payeracctbank");
                QFilter filter = new QFilter("bankaccountnumber", "=",accountBank.getString("number"));
                DynamicObject[] acctBank = BusinessDataServiceHelper.load("bd_accountbanks",// 银行账号
                        "id,bankaccountnumber,bank",
                        new QFilter[]{filter});
                if (acctBank != null && acctBank.length > 0) {
                    DynamicObject bank = acctBank[0];
                    targetBill.set("drawerbankno", bank.get("bank.union_number"));
                   
                    if(!isBusiness){
                        targetBill.set("accepterbankno", bank.get("bank.union_number"));
                    }
                    if(SettleMentTypeEnum.CHECK.getValue().equals(type.get("settlementtype"))){
                        targetBill.set("drawerorg", bank.get("bank"));
                    }
                    
                } 
            }
            // The receiver bank is filled only when the source has a payee bank number but no
            // payee bank. The first "bd_finorginfo" whose union number matches supplies its
            // bebank.
            if(CasHelper.isEmpty(sourceBill.get("payeebank")) && !CasHelper.isEmpty(sourceBill.get("recbanknumber"))){
                QFilter filter = new QFilter("union_number", "=", sourceBill.get("recbanknumber"));
                DynamicObject[] finOrgInfos = BusinessDataServiceHelper.load("bd_finorginfo",// 金融机构
                        "id,bebank",
                        new QFilter[]{filter});
                if (finOrgInfos != null && finOrgInfos.length > 0) {
                    targetBill.set("receiverbank", finOrgInfos[0].getDynamicObject("bebank"));
                }
            } 
        }
    }
    /**
     * 设置默认值
     * @param targetBill
     * @param accountBank
     * @param settleType
     */
    private void setValue(DynamicObject targetBill,DynamicObject accountBank,String settleType){
        // Bank name and union number are always set. For checks, the bank and account number go
        // into drawerorg and draweraccountname and the method returns early. Commercial acceptance
        // gets draweraccount only. Any other type also copies the drawer bank into the three
        // acceptor fields.
        targetBill.set("drawerbankname", accountBank.get("bank.name"));
        targetBill.set("drawerbankno", accountBank.get("bank.union_number"));
        if(SettleMentTypeEnum.CHECK.getValue().equals(settleType)){
            targetBill.set("drawerorg", accountBank.get("bank"));
            targetBill.set("draweraccountname", accountBank.get("bankaccountnumber"));
            return;
        }
        targetBill.set("draweraccount", accountBank);
        if(!SettleMentTypeEnum.BUSINESS.getValue().equals(settleType)){
            targetBill.set("acceptername", accountBank.get("bank.name"));
            targetBill.set("accepterbankname", accountBank.get("bank.name"));
            targetBill.set("accepterbankno", accountBank.get("bank.union_number"));
        }
    }
    

    /**
     * 根据票据类型的结算方式和介质设置单据类型
     *
     * @Param [draftbilltypeDO, targetBill]
     **/
    private void draftbilltypeChange(DynamicObject draftbilltypeDO, DynamicObject targetBill) {
        // The bill type id starts at the bank paper type, and any settlement type not matched
        // below keeps it. For bank and commercial drafts, billmedium "1" selects paper and any
        // other value, null included, selects electronic. For example, business with billmedium
        // "2" gives PAYABLEBILL_BUSINESS_ELECT; check and promissory each have one fixed type.
        if (EmptyUtil.isNoEmpty(draftbilltypeDO)) {
            String settlementtype = draftbilltypeDO.getString("settlementtype");
            long billtypeId = CdmBizConstant.PAYABLEBILL_BANK;
            String billMedium = draftbilltypeDO.getString("billmedium");
            //默认是纸票
            if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue())) {
                if ("1".equals(billMedium)) {
                    billtypeId = CdmBizConstant.PAYABLEBILL_BANK;
                } else {
                    billtypeId = CdmBizConstant.PAYABLEBILL_BANK_ELECT;
                }
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {
                if ("1".equals(billMedium)) {
                    billtypeId = CdmBizConstant.PAYABLEBILL_BUSINESS;
                } else {
                    billtypeId = CdmBizConstant.PAYABLEBILL_BUSINESS_ELECT;
                }
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())) {
                billtypeId = CdmBizConstant.PAYABLEBILL_CHECK;
            } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.PROMISSORY.getValue())) {
                billtypeId = CdmBizConstant.PAYABLEBILL_PROMISSORY;
            }
            // The chosen "bos_billtype" replaces the mapped billtype on the target.
            DynamicObject dyBilltype =
                    BusinessDataServiceHelper.loadSingle(billtypeId, "bos_billtype");
            targetBill.set("billtype", dyBilltype);
        }
    }

}
