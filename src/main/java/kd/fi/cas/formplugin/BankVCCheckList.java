/*
 * Drives a bank-deposit reconciliation list in which each row pairs an org, a bank account and a
 * currency, and turns toolbar clicks, hyperlinks and operations into reconciliation forms, balance
 * lookups and Excel exports. The inner list data provider drops some text filters and fetches a
 * page of rows. It then fills the journal and statement balances of those rows from page-cache
 * maps that getBalance writes, computes verify and adjustment status from fresh queries, and saves
 * these values back on a background thread. The page cache is the shared state: the provider's
 * doProcess stores the begin and end dates that the other handlers read, and a new search clears
 * the balance caches. Authority and permission checks come before the opening of any
 * reconciliation view.
 */
package kd.fi.cas.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.api.utils.SerializeUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseMonthBalances;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.business.pojo.BalanceRequestParam;
import kd.fi.cas.business.service.BalanceCountService;
import kd.fi.cas.business.statement.BankStatementCheck;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.CheckedResultSourceEnum;
import kd.fi.cas.formplugin.common.CasCommonFilterListPlugin;
import kd.fi.cas.formplugin.helper.UnCheckExportHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BalanceAccHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.CreateExcelUtil;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * List plugin whose handlers share their state only through the page cache (dates, page id, org
 * list, balance maps), because plugin fields do not survive between requests the way the cache
 * does.
 */
public class BankVCCheckList extends CasCommonFilterListPlugin {
    private static final Log logger = LogFactory.getLog(BankVCCheckList.class);

    /**
     * Header columns taken from a checked-result bill. These eight names are also the first eight
     * entries of exportFieldSheet2. exportExcelFile relies on that by copying only the first eight
     * header values into each row and starting the detail fields at index 8.
     */
    protected static final String[] exportFieldSheet1 = new String[]{"company.number", "company.name",
            "accountbank", "accountbank.name", "accountbank.bankaccountnumber", "currency",
            "checktype", "checkdate"};
    /**
     * Thirty export keys in the same order as the thirty titles from getExportHeadTitle. Index 0
     * to 7 are header fields and index 8 to 29 are fields of the result entry. Keep both arrays
     * aligned when you add or remove a column.
     */
    protected static final String[] exportFieldSheet2 = new String[]{"company.number", "company.name",
            "accountbank", "accountbank.name", "accountbank.bankaccountnumber", "currency",
            "checktype", "checkdate", "bizobject", "bizdate", "debitamount", "creditamount",
            "oppunit", "description", "bankcheckflag", "matchcode", "settlementnumber",
            "vouchernumber", "pddate", "avddate",
            "sysdate", "settlementtype.name", "oppacctnumber",  "balanceamt",
             "sourcebillnumber", "tradenumber", "bankvouvherno","ischeck", "source", "cashier.name"};

    /**
     * Toolbar item key that itemClick routes to exportUnCheck.
     */
    private static final String EXPORT_UNCHECK = "exportuncheck";
    /**
     * One service instance per plugin. getBalance, getAccountBalance and queryByBalanceModel all
     * use it for journal, statement and balance-model lookups.
     */
    private BalanceCountService balanceCountService = new BalanceCountService();
    //账户set的缓存key
    private static final String CACHE_KEY_ACCOUNTS = "account_set";
    //账户+币别组合的缓存key
    private static final String CACHE_KEY_ACCT_CRY = "account_currency_set";
    //历史日记账金额
    private static final String CACHE_KEY_HISTORY_JOURNAL = "history_journal";
    //历史银行对账单金额
    private static final String CACHE_KEY_HISTORY_STATEMENT = "history_statement";

