/*
 * Serves as the shared filter form for unreached-item reports, keeping the organisation, bank
 * account and currency pickers consistent and checking the query before it runs. registerListener
 * installs picker listeners that narrow each list from the current filter values: accounts by the
 * chosen organisations, and currencies by the chosen accounts or, when none are chosen, by all
 * accounts of those organisations. propertyChanged keeps the fields in step, clearing dependent
 * values when the organisation changes and defaulting the currency from a single account.
 * beforeBindData fills a default organisation and today's end date, and verifyQuery checks them
 * before handing over to the subclass. Subclasses supply sourceEntity, the organisation field name
 * and an extra organisation check.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.F7FilterUtil;

public abstract class UnreachBaseFormRpt extends AbstractReportFormPlugin {
    /**
     * Entity id used for organisation permission lookups in the org picker and defaultOrg; a
     * subclass must set it before registerListener and beforeBindData run.
     */
    protected String sourceEntity;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        initF7(sourceEntity);
    }

    //f7字段区分权限
    private void initF7(String acctEntity){
        BasedataEdit orgCtrl = this.getControl("org");
        // The org picker either reuses a filter already set on the control or builds a
        // permission-based organisation list for the resolved app.
        orgCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter;
            QFilter uFilter = orgCtrl.getQFilter();
            // With no preset filter, the app id comes from the form, falls back to cas when empty,
            // and is resolved through AppMetadataCache before the organisation list is built for
            // sourceEntity.
            if (uFilter == null) {
                String appId = this.getView().getFormShowParameter().getAppId();
                if(EmptyUtil.isNotEmpty(appId)) {
                    appId = AppMetadataCache.getAppInfo(appId).getId();
                } else {
                    appId = AppMetadataCache.getAppInfo("cas").getId();
                }
                showParameter = F7FilterUtil.bankrollOrgF7QFilter(beforeF7SelectEvent,appId,sourceEntity,"47150e89000000ac",null);
            } else {
                showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(uFilter);
            }

            // Isolation is switched off in both cases, so the filter alone decides which
            // organisations appear.
            showParameter.setIsolationOrg(false);
        });

        BasedataEdit accbCtrl = this.getControl("accountbank");
        accbCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            ArrayList<QFilter> qFilterArrayList = new ArrayList<>(2);
            // Accounts must belong to the selected organisations and must not be virtual accounts;
            // both filters are applied together.
            Collections.addAll(qFilterArrayList, getAcctFilter());
            qFilterArrayList.add(VisibleVirtualAcctHelper.notVirtualAcctQf());
            showParameter.setIsolationOrg(false);
            showParameter.getListFilterParameter().setQFilters(qFilterArrayList);
        });

        BasedataEdit currencyCtrl = this.getControl("currency");
        currencyCtrl.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObjectCollection accbColl = (DynamicObjectCollection) this.getModel().getValue("accountbank");
            QFilter qFilter = null;
            // With accounts chosen, only their currencies are offered; otherwise the currencies of
            // every account usable by the selected organisations are gathered, e.g. accounts held
            // in CNY and USD offer just those two.
            if (accbColl.size() > 0) {
            Set<Long> currencyIdSet = AccountBankHelper
                    .getCurrencyPks("bd_accountbanks", this.getIdList(accbColl));
             qFilter = new QFilter("id", "in", currencyIdSet);
            } else {
                DynamicObjectCollection coll = QueryServiceHelper.query("bd_accountbanks",
                        "currency.fbasedataid.id as currencyid", this.getAcctFilter());
                if (coll != null && coll.size() > 0) {
                    Set<Long> currencyIdSet = new HashSet<>();
                    for (DynamicObject dynamicObject : coll) {
                        currencyIdSet.add(dynamicObject.getLong("currencyid"));
                    }
                    qFilter = new QFilter("id", "in", currencyIdSet);
                } else {
                    // When no account yields a currency, the picker gets an id = null condition
                    // instead of an unfiltered list.
                    qFilter = new QFilter("id", "=", null);
                }
            }

            showParameter.setIsolationOrg(false);
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change row is inspected; a non-null new value equal to the old one means
        // nothing changed, so the handler stops.
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        if (newValue != null && newValue.equals(oldValue)) {
            return;
        }
        if ("org".equals(name)) {
            // Changing the organisation clears both the account and the currency, because accounts
            // are filtered by organisation.
            this.getModel().setValue("accountbank", null);
            this.getModel().setValue("currency", null);
        }
        //如果选择一个账号则币别默认赋值过去，多币别账户不设置默认
        if ("accountbank".equals(name)) {
            DynamicObjectCollection accountColl = (DynamicObjectCollection) newValue;
            // A default currency is set only when exactly one account is chosen and it is not
            // multi-currency; no account, several accounts or a multi-currency account clear the
            // currency.
            if (accountColl != null && accountColl.size() == 1) {
                DynamicObject account = accountColl.get(0);
                account = account.getDynamicObject("fbasedataid");
                if (!account.getBoolean("ismulcurrency")) {
                    // The multi-value currency field is set with an array of ids, here holding the
                    // one default currency id.
                    Object[] arrObj = { account.getLong("defaultcurrency.id") };
                    this.getModel().setValue("currency", arrObj);
                } else {
                    this.getModel().setValue("currency", null);
                }
            } else {
                this.getModel().setValue("currency", null);
            }
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // defaultOrg runs before the end date is set, so the form opens with an organisation and
        // today's date already filled.
        defaultOrg();
        this.getModel().setValue("enddate", new Date());
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        // The organisation field name comes from the subclass, so this check follows whichever
        // field it reports.
        DynamicObjectCollection org = (DynamicObjectCollection) filterInfo.getValue(this.getOrgControlName());

        if (org == null || org.size() < 1) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("组织条件不能为空！", "UnreachBaseFormRpt_0", "fi-cas-formplugin"));
            return false;
        }

        // Aging must lie in the range 0 to 3650 days; 3650 passes, while -1 or 3651 is rejected
        // with a message.
        int age = filterInfo.getInt("aging");
        if (age < 0) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("账龄天数必须为非负数！", "UnreachBaseFormRpt_1", "fi-cas-formplugin"));
            return false;
        }

        if (age > 3650) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("账龄天数必须小于10年(3650天)。", "UnreachBaseFormRpt_2", "fi-cas-formplugin"));
            return false;
        }

        // The subclass-specific organisation check runs after the shared checks and stops the
        // query when it returns false.
        if (!verifyInitRecDecOrg(queryParam)) {
            return false;
        }

        return super.verifyQuery(queryParam);
    }

    /**
     * Extra organisation check supplied by the subclass; verifyQuery stops when it returns false.
     */
    protected abstract Boolean verifyInitRecDecOrg(ReportQueryParam queryParam);

    protected List<Long> getIdList(DynamicObjectCollection coll){
        // Maps each multi-value row to the primary key of its fbasedataid object, in row order;
        // the cast requires Long keys.
        List<Long> idList = new ArrayList<>(coll.size());
        for (int i = 0; i < coll.size(); i++) {
            idList.add((Long) coll.get(i).getDynamicObject("fbasedataid").getPkValue());
        }
        return idList;
    }

    protected QFilter[] getAcctFilter() {
        // Organisations are read from the model rather than from a query filter, so the pickers
        // follow the values currently on screen.
        DynamicObjectCollection orgColl = (DynamicObjectCollection) this.getModel().getValue("org");

        // The filter is wrapped in a one-element array to fit the QFilter[] parameters of the
        // picker and query calls.
        QFilter usableAccountFilter = AccountBankHelper.getAccountBankFilterByOrg(this.getIdList(orgColl));
        return new QFilter[]{usableAccountFilter};
    }

    protected void defaultOrg() {
        // 默认取当前组织，若其无权限则取有权限的第一个资金组织
        String appId = this.getView().getFormShowParameter().getAppId();
        // The app id is resolved the same way as in the org picker before asking which bank
        // organisations the user may use.
        if(EmptyUtil.isNotEmpty(appId)) {
            appId = AppMetadataCache.getAppInfo(appId).getId();
        } else {
            appId = AppMetadataCache.getAppInfo("cas").getId();
        }
        DynamicObjectCollection orgList = OrgHelper.getAuthorizedBankOrg(Long.valueOf(RequestContext.get().getUserId()), appId,
                sourceEntity,"47150e89000000ac");
        // With no authorised organisation, the org field is left empty.
        if (orgList.size() > 0) {
            long currentOrgId = RequestContext.get().getOrgId();
            // Starts from the first authorised organisation and switches to the user's current
            // organisation if it appears in the list; e.g. with list [101, 205], current org 205
            // selects 205 and current org 300 selects 101.
            long orgId = orgList.get(0).getLong("id");
            for (DynamicObject org : orgList) {
                if(currentOrgId == org.getLong("id")){
                    orgId = currentOrgId;
                }
            }
            Object[] arrObj = { orgId };
            this.getModel().setValue("org", arrObj);
        }
    }


    /**
     * Name of the filter field holding organisations, read by verifyQuery.
     */
    protected abstract String getOrgControlName();
}
