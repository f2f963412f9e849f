/*
 * Fills in the bill created by pushing down a receipt bill, adding amounts, acceptor data and bank
 * data that field mapping leaves open. afterBuildQueryParemeter adds the payer fields to the push
 * query. afterFieldMapping then walks each target bill, reloads its source receipt bill and fills
 * fields in a fixed order: amounts, acceptor defaults by settlement type, drawer bank from the
 * payer account number, then from the payer bank reference, and last the receiver account and
 * bank. Several steps read values that earlier steps wrote, such as drawerbank, so reordering them
 * changes the result.
 */
package kd.fi.cas.formplugin.paybill.convert;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 收款单下推转换插件
 */
public class RecevieBillRecbookConverter extends AbstractConvertPlugIn {

    /**
     * The source field keys are joined by commas and passed to addSrcField as one string.
     */
    protected String getSourceKey() {
        //源单字段 组织，付款银行账号，付款银行
        return "org,payeracctbank,f7_payeracctbank";
    }

    protected String getTargetKey() {
        //目标单据字段 出票人账户名称，出票银行，出票银行行号
        return "draweraccountname,drawerbank,drawerbankno";
    }

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // Requests the organisation and payer bank fields from the source, so the conversion query
        // returns them along with the mapped fields.
        e.addSrcField(getSourceKey());
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = this.getTgtMainType().getName();
        // Only entities of the main target type are processed, and each one is a generated bill.
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            // ConvertSource holds the source rows merged into this target bill. Only the first
            // row's id is used, so a bill built from several receipt bills takes its data from the
            // first one.
            List<DynamicObject> srcRows = (List) billDataEntity.getValue("ConvertSource");
            Object pkValue = ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRows.get(0));
            // The full receipt bill is loaded again because settlement type, amounts, payer
            // account number and payer bank are read from it rather than from the mapped rows.
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(pkValue, "cas_recbill");
            //结算方式
            DynamicObject type = sourceBill.getDynamicObject("settletype");
            //实收金额
            BigDecimal actrecamt = sourceBill.getBigDecimal("actrecamt");
            //是否拆分
            targetBill.set("issplit", '0');
            //现金流量金额
            targetBill.set("casamount", actrecamt);
            //上游单据内金额
            targetBill.set("supperbillamount", actrecamt);
            String settlementType = type.getString("settlementtype");
            // isBussiness is computed once and reused in the account and payer bank steps below.
            // Commercial drafts fill acceptor fields by name, and bank drafts fill them by bank
            // references.
            boolean isBussiness = SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType);
            if (isBussiness) {
                //承兑人名称
                String acceptername = targetBill.getString("acceptername");
                if (EmptyUtil.isEmpty(acceptername)) {
                    // For a commercial draft with no acceptor name, the drawer name is reused as
                    // the acceptor name.
                    targetBill.set("acceptername", targetBill.get("drawername"));
                }
            } else if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
                //承兑银行
                DynamicObject accepterbebank = targetBill.getDynamicObject("accepterbebank");
                if (EmptyUtil.isEmpty(accepterbebank)) {
                    // At this point drawerbank holds the value from field mapping. The account
                    // lookup further down may fill it later, after these copies have already been
                    // made.
                    targetBill.set("accepterbebank", targetBill.get("drawerbank"));
                }
                //承兑人开户行
                DynamicObject accepterbank = targetBill.getDynamicObject("accepterbank");
                if (EmptyUtil.isEmpty(accepterbank)) {
                    targetBill.set("accepterbank", targetBill.get("drawerbank"));
                }
                //承兑银行名称取出票银行名称
                DynamicObject drawerbankDy = (DynamicObject) targetBill.get("drawerbank");
                // The acceptor bank name is taken from the drawer bank's name field only when a
                // drawer bank reference exists.
                if (EmptyUtil.isNoEmpty(drawerbankDy)) {
                    String accepterbankname = targetBill.getString("accepterbankname");
                    if (EmptyUtil.isEmpty(accepterbankname)) {
                        targetBill.set("accepterbankname", drawerbankDy.getString("name"));
                    }
                }

            }
            //付款人所属银行账号 -》付款账号 , 开户银行
            if (!CasHelper.isEmpty(sourceBill.getString("payeracctbanknum"))) {
                // Looks up the bank account record whose number equals the payer's account number.
                // If several records match, the first one returned is used.
                QFilter filter = new QFilter("bankaccountnumber", "=", sourceBill.getString("payeracctbanknum"));
                DynamicObject[] accountBank = BusinessDataServiceHelper.load(
                        "bd_accountbanks",
                        "id,bankaccountnumber,bank",
                        new QFilter[]{filter}
                );
                if (null != accountBank && accountBank.length != 0) {
                    DynamicObject acct = accountBank[0];
                    //银行账户对应基础资料信息
                    DynamicObject bank = acct.getDynamicObject("bank");
                    if (null != bank) {
                        //通联行号
                        DynamicObjectHelper.setValueIfAbsent(targetBill, "drawerbankno", bank.get("union_number"));
                        // bebank is the bank reference on the account's bank record. It feeds
                        // drawerbank and, for cheques, the drawer.
                        Object beBank = bank.get("bebank");
                        //开户银行
                        DynamicObjectHelper.setValueIfAbsent(targetBill, "drawerbank", beBank);
                        // For cheque settlement the drawer is overwritten unconditionally, unlike
                        // the neighbouring fields.
                        if (SettleMentTypeEnum.CHECK.getValue().equals(type.get("settlementtype"))) {
                            //当结算方式为支票时，需把开户银行自动交给出票人
                            targetBill.set("drawer", beBank);
                        }
                        if (!isBussiness) {
                            DynamicObjectHelper.setValueIfAbsent(targetBill, "accepterbankno", bank.get("union_number"));
                            DynamicObjectHelper.setValueIfAbsent(targetBill, "accepterbankno",
                                    null != beBank ? ((DynamicObject) beBank).get("name") : "");
                            DynamicObjectHelper.setValueIfAbsent(targetBill, "accepterbankname", null != beBank ? ((DynamicObject) beBank).get("name") : "");
                        }
                    }
                }
            }
            //付款人开户行 -》付款开户行
            if (!CasHelper.isEmpty(sourceBill.get("f7_payerbank"))) {
                // The payer bank reference is handled after the account lookup, so for
                // drawerbankno and the acceptor fields the account-derived values are offered
                // first.
                DynamicObject drawerbank = (DynamicObject) sourceBill.getDynamicObject("f7_payerbank");
                //通联行号
                DynamicObjectHelper.setValueIfAbsent(targetBill, "drawerbankno", drawerbank.get("union_number"));
                DynamicObjectHelper.setValueIfAbsent(targetBill, "deliveropenbanknum", drawerbank.get("union_number"));
                // For commercial drafts the acceptor bank is overwritten with the payer bank. For
                // other types only the acceptor bank number is offered.
                if (!isBussiness) {
                    //非商业汇票时，只补充承兑银行行号
                    DynamicObjectHelper.setValueIfAbsent(targetBill, "accepterbankno", drawerbank.get("union_number"));
                } else {
                    targetBill.set("accepterbank", drawerbank);
                    DynamicObjectHelper.setValueIfAbsent(targetBill, "accepterbankname", drawerbank.get("name"));
                    DynamicObjectHelper.setValueIfAbsent(targetBill, "accepterbankno", drawerbank.get("union_number"));
                }
            }
            // The receiver account comes from field mapping. An empty value or "0" counts as no
            // account and leads to the default-account branch.
            String recount = targetBill.getString("receiveraccount");
            if (!CasHelper.isEmpty(recount) && !"0".equals(recount)) {
                QFilter filter = new QFilter("bankaccountnumber", "=", recount);
                DynamicObject[] accountBank = BusinessDataServiceHelper.load(
                        "bd_accountbanks",
                        "id,bankaccountnumber,bank",
                        new QFilter[]{filter}
                );
                if (null == accountBank || accountBank.length == 0) {
                    // When no account record matches, the receiver bank stays as mapped and
                    // processing moves on to the next target bill.
                    continue;
                }
                // The dotted keys read the bank record's bebank and union_number through the
                // account's bank reference. receiverbank is overwritten, while the bank number
                // goes through setValueIfAbsent.
                DynamicObject acct = accountBank[0];
                //收款银行
                targetBill.set("receiverbank", acct.get("bank.bebank"));
                //收款银行行号
                DynamicObjectHelper.setValueIfAbsent(targetBill, "receiverbankno", acct.get("bank.union_number"));
            } else {
                // Without a receiver account, the default receiving account of the source bill's
                // organisation with normal status is used. If several match, the first one is
                // taken.
                DynamicObject org = (DynamicObject) sourceBill.getDynamicObject("org");
                QFilter filter = new QFilter("company", "=", org.getPkValue());
                QFilter recFilter = new QFilter("isdefaultrec", "=", true);
                QFilter statusFilter = new QFilter("acctstatus", "=", "normal");
                DynamicObject[] accountBank = BusinessDataServiceHelper.load(
                        "bd_accountbanks",
                        "id,bankaccountnumber,bank,isdefaultrec",
                        new QFilter[]{filter, recFilter, statusFilter}
                );
                if (null != accountBank && accountBank.length > 0) {
                    DynamicObjectHelper.setValueIfAbsent(targetBill, "receiveraccount", accountBank[0].get("bankaccountnumber"));
                    // Here too receiverbank is overwritten, while the account and the bank number
                    // go through setValueIfAbsent.
                    targetBill.set("receiverbank", accountBank[0].get("bank.bebank"));
                    DynamicObjectHelper.setValueIfAbsent(targetBill, "receiverbankno", accountBank[0].get("bank.union_number"));
                }
            }
        }
    }
}
