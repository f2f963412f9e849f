/*
 * Performs manual reconciliation between selected bank statement rows and bank journal rows on a
 * form view. checkByHand collects the selected primary keys and loads both sets of records. It
 * stops the match when validateBizDate reports a balance adjustment status, unless the org
 * parameter read by checkAdjustByDate is true. It then sums credits and debits per side and
 * applies the amount rule chosen by checkType. On success InsertCheckedResult builds one
 * cas_checkedresult record, saves it and flags the source rows inside one transaction, using the
 * form's org, accountbank and currency values.
 */
package kd.fi.cas.formplugin.check;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.BalanceAdjustHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.EntityPropertyHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.StringUtils;

public class CheckByHandHelper {


    /**
     * Reads org, bank account and currency from the form model and asks BalanceAdjustHelper for
     * the latest balance adjustment for that combination; getValue passes null through for an
     * empty field.
     */
    public static DynamicObject getLastBalanceAdjust(IFormView view){
        DynamicObject org = getValue(view, "org");
        DynamicObject accountBank = getValue(view, "accountbank");
        DynamicObject currency = getValue(view, "currency");
        return BalanceAdjustHelper.getLastBalanceAdust(org, accountBank, currency);

    }

    private static final Log logger = LogFactory.getLog(CheckByHandHelper.class);

    /**
     * Returns true when nothing is saved because a side is empty, or when the match was saved;
     * returns false after showing a tip notification when a rule fails. checkType "1" needs
     * statement credit to equal journal debit and statement debit to equal journal credit, "2"
     * compares the net difference of each side, and "3" checks only one side, whose own credits
     * and debits must balance.
     */
    public static Boolean checkByHand(ListSelectedRowCollection stateBillRows,
                                      ListSelectedRowCollection journalBillRows, String checkType, IFormView view) {
        logger.info("===========手工勾对开始===============");
        Set<Long> stateBillIds = getBillIdsFomRow(stateBillRows);
        Set<Long> journalBillIds = getBillIdsFomRow(journalBillRows);
        // Except for type "3", both sides need at least one selected row; with either side empty
        // the method returns true without saving, while type "3" goes on with one side empty.
        if (!"3".equals(checkType) && (stateBillIds.size() == 0 || journalBillIds.size() == 0)) {
            return true;
        }
        //查询对账单数据
        DynamicObjectCollection stateColls = getDynamicObjectColls("cas_bankstatement", stateBillIds);
        //查询日记账数据
        DynamicObjectCollection journalColls = getDynamicObjectColls("cas_bankjournal", journalBillIds);
        // Non-empty only when the latest balance adjustment exists and every selected row with a
        // date falls on or before that adjustment's bizdate; the value is then the adjustment's
        // billstatus.
        String validateMsg = validateBizDate(view, stateColls, journalColls);
        DynamicObject dataEntity = view.getModel().getDataEntity();
        long orgId = dataEntity.getDynamicObject("org").getLong("id");
        // When the org's boolean parameter cs095 is true the status block is skipped entirely.
        // Otherwise any non-empty status stops the match, and the message says submitted when it
        // equals BillStatusEnum.SUBMIT's value and approved for any other status.
        if (!checkAdjustByDate(orgId) && CasHelper.isNotEmpty(validateMsg)) {
            view.showTipNotification(String.format(ResManager.loadKDString("余额调节表%s，不允许勾对", "CheckByHandHelper_4", "fi-cas-formplugin", new Object[0]), BillStatusEnum.SUBMIT.getValue().equals(validateMsg) ? ResManager.loadKDString("已提交", "CheckByHandHelper_5", "fi-cas-formplugin", new Object[0]) : ResManager.loadKDString("已审批", "CheckByHandHelper_6", "fi-cas-formplugin", new Object[0])));
            return false;
        }

        // amountMap always puts both keys, so none of the four sums below is null; for example
        // statement rows with credit 100 and 50 give stateSumCredit 150.
        Map<String, BigDecimal> stateAmountMap = amountMap(stateColls);
        Map<String, BigDecimal> journalAmountMap = amountMap(journalColls);
        BigDecimal stateSumCredit = stateAmountMap.get("creditamount");
        BigDecimal stateSumdebit = stateAmountMap.get("debitamount");
        BigDecimal journalSumCredit = journalAmountMap.get("creditamount");
        BigDecimal journalSumdebit = journalAmountMap.get("debitamount");
        //手工勾对
        if ("1".equals(checkType) && (stateSumCredit.compareTo(journalSumdebit) != 0 ||
                stateSumdebit.compareTo(journalSumCredit) != 0)) {
            // Example: statement credit 150 with journal debit 150 and both other sums 0 passes;
            // statement credit 150 against journal debit 120 reaches this refusal.
            view.showTipNotification(ResManager.loadKDString("所选数据不满足金额相等，方向相反!", "CheckByHandHelper_0", "fi-cas-formplugin"));
            return false;
        }
        //差额勾对
        BigDecimal journalSub = journalSumdebit.subtract(journalSumCredit);
        // Journal net is debit minus credit and statement net is credit minus debit, so a bank
        // credit mirrors a journal debit. Example: journal debit 300 and credit 100 give 200,
        // statement credit 250 and debit 50 give 200, so type "2" passes although the single sums
        // differ.
        BigDecimal statmSub = stateSumCredit.subtract(stateSumdebit);
        if ("2".equals(checkType) && journalSub.compareTo(statmSub) != 0) {

            // Logs both nets so a refused difference match can be traced.
            logger.info("==========差额勾对，日记账："+journalSub+";对账单："+statmSub);
            view.showTipNotification(ResManager.loadKDString("所选数据不满足差额相等，方向相反!", "CheckByHandHelper_1", "fi-cas-formplugin"));
            return false;
        }
        //勾对后金额不平 现金日记账和对账单分别校验 互相勾对时不用校验
        if ("3".equals(checkType)) {
            // Any selected statement row makes the statement side the one checked; the journal
            // side is checked only when no statement row is selected. Example: statement credit 80
            // and debit 80 passes, 80 against 70 is refused.
            if (stateBillIds.size() > 0) {
                if (stateSumCredit.compareTo(stateSumdebit) != 0) {
                    view.showTipNotification(ResManager.loadKDString("所选对账单数据不满足金额相等，方向相反!", "CheckByHandHelper_2", "fi-cas-formplugin"));
                    return false;
                }

            } else {
                if (journalSumCredit.compareTo(journalSumdebit) != 0) {
                    view.showTipNotification(ResManager.loadKDString("所选日记账数据不满足金额相等，方向相反!", "CheckByHandHelper_3", "fi-cas-formplugin"));
                    return false;
                }
            }
        }



        // Reached only after every rule for the chosen type passes; the four sums go on so the
        // saved record can show one amount and direction per side.
        InsertCheckedResult(stateColls, journalColls,
                stateSumCredit, stateSumdebit, journalSumCredit, journalSumdebit, stateBillIds, journalBillIds, checkType, view);

        return true;
    }

