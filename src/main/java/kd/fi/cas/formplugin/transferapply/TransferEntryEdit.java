/*
 * Drives the transfer-apply entry grid ("cas_transferapply_entry") through form events. When a
 * row's payer organisation, payer account, settlement type, bank or currency changes, it clears or
 * fills the fields that depend on it, builds and checks the payment-channel combo, and refreshes
 * account balances. Balances flow one way: propertyChanged or the "refreshbalance" operation calls
 * the array form of updateBalance. That form gathers distinct account/currency keys, makes one
 * batch call to a remote balance service, and hands the results to the per-row updateBalance,
 * which writes each row. F7 listeners narrow the payer-account and settlement-type lookups, and a
 * hyperlink on the pay bill number opens the linked pay bill. Apart from a static array, the only
 * shared state is the form's model and view.
 */
package kd.fi.cas.formplugin.transferapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.enums.BankAcctStatusEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.enums.TransferTypeEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.helper.SystemParameterFcsHelper;
import kd.fi.cas.pojo.BizBalanceModelBean;
import kd.fi.cas.pojo.ModelRequestBean;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * 网银转账单分录面板的插件
 *
 */
public class TransferEntryEdit extends BillEditPlugin implements ClickListener, HyperLinkClickListener {

    public static String[] temp = new String[]{"normal", "freeze", "closing"}; //正常，冻结，销户

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Besides toolbar and refresh clicks, this wires the two before-F7 filters and the grid
        // hyperlink. The grid control must really be an EntryGrid, or the cast below throws
        // ClassCastException.
        addItemClickListeners("advcontoolbarap");
        this.addClickListeners("refresh");
        setPayerAccBankListener();//付款单位账号
        setSettleentTypeListener();//添加结算方式监听
        //添加超链接点击事件(付款单编号)
        Control entryentity = this.getView().getControl("cas_transferapply_entry");
        EntryGrid entry = (EntryGrid) entryentity;
        entry.addHyperClickListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String opKey = source.getOperateKey();
        // Guards the manual balance refresh before it runs. The operation is cancelled when no row
        // is selected, or when the selection covers more than 100 distinct account;currency keys.
        if ("refreshbalance".equals(opKey)) {
            EntryGrid entryEntity = this.getView().getControl("cas_transferapply_entry");
            int[] selectRows = entryEntity.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据","TransferEntryEdit_9", "fi-cas-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // The set removes duplicates. Example: three rows with the same payer account and
            // header currency on a "B" transfer, each with its own payee account, give 1 + 3 = 4
            // keys, not 6. The payer key uses the header "paycurrency" here, not the per-row
            // currency.
            Set<String> keySet = new HashSet<>();
            for (int i : selectRows) {
                DynamicObject payerAccBank = (DynamicObject) this.getModel().getValue("e_payeraccbank", i);
                DynamicObject currency = (DynamicObject) this.getModel().getValue("paycurrency");
                if (payerAccBank != null && currency != null) {
                    String accountBankId = String.valueOf(payerAccBank.getLong("id"));
                    String currencyId = String.valueOf(currency.getLong("id"));
                    keySet.add(accountBankId.concat(";").concat(currencyId));
                }
                if ("B".equals(this.getModel().getValue("transfertype"))) {
                    DynamicObject payeeAccBank = (DynamicObject) this.getModel().getValue("e_payeeaccbank", i);
                    DynamicObject payeeCurrency = (DynamicObject) this.getModel().getValue("payeecurrency");
                    if (payeeAccBank != null && payeeCurrency != null) {
                        String accountBankId = String.valueOf(payeeAccBank.getLong("id"));
                        String currencyId = String.valueOf(payeeCurrency.getLong("id"));
                        keySet.add(accountBankId.concat(";").concat(currencyId));
                    }
                }
            }
            if (keySet.size() > 100) {
                this.getView().showTipNotification(ResManager.loadKDString( "所选账户过多会导致更新时间较长，因此系统控制每次更新账户数量（重复账户算1个，同一账户不同币别算多个）不超过100个，请选择不超过100个账户进行手动刷新", "TransferEntryEdit_10", "fi-cas-formplugin", new Object[0] ));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        // Both passes use the same selected rows. The payer pass runs first and the payee pass
        // second.
        if ("refreshbalance".equals(opKey)) {
            EntryGrid entryEntity = this.getView().getControl("cas_transferapply_entry");
            int[] selectRows = entryEntity.getSelectRows();
            updateBalance(selectRows, true);
            updateBalance(selectRows, false);
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Every row starts with the channel locked. A row is unlocked only when a payer account is
        // picked for it (see the payer-account branch below).
        this.getView().setEnable(Boolean.FALSE, new String[]{"e_paymentchannel"});
    }

    /**
     * 单据体属性变化事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first entry of the change set is read, so each branch acts on a single row
        // index.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        IDataModel model = this.getModel();
        DynamicObject currency = (DynamicObject) model.getValue("paycurrency");
        if ("e_payorg".equals(fieldKey)) {//付款组织
            DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
            // Clearing an organisation (new value null) leaves the row as it is. Choosing a
            // different organisation wipes the account, bank, balance, time, channel and short
            // name, because the old account may not belong to the new organisation.
            if (newValue != null) {
                this.getModel().setValue("e_payeraccbank", null, rowIndex);
                this.getModel().setValue("e_balance", Integer.valueOf(0), rowIndex);
                this.getModel().setValue("e_lastmodifytime", null, rowIndex);
                this.getModel().setValue("e_payerbank", null, rowIndex);
                this.getModel().setValue("e_paymentchannel", null, rowIndex);
                this.getModel().setValue("e_acctshort", null, rowIndex);
                //同名转账时收款单位随付款组织联动
                String type = (String) this.getModel().getValue("transfertype");
                if (TransferTypeEnum.SAME_TRANSFER.getValue().equals(type)) {
                    this.getModel().setValue("e_payee", newValue, rowIndex);
                }
            }
        } else if ("e_payeraccbank".equals(fieldKey)) {//付款账户
            DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
            // 付款单位
            DynamicObject org = (DynamicObject) this.getModel().getValue("e_payorg", rowIndex);
            DynamicObject settlementType = (DynamicObject) this.getModel().getValue("e_settlementtype", rowIndex);//结算方式
            // An account is kept only if the row already has a settlement type. Otherwise, or when
            // the account was cleared, all the account-derived fields are reset and nothing else
            // runs.
            if (EmptyUtil.isEmpty(settlementType) || EmptyUtil.isEmpty(newValue)) {
                this.getModel().setValue("e_payeraccbank", null, rowIndex);
                this.getModel().setValue("e_balance", Integer.valueOf(0), rowIndex);
                this.getModel().setValue("e_lastmodifytime", null, rowIndex);
                this.getModel().setValue("e_payerbank", null, rowIndex);
                this.getModel().setValue("e_paymentchannel", null, rowIndex);
                this.getModel().setValue("e_acctshort", null, rowIndex);
                return;
            }
            DynamicObject bank = (DynamicObject) newValue.get("bank");

            // 设置付款渠道
            setPaymentChannelValue(newValue, model, rowIndex);

            this.getModel().setValue("e_payerbank", bank, rowIndex);
            this.getModel().setValue("e_acctshort", newValue.get("name"), rowIndex);
            this.getView().setEnable(Boolean.TRUE, rowIndex, new String[]{"e_paymentchannel"});

            // Only the payer side of this one row is refreshed. The payee balance is left
            // untouched.
            updateBalance(new int[]{rowIndex}, true);
        } else if ("e_expectdate".equals(fieldKey)) {//期望付款日期
            Date newValue = (Date) changeData[0].getNewValue();
            // The new date is compared with today truncated to midnight, so today itself is
            // accepted and only earlier days are rejected.
            if (newValue != null && newValue.compareTo(DateUtils.truncateDate(new Date())) < 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("期望付款日期不能小于当前系统日期，请重新填写","TransferEntryEdit_1", "fi-cas-formplugin", new Object[0]));
                Date oldValue = (Date) changeData[0].getOldValue();
                // The old value is restored only if it is not itself in the past. Otherwise the
                // field is cleared, so the check cannot be dodged by falling back to a stale date.
                if (oldValue != null && oldValue.compareTo(DateUtils.truncateDate(new Date())) < 0) {
                    oldValue = null;
                }
                this.getModel().setValue("e_expectdate", oldValue, rowIndex);
                return;
            }
        } else if ("e_payeebank".equals(fieldKey)) {
            DynamicObject payeeBank = (DynamicObject) model.getValue("e_payeebank", rowIndex);
            // The bank's union number, SWIFT, routing and other codes are copied into the row, or
            // all four are cleared together when the bank is removed.
            if (EmptyUtil.isEmpty(payeeBank)) {
                this.getModel().setValue("e_recbanknumber", null, rowIndex);
                this.getModel().setValue("e_recswiftcode", null, rowIndex);
                this.getModel().setValue("e_recroutingnum", null, rowIndex);
                this.getModel().setValue("e_recothercode", null, rowIndex);
            } else {
                this.getModel().setValue("e_recbanknumber", payeeBank.get("union_number"), rowIndex);
                this.getModel().setValue("e_recswiftcode", payeeBank.get("swift_code"), rowIndex);
                this.getModel().setValue("e_recroutingnum", payeeBank.get("routingnum"), rowIndex);
                this.getModel().setValue("e_recothercode", payeeBank.get("other_code"), rowIndex);
            }
            updateBalance(new int[]{rowIndex}, false);
        } else if ("paycurrency".equals(fieldKey)) {
            // This is a header-level change, so every row is checked, not just rowIndex.
            DynamicObject newValue = (DynamicObject) changeData[0].getNewValue();
            if (EmptyUtil.isEmpty(newValue)) {
                return;
            }
            Long curId = (Long) newValue.getPkValue();
            DynamicObjectCollection payInfoEntryCol = model.getEntryEntity("cas_transferapply_entry");
            for (int i = 0; i < payInfoEntryCol.size(); i++) {
                DynamicObject payerAccBank = (DynamicObject) this.getModel().getValue("e_payeraccbank", i);
                if (!EmptyUtil.isEmpty(payerAccBank)) {
                    DynamicObjectCollection payerCurrencyCol = payerAccBank.getDynamicObjectCollection("currency");
                    // The ids of the account's currency sub-rows are collected. Example: if an
                    // account allows currencies {1, 2} and the header becomes 3, that row's
                    // account, bank, balance, time and channel are all cleared.
                    List<Object> payerCurrencyList = payerCurrencyCol.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
                    if (!payerCurrencyList.contains(curId)) {
                        this.getModel().setValue("e_payeraccbank", null, i);
                        this.getModel().setValue("e_payerbank", null, i);
                        this.getModel().setValue("e_balance", null, i);
                        this.getModel().setValue("e_lastmodifytime", null, i);
                        this.getModel().setValue("e_paymentchannel", null, i);
                    }
                }
            }
        } else if ("e_paymentchannel".equals(fieldKey)) {
            String newValue = (String) changeData[0].getNewValue();
            String oldValue = (String) changeData[0].getOldValue();
            DynamicObject payerAccBank = (DynamicObject) model.getValue("e_payeraccbank", rowIndex);
            // An invalid choice is rolled back to the old value before the error is shown.
            String result = checkPaymentChannel(payerAccBank, newValue);
            if (result != null) {
                model.setValue("e_paymentchannel", oldValue, rowIndex);
                this.getView().showErrorNotification(result);
            }
        } else if ("entrypaycurrency".equals(fieldKey)) {
            // 付款币别
            updateBalance(new int[]{rowIndex}, true);
        } else if ("payeecurrency".equals(fieldKey)) {
            // 收款币别
            updateBalance(null, false);
        } else if ("e_settlementtype".equals(fieldKey)) {
            DynamicObject payerAcctBank = (DynamicObject) model.getValue("e_payeraccbank", rowIndex);
            // The channel is recomputed because the settlement type limits which channels are
            // allowed and may supply a default. Nothing happens if the row has no account yet.
            setPaymentChannelValue(payerAcctBank, model, rowIndex);
        } else if ("e_payeeaccbank".equals(fieldKey)) {
            updateBalance(new int[]{rowIndex}, false);
        }
    }

    /**
     * Returns a localized error text, or null when the channel is acceptable. A null account, and
     * any channel other than online bank or bank-enterprise interface, always passes.
     */
    public static String checkPaymentChannel(DynamicObject payerAccBank, String newValue) {
        if (payerAccBank != null) {
            if (PaymentChannelEnum.ONLINEBANK.getValue().equals(newValue) &&
                    !payerAccBank.getBoolean("isopenbank")) {
                return ResManager.loadKDString("付款账户未开通网上银行", "TransferEntryEdit_2", "fi-cas-formplugin", new Object[0]);
            } else if (PaymentChannelEnum.BEI.getValue().equals(newValue) &&
                    !payerAccBank.getBoolean("issetbankinterface")) {
                return ResManager.loadKDString("付款账户未开通银企接口", "TransferEntryEdit_3", "fi-cas-formplugin", new Object[0]);
            }
        }
        return null;
    }


    /**
     * 更新选定行或者所有行的余额和最新时间
     *
     * @param selectRows 为空了标识更新所有行
     */
    private void updateBalance(int[] selectRows, boolean isPay) {
        // Keys have the form "accountId;currencyId;balanceType". The balance type is read from
        // each row's payer organisation parameter, so rows with the same account and currency
        // share one key only when their organisations agree.
        Set<String> keySet = new HashSet<>();
        if (selectRows == null) {
            DynamicObjectCollection entry = this.getModel().getDataEntity().getDynamicObjectCollection("cas_transferapply_entry");
            selectRows = new int[entry.size()];
            for (int i = 0; i < entry.size(); i++) {
                selectRows[i] = i;
            }
        }
        // An empty selection skips the remote call entirely. A null selection has already been
        // widened to cover every row.
        if (selectRows.length == 0) {
            return;
        }
        for (int i : selectRows) {
            DynamicObject account = null;
            DynamicObject currency = null;
            if (isPay) {
                account = (DynamicObject) this.getModel().getValue("e_payeraccbank", i);
                currency = (DynamicObject) this.getModel().getValue("entrypaycurrency", i);
            } else {
                // 转账类型为B时才取收款账户和收款币别
                if ("B".equals(this.getModel().getValue("transfertype"))) {
                    account = (DynamicObject) this.getModel().getValue("e_payeeaccbank", i);
                    currency = (DynamicObject) this.getModel().getValue("payeecurrency");
                }
            }
            DynamicObject org = (DynamicObject) this.getModel().getValue("e_payorg", i);
            if (account != null && currency != null && org != null) {
                String payerAccBankId = String.valueOf(account.getLong("id"));
                String currencyId = String.valueOf(currency.getLong("id"));
                String balanceType = SystemParameterFcsHelper.getParameterString(org.getLong("id"), "balancevalue");
                keySet.add(payerAccBankId.concat(";").concat(currencyId).concat(";").concat(balanceType));
            }
        }
        List<BizBalanceModelBean> bizBeanList = new ArrayList(keySet.size());
        for (String key : keySet) {
            BizBalanceModelBean bizBean = new BizBalanceModelBean();
            String[] keys = key.split(";");
            bizBean.setAccountId(Long.parseLong(keys[0]));
            bizBean.setCurrencyId(Long.parseLong(keys[1]));
            // Java's split drops trailing empty parts. If the balance type is an empty string, the
            // key ends in ";" and yields only two parts, so no balance type is set.
            if (keys.length == 3) {
                bizBean.setBalanceType(keys[2]);
            }
            bizBeanList.add(bizBean);
        }
        Map<String, BizBalanceModelBean> bizBalanceModelBeanMap = new HashMap<>(16);
        if (!bizBeanList.isEmpty()) {
            ModelRequestBean modelRequestBean = new ModelRequestBean();
            modelRequestBean.setBizBeans(bizBeanList);
            // The request is sent as JSON. The result is serialized and parsed back into a
            // ModelRequestBean, because the service returns an untyped Object.
            Object result = DispatchServiceHelper.invokeBizService("tmc", "fbp", "balanceModelService", "getRunningBalanceBatch", new Object[]{SerializationUtils.toJsonString(modelRequestBean)});
            modelRequestBean = (ModelRequestBean) SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result), ModelRequestBean.class);
            if (modelRequestBean != null && modelRequestBean.getBizBeans() != null) {
                // Returned beans missing an account or currency are skipped. The map key leaves
                // out the balance type, and when two beans share a key the later one wins.
                bizBalanceModelBeanMap = modelRequestBean.getBizBeans().stream().filter(d -> d != null && EmptyUtil.isNoEmpty(d.getAccountId()) && EmptyUtil.isNoEmpty(d.getCurrencyId())).collect(Collectors.toMap((e) -> e.getAccountId() + ";" + e.getCurrencyId(), (e) -> e, (v1, v2) -> v2));
            }
        }
        // Every requested row is written, including rows that produced no key. Those get a zero
        // balance and a null time.
        for (int i : selectRows) {
            updateBalance(i, bizBalanceModelBeanMap, isPay);
        }
    }

