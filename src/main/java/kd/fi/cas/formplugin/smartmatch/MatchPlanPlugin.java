/*
 * Edits match plan rows that pair a bank transaction detail field with a business bill field
 * through a relation, plus a day count for the DIFF relation, then hands the rows back to the form
 * that opened it. The parent passes the bill type, whether entry fields may be matched, any saved
 * rows as JSON, and the clicked column name through the show parameter's custom params, and each
 * handler reads them again from there. On creation, both field drop-downs are filled from entity
 * filter fields before rows are restored or default rows are seeded. Relation edits are checked
 * against the detail field's property type, and the OK button validates every row before
 * serializing the rows together with a readable summary.
 */
package kd.fi.cas.formplugin.smartmatch;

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
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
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
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.cas.enums.MatchBizTypeEnum;
import kd.fi.cas.enums.MatchPlanEnum;
import kd.fi.cas.helper.CasHelper;

/**
 * @Description:智能匹配方案子表列表
 */
public class MatchPlanPlugin extends AbstractFormPlugin {

    /**
     * Registers the two buttons that click dispatches on.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The detail field drop-down is filled first, then the business field drop-down for the
        // bill type, and only after that are any rows created.
        initFieldColumn();
        // The rows below are filled without change events: a detail field set after its day
        // count would otherwise clear it.
        this.getModel().beginInit();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        String biztype = (String) customParams.get("biztype");//来源单据类型
        // The cast unboxes to a primitive, so a missing matchByEntry param throws
        // NullPointerException here.
        boolean matchByEntry = (Boolean) customParams.get("matchByEntry");//是否按分录匹配

        // REC and PAY always offer entry-level fields because true is passed, while the other bill
        // types follow matchByEntry. An unrecognised biztype leaves the bizfields drop-down
        // without items.
        if (MatchBizTypeEnum.REC.getValue().equals(biztype)) {
            getFieldColum("cas_recbill", true);

        } else if (MatchBizTypeEnum.PAY.getValue().equals(biztype)) {
            getFieldColum("cas_paybill", true);

        } else if (MatchBizTypeEnum.AGENTPAY.getValue().equals(biztype)) {
            //判断是否按分录匹配，是，可以加入分录字段，否，按表头的公共字段匹配
            getFieldColum("cas_agentpaybill", matchByEntry);

        } else if (MatchBizTypeEnum.TRANSUP.getValue().equals(biztype)) {
            getFieldColum("fca_transupbill",matchByEntry);

        } else if (MatchBizTypeEnum.TRANSDOWN.getValue().equals(biztype)) {
            getFieldColum("fca_transdownbill", matchByEntry);

        } else if(MatchBizTypeEnum.TRANSHANDLE.getValue().equals(biztype)){
            getFieldColum("ifm_transhandlebill", matchByEntry);
        }

        //获取父页面保存的匹配关系
        String matchplanInfo = (String) customParams.get("matchplanInfo");
        // A null or blank saved plan seeds default rows. When the form was opened from the
        // e_detailcondition or e_bizcondition column, it starts with no rows instead.
        if (matchplanInfo == null || "".equals(matchplanInfo.trim())) {
            String clickFile = (String) customParams.get("clickFile");
            if (!comeFromDetailOrBiz(clickFile)) {
                initEntryEntity(biztype, matchByEntry);
            }
        } else {
            // The saved plan is the JSON list that returnDataToParent writes: one map per row,
            // keyed by entry field name. Each map becomes a new row, and every key is set on that
            // row by index.
            List<Map<String, Object>> rows = (List) SerializationUtils.fromJsonString(matchplanInfo, List.class);
            IDataModel model = this.getModel();
            for (Map<String, Object> row : rows) {
                int index = model.createNewEntryRow("entryentity");
                Set<Map.Entry<String, Object>> entrySet = row.entrySet();
                for (Map.Entry<String, Object> entry : entrySet) {
                    model.setValue(entry.getKey(), entry.getValue(), index);
                }
            }

        }

        // Closes the no-event section opened above, so later user edits fire propertyChanged
        // again.
        this.getModel().endInit();

    }

    /**
     * Seeds default rows for the bill type, each with the equals relation, and each call appends
     * one row in the order shown. AGENTPAY gets its amount row only when matching by entry,
     * because that row's bill field is the entry-level "entry.e_amount". An unrecognised biztype
     * adds no rows.
     */
    private void initEntryEntity(String biztype, boolean matchByEntry) {

        if (MatchBizTypeEnum.REC.getValue().equals(biztype)) {
            initNewEntry("currency.number", "equals", "currency.number");
            initNewEntry("accountbank.bankaccountnumber", "equals", "accountbank.bankaccountnumber");
            initNewEntry("creditamount", "equals", "actrecamt");
            initNewEntry("bizdate", "equals", "bizdate");

        } else if (MatchBizTypeEnum.PAY.getValue().equals(biztype)) {
            initNewEntry("currency.number", "equals", "dpcurrency.number");
            initNewEntry("accountbank.bankaccountnumber", "equals", "payeracctbank.bankaccountnumber");
            initNewEntry("debitamount", "equals", "totalpayamt");
            initNewEntry("bizdate", "equals", "bizdate");
            initNewEntry("oppunit", "equals", "payeename");

        } else if (MatchBizTypeEnum.AGENTPAY.getValue().equals(biztype)) {
            initNewEntry("currency.number", "equals", "dpcurrency.number");
            initNewEntry("accountbank.bankaccountnumber", "equals", "payeracctbank.bankaccountnumber");
            initNewEntry("bizdate", "equals", "bizdate");
            if (matchByEntry) {
                initNewEntry("debitamount", "equals", "entry.e_amount");
            }

        } else if (MatchBizTypeEnum.TRANSUP.getValue().equals(biztype)) {
            initNewEntry("currency.number", "equals", "currency.number");
            initNewEntry("accountbank.bankaccountnumber", "equals", "accountbank.bankaccountnumber");
            initNewEntry("creditamount", "equals", "entrys.transamt");
            initNewEntry("bizdate", "equals", "transbilldate");

        } else if (MatchBizTypeEnum.TRANSDOWN.getValue().equals(biztype)) {
            initNewEntry("currency.number", "equals", "currency.number");
            initNewEntry("accountbank.bankaccountnumber", "equals", "accountbank.bankaccountnumber");
            initNewEntry("debitamount", "equals", "entrys.transamt");
            initNewEntry("bizdate", "equals", "transbilldate");

        } else if (MatchBizTypeEnum.TRANSHANDLE.getValue().equals(biztype)) {
            initNewEntry("currency.number", "equals", "currency.number");
            initNewEntry("debitamount", "equals", "actpayamt");
            initNewEntry("accountbank.bankaccountnumber", "equals", "agentpayeraccount.bankaccountnumber");
            initNewEntry("bizdate", "equals", "bizdate");
            initNewEntry("oppunit", "equals", "payeename");
        }

    }