    /**
     * Finds the latest statement bizdate and the latest journal bookdate among the loaded rows.
     * Returns the adjustment's billstatus when each side that has rows ends on or before the
     * adjustment's bizdate; returns an empty string when no adjustment exists, a present side ends
     * later, or both sides are empty. Example: adjustment date D, statement rows up to D and no
     * journal rows returns the status; adding one journal row after D returns empty.
     */
    private static String validateBizDate(IFormView view, DynamicObjectCollection stateColls, DynamicObjectCollection journalColls) {
        DynamicObject balance = getLastBalanceAdjust(view);
        if (balance != null) {
            Date bizDate = balance.getDate("bizdate");
            Date stateDate = null;
            Date journalDate = null;
            for (DynamicObject stateColl : stateColls) {
                Date tempDateState = stateColl.getDate("bizdate");
                // The first row seeds the running maximum; later rows replace it only when their
                // date is after it.
                stateDate = stateDate == null ? tempDateState : stateDate.before(tempDateState) ? tempDateState : stateDate;
            }
            for (DynamicObject journalColl : journalColls) {
                Date tempDateJournal = journalColl.getDate("bookdate");
                journalDate = journalDate == null ? tempDateJournal : journalDate.before(tempDateJournal) ? tempDateJournal : journalDate;
            }
            if (stateDate != null && journalDate != null &&
                    stateDate.compareTo(bizDate) <= 0 && journalDate.compareTo(bizDate) <= 0) {
                return balance.getString("billstatus");
            } else if (stateDate != null && stateDate.compareTo(bizDate) <= 0 && journalDate == null) {
                return balance.getString("billstatus");
            } else if (journalDate != null && journalDate.compareTo(bizDate) <= 0 && stateDate == null) {
                return balance.getString("billstatus");
            }
        } else {
            return "";
        }
        return "";
    }