    /**
     * 更新指定分录行的余额和最新时间
     *
     * @param isPay 是否付款方
     */
    private void updateBalance(int i, Map<String, BizBalanceModelBean> bizBalanceModelBeanMap, boolean isPay) {
        // The payer side uses the row's own currency ("entrypaycurrency"), while the payee side
        // uses the header "payeecurrency". The lookup key must use the same account;currency form
        // as the map built in the array overload.
        DynamicObject account;
        DynamicObject currency;
        if (isPay) {
            account = (DynamicObject) this.getModel().getValue("e_payeraccbank", i);
            currency = (DynamicObject) this.getModel().getValue("entrypaycurrency", i);
        } else {
            account = (DynamicObject) this.getModel().getValue("e_payeeaccbank", i);
            currency = (DynamicObject) this.getModel().getValue("payeecurrency");
        }
        // These defaults stay when the account or currency is missing or the service returned
        // nothing for the key. The row then shows zero and a null time rather than a stale
        // balance.
        BigDecimal balance = BigDecimal.ZERO;
        Date accountBankLastModifyTime = null;
        if (account != null && currency != null && bizBalanceModelBeanMap != null) {
            BizBalanceModelBean bizBalanceModelBean = bizBalanceModelBeanMap.get(account.getLong("id") + ";" + currency.getLong("id"));
            if (bizBalanceModelBean != null) {
                balance = bizBalanceModelBean.getAmount();
                accountBankLastModifyTime = bizBalanceModelBean.getLastTime();
            }
        }
        if (isPay) {
            this.getModel().setValue("e_balance", balance, i);
        } else {
            this.getModel().setValue("e_rbalance", balance, i);
            // On a transfer type other than "B", the payee pass stops after the payee balance, so
            // only the payer pass sets e_lastmodifytime.
            if (!"B".equals(this.getModel().getValue("transfertype"))) {
                return;
            }
        }
        // On a B transfer the time is shared by payer and payee updates, and whichever pass runs
        // last overwrites it.
        this.getModel().setValue("e_lastmodifytime", accountBankLastModifyTime, i);
    }