    /**
     * Appends one row and fills it positionally: detail field, relation, bill field, and
     * isnullmatch set to false. The day count is left unset, which is allowed because these
     * callers only pass equals.
     */
    private void initNewEntry(String transdetailfields, String relation, String bizfield) {
        IDataModel model = this.getModel();
        int index = model.createNewEntryRow("entryentity");
        model.setValue("transdetailfields", transdetailfields, index);
        model.setValue("relation", relation, index);
        model.setValue("bizfields", bizfield, index);
        model.setValue("isnullmatch", false, index);
    }

    /**
     * Runs after binding so the per-row enable state also covers rows restored or seeded under
     * beginInit, which fired no relation change to set it.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The day count field is editable only on rows whose relation is DIFF.
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < rows.size(); i++) {
            this.getView().setEnable(MatchPlanEnum.DIFF.getValue().equals(rows.get(i).get("relation")), i, "num");
        }
    }

    /**
     * OK returns data only when verify passes; on failure the form stays open and shows the tip.
     * Cancel closes without returning any data.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btnok".equals(key)) {
            if (verify()) {
                returnDataToParent();
            }
        } else if ("btncancel".equals(key)) {
            this.getView().close();
        }
    }

    /**
     * Checks all rows and shows at most one combined tip. It returns false when there is any
     * message and true otherwise. An empty or null entry returns true right away, so OK with no
     * rows hands back an empty plan.
     */
    private boolean verify() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        String biztype = (String) customParams.get("biztype");//来源单据类型
        boolean matchByEntry = (Boolean) customParams.get("matchByEntry");//是否按分录匹配
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        if (entryEntity != null && entryEntity.size() > 0) {
            String blankLine = null;
            String blankNumLine = null;
            String errMessage = null;
            int temp;
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = (DynamicObject) entryEntity.get(i);
                // A row counts as incomplete when the detail field, relation or bill field is null
                // or an empty string. Row numbers are 1-based and built up as "2,4,", and the
                // trailing comma is trimmed before the message is built.
                if (entry.get("transdetailfields") == null || entry.get("relation") == null || entry.get("bizfields") == null ||
                        "".equals(entry.get("transdetailfields")) || "".equals(entry.get("relation")) || "".equals(entry.get("bizfields"))) {
                    if (blankLine == null) {
                        temp = i + 1;
                        blankLine = temp + ",";
                    } else {
                        temp = i + 1;
                        blankLine = blankLine + temp + ",";
                    }
                }
                // A DIFF row also needs a day count. A null or empty num adds its 1-based row
                // number to a second list.
                if (MatchPlanEnum.DIFF.getValue().equals(entry.get("relation")) && (entry.get("num") == null || "".equals(entry.get("num")))) {
                    if (blankNumLine == null) {
                        temp = i + 1;
                        blankNumLine = temp + ",";
                    } else {
                        temp = i + 1;
                        blankNumLine = blankNumLine + temp + ",";
                    }
                }
            }

