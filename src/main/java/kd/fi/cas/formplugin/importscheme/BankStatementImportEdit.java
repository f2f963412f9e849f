/*
 * Runs a guided import of bank statement spreadsheets. Uploaded files are parsed against the
 * enabled import schemes: each file becomes a row in entryentity, and its statement lines sit in
 * subentryentity under that row. The import operation then turns the usable rows into bank
 * statements. Parsing starts from afterUpload, from the distinguish button or from a change of a
 * file row's scheme, and all three lead into recognizeExcel. recognizeExcel finds the account
 * cell, the header row and the data rows, then gives the file an error tip whose level comes from
 * ERROR_TIPS_VALUE. The page cache carries upload info from beforeUpload to afterUpload and, after
 * import, the saved statement ids per file uid, which showBillEdit and closedCallBack read and
 * update.
 */
package kd.fi.cas.formplugin.importscheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelLogHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.formplugin.BankStatementDownloadEdit;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.RecDecInitHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 银行对账单导入插件
 */
public class BankStatementImportEdit extends BillEditPlugin implements UploadListener {

    private static final Log logger = LogFactory.getLog(BankStatementDownloadEdit.class);

    /**
     * Grid of recognized files: one row per uploaded file, holding its uid, file name, org,
     * account, currency, scheme, summary dates, balances, totals, count and an error level and
     * tip.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Statement lines parsed from a file, nested under that file's entryentity row;
     * createSubEntryEntity adds them and fillBalanceAmount sums them.
     */
    private static final String SUB_ENTRY_ENTITY = "subentryentity";
    /**
     * Result grid filled during import; its column keys are the entryentity keys with a trailing
     * 1, which createImportResultEntry relies on when it copies values across.
     */
    private static final String ENTRY_ENTITY1 = "entryentity1";

    /**
     * Property key of the scheme field on each file row; propertyChanged sends changes of it to
     * importSchemeChanged, which re-parses that row's file.
     */
    private static final String IMPORT_SCHEME = "ankstaimpsche";

    /**
     * 缓存导入对账单的id，key: uid（导入文件唯一标识）
     */
    private static String CACHE_BANKSTATEMENT_DATA = "bank_statement_cache";

    /**
     * 解析提示消息与错误等级的映射
     */
    private static Map<String, String> ERROR_TIPS_VALUE;
    static {
        // Levels are looked up by the exact localized tip text, so recognizeExcel must build its
        // tips from the same ResManager keys. Level 1 means success, 0 a warning and -1 an error.
        // A tip missing from the map, such as the message of an unexpected runtime exception kept
        // from a line, yields a null level, and that file row then lands in none of the sort
        // lists.
        ERROR_TIPS_VALUE = new HashMap<String, String>() {

            private static final long serialVersionUID = 1L;
            {
                // 成功提示为空字符串，对应等级1
                put("", "1");
                put(ResManager.loadKDString("存在多个导入方案，请选择", "BankStatementImportEdit_4", "fi-cas-formplugin", new Object[0]), "-1");
                put(ResManager.loadKDString("未匹配到导入方案", "BankStatementImportEdit_5", "fi-cas-formplugin", new Object[0]), "-1");
                put(ResManager.loadKDString("导入方案与导入文件匹配失败", "BankStatementImportEdit_6", "fi-cas-formplugin", new Object[0]), "-1");
                put(ResManager.loadKDString("未解析到文件数据", "BankStatementImportEdit_7", "fi-cas-formplugin", new Object[0]), "-1");
                put(ResManager.loadKDString("导入期间范围内已存在数据", "BankStatementImportEdit_8", "fi-cas-formplugin", new Object[0]), "-1");
                // The balance mismatch is the only tip mapped to level 0, so such a file is
                // flagged but still imported, because importBankStatement skips only level -1
                // rows.
                put(ResManager.loadKDString("初始余额+贷方合计-借方合计不等于末笔余额", "BankStatementImportEdit_9", "fi-cas-formplugin", new Object[0]), "0");
                put(ResManager.loadKDString("无法读取文件，请检查文件", "BankStatementImportEdit_10", "fi-cas-formplugin", new Object[0]), "-1");
                put(ResManager.loadKDString("不支持同一银行账号重复识别", "BankStatementImportEdit_12", "fi-cas-formplugin", new Object[0]), "-1");
                put(ResManager.loadKDString("金额为空或格式不正确,请检查", "BankStatementImportEdit_14", "fi-cas-formplugin", new Object[0]), "-1");
                put(ResManager.loadKDString("日期/时间为空或格式不正确,请检查", "BankStatementImportEdit_15", "fi-cas-formplugin", new Object[0]), "-1");
            }
        };
    }

    /**
     * 日期解析格式
     */
    private static String[] dateFormat = new String[] {"yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd"};

    /**
     * Tried in this order by formatTime; a value such as 093015 fails the first pattern and then
     * parses with HHmmss to 09:30:15.
     */
    private static final String[] TIME_FORMATER = {"HH:mm:ss","HHmmss", "HH:mm", "HHmm"};