    /**
     * Builds the header and one entry per journal row, then one per statement row, saves the
     * record, sets the checked flag on both source tables and writes the statement-journal link. A
     * failure in that saving block marks the transaction for rollback before it is rethrown as a
     * KDException.
     */
    private static void InsertCheckedResult(DynamicObjectCollection stateColls, DynamicObjectCollection journalColls,
                                            BigDecimal stateSumCredit, BigDecimal stateSumdebit, BigDecimal journalSumCredit, BigDecimal journalSumdebit, Set<Long> stateBillIds, Set<Long> journalBillIds, String checkType, IFormView view) {
        DynamicObject checkedResult;
        /* ========= transaction required begin ========= */
        TXHandle txHandle = TX.required("checkresult_manualcheck");
        Throwable thrown = null;
        try {
            checkedResult = BusinessDataServiceHelper.newDynamicObject("cas_checkedresult");
            DynamicObjectHelper.setValue(checkedResult, "accountbank", view.getModel().getValue("accountbank"));
            DynamicObjectHelper.setValue(checkedResult, "currency", view.getModel().getValue("currency"));
            DynamicObjectHelper.setValue(checkedResult, "checkType", "byhand");
            DynamicObjectHelper.setValue(checkedResult, "company", view.getModel().getValue("org"));
            // A side's direction is credit when its credit sum is non-zero, else debit, and the
            // stored amount is the matching sum; for example journal credit 0 and debit 200 store
            // 200 with direction debit, and when both sums are non-zero credit wins.
            boolean journalDirection = journalSumCredit.signum() != 0;
            boolean stateDirection = stateSumCredit.signum() != 0;
            DynamicObjectHelper.setValue(checkedResult, "stateAmount", stateDirection ? stateSumCredit : stateSumdebit);
            DynamicObjectHelper.setValue(checkedResult, "journalAmount", journalDirection ? journalSumCredit : journalSumdebit);
            DynamicObjectHelper.setValue(checkedResult, "stateDirection", stateDirection ? "credit" : "debit");
            DynamicObjectHelper.setValue(checkedResult, "journalDirection", journalDirection ? "credit" : "debit");
            DynamicObjectHelper.setValue(checkedResult, "checkdate", new Date());
            DynamicObjectHelper.setValue(checkedResult, "matchruleid", 0);
            int journalSize = journalColls.size();
            for (int i = 0; i < journalSize; i++) {
                DynamicObject obj = (DynamicObject) journalColls.get(i);
                // The entry item type comes from cas_checkedresult metadata, and a new entry
                // object is made for each source row.
                EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType(checkedResult.getDataEntityType().getName()).findProperty("entry");
                DynamicObjectType itemType = prop.getDynamicCollectionItemPropertyType();
                DynamicObject entryObject = new DynamicObject(itemType);
                // Journal entries take bizdate from bookdate, bankcheckflag from bankcheckflag_tag
                // and sysdate from createtime; these columns are selected by getDynamicObjectColls
                // and getField for the journal entity.
                entryObject.set("bizdate", obj.getDate("bookdate"));
                entryObject.set("bizobjectid", obj.getLong("id"));
                entryObject.set("creditamount", obj.getBigDecimal("creditamount"));
                entryObject.set("debitamount", obj.getBigDecimal("debitamount"));
                entryObject.set("bizobject", "cas_bankjournal");
                entryObject.set("org", obj.getLong("org"));
                entryObject.set("oppunit", obj.get("oppunit"));
                entryObject.set("description", obj.get("description"));
                entryObject.set("bankcheckflag", obj.get("bankcheckflag_tag"));
                entryObject.set("settlementnumber", obj.get("settlementnumber"));
                entryObject.set("pddate", obj.get("pddate"));
                entryObject.set("avddate", obj.get("avddate"));
                entryObject.set("sysdate", obj.get("createtime"));
                entryObject.set("settlementtype", obj.get("settlementtype"));
                entryObject.set("oppacctnumber", obj.get("oppacctnumber"));
                entryObject.set("sourcebillnumber", obj.get("sourcebillnumber"));
                entryObject.set("ischeck", "1");
                // Journal entries prefix source with "0", while statement entries copy source
                // unchanged; for example source 1 is stored as "01".
                entryObject.set("source", "0" + obj.get("source"));
                entryObject.set("cashier", obj.get("cashier"));
                // Extension property names reported for the entry are copied by the same name from
                // the journal row; getField added the names reported by the same helper to the
                // journal query.
                Set<String> props = EntityPropertyHelper.setPropsByEntityExt(entryObject);
                if (props.size()>0){
                    props.forEach(p->entryObject.set(p, obj.get(p)));
                }
                checkedResult.getDynamicObjectCollection("entry").add(entryObject);
            }
            int stateSize = stateColls.size();
            for (int i = 0; i < stateSize; i++) {
                DynamicObject obj = (DynamicObject) stateColls.get(i);
                EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType(checkedResult.getDataEntityType().getName()).findProperty("entry");
                DynamicObjectType itemType = prop.getDynamicCollectionItemPropertyType();
                DynamicObject entryObject = new DynamicObject(itemType);
                // Statement entries take bizdate directly and oppacctnumber from oppaccountnumber;
                // vouchernumber, balanceamt, tradenumber, bankvouvherno and bankdetailno are
                // selected only through getField's statement list.
                entryObject.set("bizdate", obj.getDate("bizdate"));
                entryObject.set("bizobjectid", obj.getLong("id"));
                entryObject.set("creditamount", obj.getBigDecimal("creditamount"));
                entryObject.set("debitamount", obj.getBigDecimal("debitamount"));
                entryObject.set("bizobject", "cas_bankstatement");
                entryObject.set("org", obj.getLong("org"));
                entryObject.set("oppunit", obj.get("oppunit"));
                entryObject.set("description", obj.get("description"));
                entryObject.set("bankcheckflag", obj.get("bankcheckflag"));
                entryObject.set("settlementnumber", obj.get("settlementnumber"));
                entryObject.set("vouchernumber", obj.get("vouchernumber"));
                entryObject.set("settlementtype", obj.get("settlementtype"));
                entryObject.set("oppacctnumber", obj.get("oppaccountnumber"));
                entryObject.set("balanceamt", obj.get("balanceamt"));//期末余额
                entryObject.set("tradenumber", obj.get("tradenumber"));// 流水号
                entryObject.set("bankvouvherno", obj.get("bankvouvherno"));
                entryObject.set("bankdetailno", obj.get("bankdetailno"));
                entryObject.set("ischeck", "1");
                entryObject.set("source", obj.get("source"));
                checkedResult.getDynamicObjectCollection("entry").add(entryObject);
            }
            try {
                // The record is saved first, then SQL sets fischeck=1 for the selected ids, each
                // routed by its entity's DB route key with the IN list text from
                // StringUtils.setToString; an empty id set skips its update.
                SaveServiceHelper.save(new DynamicObject[]{checkedResult});
                if (stateBillIds != null && stateBillIds.size() > 0) {
                    String stateSql = "update t_cas_bankstatement set fischeck=1 where fid in " + StringUtils.setToString(stateBillIds);
                    DB.execute(new DBRoute(MetadataServiceHelper.getDataEntityType("cas_bankstatement").getDBRouteKey()), stateSql);
                }
                if (journalBillIds != null && journalBillIds.size() > 0) {
                    String journalSql = "update t_cas_bankjournal set fischeck=1 where fid in " + StringUtils.setToString(journalBillIds);
                    DB.execute(new DBRoute(MetadataServiceHelper.getDataEntityType("cas_bankjournal").getDBRouteKey()), journalSql);
                }

                // getBillIdsFomRow always returns a set, so this link write runs for every saved
                // match, including type "3" with one side empty.
                if (stateBillIds != null && journalBillIds != null) {
                    HandLinkBillHelper.bankStatementWritBankJournal(stateBillIds, journalBillIds);
                }
            } catch (Exception ex) {
                txHandle.markRollback();
                logger.error("手工对账抛异常："+ex);
                throw new KDException(ex, BosErrorCode.systemError, new Object[0]);
            }

        } catch (Throwable t) {
            // Keeping the throwable lets the finally block attach a close failure as suppressed
            // rather than replace the original error.
            thrown = t;
            throw t;
        } finally {
            if (txHandle != null) {
                if (thrown != null) {
                    try {
                        txHandle.close();
                    } catch (Throwable closeError) {
                        thrown.addSuppressed(closeError);
                    }
                } else {
                    txHandle.close();
                }
            }
        }
        /* ========= transaction required end ========= */
    }

