/*
 * Backs the cash-management startup settings form. On new data it writes the org ids passed by the
 * opener into the org field and locks it. It fills base currency, period type, start period,
 * exchange-rate table and id from custom params. Currency and rate table fall back to the org's
 * account book and, failing that, to AccSysHelper's base accounting info. The syndata button
 * repeats that lookup to refill currency and rate table. Saving through saveinitset is refused
 * while any of four required fields is empty.
 */
package kd.fi.cas.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.AccSysHelper;
import kd.fi.cas.helper.CasHelper;

/**
 * 现金启用初始化。
 */
public class CashMgtInitSet extends AbstractFormPlugin {

    private static Log Logger = LogFactory.getLog(CashMgtInitSet.class);

    /** 会计账簿查询字段：本位币、汇率表 */
    private String selectFields = "basecurrency.id baseCurrencyID,exratetable.id exratetable";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit periodF7 = getControl("startperiod");
        // Each time the start-period F7 opens, its list is limited to the period type now on the
        // form and to non-adjustment periods; with no period type chosen, the filter compares
        // periodtype with null. Org isolation is switched off so the periods are not limited by
        // org.
        periodF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            DynamicObject type = (DynamicObject)getModel().getValue("periodtype");
            QFilter qFilter = null;
            if (type != null && type.getLong("id") > 0) {
                qFilter = new QFilter("periodtype", "=", type.getLong("id"));
            } else {
                qFilter = new QFilter("periodtype", "=", null);
            }
            // 调整期间过滤掉
            qFilter = qFilter.and(new QFilter("isadjustperiod", "=", false));
            showParameter.setIsolationOrg(false);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
        // Registers syndata so its clicks reach click below.
        addClickListeners(new String[] {"syndata"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // All passed org ids are written to org, but only the first one drives the currency and
        // rate-table lookups.
        List orgPks = (List)customParams.get("org");
        // Without an org parameter the form stays unfilled and nothing below runs.
        if (orgPks == null) {
            return;
        }
        this.getModel().setValue("org", orgPks.toArray());
        this.getView().setEnable(Boolean.FALSE, new String[] {"org"});
        // 从会计账簿获取，取不到时从基础数据获取
        Map<String, Long> baseAccountingInfo = getBookInfoByAccSys(Long.parseLong(orgPks.get(0).toString()));
        // An empty map from the account book triggers the fallback to AccSysHelper.
        if (baseAccountingInfo.size() < 1) {
            Logger.info(String.format(
                ResManager.loadKDString("从基础数据取：%s", "CashMgtInitSet_6", "fi-cas-formplugin", new Object[0]),
                SerializationUtils.toJsonString(baseAccountingInfo)));
            baseAccountingInfo = AccSysHelper.getBaseAccountingInfo(Long.valueOf(orgPks.get(0).toString()));
        }
        Logger.info(String.format(
            ResManager.loadKDString("从会计账簿取：%s", "CashMgtInitSet_7", "fi-cas-formplugin", new Object[0]),
            SerializationUtils.toJsonString(baseAccountingInfo)));
        // A custom param wins only when it parses to a positive long; for example,
        // standardcurrency "0" falls back to the looked-up base currency. The same positive check
        // guards periodtype, startperiod, exratetable and id, and a non-numeric string makes the
        // parse throw.
        if (customParams.get("standardcurrency") != null
            && Long.parseLong(customParams.get("standardcurrency").toString()) > 0) {
            this.getModel().setValue("standardcurrency", Long.parseLong(customParams.get("standardcurrency").toString()));
        } else {
            if (null != baseAccountingInfo && baseAccountingInfo.size() > 0) {
                this.getModel().setValue("standardcurrency", baseAccountingInfo.get("baseCurrencyID"));
            }
        }
        if (customParams.get("periodtype") != null && Long.parseLong(customParams.get("periodtype").toString()) > 0) {
            this.getModel().setValue("periodtype", Long.parseLong(customParams.get("periodtype").toString()));
        }
        if (customParams.get("startperiod") != null && Long.parseLong(customParams.get("startperiod").toString()) > 0) {
            this.getModel().setValue("startperiod", Long.parseLong(customParams.get("startperiod").toString()));
        }
        if (customParams.get("exratetable") != null && Long.parseLong(customParams.get("exratetable").toString()) > 0) {
            this.getModel().setValue("exratetable", Long.parseLong(customParams.get("exratetable").toString()));
        } else {
            if (null != baseAccountingInfo && baseAccountingInfo.size() > 0) {
                // The rate table is read under the key exchangeRateTableID, the key
                // getBookInfoByAccSys uses for the book's exratetable.
                this.getModel().setValue("exratetable", baseAccountingInfo.get("exchangeRateTableID"));
            }
        }
        if (customParams.get("id") != null && Long.parseLong(customParams.get("id").toString()) > 0) {
            this.getModel().setValue("id", Long.parseLong(customParams.get("id").toString()));
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change entry is compared. The method returns early only when a non-null
        // new value equals the old one, so a change to null always proceeds.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        if (newValue != null && newValue.equals(oldValue)) {
            return;
        }
        if ("periodtype".equals(name)) {
            // 期间类型变化时清空启用期间
            this.getModel().setValue("startperiod", null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        AbstractOperate op = (AbstractOperate)e.getSource();
        // Checks run in a fixed order and stop at the first empty field, so only one message is
        // shown per attempt, and cancelling stops the save.
        if ("saveinitset".equals(op.getOperateKey())) {
            // 必录校验
            if (getModel().getValue("standardcurrency") == null) {
                getView()
                    .showErrorNotification(ResManager.loadKDString("主业务币别不能为空!", "CashMgtInitSet_0", "fi-cas-formplugin", new Object[0]));
                e.setCancel(true);
            } else if (getModel().getValue("exratetable") == null) {
                getView()
                    .showErrorNotification(ResManager.loadKDString("汇率表不能为空!", "CashMgtInitSet_1", "fi-cas-formplugin", new Object[0]));
                e.setCancel(true);
            } else if (getModel().getValue("periodtype") == null) {
                getView().showErrorNotification(
                    ResManager.loadKDString("期间类型不能为空!", "CashMgtInitSet_2", "fi-cas-formplugin", new Object[0]));
                e.setCancel(true);
            } else if (getModel().getValue("startperiod") == null) {
                getView()
                    .showErrorNotification(ResManager.loadKDString("启用期间不能为空!", "CashMgtInitSet_3", "fi-cas-formplugin", new Object[0]));
                e.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if ("saveinitset".equals(e.getOperateKey())) {
            if (e.getOperationResult().isSuccess()) {
                getView().showSuccessNotification(
                    ResManager.loadKDString("初始化设置成功。", "CashMgtInitSet_4", "fi-cas-formplugin", new Object[0]));
                // After a successful save, the form hands org and isopeninitform back to its
                // parent and closes only when isopeninitform is true on the data entity; otherwise
                // it stays open.
                if (getModel().getDataEntity().getBoolean("isopeninitform")) {
                    Map<String, Object> resultMap = new HashMap<>();
                    IDataModel model = getModel();
                    resultMap.put("org", model.getValue("org"));
                    resultMap.put("isopeninitform", model.getValue("isopeninitform"));
                    // 返回数据给父页面并关闭
                    this.getView().returnDataToParent(resultMap);
                    this.getView().close();
                }
            } else {
                getView().showErrorNotification(
                    ResManager.loadKDString("初始化设置失败，请重新维护数据。", "CashMgtInitSet_5", "fi-cas-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control src = (Control)evt.getSource();
        String key = src.getKey();
        // Keys are lower-cased with a fixed English locale, so a differently cased syndata key
        // still matches.
        switch (key.toLowerCase(Locale.ENGLISH)) {
        case "syndata":
            setCurrencyAndExRate();
            break;
        default:
            break;
        }
    }

    /**
     * 同步初始化币别和汇率表
     */
    private void setCurrencyAndExRate() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Like afterCreateNewData, this needs the org custom param and uses only its first id.
        // Unlike it, custom params are ignored, so the button overwrites both fields with the
        // looked-up values.
        List orgPks = (List)customParams.get("org");
        if (orgPks == null) {
            return;
        }
        // 从会计账簿获取，取不到时从基础数据获取
        Map<String, Long> baseAccountingInfo = getBookInfoByAccSys(Long.parseLong(orgPks.get(0).toString()));
        if (baseAccountingInfo.size() < 1) {
            Logger.info(String.format(
                ResManager.loadKDString("同步从基础数据取：%s", "CashMgtInitSet_6_1", "fi-cas-formplugin", new Object[0]),
                SerializationUtils.toJsonString(baseAccountingInfo)));
            baseAccountingInfo = AccSysHelper.getBaseAccountingInfo(Long.valueOf(orgPks.get(0).toString()));
        }
        Logger.info(String.format(
            ResManager.loadKDString("同步从会计账簿取：%s", "CashMgtInitSet_7_1", "fi-cas-formplugin", new Object[0]),
            SerializationUtils.toJsonString(baseAccountingInfo)));
        // The tip appears only when the final lookup map is null or empty, for example for an org
        // with neither a matching account book nor base accounting info.
        boolean isNull = true;
        if (null != baseAccountingInfo && baseAccountingInfo.size() > 0) {
            this.getModel().setValue("standardcurrency", baseAccountingInfo.get("baseCurrencyID"));
            isNull = false;
        }
        if (null != baseAccountingInfo && baseAccountingInfo.size() > 0) {
            this.getModel().setValue("exratetable", baseAccountingInfo.get("exchangeRateTableID"));
            isNull = false;
        }
        if (isNull) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("会计账簿、核算组织本位币未设置业务主币别和汇率表，无法自动同步，请手工填写",
                    "CashMgtInitSet_8", "fi-cas-formplugin", new Object[0]));
        }
    }

    /**
     * 根据组织（核算组织）从主账簿获取（业务主币别、汇率表）
     * 
     * @param accorg 组织（核算组织），类型：long。
     */
    public Map<String, Long> getBookInfoByAccSys(long accorg) {
        // Looks up one account book of the org whose book type has account type "1". It returns an
        // empty map when none is found.
        QFilter orgFilter = new QFilter("org.id", "=", accorg);
        QFilter bookTypeFilter = new QFilter("bookstype.accounttype", "=", "1");
        DynamicObject accountBooksInfo =
            QueryServiceHelper.queryOne("gl_accountbook", selectFields, new QFilter[] {bookTypeFilter, orgFilter});
        Map<String, Long> map = new HashMap<>();
        if (!CasHelper.isEmpty(accountBooksInfo)) {
            // Reads the aliases baseCurrencyID and exratetable defined in selectFields; the rate
            // table is stored under the different key exchangeRateTableID, which the callers read.
            map.put("baseCurrencyID", accountBooksInfo.getLong("baseCurrencyID"));
            map.put("exchangeRateTableID", accountBooksInfo.getLong("exratetable"));
        }
        return map;
    }

}