            // When matching by entry, at least one row's bill field must start with the entry
            // prefix: "entry." for AGENTPAY, and "entrys." for TRANSUP and TRANSDOWN. For any
            // other biztype the prefix stays null, so this message is always set.
            if (matchByEntry) {
                String entryName = null;
                if (MatchBizTypeEnum.AGENTPAY.getValue().equals(biztype)) {
                    entryName = "entry.";
                } else if (MatchBizTypeEnum.TRANSUP.getValue().equals(biztype)
                        || MatchBizTypeEnum.TRANSDOWN.getValue().equals(biztype)) {
                    entryName = "entrys.";
                }
                String entryField = entryName;
                //判断匹配方案是否明细字段至少有一个分录字段
                if (entryField == null || !entryEntity.stream().anyMatch(item->item.getString("bizfields") != null && item.getString("bizfields").startsWith(entryField))) {
                    errMessage = ResManager.loadKDString("按分录匹配的匹配方案业务单据字段至少需要选择一个分录字段。", "MatchPlanPlugin_15", "fi-cas-formplugin", new Object[0]);
                }
            }


            // The incomplete-row message is assigned, not appended, so it replaces an entry-field
            // message set above. For example, rows 2 and 4 incomplete gives "2,4" between the two
            // localized parts.
            if (blankLine != null) {
                blankLine = blankLine.substring(0, blankLine.length() - 1);
                errMessage = new StringBuilder(ResManager.loadKDString("第", "MatchPlanPlugin_0", "fi-cas-formplugin", new Object[0])).append(blankLine).
                        append(ResManager.loadKDString("行有未录入字段,请录入", "MatchPlanPlugin_1", "fi-cas-formplugin", new Object[0])).toString();
            }

            // The day-count message stands alone when nothing came before it. Otherwise it is
            // joined to the earlier message with ";".
            if (blankNumLine != null) {
                blankNumLine = blankNumLine.substring(0, blankNumLine.length() - 1);
                if (errMessage == null) {
                    errMessage = new StringBuilder(ResManager.loadKDString("第", "MatchPlanPlugin_0", "fi-cas-formplugin", new Object[0])).append(blankNumLine).
                            append(ResManager.loadKDString("行请选择相差小于的天数", "MatchPlanPlugin_2", "fi-cas-formplugin", new Object[0])).toString();
                } else {
                    errMessage = new StringBuilder(errMessage).append(";").append(ResManager.loadKDString("第", "MatchPlanPlugin_3", "fi-cas-formplugin", new Object[0])).
                            append(blankNumLine).append(ResManager.loadKDString("行请选择相差小于的天数", "MatchPlanPlugin_4", "fi-cas-formplugin", new Object[0])).toString();
                }
            }

