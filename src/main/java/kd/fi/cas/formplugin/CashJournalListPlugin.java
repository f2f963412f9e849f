/*
 * Drives the cash journal list. It can hide the filter panel at the opener's request and opens the
 * batch-entry form only for users with authorized bank orgs. Each journal opened from the list
 * gets view or edit mode from its org's current period, its source and its book date. The voucher
 * number and source bill number columns come from voucherNoCache: the replaced data provider fills
 * it while loading each page, and packageData reads it for every cell. So those two columns only
 * show values after getData has run for the page being packaged.
 */
package kd.fi.cas.formplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.IListColumn;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.business.journal.SourceNumber;
import kd.fi.cas.business.journal.VoucherBookService;
import kd.fi.cas.formplugin.common.CasCommonFilterListPlugin;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.EmptyUtil;

/**
 * 现金日记账列表插件
 */
public class CashJournalListPlugin extends CasCommonFilterListPlugin {

    @Override
    public void initialize() {
        super.initialize();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String isshowtoolbarap = (String)formShowParameter.getCustomParam("isshowtoolbarap");
        // Only the exact value "no" hides the filter container; a missing parameter or any other
        // value keeps it visible.
        if (null != isshowtoolbarap && isshowtoolbarap.equals("no")) {
            getView().setVisible(Boolean.FALSE, new String[] {"filtercontainerap"});
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Keys are lower-cased with a fixed English locale, so an item key such as "BatchAddNew"
        // also matches.
        switch (key.toLowerCase(Locale.ENGLISH)) {
        case "batchaddnew":
            openAddNew();
            break;
        default:
            break;
        }
    }

    /**
     * 打开批量新增页面。
     */
    private void openAddNew() {
        String appId = this.getView().getFormShowParameter().getAppId();
        // Resolves the app id through the metadata cache, falling back to the cas app when the
        // form was opened without one; the resolved id scopes the permission lookup below.
        if (EmptyUtil.isNotEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }
        String currentUserId = RequestContext.get().getUserId();
        // Collects the bank orgs on which the current user holds the given permission item for
        // cas_cashjournal; an empty collection blocks the batch form and shows an error instead.
        DynamicObjectCollection orgList = OrgHelper.getAuthorizedBankOrg(Long.valueOf(currentUserId), appId,
            "cas_cashjournal", "47150e89000000ac");
        if (orgList.size() > 0) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("cas_cashjournaledit");
            // Hands the org, currency and cash account ids held in this page's cache to the new
            // form as custom params; each is null if nothing was stored under that key.
            showParameter.setCustomParam("org.id", this.getPageCache().get("org.id"));
            showParameter.setCustomParam("currency.id", this.getPageCache().get("currency.id"));
            showParameter.setCustomParam("accountcash.id", this.getPageCache().get("accountcash.id"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Registers this plugin for a close callback under the action id listoperation, tied
            // to the billlistap control, so it is called back when the new tab closes.
            CloseCallBack callBack = new CloseCallBack(this, "listoperation");
            callBack.setControlKey("billlistap");
            showParameter.setCloseCallBack(callBack);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showErrorNotification(ResManager
                .loadKDString("您没有任何一家组织的新增权限", "CashJournalListPlugin_0", "fi-cas-formplugin", new Object[0]));
        }
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        long currUserId = Long.parseLong(RequestContext.get().getUserId());
        BillShowParameter billShowParameter = e.getParameter();
        // 判断单据是否可修改，如果不可修改，查看态打开，否则，编辑态打开
        Long billId = (Long)billShowParameter.getPkId();
        boolean isCanModify = isCanModify(billId);
        if (!isCanModify) {
            billShowParameter.setStatus(OperationStatus.VIEW);
        } else {
            billShowParameter.setStatus(OperationStatus.EDIT);
        }
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object customParam = formShowParameter.getCustomParam("delete");
        // Without a "delete" custom parameter the batchno column is dropped from the list; any
        // non-null value keeps it.
        if (customParam == null) {
            List<IListColumn> columns = args.getListColumns();
            IListColumn removeColumn = null;
            // The loop only remembers the last batchno column found and removes it after iteration
            // ends, so the list is never modified while its iterator is in use.
            for (Iterator<IListColumn> iterator = columns.iterator(); iterator.hasNext();) {
                IListColumn column = iterator.next();
                String fieldName = column.getListFieldKey();
                if ("batchno".equals(fieldName)) {
                    removeColumn = column;
                }
            }
            if (removeColumn != null) {
                columns.remove(removeColumn);
                args.setListColumns(columns);
            }
        }
    }

    /**
     * 判断单据是否可修改
     */
    private boolean isCanModify(Long billId) {
        // Returns true only when the org's current period is not an adjustment period, the
        // journal's source equals 1, and its book date is not earlier than the period's begin
        // date. Example: with a period beginning on the 1st, a source-1 entry booked on the 1st
        // opens editable, while one booked the day before opens read-only.
        ORM orm = ORM.create();
        DynamicObject journal = orm.queryOne("cas_cashjournal", "id,source,bookdate,org.id",
            new QFilter[] {new QFilter("id", "=", billId)});
        // 获取当前期间
        DynamicObject currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod(journal.getDynamicObject("org").getLong("id"));
        // Reloads the full period record by its id; isadjustperiod and begindate below are read
        // from this reloaded record.
        currentPeriod = PeriodHelper.getPeriodById(currentPeriod.getLong("id"));
        if (currentPeriod.getBoolean("isadjustperiod")) {
            return false;
        }
        // 判断单据来源
        if (journal.getInt("source") != 1) {
            return false;
        }
        Date bookDate = journal.getDate("bookdate");
        Date periodBeginDate = currentPeriod.getDate("begindate");
        // A book date equal to the begin date is not "before", so entries on the first day of the
        // period stay editable.
        if (bookDate.before(periodBeginDate)) {
            return false;
        }
        return true;
    }

    @Override
    protected String getAcctEntity() {
        // Supplies cas_accountcash as the account entity to the base list plugin.
        return "cas_accountcash";
    }

    /**
     * Maps each row object of the current page to its voucher number and source bill number;
     * getData replaces the whole map and packageData only reads it.
     */
    private Map<DynamicObject, SourceNumber> voucherNoCache = new HashMap<>();

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        DynamicObject journal = e.getRowData();
        AbstractColumnDesc column = (AbstractColumnDesc)e.getSource();
        String columnName = column.getFieldKey();
        // Rows with no cache entry keep their default display; only the voucherno and
        // sourcebillnumber columns are overridden, with names matched case-insensitively.
        if (voucherNoCache.size() > 0 && voucherNoCache.get(journal) != null) {
            SourceNumber sourceNumber = voucherNoCache.get(journal);
            if ("voucherno".equalsIgnoreCase(columnName)) {
                e.setFormatValue(sourceNumber.getVoucherNo());
            } else if ("sourcebillnumber".equalsIgnoreCase(columnName)) {
                e.setFormatValue(sourceNumber.getBillno());
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Wraps the default provider so that loading a page of rows is also where voucherNoCache
        // gets filled.
        args.setListDataProvider(new ListDataProvider() {
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                DynamicProperty property = data.getDynamicObjectType().getProperty("sourcebilltype");
                // Source numbers are fetched only when the loaded row type has a sourcebilltype
                // property; otherwise the map from the previous load stays in place.
                if (property != null) {
                    voucherNoCache = new VoucherBookService().getSourceNumbers(data, "cas_cashjournal");
                }
                return data;
            }
        });
    }
}
