/*
 * Drives a cash count bill form: it limits the currency and denomination pickers, fills the header
 * from the opening form's parameters, and rebuilds the denomination rows whenever the account,
 * currency or chosen denominations change. Each quantity or adjustment edit reruns countMoney.
 * countMoney sums the adjustment detail by type, takes the journal balance, and writes the account
 * balance, adjusted balance, counted cash and surplus or deficit into both the header fields and
 * the summary grid rows. On binding, afterBindData makes sure the summary grid has its rows and
 * fills them from the bill; draft bills (status "A") are recalculated from live data. The
 * denomination picker value and the cashentity rows are kept in step through the hidden
 * denominationid field.
 */
package kd.fi.cas.formplugin.cashcount;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.facade.impl.CasServiceFacadeImpl;
import kd.fi.cas.enums.CashVerificationEnum;
import kd.fi.cas.enums.CashcheckresultEnum;
import kd.fi.cas.formplugin.helper.InitCheckPluginHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.util.DateUtils;

/**
 * Form plugin for the cash count bill; it keeps no state of its own and reads everything from the
 * view's data model.
 */
public class CashVerificationPlugin extends AbstractBillPlugIn {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both pickers get listeners here, and the listeners read the model each time a picker
        // opens, so their filters follow the values current at that moment.
        this.initControlCurF7();
        this.initControlDenF7();
    }


    /**
     * 控制币别F7，只显示现金账户的币种
     * 注册监听时调用
     */
    protected void initControlCurF7() {
        IDataModel model = this.getView().getModel();
        BasedataEdit currencyF7 = this.getControl("currency");
        // With no cash account chosen, or an account without a currency list, the listener returns
        // early and the currency picker shows every currency unfiltered.
        currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject cashAccount = (DynamicObject) model.getValue("cashaccount");
            if (cashAccount == null) {
                return;
            }
            DynamicObjectCollection currencyObjCol = (DynamicObjectCollection) cashAccount.get("currency");
            List<Object> currencyIdList = new ArrayList<>();
            if (currencyObjCol == null) {
                return;
            }
            for (DynamicObject currencyObj : currencyObjCol) {
                // The account's currency field is a multi-select base-data collection, so each
                // item holds the chosen currency id under fbasedataid_id.
                currencyIdList.add(currencyObj.get("fbasedataid_id"));
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // If the account's currency list is present but empty, the list is empty too, and the
            // filter matches no currency.
            QFilter qFilter = new QFilter("id", "in", currencyIdList);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * 控制面额F7，显示币别中启用的面额币别
     * 注册监听、复制时调用
     */
    protected void initControlDenF7() {
        IDataModel model = this.getView().getModel();
        BasedataEdit denSelectF7 = this.getControl("denselect");
        // Offers only the enabled face values of the header currency; with no currency set, no
        // filter is applied.
        denSelectF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject obj = (DynamicObject) model.getValue("currency");
            if (obj == null) {
                return;
            }
            Object currencyId = obj.get("id");
            DynamicObjectCollection entryCurrencyCol = getEntryCurrencyCol(currencyId);
            List<Long> denIdList = new ArrayList<>();
            for (DynamicObject entryCurrency : entryCurrencyCol) {
                denIdList.add(entryCurrency.getLong("id"));
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter qFilter = new QFilter("id", "in", denIdList);
            showParameter.getListFilterParameter().setFilter(qFilter);
            // Largest face values first: a ratio of 100 sorts above 50, which sorts above 1.
            showParameter.getListFilterParameter().setOrderBy("conversionratio desc");
        });
    }

    /**
     * Runs for a new bill; org, currency and cashaccount arrive as custom parameters from the form
     * that opened it, and the check date defaults to now.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getView().getModel();
        //获取查询界面的参数
        Object org = this.getView().getFormShowParameter().getCustomParam("org");
        Object currency = this.getView().getFormShowParameter().getCustomParam("currency");
        Object cashAccount = this.getView().getFormShowParameter().getCustomParam("cashaccount");

        //设置查询界面的参数
        model.setValue("org", org);
        model.setValue("currency", currency);
        model.setValue("cashaccount", cashAccount);
        // The denomination rows are built from the passed currency id before the cashier is set,
        // so the new bill opens with one empty row per enabled face value.
        model.setValue("checkdate", new Date());

        //根据币种获取面额币别，透出到面额信息处
        this.creatCashEntityRow(currency, model);

        // 出纳
        RequestContext requestContext = RequestContext.get();
        // The session user id is a string, parsed here to a Long for the cashier base-data field.
        Long currentUserID = Long.valueOf(requestContext.getUserId());
        model.setValue("cashier", currentUserID);
        this.getView().updateView("cashentity");
        this.getView().updateView("accountentity");
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Rebuilds the denomination picker value from the stored rows, so a saved bill shows its
        // selected face values again.
        this.getDenomination(this.getModel());
    }


    /**
     * Handles the header and grid edits that reshape the denomination rows or change any total;
     * for each edit, only the first entry of the change set is read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getView().getModel();

        //变更的属性字段名
        String key = e.getProperty().getName();
        //值的变化集合
        ChangeData[] valSet = e.getChangeSet();

        // Only the first change entry is read, and a null new value ends handling; clearing a
        // quantity, adjustment type or adjustment amount still recomputes the totals first.
        if (null == valSet[0].getNewValue()) {
            // A cleared quantity zeroes the money of the row that changed, taken from the change
            // data rather than from the grid focus.
            if ("denamount".equals(key)) {
                model.setValue("denmoney", BigDecimal.ZERO, valSet[0].getRowIndex());
            }
            if ("denamount".equals(key) || "adjustment".equals(key) || "adjmoney".equals(key)) {
                countMoney(model);
            }
            return;
        }

        // Most branches end in countMoney, so the totals match the grid after every handled edit.
        switch (key) {
            case "denselect":
                //select 选中的面额
                DynamicObjectCollection denSelectObjCol = (DynamicObjectCollection) valSet[0].getNewValue();
                model.deleteEntryData("cashentity");
                for (int i = 0; i < denSelectObjCol.size(); i++) {
                    // Each picker item wraps the face-value record under fbasedataid; its number,
                    // ratio and primary key fill the new row.
                    DynamicObject obj = (DynamicObject) ((DynamicObject) denSelectObjCol.get(i)).get("fbasedataid");
                    int rowIdx = model.createNewEntryRow("cashentity");
                    //聚焦到新增行
                    model.setEntryCurrentRowIndex("cashentity", rowIdx);

                    //界面回填面额信息额
                    model.setValue("denomination", obj.get("number"), rowIdx);
                    model.setValue("conversionratio", obj.get("conversionratio"), rowIdx);
                    //隐藏field
                    model.setValue("denominationid", String.valueOf(obj.getPkValue()), rowIdx);
                }
                //重新计算合计项
                countMoney(model);
                // Refreshes the grid on screen after the rows have been rebuilt in the model.
                this.getView().updateView("cashentity");
                break;
            case "cashaccount":
                //带出币种

                DynamicObject cashAccount = (DynamicObject) valSet[0].getNewValue();
                //默认币种
                DynamicObject defaultAccountDyObj = (DynamicObject) cashAccount.get("defaultcurrency");
                // The account's default currency becomes the header currency. If the account has
                // no default currency, the dereference here fails.
                Object currency = defaultAccountDyObj.get("id");
                // The account's own organization replaces the header org, so a bill always belongs
                // to the account's organization.
                Object orgId = cashAccount.get("org.id");

                model.setValue("currency", currency);
                model.setValue("org", orgId);
                //根据币种获取面额，将面额带出并赋值
                creatCashEntityRow(currency, model);
                countMoney(model);
                break;
            case "denamount":
                // Converts the quantity through its string form, so either an integer or a decimal
                // value turns into an exact BigDecimal.
                BigDecimal newValue = new BigDecimal(String.valueOf(valSet[0].getNewValue()));
                // The quantity's row is taken as the grid's focused row; the other row-building
                // loops also move focus to the last row they create.
                int selectIndex = model.getEntryCurrentRowIndex("cashentity");
                // Row money is quantity times conversion ratio: a quantity of 12 at a ratio of 50
                // gives 600.
                BigDecimal con = (BigDecimal) model.getValue("conversionratio", selectIndex);
                //面额金额=数量*面额转标准系数
                BigDecimal denmoney = newValue.multiply(con);
                //聚焦到含有数量值的数据行，设置面额金额的值
                model.setValue("denmoney", denmoney, selectIndex);
                countMoney(model);
                break;
            case "currency":
                DynamicObject currencyObj = (DynamicObject) valSet[0].getNewValue();
                Object obj = currencyObj.getPkValue();
                // A currency change discards the existing denomination rows and loads those of the
                // new currency.
                this.creatCashEntityRow(obj, model);
                countMoney(model);
                break;
            case "adjustment":
                countMoney(model);
                break;
            case "adjmoney":
                countMoney(model);
                break;
            case "checkdate":
                // The check date feeds the journal balance lookup, so a new date can change the
                // account balance and every total that depends on it.
                countMoney(model);
                break;
            case "itemremark":
                // A remark typed into the summary grid is copied to the matching header remark
                // field.
                getItemRemark(model, valSet);
                break;
            default:
                break;
        }
    }

    /**
     * 根据币种重建面额分录行
     *
     * @param currency 币种
     * @param model    模型
     */
    public void creatCashEntityRow(Object currency, IDataModel model) {
        // Clears the existing rows first, so calling this again replaces the rows rather than
        // appending to them.
        model.deleteEntryData("cashentity");

        //币种获取面额
        DynamicObjectCollection entryCurrencyCol = getEntryCurrencyCol(currency);
        // One row per enabled face value. The hidden denominationid keeps each row's primary key
        // as a string, and getDenomination later parses it back to a Long. After the loop,
        // getDenominationByAcc sets the picker to the same face values.
        for (int i = 0; i < entryCurrencyCol.size(); i++) {
            int rowIdx = model.createNewEntryRow("cashentity");
            model.setEntryCurrentRowIndex("cashentity", rowIdx);
            model.setValue("denomination", entryCurrencyCol.get(i).get("denomination"), rowIdx);
            model.setValue("conversionratio", entryCurrencyCol.get(i).get("conversionratio"), rowIdx);
            //隐藏field
            model.setValue("denominationid", String.valueOf(entryCurrencyCol.get(i).getPkValue()), rowIdx);
        }

        //给币种下面面额界面赋值，方便下次再展开
        getDenominationByAcc(model, entryCurrencyCol);
    }

    /**
     * 获取界面中数据，并给对应备注field赋值
     *
     * @param model  实体数据模型
     * @param valSet 值的变化集合
     */
    public void getItemRemark(IDataModel model, ChangeData[] valSet) {
        // Routes the remark by the summary grid's focused row; this mapping must match the row
        // order used by setMoneyAndRmk in afterBindData.
        Object newValue = valSet[0].getNewValue();
        // Row 0 writes accountbalancermk, row 5 writes adjustbalancermk, and so on up to row 8.
        int selectIndex = model.getEntryCurrentRowIndex("accountentity");
        switch (selectIndex) {
            case 0:
                model.setValue("accountbalancermk", newValue);
                break;
            case 1:
                model.setValue("bookedunpaidrmk", newValue);
                break;
            case 2:
                model.setValue("unbookedreceivedrmk", newValue);
                break;
            case 3:
                model.setValue("bookedunreceivedrmk", newValue);
                break;
            case 4:
                model.setValue("unbookedpaidrmk", newValue);
                break;
            case 5:
                model.setValue("adjustbalancermk", newValue);
                break;
            case 6:
                model.setValue("realcashamountrmk", newValue);
                break;
            case 7:
                model.setValue("inventorysurplusrmk", newValue);
                break;
            case 8:
                model.setValue("inventorydeficitrmk", newValue);
                break;
            // Rows past 8 have no header remark field and are ignored.
            default:
                break;
        }
    }

    /**
     * 按明细的调整类型汇总金额，计算账户余额、调整后余额、实点现金及盘盈盘亏
     *
     * @param model 模型
     */
    public void countMoney(IDataModel model) {
        // Reads the adjustment detail entry, whose rows carry a type (adjustment) and an amount
        // (adjmoney).
        DynamicObjectCollection accObjCol = model.getEntryEntity("accdetailentity");
        //调整类型明细的金额初始值为0
        BigDecimal addNoPaymentInAccSum = BigDecimal.ZERO;
        BigDecimal addYesPaymentNoAccSum = BigDecimal.ZERO;
        BigDecimal minusNoPaymentInAccSum = BigDecimal.ZERO;
        BigDecimal minusNoPaymentNoAccSum = BigDecimal.ZERO;

        //调整类型1,2为加项，调整类型3,4为减项
        for (DynamicObject accObj : accObjCol) {
            //没选中调整类型脏数据
            if (null == accObj.get("adjustment") || "".equals(accObj.get("adjustment"))) {
                continue;
            }
            // Types 1 and 2 add to the balance and types 3 and 4 subtract from it; any other
            // number is skipped by the default branch.
            Integer adjustment = Integer.parseInt(String.valueOf(accObj.get("adjustment")));
            // A null amount on a row with a type set counts as zero.
            BigDecimal adjmoney = accObj.getBigDecimal("adjmoney");
            if (adjmoney == null) {
                adjmoney = BigDecimal.ZERO;
            }
            switch (adjustment) {
                case 1:
                    //已付未入账
                    addNoPaymentInAccSum = addNoPaymentInAccSum.add(adjmoney);
                    break;
                case 2:
                    //已入未收账
                    addYesPaymentNoAccSum = addYesPaymentNoAccSum.add(adjmoney);
                    break;
                case 3:
                    //已收未入账
                    minusNoPaymentInAccSum = minusNoPaymentInAccSum.add(adjmoney);
                    break;
                case 4:
                    //已出未付账
                    minusNoPaymentNoAccSum = minusNoPaymentNoAccSum.add(adjmoney);
                    break;
                default:
                    break;
            }
        }

        //分项合计初始化
        model.setValue("itemmoney", addNoPaymentInAccSum, 1);
        // Summary rows 1 to 4 hold the four type totals at fixed indices, each mirrored into its
        // header field.
        model.setValue("bookedunpaid", addNoPaymentInAccSum);
        model.setValue("itemmoney", addYesPaymentNoAccSum, 2);
        model.setValue("unbookedreceived", addYesPaymentNoAccSum);
        model.setValue("itemmoney", minusNoPaymentInAccSum, 3);
        model.setValue("bookedunreceived", minusNoPaymentInAccSum);
        model.setValue("itemmoney", minusNoPaymentNoAccSum, 4);
        model.setValue("unbookedpaid", minusNoPaymentNoAccSum);

        //获取账户余额
        BigDecimal balanceAmtOfAcct = getBalanceAmtOfAcct(model);
        //2.计算调整后余额
        BigDecimal balanceAmtAfterAdj = BigDecimal.ZERO;
        // Adjusted balance = balance + type1 + type2 − type3 − type4; for example 500 + 50 + 20 −
        // 30 − 10 = 530.
        balanceAmtAfterAdj = balanceAmtOfAcct.add(addNoPaymentInAccSum).add(addYesPaymentNoAccSum).subtract(minusNoPaymentInAccSum).subtract(minusNoPaymentNoAccSum);

        //账户余额赋值
        model.setValue("itemmoney", balanceAmtOfAcct, 0);
        // Row 0 always carries the account balance, fetched fresh from the journal on every call.
        model.setValue("accountBalance", balanceAmtOfAcct);

        //调整后余额
        int adjBalanceIdx = Integer.parseInt(CashVerificationEnum.CASH_ADJUST_BALANCE.getValue());
        model.setValue("itemmoney", balanceAmtAfterAdj, adjBalanceIdx);
        model.setValue("adjustbalance", balanceAmtAfterAdj);

        //3.计算实点现金
        BigDecimal totalAmtOfCash = BigDecimal.ZERO;
        DynamicObjectCollection dc = model.getEntryEntity("cashentity");
        for (DynamicObject cash : dc) {
            // Counted cash is the sum of every denomination row's money; for example, rows of 600
            // and 40 give 640.
            BigDecimal amt = cash.getBigDecimal("denmoney");
            totalAmtOfCash = totalAmtOfCash.add(amt);
        }

        //合计项界面实点现金赋值
        int cashIdx = Integer.parseInt(CashVerificationEnum.CASH_REAL_CASH.getValue());
        model.setValue("itemmoney", totalAmtOfCash, cashIdx);
        model.setValue("realcashamount", totalAmtOfCash);

        //5,6.计算盘盈和盘亏
        BigDecimal diffAmount = BigDecimal.ZERO;
        // Difference = counted cash − adjusted balance; for example, 640 − 530 = 110.
        diffAmount = totalAmtOfCash.subtract(balanceAmtAfterAdj);
        //计算结果界面赋值
        int defictIdx = Integer.parseInt(CashVerificationEnum.CASH_DISH_DEFICIENT.getValue());
        int surplusIdx = Integer.parseInt(CashVerificationEnum.CASH_INVENTORY_SURPLUS.getValue());
        // Exactly one of these three blocks runs. A positive difference is a surplus with the
        // deficit set to 0; zero sets both to 0 and marks the bill balanced; a negative difference
        // stores its absolute value as the deficit, so −25 is stored as 25.
        if (BigDecimal.ZERO.compareTo(diffAmount) < 0) {
            //大于0：盘盈
            model.setValue("itemmoney", diffAmount, surplusIdx);
            model.setValue("inventorysurplus", diffAmount);
            model.setValue("itemmoney", BigDecimal.ZERO, defictIdx);
            model.setValue("inventorydeficit", BigDecimal.ZERO);
            model.setValue("checkresult", CashcheckresultEnum.INVENTORY_PROFIT.getValue());
        }
        if (BigDecimal.ZERO.compareTo(diffAmount) == 0) {
            //等于0：盘平
            model.setValue("itemmoney", BigDecimal.ZERO, surplusIdx);
            model.setValue("inventorysurplus", BigDecimal.ZERO);
            model.setValue("itemmoney", BigDecimal.ZERO, defictIdx);
            model.setValue("inventorydeficit", BigDecimal.ZERO);
            model.setValue("checkresult", CashcheckresultEnum.BALANCE_OF_ACCOUNT.getValue());
        }
        if (BigDecimal.ZERO.compareTo(diffAmount) > 0) {
            //小于0：盘亏
            model.setValue("itemmoney", BigDecimal.ZERO, surplusIdx);
            model.setValue("inventorysurplus", BigDecimal.ZERO);
            model.setValue("itemmoney", diffAmount.abs(), defictIdx);
            model.setValue("inventorydeficit", diffAmount.abs());
            model.setValue("checkresult", CashcheckresultEnum.INVENTORY_LOSSES.getValue());
        }

    }

    /**
     * 根据币种获取面额辅助资料
     *
     * @param currency 币种id
     * @return 启用状态的面额分录集合
     */
    public DynamicObjectCollection getEntryCurrencyCol(Object currency) {
        //根据币种获取面额，将面额带出并赋值
        QFilter qFilter = new QFilter("currency", "=", currency);
        // Loads the single face-value record whose currency matches, with only the columns listed
        // here.
        DynamicObject cashAccountObj = BusinessDataServiceHelper.loadSingle("cas_currencyfacevalue", "id,denomination,conversionratio,usestatus", new QFilter[]{qFilter});
        // If the currency has no face-value record, the caller gets an empty collection rather
        // than null, so its loops simply do nothing.
        DynamicObjectCollection entryCurrencyCol = new DynamicObjectCollection();
        if (null != cashAccountObj) {
            entryCurrencyCol = cashAccountObj.getDynamicObjectCollection("entryentity");

            //过滤出启用状态的面额币别
            entryCurrencyCol = entryCurrencyCol.stream().filter(dy -> (Boolean) dy.get("usestatus"))
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
        }
        // The result holds only entries whose usestatus is true, so disabled face values never
        // reach the rows or the picker.
        return entryCurrencyCol;
    }

    /**
     * 复制现金盘点流水后设置出纳为当前登录人和盘点日期为当前时间
     *
     * @param e 复制数据事件参数
     */
    @Override
    public void afterCopyData(EventObject e) {
        // A copied bill keeps its rows and amounts, but the cashier and check date are reset for
        // the new count.
        super.afterCopyData(e);

        IDataModel model = this.getView().getModel();
        // Attaches the denomination picker filter again for the copied view.
        this.initControlDenF7();

        // 出纳
        RequestContext requestContext = RequestContext.get();
        Long currentUserID = Long.valueOf(requestContext.getUserId());
        model.setValue("cashier", currentUserID);
        // Sets the new check date directly, without running countMoney, so the copied totals stay
        // as they were until another handled edit.
        model.setValue("checkdate", DateUtils.getCurrentDate());
    }

    /**
     * 校验是否结束初始化，并初始化合计项分录的金额和备注
     *
     * @param e 事件对象
     */
    @Override
    public void afterBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel model = this.getView().getModel();
        // The org picks which initialization status is checked; if that check fails, the save and
        // submit buttons are handled by the helper and the summary grid is left unfilled.
        DynamicObject org = (DynamicObject) model.getValue("org");

        //校验是否结束初始化，控制保存、提交按钮
        if (!InitCheckPluginHelper.checkInitForPlugin(this.getView(), org, new String[]{"bar_save", "submit"})) {
            return;
        }

        // Every amount and remark below is read from the bill entity itself rather than through
        // the model's getValue.
        DynamicObject cashObj = model.getDataEntity();

        //账户余额，状态为已暂存时重新计算，否则从单据中取
        Object accountBalance;
        // Only draft bills (status "A") query the journal balance again; other statuses show the
        // stored balance unchanged.
        if ("A".equals(cashObj.get("billstatus").toString())) {
            accountBalance = getBalanceAmtOfAcct(model);
        } else {
            accountBalance = cashObj.get("accountBalance");
        }

        //已付未入账
        Object bookedUnpaid = cashObj.get("bookedunpaid");
        //已入未付账
        Object unBookedReceived = cashObj.get("unbookedreceived");
        //已收未入账
        Object bookedUnreceived = cashObj.get("bookedunreceived");
        //已出未付账
        Object unBookedPaid = cashObj.get("unbookedpaid");

        //调整后余额，状态为已暂存时重新计算，否则从单据中取
        Object adjustBalance;
        if ("A".equals(cashObj.get("billstatus").toString())) {
            // Draft amounts are converted through their string forms to compute the adjusted
            // balance: balance + booked unpaid + unbooked received − booked unreceived − unbooked
            // paid.
            BigDecimal accountBalanceBigDe = new BigDecimal(String.valueOf(accountBalance));
            BigDecimal bookedUnpaidBigDe = new BigDecimal(String.valueOf(bookedUnpaid));
            BigDecimal unBookedReceivedBigDe = new BigDecimal(String.valueOf(unBookedReceived));
            BigDecimal bookedUnreceivedBigDe = new BigDecimal(String.valueOf(bookedUnreceived));
            BigDecimal unBookedPaidBigDe = new BigDecimal(String.valueOf(unBookedPaid));
            //已暂存状态显示重新计算的调整后余额
            adjustBalance = accountBalanceBigDe.add(bookedUnpaidBigDe).add(unBookedReceivedBigDe).subtract(bookedUnreceivedBigDe).subtract(unBookedPaidBigDe);
        } else {
            //非暂存状态显示单据中的调整后余额
            adjustBalance = cashObj.get("adjustbalance");
        }

        //实点现金
        Object realCashAmount = cashObj.get("realcashamount");
        //盘盈
        Object inventorySurplus = cashObj.get("inventorysurplus");
        //盘亏
        Object inventoryDeficit = cashObj.get("inventorydeficit");

        //账户余额备注
        Object accountBalanceRmk = cashObj.get("accountbalancermk");
        //已付未入账备注
        Object bookedUnpaidRmk = cashObj.get("bookedunpaidrmk");
        //已入未付账备注
        Object unBookedReceivedRmk = cashObj.get("unbookedreceivedrmk");
        //已收未入账备注
        Object bookedUnreceivedRmk = cashObj.get("bookedunreceivedrmk");
        //已出未付账备注
        Object unBookedPaidRmk = cashObj.get("unbookedpaidrmk");
        //调整后余额备注
        Object adjustBalanceRmk = cashObj.get("adjustbalancermk");
        //实点现金备注
        Object realCashAmountRmk = cashObj.get("realcashamountrmk");
        //盘盈备注
        Object inventorySurplusRmk = cashObj.get("inventorysurplusrmk");
        //盘亏备注
        Object inventoryDeficitRmk = cashObj.get("inventorydeficitrmk");


        //合计项目
        // Only the rows the grid lacks are made: a stored count has its nine already.
        for (int i = model.getEntryRowCount("accountentity"); i < CashVerificationEnum.values().length; i++) {
            //bos 索引从0开始
            int rowIdx = model.createNewEntryRow("accountentity");
            // The item caption for each new row is looked up by its index as a string, so row i
            // shows the enum entry whose value is i.
            model.setEntryCurrentRowIndex("accountentity", rowIdx);
            model.setValue("item", CashVerificationEnum.getName(String.valueOf(i)), rowIdx);
        }

        // Fills summary rows 0 to 8 in the same order that getItemRemark and countMoney use.
        setMoneyAndRmk(accountBalanceRmk, accountBalance, model, 0);
        setMoneyAndRmk(bookedUnpaidRmk, bookedUnpaid, model, 1);
        setMoneyAndRmk(unBookedReceivedRmk, unBookedReceived, model, 2);
        setMoneyAndRmk(bookedUnreceivedRmk, bookedUnreceived, model, 3);
        setMoneyAndRmk(unBookedPaidRmk, unBookedPaid, model, 4);
        setMoneyAndRmk(adjustBalanceRmk, adjustBalance, model, 5);
        setMoneyAndRmk(realCashAmountRmk, realCashAmount, model, 6);
        setMoneyAndRmk(inventorySurplusRmk, inventorySurplus, model, 7);
        setMoneyAndRmk(inventoryDeficitRmk, inventoryDeficit, model, 8);

        // For a saved draft, recalculates from the detail entries, overwriting the stored amounts
        // just written into the rows, so the displayed totals follow the current entries.
        if ("A".equals(cashObj.get("billstatus").toString())) {
            countMoney(model);
        }
        // Refreshes the grid; clearing the changed flag afterwards keeps these fills from counting
        // as user edits.
        this.getView().updateView("accountentity");

        //清除数据变更标记
        this.getView().getModel().setDataChanged(false);
    }

    /**
     * 给定面额字段赋值
     *
     * @param model 数据模型
     */
    public static void getDenomination(IDataModel model) {
        // The picker value is rebuilt between beginInit and endInit, so it is applied as model
        // initialization rather than handled as a user edit like the denselect case in
        // propertyChanged, which would rebuild the rows.
        model.beginInit();
        DynamicObject cashObj = model.getDataEntity();
        DynamicObjectCollection cashCollection = (DynamicObjectCollection) cashObj.get("cashentity");

        //根据面额id查询面额辅助资料
        List<Long> cashDenId = new ArrayList<>(cashCollection.size());
        for (DynamicObject cash : cashCollection) {
            // Every stored row needs a numeric denominationid, which is set when rows are built;
            // the ids are collected for one batch query.
            cashDenId.add(Long.valueOf(cash.getString("denominationid")));
        }
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", cashDenId)};
        // Loads the face-value entries through the picker's own base-data entity, so the picker
        // items are built from that entity.
        DynamicObject[] currencyFaceObjs = BusinessDataServiceHelper.load("cas_ccyfacevalueentry_f7", "id,number", qFilters);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cas_cash_verification");
        DynamicCollectionProperty currencyProp = (DynamicCollectionProperty) entityType.getProperty("denselect");
        // The collection is typed by the denselect property's item type and given the bill as its
        // parent, as multi-select base-data values must be.
        DynamicObjectCollection collection = new DynamicObjectCollection(currencyProp.getDynamicCollectionItemPropertyType(), cashObj);
        for (DynamicObject currencyFaceObj : currencyFaceObjs) {
            DynamicObject newObj = new DynamicObject(currencyProp.getDynamicCollectionItemPropertyType());
            newObj.set("fbasedataid", currencyFaceObj);
            newObj.set("fbasedataid_id", currencyFaceObj.getPkValue());
            collection.add(newObj);
        }
        // Each item carries both the face-value object and its key, the same shape that
        // initControlCurF7 and the denselect case read back.
        model.setValue("denselect", collection);
        model.endInit();
    }

    /**
     * 根据币种获取面额界面赋值
     *
     * @param model               模型
     * @param entryCurrencyCol 面额币种集合
     */
    public static void getDenominationByAcc(IDataModel model, DynamicObjectCollection entryCurrencyCol) {
        // Builds the picker value directly from the face-value entries that creatCashEntityRow
        // just turned into rows, so the picker and the rows list the same values.
        DynamicObject cashObj = model.getDataEntity();

        MainEntityType entityType = EntityMetadataCache.getDataEntityType("cas_cash_verification");
        DynamicCollectionProperty currencyProp = (DynamicCollectionProperty) entityType.getProperty("denselect");
        DynamicObjectCollection collection = new DynamicObjectCollection(currencyProp.getDynamicCollectionItemPropertyType(), cashObj);
        for (DynamicObject currencyFaceObj : entryCurrencyCol) {
            DynamicObject newObj = new DynamicObject(currencyProp.getDynamicCollectionItemPropertyType());
            newObj.set("fbasedataid", currencyFaceObj);
            newObj.set("fbasedataid_id", currencyFaceObj.getPkValue());
            collection.add(newObj);
        }
        model.setValue("denselect", collection);
    }

    /**
     * 获取明细账账户余额
     *
     * @param model 数据模型
     * @return 账户余额
     */
    public static BigDecimal getBalanceAmtOfAcct(IDataModel model) {
        // Reads from the bill entity, so the result depends on the org, currency, account and
        // check date currently in the header.
        DynamicObject entity = model.getDataEntity();
        DynamicObject orgObj = entity.getDynamicObject("org");
        DynamicObject ccyObj = entity.getDynamicObject("currency");
        DynamicObject cashAccountObj = entity.getDynamicObject("cashaccount");

        //组织、币种或账户为空时账户余额为0
        if (orgObj == null || ccyObj == null || cashAccountObj == null) {
            return BigDecimal.ZERO;
        }

        // The balance stays 0 when any id or the check date is missing.
        Long orgId = orgObj.getLong("id");
        Long ccyId = ccyObj.getLong("id");
        Long accountId = cashAccountObj.getLong("id");
        Date checkDate = entity.getDate("checkdate");

        //给账户余额赋值
        BigDecimal balanceAmtOfAcct = BigDecimal.ZERO;
        if (orgId != null && ccyId != null && accountId != null && checkDate != null) {
            //根据组织、账户、币种和日期获取账户余额
            CasServiceFacadeImpl balanceService = new CasServiceFacadeImpl();
            // A configuration switch picks between the balance-model lookup and the daily
            // book-date balance; both are called with the same org, account, currency and date.
            boolean useBalanceModel = ExtendConfigHelper.useBalanceModel();
            if (useBalanceModel) {
                balanceAmtOfAcct = balanceService.getCashJournalBalanceByBalanceModel(orgId, accountId, ccyId, checkDate);
            } else {
                balanceAmtOfAcct = balanceService.getCashJournalDayBalanceByBookDate(orgId, accountId, ccyId, checkDate);
            }
        }
        return balanceAmtOfAcct;
    }

    /**
     * 给界面合计项明细赋值
     *
     * @param rmk   备注
     * @param money 金额
     * @param model 数据模型
     * @param row   行号
     */
    public static void setMoneyAndRmk(Object rmk, Object money, IDataModel model, int row) {
        // Writes the amount and the remark into the same summary grid row.
        model.setValue("itemmoney", money, row);
        model.setValue("itemremark", rmk, row);
    }

}