    /**
     * Upper bound for parsed dates; createSubEntryEntity rejects any business, rates or
     * transaction date later than this.
     */
    private static final Date MAX_DATE = DateUtils.stringToDate("9999-12-31 23:59:59", "yyyy-MM-dd HH:mm:ss");
    /**
     * Wires the button clicks, the upload toolbar and the three F7 filters; the toolbar upload
     * listener is what makes beforeUpload and afterUpload fire on this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        // Both cancel and prev go to previous(), which on the first tab asks to close instead of
        // moving back; import is handled as an operation in afterDoOperation, not here.
        this.addClickListeners("cancel", "distinguish", "prev", "import");
        Toolbar toolbar = this.getControl("advcontoolbarap");
        toolbar.addUploadListener(this);
        toolbar.addItemClickListener(this);

        initOrgF7();

        intAccountBankF7();

        fillCurrency();
    }

    /**
     * 控制组织过滤
     */
    private void initOrgF7() {
        // Limits the org picker to the orgs the current user is authorized for on
        // cas_bankstatement with the fixed permission argument, passed to the list as the range
        // custom parameter.
        BasedataEdit f7 = this.getView().getControl("org");
        f7.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            DynamicObjectCollection orgList =
                    OrgHelper.getAuthorizedBankOrg(Long.valueOf(RequestContext.get().getUserId()), "cas_bankstatement", "47156aff000000ac");
            showParameter.setCustomParam("range", OrgHelper.getIdList(orgList));
        });
    }

    /**
     * 控制银行过滤
     */
    private void intAccountBankF7() {
        BasedataEdit acctCtr = this.getControl("accountbank");
        acctCtr.addBeforeF7SelectListener(listener -> {
            ListShowParameter showParameter = (ListShowParameter)listener.getFormShowParameter();

            DynamicObject org = (DynamicObject) this.getValue("org");
            // Without a selected org, -99999 is passed as the org id so the helper still returns a
            // filter to build on.
            QFilter[] usableAccountFilter = AccountBankHelper.getCreateOrgAccountFilter(org!=null ? org.getLong("id") : -99999L);
            ArrayList<QFilter> qFilterArrayList = new ArrayList<QFilter>(2);
            Collections.addAll(qFilterArrayList, usableAccountFilter);
            // 排除虚拟户
            qFilterArrayList.add(VisibleVirtualAcctHelper.notVirtualAcctQf());

            // 过滤掉已经选择的银行账号
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            // Accounts already chosen on any file row are excluded, so one account cannot be
            // picked for two files.
            List<Long> ids = entryEntity.stream().map(c -> c.getLong("accountbank.id")).collect(Collectors.toList());
            qFilterArrayList.add(new QFilter("id", "not in", ids));

            usableAccountFilter = qFilterArrayList.toArray(new QFilter[qFilterArrayList.size()]);
            // Org isolation is switched off for this list; the account filters built above carry
            // the org restriction.
            showParameter.setIsolationOrg(false);

            showParameter.getListFilterParameter().setQFilters(Arrays.asList(usableAccountFilter));
        });
    }

    /**
     * 币别F7过滤
     */
    private void fillCurrency() {
        BasedataEdit currencyF7 = this.getControl("currency");
        currencyF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            // Only enabled currencies are offered; once an account is picked, the list is narrowed
            // further to that account's currency ids.
            QFilter qFilter = new QFilter("enable", "=", "1");
            DynamicObject accountCash = (DynamicObject)this.getModel().getValue("accountbank");
            if (accountCash != null) {
                Set<Long> currencys = AccountBankHelper.getCurrencyPks(accountCash.getLong("id"));
                qFilter = qFilter.and(new QFilter("id", "in", currencys));
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * Stores the upload descriptors in the page cache; afterUpload reads them back, so it depends
     * on this having run for the same upload.
     */
    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        List<Map<String, Object>> attachInfos = evt.getAttachInfos();
        // 缓存上传信息
        this.getPageCache().put("attachInfos", SerializationUtils.toJsonString(attachInfos));
    }

    /**
     * Handles only the upload_file callback: it completes the cached attachment info, replaces any
     * same-named file in the panel and parses the new file straight away, so it shows in
     * entryentity without pressing distinguish.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        // 解析文件
        UploadListener.super.afterUpload(evt);
        String callbackKey = evt.getCallbackKey();
        if ("upload_file".equals(callbackKey)) {
            // An upload that reports no URL leaves the panel and the grid untouched.
            Object[] urls = evt.getUrls();
            if (EmptyUtil.isEmpty(urls)) {
                return;
            }

            // 获取临时文件信息
            String jsonString = (String)this.getPageCache().get("attachInfos");
            List<Map<String, Object>> attachInfos = SerializationUtils.fromJsonStringToList(jsonString, Map.class);
            // Every cached descriptor is given urls[0] plus a success status, the current user and
            // the current time before being handed to the panel.
            for (Map<String, Object> map : attachInfos) {
                map.put("url", urls[0]);
                map.put("status", "success");
                map.put("creator", UserServiceHelper.getCurrentUserId());
                map.put("modifytime", System.currentTimeMillis());
            }

            // Only the first descriptor's name is used to find the uploaded file again after the
            // panel upload.
            String newAttacheName = (String) attachInfos.get(0).get("name");
            AttachmentPanel panel = this.getControl("attachmentpanelap");

            // 上传的文件有同名的，先移除原有的文件
            List<Map<String, Object>> oldAttachInfos = panel.getAttachmentData();
            // Older attachments with the same name are removed first, so uploading a file again
            // replaces it instead of listing it twice.
            for (Map<String, Object> oldAttachInfo : oldAttachInfos) {
                String oldAttacheName = (String) oldAttachInfo.get("name");
                if (oldAttacheName.equals(newAttacheName)) {
                    panel.remove(oldAttachInfo);
                }
            }

            panel.upload(attachInfos);
            this.getView().updateView("attachmentpanelap");

            // The new entry is read back from the panel by name; if it is not found, nothing is
            // parsed.
            Optional<Map<String, Object>> attachInfoOptional =
                    panel.getAttachmentData().stream().filter(c -> newAttacheName.equals(c.get("name"))).findFirst();
            if (attachInfoOptional.isPresent()) {
                // beginInit and endInit bracket the model changes made by parsing and sorting, and
                // the single updateView afterwards refreshes the grid once.
                this.getModel().beginInit();
                // 查找启用中的导入方案
                DynamicObject[] importSchemes = findImportSchemes();
                // The three lists collect file row indexes by level while recognizeExcel runs, and
                // sortEntryEntity reads them afterwards.
                Map<String, Object> paramMap = new HashMap<>(3);
                // 存放不同等级的行索引，用于排序
                paramMap.put("error_rows", new ArrayList<>(2));
                paramMap.put("success_rows", new ArrayList<>(2));
                paramMap.put("warn_rows", new ArrayList<>(2));

                recognizeExcel(importSchemes, attachInfoOptional.get(), paramMap);

                sortEntryEntity(paramMap);

                this.getModel().endInit();
                this.getView().updateView(ENTRY_ENTITY);
            }
        }
    }

    /**
     * 弹出提示后，点击确定操作
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only the confirm_close prompt raised by cancel() is handled; answering Yes closes the
        // view, and any other answer keeps it open.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("confirm_close".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                super.getView().close();
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // Dispatches by control key; keys without a case, import among them, do nothing here.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "cancel":
            case "prev":
                previous();
                break;
            case "distinguish":
                distinguish();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // barnew is the close callback of the manual statement page opened by showBillEdit; the
        // returned map carries the edited account, currency, balances, totals, count and the
        // statement ids under addKey.
        String actionId = closedCallBackEvent.getActionId();
        if ("barnew".equals(actionId)) {

            Map<String, Object> callBackData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // Closing that page without returning data leaves the result row as it was.
            if (EmptyUtil.isEmpty(callBackData)) {
                return;
            }
            // The values go to the current entryentity1 row, the row whose select_edit action
            // opened the page.
            int row = this.getModel().getEntryCurrentRowIndex("entryentity1");
            this.setValue("accountbank1", callBackData.get("accountbank"), row);
            this.setValue("currency1", callBackData.get("currency"), row);
            this.setValue("init_balance1", callBackData.get("beginbalanceamt"), row);
            this.setValue("last_balance1", callBackData.get("endbalanceamt"), row);
            this.setValue("total_debitamount1", callBackData.get("debitamounttotal"), row);
            this.setValue("total_creditamount1", callBackData.get("creditamounttotal"), row);
            this.setValue("deal_count1", callBackData.get("countbalanceamt"), row);

            // The returned addKey replaces the ids cached under this result row's uid1, so a later
            // select_edit passes the updated ids.
            JSONObject jsonObject = getBankStatementPkIdCache();
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity1", row);
            jsonObject.put(dynamicObject.getString("uid1"), callBackData.get("addKey"));
            this.setBankStatementPkIdCache(jsonObject.toJSONString());
        }
    }

    /**
     * 操作后处理
     * @param args 操作结果
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // import continues only when the platform operation itself succeeded; select_edit is the
        // operation column action on the result grid.
        String operateKey = args.getOperateKey();

        if ("import".equals(operateKey) && args.getOperationResult().isSuccess()) {
            // 校验对账单分录的借贷方金额
            if (validateBankStament()) {
                return;
            }
            // All files are imported in one required transaction. Any exception, including a
            // failed save in insertBankStatements, marks it for rollback and is rethrown, so
            // next() is not reached.
            try (TXHandle tx = TX.required()) {
                try {
                    importBankStatement();
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
            next();
        } else if("select_edit".equals(operateKey)) {
            showBillEdit();
        }
    }

    /**
     * Returns true after showing which file, counted from 1, has a line where CasHelper.isEmpty
     * holds for both debitamount and creditamount; such a line in the second file gives the
     * message for file 2.
     */
    private boolean validateBankStament() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection(SUB_ENTRY_ENTITY);
            Optional<DynamicObject> dyObjectOptional = collection.stream().filter(c -> CasHelper.isEmpty(c.getBigDecimal("debitamount")) && CasHelper.isEmpty(c.getBigDecimal("creditamount"))).findFirst();
            if (dyObjectOptional.isPresent()) {
                String messageInfo = ResManager.loadKDString("第%s个文件：借方金额与贷方金额不能同时为空", "BankStatementImportEdit_13", "fi-cas-formplugin", new Object[0]);
                this.getView().showErrorNotification(String.format(messageInfo, i + 1));
                return true;
            }
        }
        return false;
    }

    /**
     * 导入对账单
     */
    private void importBankStatement() {

        // Walks every file row. Level -1 rows are only recorded as failures. Other rows are either
        // inserted as one new manual statement or, when the scheme names unique fields, matched
        // line by line against existing statements and updated, with the unmatched lines inserted.
        // The saved ids of each file are cached under its uid for showBillEdit, and a result row
        // is added to entryentity1 for every file.
        int failcount = 0;

        this.getModel().beginInit();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // 成功对账单的id
        JSONObject jsonObject = getBankStatementPkIdCache();
        for (int i = 0; i < entryEntity.size(); i++) {

            DynamicObject dynamicObject = entryEntity.get(i);
            // An error row's summary values are cleared before createImportResultEntry copies
            // them, so the result grid shows blanks for that file.
            if ("-1".equals(dynamicObject.getString("error_level"))) {
                // 错误等级的，清空余额、合计和笔数
                dynamicObject.set("init_balance", null);
                dynamicObject.set("last_balance", null);
                dynamicObject.set("total_debitamount", null);
                dynamicObject.set("total_creditamount", null);
                dynamicObject.set("deal_count", null);
                createImportResultEntry(dynamicObject);
                failcount++;
                continue;
            }

            // The scheme's uniquefiled value, a comma-separated list of line field names, decides
            // between plain insert and update by match.
            DynamicObject bankstatementImportScheme = dynamicObject.getDynamicObject("ankstaimpsche");
            String uniqueFiled = bankstatementImportScheme.getString("uniquefiled");

            List<Object> successPkIds = new ArrayList<>(2);
            if (StringUtils.isBlank(uniqueFiled)) {
                // 没有唯一字段，直接新增
                logger.info("begin insert bankstatement : {}", uniqueFiled);
                successPkIds = insertBankStatements(dynamicObject);
            } else {
                // 根据唯一字段更新对账单
                logger.info("begin update bankstatement : {}", uniqueFiled);
                // Blank items are dropped, so a value such as ',,' behaves like no unique field
                // and falls back to insert.
                String[] uniqueFileds = uniqueFiled.split(",");
                List<String> uniqueFiledList =
                        Arrays.stream(uniqueFileds).filter(c -> StringUtils.isNotBlank(c)).collect(Collectors.toList());

                if (EmptyUtil.isEmpty(uniqueFiledList)) {
                    // 没有唯一化标识字段，直接insert
                    successPkIds = insertBankStatements(dynamicObject);
                } else {
                    // 唯一化导入，根据字段查询对账单
                    DynamicObjectCollection subEntryEntity = dynamicObject.getDynamicObjectCollection(SUB_ENTRY_ENTITY);
                    List<DynamicObject> newLines = new ArrayList<>();
                    // For each line a filter is built from the unique fields: accountbank and
                    // currency come from the file row, and any other field from the line itself.
                    // For example 'accountbank,tradenumber' filters on this row's account and on
                    // the line's tradenumber value.
                    for (DynamicObject entity : subEntryEntity) {
                        // The 1 = 1 condition gives the filter a neutral start so each unique
                        // field can be chained on with and.
                        QFilter qFilter = new QFilter("1", "=", 1);
                        uniqueFiledList.stream().forEach(property -> {
                            if ("accountbank".equals(property)) {
                                qFilter.and("accountbank", "=", dynamicObject.getDynamicObject("accountbank").getLong("id"));
                            } else if ("currency".equals(property)) {
                                qFilter.and("currency", "=", dynamicObject.getDynamicObject("currency").getLong("id"));
                            } else {
                                qFilter.and(property, "=", entity.get(property));
                            }
                        });
                        // Only ids are read here; the full objects are loaded by primary key below
                        // for saving.
                        DynamicObject[] bankStatements = BusinessDataServiceHelper.load("cas_bankstatement", "id", new QFilter[] {qFilter});
                        Long[] pkIds = Arrays.stream(bankStatements).map(c -> c.getLong("id")).toArray((Long[]::new));
                        // A line with no matching statement is queued for insertion; the update
                        // steps below then run on an empty array.
                        if (pkIds.length == 0) {
                            newLines.add(entity);
                        }

                        // 对账单更新使用load方法
                        bankStatements = BusinessDataServiceHelper.load(pkIds, MetadataServiceHelper.getDataEntityType("cas_bankstatement"));
                        for (DynamicObject bankStatement : bankStatements) {
                            // Every matched statement is overwritten with this line's values and
                            // the file row's account, currency and org, so several matches all
                            // receive the same data.
                            bankStatement.set("accountbank", dynamicObject.getDynamicObject("accountbank").getLong("id"));
                            bankStatement.set("currency", dynamicObject.getDynamicObject("currency").getLong("id"));
                            bankStatement.set("org", dynamicObject.getDynamicObject("org").getLong("id"));

                            bankStatement.set("bizdate", entity.get("bizdate"));
                            bankStatement.set("description", entity.get("description"));
                            bankStatement.set("debitamount", entity.get("debitamount"));
                            bankStatement.set("creditamount", entity.get("creditamount"));
                            bankStatement.set("balanceamt", entity.get("balanceamt"));
                            bankStatement.set("oppunit", entity.get("oppunitname"));
                            bankStatement.set("oppbank", entity.get("oppbank"));
                            bankStatement.set("oppaccountnumber", entity.get("oppaccountnumber"));
                            bankStatement.set("settlementnumber", entity.get("settlementnumber"));
                            bankStatement.set("bankcheckflag", entity.get("bankcheckflag"));
                            bankStatement.set("bankvouvherno", entity.get("bankvouvherno"));
                            bankStatement.set("cashier", entity.get("cashier"));
                            bankStatement.set("tradenumber", entity.get("tradenumber"));
                            bankStatement.set("ratesdate", entity.get("ratesdate"));
                            bankStatement.set("transtime", entity.get("transtime"));
                        }
                        // 唯一字段保存日志
                        BalanceModelLogHelper.doBalanceModelLog(bankStatements, OperateType.DELETE);
                        BalanceModelLogHelper.doBalanceModelLog(bankStatements, OperateType.ADD);

                        // After the balance model log has recorded a delete and an add for each,
                        // the updated statements are saved directly with SaveServiceHelper.save.
                        SaveServiceHelper.save(bankStatements);

                        // The ids of the updated statements are recorded here; lines without a
                        // match are inserted below.
                        successPkIds.addAll(Arrays.asList(pkIds));
                    }
                    // retainAll cuts the file row's line collection down to the unmatched lines,
                    // so insertBankStatements builds its manual statement from those lines only,
                    // while the header totals still come from the file row.
                    if (!newLines.isEmpty()) {
                        subEntryEntity.retainAll(newLines);
                        successPkIds.addAll(insertBankStatements(dynamicObject));
                    }
                }
            }

            // Ids from updates and inserts are stored comma-joined under the file's uid, for
            // example '11,12' for two saved statements.
            jsonObject.put(dynamicObject.getString("uid"), StringUtils.join(successPkIds, ","));
            createImportResultEntry(dynamicObject);
        }
        // The cache is written once, after the loop; when an exception rolls the transaction back,
        // this line is not reached.
        this.setBankStatementPkIdCache(jsonObject.toJSONString());
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY1);

        Label label = this.getView().getControl("labelap");
        // Failures count only the level -1 rows; 5 files with 1 error give 4 succeeded and 1
        // failed.
        label.setText(String.format(ResManager.loadKDString("导入成功：%1$s，导入失败：%2$s",
                "BankStatementImportEdit_1", "fi-cas-formplugin", new Object[0]),
                entryEntity.size() - failcount, failcount));
    }

    /**
     * 插入对账单
     */
    private List<Object> insertBankStatements(DynamicObject dynamicObject) {
        // 新增对账单
        DynamicObject bankStatementManual = createBankStatementManual(dynamicObject);
        // Saves one cas_bankstatement_manual built from the file row through its b_save operation,
        // passing an add variable with a null value and a source variable of 3; the ids of the
        // saved objects are returned.
        OperateOption option = OperateOption.create();
        option.setVariableValue("add", null);
        // 对账单来源标识
        option.setVariableValue("source", "3");
        OperationResult operationResult = SaveServiceHelper.saveOperate("b_save", "cas_bankstatement_manual", new DynamicObject[] {bankStatementManual}, option);
        // A failed save throws with the decoded operation messages, which aborts the whole import
        // transaction in afterDoOperation.
        if (!operationResult.isSuccess()) {
            throw new KDBizException(OperateServiceHelper.decodeErrorMsg(operationResult));
        }
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        return successPkIds;
    }

    /**
     * 添加文件的分录数据
     */
    private void createImportResultEntry(DynamicObject dynamicObject) {
        // Adds one entryentity1 row per file. uid1 and org1 are set directly, then every
        // non-operation column is filled from the entryentity field named by its key minus the
        // last character, for example init_balance1 from init_balance.
        int row = this.getModel().createNewEntryRow(ENTRY_ENTITY1);
        this.setValue("uid1",dynamicObject.getString("uid"), row);
        this.setValue("org1", dynamicObject.get("org"), row);

        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY1);
        List<Control> items = entryGrid.getItems();
        for (Control item : items) {
            if (item instanceof OperationColumn) {
                continue;
            }
            String entryEntityKey = item.getKey().substring(0, item.getKey().length() - 1);
            this.setValue(item.getKey(),dynamicObject.get(entryEntityKey), row);
        }

        // Nothing is saved for error rows, so the select_edit action is hidden on their result
        // row.
        if ("-1".equals(dynamicObject.getString("error_level"))) {
            // 把手工录入明细按钮给隐藏
            List<String> hideColums = new ArrayList<>(1);
            hideColums.add("select_edit");
            entryGrid.hideOperateItems("operationcolumnap", row, hideColums);
        }
    }

    /**
     * 创建银行对账单
     */
    private DynamicObject createBankStatementManual(DynamicObject dynamicObject) {
        // Builds the manual statement header from the file row's org, account, currency, balances,
        // totals and count, then attaches the file's lines as its entryentity.
        DynamicObject bankStatementManual = BusinessDataServiceHelper.newDynamicObject("cas_bankstatement_manual");
        bankStatementManual.set("sourcebilltype", ResManager.loadKDString("银行对账单", "BankStatementImportEdit_2", "fi-cas-formplugin", new Object[0]));
        bankStatementManual.set("org", dynamicObject.get("org"));
        bankStatementManual.set("accountbank", dynamicObject.get("accountbank"));
        bankStatementManual.set("currency", dynamicObject.get("currency"));
        bankStatementManual.set("beginbalanceamt", dynamicObject.get("init_balance"));
        bankStatementManual.set("debitamounttotal", dynamicObject.get("total_debitamount"));
        bankStatementManual.set("creditamounttotal", dynamicObject.get("total_creditamount"));
        bankStatementManual.set("countbalanceamt", dynamicObject.get("deal_count"));
        bankStatementManual.set("endbalanceamt", dynamicObject.get("last_balance"));

        // 填入分录数据
        DynamicObjectCollection subEntryEntity = dynamicObject.getDynamicObjectCollection(SUB_ENTRY_ENTITY);
        // Needs at least one line; the first and last bizdate decide whether the lines run newest
        // first and must be reversed.
        Date firstDate = subEntryEntity.get(0).getDate("bizdate");
        Date lastDate = subEntryEntity.get(subEntryEntity.size() - 1).getDate("bizdate");
        if (lastDate.before(firstDate)) {
            // 倒序的话要反转
            DynamicObject[] bankStatements = new DynamicObject[subEntryEntity.size()];
            // Copies the lines in reverse order: with 3 lines, index 2 goes to slot 0, index 1
            // stays in slot 1 and index 0 goes to slot 2.
            int i = subEntryEntity.size();
            while (i-- > 0) {
                bankStatements[subEntryEntity.size() - 1 - i] = subEntryEntity.get(i);
            }
            subEntryEntity.clear();
            // 处理流水号
            for (int i1 = 0; i1 < bankStatements.length; i1++) {
                DynamicObject bankStatement = bankStatements[i1];
                String dateStr = bankStatement.getString("sequencenumber");
                // 对账单导入存在倒序的情况时，该批次的导入流水补为（年月日+递增值）
                if (EmptyUtil.isNotEmpty(dateStr) && dateStr.length() > 8) {
                    dateStr = dateStr.substring(0, 8);
                    dateStr = dateStr + String.format("%010d", (i1+ 1));
                    bankStatement.set("sequencenumber", dateStr);
                }
                subEntryEntity.add(bankStatement);
            }
        }

        // The file row's own collection, reordered in place when it was reversed, is set as the
        // statement's entryentity.
        bankStatementManual.set(ENTRY_ENTITY, subEntryEntity);

        return bankStatementManual;
    }

    /**
     * 打开手工录入明细页面
     */
    private void showBillEdit() {
        // Opens the manual statement bill in a new main tab for the current result row. It passes
        // the row, a formid of cas_bankstatementimp and, as addKey, the ids cached under the row's
        // uid1; closedCallBack receives what the page returns under barnew.
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.put("formid", "cas_bankstatementimp");
        DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity1", this.getModel().getEntryCurrentRowIndex("entryentity1"));
        customParams.put("data", dynamicObject);
        customParams.put("addKey", getBankStatementPkIdCache().getString(dynamicObject.getString("uid1")));

        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("cas_bankstatement_manual");

        showParameter.setCustomParams(customParams);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCloseCallBack(new CloseCallBack(this, "barnew"));

        this.getView().showForm(showParameter);
    }

    /**
     * Asks for confirmation when the attachment panel holds files and closes at once otherwise;
     * confirmCallBack handles the answer.
     */
    private void cancel() {
        AttachmentPanel panel = this.getControl("attachmentpanelap");
        List<Map<String, Object>> attachInfos = panel.getAttachmentData();
        if (!EmptyUtil.isEmpty(attachInfos)) {
            this.getView().showConfirm(ResManager.loadKDString("已有上传的文件，是否退出？",
                    "BankStatementImportEdit_11", "fi-cas-formplugin",
                    new Object[0]), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("confirm_close", this));
        } else {
            this.getView().close();
        }
    }

    /**
     * 属性值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Routes field changes: the account fills currency and scheme, the org clears the account,
        // the scheme re-parses the file, and the currency is copied to the lines; only the first
        // change entry is passed on.
        ChangeData[] changeData = e.getChangeSet();
        String propertyName = e.getProperty().getName();
        switch (propertyName) {

            case "accountbank":
                accountCashChanged();
                break;

            // 组织基础资料改变，清空银行账号
            case "org":
                orgChanged();
                break;

            // 导入方案改变，重新解析文件
            case IMPORT_SCHEME:
                importSchemeChanged(changeData[0]);
                break;

            // 修改对账单币别
            case "currency":
                currencyChanged(changeData[0]);
                break;

            default:
                break;
        }
    }

    /**
     * 保证分录币别同对账单币别
     */
    private void currencyChanged(ChangeData changeData) {
        // Copies the new file-row currency to currency2 on every line of that row, using the
        // changed row index as the parent row.
        Object newValue = changeData.getNewValue();
        DynamicObject currentRow = changeData.getDataEntity();
        DynamicObjectCollection collection = currentRow.getDynamicObjectCollection(SUB_ENTRY_ENTITY);
        int size = collection.size();
        for (int i = 0; i < size; i++) {
            this.getModel().setValue("currency2", newValue, i, changeData.getRowIndex());
        }
    }

    /**
     * 导入方案变化
     */
    private void importSchemeChanged(ChangeData changeData) {
        // Re-parses the current file row with the newly chosen scheme. The file is found in the
        // panel by the row's uid, the row's dates, balances, totals and lines are cleared, and
        // recognizeExcel runs in update mode on the same row.
        Object newValue = changeData.getNewValue();
        AttachmentPanel panel = this.getControl("attachmentpanelap");
        List<Map<String, Object>> attachInfos = panel.getAttachmentData();
        String uid = (String) this.getValue("uid");
        Map<String, Object> attachInfo = null;
        for (Map<String, Object> attach : attachInfos) {
            if (uid.equals(attach.get("uid"))) {
                attachInfo = attach;
                break;
            }
        }

        Map<String, Object> paramMap = new HashMap<>(4);
        // 存放不同等级的行索引，用于排序
        paramMap.put("error_rows", new ArrayList<>(1));
        paramMap.put("success_rows", new ArrayList<>(1));
        paramMap.put("warn_rows", new ArrayList<>(1));
        // Update mode makes recognizeExcel reuse the current row and keeps it from resetting org,
        // account, currency and scheme, so the user's choice survives the re-parse.
        paramMap.put("operateKey", "update");

        this.setValue("begin_date", null, changeData.getRowIndex());
        this.setValue("end_date", null, changeData.getRowIndex());
        this.setValue("init_balance", null, changeData.getRowIndex());
        this.setValue("last_balance", null, changeData.getRowIndex());
        this.setValue("total_debitamount", null, changeData.getRowIndex());
        this.setValue("total_creditamount", null, changeData.getRowIndex());
        this.setValue("deal_count", null, changeData.getRowIndex());
        // The lines are removed from the model and the entity's line reference is cleared, so
        // parsing starts from an empty line list.
        this.getModel().deleteEntryData(SUB_ENTRY_ENTITY);

        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, changeData.getRowIndex());
        entryRowEntity.set(SUB_ENTRY_ENTITY, null);

        // An empty new value parses with no schemes at all, which ends in the no-scheme-matched
        // tip; otherwise only the chosen scheme is tried. The level lists filled by this call are
        // not sorted afterwards.
        DynamicObject[] importSchemes = EmptyUtil.isEmpty(newValue) ? new DynamicObject[0] : new DynamicObject[]{(DynamicObject)newValue};

        recognizeExcel(importSchemes, attachInfo, paramMap);
    }

    /**
     * 识别文件
     */
    public void distinguish() {

        // Needs at least one uploaded file, otherwise a tip is shown for 3000 ms and nothing is
        // parsed; after recognize it moves to the next tab whatever levels the files received.
        AttachmentPanel panel = this.getControl("attachmentpanelap");
        List<Map<String, Object>> attachInfos = panel.getAttachmentData();
        if (EmptyUtil.isEmpty(attachInfos)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择上传对账单文件。",
                    "BankStatementImportEdit_3", "fi-cas-formplugin", new Object[0]), 3000);
            return;
        }

        recognize(attachInfos);
        // 跳转到导入结果
        next();
    }

    /**
     * 识别文件
     * @param attachInfos 文件列表
     */
    private void recognize(List<Map<String, Object>> attachInfos) {

        // 先删除掉缓存中移除的文件数据
        delNoFileEntry(attachInfos);

        // Drops grid rows for files no longer in the panel, then parses only files whose uid has
        // no row yet, so pressing the button again neither re-parses nor duplicates a file; the
        // rows are sorted by level at the end.
        DynamicObject[] importSchemes = findImportSchemes();

        Map<String, Object> paramMap = new HashMap<>(3);
        // 存放不同等级的行索引，用于排序
        paramMap.put("error_rows", new ArrayList<>(2));
        paramMap.put("success_rows", new ArrayList<>(2));
        paramMap.put("warn_rows", new ArrayList<>(2));

        for (Map<String, Object> attachInfo : attachInfos) {
            this.getModel().beginInit();
            String uid = (String)attachInfo.get("uid");
            // A file that already has a grid row is skipped, so edits on that row, such as a
            // changed scheme, are kept.
            Optional<DynamicObject> attachOptional =
                    this.getModel().getEntryEntity(ENTRY_ENTITY).stream().filter(c -> uid.equals(c.getString("uid"))).findFirst();
            if (attachOptional.isPresent()) {
                // 已经解析过该文件，跳过解析
                continue;
            }
            // 识别excel
            recognizeExcel(importSchemes, attachInfo, paramMap);
            this.getModel().endInit();
            this.getView().updateView(ENTRY_ENTITY);
        }

        this.getModel().beginInit();
        // 排序分录，把错误和警告的排前面，成功的排后面
        sortEntryEntity(paramMap);
        this.getModel().endInit();
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * 排序文件解析的分录
     */
    private void sortEntryEntity(Map<String, Object> paramMap) {
        // Reorders the file rows by the index lists from recognizeExcel so that errors come first
        // and successes last; rows whose level was null appear in no list.
        List<Integer> errorRows = (List<Integer>) paramMap.get("error_rows");
        List<Integer> successRows = (List<Integer>) paramMap.get("success_rows");
        List<Integer> warnRows = (List<Integer>) paramMap.get("warn_rows");

        // 如果分录数据都是同一个级别的，不需要排序
        int entryRowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        // When every row shares one level, nothing moves.
        if (errorRows.size() == entryRowCount || successRows.size() == entryRowCount
                || warnRows.size() == entryRowCount) {
            return;
        }

        // With all three levels, errors go to the top and successes to the bottom, leaving
        // warnings between. With errors and only one other level, errors go to the top, and
        // without errors warnings do. For example rows 0 success, 1 error and 2 warning end as
        // error, warning, success.
        if (!CollectionUtils.isEmpty(errorRows)
                && !CollectionUtils.isEmpty(successRows)
                && !CollectionUtils.isEmpty(warnRows)) {
            // 错误、警告和成功并存的情况，错误置顶，成功置底
            this.getModel().setEntryRowTop(ENTRY_ENTITY, errorRows.stream().mapToInt(Integer::valueOf).toArray());
            this.getModel().setEntryRowBottom(ENTRY_ENTITY, successRows.stream().mapToInt(Integer::valueOf).toArray());
        } else if (!CollectionUtils.isEmpty(errorRows)
                &&( CollectionUtils.isEmpty(successRows) || CollectionUtils.isEmpty(warnRows))
        ) {
            // 存在错误分录，且成功或警告分录有一类为空，错误置顶
            this.getModel().setEntryRowTop(ENTRY_ENTITY, errorRows.stream().mapToInt(Integer::valueOf).toArray());
        }else if( CollectionUtils.isEmpty(errorRows)&& !CollectionUtils.isEmpty(successRows) && !CollectionUtils.isEmpty(warnRows)) {
            // 如果警告分录和成功分录并存的情况，需要设置分录行数据顺序
            this.getModel().setEntryRowTop(ENTRY_ENTITY, warnRows.stream().mapToInt(Integer::valueOf).toArray());
        }
    }

    /**
     * 识别excel文件
     * @param importSchemes 导入方案
     * @param attachInfo 文件信息
     * @param paramMap 不同状态数据行索引
     */
    private void recognizeExcel(DynamicObject[] importSchemes, Map<String, Object> attachInfo, Map<String, Object> paramMap) {
        // 填入分录的识别结果
        DynamicObject[] accountbank = new DynamicObject[1];
        // Parses one file into one entryentity row and, once the row exists, always records its
        // tip and level. The input stream comes from the temp file cache, and rows are read with
        // POI for .xls and with ExcelReader otherwise, both running the same per-row logic. The
        // one-element arrays are mutable holders so the anonymous SheetHandler can update them.
        DynamicObject[] importSchemeObj = new DynamicObject[1];
        String errorLevel = null;
        // errorTips starts as msgSuccess, and each later check runs only while it still equals
        // msgSuccess, so the first failing check decides the tip.
        String errorTips = msgSuccess;
        // 存放分录数据处理时的错误提示
        String[] tipsContainer = {null};
        boolean[] isAllExist = { false };
        boolean[] bankStatementExists = { false };
        // 保存字段和对应索引的映射，一个excel中，可能存在多个导入方案的相同数据
        Map<DynamicObject, Map<String, Integer>> importSchemePropertyMap = new HashMap<>(2);

        // Maps a scheme to the bank account found in that scheme's account cell; an account whose
        // bank differs from the scheme's bank is stored under a null key.
        Map<DynamicObject, DynamicObject> importSchemeMap = new HashMap<>(2);

        // Schemes whose header row, containing all of their mustrecord column names, occurred in
        // the file.
        Set<DynamicObject> importSchemeSet2 = new HashSet<>(2);

        String operateKey = (String) paramMap.get("operateKey");

        // A missing or expired temp file is reported as a business exception before any grid row
        // is created.
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream inputStream;
        try {
            inputStream = cache.getInputStream((String) attachInfo.get("url"));
        } catch (Exception e) {
            // 缓存数据已经失效，抛错给前端
            throw new KDBizException(ResManager.loadKDString("文件缓存已失效，请重新上传。",
                    "BankStatementImportEdit_0", "fi-cas-formplugin", new Object[0]));
        }

        // 添加分录，获取分录的行索引
        int row = "update".equals(operateKey)
                ? this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY)
                : this.getModel().createNewEntryRow(ENTRY_ENTITY);
        // row is the current file row in update mode and a newly created one otherwise; making it
        // current makes createNewEntryRow(SUB_ENTRY_ENTITY) add lines under this file row.
        IEntryOperate entryOperate = this.getModel();
        entryOperate.setEntryCurrentRowIndex(ENTRY_ENTITY, row);

        // 1、识别选择的文件(xls格式)
        try {
            String fileName = (String) attachInfo.get("name");
            // Only names ending in xls, in any case, take the POI path; every other name, .xlsx
            // included, goes to ExcelReader.
            if (StringUtils.endsWithIgnoreCase(fileName, "xls")) {
                // A null result ends parsing early; the finally block still writes the row's tip
                // and level.
                List<Map<Integer, String>> result = recognizeXls(inputStream);
                if (result == null) {
                    return;
                }
                // 流水排序，没有流水则使用计数器递增
                int count = 1;
                // i is the zero-based sheet row index compared with each scheme's account cell
                // row; count numbers only the data lines, for generated sequence numbers.
                for (int i = 0; i < result.size(); i++) {
                    Map<Integer, String> mapData = result.get(i);
                    // 一行数据都为空，则跳过
                    Optional<String> valueOptional =
                            mapData.values().stream().filter(c -> EmptyUtil.isNotEmpty(c)).findFirst();
                    // Rows whose cells are all empty are skipped entirely.
                    if (valueOptional.isPresent()) {
                        List<String> rowData = new ArrayList<>(mapData.values());
                        boolean isDataRow = true;
                        for (DynamicObject importScheme : importSchemes) {
                            String locationinfile = importScheme.getString("locationinfile");
                            // locationinfile is split where letters meet digits: 'B3' becomes 'B'
                            // and '3', giving rowNum 2 and columnNum 1.
                            String[] split = locationinfile.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
                            // excel行索引从1开始
                            int rowNum = Integer.parseInt(split[1]) - 1;
                            int columnNum = transToNumber(split[0]);
                            // Only this scheme's account cell is read as an account number, and
                            // only when that cell has a value.
                            if (rowNum == i && !EmptyUtil.isEmpty(mapData.get(columnNum))) {
                                // 根据银行账号查找账户
                                String bankAccountNo = mapData.get(columnNum);
                                QFilter bankFilter = new QFilter("bankaccountnumber", "=", bankAccountNo);
                                // The authorized orgs are resolved for the view's app, or for the
                                // cas app when the view has none, and passed with the fixed entity
                                // and permission arguments.
                                String appId = this.getView().getFormShowParameter().getAppId();
                                if (EmptyUtil.isNotEmpty(appId)) {
                                    appId = AppMetadataCache.getAppInfo(appId).getId();
                                } else {
                                    appId = AppMetadataCache.getAppInfo("cas").getId();
                                }
                                DynamicObjectCollection orgList = OrgHelper.getAuthorizedBankOrg(Long.valueOf(RequestContext.get().getUserId()),
                                        appId, "cas_bankstatement", "47156aff000000ac");
                                bankFilter.and("company.id", "in", OrgHelper.getIdList(orgList));
                                bankFilter.and("isvirtual", "=", "0");
                                // The account is searched by number among non-virtual accounts of
                                // authorized companies; no match adds nothing to the map.
                                DynamicObject bankAccount = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id,bank,company,currency, openorg", new QFilter[] {bankFilter});
                                if (EmptyUtil.isNoEmpty(bankAccount)) {
                                    // A matching bank pairs the account with this scheme;
                                    // otherwise the account is kept under a null key, which still
                                    // sets accountbank[0] below but never the scheme.
                                    if (bankAccount.getString("bank.id").equals(importScheme.getString("bank.id"))) {
                                        importSchemeMap.put(importScheme, bankAccount);
                                    } else {
                                        importSchemeMap.put(null, bankAccount);
                                    }
                                }
                            }
                            // A row is a header for a scheme when it contains every column name
                            // marked mustrecord; a scheme without mustrecord fields treats every
                            // row as its header.
                            DynamicObjectCollection entryentity = importScheme.getDynamicObjectCollection("entryentity");
                            boolean isAllExists = true;
                            for (DynamicObject fieldSetting : entryentity) {
                                if (fieldSetting.getBoolean("mustrecord")) {
                                    // 判断必录项是否都存在
                                    if (!rowData.contains(fieldSetting.getString("columnname"))) {
                                        isAllExists = false;
                                        break;
                                    }
                                }
                            }
                            // 表头行：必录列名都存在
                            if (isAllExists) {
                                importSchemeSet2.add(importScheme);
                                isDataRow = false;
                                // 保存字段和对应excel中的索引
                                Map<String, Integer> propertyMap = new HashMap<>(2);
                                // Each field setting whose column name appears in the header row
                                // maps its billfield to that column index, for example debitamount
                                // to 4 when its column name sits in the fifth cell.
                                for (DynamicObject fieldSetting : entryentity) {
                                    for (Map.Entry<Integer, String> entry : mapData.entrySet()) {
                                        if (fieldSetting.getString("columnname").equals(entry.getValue())) {
                                            propertyMap.put(fieldSetting.getString("billfield"), entry.getKey());
                                        }
                                    }
                                }
                                // 如果全都存在，获取方案的映射关系
                                importSchemePropertyMap.put(importScheme, propertyMap);
                            }
                        }

                        // After each row the holders take the scheme and account pairs in map
                        // iteration order: accountbank[0] is always set, importSchemeObj[0] only
                        // for non-null keys, and isAllExist turns true once any paired scheme has
                        // had its header row, then stays true.
                        for (Map.Entry<DynamicObject, DynamicObject> entry : importSchemeMap.entrySet()) {
                            accountbank[0] = entry.getValue();
                            if (EmptyUtil.isEmpty(entry.getKey())) {
                                continue;
                            }
                            importSchemeObj[0] = entry.getKey();
                            // 是否存在导入文件中的方案
                            Optional<DynamicObject> importSchemeOptional =
                                    importSchemeSet2.stream().filter(c -> c.getString("id").equals(entry.getKey().getString("id"))).findFirst();
                            if (importSchemeOptional.isPresent()) {
                                // 存在的话，直接设为true
                                isAllExist[0] = true;
                            }
                        }

                        // Until a paired scheme's header has been seen, rows are ignored, so data
                        // above the header never becomes lines.
                        if (isAllExist[0]) {

                            // 判断导入期间内是否已存在对账单
                            validateBankStatement(mapData, importSchemePropertyMap.get(importSchemeObj[0]),
                                    bankStatementExists, importSchemeObj, accountbank[0]);

                            // 填入分录数据
                            if (isDataRow) {
                                // A bad line stays in the grid with the fields set before the
                                // failure. Its message goes to tipsContainer, where a later
                                // failure overwrites it, and parsing goes on with the next row.
                                try {
                                    createSubEntryEntity(mapData, entryOperate,
                                            row, importSchemeObj[0], importSchemePropertyMap.get(importSchemeObj[0]), count++, accountbank[0]);
                                } catch (RuntimeException e) {// 捕获后给到前端去显示
                                    tipsContainer[0] = e.getMessage();
                                }
                            }
                        }
                    }
                }
            } else {
                // 2、其他格式文件
                ExcelReader excelReader = new ExcelReader();
                // ExcelReader calls handleRow for each parsed row; the handler repeats the .xls
                // row logic, using parsedRow.getRowNum() as the row index and keeping its own
                // count.
                excelReader.read(inputStream, new SheetHandler() {
                    // 流水排序，没有流水则使用计数器递增
                    int count = 1;
                    public void handleRow(ParsedRow parsedRow) {

                        Map<Integer, String> mapData = parsedRow.getData();
                        // Rows without any cells are skipped; unlike the .xls path, a row of empty
                        // cells is still examined.
                        if (mapData.size() == 0) {
                            return;
                        }

                        List<String> rowData = new ArrayList<>(mapData.values());
                        boolean isDataRow = true;
                        for (DynamicObject importScheme : importSchemes) {
                            String locationinfile = importScheme.getString("locationinfile");
                            String[] split = locationinfile.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");
                            // excel行索引从1开始
                            int rowNum = Integer.parseInt(split[1]) - 1;
                            int columnNum = transToNumber(split[0]);
                            if (rowNum == parsedRow.getRowNum() && !EmptyUtil.isEmpty(mapData.get(columnNum))) {
                                // 根据银行账号查找账户
                                String bankAccountNo = mapData.get(columnNum);
                                QFilter bankFilter = new QFilter("bankaccountnumber", "=", bankAccountNo);

                                // Unlike the .xls path, this call passes no app id.
                                DynamicObjectCollection orgList = OrgHelper.getAuthorizedBankOrg(Long.valueOf(RequestContext.get().getUserId()),
                                        "cas_bankstatement", "47156aff000000ac");
                                bankFilter.and("company.id", "in", OrgHelper.getIdList(orgList));
                                bankFilter.and("isvirtual", "=", "0");
                                DynamicObject bankAccount = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id,bank,company,currency,openorg", new QFilter[] {bankFilter});
                                if (EmptyUtil.isNoEmpty(bankAccount)) {
                                    if (bankAccount.getString("bank.id").equals(importScheme.getString("bank.id"))) {
                                        importSchemeMap.put(importScheme, bankAccount);
                                    } else {
                                        importSchemeMap.put(null, bankAccount);
                                    }
                                }
                            }
                            DynamicObjectCollection entryentity = importScheme.getDynamicObjectCollection("entryentity");
                            boolean isAllExists = true;
                            for (DynamicObject fieldSetting : entryentity) {
                                if (fieldSetting.getBoolean("mustrecord")) {
                                    // 判断必录项是否都存在
                                    if (!rowData.contains(fieldSetting.getString("columnname"))) {
                                        isAllExists = false;
                                        break;
                                    }
                                }
                            }
                            // 表头行：必录列名都存在
                            if (isAllExists) {
                                importSchemeSet2.add(importScheme);
                                isDataRow = false;
                                // 保存字段和对应excel中的索引
                                Map<String, Integer> propertyMap = new HashMap<>(2);
                                for (DynamicObject fieldSetting : entryentity) {
                                    for (Map.Entry<Integer, String> entry : mapData.entrySet()) {
                                        if (fieldSetting.getString("columnname").equals(entry.getValue())) {
                                            propertyMap.put(fieldSetting.getString("billfield"), entry.getKey());
                                        }
                                    }
                                }
                                // 如果全都存在，获取方案的映射关系
                                importSchemePropertyMap.put(importScheme, propertyMap);
                            }
                        }

                        for (Map.Entry<DynamicObject, DynamicObject> entry : importSchemeMap.entrySet()) {
                            accountbank[0] = entry.getValue();
                            if (EmptyUtil.isEmpty(entry.getKey())) {
                                continue;
                            }
                            importSchemeObj[0] = entry.getKey();
                            // 是否存在导入文件中的方案
                            Optional<DynamicObject> importSchemeOptional =
                                    importSchemeSet2.stream().filter(c -> c.getString("id").equals(entry.getKey().getString("id"))).findFirst();
                            if (importSchemeOptional.isPresent()) {
                                // 存在的话，直接设为true
                                isAllExist[0] = true;
                            }
                        }

                        // Same gate as in the .xls path: rows before a paired scheme's header are
                        // ignored.
                        if (!isAllExist[0]) {
                            return;
                        }

                        // 判断导入期间内是否已存在对账单
                        validateBankStatement(mapData, importSchemePropertyMap.get(importSchemeObj[0]),
                                bankStatementExists, importSchemeObj, accountbank[0]);

                        // 填入分录数据
                        if (isDataRow) {
                            try {
                                createSubEntryEntity(mapData, entryOperate,
                                        row, importSchemeObj[0], importSchemePropertyMap.get(importSchemeObj[0]), count++, accountbank[0]);
                            } catch (RuntimeException e) {// 捕获后给到前端去显示
                                tipsContainer[0] = e.getMessage();
                            }
                        }
                    }
                });
            }

            // Refreshes the line grid after all rows are read, even when an error is pending.
            this.getView().updateView(SUB_ENTRY_ENTITY);

            // In update mode the row keeps the account, org, currency and scheme it already has.
            if (!"update".equals(operateKey)) {
                if (EmptyUtil.isNoEmpty(accountbank[0])) {
                    // 判断当前银行账号是否已经识别
                    DynamicObjectCollection entryentity = this.getModel().getEntryEntity(ENTRY_ENTITY);
                    // The check runs before this row's own account is set, so it finds only other
                    // file rows with the same account; the tip is recorded, but the values are
                    // still filled in.
                    String accountId = accountbank[0].getPkValue() + "";
                    Optional<DynamicObject> paymentBankRecord =
                            entryentity.stream().filter(c -> EmptyUtil.isNoEmpty(c.getDynamicObject("accountbank")) && accountId.equals(c.getDynamicObject("accountbank").getString("id"))).findFirst();
                    if (paymentBankRecord.isPresent()) {
                        errorTips = ResManager.loadKDString("不支持同一银行账号重复识别",
                                "BankStatementImportEdit_12", "fi-cas-formplugin", new Object[0]);
                    }
                    // 根据银行账号，设置组织和银行账号值
                    this.setValue("org", accountbank[0].getDynamicObject("company"), row);
                    // 过滤银行账号时，会根据组织过滤，所以这里先设置组织值
                    this.setValue("accountbank", accountbank[0], row);
                    // Currency is filled only when the account has exactly one currency; with
                    // several, the user chooses on the row.
                    DynamicObjectCollection currencyCollect = accountbank[0].getDynamicObjectCollection("currency");
                    if (EmptyUtil.isNoEmpty(currencyCollect) && currencyCollect.size() == 1) {
                        this.setValue("currency", (currencyCollect.get(0).getDynamicObject("fbasedataid")), row);
                    }
                }
                // 设置导入方案
                this.setValue("ankstaimpsche", importSchemeObj[0], row);
            }

            // Checks run in priority order: no scheme, no header for the paired scheme, several
            // schemes, then the checks based on the lines.
            if (msgSuccess.equals(errorTips) && EmptyUtil.isEmpty(importSchemeObj[0])) {
                errorTips = ResManager.loadKDString("未匹配到导入方案", "BankStatementImportEdit_5", "fi-cas-formplugin", new Object[0]);
            }
            // 匹配到的导入方案在文件中没有找到对应的表头
            if (msgSuccess.equals(errorTips) && !isAllExist[0]) {
                errorTips = ResManager.loadKDString("导入方案与导入文件匹配失败",
                        "BankStatementImportEdit_6", "fi-cas-formplugin", new Object[0]);
            }
            // 有多个导入方案，则提示选择
            if (msgSuccess.equals(errorTips)) {
                // Counts header-matched schemes that were also paired with an account; more than
                // one clears the scheme so the user picks one on the row.
                long count =
                        importSchemeSet2.stream().filter(c -> EmptyUtil.isNoEmpty(importSchemeMap.get(c))).count();
                if (count > 1) {
                    importSchemeObj[0] = null;
                    this.setValue("ankstaimpsche", null, row);
                    errorTips = ResManager.loadKDString("存在多个导入方案，请选择",
                            "BankStatementImportEdit_4", "fi-cas-formplugin", new Object[0]);
                }
            }

            // 条件满足，则填入银行对账数据的汇总数据
            if (msgSuccess.equals(errorTips) && this.getModel().getEntryRowCount(SUB_ENTRY_ENTITY) > 0) {
                // Summary checks need at least one line: an unparsable first bizdate is an error,
                // and an existing statement in the period is an error only when the scheme has no
                // unique fields. fillBalanceAmount then runs whatever those two checks set.
                DynamicObject firstRowData = this.getModel().getEntryRowEntity(SUB_ENTRY_ENTITY, 0, row);
                Date firstRowDate = firstRowData.getDate("bizdate");

                if (msgSuccess.equals(errorTips) && EmptyUtil.isEmpty(firstRowDate)) {
                    errorTips = ResManager.loadKDString("日期/时间为空或格式不正确,请检查",
                            "BankStatementImportEdit_15", "fi-cas-formplugin", new Object[0]);
                }

                // importSchemeObj[0] is non-null here because the no-scheme and several-scheme
                // checks above left the tip unchanged.
                if (msgSuccess.equals(errorTips) && bankStatementExists[0] && EmptyUtil.isEmpty(importSchemeObj[0].getString("uniquefiled"))) {
                    errorTips = ResManager.loadKDString("导入期间范围内已存在数据",
                        "BankStatementImportEdit_8", "fi-cas-formplugin", new Object[0]);
                }
                errorTips = fillBalanceAmount(errorTips, row, firstRowData, firstRowDate);
            }

            // A file that reached this point without any lines is an error.
            if (msgSuccess.equals(errorTips) && this.getModel().getEntryRowCount(SUB_ENTRY_ENTITY) < 1) {
                errorTips = ResManager.loadKDString("未解析到文件数据",
                        "BankStatementImportEdit_7", "fi-cas-formplugin", new Object[0]);
            }

            // 如果分录处理过程出错，给错误前端
            if (msgSuccess.equals(errorTips)) {
                // A line failure kept from createSubEntryEntity surfaces only when no earlier
                // check has set a tip.
                if (StringUtils.isNotBlank(tipsContainer[0])) {
                    errorTips = tipsContainer[0];
                }
            }

            // The level is derived from the tip text; a tip absent from ERROR_TIPS_VALUE gives
            // null.
            errorLevel = ERROR_TIPS_VALUE.get(errorTips);
        } catch (Exception e) {
            // Any failure while reading or checking marks the file as unreadable at level -1.
            logger.error("Recognize Excel Error", e);
            errorLevel = "-1";
            errorTips = ResManager.loadKDString("无法读取文件，请检查文件",
                    "BankStatementImportEdit_10", "fi-cas-formplugin", new Object[0]);
        } finally {
            // The tip, level, file name and uid are written to the row and its index is filed by
            // level, whether parsing succeeded, returned early or failed.
            fillErrorInfo(attachInfo, errorTips, errorLevel ,row);
            fillErrorRowIndexMap(paramMap, errorLevel, row);
        }
    }

    /**
     * 识别.xls文件
     * @param inputStream xls文件流
     * @return 返回文件内容
     */
    private List<Map<Integer, String>> recognizeXls(InputStream inputStream) throws IOException {
        // Reads only the first sheet into one map per row, column index to text. Date-formatted
        // numeric or formula cells become yyyy-MM-dd HH:mm:ss text, other numbers go through
        // BigDecimal.valueOf, and all other cells are read as trimmed strings.
        Workbook workbook = new HSSFWorkbook(inputStream);

        Sheet sheet = workbook.getSheetAt(0);
        int startRow = 0;
        int lastRowNum = sheet.getLastRowNum();
        List<Map<Integer, String>> result = new ArrayList<>(lastRowNum);
        for (int rowNum = startRow; rowNum <= lastRowNum; rowNum++) {
            Row rowLine = sheet.getRow(rowNum);
            // A missing row adds an empty map, so it still takes its index in the list.
            if (rowLine == null) {
                result.add(Collections.emptyMap());
            } else {
                short firstCellNum = rowLine.getFirstCellNum();
                short lastCellNum = rowLine.getLastCellNum();
                // 一行数据都没有
                if (lastCellNum == 0) {
                    continue;
                }
                Map<Integer, String> mapData = new HashMap<>();
                for(int cellNum = firstCellNum; cellNum < lastCellNum; cellNum++){
                    Cell cell = rowLine.getCell(cellNum);
                    if (cell == null) {
                        mapData.put(cellNum, null);
                    } else {
                        // 解决日期格式问题
                        CellType cellType = cell.getCellType();
                        if (CellType.NUMERIC.equals(cellType) || CellType.FORMULA.equals(cellType)) {
                            if (DateUtil.isCellDateFormatted(cell)) {
                                Date dateCellValue = cell.getDateCellValue();
                                mapData.put(cellNum, DateFormatUtils.format(dateCellValue, "yyyy-MM-dd HH:mm:ss"));
                            } else {
                                // 精度丢失问题
                                mapData.put(cellNum, BigDecimal.valueOf(cell.getNumericCellValue()).toString());
                            }
                        } else {
                            mapData.put(cellNum, StringUtils.trim(cell.getStringCellValue()));
                        }
                    }
                }
                result.add(mapData);
            }
        }
        return result;
    }

    /**
     * 填入文件解析的相关信息
     */
    private void fillErrorInfo(Map<String, Object> attachInfo, String errorTips, String errorLevel, int row) {
        // Stores the parse outcome on the file row; uid ties the row to its panel attachment for
        // delNoFileEntry, recognize and importSchemeChanged.
        this.setValue("error_level", errorLevel, row);
        this.setValue("error_tips", errorTips, row);
        this.setValue("file_name", attachInfo.get("name"), row);
        this.setValue("uid", attachInfo.get("uid"), row);
    }
    /**
     * 字符串转日期
     * @param datestr 日期字符串
     * @return 返回日期类型
     */
    public Date stringToDate(String datestr){
        // Parses only the first whitespace-separated token with yyyy-MM-dd, yyyy/MM/dd or
        // yyyyMMdd, so any time part is dropped. Empty input, an empty first token caused by
        // leading whitespace, or an unparsable value gives null.
        Date date = null;
        if (EmptyUtil.isEmpty(datestr)) {
            return date;
        }
        String[] arr = datestr.split("\\s+");
        try {
            date = (EmptyUtil.isEmpty(arr[0])) ? null : org.apache.commons.lang3.time.DateUtils.parseDate(arr[0], dateFormat);
        } catch (ParseException e) {
            logger.error("Error date format", e);
        }
        return date;
    }

    /**
     * 判断是否存在对账单信息，依照交易日期+银行账号
     * @param mapData 行数据
     * @param propertyMap 当前导入方案字段对应的列索引
     * @param bankStatementExists 判断一个文件中，其中一单存在对账单信息即可
     * @param importSchemeObj 导入方案（过滤字段）
     * @param accountbank 过滤字段
     */
    private void validateBankStatement(Map<Integer, String> mapData,
                                       Map<String, Integer> propertyMap,
                                       boolean[] bankStatementExists,
                                       DynamicObject[] importSchemeObj,
                                       DynamicObject accountbank) {
        // 如果唯一字段为空，则根据交易日期+银行账号验证是否存在数据
        Date bizdate = stringToDate(mapData.get(propertyMap.get("bizdate")));
        // 借贷方金额都为空，则不校验
        if (!bankStatementExists[0]
                && EmptyUtil.isNoEmpty(bizdate)
                && !EmptyUtil.isEmpty(importSchemeObj[0])
                && EmptyUtil.isEmpty(importSchemeObj[0].getString("uniquefiled"))
                && (!EmptyUtil.isEmpty(mapData.get(propertyMap.get(
                "debitamount"))) || !EmptyUtil.isEmpty(
                mapData.get(propertyMap.get("creditamount"))))) {
            // At most one query per file: once a statement exists for a line's bizdate and this
            // account, later rows skip the check. It runs only for schemes without unique fields
            // and for lines with a debit or credit value.
            QFilter bankStatementFilter = new QFilter("bizdate", "=", bizdate);
            bankStatementFilter.and("accountbank", "=", accountbank.getLong("id"));
            bankStatementExists[0] = QueryServiceHelper.exists("cas_bankstatement", new QFilter[] {bankStatementFilter});
        }
    }

    /**
     * 创建导入数据的分录数据
     * @param mapData 一行数据
     * @param entryOperate 分录操作
     * @param row 主分录行索引
     * @param importScheme 导入方案
     * @param propertyMap 导入方案字段映射
     * @param count 流水号计数
     * @param accountbank excel中识别的账号
     */
    private void createSubEntryEntity(Map<Integer, String> mapData, IEntryOperate entryOperate,
                                      int row, DynamicObject importScheme,
                                      Map<String, Integer> propertyMap, int count, DynamicObject accountbank){
        // 借贷方金额
        BigDecimal debitamount = getBigDecimal(mapData, propertyMap, "debitamount");
        BigDecimal creditamount = getBigDecimal(mapData, propertyMap, "creditamount");
        Date bizdate = stringToDate(mapData.get(propertyMap.get("bizdate")));

        DynamicObject currency = null;
        // The line currency is set only when the account has a single currency, and stays null
        // otherwise.
        DynamicObjectCollection currencyCollect = accountbank.getDynamicObjectCollection("currency");
        if (EmptyUtil.isNoEmpty(currencyCollect) && currencyCollect.size() == 1) {
            currency = (currencyCollect.get(0).getDynamicObject("fbasedataid"));
        }

        int subRow = entryOperate.createNewEntryRow(SUB_ENTRY_ENTITY);
        this.getModel().setValue("bizdate", bizdate, subRow, row);
        this.getModel().setValue("description",
            mapData.get(propertyMap.get("description")), subRow, row);
        this.getModel().setValue("currency2", currency, subRow, row);
        BigDecimal balanceamt = getBigDecimal(mapData, propertyMap, "balanceamt");
        if (debitamount != null && creditamount != null && balanceamt != null) {

            // For a line with amounts, bizdate must be present and not later than MAX_DATE.
            if (bizdate == null || bizdate.after(MAX_DATE)) {
                throwDateException();
            }

            // When debit and credit share one column, the sign of the value decides the side,
            // depending on the debitamount setting's fieldrule.number. Above zero, -150 gives
            // debit 0 and credit 150, while 150 stays a debit; otherwise 150 gives credit 150 and
            // -150 gives debit 150.
            if (propertyMap.get("debitamount").equals(propertyMap.get("creditamount"))) {
                // 借贷方为同一列时，按正负号区分借贷
                DynamicObjectCollection fieldEntrys = importScheme.getDynamicObjectCollection("entryentity");
                Optional<DynamicObject> fieldEntryOptional =
                    fieldEntrys.stream().filter(c -> "debitamount".equals(c.getString("billfield"))).findFirst();
                DynamicObject fieldEntry = fieldEntryOptional.get();
                int number = fieldEntry.getInt("fieldrule.number");
                if (number > 0) {
                    if (debitamount.compareTo(BigDecimal.ZERO) >= 0) {
                        this.getModel().setValue("debitamount", debitamount, subRow, row);
                        this.getModel().setValue("creditamount", BigDecimal.ZERO, subRow, row);
                    } else {
                        this.getModel().setValue("debitamount", BigDecimal.ZERO, subRow, row);
                        this.getModel().setValue("creditamount", debitamount.negate(), subRow, row);
                    }
                } else {
                    if (debitamount.compareTo(BigDecimal.ZERO) >= 0) {
                        this.getModel().setValue("debitamount", BigDecimal.ZERO, subRow, row);
                        this.getModel().setValue("creditamount", debitamount, subRow, row);
                    } else {
                        this.getModel().setValue("debitamount", debitamount.negate(), subRow, row);
                        this.getModel().setValue("creditamount", BigDecimal.ZERO, subRow, row);
                    }
                }
            } else {
                this.getModel().setValue("debitamount", debitamount, subRow, row);
                this.getModel().setValue("creditamount", creditamount, subRow, row);
            }

            this.getModel().setValue("balanceamt", balanceamt, subRow, row);
            this.getModel().setValue("oppunitname", mapData.get(propertyMap.get("oppunitname")), subRow, row);
            this.getModel().setValue("oppbank", mapData.get(propertyMap.get("oppbank")), subRow, row);
            this.getModel().setValue("oppaccountnumber", mapData.get(propertyMap.get("oppaccountnumber")), subRow, row);
            this.getModel().setValue("settlementtype", mapData.get(propertyMap.get("settlementtype")), subRow, row);
            this.getModel().setValue("settlementnumber", mapData.get(propertyMap.get("settlementnumber")), subRow, row);
            this.getModel().setValue("bankcheckflag", mapData.get(propertyMap.get("bankcheckflag")), subRow, row);
            this.getModel().setValue("bankvouvherno", mapData.get(propertyMap.get("bankvouvherno")), subRow, row);
            // 流水补充
            String dateStr = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            // A blank sequencenumber cell gets today's yyyyMMdd plus the 10-digit count, so count
            // 3 ends in 0000000003; a filled cell is kept as it is.
            this.getModel().setValue("sequencenumber", EmptyUtil.isEmpty(mapData.get(propertyMap.get("sequencenumber")))
                    ? dateStr + String.format("%010d", count)
                    : mapData.get(propertyMap.get("sequencenumber")), subRow, row);

            this.getModel().setValue("cashier", mapData.get(propertyMap.get("cashier")), subRow, row);
            this.getModel().setValue("tradenumber", mapData.get(propertyMap.get("tradenumber")), subRow, row);
            Date ratesDate = null;
            String ratesdateStr = mapData.get(propertyMap.get("ratesdate"));
            // A rates date is optional, but when present it must parse and not exceed MAX_DATE.
            if (!EmptyUtil.isEmpty(ratesdateStr)) {
                ratesDate = stringToDate(ratesdateStr);

                if (ratesDate == null || ratesDate.after(MAX_DATE)) {
                    throwDateException();
                }
            }

            this.getModel().setValue("ratesdate", ratesDate, subRow, row);
            // isvalid is derived by RecDecInitHelper from the account and the business date.
            this.getModel().setValue("isvalid", RecDecInitHelper.getValid(accountbank, bizdate), subRow, row);

            // transtime comes either from a single transtime column, parsed as yyyy-MM-dd
            // HH:mm:ss, or from separate transtime_date and transtime_time columns joined as the
            // date plus the normalised time.
            if(EmptyUtil.isEmpty(mapData.get(propertyMap.get("transtime")))){
                if(EmptyUtil.isNotEmpty(mapData.get(propertyMap.get("transtime_date")))){
                    String transtime = mapData.get(propertyMap.get("transtime_time"));
                    // With a date column but a blank time column, transtime is left unset and the
                    // method returns.
                    if (StringUtils.isBlank(transtime)) {
                      return;
                    }
                    String transdate = mapData.get(propertyMap.get("transtime_date"));
                    Date transDated = stringToDate(transdate);

                    if (transDated == null || transDated.after(MAX_DATE)) {
                        throwDateException();
                    }
                    String time = formatTime(transtime);

                    String transDateStr = DateFormatUtils.format(transDated, "yyyy-MM-dd");
                    // A date cell read as yyyy-MM-dd text and a time of 0930 combine to that day
                    // at 09:30:00.
                    this.getModel().setValue("transtime", DateUtils.stringToDate(transDateStr +" " + time, "yyyy-MM-dd HH:mm:ss"), subRow, row);
                }
            }else {
                String transtime = mapData.get(propertyMap.get("transtime"));
                this.getModel().setValue("transtime", DateUtils.stringToDate(transtime, "yyyy-MM-dd HH:mm:ss"), subRow, row);
            }
        } else {
            // A missing or unparsable debit, credit or balance rejects the line; a blank cell
            // counts as missing, so a line with only a debit fails unless its credit cell holds a
            // value such as 0.
            throw new RuntimeException(ResManager.loadKDString("金额为空或格式不正确,请检查",
                "BankStatementImportEdit_14", "fi-cas-formplugin", new Object[0]));
        }
    }

    /**
     * Raises the date/time tip, which ERROR_TIPS_VALUE maps to level -1 once it reaches the file
     * row.
     */
    private static void throwDateException() {
        throw new RuntimeException(
            ResManager.loadKDString("日期/时间为空或格式不正确,请检查",
                "BankStatementImportEdit_15", "fi-cas-formplugin", new Object[0]));
    }

    /**
     * Normalises a time cell to HH:mm:ss. It first tries a bare time in TIME_FORMATER order, then
     * a date-time built from every dateFormat and TIME_FORMATER pair, with and without a space, 24
     * patterns in all. Each failed attempt is logged, and if none fits the date/time exception is
     * thrown, so the final return is never reached.
     */
    public String formatTime(String transTime) {
        for (String timeFormat : TIME_FORMATER) {
            try {
                LocalTime time = LocalTime.parse(transTime, DateTimeFormatter.ofPattern(timeFormat));
                return time.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
            } catch (Exception e) {
                logger.error("getTime parse time error", e);
            }
        }

        List<String> formatList = new ArrayList<>(dateFormat.length * TIME_FORMATER.length * 2);
        for (String dateFmt : dateFormat) {
            for (String timFmt : TIME_FORMATER) {
                formatList.add(dateFmt + " " + timFmt);
                formatList.add(dateFmt + timFmt);
            }
        }

        for (String dateTimeFmt : formatList) {
            try {
                LocalDateTime dateTime = LocalDateTime.parse(transTime, DateTimeFormatter.ofPattern(dateTimeFmt));
                return dateTime.format(DateTimeFormatter.ofPattern("HH:mm:ss"));
            } catch (Exception e) {
                logger.error("getTime dateTime time error", e);
            }
        }

        throwDateException();
        return transTime;
    }

    /**
     * 填入借贷方合计，初始余额和末笔余额
     * @param errorTips 错误提示
     * @param row 填入的分录主表行索引
     * @param firstRowData 银行对账单第一条记录
     * @param firstRowDate 银行对账单第一条记录日期
     * @return 返回最终的错误提示（初始余额 + 贷方合计 - 借方合计 <> 末笔余额）
     */
    private String fillBalanceAmount(String errorTips, int row,
                                     DynamicObject firstRowData, Date firstRowDate) {
        // Fills the file row's dates, balances, totals and count from its lines and sets the
        // balance warning when they do not add up; if either end line has no bizdate, it returns
        // the tip unchanged and fills nothing.
        DynamicObject lastRowData = this.getModel().getEntryRowEntity(SUB_ENTRY_ENTITY, this.getModel().getEntryRowCount(SUB_ENTRY_ENTITY) - 1, row);
        Date lastRowDate = lastRowData.getDate("bizdate");
        // 表头填入对账单汇总日期、余额
        if (!EmptyUtil.isNoEmpty(firstRowDate) || !EmptyUtil.isNoEmpty(lastRowDate)) {
            return errorTips;
        }
        // 比较两个日期，使用最早的为初始余额，晚的为期末余额
        BigDecimal initBalance;
        BigDecimal lastBalance;
        // Lines listed newest first are detected by the last bizdate being earlier than the first:
        // the dates swap, the opening balance is derived from the last line, and the closing
        // balance is the first line's.
        if (lastRowDate.before(firstRowDate)) {
            // 交换日期
            Date tempDate = firstRowDate;
            firstRowDate = lastRowDate;
            lastRowDate = tempDate;

            BigDecimal balanceamt = lastRowData.getBigDecimal("balanceamt");
            BigDecimal firstRowCreditamount = lastRowData.getBigDecimal("creditamount");
            BigDecimal firstRowDebitamount = lastRowData.getBigDecimal("debitamount");
            // 倒序时，以最后一行算出初始余额，第一行的余额作为末笔余额
            initBalance = balanceamt.add(firstRowDebitamount).subtract(firstRowCreditamount);
            lastBalance = firstRowData.getBigDecimal("balanceamt");
        } else {
            // 帐单交易明细第一条日期对应帐单的初始余额  = 帐单交易明细第一条交易后余额 + 帐单交易明细第一条借发生额 - 帐单交易明细第一条日期对应的贷发生额。
            BigDecimal balanceamt = firstRowData.getBigDecimal("balanceamt");
            BigDecimal firstRowCreditamount = firstRowData.getBigDecimal("creditamount");
            BigDecimal firstRowDebitamount = firstRowData.getBigDecimal("debitamount");
            // The opening balance is the first line's balance plus its debit minus its credit:
            // balance 1000, debit 200 and credit 0 give 1200.
            initBalance = balanceamt.add(firstRowDebitamount).subtract(firstRowCreditamount);
            lastBalance = lastRowData.getBigDecimal("balanceamt");
        }

        DynamicObjectCollection subEntryEntity = this.getModel().getEntryEntity(SUB_ENTRY_ENTITY);
        // Totals are summed over every line of the current file row, starting from zero.
        BigDecimal totalDebitamount = subEntryEntity.stream().map(c -> c.getBigDecimal("debitamount"))
                .reduce(BigDecimal.ZERO, (a, b) -> a.add(b));
        BigDecimal totalCreditamount = subEntryEntity.stream().map(c -> c.getBigDecimal("creditamount"))
                .reduce(BigDecimal.ZERO, (a, b) -> a.add(b));

        // Check example: opening 1200 plus credits 500 minus debits 200 gives 1500, which must
        // equal the closing balance; a difference sets the level 0 warning only when no earlier
        // tip exists.
        BigDecimal newBalance = initBalance.add(totalCreditamount).subtract(totalDebitamount);
        // 初始余额 + 贷方合计 - 借方合计 = 计算余额 是否跟最末余额相同，不相同报错
        if (msgSuccess.equals(errorTips) && newBalance.compareTo(lastBalance) != 0) {
            errorTips = ResManager.loadKDString("初始余额+贷方合计-借方合计不等于末笔余额",
                    "BankStatementImportEdit_9", "fi-cas-formplugin", new Object[0]);
        }

        // 填入日期、余额及合计
        this.setValue("begin_date", firstRowDate, row);
        this.setValue("end_date", lastRowDate, row);
        this.setValue("init_balance", initBalance, row);
        this.setValue("last_balance", lastBalance, row);
        this.setValue("total_debitamount", totalDebitamount, row);
        this.setValue("total_creditamount", totalCreditamount, row);
        // deal_count is the number of lines under the row.
        this.setValue("deal_count", this.getModel().getEntryRowCount(SUB_ENTRY_ENTITY), row);
        return errorTips;
    }

    /**
     * Returns null for a missing column, a blank cell or text BigDecimal cannot parse; thousands
     * separators are stripped first, so '1,234.50' becomes 1234.50.
     */
    private BigDecimal getBigDecimal(Map<Integer, String> mapData,
                                     Map<String, Integer> propertyMap, String property) {
        String amount = mapData.get(propertyMap.get(property));
        if (EmptyUtil.isEmpty(amount)) {
            return null;
        }
        amount = amount.replace(",", "");

        BigDecimal result = null;
        try {
            result = new BigDecimal(amount);
        } catch (Exception e) {
            logger.error("Error BigDecimal format", e);
        }
        return result;
    }

    /**
     * Marker for no problem found; it maps to level 1, and every check in recognizeExcel and
     * fillBalanceAmount compares errorTips against it.
     */
    private static final String msgSuccess = "";

    /**
     * 填入不同级别的行索引
     * @param paramMap 行索引集合
     * @param errorLevel 错误等级
     * @param row 当前行索引
     */
    private void fillErrorRowIndexMap(Map<String, Object> paramMap, String errorLevel, int row) {
        // Appends the row to the list for its level; any other level, null included, is not
        // recorded.
        if("-1".equals(errorLevel)) {
            List<Integer> errorRows = (List<Integer>) paramMap.get("error_rows");
            errorRows.add(row);

            paramMap.put("error_rows", errorRows);
        } else if("1".equals(errorLevel)) {
            List<Integer> successRows = (List<Integer>) paramMap.get("success_rows");
            successRows.add(row);
            paramMap.put("success_rows", successRows);
        } else if("0".equals(errorLevel)) {
            List<Integer> warnRows = (List<Integer>) paramMap.get("warn_rows");
            warnRows.add(row);
            paramMap.put("warn_rows", warnRows);
        }
    }

    /**
     * 查找启用的导入方案信息
     * @return 返回导入方案解析信息
     */
    private DynamicObject[] findImportSchemes() {
        // Loads up to 200 enabled schemes with all their fields, since parsing reads each scheme's
        // account cell location, bank and field settings.
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("cas_bankstaimpsche",
                new QFilter[] { enableFilter },
                null, 200);
        DynamicObject[] importSchemes =
                BusinessDataServiceHelper.load(idList.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("cas_bankstaimpsche"));
        return importSchemes;
    }

    /**
     * 删除已移除文件对应的分录
     */
    private void delNoFileEntry(List<Map<String, Object>> attachInfos) {
        // Collects every file row whose uid has no attachment left in the panel and deletes them
        // all in one call, so the collected indexes stay valid while deleting.
        List<Integer> delRowIndex = new ArrayList<>(2);
        int entryRowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject entity = this.getModel().getEntryRowEntity(ENTRY_ENTITY, i);
            String uid = entity.getString("uid");
            Optional<Map<String, Object>> attachInfoOptional =
                    attachInfos.stream().filter(c -> uid.equals(c.get("uid"))).findFirst();
            if (!attachInfoOptional.isPresent()) {
                delRowIndex.add(i);
            }
        }
        int[] delRowIndexArr = delRowIndex.stream().mapToInt(Integer::valueOf).toArray();
        this.getModel().deleteEntryRows(ENTRY_ENTITY, delRowIndexArr);
    }

    /**
     * 跳转到下一页
     */
    private void next() {
        // Activates the tab after the current one in guidecontent; it is called after distinguish
        // and after a successful import.
        Tab tab = this.getView().getControl("guidecontent");
        String currentTab = tab.getCurrentTab();
        for (int i = 0; i < tab.getItems().size(); i++) {
            Control control = tab.getItems().get(i);
            if (control.getKey().equals(currentTab)) {
                tab.activeTab(tab.getItems().get(i + 1).getKey());
                break;
            }
        }
    }

    /**
     * 跳转到上一页
     */
    private void previous() {
        // On the first tab it calls cancel(), which may close the page; on any other tab it
        // activates the tab before it.
        Tab tab = this.getView().getControl("guidecontent");
        String currentTab = tab.getCurrentTab();
        for (int i = 0; i < tab.getItems().size(); i++) {
            if (currentTab.equals(tab.getItems().get(0).getKey())) {
                cancel();
                break;
            }
            Control control = tab.getItems().get(i);
            if (control.getKey().equals(currentTab)) {
                tab.activeTab(tab.getItems().get(i - 1).getKey());
                break;
            }
        }
    }

    /**
     * 转化列字母为列索引
     */
    private int transToNumber(String str) {
        // Maps a single column letter in either case to a zero-based index, so 'C' gives 2. The
        // ASCII sum check rejects anything outside a to z, including two-letter names such as
        // 'AA', whose sum 194 exceeds 'z'; they give -1 and match no cell.
        if (EmptyUtil.isEmpty(str) || sumStrAscii(str.toLowerCase()) < 'a' || sumStrAscii(str.toLowerCase()) > 'z') {
            return -1;
        }
        List<String> list = new ArrayList<>(2);
        list.addAll(Arrays.asList("a", "b", "c", "d", "e", "f", "g",
                "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s",
                "t", "u", "v", "w", "x", "y", "z"));
        return list.indexOf(str.toLowerCase());
    }

    /**
     * 计算字符串的包含的ascii码之和
     */
    public int sumStrAscii(String str) {
        // Adds up the UTF-8 bytes as signed Java bytes; for a single ASCII letter this is its
        // code, such as 99 for 'c'.
        byte[] byteStr = str.getBytes(StandardCharsets.UTF_8);
        int sum = 0;
        for (int i = 0; i < byteStr.length; i++) {
            sum += byteStr[i];
        }
        return sum;
    }

    /**
     * 更新币别、导入方案
     */
    private void accountCashChanged() {
        // Runs when the account changes: a single-currency account sets the currency, and when no
        // scheme is chosen yet, the first enabled scheme found for the account's bank is set.
        DynamicObject accountCash = this.getDynamicObject("accountbank");
        // 参数合法性
        if (accountCash == null) {
            return;
        }
        DynamicObjectCollection currencyCollect = accountCash.getDynamicObjectCollection("currency");

        if (EmptyUtil.isNoEmpty(currencyCollect) && currencyCollect.size() == 1) {
            this.setValue("currency", (currencyCollect.get(0).getDynamicObject("fbasedataid")));
        }
        // 银行账号选中时，更新导入方案
        if (EmptyUtil.isEmpty(this.getValue(IMPORT_SCHEME))) {
            DynamicObject bank = accountCash.getDynamicObject("bank");
            QFilter bankFilter = new QFilter("bank", "=", bank.getLong("id"));
            bankFilter.and("enable", "=", Boolean.TRUE);
            DynamicObject importScheme =
                    QueryServiceHelper.queryOne("cas_bankstaimpsche", "id", new QFilter[]{bankFilter});
            this.setValue(IMPORT_SCHEME, EmptyUtil.isEmpty(importScheme) ? null : importScheme.getLong("id"));
        }
    }

    /**
     * 组织改变，清空银行账号
     */
    private void orgChanged() {
        // Clearing the account forces a new pick through the account F7, whose filter depends on
        // the org.
        this.setValue("accountbank", null);
    }

    /**
     * 缓存导入的银行对账单id，key待导入文件的id
     * @return jsonObject
     */
    public JSONObject getBankStatementPkIdCache() {
        // Returns the uid-to-ids JSON held in the page cache, or a new empty object when nothing
        // is cached; callers write changes back with setBankStatementPkIdCache.
        String cache = (String)this.getPageCache().get(CACHE_BANKSTATEMENT_DATA);
        if(EmptyUtil.isNotEmpty(cache)) {
            return JSON.parseObject(cache);
        }

        return new JSONObject();
    }

    /**
     * 设置银行对账单id数据
     * @param data 银行对账id
     */
    public void setBankStatementPkIdCache(String data) {
        // Replaces the whole cached JSON text.
        this.getPageCache().put(CACHE_BANKSTATEMENT_DATA, data);
    }
}
