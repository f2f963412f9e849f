/*
 * Backs a dialog for editing the matching rules of a bank reconciliation plan, where each entry
 * row pairs a bank journal field with a bank statement field through a condition. On open it fills
 * both field drop-downs from the filter fields of the cas_bankjournal and cas_bankstatement
 * entities. It then rebuilds rows from the "matchplanInfo" JSON passed by the caller, or seeds two
 * default rows. While the user edits, propertyChanged checks each chosen condition against the
 * statement field's type. On OK, verify must pass before the rows are serialized back to the
 * parent together with a readable description.
 */
package kd.fi.cas.formplugin.reconciliation;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.cas.enums.MatchPlanEnum;
import kd.fi.cas.helper.CasHelper;

/**
 * 描述:适用条件-数据过滤设计动态表单插件
 */
public class ApplicableConditionsPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.initFieldColumn();
        // The rows below are filled without change events: a condition set before its statement
        // field would otherwise be refused and cleared.
        this.getModel().beginInit();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        // The caller passes the rules in the same JSON list-of-maps shape that returnDataToParent
        // produces, so a plan can be reopened and edited.
        String matchplanInfo = (String) customParams.get("matchplanInfo");
        //描述临时存储转换
        if (matchplanInfo != null && !CasHelper.isEmpty(matchplanInfo)) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) SerializationUtils.fromJsonString(matchplanInfo, List.class);
            IDataModel model = this.getModel();
            for (Map<String, Object> map : list) {
                // Each map becomes one row, and each key is used directly as a row field name, for
                // example bankjournal, condition, bankstatement, isnullmatch and num.
                int index = model.createNewEntryRow("entryentity");
                Set<Map.Entry<String, Object>> entrySet = map.entrySet();
                for (Map.Entry<String, Object> entry : entrySet) {
                    model.setValue(entry.getKey(), entry.getValue(), index);
                }
            }
        } else {
            //描述:如果是无数据，默认创建两行关系，银行日记账贷方金额等于银行对账单借方金额，银行日记账借方金额等于银行对账单贷方金额
            IDataModel model = this.getModel();
            // With no saved rules, the two defaults cross the amounts: row 0 matches journal
            // credit to statement debit, and row 1 matches journal debit to statement credit.
            model.createNewEntryRow("entryentity");
            model.setValue("bankjournal", "creditamount", 0);
            model.setValue("condition", MatchPlanEnum.EQUALS.getValue(), 0);
            model.setValue("bankstatement", "debitamount", 0);
            model.createNewEntryRow("entryentity");
            model.setValue("bankjournal", "debitamount", 1);
            model.setValue("condition", MatchPlanEnum.EQUALS.getValue(), 1);
            model.setValue("bankstatement", "creditamount", 1);
        }
        this.getModel().endInit();
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The day count is only meaningful for the "diff" condition, so the field is enabled only
        // on rows using it.
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            this.getView().setEnable(MatchPlanEnum.DIFF.getValue().equals(rows.get(i).get("condition")), i, "num");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // OK returns data and closes only when verify() succeeds; otherwise the dialog stays open
        // showing the tip.
        switch (key) {
            case "btnok":
                if (this.verify()) {
                    this.returnDataToParent();
                }
                break;
            case "btncancel":
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * 描述:校验银行对账规则配置
     *
     * @return 校验通过返回true
     */
    private boolean verify() {
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntitys = model.getEntryEntity("entryentity");
        if (!entryEntitys.isEmpty()) {
            StringBuilder blankLineBuf = new StringBuilder();
            StringBuilder blankLineNumBuf = new StringBuilder();
            String blankLine = null;
            String blankLineNum = null;
            String errMessage = null;
            //校验
            for (int i = 0; i < entryEntitys.size(); i++) {
                DynamicObject entry = (DynamicObject) entryEntitys.get(i);

                // The row is reported 1-based, so the third row (i = 2) appears as 3.
                int temp = i + 1;
                if (entry.get("bankjournal") == null
                        || entry.get("condition") == null
                        || entry.get("bankstatement") == null
                        || CasHelper.isEmpty(entry.get("bankjournal"))
                        || CasHelper.isEmpty(entry.get("condition"))
                        || CasHelper.isEmpty(entry.get("bankstatement"))) {
                    // A row with a missing field is not checked for its day count as well, so it
                    // appears in only one of the two lists.
                    blankLineBuf.append(temp).append(",");
                } else {
                    //如果选中状态是相差小于，天数不能为空
                    if (MatchPlanEnum.DIFF.getValue().equals(entry.get("condition"))) {
                        if (entry.get("num") == null || CasHelper.isEmpty(entry.get("num"))) {
                            blankLineNumBuf.append(temp).append(",");
                        }
                    }
                }
            }
            if (blankLineBuf.length() > 0) {
                // This drops the trailing comma: rows 2 and 4 collect as "2,4," and become "2,4".
                blankLine = blankLineBuf.substring(0, blankLineBuf.length() - 1);
                errMessage = new StringBuilder(ResManager.loadKDString("第", "ApplicableConditionsPlugin_0", "fi-cas-formplugin")).append(blankLine).append(ResManager.loadKDString("行有未录入字段,请录入", "ApplicableConditionsPlugin_2", "fi-cas-formplugin")).toString();
            }
            if (blankLineNumBuf.length() > 0) {
                blankLineNum = blankLineNumBuf.substring(0, blankLineNumBuf.length() - 1);
                // When both lists are non-empty, the two messages are joined with a semicolon into
                // a single tip.
                if (errMessage == null) {
                    errMessage = new StringBuilder(ResManager.loadKDString("第", "ApplicableConditionsPlugin_0", "fi-cas-formplugin")).append(blankLineNum).append(ResManager.loadKDString("行请选择相差小于的天数", "MatchPlanPlugin_2", "fi-cas-formplugin")).toString();
                } else {
                    errMessage = new StringBuilder(errMessage).append(";").append(ResManager.loadKDString("第", "ApplicableConditionsPlugin_1", "fi-cas-formplugin")).append(blankLineNum).append(ResManager.loadKDString("行请选择相差小于的天数", "MatchPlanPlugin_2", "fi-cas-formplugin")).toString();
                }
            }

            if (errMessage != null) {
                errMessage = errMessage.substring(1);
                this.getView().showTipNotification(errMessage);
                return false;
            }
        }
        return true;
    }

    /**
     * 描述:返回值给父页面
     */
    private void returnDataToParent() {
        IDataModel model = this.getModel();
        /**
         * 描述:
         * 1.数据存储的是：[{},{}]，每条json对象存储单规则的匹配关系
         * 2.页面显示:
         * 1)银行日记账字段名称、银行对账单字段名称是直接拼接字段名
         * 2)条件:换成汉语
         */
        Map<String, Object> data = new HashMap<>();
        DynamicObjectCollection entryEntitys = model.getEntryEntity("entryentity");
        if (entryEntitys.size() > 0) {
            List<Map<String, Object>> list = new ArrayList<>();
            String datafilterDesc = "";
            StringBuilder descBuilder = new StringBuilder();
            // Separate helpers are kept for the two entities; each is reused for every row of the
            // loop.
            EntityTypeUtil bankstatementTypeUtil = new EntityTypeUtil();
            EntityTypeUtil bankjournalTypeUtil = new EntityTypeUtil();

            for (DynamicObject entry : entryEntitys) {
                Map<String, Object> map = new HashMap<>();
                map.put("bankjournal", entry.get("bankjournal"));
                map.put("condition", entry.get("condition"));
                map.put("bankstatement", entry.get("bankstatement"));
                // isnullmatch is carried through unchanged even though this dialog neither checks
                // nor sets it.
                map.put("isnullmatch", entry.get("isnullmatch"));
                map.put("num",entry.get("num"));
                list.add(map);

                // The string forms are used only to build the description; the map above keeps the
                // raw values.
                String bankjournal = entry.getString("bankjournal");
                String condition = entry.getString("condition");
                String bankstatement = entry.getString("bankstatement");

                // 获取银行对账单实体上的字段
                MainEntityType bankstatementType = EntityMetadataCache.getDataEntityType("cas_bankstatement");
                List<FilterField> bankstatementFilterFields = bankstatementTypeUtil.getFilterFields(bankstatementType);
                for (FilterField field : bankstatementFilterFields) {
                    LocaleString caption = field.getCaption();
                    String fullFieldName = field.getFullFieldName();
                    if (fullFieldName.equals(bankstatement)) {
                        // Each row's text begins with " and " followed by the quoted statement
                        // caption, so rows chain together as "A and B".
                        descBuilder.append(" and ").append('\'').append(caption).append('\'');
                        break;
                    }
                }
                //based on 条件下拉下拉取值
                switch (condition) {
                    case "equals":
                        descBuilder.append(ResManager.loadKDString("等于", "ApplicableConditionsPlugin_4", "fi-cas-formplugin"));
                        break;
                    case "like":
                        descBuilder.append(ResManager.loadKDString("模糊匹配(左包含右)", "ApplicableConditionsPlugin_6", "fi-cas-formplugin"));
                        break;
                    case "likeboth":
                        descBuilder.append(ResManager.loadKDString("模糊匹配(双向)", "ApplicableConditionsPlugin_15", "fi-cas-formplugin"));
                        break;
                    case "likeright":
                        descBuilder.append(ResManager.loadKDString("模糊匹配(右包含左)", "ApplicableConditionsPlugin_14", "fi-cas-formplugin"));
                        break;
                    case "contain":
                        descBuilder.append(ResManager.loadKDString("包含", "ApplicableConditionsPlugin_13", "fi-cas-formplugin"));
                        break;
                    case "diff":
                        // The day count is inserted into the text, so a diff row with num 3 reads
                        // as the "differs by less than" wording, then 3, then the day unit.
                        descBuilder.append(ResManager.loadKDString("相差小于", "ApplicableConditionsPlugin_5", "fi-cas-formplugin")).append(entry.getString("num")).append(ResManager.loadKDString("天 ", "ApplicableConditionsPlugin_12", "fi-cas-formplugin"));
                        break;
                    default:
                        break;
                }

                // 获取银行日记账实体上的字段
                MainEntityType bankjournalType = EntityMetadataCache.getDataEntityType("cas_bankjournal");
                List<FilterField> bankjournalFilterFields = bankjournalTypeUtil.getFilterFields(bankjournalType);
                for (FilterField field : bankjournalFilterFields) {
                    LocaleString caption = field.getCaption();
                    String fullFieldName = field.getFullFieldName();
                    if (fullFieldName.equals(bankjournal)) {
                        descBuilder.append('\'').append(caption).append('\'');
                        break;
                    }
                }
            }
            datafilterDesc = descBuilder.toString();
            String jsonString = SerializationUtils.toJsonString(list);
            data.put("matchplanInfo", jsonString);
            // Removes the five-character " and " prefix that begins the first row's text.
            data.put("displayInfo", datafilterDesc.substring(5));
        } else {
            data.put("matchplanInfo", null);
            data.put("displayInfo", "");
        }
        this.getView().returnDataToParent(data);
        this.getView().close();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        String name = e.getProperty().getName();
        switch (name) {
            case "condition":
                // A condition cannot be set before the statement field, because the type checks
                // below need that field. The user is told why and the condition is cleared.
                if (newValue != null && (model.getValue("bankstatement") == null || CasHelper.isEmpty(model.getValue("bankstatement")))) {
                    //清空匹配关系
                    this.getView().showTipNotification(ResManager.loadKDString("设置匹配关系前请先选择银行对账单字段", "ApplicableConditionsPlugin_7", "fi-cas-formplugin"));
                    model.setValue("condition", null);
                }
                // Any condition other than "diff" wipes the day count so a stale number is not
                // saved with the rule.
                if (!MatchPlanEnum.DIFF.getValue().equals(newValue)) {
                    model.setValue("num", null);
                }
                // "diff" compares a number of days, so it is allowed only when the selected
                // statement field is a date or time property. For any other type the condition is
                // cleared and a tip naming the field's caption is shown.
                if (MatchPlanEnum.DIFF.getValue().equals(newValue)) {
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType("cas_bankstatement");
                    EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
                    List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
                    for (FilterField filterField : filterFields) {
                        IDataEntityProperty fieldProp = filterField.getFieldProp();
                        if (filterField.getFullFieldName().equals(model.getValue("bankstatement"))) {
                            if (fieldProp instanceof DateProp || fieldProp instanceof TimeProp
                                    || fieldProp instanceof DateTimeProp || fieldProp instanceof ModifyDateProp
                                    || fieldProp instanceof CreateDateProp) {
                                // An accepted date or time field just skips the rejection; no
                                // other field has the same full name, so the loop ends without
                                // clearing anything.
                                continue;
                            }
                            LocaleString caption = filterField.getCaption();
                            String format = String.format(ResManager.loadKDString(
                                    "当前匹配关系'%1$s'与您选择的银行对账单字段'%2$s'不匹配,请重新选择"
                                    , "ApplicableConditionsPlugin_8", "fi-cas-formplugin")
                                    , ResManager.loadKDString("相差小于", "ApplicableConditionsPlugin_9", "fi-cas-formplugin"), caption);
                            format = format.substring(2);
                            model.setValue("condition", null);
                            this.getView().showTipNotification(format);
                            break;
                        }
                    }
                }
                // "like" is allowed only on text properties of the statement; any other type is
                // rejected the same way as "diff".
                if (MatchPlanEnum.LIKE.getValue().equals(newValue)) {
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType("cas_bankstatement");
                    EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
                    List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
                    for (FilterField filterField : filterFields) {
                        IDataEntityProperty fieldProp = filterField.getFieldProp();
                        if (filterField.getFullFieldName().equals(model.getValue("bankstatement"))) {
                            if (fieldProp instanceof TextProp) {
                                continue;
                            }
                            LocaleString caption = filterField.getCaption();
                            String format = String.format(ResManager.loadKDString(
                                    "当前匹配关系'%1$s'与您选择的银行对账单字段'%2$s'不匹配,请重新选择"
                                    , "ApplicableConditionsPlugin_8", "fi-cas-formplugin")
                                    , ResManager.loadKDString("模糊匹配", "ApplicableConditionsPlugin_10", "fi-cas-formplugin"), caption);
                            format = format.substring(6);
                            model.setValue("condition", null);
                            this.getView().showTipNotification(format);
                            break;
                        }
                    }
                }
                // The enable state is read back from the model after the checks above, so a
                // rejected condition also disables "num".
                int rowIndex = changeData.getRowIndex();
                this.getView().setEnable(MatchPlanEnum.DIFF.getValue().equals(model.getValue("condition", rowIndex)), rowIndex, "num");
                break;
            default:
                break;
        }
    }

    /**
     * Loads the journal and statement drop-downs with one item per filter field of each entity.
     * The caption is shown and the full field name is stored. The statement list leaves out
     * "transtime", so that field cannot be picked for matching.
     */
    private void initFieldColumn() {
        ComboEdit journalFields = this.getControl("bankjournal");
        // 获取银行日记账实体上的字段
        MainEntityType journalType = EntityMetadataCache.getDataEntityType("cas_bankjournal");
        EntityTypeUtil journalTypeUtil = new EntityTypeUtil();
        List<FilterField> journalFilterFields = journalTypeUtil.getFilterFields(journalType);
        List<ComboItem> journalItems = new ArrayList<>(journalFilterFields.size());
        for (FilterField field : journalFilterFields) {
            LocaleString journalCaption = field.getCaption();
            String journalFullFieldName = field.getFullFieldName();
            ComboItem journalItem = new ComboItem(journalCaption, journalFullFieldName);
            journalItems.add(journalItem);
        }
        ComboEdit statementFields = this.getControl("bankstatement");
        // 获取银行对账单实体上的字段
        MainEntityType statementType = EntityMetadataCache.getDataEntityType("cas_bankstatement");
        EntityTypeUtil statementTypeUtil = new EntityTypeUtil();
        List<FilterField> statementFilterFields = statementTypeUtil.getFilterFields(statementType);
        List<ComboItem> statementItems = new ArrayList<>(statementFilterFields.size());
        for (FilterField field : statementFilterFields) {
            LocaleString statementCaption = field.getCaption();
            String statementFullFieldName = field.getFullFieldName();
            if ("transtime".equals(statementFullFieldName)) {
                continue;
            }
            ComboItem statementItem = new ComboItem(statementCaption, statementFullFieldName);
            statementItems.add(statementItem);
        }
        journalFields.setComboItems(journalItems);
        statementFields.setComboItems(statementItems);
    }
}