    /**
     * Sorts rows by org, then account, then currency, so the currency rows of one account stay
     * together in the list.
     */
    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl("billlistap");
        billList.setOrderBy("org,accountbank,currency");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(VisibleVirtualAcctHelper.notVirtualAcctToBillQf());
    }

    /**
     * Runs before a server operation and adds context that the operation itself cannot read from
     * the page: the page id, the end date, or the begin and end dates. It can also cancel the
     * operation when needed input is missing.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // Any operation key that starts with exportlist is limited to rows carrying this page's
        // id. The provider's before() stores that id in the cache on the first query, so exports
        // only cover the data this page built.
        if (key != null && key.startsWith("exportlist")) {
            BillList billList = (BillList) this.getView().getControl("billlistap");
            billList.getFilterParameter().getQFilters().add(new QFilter("pageid", "=", this.getPageCache().get("pageId")));
        } else if ("balanceadjust".equals(key)) {
            String endDateStr = this.getPageCache().get("endDate");
            // A balance adjustment needs an end date. That date is only in the cache after the
            // provider's doProcess has run with a date filter, so an empty value cancels the
            // operation with a tip.
            if (CasHelper.isEmpty(endDateStr)) {
                this.getView().showTipNotification(ResManager.loadKDString("获取截止日期为空！", "BankVCCheckList_20", "fi-cas-formplugin", new Object[0]), 2000);
                args.setCancel(true);
            }
            // The cached date string reaches the operation as the option variable endDate. It
            // keeps the "yyyy-MM-dd HH:mm:ss" text that doProcess wrote.
            op.getOption().setVariableValue("endDate", endDateStr);
        } else if ("viewadjust".equals(key)) {
            DynamicObject[] selectedData = this.getSelectedData();
            // Viewing an adjustment works on one row only. Zero rows or two or more rows cancel
            // before the operation starts, and afterDoOperation checks the selection again.
            if (selectedData == null || selectedData.length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据执行！", "BankVCCheckList_5_1", "fi-cas-formplugin", new Object[0]), 2000);
                args.setCancel(true);
            }
        } else if ("autocheck".equals(key)) {
            // Auto reconciliation gets both dates as the strings checkEndDate and checkBeginDate.
            // Either one may be null if no date filter has been applied yet; the log line records
            // what was sent.
            String strEndDate = this.getPageCache().get("endDate");
            op.getOption().setVariableValue("checkEndDate", strEndDate);

            String strStartDate = this.getPageCache().get("beginDate");
            op.getOption().setVariableValue("checkBeginDate", strStartDate);
            logger.info("自动对账开始日期：{}，结束日期：{}", strStartDate, strEndDate);
        }

    }

    /**
     * Handles toolbar clicks. Most branches first reload the selected rows from the database, then
     * check authority and permission before they open a form, run an operation or start an export.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // getSelectedData returns null, not an empty array, when nothing is selected. The export
        // branches below test for that null.
        DynamicObject[] selectedData = this.getSelectedData();
        DynamicObject bankVc = null;
        boolean hasPermission = false;
        FormShowParameter formParameter = new FormShowParameter();
        String appId = this.getView().getFormShowParameter().getAppId();
        switch (key) {
            case "checkset":
                // The org list comes from the selected rows when there are any. Otherwise it falls
                // back to the cached list of orgs chosen in the filter.
                List<Object> orgIdList = new ArrayList();
                if (selectedData != null && selectedData.length != 0) {
                    for (DynamicObject data : selectedData) {
                        orgIdList.add(data.getDynamicObject("org").getPkValue());
                    }
                } else {
                    orgIdList = getCachedOrgList();
                }

                // Goes on only when the first org id is non-empty. A cached list holding one blank
                // entry is treated as "no org chosen".
                if (orgIdList != null && orgIdList.size() != 0 && !CasHelper.isEmpty(orgIdList.get(0))) {

                    List<Object> hasPermOrg = new ArrayList<>();
                    boolean hasPerm = false;
                    // Each org is checked on its own against the rule-setting permission item.
                    // Orgs that fail are dropped silently, and the error only appears when none
                    // pass.
                    for (Object orgId : orgIdList) {
                        hasPerm = PermissionHelper.checkCurrentUserPermission(appId, Long.parseLong(orgId.toString()), "cas_bankvccheck", "0C4GTWNOP=IC");
                        if (hasPerm) {
                            hasPermOrg.add(orgId);
                        }
                    }
                    if (hasPermOrg.size() == 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("很抱歉！您没有[银行存款对账]的操作[对账规则设置]的功能权限，可能是没有赋予当前[组织对账规则设置]权限，请联系管理员。",
                                "BankVCCheckList_10", "fi-cas-formplugin", new Object[0]));
                        return;
                    }

                    BillShowParameter parameter = new BillShowParameter();
                    parameter.setFormId("cas_reconciliationrule");
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    parameter.setCloseCallBack(new CloseCallBack(this, "checkset"));
                    // Several selected rows can share an org, so ids are de-duplicated before they
                    // go to the rule form. For example, rows of orgs 1, 1 and 2 pass [1, 2].
                    parameter.setCustomParam("orgList", hasPermOrg.stream().distinct().collect(Collectors.toList()));
                    this.getView().showForm(parameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要配置的组织！",
                            "BankVCCheckList_5", "fi-cas-formplugin", new Object[0]), 3000);
                }

                break;
            case "checkbyhand":
                // Manual reconciliation needs exactly one selected row. Every other count falls
                // through to the "select one row" tip after the if block.
                if (selectedData != null && selectedData.length == 1) {
                    String endDateStr = this.getPageCache().get("endDate");
                    if (CasHelper.isEmpty(endDateStr)) {
                        this.getView().showTipNotification(ResManager.loadKDString("获取截止日期为空！", "BankVCCheckList_20", "fi-cas-formplugin", new Object[0]), 2000);
                        return;
                    }

                    Date endDate = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd HH:mm:ss");
                    endDate = DateUtils.getBeforeDate(endDate, new Date());
                    bankVc = selectedData[0];
                    DynamicObject org = bankVc.getDynamicObject("org");
                    DynamicObject accountBank = bankVc.getDynamicObject("accountbank");

                    // An account whose management org is not the row's org can only be reconciled
                    // when the org's boolean system parameter cs099 is on. Otherwise the action
                    // stops with an error.
                    boolean authorityAccount = AccountBankHelper.isAuthorityAccount(accountBank, org);
                    if (!authorityAccount) {
                        boolean isCanCheck = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "cs099");
                        if (isCanCheck == false) {
                            this.getView().showErrorNotification(ResManager.loadKDString("账户使用权组织不支持对账，请前往配置工具中调整参数配置。", "BankVCCheckList_15", "fi-cas-formplugin", new Object[0]));
                            return;
                        }
                    }

                    // The permission check uses the org of the row, not the login org, so a user
                    // can reconcile in one org and be refused in another.
                    hasPermission = PermissionHelper.checkCurrentUserPermission(appId, bankVc.getLong("org.id"), "cas_bankvccheck", "4730fc9f000008ae");
                    if (!hasPermission) {
                        this.getView().showErrorNotification(ResManager.loadKDString("很抱歉！您没有[银行存款对账]的操作[手工对账]的功能权限，可能是没有赋予当前[组织对账]权限，请联系管理员。", "BankVCCheckList_6", "fi-cas-formplugin", new Object[0]));
                        return;
                    } else {
                        // Opens the check-result form in a new main tab. It passes the org,
                        // account and currency ids, the cached date range and the row's verify
                        // status. The "checkresultclose" callback makes closedCallBack refresh the
                        // list when the tab closes.
                        formParameter.setFormId("cas_checkresult");
                        formParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        formParameter.getOpenStyle().setTargetKey("tabap");
                        formParameter.setCustomParam("orgid", org.getLong("id"));
                        formParameter.setCustomParam("accountbankid", accountBank.getLong("id"));
                        formParameter.setCustomParam("currencyid", bankVc.getLong("currency.id"));
                        formParameter.setCustomParam("bizdateend", this.getEndDate());
                        formParameter.setCustomParam("bizdate", this.getStartDate());
                        formParameter.setCustomParam("verifystatus", bankVc.getBoolean("verifystatus"));
                        formParameter.setCloseCallBack(new CloseCallBack(this, "checkresultclose"));
                        this.getView().showForm(formParameter);
                        return;
                    }
                }

                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据执行！", "BankVCCheckList_5_1", "fi-cas-formplugin", new Object[0]), 2000);
                return;
            case "bankuncheck":

                // Undo by rule is checked against the request's current org, because no selected
                // row is involved.
                hasPermission = PermissionHelper.checkCurrentUserPermission(appId, RequestContext.get().getOrgId(), "cas_bankvccheck", "4730fc9f000008ae");
                if (!hasPermission) {
                    this.getView().showErrorNotification(ResManager.loadKDString("很抱歉！您没有[银行存款对账]的操作[手工对账]的功能权限，可能是没有赋予当前[组织对账]权限，请联系管理员。", "BankVCCheckList_6", "fi-cas-formplugin", new Object[0]));
                    return;
                } else {
                    // The operation runs on one new, empty cas_bankvccheck object, so it takes no
                    // row data from the list. Only a successful result refreshes the list and
                    // shows the success message.
                    OperationResult result = OperateServiceHelper.execOperate("bankuncheck", "cas_bankvccheck", new DynamicObject[]{BusinessDataServiceHelper.newDynamicObject("cas_bankvccheck")}, OperateOption.create());
                    if (result.isSuccess()) {
                        this.getView().invokeOperation("refresh");
                        this.getView().showSuccessNotification(ResManager.loadKDString("按规则撤销对账成功。", "BankVCCheckList_7", "fi-cas-formplugin", new Object[0]), 3000);
                    }
                    break;
                }
            // With nothing selected, every list row is selected and reloaded before export. That
            // selection stays on screen afterwards.
            case "exportexcel":
                if (selectedData == null) {
                    BillList s = this.getControl("billlistap");
                    s.selectAllRows();
                    selectedData = this.getSelectedData();
                    if (selectedData == null || selectedData.length == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出", "ExportExcelErrorCode_0", "fi-cas-formplugin", new Object[0]));
                        break;
                    }
                }

                exportExcelFile(selectedData);
                break;
            // Selects all rows the same way as exportexcel. exportUnCheck's own fallback then sees
            // data that is already filled and passes it through.
            case EXPORT_UNCHECK:
                if (selectedData == null) {
                    BillList s = this.getControl("billlistap");
                    s.selectAllRows();
                    selectedData = this.getSelectedData();
                    if (selectedData == null || selectedData.length == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出", "ExportExcelErrorCode_0", "fi-cas-formplugin", new Object[0]));
                        break;
                    }
                }

                exportUnCheck(selectedData);
                break;
            case "getbalance":
                this.getBalance(selectedData);
                break;
            // Clearing isfirst makes the provider's before() run the base setup again on the next
            // query.
            case "tblrefresh":
                //将查询list的标记置空
                this.getPageCache().put("isfirst", null);
                break;
            //点击同步银行账户信息,手动
            case "syncbank":
                // Syncs bank accounts into statements for every org the user is authorized for
                // under this list's permission item. Both catch blocks log the error, show a
                // failure notice and rethrow. Because of that, the success notice and refresh only
                // run when the sync returns normally.
                try {
                    DynamicObjectCollection orgList = OrgHelper.getAuthorizedBankOrg(Long.valueOf(RequestContext.get().getUserId()),
                            "cas", "cas_bankvccheck", "47150e89000000ac");
                    List<Long> orgIds = OrgHelper.getIdList(orgList);
                    BankStatementCheck.getInstance().syncBankAccount2Statement(
                            new HashSet<>(orgIds), null);
                } catch (KDBizException e) {
                    logger.error("error:", e);
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("同步银行账户信息失败！", "BankVCCheckList_26",
                                    "fi-cas-formplugin", new Object[0]));
                    throw new KDBizException(e.getMessage());
                } catch (Exception e) {
                    logger.error("error:", e);
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("同步银行账户信息失败！", "BankVCCheckList_26",
                                    "fi-cas-formplugin", new Object[0]));
                    throw new KDBizException(e.getMessage());
                }
                this.getView()
                        .showSuccessNotification(
                                ResManager.loadKDString("同步银行账户信息完成！", "BankVCCheckList_27",
                                        "fi-cas-formplugin", new Object[0]));
                this.getView().invokeOperation("refresh");
                break;
            // Only selects all rows when nothing is selected. The export itself is left to the
            // operation bound to this key.
            case "export":
                if (selectedData == null) {
                    BillList s = this.getControl("billlistap");
                    s.selectAllRows();
                }
                break;

        }


    }

    /**
     * 查询余额
     *
     * @param selectedDatas
     */
    private void getBalance(DynamicObject[] selectedDatas) {

        // Reads the four balance caches as JSON and merges the new selection into them. That way,
        // balances fetched by earlier clicks stay visible next to new ones until a new search
        // clears the caches.
        String endDateStr = this.getPageCache().get("endDate");
        String beginDateStr = this.getPageCache().get("beginDate");
        //账户缓存集合
        String acctStr = this.getPageCache().get(CACHE_KEY_ACCOUNTS);
        Set<Long> acctSet = EmptyUtil.isEmpty(acctStr) ?
                new HashSet<>() : (Set<Long>) SerializeUtils.fromJsonString(acctStr, Set.class);

        //账户+币别取key的缓存集合
        String acctCryStr = this.getPageCache().get(CACHE_KEY_ACCT_CRY);
        Set<String> accCrySet = EmptyUtil.isEmpty(acctCryStr) ?
                new HashSet<>() : (Set<String>) SerializeUtils.fromJsonString(acctCryStr, Set.class);
        //日记账历史记录缓存集合
        String hisJarStr = this.getPageCache().get(CACHE_KEY_HISTORY_JOURNAL);
        Map<String, String> hisJarMap = EmptyUtil.isEmpty(hisJarStr) ?
                new HashMap<>() : (Map<String, String>) SerializeUtils.fromJsonString(hisJarStr, Map.class);

        //银行对账单历史记录缓存集合
        String hisSatStr = this.getPageCache().get(CACHE_KEY_HISTORY_STATEMENT);
        Map<String, String> hisSatMap = EmptyUtil.isEmpty(hisSatStr) ?
                new HashMap<>() : (Map<String, String>) SerializeUtils.fromJsonString(hisSatStr, Map.class);

        //判断截止日期为空
        if (CasHelper.isEmpty(endDateStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("获取截止日期为空！",
                    "BankVCCheckList_20", "fi-cas-formplugin", new Object[0]), 2000);
            return;
        }

        // Chooses between the balance-model service and the per-account queries. The choice also
        // decides whether the end date is passed through getBeforeDate.
        boolean useBalanceModel = ExtendConfigHelper.useBalanceModel();

        Date endDate = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd");
        // Only in the non-model path is the parsed end date passed through DateUtils.getBeforeDate
        // together with the current time.
        if (!useBalanceModel) {
            endDate = DateUtils.getBeforeDate(endDate, new Date());
        }

        Date beginDate = DateUtils.stringToDate(beginDateStr, "yyyy-MM-dd");
        if (EmptyUtil.isNoEmpty(selectedDatas)) {
            for (DynamicObject row : selectedDatas) {
                DynamicObject accountBank = row.getDynamicObject("accountbank");
                DynamicObject currency = row.getDynamicObject("currency");
                // Rows without an account or currency cannot form a cache key and are skipped.
                if (accountBank == null || currency == null) {
                    continue;
                }
                acctSet.add(accountBank.getLong("id"));
                // The key has the form "accountId-currencyId", for example "1001-1" for account
                // 1001 in currency 1. The provider's getData builds the same format to read these
                // values back.
                String key = accountBank.getString("id") + "-" + currency.getString("id");
                accCrySet.add(key);
                //存放初始化的值
                hisJarMap.put(key, null);
                hisSatMap.put(key, null);
            }
            // The account and key sets are written before the balance query runs. If the query
            // throws, these sets are already stored, but the history maps are not.
            this.getPageCache().put(CACHE_KEY_ACCOUNTS, SerializeUtils.toJsonString(acctSet));
            this.getPageCache().put(CACHE_KEY_ACCT_CRY, SerializeUtils.toJsonString(accCrySet));
            Map<String, BigDecimal> jarBalanceMap = null;
            Map<String, BigDecimal> statBalanceMap = null;
            // With the balance model, journal and statement balances both come from
            // queryByBalanceModel over the cached begin to end range. Otherwise the journal
            // balance is read one account at a time and statement balances are read in one batch
            // for the whole account set.
            if (useBalanceModel) {
                jarBalanceMap = queryByBalanceModel(BalanceType.JOURNAL, selectedDatas, beginDate, endDate);
                statBalanceMap = queryByBalanceModel(BalanceType.STATE, selectedDatas, beginDate, endDate);
            } else {
                //查询日记账前一日余额
                jarBalanceMap = getAccountBalance(selectedDatas, endDate);
                //银行对账单历史记录余额
                statBalanceMap = this.balanceCountService.getStatmBalanceBatch(acctSet, endDate);
            }


            //日记账累计回写到缓存
            if (null != jarBalanceMap) {
                // Values are stored as plain decimal strings. The provider turns them back into
                // BigDecimal, and an entry with an empty string counts as zero there.
                for (Map.Entry<String, BigDecimal> jarBalance : jarBalanceMap.entrySet()) {
                    hisJarMap.put(jarBalance.getKey(), jarBalance.getValue().toPlainString());
                }
            }
            //银行对账单累计回写到缓存
            if (null != statBalanceMap) {
                for (Map.Entry<String, BigDecimal> statBalance : statBalanceMap.entrySet()) {
                    hisSatMap.put(statBalance.getKey(), statBalance.getValue().toPlainString());
                }
            }
            //缓存回写
            this.getPageCache().put("history_journal", SerializeUtils.toJsonString(hisJarMap));
            this.getPageCache().put("history_statement", SerializeUtils.toJsonString(hisSatMap));
            //刷新单据
            billRefresh();
        }
    }

    /**
     * Falls back to all list rows when the caller passed none, then stops with a tip when there is
     * still nothing to export.
     */
    private void exportUnCheck(DynamicObject[] selectedData) {
        selectedData = this.getAllIfNotHaveSelectedData(selectedData);
        if (selectedData == null || selectedData.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无数据可以导出",
                    "ExportExcelErrorCode_0", "fi-cas-formplugin", new Object[0]));
            return;
        }

        doexportUnCheck(selectedData);

    }

    private void doexportUnCheck(DynamicObject[] selectedData) {

        //判断截止日期为空
        String endDateStr = this.getPageCache().get("endDate");
        if (EmptyUtil.isEmpty(endDateStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("获取截止日期为空！", "BankVCCheckList_20", "fi-cas-formplugin", new Object[0]),
                    2000);
            return;
        }

        String appId = this.getView().getFormShowParameter().getAppId();

        List<Map<String, Object>> exportEntitySheet = null;
        UnCheckExportHelper instance = UnCheckExportHelper.getInstance();
        // Soft cap on exported records. The loop checks it after each row is appended, so the
        // final list can go past it by the size of that row's records.
        int maxSize = 50000;
        for (DynamicObject dynamicObject : selectedData) {
            if (Objects.isNull(dynamicObject)) {
                continue;
            }
            // checkPermission returns true when access is denied and has already shown the error.
            // The whole export then stops without a download, even for rows that passed before.
            if (checkPermission(appId, dynamicObject)) {
                return;
            }

            DynamicObject[] bankCheck = queryBankCheck(dynamicObject);

            DynamicObject[] bankDaily = queryBankDaily(dynamicObject);

            // The list capacity is estimated once, from the first row's counts times the number of
            // selected rows, and capped at 60,000. For example, 300 statements plus 200 journals
            // over 150 rows gives 75,000, which becomes 60,000.
            if (Objects.isNull(exportEntitySheet)) {
                int size = (bankCheck.length + bankDaily.length) * selectedData.length;
                if (size >= maxSize) {
                    size = maxSize + 10000;
                }
                exportEntitySheet = new ArrayList<>(size);
            }

            // Statements are appended first and journals second, each under its own tag, so the
            // export keeps that order within each account row.
            instance.doExprotUnCheckBatch(exportEntitySheet, "bankcheck", bankCheck);
            instance.doExprotUnCheckBatch(exportEntitySheet, "bankdaily", bankDaily);
            // For example, if the list holds 49,000 entries after this row and the row had 800
            // statements and 400 journals, the total is 50,200. That is above 50,000, so a tip
            // with the count is shown and no further rows are read.
            int totalSize = exportEntitySheet.size() + bankCheck.length + bankDaily.length;
            if (totalSize > maxSize) {
                String message = ResManager.loadKDString("导出数据量：%s大于5000，后续数据不再导出", "BankVCCheckList_21", "fi-cas-formplugin", totalSize);
                this.getView().showTipNotification(message);
                break;
            }
        }

        // A window of -1 turns off automatic flushing of the streaming workbook, so all rows stay
        // in memory until the file is written.
        SXSSFWorkbook wb = new SXSSFWorkbook(-1);
        String excelName = ResManager.loadKDString("未对账记录", "BankVCCheckList_22", "fi-cas-formplugin", new Object[0]);

        //多sheet页时，这个数组的下标、exportEntitySheet集合中的数据，要跟createExcelFile的exportEntitySheet一一对应
        CreateExcelUtil.createExcelFile(wb, excelName, UnCheckExportHelper.getExportUnCheckHeadTitle(), exportEntitySheet);

        //下载
        String fileUrl = null;
        try {
            // Writes to a temporary file name and downloads it. Any failure is only logged, and
            // the user gets no file and no message.
            excelName = CreateExcelUtil.getTempFilename1(excelName);
            fileUrl = CreateExcelUtil.writeFile(wb, excelName);
            this.getView().download(fileUrl);
        } catch (KDException e) {
            logger.error(e);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Finds the unreconciled journal records (ischeck "0") for the row's account and currency, up
     * to the cached end date.
     */
    private DynamicObject[] queryBankDaily(DynamicObject dynamicObject) {
        DynamicObject mainOrg = dynamicObject.getDynamicObject("org");
        DynamicObject accountBank = dynamicObject.getDynamicObject("accountbank");
        QFilter filter = new QFilter("accountbank", "=", accountBank.getLong("id"));

        //由使用权组织维护的账户，需要锁定使用权组织，否则出现权限管控问题
        if(Objects.nonNull(mainOrg) && mainOrg.getLong("id") != accountBank.getDynamicObject("createorg").getLong("id")){
            filter.and(new QFilter("org", "in", mainOrg.getPkValue()));
        }


        filter = filter.and("currency", "=", dynamicObject.getLong("currency.id"));
        filter = filter.and("ischeck", "=", "0");

        //查询日期小于选定日期之前
        String endDateStr = this.getPageCache().get("endDate");
        if (StringUtils.isNotEmpty(endDateStr)) {
            Date end = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd HH:mm:ss");
            filter = filter.and("bookdate", "<=", end);
        }
        // Loads in two steps: a light query returns only the ids, then those ids are loaded again
        // with the full entity type, so each returned object carries all of its fields for the
        // export helper.
        DynamicObject[] idObjects = BusinessDataServiceHelper.load("cas_bankjournal", "id", new QFilter[]{filter});
        DynamicObject[] load = BusinessDataServiceHelper.load(Arrays.stream(idObjects).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("cas_bankjournal"));
        return load;
    }

    /**
     * Finds the unreconciled bank-side statements (isbank "1") for the row's account and currency,
     * up to the cached end date. Unlike the journal query, it adds no org restriction.
     */
    private DynamicObject[] queryBankCheck(DynamicObject dynamicObject) {

        DynamicObject accountBank = dynamicObject.getDynamicObject("accountbank");
        QFilter filter = new QFilter("accountbank", "=", accountBank.getLong("id"));
        filter = filter.and("currency", "=", dynamicObject.getLong("currency.id"));
        filter = filter.and("ischeck", "=", "0");

        //查询日期小于选定日期之前
        String endDateStr = this.getPageCache().get("endDate");
        if (StringUtils.isNotEmpty(endDateStr)) {
            Date end = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd HH:mm:ss");
            filter = filter.and("bizdate", "<=", end);
        }
        filter.and(new QFilter("isbank", "=", "1"));
        DynamicObject[] idObjects = BusinessDataServiceHelper.load("cas_bankstatement", "id", new QFilter[]{filter});
        DynamicObject[] load = BusinessDataServiceHelper.load(Arrays.stream(idObjects).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("cas_bankstatement"));
        return load;
    }

    /**
     * Returns true when the row must not be processed, after showing the reason. It runs the same
     * two checks as manual reconciliation: the cs099 parameter for orgs that do not manage the
     * account, then the manual-reconciliation permission item.
     */
    private boolean checkPermission(String appId, DynamicObject dynamicObject) {
        DynamicObject org = dynamicObject.getDynamicObject("org");
        DynamicObject accountBank = dynamicObject.getDynamicObject("accountbank");

        boolean authorityAccount = AccountBankHelper.isAuthorityAccount(accountBank, org);
        if (!authorityAccount) {
            boolean isCanCheck = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "cs099");
            if (isCanCheck == false) {
                this.getView().showErrorNotification(ResManager.loadKDString("账户使用权组织不支持对账，请前往配置工具中调整参数配置。", "BankVCCheckList_15", "fi-cas-formplugin", new Object[0]));
                return true;
            }
        }

        boolean hasPermission = PermissionHelper.checkCurrentUserPermission(appId, dynamicObject.getLong("org.id"), "cas_bankvccheck", "4730fc9f000008ae");
        if (!hasPermission) {
            this.getView().showErrorNotification(ResManager.loadKDString("很抱歉！您没有[银行存款对账]的操作[手工对账]的功能权限，可能是没有赋予当前[组织对账]权限，请联系管理员。", "BankVCCheckList_6", "fi-cas-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * If rows are marked on screen but no data came back, those rows were deleted after the list
     * loaded, so it throws and asks for a refresh. Otherwise it selects all rows to read them,
     * then clears the selection and refreshes so the screen is not left fully selected.
     */
    private DynamicObject[] getAllIfNotHaveSelectedData(DynamicObject[] selectedData) {
        if (EmptyUtil.isEmpty(selectedData)) {
            BillList s = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = s.getSelectedRows();
            if (!CollectionUtils.isEmpty(selectedRows)) {
                throw new KDBizException(ResManager.loadKDString("选中的数据未找到记录，请刷新后再试",
                        "BankVCCheckList_23", "fi-cas-formplugin", new Object[0]));
            }
            s.selectAllRows();
            selectedData = this.getSelectedData();
            s.clearSelection();
            s.refresh();
        }
        return selectedData;
    }

    protected static String[] getExportHeadTitle() {
        // Titles are indexed to match exportFieldSheet2. For example, index 14 is the title for
        // bankcheckflag and index 15 the title for matchcode.
        String[] exportHeadTitle = new String[30];
        exportHeadTitle[0] = ResManager.loadKDString("组织编码", "CheckResultPlugin_ExportExcelH_0",
                "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[1] = ResManager.loadKDString("组织名称", "CheckResultPlugin_ExportExcelH_1",
                "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[2] = ResManager.loadKDString("银行类别","CheckResultPlugin_ExportExcelH_2",
                "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[3] = ResManager.loadKDString("银行名称", "CheckResultPlugin_ExportExcelH_3",
                "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[4] = ResManager.loadKDString("银行账号", "CheckResultPlugin_ExportExcelH_4",
                "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[5] = ResManager.loadKDString("币别", "CheckResultPlugin_ExportExcelH_5",
                "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[6] = ResManager.loadKDString("对账方式","CheckResultPlugin_ExportExcelH_6",
                "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[7] = ResManager.loadKDString("对账日期", "CheckResultPlugin_ExportExcelH_7",
                "fi-cas-formplugin", new Object[0]);

        exportHeadTitle[8] = ResManager.loadKDString("业务对象", "CheckResultPlugin_ExportExcelH_8",
                "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[9] = ResManager.loadKDString("日期", "CheckResultPlugin_ExportExcelH_9",
                "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[10] = ResManager.loadKDString("借方金额", "CheckResultPlugin_ExportExcelH_10",
                "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[11] = ResManager.loadKDString("贷方金额", "CheckResultPlugin_ExportExcelH_11",
                "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[12] = ResManager.loadKDString("对方户名", "CheckResultPlugin_ExportExcelH_12",
                "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[13] = ResManager.loadKDString("摘要", "CheckResultPlugin_ExportExcelH_13",
                "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[14] = ResManager.loadKDString("对账标识码","CheckResultPlugin_ExportExcelH_14",
                "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[15] = ResManager.loadKDString("匹配码", "CheckResultPlugin_ExportExcelH_15",
                "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[16] = ResManager.loadKDString("结算号", "CheckResultPlugin_ExportExcelH_16",
                "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[17] = ResManager.loadKDString("凭证号", "CheckResultPlugin_ExportExcelH_17",
                "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[18] = ResManager.loadKDString("付款日期", "CheckResultPlugin_ExportExcelH_18",
                "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[19] = ResManager.loadKDString("期望付款日期","CheckResultPlugin_ExportExcelH_19",
                "fi-cas-formplugin", new Object[0]);

        exportHeadTitle[20]= ResManager.loadKDString("系统日期", "CheckResultPlugin_ExportExcelH_20",
                "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[21]= ResManager.loadKDString("结算方式", "CheckResultPlugin_ExportExcelH_21",
                "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[22]= ResManager.loadKDString("对方账号", "CheckResultPlugin_ExportExcelH_22",
                "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[23]= ResManager.loadKDString("余额", "CheckResultPlugin_ExportExcelH_23",
                "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[24]= ResManager.loadKDString("单据号", "CheckResultPlugin_ExportExcelH_24",
                "fi-cas-formplugin", new Object[0]);

        exportHeadTitle[25]= ResManager.loadKDString("业务参考号", "CheckResultPlugin_ExportExcelH_25",
                "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[26]= ResManager.loadKDString("银行流水号", "CheckResultPlugin_ExportExcelH_26",
                "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[27]= ResManager.loadKDString("是否勾对", "CheckResultPlugin_ExportExcelH_27",
                "fi-cas-formplugin", new Object[0]);

        exportHeadTitle[28]= ResManager.loadKDString("来源", "CheckResultPlugin_ExportExcelH_28",
                "fi-cas-formplugin", new Object[0]);
        exportHeadTitle[29]= ResManager.loadKDString("出纳", "CheckResultPlugin_ExportExcelH_29",
                "fi-cas-formplugin", new Object[0]);

        return exportHeadTitle;
    }

    /**
     * Exports reconciled results. For each selected row it finds the matching checked-result
     * bills, builds a header map for each bill, and writes one sheet row per bill entry, with the
     * header values repeated on every row.
     */
    public void exportExcelFile(DynamicObject[] selectedData) {
        String[] exportTitleSheet2 = getExportHeadTitle();

        SXSSFWorkbook wb = new SXSSFWorkbook(-1);

        DynamicObject exportDetail = null;
        // The capacity is only a starting size. The real row count is the total number of entries
        // over all matched bills.
        List<Map<String, Object>> exportEntitySheet2 = new ArrayList<>(selectedData.length);
        Object res = null;
        for (DynamicObject dyObj : selectedData) {
            Set<Long> idSet = this.getCheckedFilter(dyObj);

            for (Long id : idSet) {
                // Each result bill is loaded with its own call, so the cost grows with the number
                // of matched bills.
                DynamicObject dyObj1 = BusinessDataServiceHelper.loadSingle(id, "cas_checkedresult");
                DynamicObjectCollection dynamicObjectCollection = dyObj1.getDynamicObjectCollection("entry");

                Map<String, Object> details = new LinkedHashMap<>(exportFieldSheet1.length);
                DynamicObject tempDyn = null;
                String tempStr = null;
                for (String str : exportFieldSheet1) {
                    switch (str) {
                        case "accountbank":
                            // The accountbank column holds the bank category name of the account,
                            // loaded from bd_accountbanks. When the account has no category, the
                            // key is left out of the map.
                            if (dyObj1.getDynamicObject("accountbank") != null) {
                                tempDyn = BusinessDataServiceHelper.loadSingle(dyObj1.getDynamicObject("accountbank").getPkValue(), "bd_accountbanks");
                                if (tempDyn.get("bank.bank_cate") != null) {
                                    details.put(str, ((OrmLocaleValue) tempDyn.get("bank.bank_cate.name")).getLocaleValue());
                                }
                            }
                            break;
                        case "currency":
                            if (dyObj1.getDynamicObject("currency") != null) {
                                details.put(str, dyObj1.getString("currency.name"));
                            }
                            break;
                        case "checktype":
                            // Turns the check types byauto and byhand into localized labels. Any
                            // other value is written as it is.
                            tempStr = dyObj1.getString("checktype");
                            if (StringUtils.equals(tempStr, "byauto")) {
                                tempStr = ResManager.loadKDString("自动对账",
                                        "CheckResultPlugin_19", "fi-cas-formplugin", new Object[0]);
                            } else if (StringUtils.equals(tempStr, "byhand")) {
                                tempStr = ResManager.loadKDString("手工对账",
                                        "CheckResultPlugin_20", "fi-cas-formplugin", new Object[0]);
                            }
                            details.put(str, tempStr);
                            break;
                        default:
                            // Other header fields are read straight from the result bill using
                            // their property paths.
                            details.put(str, dyObj1.get(str));
                            break;
                    }
                }

                for (DynamicObject dyObj2 : dynamicObjectCollection) {
                    Map<String, Object> details1 = new LinkedHashMap<>(exportFieldSheet2.length);
                    int count = 0;
                    // Copies at most the first eight header entries: count++ > 7 breaks at the
                    // ninth, which matches the size of exportFieldSheet1.
                    for (Map.Entry<String, Object> entry : details.entrySet()) {
                        if (count++ > 7) {
                            break;
                        }
                        details1.put(entry.getKey(), entry.getValue());  //添加主表字段
                    }
                    tempStr = "";
                    // Entry fields start at index 8, right after the header block. If a property
                    // cannot be read, the ORMDesignException is logged and the value treated as
                    // null, so one bad field does not stop the export.
                    for (int i = 8; i < exportFieldSheet2.length; i++) {
                        String str = exportFieldSheet2[i];
                        try {
                            res = dyObj2.get(str);
                        } catch (ORMDesignException e) {
                            res = null;
                            logger.error(e);
                        }
                        switch (str) {
                            // Turns the entity numbers of statements and journals into localized
                            // labels. Other entity numbers pass through as text.
                            case "bizobject":
                                if (res == null) {
                                    details1.put(str, null);
                                    break;
                                }
                                tempStr = res.toString();
                                if (StringUtils.equals(tempStr, "cas_bankstatement")) {
                                    tempStr = ResManager.loadKDString("银行对账单",
                                            "CheckResultPlugin_21", "fi-cas-formplugin", new Object[0]);
                                } else if (StringUtils.equals(tempStr, "cas_bankjournal")) {
                                    tempStr = ResManager.loadKDString("银行日记账",
                                            "CheckResultPlugin_22", "fi-cas-formplugin", new Object[0]);
                                }
                                details1.put(str, tempStr);
                                break;
                            // Turns a source value into its enum name. A value that matches none
                            // of the listed constants leaves the key out of the row.
                            case "source":
                                if (res == null) {
                                    details1.put(str, null);
                                    break;
                                }
                                tempStr = res.toString();
                                if (StringUtils.equals(tempStr,
                                        CheckedResultSourceEnum.BNKK_TRANSDOWNLOAD.getValue())) {
                                    details1.put(str, CheckedResultSourceEnum.BNKK_TRANSDOWNLOAD.getName());
                                } else if (StringUtils.equals(tempStr,
                                        CheckedResultSourceEnum.INNER_FIN_DOWNLOAD.getValue())) {
                                    details1.put(str, CheckedResultSourceEnum.INNER_FIN_DOWNLOAD.getName());
                                } else if (StringUtils.equals(tempStr,
                                        CheckedResultSourceEnum.INTRODUCE_BYHAND.getValue())) {
                                    details1.put(str, CheckedResultSourceEnum.INTRODUCE_BYHAND.getName());
                                } else if (StringUtils.equals(tempStr,
                                        CheckedResultSourceEnum.ADD_BYHAND.getValue())) {
                                    details1.put(str, CheckedResultSourceEnum.ADD_BYHAND.getName());
                                } else if (StringUtils.equals(tempStr,
                                        CheckedResultSourceEnum.ENTER_BYHAND.getValue())) {
                                    details1.put(str, CheckedResultSourceEnum.ENTER_BYHAND.getName());
                                } else if (StringUtils.equals(tempStr,
                                        CheckedResultSourceEnum.BILL_PRODUCE.getValue())) {
                                    details1.put(str, CheckedResultSourceEnum.BILL_PRODUCE.getName());
                                } else if (StringUtils.equals(tempStr,
                                        CheckedResultSourceEnum.STANDARD_IMPORT.getValue())) {
                                    details1.put(str, CheckedResultSourceEnum.STANDARD_IMPORT.getName());
                                } else if (StringUtils.equals(tempStr,
                                        CheckedResultSourceEnum.VOUCHER_ACCOUNT.getValue())) {
                                    details1.put(str, CheckedResultSourceEnum.VOUCHER_ACCOUNT.getName());
                                }
                                break;
                            // The match code column holds the result bill's id, so all entries
                            // reconciled together in one bill show the same code.
                            case "matchcode":
                                //id字段
                                details1.put(str, dyObj1.getLong("id") + "");
                                break;
                            default:
                                details1.put(str, res);
                                break;
                        }
                    }
                    exportEntitySheet2.add(details1);
                }
            }
        }
        //传入createExcelFile方法第四个表体参数
        CreateExcelUtil.createExcelFile(wb, ResManager.loadKDString("已对账结果", "CheckResultPlugin_23",
                "fi-cas-formplugin", new Object[0]), exportTitleSheet2, exportEntitySheet2);

        //下载
        String fileUrl = null;
        try {
            String excelName = ResManager.loadKDString("已对账结果", "CheckResultPlugin_23",
                    "fi-cas-formplugin", new Object[0]);
            // Unlike the uncheck export, the download call sits outside the try block, so it runs
            // even when writing the file failed.
            excelName = CreateExcelUtil.getTempFilename1(excelName);
            fileUrl = CreateExcelUtil.writeFile(wb, excelName);
        } catch (KDException e) {
            logger.error(e);
        } catch (Exception e) {
            logger.error(e);
        }
        this.getView().download(fileUrl);
    }

    /**
     * Finds the ids of checked-result bills for the row's account and currency. A row without a
     * currency matches currency 0.
     */
    private Set<Long> getCheckedFilter(DynamicObject dyObj) {
        DynamicObject org = dyObj.getDynamicObject("org");
        DynamicObject accountBank = dyObj.getDynamicObject("accountbank");
        DynamicObject currency = dyObj.getDynamicObject("currency");
        QFilter filter = new QFilter("accountbank", "=", accountBank.getLong("id"));
        if (currency != null) {
            filter = filter.and("currency", "=", currency.getLong("id"));
        } else {
            filter = filter.and("currency", "=", 0);
        }

        String endDateStr = this.getPageCache().get("endDate");
        String beginDateStr = this.getPageCache().get("beginDate");
        // The date range is applied only when both dates are cached. It tests the entry's business
        // date, so any bill with at least one entry in range matches.
        if (StringUtils.isNotEmpty(endDateStr) && StringUtils.isNotEmpty(beginDateStr)) {
            Date end = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd HH:mm:ss");
            Date begin = DateUtils.stringToDate(beginDateStr, "yyyy-MM-dd HH:mm:ss");
            filter = filter.and("entry.bizdate", ">=", begin);
            filter = filter.and("entry.bizdate", "<=", end);
        }

        // When the row's org is not among the account's using companies, the entries are limited
        // to that org. Otherwise bills from every org are kept.
        List<Long> useCompanies = AccountBankHelper.getUseCompanies((Long) accountBank.getPkValue());
        long orgId = org.getLong("id");
        if (!useCompanies.contains(orgId)) {
            filter = filter.and("entry.org", "=", orgId);
        }

        logger.info("filter:{}", filter);
        // The query reads ids only; exportExcelFile loads the full bills later. The set removes
        // ids repeated because a bill has several entries.
        DynamicObjectCollection coll = QueryServiceHelper.query("cas_checkedresult", "id", filter.toArray());
        Set<Long> idSet = new HashSet<>(coll.size());
        for (int i = 0; i < coll.size(); i++) {
            idSet.add(coll.get(i).getLong("id"));
        }
        return idSet;
    }

    /**
     * Reloads the selected rows from the database with the fields the handlers need. It returns
     * null when nothing is selected, and fewer rows when some were deleted after the list loaded.
     */
    private DynamicObject[] getSelectedData() {
        List<Long> idList = this.getSelectedIdList();
        if (idList != null && idList.size() != 0) {
            return BusinessDataServiceHelper.load("cas_bankvccheck", "org,accountbank,currency,verifystatus,bizdate,bizdateend,bankcgsetting",
                    new QFilter[]{new QFilter("id", "in", idList)});
        } else {
            return null;
        }
    }

    /**
     * Gives bd_accountbanks as the account entity to code that asks for it through this method.
     */
    protected String getAcctEntity() {
        return "bd_accountbanks";
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Turns the form's app id into the app's internal id through AppMetadataCache, falling
        // back to the cas app, and hands that id to a new provider.
        super.beforeCreateListDataProvider(args);
        String appId = this.getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isNotEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }

        args.setListDataProvider(new BankVCCheckListProvider(appId));
    }

    /**
     * Clearing isfirst before the refresh makes the provider run its first-query setup again
     * instead of reusing the earlier state.
     */
    public void billRefresh() {
        //将查询list的标记置空
        this.getPageCache().put("isfirst", null);
        this.getView().invokeOperation("refresh");
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default link action is always cancelled. Only the verifystatus and baladjust fields
        // open anything here.
        args.setCancel(true);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();

        if ("verifystatus".equals(fieldName)) {
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            Object pkId = billList.getFocusRowPkId();
            DynamicObject obj = null;

            // Reloads the focused row by id so the checks use current data. If it no longer
            // exists, the list refreshes and the click ends.
            DynamicObject[] bankChecks = BusinessDataServiceHelper.load("cas_bankvccheck",
                    "id,org,accountbank,currency,bizdate,bizdateend,verifystatus", new QFilter[]{new QFilter("id", "=", pkId)});
            if (bankChecks != null && bankChecks.length > 0) {
                obj = bankChecks[0];
            }

            if (obj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("数据已发生变化，已自动刷新，请重新选择。", "BankVCCheckList_13", "fi-cas-formplugin", new Object[0]));
                args.setCancel(true);
                this.billRefresh();
                return;
            }

            // Runs the same authority and cs099 checks as manual reconciliation before the
            // check-result form is opened.
            DynamicObject org = obj.getDynamicObject("org");
            boolean authorityAccount = AccountBankHelper.isAuthorityAccount(obj.getDynamicObject("accountbank"), org);
            if (!authorityAccount) {
                boolean isCanCheck = SystemParameterHelper.getParameterBoolean(org.getLong("id"), "cs099");
                if (isCanCheck == false) {
                    this.getView().showErrorNotification(ResManager.loadKDString("账户使用权组织不支持对账，请前往配置工具中调整参数配置。", "BankVCCheckList_15", "fi-cas-formplugin", new Object[0]));
                    return;
                }
            }

            String appId = this.getView().getFormShowParameter().getAppId();
            boolean hasPermission = PermissionHelper.checkCurrentUserPermission(appId, org.getLong("id"), "cas_bankvccheck", "4730fc9f000008ae");
            if (hasPermission) {
                FormShowParameter parameter = new FormShowParameter();
                // Opens the same form with the same parameters as the checkbyhand toolbar item, so
                // both ways in behave alike.
                parameter.setFormId("cas_checkresult");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getOpenStyle().setTargetKey("tabap");
                parameter.setCustomParam("orgid", obj.getLong("org.id"));
                parameter.setCustomParam("accountbankid", obj.getLong("accountbank.id"));
                parameter.setCustomParam("currencyid", obj.getLong("currency.id"));
                parameter.setCustomParam("bizdate", this.getStartDate());
                parameter.setCustomParam("bizdateend", this.getEndDate());
                parameter.setCustomParam("verifystatus", obj.getBoolean("verifystatus"));
                parameter.setCloseCallBack(new CloseCallBack(this, "checkresultclose"));
                this.getView().showForm(parameter);
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("很抱歉！您没有[银行存款对账]的操作[手工对账]的功能权限，可能是没有赋予当前[组织对账]权限，请联系管理员。", "BankVCCheckList_6", "fi-cas-formplugin", new Object[0]));
            }
        } else if ("baladjust".equals(fieldName)) {
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            Object pkId = billList.getFocusRowPkId();
            DynamicObject obj = null;

            DynamicObject[] bankChecks = BusinessDataServiceHelper.load("cas_bankvccheck",
                    "id,baladjust,org", new QFilter[]{new QFilter("id", "=", pkId)});
            if (bankChecks != null && bankChecks.length > 0) {
                obj = bankChecks[0];
            }

            if (obj == null) {
                this.getView().showTipNotification(ResManager.loadKDString("数据已发生变化，已自动刷新，请重新选择。", "BankVCCheckList_13", "fi-cas-formplugin", new Object[0]));
                args.setCancel(true);
                this.billRefresh();
                return;
            }

            DynamicObject org = obj.getDynamicObject("org");
            String appId = this.getView().getFormShowParameter().getAppId();
            // Permission is checked against the balance-adjustment entity and the permission item
            // given here, not the reconciliation list.
            boolean hasPermission = PermissionHelper.checkCurrentUserPermission(appId, org.getLong("id"), "cas_balanceadjust", "47150e89000000ac");
            if (hasPermission) {
                DynamicObject balanceAjust = null;
                // The cell holds a bill number, so the bill is looked up by billno. When it is not
                // found, the click is handled like a deleted row.
                DynamicObject[] balances = BusinessDataServiceHelper.load("cas_balanceadjust",
                        "id,billstatus", new QFilter[]{new QFilter("billno", "=", obj.getString("baladjust"))});
                if (balances != null && balances.length > 0) {
                    balanceAjust = balances[0];
                }

                if (balanceAjust == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据已发生变化，已自动刷新，请重新选择。", "BankVCCheckList_13", "fi-cas-formplugin", new Object[0]));
                    args.setCancel(true);
                    this.billRefresh();
                    return;
                }
                String billstatus = balanceAjust.getString("billstatus");
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId("cas_balanceadjust");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setPkId(balanceAjust.getPkValue());
                // Submitted or audited bills open read-only. Any other status keeps the form's
                // default status.
                if (BillStatusEnum.SUBMIT.getValue().equals(billstatus) || BillStatusEnum.AUDIT.getValue().equals(billstatus)) {
                    parameter.setStatus(OperationStatus.VIEW);
                }
                this.getView().showForm(parameter);
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("没有该组织余额调节表的操作权限，不能打开链接", "BankVCCheckList_8", "fi-cas-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Page data source for the list. It fetches rows through the base provider, then adds balances
     * from the page cache and computes reconciliation and adjustment status for the rows it
     * returns.
     */
    class BankVCCheckListProvider extends BeforeQueryListDataProvider {
        /**
         * Start offset of the last page requested. before() skips its setup whenever it is above
         * zero.
         */
        private int tempStart = 0;
        private String appId = "cas";
        /**
         * Maps org id to its reconciliation start period. getData rebuilds it on each call from
         * the cached org list.
         */
        private Map<Long, DynamicObject> orgPeriod = new HashMap<>(16);

        BankVCCheckListProvider(String appId) {
            this.appId = appId;
        }

        public DynamicObjectCollection getData(int start, int limit) {

            //查询日记账历史记录缓存
            String hisJalStr = BankVCCheckList.this.getPageCache().get(BankVCCheckList.CACHE_KEY_HISTORY_JOURNAL);
            Map<String, String> hisJarMap = EmptyUtil.isEmpty(hisJalStr) ?
                    new HashMap<>() : (Map<String, String>) SerializeUtils.fromJsonString(hisJalStr, Map.class);

            orgPeriod = BankVCCheckList.this.getOrgPeriod();

            //查询银行对账单历史记录缓存
            String hisSatStr = BankVCCheckList.this.getPageCache().get(BankVCCheckList.CACHE_KEY_HISTORY_STATEMENT);
            Map<String, String> hisSatMap = EmptyUtil.isEmpty(hisSatStr) ?
                    new HashMap<>() : (Map<String, String>) SerializeUtils.fromJsonString(hisSatStr, Map.class);

            tempStart = start;
            // Removes filters on account number, bank name, account name, currency name and org
            // number before the base query runs. Matching is by prefix, so every sub-field under
            // those paths is dropped too.
            List<QFilter> filterList = this.getQFilters();
            List<QFilter> filterListNew = new ArrayList<>();
            //去掉账户、币别、组织编码等查询条件
            if (filterList != null && !filterList.isEmpty()) {
                Iterator<QFilter> it = filterList.iterator();
                while (it.hasNext()) {
                    QFilter singleFilter = it.next();
                    String property = singleFilter.getProperty();
                    if (!property.startsWith("accountbank.bankaccountnumber")
                            && !property.startsWith("accountbank.bank.name")
                            && !property.startsWith("accountbank.name")
                            && !property.startsWith("currency.name")
                            && !property.startsWith("org.number")) {
                        filterListNew.add(singleFilter);
                    }
                }
            }
            this.setFilterList(filterListNew);
            this.setClazzName("BankVCCheckList");
            DynamicObjectCollection data = super.getData(start, limit);
            // An empty page returns at once, with no status queries and no write-back.
            if (data == null || data.size() == 0) {
                return data;
            }
            List<Long> ids = new ArrayList<>();
            Map<String, Map<String, Object>> updateMap = new HashMap<>(64);
            HashSet<Long> orgIds = new HashSet();
            HashSet<Long> accountIds = new HashSet();
            // Collects the account ids of the page. When a row's account object is empty, the raw
            // accountbank_id column is used instead, so that row still takes part in the status
            // queries.
            data.stream().forEach(dataRow -> {
                        orgIds.add(dataRow.getDynamicObject("org").getLong("id"));
                        DynamicObject accountBank = dataRow.getDynamicObject("accountbank");
                        if (accountBank != null && EmptyUtil.isNoEmpty(accountBank)) {
                            accountIds.add(accountBank.getLong("id"));
                        } else {
                            Long orgId = dataRow.getDynamicObject("org").getLong("id");
                            Long accountId = dataRow.getLong("accountbank_id");
                            accountIds.add(accountId);
                        }
                    }
            );
            // The adjustment query uses the converted date as its lower bound and endDate as its
            // upper bound. The two status queries use endDate alone.
            Date endDate = BankVCCheckList.this.getEndDate();
            Date bEndDate = DateUtils.getDataFormat(endDate,true);
            Iterator<DynamicObject> iterator = data.iterator();
            Map<String, Object> map = new HashMap<>(64);
            //余额为零时用于显示的极小金额
            BigDecimal smallAmt = new BigDecimal("0.0000000001");
            //余额调节表
            Map<String, String> balanceAdjustMap = getBalanceAdjust(accountIds, bEndDate,endDate);
            //银行对账单
            Map<String, String> bankStatementStatusMap = getBankStatementStatus(accountIds, endDate);
            //日记账
            Map<String, String> bankJournalStatusMap = getBankJournalStatus(accountIds, endDate);

            // Works out each row's displayed values and also builds a per-id map of those values
            // for the background save.
            while (iterator.hasNext()) {
                map = new HashMap<>(64);
                DynamicObject row = iterator.next();
                // The id is added before the currency check, so rows without a currency are still
                // reloaded by updateBankVc but get no map and keep their stored values.
                ids.add((Long) row.getLong("id"));
                DynamicObject accountBank = row.getDynamicObject("accountbank");
                DynamicObject currency = row.getDynamicObject("currency");
                if (currency == null) {
                    continue;
                }
                DynamicObject org = row.getDynamicObject("org");
                Long orgId = (Long) org.getLong("id");
                String accountbankId = accountBank.getString("id");
                String currencyid = currency.getString("id");

                String key = accountbankId + '-' + currencyid;
                // Three cases. If the key is absent, the balance was never fetched and stays null
                // (blank). If the key is present with an empty value, or the value is "0" or
                // "0.00", it becomes the tiny amount. A value such as "125.30" is shown as it is.
                BigDecimal journalAmt = EmptyUtil.isEmpty(hisJarMap.get(key)) ?
                        null : new BigDecimal(hisJarMap.get(key));

                boolean isZero = (hisJarMap.containsKey(key) && journalAmt == null)
                        || (journalAmt != null && journalAmt.compareTo(BigDecimal.ZERO) == 0);
                if (isZero) {
                    journalAmt = smallAmt;
                }
                row.set("journalamt", journalAmt);
                map.put("journalamt", journalAmt);

                BigDecimal statmAmt = EmptyUtil.isEmpty(hisSatMap.get(key)) ?
                        null : new BigDecimal(hisSatMap.get(key));

                // Same three-way rule as for the journal balance, using the statement cache.
                boolean isZero0 = (hisSatMap.containsKey(key) && statmAmt == null)
                        || (statmAmt != null && statmAmt.compareTo(BigDecimal.ZERO) == 0);
                if (isZero0) {
                    statmAmt = smallAmt;
                }
                row.set("stmtamt", statmAmt);
                map.put("stmtamt", statmAmt);
                // True when the account and currency have at least one valid, unreconciled
                // statement or journal up to the end of the end date. isVery can still force it to
                // false.
                boolean verifyStatus = (bankStatementStatusMap.get(key) != null) || (bankJournalStatusMap.get(key) != null);

                row.set("verifystatus", isVery(orgId, verifyStatus, endDate));
                // The adjustment flag is true when some adjustment bill was found for the key, and
                // baladjust holds that bill's number for the hyperlink.
                row.set("adjuststatus", null != balanceAdjustMap.get(key));
                row.set("baladjust", balanceAdjustMap.get(key));
                map.put("adjuststatus", row.getBoolean("adjuststatus"));
                map.put("baladjust", row.getString("baladjust"));
                map.put("verifystatus", row.getString("verifystatus"));
                updateMap.put(row.getString("id"), map);
            }
            if (map.size() > 0) {
                // The save runs asynchronously, so this page shows the computed values before they
                // are stored.
                updateBankVc(ids, updateMap);
            }
            return data;
        }

        /**
         * 判断是否对账完成：结束日期早于组织启用对账期间的开始日期时，视为无需对账
         */
        private boolean isVery(Long orgId, boolean verifyStatus, Date endDate) {
            // Leaves verifyStatus unchanged unless it is true and the org has a known start
            // period. Then an end date earlier than the period's begindate gives false. For
            // example, an end date one day before the period starts makes the row show as not
            // pending.
            if (orgPeriod == null) {
                return verifyStatus;
            }
            if (!orgPeriod.containsKey(orgId)) {
                return verifyStatus;
            }
            // 做验证，当endDate < begindate，verifyStatus需要改为false
            if (!verifyStatus) {
                return verifyStatus;
            }
            DynamicObject period = orgPeriod.get(orgId);
            if (period == null || EmptyUtil.isEmpty(period)) {
                return verifyStatus;
            }
            Date pEndDate = period.getDate("begindate");
            if (endDate.getTime() < pEndDate.getTime()) {
                return false;
            }
            return verifyStatus;
        }

        //线程异步更新
        private void updateBankVc(List<Long> ids, Map<String, Map<String, Object>> updateMap) {
            // Runs once on a pool thread that carries the request context. It reloads the page's
            // rows by id and copies each row's map onto it, matching on String.valueOf of the
            // primary key, which must equal the string id used as the map key.
            ThreadPools.executeOnceIncludeRequestContext("BankVcUpdate", () -> {
                QFilter filter = new QFilter("id", "in", ids);
                DynamicObject[] bankVcs = BusinessDataServiceHelper.load("cas_bankvccheck",
                        "id,journalamt,stmtamt,adjuststatus,baladjust,verifystatus",
                        new QFilter[]{filter});
                for (DynamicObject bankVc : bankVcs) {
                    String bankVcId = String.valueOf(bankVc.getPkValue());
                    Map<String, Object> map = updateMap.get(bankVcId);
                    if (map != null) {
                        for (Map.Entry<String, Object> entry : map.entrySet()) {
                            bankVc.set(entry.getKey(), entry.getValue());
                        }
                    }
                }

                // Saves every reloaded row, including those without a map entry, whose fields are
                // left as loaded.
                SaveServiceHelper.update(bankVcs);
            });
        }

        /**
         * 仅首次查询时初始化过滤条件
         */
        public void before() {
            // The setup runs only on the first page of a query that has not been marked in
            // isfirst. The page id is stored only once, so the exportlist filter keeps using the
            // first id.
            if (tempStart > 0 || BankVCCheckList.this.getPageCache().get("isfirst") != null) {
                return;
            } else {
                if (BankVCCheckList.this.getPageCache().get("pageId") == null) {
                    BankVCCheckList.this.getPageCache().put("pageId", this.pageId);
                }
            }
            super.before();
        }

        public void doProcess() {
            // Caches the date filter's bounds as "yyyy-MM-dd HH:mm:ss" strings. Every other
            // handler parses that format. A null bound leaves the earlier cached value in place.
            if (dateFilterEnd != null) {
                BankVCCheckList.this.getPageCache().put("endDate", DateUtils.formatString(dateFilterEnd, "yyyy-MM-dd HH:mm:ss"));
            }
            if (dateFilterBegin != null) {
                BankVCCheckList.this.getPageCache().put("beginDate", DateUtils.formatString(dateFilterBegin, "yyyy-MM-dd HH:mm:ss"));
            }
        }

        protected List<Long> getOrgIds(QFilter filter) {
            List<Long> orgIds = super.getOrgIds(filter);
            // When the base filter gives orgs, they are narrowed to those with a finished
            // cash-management initialization. Otherwise the list uses every org the user is
            // authorized for under this list's permission item.
            if (orgIds.size() > 0) {
                DynamicObjectCollection coll = QueryServiceHelper.query("cas_cashmgtinit","org as id",
                        new QFilter[]{new QFilter("org", "in", orgIds),new QFilter("isfinishinit", "=", "1")});
                // Changes the list that the base method returned in place, so that list must be
                // mutable.
                orgIds.clear();
                orgIds.addAll(OrgHelper.getIdList(coll));
            } else {
                DynamicObjectCollection orgList = OrgHelper.getAuthorizedBankOrg(Long.valueOf(RequestContext.get().getUserId()),
                        this.appId, "cas_bankvccheck", "47150e89000000ac");
                orgIds = OrgHelper.getIdList(orgList);
            }
            return orgIds;
        }

        /**
         * param:accountBankIdList 账户id列表， endDate 查询截至日期（含当日）
         * return 结果map key为accountbankId+"-"+currencyID防止重复 value为"true"
         */
        private Map<String, String> getBankStatementStatus(HashSet<Long> accountBankIdList, Date endDate) {
            /**
             * 查询账户下截至日期（含当日）之前未勾对、有效的银行类对账单
             */
            Date nextDay = DateUtils.getNextDay(DateUtils.truncateDate(endDate), 1);
            // Truncates the end date and adds one day, then uses "<" so that every statement on
            // the end day counts. For example, an end time of 15:30 becomes midnight of the next
            // day. Distinct pairs mean each key appears once, and only its presence matters.
            QFilter filter = new QFilter("accountbank", "in", accountBankIdList)
                    .and(new QFilter("ischeck", "=", "0"))
                    .and(new QFilter("bizdate", "<", nextDay))
                    .and(new QFilter("isbank", "=", "1"))
                    .and(new QFilter("isvalid", "=", "1"));
            DataSet dataSet = QueryServiceHelper.queryDataSet("getBankStatementStatus",
                    "cas_bankstatement", "accountbank,currency", filter.toArray(), null);
            DataSet dataSetCopy = dataSet.distinct();
            Map<String, String> map = new HashMap<>();
            for (Row row : dataSetCopy) {
                String key = row.getString("accountbank") + '-' + row.getString("currency");
                map.put(key, "true");
            }
            return map;
        }

        private Map<String, String> getBankJournalStatus(HashSet<Long> accountBankIdList, Date endDate) {
            /**
             * 查询账户下截至日期（含当日）之前未勾对、有效的日记账
             * */
            Date nextDay = DateUtils.getNextDay(DateUtils.truncateDate(endDate), 1);
            // Same day boundary as the statement query, using the journal's bookdate. There is no
            // bank-side flag here.
            QFilter filter = new QFilter("accountbank", "in", accountBankIdList)
                    .and(new QFilter("ischeck", "=", "0"))
                    .and(new QFilter("bookdate", "<", nextDay))
                    .and(new QFilter("isvalid", "=", "1"));
            DataSet dataSet = QueryServiceHelper.queryDataSet("getBankJournalStatus",
                    "cas_bankjournal", "accountbank,currency", filter.toArray(), null);
            DataSet dataSetCopy = dataSet.distinct();
            Map<String, String> map = new HashMap<>();
            for (Row row : dataSetCopy) {
                String key = row.getString("accountbank") + '-' + row.getString("currency");
                map.put(key, "true");
            }
            return map;
        }

        /**
         * param:accountBankIdList 账户id列表， beginDate 开始日期， endDate 截至日期（含当日）
         * return 结果map key为accountbankId+"-"+currencyID防止重复 value为余额调节表单据号
         */
        private Map<String, String> getBalanceAdjust(HashSet<Long> accountBankIdList, Date beginDate, Date endDate) {
            // Takes adjustment bills with a nonzero period whose business date is on or after
            // beginDate and before endDate plus one day. endDate is not truncated here. When one
            // key has several bills, the last row read wins, and the query sets no order.
            QFilter qFilter = new QFilter("bankaccount", "in", accountBankIdList);
            qFilter.and(new QFilter("bizdate", "<", DateUtils.getNextDay(endDate, 1))
                            .and("bizdate", ">=", beginDate))
                    .and(new QFilter("period", "!=", 0));
            DataSet dataSet = QueryServiceHelper.queryDataSet("getBalanceAdjust",
                    "cas_balanceadjust", "bankaccount,currency,billno", qFilter.toArray(), null);
            Map<String, String> map = new HashMap<>();
            for (Row row : dataSet) {
                String key = row.getString("bankaccount") + '-' + row.getString("currency");
                map.put(key, row.getString("billno"));
            }
            return map;
        }

    }

    /**
     * 根据查询条件 查询余额
     *
     * @param datas
     * @return
     */
    private Map<String, BigDecimal> getAccountBalance(DynamicObject[] datas, Date endDate) {
        // Returns null for empty input, which getBalance treats as "nothing to write back".
        if (datas == null || datas.length == 0) {
            return null;
        }
        String acctCryStr = this.getPageCache().get(BankVCCheckList.CACHE_KEY_ACCT_CRY);
        Set<String> accCrySet = EmptyUtil.isEmpty(acctCryStr) ? new HashSet<>() : (Set<String>) SerializeUtils.fromJsonString(acctCryStr, Set.class);
        Map<String, BigDecimal> map = new HashMap<>();
        for (DynamicObject data : datas) {
            DynamicObject accountBank = data.getDynamicObject("accountbank");
            DynamicObject currency = data.getDynamicObject("currency");
            if (accountBank == null || currency == null) {
                continue;
            }
            long accountBankId = accountBank.getLong("id");
            long currencyId = currency.getLong("id");
            String acKey = String.valueOf(accountBankId) + '-' + currencyId;
            //查询日记账前一日余额
            BigDecimal bankBalance = this.balanceCountService.getJournalBalanceByAccount(accountBankId, currencyId, endDate);
            map.put(acKey, bankBalance);
        }
        return map;
    }


    /**
     * 获取期初对账结果
     * @return
     */
    private Map<Long, DynamicObject> getOrgPeriod() {
        // Reads the cached org ids, which are stored as strings, skips blank ones and parses the
        // rest to Long.
        List<Object> orgIds = new ArrayList<>(16);
        if (EmptyUtil.isNoEmpty(this.getPageCache().get("selectedOrgIdList"))) {
            orgIds = (List<Object>) SerializationUtils
                    .fromJsonString(this.getPageCache().get("selectedOrgIdList"), List.class);
        }
        Set<Long> orgSet = new HashSet<>(orgIds.size());
        for (Object orgId : orgIds) {
            if (StringUtils.isNotBlank((String) orgId)) {
                orgSet.add(Long.valueOf((String) orgId));
            }
        }
        Map<Long, DynamicObject> orgPeriod = new HashMap<>(16);
        // Any failure is logged and leaves an empty map. isVery then returns every status
        // unchanged.
        try {
            orgPeriod = resetStatement(orgSet);
            logger.info("====BankVCCHeckList==org period:{}", orgPeriod);
        } catch (Exception e) {
            logger.error("error:", e);
        }
        return orgPeriod;
    }

    /**
        * 获取期初初始化期初对账期间数据
        * @return
        */
       private Map<Long, DynamicObject> resetStatement(Set<Long> orgIds) {
           // An org is kept only when its reconciliation-enable record and a finished
           // reconciliation init point to the same period. For example, enable period id 42 with
           // init period 42 is kept, while init period 41 drops the org.
           Map<Long, DynamicObject> result = new HashMap<>(64);
           if (orgIds.size() == 0 ) {
               return result;
           }

           Map<Long, DynamicObject> orgPeriods = new HashMap<>(64);
           //启用记录
           DynamicObject[] initStates = BusinessDataServiceHelper.load("cas_rec_edc", "org, recperiod",
                   new QFilter[]{new QFilter("org", "in", orgIds)});
           // When an org has several enable records, the last one loaded replaces the earlier
           // ones.
           for (DynamicObject initState : initStates) {
               DynamicObject org = initState.getDynamicObject("org");
               Long orgId = org.getLong("id");
               DynamicObject recPeriod = initState.getDynamicObject("recperiod");
               orgPeriods.put(orgId, recPeriod);
           }
           if (orgPeriods.size() == 0 ) {
               return result;
           }
           //已发生数据记录
           DynamicObject[] casRecInit = BusinessDataServiceHelper.load("cas_rec_init",
                   "id, org, billno,initperiod, currentperiod,isfinishinit, modifytime, entrybank, entrybank.bank_accountbank, entrybank.bank_currency, entrybank.bank_openorg, entrybank.bank_statementbalance",
                   new QFilter[]{new QFilter("org", "in", orgPeriods.keySet()), new QFilter("isfinishinit", "=", "1")});

           for (DynamicObject row : casRecInit) {
               DynamicObject org = row.getDynamicObject("org");
               Long orgId = org.getLong("id");
               Long initPeriodId = row.getDynamicObject("initperiod").getLong("id");
               DynamicObject period = orgPeriods.get(orgId);
               if (period == null || EmptyUtil.isEmpty(period)) {
                   continue;
               }
               Long periodId = period.getLong("id");
               if (periodId.compareTo(initPeriodId) == 0) {
                   result.put(orgId, period);
               }
           }
           return result;
       }

    private Date getStartDate() {
        Date bEndDate = null;
        // Uses the cached begin date when it is present. Otherwise the date is derived from
        // getEndDate with DateUtils.getLastDay.
        String startDateStr = this.getPageCache().get("beginDate");
        if (StringUtils.isEmpty(startDateStr)) {
            return DateUtils.getLastDay(getEndDate(), 1);
        } else {
            bEndDate = DateUtils.stringToDate(startDateStr, "yyyy-MM-dd HH:mm:ss");
        }
        return bEndDate;
    }

    private Date getEndDate() {
        Date endDate = null;
        // Falls back to the current time when no end date is cached, so the views that open before
        // any search still get a bound.
        String endDateStr = this.getPageCache().get("endDate");
        if (StringUtils.isEmpty(endDateStr)) {
            endDate = new Date();
        } else {
            endDate = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd HH:mm:ss");
        }
        return endDate;
    }

    /**
     * 通过余额模型，查询余额
     *
     * @param datas     账户、币别
     * @param startDate 起始日期
     * @param endDate   截至日期
     * @return
     */
    private Map<String, BigDecimal> queryByBalanceModel(BalanceType balanceType
            , DynamicObject[] datas, Date startDate, Date endDate) {
        List<BalanceRequestParam> balanceRequestParams = new ArrayList<>(16);
        Map<String, BigDecimal> balanceMap = new HashMap<>(datas.length);
        for (DynamicObject data : datas) {
            DynamicObject org = data.getDynamicObject("org");
            DynamicObject accountBank = data.getDynamicObject("accountbank");
            DynamicObject currency = data.getDynamicObject("currency");
            // Rows missing an org, account or currency are skipped, so they get no balance key.
            if (EmptyUtil.isEmpty(org) || EmptyUtil.isEmpty(accountBank) || EmptyUtil.isEmpty(currency)) {
                continue;
            }
            long acctId = accountBank.getLong("id");
            if (BalanceType.STATE.getValue().equals(balanceType.getValue())) {
                boolean isRecInit = BalanceAccHelper.validateRecInit(acctId, endDate);
                if (!isRecInit) {
                    //对账日期小于银行对账单启用日期,不查余额
                    continue;
                }
            }
            long orgId = org.getLong("id");
            long curId = currency.getLong("id");
            BalanceRequestParam balanceRequestParam = new BalanceRequestParam(orgId, acctId
                    , curId);
            balanceRequestParams.add(balanceRequestParam);
        }
        // Returns an empty map, not null, when no row qualified, so getBalance writes nothing
        // back.
        if (balanceRequestParams.size() == 0) {
            return balanceMap;
        }
        try {
            List<ResponseMonthBalances> monthBalances = this.balanceCountService.getBalanceByParams(
                    balanceRequestParams, balanceType, startDate, endDate);
            // Adds up every returned balance with the same account and currency. For example,
            // responses of 100 and 50 for "1001-1" store 150.
            for (ResponseMonthBalances monthBalance : monthBalances) {
                Long acctId = monthBalance.getAccountId();
                Long curId = monthBalance.getCurrencyId();
                BigDecimal balanceAmt = monthBalance.getBalance();
                String balanceKey = acctId + "-" + curId;
                BigDecimal balance = balanceMap.get(balanceKey);
                if (balance == null) {
                    balance = BigDecimal.ZERO;
                }
                balance = balance.add(balanceAmt);
                balanceMap.put(balanceKey, balance);
            }
        } catch (Exception e) {
            logger.error("--->>> BankVCCheckList.queryByBalanceModel(),to getMonthBalances(),error:", e);
            throw new KDBizException(e.getMessage());
        }
        return balanceMap;
    }

    private void doResultOp(OperationResult result) {
        // Only runs when the operation succeeded or had no validation errors. The default result
        // popup is turned off and replaced with one notification.
        if (result.isSuccess() || result.getValidateResult().errorSize() == 0) {

            int count = result.getBillCount();
            result.setShowMessage(false);
            List<Object> successPkIds = result.getSuccessPkIds();
            //排除当前选中的数据
            successPkIds.removeAll(getSelectedIdList());

            // Removes duplicate messages by keeping one per distinct text, sorted by text.
            List<IOperateInfo> uniqueErrorInfos = result.getAllErrorOrValidateInfo().
                    stream().
                    collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(IOperateInfo::getMessage))), ArrayList::new));

            // A bill count of zero means nothing was processed, so the "no auto-reconciliation
            // result" tip is shown.
            if (count == 0) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "无自动对账结果。可能是已配置的对账规则不适用，或者没有找到符合自动对账规则的数据。",
                        "BankVCCheckList_17", "fi-cas-formplugin", new Object[0]), 6*1000);
                return;
            }
            if (!successPkIds.isEmpty()) {
                String tips = String.format(ResManager.
                                loadKDString("自动对账成功，已勾对%s条数据。",
                                        "BankVCCheckList_11",
                                        "fi-cas-formplugin", new Object[0]),
                        successPkIds.size());
                this.getView().showSuccessNotification(tips, 6*1000);
                return;
            }
            else if(successPkIds.isEmpty() &&  uniqueErrorInfos.size() == 0 ){
                this.getView().showTipNotification(ResManager.loadKDString(
                        "无自动对账结果。可能是已配置的对账规则不适用，或者没有找到符合自动对账规则的数据。",
                        "BankVCCheckList_17", "fi-cas-formplugin", new Object[0]), 6*1000);
            }else{
                this.getView().showTipNotification(decodeMultiErrorMsg(result), 6*1000);
            }
        }
    }

    public static String decodeMultiErrorMsg(OperationResult operationResult) {

        // Removes duplicates and sorts by message, then joins the first five with no separator.
        // When the result is empty, the "no auto-reconciliation result" text is used.
        List<IOperateInfo> uniqueErrorInfos = operationResult.getAllErrorOrValidateInfo().
                stream().
                collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(IOperateInfo::getMessage))), ArrayList::new));

        StringBuilder buf = new StringBuilder();
        int len= uniqueErrorInfos.size();
        for (int i = 0; ( i < 5 && i < len ) ; i++) {
            buf.append(uniqueErrorInfos.get(i).getMessage());
        }
        String result = buf.toString();
        if(StringUtils.isEmpty(result)){result = ResManager.loadKDString("无自动对账结果。可能是已配置的对账规则不适用，或者没有找到符合自动对账规则的数据。",
                "BankVCCheckList_17", "fi-cas-formplugin", new Object[0]);}
        return result;
    }

    protected List<Long> getSelectedIdList() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Returns an empty list, not null, when nothing is selected. Each primary key is cast to
        // Long.
        List<Long> idList = new ArrayList(selectedRows.size());

        for (ListSelectedRow listSelectedRowValue : selectedRows) {
            idList.add((Long) listSelectedRowValue.getPrimaryKeyValue());
        }
        return idList;
    }

    public void closedCallBack(ClosedCallBackEvent e) {

        // Only the check-result tab refreshes the list when it closes. The rule-setting callback
        // "checkset" does nothing here.
        if ("checkresultclose".equalsIgnoreCase(e.getActionId())) {
            billRefresh();
        }

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // A new search clears the account, key and balance caches and the first-query flag, so no
        // earlier balances are shown against the new filter and the provider runs its setup again.
        this.getPageCache().put("account_set", null);
        this.getPageCache().put("account_currency_set", null);
        this.getPageCache().put("history_journal", null);
        //初始化查看银行对账单缓存
        this.getPageCache().put("history_statement", null);
        this.getPageCache().put("isfirst", null);
    }

    protected void cacheFirstSelectedOrg(FilterContainerInitArgs args) {

        // Only runs while no org list is cached, so the user's later choices are kept.
        if (null == getCachedOrgList()) {
            String firstOrgId = null;

            for (FilterColumn filterColumn : args.getCommonFilterColumns()) {
                if ("org.id".equals(filterColumn.getFieldName())) {
                    List<Object> defaultValues = filterColumn.getDefaultValues();


                    if (null != defaultValues && defaultValues.size() > 0) {
                        // The column's default values are used first, with empty entries removed.
                        selectedOrgIdList = defaultValues.stream()
                                .filter(orgIdValue -> StringUtils.isNotEmpty(orgIdValue.toString()))
                                .map(item -> item.toString())
                                .collect(Collectors.toList());
                    }

                    if (selectedOrgIdList == null || selectedOrgIdList.size() == 0) {
                        selectedOrgIdList = new ArrayList();

                        // Without defaults, the login org is used if it is one of the column's
                        // options. Otherwise the first option is used. When there are no options
                        // at all, the list stays empty.
                        String loginOrg = String.valueOf(RequestContext.get().getOrgId());

                        CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                        List<ComboItem> orgItems = commonFilterColumn.getComboItems();
                        Optional<ComboItem> any = orgItems.stream()
                                .filter(item -> item.getValue().equals(loginOrg))
                                .findFirst();


                        if (any.isPresent()) {
                            firstOrgId = any.get().getValue();
                        } else {
                            if (orgItems.size() > 0) {
                                firstOrgId = orgItems.get(0).getValue();
                            }
                        }

                        if (firstOrgId != null) {
                            selectedOrgIdList.add(firstOrgId);

                            this.getPageCache().put("org.id", firstOrgId);
                        }
                    }

                    // The list is cached even when empty, and the loop stops at the first org
                    // column.
                    cacheSelectedOrgIdList(selectedOrgIdList);
                    break;
                }
            }
        }
    }

    protected void initFilterItems(FilterContainerInitArgs args) {

        // With no org chosen, every org offered by the filter is used, so the account options are
        // not empty.
        if (selectedOrgIdList.size() < 1) {
            selectedOrgIdList.addAll(getAllOrgIdList(args));
        }

        acctsShow = getAcctsShowByOrg(selectedOrgIdList);
        List<ComboItem> acctItems = this.getAcctItems();

        // Bank account and cash account columns get the account options of the chosen orgs, and
        // currency columns get the currency options. Each has its default cleared, so a stale
        // account or currency from another org is not preselected.
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();

            if (isBankAccountFilterColumn(fieldName)) {

                List<ComboItem> listComboItem = commonFilterColumn.getComboItems();
                listComboItem.clear();
                commonFilterColumn.setComboItems(acctItems);
                commonFilterColumn.setDefValue("");
            } else if (fieldName.startsWith("accountcash.")) {

                List<ComboItem> listComboItem = commonFilterColumn.getComboItems();
                listComboItem.clear();
                commonFilterColumn.setComboItems(acctItems);
                commonFilterColumn.setDefValue("");
            } else if (fieldName.startsWith("currency.")) {

                List<ComboItem> currencyItems = this.getCurrencyItems();
                List<ComboItem> listComboItem = commonFilterColumn.getComboItems();
                listComboItem.clear();
                commonFilterColumn.setComboItems(currencyItems);
                commonFilterColumn.setDefValue("");
            }
        }
    }

    /**
     * Runs after the server operation and turns each result into messages or follow-up forms.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        OperationResult result = args.getOperationResult();
        switch (operateKey) {
            case "autocheck":
                doResultOp(result);
                break;
            case "viewadjust":
                // Re-checks that exactly one row is selected. Unlike checkbyhand, the org here
                // must manage the account itself, and the cs099 parameter cannot allow it.
                if (result.isSuccess() || result.getValidateResult().errorSize() == 0) {
                    args.getOperationResult().setShowMessage(false);
                    DynamicObject[] selectedData = this.getSelectedData();
                    if (selectedData == null || selectedData.length != 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据执行！", "BankVCCheckList_5_1", "fi-cas-formplugin", new Object[0]), 2000);
                        return;
                    }

                    DynamicObject bankVc = selectedData[0];
                    DynamicObject org = bankVc.getDynamicObject("org");
                    DynamicObject accountBank = bankVc.getDynamicObject("accountbank");
                    if (!AccountBankHelper.isAuthorityAccount(accountBank, org)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("组织[%1$s]不是账户[%2$s]的管理权组织，不允许预览账户余额调节表", "BankVCCheckList_14", "fi-cas-formplugin", new Object[0]),
                                bankVc.getDynamicObject("org").getString("name"), bankVc.getDynamicObject("accountbank").getString("bankaccountnumber")), 10000);
                        return;
                    }

                    //判断截止日期为空
                    String endDateStr = this.getPageCache().get("endDate");
                    if (CasHelper.isEmpty(endDateStr)) {
                        this.getView().showTipNotification(ResManager.loadKDString("获取截止日期为空！", "BankVCCheckList_20", "fi-cas-formplugin", new Object[0]), 2000);
                        return;
                    }

                    // Stops when the org has no reconciliation-enable record or the end date falls
                    // before its start period. isCreateAdjustBalance has already shown the reason.
                    if (!isCreateAdjustBalance(bankVc)) {
                        return;
                    }

                    Date endDate = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd HH:mm:ss");
                    endDate = DateUtils.getBeforeDate(endDate, new Date());

                    // Opens the adjustment form in edit status for the row's org, account and
                    // currency. The end date is passed after the getBeforeDate step with the
                    // current time.
                    BillShowParameter parameter = new BillShowParameter();
                    parameter.setFormId("cas_balanceadjust");
                    parameter.setCustomParam("org", org.getLong("id"));
                    parameter.setCustomParam("accountbank", accountBank.getLong("id"));
                    parameter.setCustomParam("currency", bankVc.getDynamicObject("currency").getLong("id"));
                    parameter.setCustomParam("enddate", DateUtils.getBeforeDate(endDate, new Date()));
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    parameter.setStatus(OperationStatus.EDIT);

                    this.getView().showForm(parameter);
                    return;
                }
                break;
            case "balanceadjust":
                //生成余额调节表后刷新列表
                BillList billList = (BillList) this.getControl("billlistap");
                // Reloads the list data so the new adjustment bill number and flag appear.
                billList.refreshData();
                break;
        }

    }

    private Boolean isCreateAdjustBalance(DynamicObject bankVc) {

        // Loads the org's reconciliation-enable record, which is needed before an adjustment can
        // be previewed.
        DynamicObject org = bankVc.getDynamicObject("org");
        QFilter filterRecEdc = new QFilter("org", "=", org.getPkValue());
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id, recperiod",
                new QFilter[]{filterRecEdc});
        if (EmptyUtil.isEmpty(dynamicObject)) {
            String msg = String.format(ResManager.loadKDString("%1$s(%2$s):所选资金组织未启用对账，无需预览余额调节表！", "BankVCCheckList_24", "fi-cas-formplugin", new Object[0]), bankVc.getDynamicObject("accountbank").getString("number"), bankVc.getDynamicObject("currency").getString("name"));
            getView().showErrorNotification(msg);
            return false;
        }
        String endDateStr = this.getPageCache().get("endDate");
        Date dateEnd = DateUtils.stringToDate(endDateStr, "yyyy-MM-dd HH:mm:ss");

        DynamicObject startPeriod = (DynamicObject) dynamicObject.getDynamicObject("recperiod");
        Date startPeriodBegin = startPeriod.getDate("begindate");
        // For example, a cached end date one day before the start period's begindate fails here
        // with an error naming the account number and currency.
        if (dateEnd.compareTo(startPeriodBegin) < 0) {
            String msg = String.format(ResManager.loadKDString("%1$s(%2$s):所选资金组织当前结束日期小于启用对账期间第一日，无需预览余额调节表！", "BankVCCheckList_25", "fi-cas-formplugin", new Object[0]), bankVc.getDynamicObject("accountbank").getString("number"), bankVc.getDynamicObject("currency").getString("name"));
            getView().showErrorNotification(msg);
            return false;
        }
        return true;
    }

}
