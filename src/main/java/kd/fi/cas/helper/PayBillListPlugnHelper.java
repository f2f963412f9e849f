package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 付款单列表公共方法
 *
 * Filters, dialogs and dialog answers of the payment bill list, some shared with the payment bill
 * form.
 */
public class PayBillListPlugnHelper {

    private static final String PAYBILL = "cas_paybill";

    /** The payment confirmation dialog (pay date, fee, paid amount and rate). */
    private static final String DIFFPAY_FORM = "cas_paybill_diffpay";

    /** Permission item of viewing bills. */
    private static final String PERM_VIEW = "47150e89000000ac";

    /**
     * Carries on after a dialog of the payment bill closes: pay with the confirmed payment details
     * or with the drafts picked, write the chargeback, or record the receipt-info change in the
     * mode chosen.
     */
    @SuppressWarnings("unchecked")
    public static void closeCallBack(String actionId, IFormView view, Object returnData) {
        // A dialog closed without returning data leaves nothing to do, for every action.
        if (returnData == null) {
            return;
        }
        OperateOption option = OperateOption.create();
        switch (actionId) {
        case "KEY_DIFFPAY_CALLBACK":
            // Each confirmed value is passed to the pay operation as text under the dialog field's
            // name. Null values are left out, so the operation sees them as absent.
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) returnData).entrySet()) {
                if (entry.getValue() != null) {
                    option.setVariableValue(entry.getKey(), entry.getValue().toString());
                }
            }
            // This is set after the copied entries, so a dialog field of the same name cannot
            // override it.
            option.setVariableValue("payConfirm", "1");
            view.invokeOperation("pay", option);
            break;
        case "CALLBACK_SELECTDRAFT":
            // The picked drafts pass as one JSON text, because option variables hold strings.
            option.setVariableValue("draftids", JSON.toJSONString(returnData));
            view.invokeOperation("pay", option);
            break;
        case "CALLBACK_CHARGEBACK":
            Map<String, Object> chargeback = (Map<String, Object>) returnData;
            // String.valueOf turns a missing key into the text "null", not into an absent
            // variable.
            option.setVariableValue("billid", String.valueOf(chargeback.get("billid")));
            option.setVariableValue("reason", String.valueOf(chargeback.get("reason")));
            option.setVariableValue("operateKey", String.valueOf(chargeback.get("operateKey")));
            option.setVariableValue("entityname", PAYBILL);
            view.invokeOperation("chargebackwrite", option);
            break;
        case "KEY_CHANGECHG_CALLBACK":
            Map<String, Object> change = (Map<String, Object>) returnData;
            // Mode A opens a new change bill so the new receipt info can be entered. B and C are
            // saved directly, and any other mode does nothing.
            String btnGroup = (String) change.get("btnGroup");
            if ("A".equals(btnGroup)) {
                payInfoChg(PAYBILL, "recAction", "cas_paychgbill_recchg", (String) change.get("changeCause"), view);
            } else if ("B".equals(btnGroup) || "C".equals(btnGroup)) {
                PayInfoChgHelper.saveChangeChg(view, btnGroup, change);
            }
            break;
        default:
            break;
        }
    }

    /** The bills a dispatch centre task lists: those in the task's status, of its org if given. */
    public static QFilter getFcaFilter(String status, Long orgId) {
        QFilter filter = new QFilter("billstatus", "=", status);
        // Without an org, the filter covers the bills of every org in that status.
        if (CasHelper.isNotEmpty(orgId)) {
            filter.and(new QFilter("org", "=", orgId));
        }
        return filter;
    }

    /** The bills of the orgs the user may view in the app the list is opened from. */
    public static QFilter getListFilter(String billFormId, String appId) {
        // The fund orgs the current user may work in decide which bills the list shows.
        List<Long> orgIds = OrgHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId,
            billFormId, PERM_VIEW);
        return new QFilter("org", "in", orgIds);
    }

    /** Opens a new payment-info change bill of the bill selected in the list. */
    public static void payInfoChg(String sourceType, String sourceAction, String formId, String changeCause,
        IFormView view) {
        BillShowParameter showParameter = new BillShowParameter();
        // Only the first selected row is used. The view must be a list with at least one selected
        // row.
        showParameter.setCustomParam("sourceId", ((IListView) view).getSelectedRows().get(0).getPrimaryKeyValue());
        showParameter.setCustomParam("sourceType", sourceType);
        showParameter.setCustomParam("sourceAction", sourceAction);
        showParameter.setCustomParam("changeCause", changeCause);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.ADDNEW);
        view.showForm(showParameter);
    }

    /** The chosen options of a multi-select parameter as one text, the same for the same options. */
    public static String setParamToString(Set<String> options) {
        // Sorting through a TreeSet makes the text independent of the set's order, e.g. {"b","a"}
        // gives "a,b". An empty set gives "".
        return String.join(",", new TreeSet<>(options));
    }

    /** Opens the payment confirmation dialog for the bill. */
    public static void showDiffPayForm(CloseCallBack callBack, IFormView view, DynamicObject payBill) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(DIFFPAY_FORM);
        parameter.setCloseCallBack(callBack);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap<>();
        // Every dialog field whose name the bill also has is prefilled from the bill. Reference
        // fields pass their primary key rather than the row.
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(DIFFPAY_FORM).getProperties()) {
            String name = property.getName();
            if (payBill.containsProperty(name)) {
                Object value = payBill.get(name);
                params.put(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        parameter.setCustomParams(params);
        // These are set after the copied fields, so they win over a dialog field of the same name.
        // payamount comes from actpayamt and payamt from dpamt.
        parameter.setCustomParam("payamount", payBill.getBigDecimal("actpayamt"));
        parameter.setCustomParam("payamt", payBill.getBigDecimal("dpamt"));
        parameter.setCustomParam("matchFlag", payBill.getString("matchflag"));
        parameter.setCustomParam("sourcebilltype", payBill.getString("sourcebilltype"));
        parameter.setCustomParam("payBillId", payBill.getString("id"));
        view.showForm(parameter);
    }

    /**
     * Opens the payment confirmation dialog for a batch paid in foreign currency, with the first
     * bill's details; the rate confirmed applies to the batch.
     */
    public static void showDiffPayRateForm(CloseCallBack callBack, IFormView view, DynamicObject payBill) {
        // This opens the same dialog as for a single bill; the caller passes the batch's first
        // bill.
        showDiffPayForm(callBack, view, payBill);
    }

    /**
     * Opens the payment confirmation dialog for the pay date of the batch selected in the list,
     * with the first bill's details.
     */
    public static void showDiffPayDateForm(CloseCallBack callBack, IFormView view) {
        // Only the first selected row is loaded; the other bills of the batch are not read here.
        Object pk = ((IListView) view).getSelectedRows().get(0).getPrimaryKeyValue();
        showDiffPayForm(callBack, view, BusinessDataServiceHelper.loadSingle(pk, PAYBILL));
    }

    /** Opens the dialog that picks the drafts the bill is paid with. */
    public static void showSelectDraftForm(CloseCallBack callBack, IFormView view, Object payBillId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setAppId("cas");
        parameter.setFormId("cas_payment_selectdraft");
        parameter.setCustomParam("payBillId", payBillId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(callBack);
        view.showForm(parameter);
    }

    /** Opens the list of these drafts. */
    public static void viewDrafBill(Set<Long> draftIds, IFormView view) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("cdm_payandrecdraft_f7");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setLookUp(true);
        parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", draftIds));
        view.showForm(parameter);
    }

    /** Opens the list of these payable settlement records. */
    public static void viewSettle(Set<Long> settleRecordIds, IFormView view) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("ap_settlerecord");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListFilterParameter filter = new ListFilterParameter();
        filter.setFilter(new QFilter("id", "in", settleRecordIds));
        parameter.setListFilterParameter(filter);
        parameter.setCustomParam("checkKey", true);
        view.showForm(parameter);
    }
}