    /**
     * Filters on id in the given set and selects shared columns plus getField's extra list; only
     * the journal query also selects bankcheckflag_tag.
     */
    private static DynamicObjectCollection getDynamicObjectColls(String entityName, Set<Long> billIds) {
        QFilter billFilter = new QFilter("id", "in", billIds);
        DynamicObjectCollection colls = null;
        if ("cas_bankjournal".equals(entityName)) {
            colls = QueryServiceHelper.query(entityName, "id,org,accountbank,currency,bizdate,creditamount,debitamount,oppunit,description,bankcheckflag,bankcheckflag_tag,settlementnumber,settlementtype,ischeck,source" + getField(entityName), billFilter.toArray());
        } else {
            colls = QueryServiceHelper.query(entityName, "id,org,accountbank,currency,bizdate,creditamount,debitamount,oppunit,description,bankcheckflag,settlementnumber,settlementtype,ischeck,source" + getField(entityName), billFilter.toArray());
        }
        return colls;
    }

    /**
     * Each list starts with a comma so it can be appended to the base column list; any other
     * entity name adds nothing.
     */
    private static String getField(String entityName) {
        if ("cas_bankjournal".equals(entityName)) {
            String field = ",avddate,pddate,feepayer,createtime,oppacctnumber,sourcebillnumber,cashier,bookdate";
            EntryProp prop = (EntryProp) EntityMetadataCache.getDataEntityType("cas_checkedresult").findProperty("entry");
            DynamicObject entryObject = new DynamicObject(prop.getDynamicCollectionItemPropertyType());
            Set<String> props = EntityPropertyHelper.setPropsByEntityExt(entryObject);
            if (props.size()>0){
                field += ","+ String.join(",", props);
            }
            return field;
        } else if ("cas_bankstatement".equals(entityName)) {
            return ",ratesdate,bankvouvherno,bankdetailno,tradenumber,oppaccountnumber,balanceamt,vouchernumber";
        }
        return "";
    }

