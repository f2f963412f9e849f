/*
 * Backs the edit form of a receipt/payment rule. It limits organization choices in each org row to
 * the user's authorized organizations that no other row already uses. It opens a modal condition
 * editor for the current rule row and writes the returned condition JSON and its description back
 * into that row. It switches the receiving or payment type columns according to biztype, and
 * rebuilds the payer or payee type choices when a type changes. The page cache links the steps:
 * fillFields stores the field tree and the unsupported-field set, which showConditionForm then
 * reads, so fillFields must run first.
 */
package kd.fi.cas.formplugin.recpayrule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.EntityFieldTreeOption;
import kd.fi.cas.util.EntityFieldTreeResult;
import kd.fi.cas.util.EntityTreeUtil;
import kd.fi.cas.util.ExpressionType;

public class RecPayRuleEdit extends AbstractBasePlugIn implements ClickListener{
    /**
     * 非支持字段的页面缓存键
     */
    private static final String NON_FIELDS = "non_fields";

    /**
     * Maps four entry field keys to localized captions so checkFields can name the empty fields in
     * a tip. The constructor fills it, and because it is static every new instance writes the same
     * four keys again.
     */
    private static Map<String, String> mapFields = new HashMap<>(4);

    /**
     * 自定义插件的初始化函数 一般做一些插件初始化工作
     */
    @Override
    public void initialize() {
        super.initialize();
        // Clicking the description field is what opens the condition editor, through click().
        addClickListeners("e_datafilterdesc");
        fillOrgF7();
    }

