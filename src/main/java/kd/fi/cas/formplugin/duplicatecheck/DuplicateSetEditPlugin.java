/*
 * Drives the edit form for a setting that pairs a source bill with the target bill it is pushed
 * to, for duplicate checks. Each combo field's options come from the chosen bill type's metadata
 * through DuplicateSetPluginCommon. afterLoadData fills all ten lists from the stored values, and
 * propertyChanged rebuilds and clears only the fields that depend on the one just changed. On
 * save, the entered values are gathered into a DuplicateSetInfo and checked for required entries,
 * then given a version number and a bill number; every operation other than save and refresh is
 * cancelled. Each of the three handlers logs any exception and rethrows it as a KDBizException
 * carrying the request trace id.
 */
package kd.fi.cas.formplugin.duplicatecheck;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.duplicatecheck.buildbillinfo.duplicateset.DuplicateSetService;
import kd.bos.ext.tmc.duplicatecheck.pojo.DuplicateSetInfo;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.util.DateUtils;

/**
 * 下推重复性比对依据设置
 *
 */
public class DuplicateSetEditPlugin extends AbstractBillPlugIn {
    private final static String LOGTIP = "DuplicateSetEditPlugin:";//日志提示头
    private final static Log logger = LogFactory.getLog(DuplicateSetEditPlugin.class);//日志