            if (errMessage != null) {
                this.getView().showTipNotification(errMessage);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }

    }

    /**
     * Sends the rows back as JSON under matchplanInfo, along with a readable summary under
     * displayInfo, then closes the form.
     */
    private void returnDataToParent() {
        IDataModel model = this.getModel();
        Map<String, Object> data = new HashMap<>();
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        if (entryEntity != null && entryEntity.size() > 0) {
            List<Map<String, Object>> rows = new ArrayList<>();
            String displayInfo = "";
            StringBuilder stringBuilder = new StringBuilder();
            EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
            EntityTypeUtil bizEntityTypeUtil = new EntityTypeUtil();
            // Each row is copied under the same five keys that afterCreateNewData sets back when
            // the plan is reopened.
            for (DynamicObject entry : entryEntity) {
                Map<String, Object> map = new HashMap<>();
                map.put("transdetailfields", entry.get("transdetailfields"));
                map.put("relation", entry.get("relation"));
                map.put("bizfields", entry.get("bizfields"));
                map.put("isnullmatch", entry.get("isnullmatch"));
                map.put("num", entry.get("num"));
                rows.add(map);
                String transDetailField = entry.getString("transdetailfields");
                String relation = entry.getString("relation");
                String bizField = entry.getString("bizfields");

                // For each row, the detail field's caption is found among the transaction detail
                // filter fields, then quoted and prefixed with " and ". A field not found among
                // them adds nothing.
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("bei_transdetail_cas");

                List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
                for (FilterField field : filterFields) {
                    LocaleString caption = field.getCaption();
                    String fullFieldName = field.getFullFieldName();

                    if (fullFieldName.equals(transDetailField)) {
                        stringBuilder.append(" and ").append('\'').append(caption).append('\'');

                    }

                }

                // Appends the relation wording. For DIFF this is the day count between two
                // localized words, and a relation outside the five handled values adds no wording.
                if (MatchPlanEnum.EQUALS.getValue().equals(relation)) {
                    stringBuilder.append(ResManager.loadKDString("等于", "MatchPlanPlugin_8", "fi-cas-formplugin", new Object[0]));
                } else if (MatchPlanEnum.DIFF.getValue().equals(relation)) {
                    stringBuilder.append(ResManager.loadKDString("相差小于", "MatchPlanPlugin_9", "fi-cas-formplugin", new Object[0])).
                            append(entry.getString("num")).append(ResManager.loadKDString("天", "MatchPlanPlugin_10", "fi-cas-formplugin", new Object[0]));
                } else if (MatchPlanEnum.LIKE.getValue().equals(relation)) {
                    stringBuilder.append(ResManager.loadKDString("模糊匹配(左包含右)", "MatchPlanPlugin_12", "fi-cas-formplugin", new Object[0]));
                } else if (MatchPlanEnum.LIKERIGHT.getValue().equals(relation)) {
                    stringBuilder.append(ResManager.loadKDString("模糊匹配(右包含左)", "MatchPlanPlugin_13", "fi-cas-formplugin", new Object[0]));
                } else if (MatchPlanEnum.LIKEBOTH.getValue().equals(relation)) {
                    stringBuilder.append(ResManager.loadKDString("模糊匹配(双向)", "MatchPlanPlugin_14", "fi-cas-formplugin", new Object[0]));
                }

                // The bill entity is chosen again for every row from biztype, using the same
                // mapping as afterCreateNewData.
                FormShowParameter showParameter = this.getView().getFormShowParameter();
                Map<String, Object> customParams = showParameter.getCustomParams();
                String biztype = (String) customParams.get("biztype");//来源单据类型
                MainEntityType bizEntityType = null;
                if (MatchBizTypeEnum.REC.getValue().equals(biztype)) {
                    bizEntityType = EntityMetadataCache.getDataEntityType("cas_recbill");

                } else if (MatchBizTypeEnum.PAY.getValue().equals(biztype)) {
                    bizEntityType = EntityMetadataCache.getDataEntityType("cas_paybill");

                } else if (MatchBizTypeEnum.AGENTPAY.getValue().equals(biztype)) {
                    bizEntityType = EntityMetadataCache.getDataEntityType("cas_agentpaybill");

                } else if (MatchBizTypeEnum.TRANSUP.getValue().equals(biztype)) {
                    bizEntityType = EntityMetadataCache.getDataEntityType("fca_transupbill");

                } else if (MatchBizTypeEnum.TRANSDOWN.getValue().equals(biztype)) {
                    bizEntityType = EntityMetadataCache.getDataEntityType("fca_transdownbill");

                } else if (MatchBizTypeEnum.TRANSHANDLE.getValue().equals(biztype)) {
                    bizEntityType = EntityMetadataCache.getDataEntityType("ifm_transhandlebill");
                }

                List<FilterField> bizFilterFields = bizEntityTypeUtil.getFilterFields(bizEntityType);
                for (FilterField field : bizFilterFields) {
                    LocaleString caption = field.getCaption();
                    String fullFieldName = field.getFullFieldName();
                    // The bill field's caption is quoted and appended directly after the relation
                    // wording, with no separator.
                    if (fullFieldName.equals(bizField)) {
                        stringBuilder.append('\'').append(caption).append('\'');

                    }

                }

            }
            displayInfo = stringBuilder.toString();
            String jsonString = SerializationUtils.toJsonString(rows);
            data.put("matchplanInfo", jsonString);
            // substring(5) drops the leading " and " (five characters) added for the first row.
            // This needs the first row's detail field to resolve to a filter field so that the
            // prefix is present, and it turns " and 'A'W'B'" into "'A'W'B'".
            data.put("displayInfo", displayInfo.substring(5));
        }else {
            // With no rows, the parent receives a null plan and an empty summary.
            data.put("matchplanInfo", null);
            data.put("displayInfo", "");
        }


        // Data is returned before the view closes.
        this.getView().returnDataToParent(data);
        this.getView().close();
    }


    /**
    * @Description 判断从哪里过来的
     * e_detailcondition 对应银行交易明细匹配
     * e_bizcondition 是T业务单据匹配
    */
    private Boolean comeFromDetailOrBiz(String fileName) {
        // True only for the two named condition columns; any other name, or one
        // CasHelper.isNotEmpty rejects, gives false.
        if (CasHelper.isNotEmpty(fileName)) {
            return "e_detailcondition".equals(fileName) || "e_bizcondition".equals(fileName);
        }
        return false;

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        // Only the first change in the set is used. Its row index drives the enable call, while
        // model.getValue without an index reads the current row.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        String name = e.getProperty().getName();
        if ("relation".equals(name)) {
            // A relation cannot be chosen before a detail field. Resetting the relation to null
            // re-enters this handler with a null value, which passes this check and goes on to
            // clear num.
            if (newValue != null && (model.getValue("transdetailfields") == null || "".equals(model.getValue("transdetailfields")))) {
                this.getView().showTipNotification(ResManager.loadKDString("设置匹配关系前请先选择交易明细匹配字段", "MatchPlanPlugin_5", "fi-cas-formplugin", new Object[0]));
                model.setValue("relation", null);
                return;
            }

            // Any relation other than DIFF, including null, clears the day count and disables num
            // on the changed row.
            if (!MatchPlanEnum.DIFF.getValue().equals(newValue)) {
                model.setValue("num", null);
            }
            this.getView().setEnable(MatchPlanEnum.DIFF.getValue().equals(newValue), changeData.getRowIndex(), "num");

            // DIFF needs a detail field whose property is a date, time, datetime, create-date or
            // modify-date property. Any other type resets the relation, and that re-entry clears
            // and disables num.
            if (MatchPlanEnum.DIFF.getValue().equals(newValue)) {
                //校验所选交易明细匹配字段是否为日期型，是则无异议，否则弹窗提示
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("bei_transdetail_cas");
                EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
                List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
                for (FilterField filterField : filterFields) {
                    if (filterField.getFullFieldName().equals(model.getValue("transdetailfields"))) {
                        IDataEntityProperty fieldProp = filterField.getFieldProp();
                        if (fieldProp instanceof DateProp || fieldProp instanceof  TimeProp ||fieldProp instanceof DateTimeProp||
                                fieldProp instanceof  ModifyDateProp || fieldProp instanceof  CreateDateProp) {

                        } else {
                            LocaleString caption = filterField.getCaption();

                            // The shared message is filled with the relation's localized name and
                            // the detail field's caption, through the %1$s and %2$s placeholders.
                            String format = String.format(ResManager.loadKDString("当前匹配关系'%1$s'与您选择的交易明细匹配字段'%2$s'不匹配,请重新选择", "MatchPlanPlugin_6", "fi-cas-formplugin", new Object[0]),
                                    ResManager.loadKDString("相差小于", "MatchPlanPlugin_16", "fi-cas-formplugin", new Object[0]), caption);
                            model.setValue("relation", null);
                            this.getView().showTipNotification(format);
                        }
                    }
                }

            } else if (MatchPlanEnum.LIKE.getValue().equals(newValue) ||
                    MatchPlanEnum.LIKEBOTH.getValue().equals(newValue) ||
                    MatchPlanEnum.LIKERIGHT.getValue().equals(newValue)) {

                //校验所选交易明细匹配字段是否为文本型，是则无异议，否则弹窗提示
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("bei_transdetail_cas");
                EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
                List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
                for (FilterField filterField : filterFields) {
                    // The three fuzzy relations need a detail field backed by a TextProp. Any
                    // other property type resets the relation and shows the same kind of message.
                    if (filterField.getFullFieldName().equals(model.getValue("transdetailfields"))) {
                        IDataEntityProperty fieldProp = filterField.getFieldProp();
                        if (fieldProp instanceof TextProp) {

                        } else {
                            LocaleString caption = filterField.getCaption();

                            String format = String.format(ResManager.loadKDString("当前匹配关系'%1$s'与您选择的交易明细匹配字段'%2$s'不匹配,请重新选择", "MatchPlanPlugin_6", "fi-cas-formplugin", new Object[0]),
                                    ResManager.loadKDString("模糊匹配", "MatchPlanPlugin_11", "fi-cas-formplugin", new Object[0]), caption);
                            model.setValue("relation", null);
                            this.getView().showTipNotification(format);
                        }
                    }
                }

            }

        } else if ("transdetailfields".equals(name)) {
            //更改明细字段的时候，同时清空匹配关系及间隔天数
            model.setValue("relation", null);
            // Changing the detail field invalidates the old pairing. Clearing the relation just
            // above re-enters this handler with null, which also disables num on that row.
            model.setValue("num", null);

        }
    }

    //获取匹配方案业务单据及分录字段列表值
    private void getFieldColum(String entityNumber, boolean matchByEntry) {
        // Rebuilds the bill field drop-down for the given entity from its filter fields, with the
        // full field name as each item's value and its caption as the label.
        ComboEdit fields = getControl("bizfields");
        List<ComboItem> items = new ArrayList<>();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);

        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);
        fieldLoop:
        for (FilterField field : filterFields) {
            // Fields with an empty property alias are skipped, and initFieldColumn applies the
            // same rule.
            boolean aliasEmpty = field.isFieldPropAliasEmpty();
            if (aliasEmpty) {

            } else {
                LocaleString caption = field.getCaption();
                String fullFieldName = field.getFullFieldName();
                // Each dotted segment is looked up on the top-level entity type. For example,
                // "entrys.transamt" checks "entrys" and then "transamt". If any segment is an
                // EntryProp and entry matching is off, the whole field is skipped through the
                // labelled continue.
                String[] propNameArr = fullFieldName.split("\\.");
                for (String propName : propNameArr) {
                    DynamicProperty property = entityType.getProperty(propName);

                    if (property instanceof EntryProp) {
                        if (!matchByEntry) continue fieldLoop;
                    }
                }


                ComboItem item = new ComboItem(caption, fullFieldName);
                items.add(item);

            }
        }

        // Replaces any items the drop-down already had.
        fields.setComboItems(items);

    }

    //获取交易明细下拉列表值
    private void initFieldColumn() {
        // Fills the detail field drop-down from the transaction detail entity's filter fields,
        // which are the same fields verify, returnDataToParent and propertyChanged resolve
        // captions and types against.
        ComboEdit fields = getControl("transdetailfields");
        List<ComboItem> items = new ArrayList<>();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("bei_transdetail_cas");
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        List<FilterField> filterFields = entityTypeUtil.getFilterFields(entityType);

        for (FilterField field : filterFields) {
            boolean aliasEmpty = field.isFieldPropAliasEmpty();
            if (aliasEmpty) {

            } else {
                LocaleString caption = field.getCaption();
                String fullFieldName = field.getFullFieldName();

                ComboItem item = new ComboItem(caption, fullFieldName);
                items.add(item);

            }
        }
        fields.setComboItems(items);

    }
}