    private void setPayerAccBankListener() {
        BasedataEdit payerAccBankBillEdit = (BasedataEdit) this.getControl("e_payeraccbank");
        IDataModel model = getModel();
        // The check runs each time the payer-account lookup opens, using the grid's current row.
        // The lookup is cancelled unless that row's organisation and settlement type and the
        // header pay currency are all filled.
        payerAccBankBillEdit.addBeforeF7SelectListener((evt) -> {
            DynamicObject payCurrency = (DynamicObject) model.getValue("paycurrency");
            int index = model.getEntryCurrentRowIndex("cas_transferapply_entry");
            DynamicObject payOrg = (DynamicObject) model.getValue("e_payorg", index);
            DynamicObject settleMentType = (DynamicObject) model.getValue("e_settlementtype", index);//结算方式
            if (!EmptyUtil.isEmpty(payOrg) && !EmptyUtil.isEmpty(payCurrency) && !EmptyUtil.isEmpty(settleMentType)) {
                // The user must hold the account-bank view permission for the row's organisation.
                // Otherwise the lookup is cancelled and a tip names the organisation.
                boolean isView = PermissionHelper.checkCurrentUserPermission(this.getView().getFormShowParameter().getAppId(), payOrg.getLong("id"), "am_accountbank", "47150e89000000ac");
                if (!isView) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("当前用户没有%s的银行账户查询权限。", "TransferEntryEdit_7", "fi-cas-formplugin", new Object[0]),
                            payOrg.getString("name")));
                    evt.setCancel(true);
                    return;
                }
                QFilter usableAccountFilter = AccountBankHelper
                        .getAccountBankFilterByOrg((Long) payOrg.getPkValue());
                ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
                // The list is limited to accounts usable by the organisation and not closed or
                // frozen. It also keeps only accounts whose currency set contains the header pay
                // currency, plus whatever the virtual-account filter adds.
                QFilter qFilter = new QFilter("acctstatus", "not in",
                        new String[]{BankAcctStatusEnum.CLOSED.getValue(), BankAcctStatusEnum.FREEZE.getValue()});

                DynamicObject currency = (DynamicObject) this.getModel().getValue("paycurrency");
                if (currency != null) {
                    qFilter.and(new QFilter("currency.fbasedataid.id", "in", currency.getPkValue()));
                }
                qFilter.and(VisibleVirtualAcctHelper.virtualAcctQfNew());

                // Both filters are appended to the list's existing QFilters, so any filters
                // already on the list also still apply.
                parameter.getListFilterParameter().getQFilters().add(usableAccountFilter);
                // 满足条件的过滤
                parameter.getListFilterParameter().getQFilters().add(qFilter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先填写付款组织、付款币别、结算方式。","TransferEntryEdit_0", "fi-cas-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        });
    }


    /**
     * 添加结算方式过滤条件
     */
    private void setSettleentTypeListener() {
        BasedataEdit payerAccBankBillEdit = (BasedataEdit) this.getControl("e_settlementtype");

        IDataModel model = this.getModel();
        // setFilter replaces the list's main filter instead of appending to it. This excludes the
        // cash and virtual settlement types from the lookup.
        payerAccBankBillEdit.addBeforeF7SelectListener((evt) -> {
            ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
            // 排除现金和虚拟结算方式
            QFilter qFilter = new QFilter("settlementtype", "not in", Arrays.asList(
                    SettleMentTypeEnum.MONEY.getValue(),
                    SettleMentTypeEnum.VIRTUAL.getValue()));
            // 按结算方式的小类过滤
            parameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * Returns the latest modify time of the bank-balance records for the account and currency,
     * ordered by modifytime descending and limited to one row. It returns null when there are
     * none. If the account is not in the cache or has no bank interface, it returns the current
     * time instead.
     */
    public static Date getAccountBankLastModifyTime(Long acctBankID, Long currencyID) {
        DynamicObject acctBank = BusinessDataServiceHelper.loadSingleFromCache(acctBankID, "bd_accountbanks");
        if (acctBank != null && acctBank.getBoolean("issetbankinterface")) {
            QFilter[] filters = new QFilter[]{new QFilter("accountbank", "=", acctBankID), new QFilter("currency", "=", currencyID)};
            DynamicObjectCollection balanceInquires = QueryServiceHelper.query("getLastestBalanceInquire", "bei_bankbalance", "amount,bizdate,modifytime", filters, "modifytime desc", 1);
            if (balanceInquires.isEmpty()) {
                return null;
            } else {
                return ((DynamicObject) balanceInquires.get(0)).getDate("modifytime");
            }
        }
        return new Date();
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        String key = evt.getFieldName();
        // A row index of -1 or any other hyperlink field is ignored.
        if (rowIndex > -1 && StringUtils.equals(key, "e_paybillno")) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("cas_transferapply_entry", rowIndex);
            String e_billno = (String) entryRowEntity.getString("e_paybillno");
            QFilter billno = new QFilter("billno", "=", e_billno);
            // The pay bill is looked up by bill number, and only its id is loaded. If several pay
            // bills share the number, the first one returned is opened.
            DynamicObject[] ids = BusinessDataServiceHelper.load("cas_paybill", "id", new QFilter[]{billno});
            if (ids == null || ids.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("关联的付款单不存在", "TransferEntryEdit_11", "fi-cas-formplugin", new Object[0]));
                return;
            }
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("cas_paybill");
            // A pay bill with this number exists here; an empty load result returns above.
            showParameter.setPkId(ids[0].getPkValue());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 设置付款渠道值
     */
    private void setPaymentChannelValue(DynamicObject payerAcctBank, IDataModel model, int rowIndex) {
        // With no account the channel is left as it is. Otherwise the combo options and the value
        // are both replaced by what getPaymentChannelValue decides.
        if (payerAcctBank != null) {
            String defChannel = getPaymentChannelValue((ComboEdit) this.getControl("e_paymentchannel"), payerAcctBank, model, rowIndex);
            this.getModel().setValue("e_paymentchannel", defChannel, rowIndex);
        }
    }

    /**
     * 获取默认渠道，并且填充到comboitem里面
     */
    public static String getPaymentChannelValue(ComboEdit paymentChannel, DynamicObject payerAcctBank, IDataModel model, int rowIndex) {
        List<ComboItem> comboItems = new ArrayList<>();
        ComboItem comboItem = new ComboItem();
        comboItem.setValue(PaymentChannelEnum.COUNTER.getValue());
        comboItem.setCaption(new LocaleString(ResManager.loadKDString(PaymentChannelEnum.COUNTER.getName() ,
                "TransferEntryEdit_4", "fi-cas-formplugin", new Object[0])));
        ComboItem selectedItem = comboItem;
        comboItems.add(comboItem);
        // 是否开通网银 如果未开通网银，则没有网银支付方式
        if (payerAcctBank.getBoolean("isopenbank")) {
            ComboItem item = new ComboItem();
            item.setValue(PaymentChannelEnum.ONLINEBANK.getValue());
            item.setCaption(new LocaleString(ResManager.loadKDString(PaymentChannelEnum.ONLINEBANK.getName(),
                    "TransferEntryEdit_5", "fi-cas-formplugin", new Object[0])));
            selectedItem = item;
            comboItems.add(item);
        }
        // 是否开通银企接口 如果未开通银企接口，则没有银企联接口支付方式
        if (payerAcctBank.getBoolean("issetbankinterface")) {
            ComboItem itemBei = new ComboItem();
            itemBei.setValue(PaymentChannelEnum.BEI.getValue());
            itemBei.setCaption(new LocaleString(ResManager.loadKDString(PaymentChannelEnum.BEI.getName(),
                    "TransferEntryEdit_6", "fi-cas-formplugin", new Object[0])));
            selectedItem = itemBei;
            comboItems.add(itemBei);
        }
        // 根据结算方式过滤可选付款渠道，并取其默认付款渠道
        DynamicObject settlementType = (DynamicObject) model.getValue("e_settlementtype", rowIndex);
        String defaultPaymentChannel = "";
        if (Objects.nonNull(settlementType)) {
            String paymentChannelRange = settlementType.getString("paymentchannel");
            defaultPaymentChannel = settlementType.getString("defaultpaymentchannel");
            if (StringUtils.isNotEmpty(paymentChannelRange)) {
                // Empty pieces are dropped, so a range like "x,,y" is read as [x, y]. An empty
                // range leaves every option in place.
                List<String> paymentChannels = Arrays.stream(paymentChannelRange.split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
                comboItems.removeIf((i) -> {
                    return !paymentChannels.contains(i.getValue());
                });
            }
        }
        // The combo is replaced even when the range removed every option, leaving it empty.
        paymentChannel.setComboItems(comboItems);

        String defChannel = selectedItem.getValue();
        if (StringUtils.isNotEmpty(defaultPaymentChannel)) {
            defChannel = defaultPaymentChannel;
        }
        String finalDefChannel = defChannel;
        boolean isContain = comboItems.stream().anyMatch((item) -> {
            return Objects.equals(finalDefChannel, item.getValue());
        });
        // Example: an account with online bank but no interface, and a range that lists only
        // counter with no default. The default would be online bank, but it was removed, so null
        // is returned and the field is cleared.
        if (!isContain) {
            defChannel = null;
        }
        return defChannel;
    }
}