    private void fillOrgF7() {
        BasedataEdit uOrgF7 = this.getControl("u_org");
        uOrgF7.addBeforeF7SelectListener(evt -> {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            // Fetches the organizations this user is authorized for, for the cas_recpayrule form
            // and the given id string, and turns them into ids that bound both the range parameter
            // and the list filter.
            DynamicObjectCollection orgDOC = OrgHelper.getAuthorizedBankOrg(Long.valueOf(RequestContext.get().getUserId()), "cas_recpayrule", "47156aff000000ac");
            List<Long> orgList = OrgHelper.getIdList(orgDOC);
            showParameter.setCustomParam("range", orgList);

            DynamicObjectCollection uEntryDOC = (DynamicObjectCollection) this.getModel().getEntryEntity("org_entry");
            int row = evt.getRow();

            if (EmptyUtil.isNoEmpty(uEntryDOC)) {
                List<Long> yetChooseIdList = new ArrayList<>(10);
                for (int i = 0; i < uEntryDOC.size(); i++) {
                    DynamicObject uEntryDO = uEntryDOC.get(i);

                    // Skips the row being edited so that its own current org stays selectable. For
                    // example, with rows 0, 1 and 2 holding orgs A, B and C, editing row 1
                    // excludes A and C but keeps B.
                    if (i != row && EmptyUtil.isNoEmpty(uEntryDO) && EmptyUtil.isNoEmpty(uEntryDO.getDynamicObject("u_org"))) {
                        yetChooseIdList.add((Long) uEntryDO.getDynamicObject("u_org").getPkValue());
                    }
                }
                // Allowed ids are the authorized set minus the orgs already chosen in other rows.
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgList).and(new QFilter("id", "not in", yetChooseIdList)));
            } else {
                // With no org rows there is nothing to exclude, so only the authorized range
                // applies.
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgList));
            }
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey();
        int index = 0;
        switch (key) {
            case "e_datafilterdesc":
                // The editor works on the current rule row, and closedCallBack later writes the
                // result back to that same current row.
                index = this.getModel().getEntryCurrentRowIndex("entryentity");
                //构建字段树并存入页面缓存
                fillFields("e_datafilter", ExpressionType.Condition, false, null);
                showConditionForm(index, "e_datafilter", this.getPageCache().get("e_datafilter"));
                break;
            default:
                break;
        }
    }

    /**
     * Opens cas_condition as a modal form. It passes the stored condition JSON from the row's
     * <key>_TAG field, the source entity number, the field tree, the unsupported fields and the
     * function types. The close callback's action id is sourceCtrlKey, which is how closedCallBack
     * routes the result.
     */
    private void showConditionForm(int rowIndex, String sourceCtrlKey, String fieldNodes) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cas_condition");
        String conditionJson = (String) this.getModel().getValue(sourceCtrlKey + "_TAG", rowIndex);
        showParameter.getCustomParams().put("formula", conditionJson);
        String handle = (String) getModel().getValue("biztype");
        // Uses the same mapping as readSrcMainET: recticket gives cdm_receivablebill, electicket
        // gives cdm_electronic_sign_deal, and any other biztype, null included, gives
        // bei_transdetail_cas.
        String entity =  "recticket".equals(handle) ? "cdm_receivablebill" : ("electicket".equals(handle) ? "cdm_electronic_sign_deal": "bei_transdetail_cas");
        showParameter.getCustomParams().put("entitynumber", entity);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.setCustomParam("non_fields", this.getPageCache().get("non_fields"));
        String funcsXML = this.getPageCache().get("functiontypes");
        // Function types are serialized only on the first open in a page and reused from the cache
        // after that.
        if (StringUtils.isBlank(funcsXML)) {
            //获取算子内容
            FunctionTypes functionTypes = FunctionTypes.get();
            //序列化到XML，便于存入PageCache
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            this.getPageCache().put("functiontypes", funcsXML);
        }
        //算子及说明
        showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Only the condition editor's action id is handled here. The description key passed in is
        // the same e_datafilter key.
        if ("e_datafilter".equals(e.getActionId())) {
            receiveExpressionSet(e, "entryentity", "e_datafilter", "e_datafilter");
        }
    }

    /**
     * A null return leaves the row untouched. A blank string clears the condition, its tag and the
     * description. Otherwise the JSON is stored in <key>_TAG and the translated expression becomes
     * the description. The target row is whatever row of entityKey is current when the editor
     * closes.
     */
    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, String entityKey, String expressionFldKey, String descFldKey) {
        if (closedCallBackEvent.getReturnData() != null) {
            String str = (String) closedCallBackEvent.getReturnData();
            int row = this.getModel().getEntryCurrentRowIndex(entityKey);
            if (StringUtils.isBlank(str)) {
                this.getModel().setValue(descFldKey, "", row);
                this.getModel().setValue(expressionFldKey + "_TAG", "", row);
                this.getModel().setValue("e_datafilterdesc", "", row);
            } else {
                CRCondition filterObj = (CRCondition) SerializationUtils.fromJsonString(str, CRCondition.class);
                this.getModel().setValue(expressionFldKey + "_TAG", str, row);
                String desp = "";
                // A translation made only of whitespace leaves the description empty.
                if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                    desp = filterObj.getExprTran();
                }
                // Caps the description at 1024 characters; for example, a 1500-character
                // translation keeps its first 1024.
                if (desp.length() > 1024) {
                    desp = desp.substring(0, 1024);
                }
                this.getModel().setValue("e_datafilterdesc", desp, row);
            }
        }
    }

    /**
     * Builds the field tree of the biztype's source entity, with entry entities included only when
     * readChildEntity is true, and caches it as JSON under key. If the entity type is null, key
     * gets an empty string and non_fields is left unchanged.
     */
    private void fillFields(String key, ExpressionType type, boolean readChildEntity, Class<?> cls) {
        MainEntityType srcMainET = readSrcMainET();
        if (srcMainET == null) {
            this.getPageCache().put(key, "");
        } else {
            EntityFieldTreeOption option = EntityFieldTreeOption.create();
            option.setEntityType(srcMainET);
            option.setReadEntryEntity(readChildEntity);
            option.setExprType(type);
            option.setFieldType(cls);
            EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
            TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
            String toJson = SerializationUtils.toJsonString(tree);
            this.getPageCache().put(key, toJson);
            String nonFdStr = this.getPageCache().get("non_fields");
            if (nonFdStr != null) {
                // Merges into the cached set, so the set grows across calls. For example, a cached
                // {a} plus a result of {b} becomes {a, b}.
                Set<String> nonSet = SerializationUtils.fromJsonString(nonFdStr, Set.class);
                nonSet.addAll(result.getNonFields());
                this.getPageCache().put("non_fields", SerializationUtils.toJsonString(nonSet));
            } else {
                this.getPageCache().put("non_fields", SerializationUtils.toJsonString(result.getNonFields()));
            }
        }
    }

    private MainEntityType readSrcMainET() {
        String handle = (String) getModel().getValue("biztype");
        String entity =  "recticket".equals(handle) ? "cdm_receivablebill" : ("electicket".equals(handle) ? "cdm_electronic_sign_deal": "bei_transdetail_cas");
        // Looks up the metadata of the source entity that the condition editor lists fields from.
        return EntityMetadataCache.getDataEntityType(entity);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A new bill always starts with the receiving and payer columns shown.
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
            setVisibleStatus();
        }
        // When editing, number and biztype are locked, and the receiving and payer columns are
        // shown only for rec, recticket and electicket. Other biztypes keep the form's default
        // visibility.
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.EDIT) {
            //修改后编号和业务类型不可编辑
            this.getView().setEnable(false, "number");
            this.getView().setEnable(false, "biztype");
            String biztype = this.getModel().getValue("biztype").toString();
            if (biztype.equals("rec") || biztype.equals("recticket") || biztype.equals("electicket")) {
                setVisibleStatus();
            }
        }
    }

    /**
     * 可在此添加字段之间的联动
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 获取更改的属性
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change in the set is examined.
        Object newValue = valueSet[0].getNewValue();
        // The row index is -1 when the entry has no current row, and then no values are cleared.
        int row = getModel().getEntryCurrentRowIndex("entryentity");
        switch (propName) {
            case "biztype":
                // Any biztype other than rec, recticket and electicket counts as payment-like. For
                // those, the payment and payee columns are shown and the receiving and payer
                // values are cleared.
                if (!newValue.equals("rec") && !newValue.equals("recticket") && !newValue.equals("electicket")) {
                    this.getView().setVisible(true, "e_paymenttype","e_payeetype");
                    this.getView().setVisible(false, "e_receivingtype", "e_payertype");
                    // 清空收款类型与付款人类型
                    if (row != -1) {
                        this.getModel().setValue("e_receivingtype", "");
                        this.getModel().setValue("e_payertype", "");
                    }
                } else {
                    // Receipt-like biztypes show receiving and payer and clear the four
                    // payment-side values, including the two str fields.
                    setVisibleStatus();
                    // 清空付款类型与收款人类型
                    if (row != -1) {
                        this.getModel().setValue("e_paymenttype", "");
                        this.getModel().setValue("e_payeetype", "");
                        this.getModel().setValue("e_paymenttypestr","");
                        this.getModel().setValue("e_payeetypestr","");
                    }
                }
                break;
            case "e_receivingtype":
               setTypeVisible(e, "e_payertype", "e_receivingtype", "ispartreceivable", "rec");
               break;
            case "e_paymenttype":
                setTypeVisible(e, "e_payeetype", "e_paymenttype", "ispartpayment", "pay");
                break;
            case "e_datafilterdesc":
                // Clearing the description also clears the stored condition and its tag, so they
                // cannot drift apart.
                if (EmptyUtil.isEmpty(valueSet[0].getNewValue())) {
                    this.getModel().setValue("e_datafilter","");
                    this.getModel().setValue("e_datafilter_tag","");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Refills the payer or payee type choices from the isPartProp flag of the selected receiving
     * or payment type. An emptied type clears the payer or payee value, and an unchanged value
     * does nothing. A part flag limits the choices to customer and supplier, defaulting to
     * customer for rec and supplier otherwise. Without the flag all five choices are offered and
     * the default is other.
     */
    private void setTypeVisible(PropertyChangedArgs e, String payer_payeeType, String rec_payType, String isPartProp, String type) {
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        if (CasHelper.isEmpty(newValue)) {
            this.getModel().setValue(payer_payeeType, "");
            return;
        }
        if (newValue.equals(oldValue)) {
            return;
        }

        List<ComboItem> comboItems = new ArrayList<>();
        ComboEdit payerTypeField =  this.getControl(payer_payeeType);
        ComboItem customerCI = new ComboItem();
        customerCI.setCaption(new LocaleString(AsstActTypeEnum.CUSTOMER.getName()));
        customerCI.setValue((AsstActTypeEnum.CUSTOMER.getValue()));
        ComboItem supplierCI = new ComboItem();
        supplierCI.setCaption(new LocaleString(AsstActTypeEnum.SUPPLIER.getName()));
        supplierCI.setValue((AsstActTypeEnum.SUPPLIER.getValue()));
        ComboItem employeeCI = new ComboItem();
        employeeCI.setCaption(new LocaleString(AsstActTypeEnum.EMPLOYEE.getName()));
        employeeCI.setValue((AsstActTypeEnum.EMPLOYEE.getValue()));
        ComboItem companyCI = new ComboItem();
        companyCI.setCaption(new LocaleString(AsstActTypeEnum.COMPANY.getName()));
        companyCI.setValue((AsstActTypeEnum.COMPANY.getValue()));
        ComboItem otherCI = new ComboItem();
        otherCI.setCaption(new LocaleString(AsstActTypeEnum.OTHER.getName()));
        otherCI.setValue((AsstActTypeEnum.OTHER.getValue()));
        DynamicObject receivingtype = (DynamicObject) this.getModel().getValue(rec_payType);
        // If no type record is selected, the choices and the value are left as they were.
        if (CasHelper.isEmpty(receivingtype)) {
            return ;
        }
        boolean ispart = receivingtype.getBoolean(isPartProp);
        if (ispart) {
            comboItems.add(customerCI);
            comboItems.add(supplierCI);
            payerTypeField.setComboItems(comboItems);
            if (type.equals("rec")) {
                this.getModel().setValue(payer_payeeType, AsstActTypeEnum.CUSTOMER.getValue());
            } else {
                this.getModel().setValue(payer_payeeType, AsstActTypeEnum.SUPPLIER.getValue());
            }
        } else {
            comboItems.add(customerCI);
            comboItems.add(supplierCI);
            comboItems.add(employeeCI);
            comboItems.add(companyCI);
            comboItems.add(otherCI);
            payerTypeField.setComboItems(comboItems);
            this.getModel().setValue(payer_payeeType, AsstActTypeEnum.OTHER.getValue());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate oper = (AbstractOperate) args.getSource();
            String opKey = oper.getOperateKey();
            if (StringUtils.equals(opKey, "save")) {
                int row = getModel().getEntryRowCount("entryentity");
                if (row == 0) {
                    return;
                } else {
                    if (checkDraft()) {
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    private void setVisibleStatus() {
        getView().setVisible(true, "e_receivingtype", "e_payertype");
        getView().setVisible(false, "e_paymenttype", "e_payeetype");
    }

    /**
     * 校验暂存录入信息
     *
     * @return 校验不通过时返回 true
     */
    private boolean checkDraft() {
        DynamicObjectCollection rows = (DynamicObjectCollection) getModel().getEntryEntity("entryentity");
        // An empty collection counts as a failure.
        if (CollectionUtils.isEmpty(rows)) {
            return true;
        }
        // 非空行都必须填写规则项名称，且不能重复
        Set<String> sets = rows.stream().filter(o -> StringUtils.isNotEmpty(o.getString("e_rulesname")))
                .map(o -> o.getString("e_rulesname")).collect(Collectors.toSet());
        // Compares the number of distinct non-empty names with the row count. For example, names
        // A, A, B give 2 against 3 rows and fail, and so do A, B and an empty name. If every name
        // is empty the set is empty, this check passes, and the per-row checks below report it.
        if (sets.size() > 0 && sets.size() < rows.size()) {
            Object number = getModel().getValue("number");
            getView().showErrorNotification(
                    //编号%s：规则项名称未录入或命名重复，请正确录入或检查修改
                    String.format(ResManager.loadKDString("%s:规则项名称未录入或命名重复，请正确录入或检查修改", "RecPayRuleEdit_2", "fi-cas-formplugin", new Object[]{}
            ), number));
            return true;
        }

        int index = 0;
        for (DynamicObject row : rows) {
            index++;
            String biztype = getModel().getValue("biztype").toString();
            String e_rulesname = row.getString("e_rulesname");
            //收/付款类业务校验规则项名称与处理方案，其他业务校验规则项名称、付款类型与收款人类型
            if (!biztype.equals("rec") && !biztype.equals("recticket") && !biztype.equals("electicket") && !biztype.equals("pay") ) {
                String e_paymenttype = row.getString("e_paymenttype");
                String e_payeetype = row.getString("e_payeetype");
                if (StringUtils.isEmpty(e_rulesname) || StringUtils.isEmpty(e_paymenttype) || StringUtils.isEmpty(e_payeetype)) {

                    String handleBill = row.getString("e_handlebill");
                    boolean flag = "upbill".equals(handleBill) || "downbill".equals(handleBill);
                    // An upbill or downbill row with a missing field is not reported, and
                    // validation goes on with the later rows.
                    if (flag) {
                        continue;
                    }
                    //当分录中为空时，需要判断哪些是空的，然后提示
                    Map<String, String> proofMap = new HashMap<>(3);
                    proofMap.put("e_rulesname", e_rulesname);
                    proofMap.put("e_paymenttype", e_paymenttype);
                    proofMap.put("e_payeetype", e_payeetype);
                    // Lists the captions of the missing fields, so the tip can name every empty
                    // field in the row.
                    String getResult = checkFields(proofMap);

                    getView().showTipNotification(String.format(ResManager.loadKDString("入账规则，第%1$s行%2$s不能为空", "RecPayRuleEdit_6", "fi-cas-formplugin", new Object[]{}),
                            index, getResult));
                    // Stops at the first failing row. The row number in the message is 1-based.
                    return true;
                }
            } else {
                String e_handlescheme = row.getString("e_handlescheme");
                //当分录中为空时，需要判断哪些是空的，然后提示
                Map<String, String> checkMap = new HashMap<>(2);
                checkMap.put("e_rulesname", e_rulesname);
                checkMap.put("e_handlescheme", e_handlescheme);
                String getResult = checkFields(checkMap);
                // An empty result means both fields are filled, so checking moves to the next row.
                if (StringUtils.isNotEmpty(getResult)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("入账规则，第%1$s行%2$s不能为空", "RecPayRuleEdit_6", "fi-cas-formplugin", new Object[]{}),
                            index, getResult));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Joins the captions of empty values, each followed by the separator, and then drops the last
     * separator. For example, an empty name and payee type give two captions joined by one
     * separator. Caption order follows HashMap iteration, not insertion, and no empty values gives
     * "".
     */
    private String checkFields(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        String result = "";
        for (Map.Entry<String, String> field : fields.entrySet()) {
            String key = field.getKey();
            String value = field.getValue();
            if (StringUtils.isEmpty(value)) {
                sb.append(mapFields.get(key));
                sb.append("、");
            }
        }
        if (sb.length() > 0) {
            result = sb.substring(0, sb.length() - 1);
        }
        return result;
    }

    /**
     * Puts the localized captions for the four checked fields into the shared map.
     */
    public RecPayRuleEdit() {
        mapFields.put("e_rulesname", ResManager.loadKDString("规则项名称", "RecPayRuleEdit_7", "fi-cas-formplugin", new Object[]{}));
        mapFields.put("e_handlescheme", ResManager.loadKDString("处理方案", "RecPayRuleEdit_8", "fi-cas-formplugin", new Object[]{}));
        mapFields.put("e_paymenttype", ResManager.loadKDString("付款类型", "RecPayRuleEdit_9", "fi-cas-formplugin", new Object[]{}));
        mapFields.put("e_payeetype", ResManager.loadKDString("收款人类型", "RecPayRuleEdit_10", "fi-cas-formplugin", new Object[]{}));
    }
}
