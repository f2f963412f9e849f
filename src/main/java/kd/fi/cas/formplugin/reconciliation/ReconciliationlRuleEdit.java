/*
 * Edits reconciliation rules for one or more selected fund organizations, filling the
 * "entryentity" grid from stored "cas_reconciliationrule" records whenever the organization set is
 * opened or changed. Organization ids reach orgChangeReturn either from the opening parameter
 * "orgList" or from a change of the "org" field. When several organizations are chosen,
 * manyOrgJudgeSet compares their concatenated rule names: if they match, the rules are shown; if
 * not, a grid from a null-organization filter is shown and a page-cache flag makes the next save
 * ask for confirmation. The page cache also carries "saveKey" from one successful save into the
 * next save request.
 */
package kd.fi.cas.formplugin.reconciliation;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;

public class ReconciliationlRuleEdit extends AbstractBasePlugIn implements ClickListener {

    /**
     * Action id that links the filter-description dialog opened in click to the result handling in
     * closedCallBack.
     */
    public static final String CLOSE_CALL_BACK = "close_datafilterdesc";

    @Override
    public void initialize() {
        super.initialize();
        // Registers this plugin as click listener for the filter-description control, so click
        // receives its events.
        this.addClickListeners("e_datafilterdesc");
        // 设置资金组织过滤条件
        initOrgF7();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // Ids may arrive as strings or numbers; string entries are converted to Long in place
        // below before being written to the multi-select "org" field.
        List<Object> orgList = (List<Object>) showParameter.getCustomParam("orgList");
        if (CollectionUtils.isEmpty(orgList)) {
            return;
        }
        for (int i = 0; i < orgList.size(); i++) {
            Object tempOrgId = orgList.get(i);
            if (tempOrgId instanceof String) {
                orgList.set(i, Long.valueOf((String) tempOrgId));
            }
        }
        this.getModel().setValue("org", orgList.toArray());
        // Passing a null new value selects the orgList branch of orgChangeReturn.
        orgChangeReturn(null, orgList);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        switch (c.getKey()) {
            case "e_datafilterdesc":
                IDataModel model = getModel();
                // The dialog edits the currently selected grid row; closedCallBack writes the
                // result back to the current row.
                int index = model.getEntryCurrentRowIndex("entryentity");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("cas_datafilterdesc");
                Object datafilterdesc = model.getValue("e_datafilterdesc_real_tag", index);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                if (datafilterdesc != null) {
                    // Only an existing stored filter value is handed to the dialog, so a blank row
                    // opens an empty dialog.
                    showParameter.setCustomParam("matchplanInfo", datafilterdesc);
                }
                showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_BACK));
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "b_save":
                //获取分录，清除空白行
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                // Indices are collected first and deleted in one call, so removing rows does not
                // shift the positions still being scanned.
                List<Integer> deleteNum = new ArrayList<Integer>();
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject entrydy = entryEntity.get(i);
                    // A row counts as blank only when both the rule name and the filter
                    // description are empty; a row with either one is kept.
                    if (CasHelper.isEmpty(entrydy.get("e_rulesname")) && CasHelper.isEmpty(entrydy.get("e_datafilterdesc"))) {
                        deleteNum.add(i);
                    }
                }
                int[] deleteNum1 = new int[deleteNum.size()];
                for (int k = 0; k < deleteNum.size(); k++) {
                    deleteNum1[k] = deleteNum.get(k).intValue();
                }
                this.getModel().deleteEntryRows("entryentity", deleteNum1);
                String key = this.getPageCache().get("orgRepeatKey");
                // The flag is set by OrgNoRepeatSet when the selected organizations had different
                // rules; the save then waits for confirmCallBack instead of running here.
                if (key != null) {
                    this.getView().showConfirm(ResManager.loadKDString("有警告消息需要您确认，是否继续？本次操作选中了多个组织，各个组织的对账规则在本次修改前不完全相同，本次保存将覆盖之前的对账规则，确认继续？点击【是】即保存本次操作，用本次修改后的对账规则覆盖之前的规则；点击【否】即返回对账规则配置界面。",
                            "ReconciliationlRuleEdit_0", "fi-cas-formplugin", new Object[0]),
                            ResManager.loadKDString("本次操作选中了多个组织，各个组织的对账规则在本次修改前不完全相同，本次保存将覆盖之前的对账规则，确认继续？点击【是】即保存本次操作，用本次修改后的对账规则覆盖之前的规则；点击【否】即返回对账规则配置界面。",
                                    "ReconciliationlRuleEdit_1", "fi-cas-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("CONFIRM_SAVE_CALLBACK", this));
                    // The flag is cleared before the answer arrives, so a later save click after
                    // choosing No goes straight to the save operation.
                    this.getPageCache().remove("orgRepeatKey");
                    break;
                }
                OperateOption op = OperateOption.create();
                String addkey = this.getPageCache().get("saveKey");
                // The key stored by the previous successful save is sent as the "save" variable
                // and then dropped from the cache, so each key is sent at most once.
                op.setVariableValue("save", addkey);
                this.getPageCache().remove("saveKey");
                this.getView().invokeOperation("b_save", op);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String id = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();
        switch (id) {
            case "CONFIRM_SAVE_CALLBACK":
                // Only Yes runs the save, with the same "saveKey" handling as the direct path in
                // itemClick; No leaves the form unchanged.
                if (MessageBoxResult.Yes.equals(res)) {
                    OperateOption op = OperateOption.create();
                    String addkey = this.getPageCache().get("saveKey");
                    op.setVariableValue("save", addkey);
                    this.getPageCache().remove("saveKey");
                    this.getView().invokeOperation("b_save", op);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "b_save":
                if (args.getOperationResult().isSuccess()) {
                    // The operation's "key" variable is kept in the page cache so the next save
                    // request can send it back as "save".
                    String key = op.getOption().getVariableValue("key");
                    this.getPageCache().put("saveKey", key);
                    // Clears the dirty flag after a successful save.
                    this.getView().getModel().setDataChanged(false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeData = e.getChangeSet();
        String propertyName = e.getProperty().getName();
        Object newValue = changeData[0].getNewValue();
        Object oldValue = changeData[0].getOldValue();
        switch (propertyName) {
            case "org":
                // The grid is emptied before reloading because setEntryentityResult appends rows
                // starting at index 0.
                ReconciliationlRuleEdit.this.getModel().deleteEntryData("entryentity");
                // A new organization selection discards the key from an earlier save.
                this.getPageCache().remove("saveKey");
                orgChangeReturn(newValue, null);
                // Filling the grid from stored rules is not treated as a user edit, so the form
                // stays unchanged.
                this.getModel().setDataChanged(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (StringUtils.equals(CLOSE_CALL_BACK, e.getActionId())) {
            Object returnData = e.getReturnData();
            if (returnData != null) {
                IDataModel model = getModel();
                int index = model.getEntryCurrentRowIndex("entryentity");
                Map<String, Object> data = (Map<String, Object>) returnData;
                // "matchplanInfo" is the stored filter value and "displayInfo" its readable text.
                String res = (String) data.get("matchplanInfo");
                String res2 = (String) data.get("displayInfo");
                //显示的值保存：描述字段
                if (res2.length() > 1024) {
                    model.setValue("e_datafilterdesc", res2.substring(0, 1024), index);
                } else {
                    model.setValue("e_datafilterdesc", res2, index);
                }
                //真实值保存：描述字段-对应真实字段
                model.setValue("e_datafilterdesc_real_tag", res, index);
            }
        }
    }

    /**
     * 为资金组织字段设置过滤条件
     */
    private void initOrgF7() {
        // The org field's F7 list is limited to organizations the current user is authorized for.
        BasedataEdit f7 = (BasedataEdit) (Object) getView().getControl("org");
        f7.addBeforeF7SelectListener(evt -> {
            ListShowParameter lsp = (ListShowParameter) evt.getFormShowParameter();
            long userID = Long.parseLong(RequestContext.get().getUserId());
            // Uses the form's own application id when present, otherwise the "cas" application.
            String appId = this.getView().getFormShowParameter().getAppId();
            if (EmptyUtil.isNotEmpty(appId)) {
                appId = AppMetadataCache.getAppInfo(appId).getId();
            } else {
                appId = AppMetadataCache.getAppInfo("cas").getId();
            }
            List<Long> orgId = OrgHelper.getAuthorizedBankOrgId(userID, appId, "cas_bankvccheck", "0C4GTWNOP=IC");
            // The authorized id list is passed as the "range" custom parameter of the selection
            // list.
            lsp.setCustomParam("range", orgId);
        });
    }

    /**
     * 对账规则数据处理
     */
    private void orgChangeReturn(Object newValue, List<Object> orgList) {
        QFilter[] qFilters = new QFilter[1];
        String orgid = "";
        // A non-null orgList comes from afterCreateNewData, which has already returned on an empty
        // list, so get(0) has an element.
        if (orgList != null) {
            if (orgList.size() > 1) {
                manyOrgJudgeSet(orgList);
            } else {
                qFilters[0] = new QFilter("orgfield", "=", Long.parseLong(orgList.get(0).toString()));
                setEntryentityResult(qFilters);
            }
        } else {
            // A changed org value is a collection of selected rows whose ids are read through
            // "fbasedataid.id"; an empty selection returns with the grid left empty.
            if (newValue != null) {
                DynamicObjectCollection newValuedy = (DynamicObjectCollection) newValue;
                if (null != newValuedy && newValuedy.size() == 0) {
                    return;
                } else {
                    List<Object> docList = new ArrayList<Object>();
                    for (DynamicObject orgdy : newValuedy) {
                        docList.add(orgdy.getString("fbasedataid.id"));
                    }
                    // Two or more organizations go through the comparison; exactly one loads its
                    // own rules directly.
                    if (newValuedy.size() > 1) {
                        manyOrgJudgeSet(docList);
                    } else {
                        orgid = newValuedy.get(0).get("fbasedataid.id").toString();
                        qFilters[0] = new QFilter("orgfield", "=", Long.parseLong(orgid));
                        setEntryentityResult(qFilters);
                    }
                }
            }
        }
    }

    /**
     * 处理选中多个组织的情况
     */
    private void manyOrgJudgeSet(List<Object> orgList) {
        QFilter[] qFilters = new QFilter[1];
        // Holds one concatenated string of rule names per organization; it stays null for an
        // organization with no stored rule record.
        String[] rulesnameAppends = new String[orgList.size()];
        String orgid = "";
        for (int k = 0; k < orgList.size(); k++) {
            orgid = orgList.get(k).toString();
            qFilters[0] = new QFilter("orgfield", "=", Long.parseLong(orgid));
            // Only the organization and rule-name fields are loaded, since only the names are
            // compared.
            DynamicObject[] cas_reconciliationrules = BusinessDataServiceHelper.load(
                    "cas_reconciliationrule",
                    "orgfield,e_rulesname",
                    qFilters);
            for (DynamicObject dob : cas_reconciliationrules) {
                DynamicObjectCollection entryentitys = dob.getDynamicObjectCollection("entryentity");
                StringBuilder rulesname = new StringBuilder();
                for (DynamicObject entrydy : entryentitys) {
                    // Names are joined without separators in grid order, so equal strings mean the
                    // same names in the same order.
                    rulesname.append(entrydy.getString("e_rulesname"));
                }
                rulesnameAppends[k] = rulesname.toString();
            }
        }
        boolean isIdentical = true;
        //判断字符串数组中每两个元素是否相等，采用与前一个字符串元素比较的办法，注意并置原字符串数组的元素
        for (int l = 0; l <= rulesnameAppends.length - 2; l++) {
            if (rulesnameAppends[l] == null) {
                isIdentical = false;
                break;
            }
            if (!rulesnameAppends[l].equals(rulesnameAppends[l + 1])) {
                isIdentical = false;
                break;
            } else {
                rulesnameAppends[l + 1] = rulesnameAppends[l];
            }
        }
        if (isIdentical) {
            // After the loop, qFilters holds the filter for the last organization, so the grid
            // shows that organization's rules, which match the others.
            setEntryentityResult(qFilters);
        } else {
            OrgNoRepeatSet(qFilters);
        }

    }

    private void OrgNoRepeatSet(QFilter[] qFilters) {
        // The filter selects rule records with no organization value; the cache flag then makes
        // the next save ask before overwriting differing rules.
        qFilters[0] = new QFilter("orgfield", "=", null);
        setEntryentityResult(qFilters);
        this.getPageCache().put("orgRepeatKey", "1");
    }


    private void setEntryentityResult(QFilter[] qFilters) {
        // Row index for values written below; it counts only rows actually added, starting at 0,
        // so the grid is expected to be empty on entry.
        int i = 0;
        Long ll = 100000000000000001L;
        DynamicObject[] results = BusinessDataServiceHelper.load("cas_reconciliationrule", "orgfield", qFilters);
        // When the given filter finds no rule record, the filter is replaced by one on this fixed
        // organization id, and that id's rules are loaded instead.
        if (results.length == 0) {
            qFilters[0] = new QFilter("orgfield", "=", ll);
        }
        DynamicObject[] cas_reconciliationrules = BusinessDataServiceHelper.load(
                "cas_reconciliationrule",
                "orgfield,e_rulesname,e_datafilterdesc,e_datafilterdesc_real_tag",
                qFilters);
        for (DynamicObject dynamicObject : cas_reconciliationrules) {
            DynamicObjectCollection entryentitys = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entrydy : entryentitys) {
                // Stored rows with both rule name and filter description empty are skipped,
                // matching the blank-row rule applied on save.
                if (CasHelper.isEmpty(entrydy.getString("e_rulesname")) && CasHelper.isEmpty(entrydy.getString("e_datafilterdesc"))) {
                } else {
                    ReconciliationlRuleEdit.this.getModel().createNewEntryRow("entryentity");
                    ReconciliationlRuleEdit.this.getModel().setValue("e_rulesname", entrydy.get("e_rulesname"), i);
                    ReconciliationlRuleEdit.this.getModel().setValue("e_datafilterdesc", entrydy.get("e_datafilterdesc"), i);
                    ReconciliationlRuleEdit.this.getModel().setValue("e_datafilterdesc_real_tag", entrydy.get("e_datafilterdesc_real_tag"), i);
                    i += 1;
                }
            }
        }
    }
}