    /**
     * Sums creditamount and debitamount over all rows; an empty collection yields zero for both
     * keys.
     */
    private static Map<String, BigDecimal> amountMap(DynamicObjectCollection colls) {
        Map<String, BigDecimal> map = new HashMap<>();
        BigDecimal sumCredit = BigDecimal.ZERO;
        BigDecimal sumdebit = BigDecimal.ZERO;
        for (int i = 0; i < colls.size(); i++) {
            DynamicObject journal = (DynamicObject) colls.get(i);
            sumCredit = sumCredit.add(journal.getBigDecimal("creditamount"));
            sumdebit = sumdebit.add(journal.getBigDecimal("debitamount"));
        }
        map.put("creditamount", sumCredit);
        map.put("debitamount", sumdebit);
        return map;
    }

    /**
     * Each selected row's primary key is cast to Long, and the set drops duplicates; a null or
     * empty selection gives an empty set.
     */
    private static Set<Long> getBillIdsFomRow(ListSelectedRowCollection rows) {
        Set<Long> billIds = new HashSet<>();
        if (rows != null && rows.size() > 0) {
            Iterator rowIterator = rows.iterator();

            while (rowIterator.hasNext()) {
                ListSelectedRow row = (ListSelectedRow) rowIterator.next();
                Long stateBillId = (Long) row.getPrimaryKeyValue();
                billIds.add(stateBillId);
            }
        }

        return billIds;
    }


    /**
     * Casts the model value to DynamicObject; an empty field yields null.
     */
    private static DynamicObject getValue(IFormView view, String key) {
        Object value = view.getModel().getValue(key);
        if (value != null) {
            return (DynamicObject) value;
        } else {
            return null;
        }
    }

    /**
     * Reads the org's boolean parameter cs095; checkByHand treats true as leave to ignore the
     * balance adjustment status.
     */
    public static boolean checkAdjustByDate(Long orgId) {
        return SystemParameterHelper.getParameterBoolean(orgId, "cs095");
    }
}