    @SuppressWarnings("unchecked")
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        try {

            // Cascade: a bill-type change rebuilds that side's header-level lists and empties the
            // lists that depend on an entry choice, because the old entries no longer apply. An
            // entry or position change rebuilds only the field list read from that entry. Each
            // rebuilt field is reset to an empty string so no option from the old list stays
            // selected.
            switch (e.getProperty().getName().toLowerCase(Locale.getDefault())) {
                case "sbilltype":
                    initComboLists("stotalfield", "sbilltype", false, "head", AmountProp.class);
                    setValue("stotalfield", "");

                    initComboLists("spushentity", "sbilltype", true, "head", EntryProp.class);
                    setValue("spushentity", "");

                    clearComboItems("spushfield");
                    break;
                case "spushentity":
                    // The entity argument is the chosen entry key; when it is null or names no
                    // entry of the bill, getFields returns an empty map and the list ends up
                    // empty.
                    initComboLists("spushfield", "sbilltype", false, getValue("spushentity"), AmountProp.class);
                    setValue("spushfield", "");
                    break;
                case "tbilltype":
                    initComboLists("tpusedentity", "tbilltype", true, "head", EntryProp.class);
                    setValue("tpusedentity", "");

                    // The position lists tsidpos and tstypepos are only cleared here; they are
                    // refilled once a target entry is picked.
                    clearComboItems("tpusedfield");
                    clearComboItems("tsentryidfield");
                    clearComboItems("tsidfield");
                    clearComboItems("tsidpos");
                    clearComboItems("tstypepos");
                    clearComboItems("tstypefield");
                    break;
                case "tpusedentity":
                    initComboLists("tpusedfield", "tbilltype", false, getValue("tpusedentity"), AmountProp.class);
                    setValue("tpusedfield", "");

                    initComboLists("tsentryidfield", "tbilltype", false, getValue("tpusedentity"), BigIntProp.class);
                    setValue("tsentryidfield", "");

                    // Both position lists are offered "head" plus the bill's entries, but
                    // setComboItems narrows them: tsidpos keeps "head" and the current target
                    // entry, and tstypepos keeps only "head".
                    initComboLists("tsidpos", "tbilltype", true, "head", EntryProp.class);
                    setValue("tsidpos", "");

                    initComboLists("tstypepos", "tbilltype", true, "head", EntryProp.class);
                    setValue("tstypepos", "");
                    break;
                case "tsidpos":
                    initComboLists("tsidfield", "tbilltype", false, getValue("tsidpos"), BigIntProp.class);
                    setValue("tsidfield", "");
                    break;
                case "tstypepos":
                    initComboLists("tstypefield", "tbilltype", false, getValue("tstypepos"), ComboProp.class);
                    setValue("tstypefield", "");
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            // Any failure, including a ClassCastException from the unchecked getValue casts,
            // reaches the user only as a generic message with the trace id.
            logger.error(LOGTIP + ex);
            throw new KDBizException(ResManager.loadResFormat("发生异常，请联系管理员查看日志[%1$s]。", "DuplicateSetEditPlugin_2", "fi-cas-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        try {

            // Rebuilds every list from the values already saved on the record so the stored keys
            // have matching options; unlike propertyChanged, it sets no values and leaves the
            // saved selections in place.
            initComboLists("stotalfield", "sbilltype", false, "head", AmountProp.class);
            initComboLists("spushentity", "sbilltype", true, "head", EntryProp.class);
            initComboLists("spushfield", "sbilltype", false, getValue("spushentity"), AmountProp.class);
            initComboLists("tpusedentity", "tbilltype", true, "head", EntryProp.class);
            initComboLists("tpusedfield", "tbilltype", false, getValue("tpusedentity"), AmountProp.class);
            initComboLists("tsentryidfield", "tbilltype", false, getValue("tpusedentity"), BigIntProp.class);
            initComboLists("tsidpos", "tbilltype", true, "head", EntryProp.class);
            initComboLists("tsidfield", "tbilltype", false, getValue("tsidpos"), BigIntProp.class);
            initComboLists("tstypepos", "tbilltype", true, "head", EntryProp.class);
            initComboLists("tstypefield", "tbilltype", false, getValue("tstypepos"), ComboProp.class);
        } catch (Exception ex) {
            logger.error(LOGTIP + ex);
            throw new KDBizException(ResManager.loadResFormat("发生异常，请联系管理员查看日志[%1$s]。", "DuplicateSetEditPlugin_2", "fi-cas-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
    }

    /**
     * Reads the bill form id held in valueField and asks for its fields of class t inside entity,
     * plus a "head" option when getEntity is true, then loads them into the combo named property.
     * Example: "stotalfield" with "sbilltype" lists the header amount fields of the chosen source
     * bill.
     */
    private <T> void initComboLists(String property, String valueField, boolean getEntity, String entity, Class<T> t) {
        setComboItems(property, DuplicateSetPluginCommon.getComboValues(getValue(valueField), getEntity, entity, t));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        try {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            // Save proceeds only when the required values are present, and it stamps verid and
            // billno before the save goes on; isNullValue has already shown the error when it
            // cancels.
            switch (operate.getOperateKey().toLowerCase(Locale.getDefault())) {
                case "save":
                    if (!isNullValue(getSetInfo())) {
                        setValue("verid", getMaxVer());
                        setValue("billno", getBillNo());
                    } else {
                        args.cancel = true;
                    }
                    break;
                case "refresh":
                    break;
                default:
                    args.cancel = true;
                    break;
            }
        } catch (Exception ex) {
            logger.error(LOGTIP + ex);
            throw new KDBizException(ResManager.loadResFormat("发生异常，请联系管理员查看日志[%1$s]。", "DuplicateSetEditPlugin_2", "fi-cas-formplugin", new Object[]{RequestContext.get().getTraceId()}));
        }
    }

    /**
     * Keeps an existing number; a blank one becomes "BillNo_" followed by the current time
     * formatted with the pattern yyyyMMddhhmmss.
     */
    private String getBillNo() {
        if (StringUtils.isBlank(getValue("billno"))) {
            return StringUtils.join(new String[]{"BillNo_", DateUtils.formatString(new Date(), "yyyyMMddhhmmss")});
        } else {
            return getValue("billno");
        }
    }

    /**
     * Unchecked cast to the type the caller expects; a mismatch fails only where the value is
     * used.
     */
    private <T> T getValue(String propertyName) {
        return (T) getModel().getValue(propertyName);
    }

    private <T> void setValue(String property, T value) {
        getModel().setValue(property, value);
    }

    private void clearComboItems(String propertyName) {
        ComboEdit propertyField = getControl(propertyName);
        List<ComboItem> propertyItems = new ArrayList(1);
        propertyField.setComboItems(propertyItems);
    }

    /**
     * Makes one ComboItem per map entry that passes the filters, using the caption as display text
     * and the key as value; a null or empty map gives an empty list. Properties outside the five
     * source-reference fields take every entry, through isOtherField.
     */
    private void setComboItems(String propertyName, Map<String, String> values) {
        ComboEdit propertyField = getControl(propertyName);
        List<ComboItem> propertyItems = new ArrayList(values == null ? 1 : values.size());
        if (values != null && values.size() > 0) {
            for (Map.Entry<String, String> value : values.entrySet()) {
                // Example: for tsidfield with keys sourcebillid and billno, only sourcebillid is
                // kept; the key test is a case-sensitive substring match.
                if (isOtherField(propertyName) || istentrysEntryidField(propertyName, value.getKey()) || istentrysIdfield(propertyName, value.getKey()) || issTypefield(propertyName, value.getKey()) || issPosfield(propertyName, value.getKey())) {
                    ComboItem comboItem = new ComboItem();
                    comboItem.setCaption(new LocaleString(value.getValue()));
                    comboItem.setValue(value.getKey());
                    propertyItems.add(comboItem);
                }
            }
        }
        propertyField.setComboItems(propertyItems);
    }

    private boolean isOtherField(String propertyName) {
        return !"tsentryidfield".equalsIgnoreCase(propertyName)
                && !"tsidfield".equalsIgnoreCase(propertyName)
                && !"tstypefield".equalsIgnoreCase(propertyName)
                && !"tsidpos".equalsIgnoreCase(propertyName)
                && !"tstypepos".equalsIgnoreCase(propertyName);
    }

    private boolean istentrysEntryidField(String propertyName, String value) {
        return "tsentryidfield".equalsIgnoreCase(propertyName) && ((value.contains("sourceentryid")) || (value.contains("sourcebillentryid")));
    }

    private boolean istentrysIdfield(String propertyName, String value) {
        return "tsidfield".equalsIgnoreCase(propertyName) && (value.contains("sourcebillid"));
    }

    private boolean issTypefield(String propertyName, String value) {
        return "tstypefield".equalsIgnoreCase(propertyName) && ((value.contains("sourcebilltype")) || (value.contains("sourcetype")));
    }

    /**
     * && binds tighter than ||, so this reads as (tsidpos and the key is head or the current
     * target entry) or (tstypepos and the key is head). Example: with tpusedentity "entryentity",
     * tsidpos keeps head and entryentity and drops any other entry.
     */
    private boolean issPosfield(String propertyName, String value) {
        return "tsidpos".equalsIgnoreCase(propertyName)
                && ((value.equalsIgnoreCase("head"))
                || (value.equalsIgnoreCase(getValue("tPusedEntity"))))
                || "tstypepos".equalsIgnoreCase(propertyName)
                && (value.equalsIgnoreCase("head"));
    }

    /**
     * A null total field or entry-id field becomes an empty string; other nulls pass through for
     * isNullValue to catch.
     */
    private DuplicateSetInfo getSetInfo() {
        return DuplicateSetService.getInstance()
                .buildDuplicateSetInfo(
                        getValue("sBillType"),//源业务单据
                        getValue("sPushEntity"),//源业务单据查重明细
                        getValue("sTotalField") == null ? "" : getValue("sTotalField"),//源单据的金额统计字段
                        getValue("sPushField"),//源单据的合计数或金额字段
                        getValue("tBillType"),//去人下推到的业务单据名
                        getValue("tPusedEntity"),//目标业务单据查重明细
                        getValue("tPusedField"),//目标处取数的金额来源字段
                        getValue("verid"),//重复性比对依据版本号
                        getValue("tsEntryidField") == null ? "" : getValue("tsEntryidField"),//目标源单分录号
                        getValue("tsidpos"),//目标源单号所在位置
                        getValue("tsidField"),//目标源单号
                        getValue("tstypepos"),//目标源单类型所在位置
                        getValue("tstypefield"),//目标源单类型来源字段
                        null,
                        null,
                        "",//单号
                        "");//编码
    }

    /**
     * Eight values are required. The total field, the entry-id field and both positions may be
     * blank. The error notification is shown as a side effect of the true branch.
     */
    private boolean isNullValue(DuplicateSetInfo tempSetInfo) {
        if (StringUtils.isBlank(tempSetInfo.getsType())
                || StringUtils.isBlank(tempSetInfo.getsPushField())
                || StringUtils.isBlank(tempSetInfo.getsPushEntity())
                || StringUtils.isBlank(tempSetInfo.gettType())
                || StringUtils.isBlank(tempSetInfo.gettPushedEntity())
                || StringUtils.isBlank(tempSetInfo.gettPusedField())
                || StringUtils.isBlank(tempSetInfo.gettsIdField())
                || StringUtils.isBlank(tempSetInfo.gettsTypeField())) {
            this.getView().showErrorNotification(ResManager.loadKDString("必录项没有录，不能保存。", "DuplicateSetEditPlugin_1", "fi-cas-formplugin"));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Finds the highest version among the stored settings for the same source and target bill pair
     * whose key matches the current one. If the record's verid equals that maximum it is kept;
     * otherwise the next version is used, and 0 becomes 1. Example: with matching versions 1 and
     * 2, editing version 2 keeps 2, while a new record with verid 0 gets 3; with no match and
     * verid 0 the result is 1.
     */
    private int getMaxVer() {
        DuplicateSetInfo curSetInfo = getSetInfo();
        List<DuplicateSetInfo> existSetInfos = DuplicateSetService.getInstance().getDuplicateSetInfo(getValue("sBillType"), getValue("tBillType"));
        int ver = 0, max = 0;
        for (DuplicateSetInfo existSetInfo : existSetInfos) {
            if (existSetInfo.getKey().equalsIgnoreCase(curSetInfo.getKey())) {
                ver = existSetInfo.getVer();
                max = max > ver ? max : ver;
            }
        }
        // A null verid throws NullPointerException here, which beforeDoOperation wraps in its
        // generic KDBizException.
        max = Integer.parseInt(getValue("verid").toString()) == max ? max : max + 1;
        return max == 0 ? max + 1 : max;
    }
}
