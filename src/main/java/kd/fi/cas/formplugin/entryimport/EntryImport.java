/*
 * Runs an Excel import dialog for entry rows. An uploaded workbook is read from the attachment
 * file service and checked against the template layout. Each data row becomes one map keyed by
 * column field, and the codes and names in those maps are validated against enabled payee, bank
 * and fund flow item records. The row maps are kept as JSON in the page cache, and the import
 * button is enabled, only when parsing and every check pass. Clicking that button reads the cache
 * and hands the rows, with the chosen import method, back to the parent form before the dialog
 * closes.
 */
package kd.fi.cas.formplugin.entryimport;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.impt.ExcelReader;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.CasHelper;

/**
 * Serves both as the form plugin for button clicks and as the upload listener of the image
 * control, so one instance runs the whole flow. State is shared only through model fields and the
 * page cache.
 */
public class EntryImport extends AbstractFormPlugin implements UploadListener {

    /**
     * Gets an info line for each parse failure and, on success, the cached row data.
     */
    private static Log logger = LogFactory.getLog(EntryImport.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnresetfile", "download", "btn_upload"});
        Image fileLabel = (Image) this.getControl("btnupload");
        fileLabel.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(false, new String[]{"filepanel"});
        this.getView().setEnable(Boolean.FALSE, new String[]{"btn_upload"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the three keys registered above are matched; any other key falls through the switch
        // with no action.
        Control contol = (Control) evt.getSource();
        String key = contol.getKey();
        switch (key) {
            case "download":
                // 下载模板
                FormShowParameter currShowParameter = this.getView().getFormShowParameter();
                String billFormId = (String) currShowParameter.getCustomParam("BillFormId");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bos_downloadtemplate");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("BillFormId", billFormId);
                showParameter.setCustomParam("TemplateType", "IMPT");
                this.getView().showForm(showParameter);
                break;
            case "btnresetfile":
                // 重置附件
                this.getModel().setValue("filename", "");
                this.getModel().setValue("filepath", "");
                this.getView().setVisible(false, new String[]{"filepanel"});
                this.getView().setVisible(true, new String[]{"uploadpanel"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"btn_upload"});
                break;
            case "btn_upload":
                // 上传数据
                this.uploadData();
                break;
        }
    }

    // 上传数据
    private void uploadData() {
        // Rebuilds the list stored by upload under rowDatas. Each element is one row map keyed by
        // field, plus excelrow. The parent receives it together with the current imptmethod value,
        // and the dialog then closes.
        String rowDataString = (String) this.getPageCache().get("rowDatas");
        List<Map<String, Object>> rowDatas = (List<Map<String, Object>>) SerializationUtils.fromJsonString(rowDataString, List.class);
        Object importMethod = this.getModel().getValue("imptmethod");
        // 关闭Excel弹窗
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("imptmethod", importMethod);
        returnData.put("rowDatas", rowDatas);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * Works in three phases: parse the sheet into row maps, check that the data rows are
     * continuous, then validate codes and names against master data. Problems from the first and
     * third phases are collected in errorInfo and shown together. A KDBizException from the
     * template or empty-row check stops processing at once.
     */
    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        Object[] urls = evt.getUrls();
        // Only the first uploaded file is read; any others in the event are ignored.
        String url = (String) urls[0];
        // 文件服务
        FileService service = FileServiceFactory.getAttachmentFileService();
        InputStream inputStream = service.getInputStream(url);
        // dataIndexes holds the zero-based row numbers of data rows for the gap check.
        // mustInputIndexes holds the columns whose title starts with an asterisk.
        List<Integer> dataIndexes = new ArrayList<>();
        List<Integer> mustInputIndexes = new ArrayList<>();
        StringBuffer errorInfo = new StringBuffer();
        // 标题
        Map<Integer, String> title = new HashMap<>();
        List<Map<String, String>> returnData = new ArrayList<>();
        // Both ids come from the opener's custom parameters and are what row 0 of the sheet must
        // name.
        String billEntryId = (String) this.getView().getFormShowParameter().getCustomParam("BillEntryId");
        String billFormId = (String) this.getView().getFormShowParameter().getCustomParam("BillFormId");
        try {
            ExcelReader reader = new ExcelReader();
            reader.read(inputStream, new SheetHandler() {
                @Override
                public void handleRow(ParsedRow row) {
                    // Row 0 passes only if it is non-empty and its first cell equals the entry id
                    // ignoring case. It also passes if the text after ' # ' equals the entry id
                    // ignoring case or the form id exactly. Any other first row ends the import as
                    // a template error.
                    if (row.getRowNum() == 0) {
                        if (row.isEmpty() || (!row.get(0).equalsIgnoreCase(billEntryId) && !row.get(0).split(" # ")[1].equalsIgnoreCase(billEntryId) && !row.get(0).split(" # ")[1].equals(billFormId))) {
                            // 模板格式错误
                            throw new KDBizException(ResManager.loadKDString("模板格式错误, 请重新下载模板!", "EntryImport_01", "fi-cas-formplugin"));
                        }
                    } else if (row.getRowNum() == 2) {
                        // Row 2 is the title row. A leading '*' marks a required column. When a
                        // title contains ' # ', the text after it becomes the map key; for
                        // example, 'X # payee.number' gives the key payee.number.
                        Map<Integer, String> rowTitle = row.getData();
                        rowTitle.forEach((colIndex, titleName) -> {
                            if (titleName.startsWith("*"))
                                mustInputIndexes.add(colIndex);
                            String titleStr = titleName;
                            if (titleName.contains(" # ")) {
                                titleStr = titleName.split(" # ")[1];
                            }
                            title.put(colIndex, titleStr);
                        });
                    } else if (row.getRowNum() > 1 && !row.isEmpty() && row.getRowNum() != 3) {
                        dataIndexes.add(row.getRowNum());
                        // Only the first empty required cell of a row produces a message, because
                        // the loop breaks after appending it.
                        for (Integer index : mustInputIndexes) {
                            if (row.get(index) == null || "".equals(row.get(index))) {
                                String entryImport_02 = ResManager.loadKDString("第 %s 行存在必录项未填写, 请补充完整!\n", "EntryImport_02", "fi-cas-formplugin");
                                String errorContent = String.format(entryImport_02, row.getRowNum() + 1);
                                errorInfo.append(errorContent);
                                break;
                            }
                        }
                        Map<String, String> dataRow = new HashMap<>();
                        // 标识行
                        dataRow.put("excelrow", row.getRowNum() + 1 + "");
                        if (title.size() > 0) {
                            title.forEach((colIndex, key) -> {
                                dataRow.put(key, row.get(colIndex));
                            });
                            returnData.add(dataRow);
                        }
                    }
                }
            });
            // 解析结果为空
            if (returnData.size() < 1) {
                this.getView().showMessage(ResManager.loadKDString("未解析到有效数据", "EntryImport_15", "fi-cas-formplugin"), errorInfo.toString(), MessageTypes.Default);
                return;
            }
            // Walking backwards removes each index that directly follows its predecessor, leaving
            // only the first row of each consecutive run. For example, rows 4,5,6,9,10 are reduced
            // to 4,9.
            for (int i = dataIndexes.size() - 1; i > 0; i--) {
                if (dataIndexes.get(i) - dataIndexes.get(i - 1) <= 1) {
                    // 行号连续
                    dataIndexes.remove(i);
                }
            }
            // 出现不连续行,表示有不正常数据
            if (dataIndexes.size() >= 2) {
                StringBuilder sb = new StringBuilder();
                Integer i = 1, size = dataIndexes.size();
                Integer first = dataIndexes.get(0), last = dataIndexes.get(i);
                for (; i < size; ) {
                    sb.append(++first + 1).append("、");
                    if (first + 1 != last)
                        continue;
                    if (++i >= size)
                        break;
                    first = last;
                    last = dataIndexes.get(i);
                }
                sb.setLength(sb.length() - 1);
                throw new KDBizException(ResManager.loadKDString("存在为空的数据行, 请删除后再继续操作!", "EntryImport_03", "fi-cas-formplugin"));
            }

            // Distinct codes are gathered per lookup type, so each type is checked with one batch
            // query rather than one query per row.
            Set<String> payeeNums = new HashSet<>(returnData.size());
            Set<String> payeebankNums = new HashSet<>(returnData.size());
            Set<String> undflowItemNums = new HashSet<>(returnData.size());

            // 收款人类型
            FormShowParameter currShowParameter = this.getView().getFormShowParameter();
            String payeetype = (String) currShowParameter.getCustomParam("payeetype");
            for (Map<String, String> rowData : returnData) {
                payeeNums.add(rowData.get("payee.number"));
                payeebankNums.add(rowData.get("payeebank.number"));
                undflowItemNums.add(rowData.get("e_fundflowitem.number"));
            }
            // Null and blank values are removed so that cells left empty are not reported as
            // missing records.
            payeeNums.remove(null);
            payeeNums.remove("");
            payeebankNums.remove(null);
            payeebankNums.remove("");
            undflowItemNums.remove(null);
            undflowItemNums.remove("");
            // Names are gathered and cleaned the same way, because a row may identify a record by
            // name instead of code.
            Set<String> payeeNames = new HashSet<>(returnData.size());
            Set<String> payeebankNames = new HashSet<>(returnData.size());
            Set<String> undflowItemNames = new HashSet<>(returnData.size());

            for (Map<String, String> rowData : returnData) {
                payeeNames.add(rowData.get("payee.name"));
                payeebankNames.add(rowData.get("payeebank.name"));
                undflowItemNames.add(rowData.get("e_fundflowitem.name"));
            }
            payeeNames.remove(null);
            payeeNames.remove("");
            payeebankNames.remove(null);
            payeebankNames.remove("");
            undflowItemNames.remove(null);
            undflowItemNames.remove("");
            //判断字典表中是否已经存在,存在则去除
            if (!CasHelper.isEmpty(payeetype) && !"other".equals(payeetype)) {
                DynamicObject[] payeeNumDyms = BusinessDataServiceHelper.load(payeetype, "id, number,name", new QFilter[]{new QFilter("number", "in", payeeNums), new QFilter("enable", "=", true)});
                DynamicObject[] payeeNameDyms = BusinessDataServiceHelper.load(payeetype, "id, number,name", new QFilter[]{new QFilter("name", "in", payeeNames), new QFilter("enable", "=", true)});
                for (DynamicObject payeeNumDym : payeeNumDyms)
                    payeeNums.remove(payeeNumDym.getString("number"));
                for (DynamicObject payeeNameDym : payeeNameDyms) {
                    payeeNames.remove(payeeNameDym.getString("name"));
                }
            } else {
                payeeNums.clear();
                payeeNames.clear();
            }
            // Banks are always checked against bd_bebank and fund flow items against
            // cas_fundflowitem, whatever payeetype holds.
            DynamicObject[] payeebankNumDyms = BusinessDataServiceHelper.load("bd_bebank", "id, number", new QFilter[]{new QFilter("number", "in", payeebankNums), new QFilter("enable", "=", true)});
            DynamicObject[] payeebankNameDyms = BusinessDataServiceHelper.load("bd_bebank", "id, name", new QFilter[]{new QFilter("name", "in", payeebankNames), new QFilter("enable", "=", true)});
            for (DynamicObject payeebankNumDym : payeebankNumDyms)
                payeebankNums.remove(payeebankNumDym.getString("number"));
            for (DynamicObject payeebankNameDym : payeebankNameDyms)
                payeebankNames.remove(payeebankNameDym.getString("name"));

            DynamicObject[] undflowItemNumDyms = BusinessDataServiceHelper.load("cas_fundflowitem", "id, number", new QFilter[]{new QFilter("number", "in", undflowItemNums), new QFilter("enable", "=", true)});
            DynamicObject[] undflowItemNameDyms = BusinessDataServiceHelper.load("cas_fundflowitem", "id, name", new QFilter[]{new QFilter("name", "in", undflowItemNames), new QFilter("enable", "=", true)});
            for (DynamicObject undflowItemNumDym : undflowItemNumDyms)
                undflowItemNums.remove(undflowItemNumDym.getString("number"));
            for (DynamicObject undflowItemNameDym : undflowItemNameDyms)
                undflowItemNames.remove(undflowItemNameDym.getString("name"));
            // The per-row checks only append to errorInfo and never stop the loop, so a single
            // message can list every problem in the workbook.
            returnData.forEach(rowData -> {
                //如果为名称不为空,则判断唯一性
                if (!CasHelper.isEmpty(rowData.get("payee.name"))) {
                    // A payee name given without a code must match at most one enabled record.
                    // More than one match is an error because the name alone cannot select a
                    // record.
                    if (CasHelper.isEmpty(rowData.get("payee.number")) && !CasHelper.isEmpty(payeetype) && !"other".equals(payeetype)) {
                        DynamicObject[] payeeNamesTemp = BusinessDataServiceHelper.load(payeetype, "id, number,name", new QFilter[]{new QFilter("name", "=", rowData.get("payee.name")), new QFilter("enable", "=", "1")});
                        if (!CasHelper.isEmpty(payeeNamesTemp) && payeeNamesTemp.length > 1) {
                            String entryImport_04 = ResManager.loadKDString("第 %s 行: 收款人名称不唯一,不能用该名称导入!\n", "EntryImport_04", "fi-cas-formplugin");
                            String errorContent = String.format(entryImport_04, rowData.get("excelrow"));
                            errorInfo.append(errorContent);
                        }
                    }
                }
                // Bank names given without a code follow the same uniqueness rule, without
                // depending on payeetype.
                if (!CasHelper.isEmpty(rowData.get("payeebank.name"))) {
                    if (CasHelper.isEmpty(rowData.get("payeebank.number"))) {
                        DynamicObject[] payeebankNamesTemp = BusinessDataServiceHelper.load("bd_bebank", "id, number,name", new QFilter[]{new QFilter("name", "=", rowData.get("payeebank.name")), new QFilter("enable", "=", "1")});
                        if (!CasHelper.isEmpty(payeebankNamesTemp) && payeebankNamesTemp.length > 1) {
                            String entryImport_13 = ResManager.loadKDString("第 %s 行: 收款银行名称不唯一,不能用该名称导入!\n", "EntryImport_13", "fi-cas-formplugin");
                            String errorContent = String.format(entryImport_13, rowData.get("excelrow"));
                            errorInfo.append(errorContent);
                        }
                    }
                }
                // Fund flow item names given without a code follow the same uniqueness rule.
                if (!CasHelper.isEmpty(rowData.get("e_fundflowitem.name"))) {
                    if (CasHelper.isEmpty(rowData.get("e_fundflowitem.number"))) {
                        DynamicObject[] e_fundflowitemNamesTemp = BusinessDataServiceHelper.load("cas_fundflowitem", "id, number,name", new QFilter[]{new QFilter("name", "=", rowData.get("e_fundflowitem.name")), new QFilter("enable", "=", "1")});
                        if (!CasHelper.isEmpty(e_fundflowitemNamesTemp) && e_fundflowitemNamesTemp.length > 1) {
                            String entryImport_14 = ResManager.loadKDString("第 %s 行: 资金用途名称不唯一,不能用该名称导入!\n", "EntryImport_14", "fi-cas-formplugin");
                            String errorContent = String.format(entryImport_14, rowData.get("excelrow"));
                            errorInfo.append(errorContent);
                        }
                    }
                }
                // When both code and name are filled, one enabled record must carry both. A code
                // and a name that each exist but belong to different records fail here.
                if (!CasHelper.isEmpty(rowData.get("payee.number"))&&!CasHelper.isEmpty(rowData.get("payee.name")) && !CasHelper.isEmpty(payeetype) && !"other".equals(payeetype)){
                    DynamicObject payeeDyms = BusinessDataServiceHelper.loadSingle(payeetype, "id, number,name", new QFilter[]{new QFilter("number", "=", rowData.get("payee.number")),new QFilter("name", "=", rowData.get("payee.name")), new QFilter("enable", "=", "1")});
                    if (CasHelper.isEmpty(payeeDyms)){
                        String entryImport_05 = ResManager.loadKDString("第 %s 行: 收款人编码和名称不匹配!\n", "EntryImport_05", "fi-cas-formplugin");
                        String errorContent = String.format(entryImport_05, rowData.get("excelrow"));
                        errorInfo.append(errorContent);
                    }
                }
                // Banks follow the same code-and-name pairing rule, without depending on
                // payeetype.
                if (!CasHelper.isEmpty(rowData.get("payeebank.number"))&&!CasHelper.isEmpty(rowData.get("payeebank.name"))){
                    DynamicObject payeebankDyms = BusinessDataServiceHelper.loadSingle("bd_bebank", "id, number,name", new QFilter[]{new QFilter("number", "=", rowData.get("payeebank.number")),new QFilter("name", "=", rowData.get("payeebank.name")), new QFilter("enable", "=", "1")});
                    if (CasHelper.isEmpty(payeebankDyms)){
                        String entryImport_06 = ResManager.loadKDString("第 %s 行: 收款银行编码和名称不匹配!\n", "EntryImport_06", "fi-cas-formplugin");
                        String errorContent = String.format(entryImport_06, rowData.get("excelrow"));
                        errorInfo.append(errorContent);
                    }
                }
                // Fund flow items follow the same code-and-name pairing rule.
                if (!CasHelper.isEmpty(rowData.get("e_fundflowitem.number"))&&!CasHelper.isEmpty(rowData.get("e_fundflowitem.name"))){
                    DynamicObject e_fundflowitemDyms = BusinessDataServiceHelper.loadSingle("cas_fundflowitem", "id, number,name", new QFilter[]{new QFilter("number", "=", rowData.get("e_fundflowitem.number")),new QFilter("name", "=", rowData.get("e_fundflowitem.name")), new QFilter("enable", "=", "1")});
                    if (CasHelper.isEmpty(e_fundflowitemDyms)){
                        String entryImport_07 = ResManager.loadKDString("第 %s 行: 资金用途编码和名称不匹配!\n", "EntryImport_07", "fi-cas-formplugin");
                        String errorContent = String.format(entryImport_07, rowData.get("excelrow"));
                        errorInfo.append(errorContent);
                    }
                }

                // A code or name still in a leftover set has no enabled record. Such a row can
                // also get the mismatch message above, because the paired lookup fails too.
                if (payeeNums.contains(rowData.get("payee.number"))) {
                    String entryImport_08 = ResManager.loadKDString("第 %1$s 行: 收款人 %2$s 在系统中不存在或不可用!\n", "EntryImport_08", "fi-cas-formplugin");
                    String errorContent = String.format(entryImport_08, rowData.get("excelrow"), rowData.get("payee.number"));
                    errorInfo.append(errorContent);
                }
                if (payeeNames.contains(rowData.get("payee.name"))) {
                    String entryImport_08 = ResManager.loadKDString("第 %1$s 行: 收款人 %2$s 在系统中不存在或不可用!\n", "EntryImport_08", "fi-cas-formplugin");
                    String errorContent = String.format(entryImport_08, rowData.get("excelrow"), rowData.get("payee.name"));
                    errorInfo.append(errorContent);
                }
                // Leftover bank codes and names are reported the same way, each with the value
                // that failed.
                if (payeebankNums.contains(rowData.get("payeebank.number"))) {
                    String entryImport_10 = ResManager.loadKDString("第 %1$s 行: 收款银行 %2$s 在系统中不存在或不可用!\n", "EntryImport_10", "fi-cas-formplugin");
                    String errorContent = String.format(entryImport_10, rowData.get("excelrow"), rowData.get("payeebank.number"));
                    errorInfo.append(errorContent);
                }
                if (payeebankNames.contains(rowData.get("payeebank.name"))) {
                    String entryImport_10 = ResManager.loadKDString("第 %1$s 行: 收款银行 %2$s 在系统中不存在或不可用!\n", "EntryImport_10", "fi-cas-formplugin");
                    String errorContent = String.format(entryImport_10, rowData.get("excelrow"), rowData.get("payeebank.name"));
                    errorInfo.append(errorContent);
                }
                // Leftover fund flow item codes and names are reported the same way.
                if (undflowItemNums.contains(rowData.get("e_fundflowitem.number"))) {
                    String entryImport_12 = ResManager.loadKDString("第 %1$s 行: 资金用途 %2$s 在系统中不存在或不可用!\n", "EntryImport_12", "fi-cas-formplugin");
                    String errorContent = String.format(entryImport_12, rowData.get("excelrow"), rowData.get("e_fundflowitem.number"));
                    errorInfo.append(errorContent);
                }
                if (undflowItemNames.contains(rowData.get("e_fundflowitem.name"))) {
                    String entryImport_12 = ResManager.loadKDString("第 %1$s 行: 资金用途 %2$s 在系统中不存在或不可用!\n", "EntryImport_12", "fi-cas-formplugin");
                    String errorContent = String.format(entryImport_12, rowData.get("excelrow"), rowData.get("e_fundflowitem.name"));
                    errorInfo.append(errorContent);
                }
            });

        } catch (KDBizException e) {
            // 上传失败
            this.getView().setEnable(Boolean.FALSE, new String[]{"btn_upload"});
            // Template and empty-row errors carry their own text. Messages already collected in
            // errorInfo are not shown in this case, and the import button is disabled.
            this.getView().showMessage(ResManager.loadKDString("文档解析有误, 请检查!", "EntryImport_09", "fi-cas-formplugin"), e.getMessage(), MessageTypes.Default);
            logger.info("EntryImport >>> " + e.getMessage());
            return;
        } catch (Exception e) {
            // 上传失败
            this.getView().setEnable(Boolean.FALSE, new String[]{"btn_upload"});
            // Any other exception gets the contact-administrator title. The button is disabled
            // just as it is for a business error.
            this.getView().showMessage(ResManager.loadKDString("文档解析异常, 请联系管理员!", "EntryImport_11", "fi-cas-formplugin"), e.getMessage(), MessageTypes.Default);
            logger.info("EntryImport >>> " + e.getMessage());
            return;
        }
        // Validation messages block the upload. The file fields and the page cache are not
        // updated.
        if (errorInfo.length() > 0) {
            this.getView().showMessage(ResManager.loadKDString("文档解析有误, 请检查!", "EntryImport_09", "fi-cas-formplugin"), errorInfo.toString(), MessageTypes.Default);
            return;
        }
        // 上传成功 展示名称和文件
        this.getView().setVisible(true, new String[]{"filepanel"});
        this.getView().setVisible(false, new String[]{"uploadpanel"});
        // The shown file name is the part of the URL after its last '/'; for example,
        // '.../a/b.xlsx' gives 'b.xlsx'.
        this.getModel().setValue("filename", url.substring(url.lastIndexOf('/') + 1));
        this.getModel().setValue("filepath", url);
        // 导入按钮可用
        this.getView().setEnable(Boolean.TRUE, new String[]{"btn_upload"});
        // The rows are stored as JSON so that uploadData can rebuild them on a later request. A
        // later successful upload overwrites this entry.
        String rowDatas = SerializationUtils.toJsonString(returnData);
        this.getPageCache().put("rowDatas", rowDatas);
        logger.info("EntryImport >> " + SerializationUtils.toJsonString(rowDatas));
    }
}
