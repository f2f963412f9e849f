/*
 * Drives the edit form of a receipt and payment rule bill, whose entry rows each hold a handling
 * scheme, a handling bill and display text fields that mirror reference fields. Before binding,
 * the scheme choices come from a factory bean chosen by the business type, required flags are set,
 * each row's text fields are filled from its references, and the handling bill options are built.
 * Clicking a text field opens a modal form (receipt info, payment info or notification scheme) and
 * caches the focused row index in the page cache under a key for that form. When the form closes,
 * closedCallBack reads the same key back and writes the returned values into that row.
 * propertyChanged cascades scheme, payer and business type edits, and afterBindData hides row and
 * save buttons by permission.
 */
package kd.fi.cas.formplugin.recclaim.recpayrule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.fi.cas.enums.BizTypeEnum;
import kd.fi.cas.enums.ClaimPaymentTypeEnum;
import kd.fi.cas.enums.RecPayRuleBillEnum;
import kd.fi.cas.formplugin.common.BillEditPlugin;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PermissionHelper;
import kd.fi.cas.helper.ViewInputHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 收付规则编辑界面插件
 *
 */
public class RevPayRuleEditPlugin extends BillEditPlugin {

    /**
     * Registers the display text fields for clicks; click() only receives events from controls
     * registered here, so a text field left out of this list would no longer open its modal form.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("e_notifische");
        this.addClickListeners("e_paymenttypestr");
        this.addClickListeners("e_payeetypestr");
        this.addClickListeners("e_fundflowitemstr");
        this.addClickListeners("e_remark");
        this.addClickListeners("e_receivingtypestr");
        this.addClickListeners("e_payertypestr");
        this.addClickListeners("e_payerstr");
        this.addClickListeners("e_recerstr");
    }

    /**
     * Runs after data is bound, so the permission check can read the form's final operation
     * status.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //设置权限
        setVisableFromPermission();
    }

    /**
     * @Description 设置权限
     */
    private void setVisableFromPermission() {
        // Both rights are checked against the organization of the current request context for the
        // rule entity cas_recpayrule.
        long orgId = RequestContext.get().getOrgId();
        boolean hasAddNewRight = PermissionHelper.hasAddNewRight(orgId, "cas_recpayrule");
        boolean hasEditRight = PermissionHelper.hasEditRight(orgId, "cas_recpayrule");
        // Because && binds tighter than ||, the first branch runs when the status is neither EDIT
        // nor VIEW, or when the user has edit right; only the add-new right then decides hiding.
        // The else branch is EDIT or VIEW without edit right. Example: status VIEW, no edit right
        // goes to the else branch and hides the buttons; status EDIT with edit right but no
        // add-new right goes to the first branch and also hides them.
        if (!OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus()) &&
                !OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus()) || hasEditRight) {
            if (!hasAddNewRight) {
                this.getView().setVisible(false, "addrow", "deleterow", "moveentryup", "moveentrydown", "bar_save");
            }
        } else {
            // Hides the entry row tools and the save button together, so such a user can neither
            // change rows nor save.
            this.getView().setVisible(false, "addrow", "deleterow", "moveentryup", "moveentrydown", "bar_save");
        }
    }

    /**
     * Runs before data reaches the controls, so the scheme options, required flags, row display
     * text and bill options set here are in place when the rows render.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //根据业务类型设置是否必录处理方案
        String biztype = this.getModel().getValue("biztype").toString();
        // Loads the business-type-specific scheme options before any row's e_handlescheme value is
        // displayed.
        setHandleSchemeValue(biztype);
        // rec, recticket and electicket are treated as the receipt side; every other business type
        // goes to the payment branch below.
        if (BizTypeEnum.REC.getValue().equals(biztype) || "recticket".equals(biztype) || "electicket".equals(biztype)) {
            FieldEdit e_handlescheme = (FieldEdit) this.getView().getControl("e_handlescheme");
            e_handlescheme.setMustInput(true);
            // Read without a row index, so this is the current row's scheme and decides the flags
            // for the receiving type and payer type columns.
            Object e_handle = this.getModel().getValue("e_handlescheme");
            String e_handleValue = e_handle == null ? null : e_handle.toString();
            // Under the recv or ticket scheme, receiving type and payer type stop being required;
            // they become required again in propertyChanged when the scheme turns to rule.
            if (e_handleValue != null && ("recv".equals(e_handleValue) || "ticket".equals(e_handleValue))) {
                e_handlescheme.setMustInput(true);
                ((FieldEdit) this.getView().getControl("e_receivingtype")).setMustInput(false);
                ((FieldEdit) this.getView().getControl("e_payertype")).setMustInput(false);
            }
            // index counts rows in iteration order because the display writes address rows by
            // position, not by row object.
            DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
            int index = 0;
            for (DynamicObject row : entrys) {
                String scheme = row.getString("e_handlescheme");
                row.set("e_handlescheme", scheme);
                // The receiving type display text is the referenced record's name, and it is
                // written only when a receiving type is set.
                if (CasHelper.isNotEmpty(row.getDynamicObject("e_receivingtype"))) {
                    ViewInputHelper.setValWithoutDataChanged(this.getModel(), "e_receivingtypestr", row.getDynamicObject("e_receivingtype").get("name"), index);
                }
                if (CasHelper.isNotEmpty(row.get("e_payertype"))) {
                    // getType turns the stored entity key into its display name, e.g. bd_supplier
                    // becomes the supplier name from ClaimPaymentTypeEnum.
                    Object value = getType(row.get("e_payertype").toString());
                    ViewInputHelper.setValWithoutDataChanged(this.getModel(), "e_payertypestr", value, index);
                    // The payer text prefers the name of the e_payerid reference; if there is none
                    // it falls back to the raw e_payer value, which closedCallBack fills with free
                    // text for the other payer type.
                    if (CasHelper.isNotEmpty(row.get("e_payerid"))) {
                        ViewInputHelper.setValWithoutDataChanged(this.getModel(), "e_payerstr", row.getDynamicObject("e_payerid").get("name"), index);
                    } else if (CasHelper.isNotEmpty(row.get("e_payer"))) {
                        ViewInputHelper.setValWithoutDataChanged(this.getModel(), "e_payerstr", row.get("e_payer"), index);
                    }
                }
                // Fund flow item text is filled the same way on both sides, from the referenced
                // record's name.
                if (CasHelper.isNotEmpty(row.getDynamicObject("e_fundflowitem"))) {
                    ViewInputHelper.setValWithoutDataChanged(this.getModel(), "e_fundflowitemstr", row.getDynamicObject("e_fundflowitem").get("name"), index);
                }
                index++;
            }
        } else {
            // On the payment side the handling scheme is optional, and rows get payment type,
            // payee and receiver text instead of receiving type and payer.
            FieldEdit e_handlescheme = (FieldEdit) this.getView().getControl("e_handlescheme");
            e_handlescheme.setMustInput(false);
            DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
            int index = 0;
            for (DynamicObject row : entrys) {
                String scheme = row.getString("e_handlescheme");
                row.set("e_handlescheme", scheme);
                if (CasHelper.isNotEmpty(row.getDynamicObject("e_paymenttype"))) {
                    ViewInputHelper.setValWithoutDataChanged(this.getModel(), "e_paymenttypestr", row.getDynamicObject("e_paymenttype").get("name"), index);
                }
                if (CasHelper.isNotEmpty(row.get("e_payeetype"))) {
                    Object value = getType(row.get("e_payeetype").toString());
                    ViewInputHelper.setValWithoutDataChanged(this.getModel(), "e_payeetypestr", value, index);
                }
                if (CasHelper.isNotEmpty(row.get("e_payeetype"))) {
                    Object value = getType(row.get("e_payeetype").toString());
                    ViewInputHelper.setValWithoutDataChanged(this.getModel(), "e_payeetypestr", value, index);
                    // Receiver text prefers the e_recerid reference's name and falls back to the
                    // raw e_recer value, mirroring the payer logic on the receipt side.
                    if (CasHelper.isNotEmpty(row.get("e_recerid"))) {
                        ViewInputHelper.setValWithoutDataChanged(this.getModel(), "e_recerstr", row.getDynamicObject("e_recerid").get("name"), index);
                    } else if (CasHelper.isNotEmpty(row.get("e_recer"))) {
                        ViewInputHelper.setValWithoutDataChanged(this.getModel(), "e_recerstr", row.get("e_recer"), index);
                    }
                }
                if (CasHelper.isNotEmpty(row.getDynamicObject("e_fundflowitem"))) {
                    ViewInputHelper.setValWithoutDataChanged(this.getModel(), "e_fundflowitemstr", row.getDynamicObject("e_fundflowitem").get("name"), index);
                }
                index++;
            }
        }
        /* 设置处理单据值 */
        DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
        // With no rows there is nothing to offer handling bill options for, so the method stops
        // here.
        if (entrys.getRowCount() == 0) {
            return;
        }
        // The e_handlebill options depend only on the business type: rec offers the receipt bill
        // and the upstream bill, pay offers the payment bill and the downstream bill. Other types,
        // such as recticket, leave the control's options unchanged.
        ComboEdit handlescheme = (ComboEdit)this.getView().getControl("e_handlebill") ;
        List<ComboItem> comboItems = new ArrayList<>(2);
        if ("rec".equals(biztype)) {
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(RecPayRuleBillEnum.RECVBILL.getName()));
			comboItem.setValue(RecPayRuleBillEnum.RECVBILL.getValue());
			comboItems.add(comboItem);
			ComboItem comboItem1 = new ComboItem();
			comboItem1.setCaption(new LocaleString(RecPayRuleBillEnum.UPBILL.getName()));
			comboItem1.setValue(RecPayRuleBillEnum.UPBILL.getValue());
			comboItems.add(comboItem1);
			handlescheme.setComboItems(comboItems);
		} else if ("pay".equals(biztype)) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(RecPayRuleBillEnum.PAYBILL.getName()));
            comboItem.setValue(RecPayRuleBillEnum.PAYBILL.getValue());
            comboItems.add(comboItem);
            ComboItem comboItem1 = new ComboItem();
            comboItem1.setCaption(new LocaleString(RecPayRuleBillEnum.DOWNBILL.getName()));
            comboItem1.setValue(RecPayRuleBillEnum.DOWNBILL.getValue());
            comboItems.add(comboItem1);
            handlescheme.setComboItems(comboItems);
        }
    }

    /**
     * 根据类型获取对应的名称
     *
     * @param type
     */
    private Object getType(String type) {
        Object res = "";
        switch (type){
            case "bos_org":
                res = ClaimPaymentTypeEnum.ORG.getName();
                break;
            case "bd_supplier":
                res = ClaimPaymentTypeEnum.SUPPLIER.getName();
                break;
            case "bd_customer":
                res = ClaimPaymentTypeEnum.CUSTOMER.getName();
                break;
            case "bos_user":
                res = ClaimPaymentTypeEnum.USER.getName();
                break;
            case "other":
                res = ClaimPaymentTypeEnum.OTHER.getName();
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * 根据处理方案具体值，动态控制分录处理单据具体值
     *
     * @param index
     * @param handle
     */
    private void controlHandleBill(int index, String handle) {
        String bizType = (String) getModel().getValue("biztype");
        ComboEdit handlescheme = (ComboEdit)this.getView().getControl("e_handlebill") ;
        if (EmptyUtil.isEmpty(bizType) || EmptyUtil.isEmpty(handle)) {
            return;
        }
        List<ComboItem> comboItems = new ArrayList<>(2);
        // With the rule scheme and a business type other than rec or pay, neither the options nor
        // the row value are touched.
        if ("rule".equals(handle)) {
            if ("rec".equals(bizType)) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(RecPayRuleBillEnum.RECVBILL.getName()));
                comboItem.setValue(RecPayRuleBillEnum.RECVBILL.getValue());
                comboItems.add(comboItem);
                ComboItem comboItem1 = new ComboItem();
                comboItem1.setCaption(new LocaleString(RecPayRuleBillEnum.UPBILL.getName()));
                comboItem1.setValue(RecPayRuleBillEnum.UPBILL.getValue());
                comboItems.add(comboItem1);
                handlescheme.setComboItems(comboItems);
                getModel().setValue("e_handlebill", RecPayRuleBillEnum.RECVBILL.getValue(), index);
            } else if ("pay".equals(bizType)) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(RecPayRuleBillEnum.PAYBILL.getName()));
                comboItem.setValue(RecPayRuleBillEnum.PAYBILL.getValue());
                comboItems.add(comboItem);
                ComboItem comboItem1 = new ComboItem();
                comboItem1.setCaption(new LocaleString(RecPayRuleBillEnum.DOWNBILL.getName()));
                comboItem1.setValue(RecPayRuleBillEnum.DOWNBILL.getValue());
                comboItems.add(comboItem1);
                handlescheme.setComboItems(comboItems);
                getModel().setValue("e_handlebill", RecPayRuleBillEnum.PAYBILL.getValue(), index);
            }
        } else {
            getModel().setValue("e_handlebill", "", index);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // Only the first entry of the change set is read, so the new value stands for the single
        // edited cell.
        Object newValueObj = e.getChangeSet()[0].getNewValue();
        String newValue = newValueObj == null ? null : newValueObj.toString();
        FieldEdit e_receivingtype = (FieldEdit) this.getView().getControl("e_receivingtype");
        FieldEdit e_payertype = (FieldEdit) this.getView().getControl("e_payertype");
        // The focused row is taken as the changed row, and every cascade below writes into it.
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        if (newValue != null && "e_handlescheme".equals(proName)) {
            FieldEdit e_handlescheme = (FieldEdit) this.getView().getControl("e_handlescheme");
            switch (newValue) {
                // Switching to rule requires receiving type and payer type and clears the
                // notification scheme text and its saved JSON. click() only opens the notification
                // form when the scheme is not rule, so stale settings would otherwise stay behind.
                case "rule":
                    e_receivingtype.setMustInput(true);
                    e_payertype.setMustInput(true);
                    getModel().setValue("e_notifische", "", index);
                    getModel().setValue("e_savenotifi", "", index);
                    this.getModel().setValue("e_savenotifi_TAG", "", index);
                    //设置处理单据值
                    controlHandleBill(index, newValue);
                    break;
                case "ticket":
                    e_receivingtype.setMustInput(false);
                    e_payertype.setMustInput(false);
                    break;
                case "recv":
                    e_receivingtype.setMustInput(false);
                    e_payertype.setMustInput(false);
                    break;
                default:
                    break;
            }
        } else if ("e_payertype".equals(proName)) {
            if ("other".equals(newValue)) {
                getModel().setValue("e_payerbasetype", "", index);
                getModel().setValue("e_payerid", "", index);
                getModel().setValue("e_payer", "", index);
            } else {
                getModel().setValue("e_payerid", "", index);
                getModel().setValue("e_payer", "", index);
                getModel().setValue("e_payerbasetype", newValue, index);
            }
        } else if ("e_payerid".equals(proName)) {
            Object e_payerid = this.getModel().getValue("e_payerid", index);
            if (e_payerid != null) {
                getModel().setValue("e_payer", ((DynamicObject) e_payerid).getPkValue(), index);
            } else {
                getModel().setValue("e_payer", "", index);
            }
        }else if ("biztype".equals(proName)){
            getModel().deleteEntryData("entryentity");
            this.getModel().createNewEntryRow("entryentity");
            ComboEdit eHandleScheme = (ComboEdit)this.getView().getControl("e_handlescheme");
            // Holds the row count after the fresh row is created, not an entity, and is passed to
            // the bean with the model.
            int entryEntity = this.getModel().getEntryRowCount("entryentity");
            // 获取对应的插件实现类
            IRevPayRuleEditPlugin iRevPayRuleEditPlugin =  RevPayRuleEditFactory.getInstance().getBean(newValue);
            //处理处理方案值
            iRevPayRuleEditPlugin.changeHandleScheme(eHandleScheme, getModel(), entryEntity);
        }
    }

    /**
     * 根据业务类型初始处理处理方案
     *
     * @param biztype
     */
    private void setHandleSchemeValue(String biztype) {
        if (StringUtils.isEmpty(biztype)) {
            return;
        }
        ComboEdit eHandleScheme = (ComboEdit)this.getView().getControl("e_handlescheme");
        // 获取对应的插件实现类
        IRevPayRuleEditPlugin iRevPayRuleEditPlugin =  RevPayRuleEditFactory.getInstance().getBean(biztype);
        //处理处理方案值
        iRevPayRuleEditPlugin.changeHandleScheme(eHandleScheme, null, 0);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        int index = 0;
        // Read without a row index, so this is the focused row's scheme, used below to allow the
        // notification form only when it is not rule.
        String e_handlescheme = getModel().getValue("e_handlescheme") == null ? null : getModel().getValue("e_handlescheme").toString();
        Object biztype = getModel().getValue("biztype");
        // Because the final || sits outside the parentheses, a click on e_recerstr opens the
        // payment info form whatever the business type. The other four keys open it only when
        // biztype is pay.
        if (!CasHelper.isEmpty(biztype) && biztype.equals("pay") &&
                (("e_paymenttypestr".equals(key)) || ("e_payeetypestr".equals(key)) ||
                        ("e_fundflowitemstr".equals(key)) || ("e_remark".equals(key))) || ("e_recerstr".equals(key))) {
            index = this.getModel().getEntryCurrentRowIndex("entryentity");
            showPayInfo(index);

        } else if (!CasHelper.isEmpty(biztype) && (biztype.equals("rec") || biztype.equals("recticket") || "electicket".equals(biztype)) && ("e_receivingtypestr".equals(key) || "e_payertypestr".equals(key) ||
                "e_payerstr".equals(key) || "e_fundflowitemstr".equals(key) || "e_remark".equals(key))) {
            index = this.getModel().getEntryCurrentRowIndex("entryentity");
            showRecInfo(index);
        } else if (!"rule".equals(e_handlescheme)) {
            switch (key) {
                case "e_notifische":
                    index = this.getModel().getEntryCurrentRowIndex("entryentity");
                    // The saved notification JSON of the row is passed on, so the form can restore
                    // its earlier selection.
                    String e_savenotifi = this.getModel().getValue("e_savenotifi_TAG", index).toString();
                    showNotifiScheme(index, e_savenotifi);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Opens cas_recinfo modally with the focused row's values; references go as primary keys,
     * other fields as stored. The row index is cached under recindex so the recinfo callback
     * writes back to the row that was clicked, even if focus moves while the form is open.
     */
    private void showRecInfo(int index) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cas_recinfo");
        showParameter.setCloseCallBack(new CloseCallBack(this, "recinfo"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("e_handlescheme", this.getModel().getValue("e_handlescheme"));
        showParameter.setCustomParam("e_receivingtype", CasHelper.isNotEmpty(this.getModel().getValue("e_receivingtype")) ? ((DynamicObject) this.getModel().getValue("e_receivingtype")).getPkValue() : null);
        showParameter.setCustomParam("e_payertype", this.getModel().getValue("e_payertype"));
        showParameter.setCustomParam("e_payer", this.getModel().getValue("e_payer"));
        showParameter.setCustomParam("e_fundflowitem", CasHelper.isNotEmpty(this.getModel().getValue("e_fundflowitem")) ? ((DynamicObject) this.getModel().getValue("e_fundflowitem")).getPkValue() : null);
        showParameter.setCustomParam("e_remark", this.getModel().getValue("e_remark"));
        showParameter.setCustomParam("e_handlebill", this.getModel().getValue("e_handlebill"));
        getView().showForm(showParameter);
        getPageCache().put("recindex", String.valueOf(index));
    }


    /**
     * Opens cas_payinfo modally with the focused row's payment values; references go as primary
     * keys. The row index is cached under payindex for the payinfo callback.
     */
    private void showPayInfo(int index) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cas_payinfo");
        showParameter.setCloseCallBack(new CloseCallBack(this, "payinfo"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("e_paymenttype", CasHelper.isNotEmpty(this.getModel().getValue("e_paymenttype")) ? ((DynamicObject) this.getModel().getValue("e_paymenttype")).getPkValue() : null);
        showParameter.setCustomParam("e_payeetype", this.getModel().getValue("e_payeetype"));
        showParameter.setCustomParam("e_recer", this.getModel().getValue("e_recer"));
        showParameter.setCustomParam("e_fundflowitem", CasHelper.isNotEmpty(this.getModel().getValue("e_fundflowitem")) ? ((DynamicObject) this.getModel().getValue("e_fundflowitem")).getPkValue() : null);
        showParameter.setCustomParam("e_remark", this.getModel().getValue("e_remark"));
        showParameter.setCustomParam("e_handlebill", this.getModel().getValue("e_handlebill"));
        getView().showForm(showParameter);
        getPageCache().put("payindex", String.valueOf(index));
    }


    /**
     * 打开通知方案界面，并缓存当前分录行号
     */
    private void showNotifiScheme(int index, String e_savenotifi) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cas_notifischemes");
        showParameter.setCloseCallBack(new CloseCallBack(this, "notifischeme"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Passes the primary keys of the u_org organizations in org_entry, skipping empty rows and
        // rows without an organization. With no rows an empty list is passed, so orgId is always a
        // list.
        DynamicObjectCollection org_entry = this.getModel().getEntryEntity("org_entry");
        if (org_entry.size() > 0) {
            List<Object> collect = org_entry.stream().filter(dy -> EmptyUtil.isNoEmpty(dy)&& EmptyUtil.isNoEmpty(dy.getDynamicObject("u_org"))).map(or -> or.getDynamicObject("u_org").getPkValue()).collect(Collectors.toList());
            showParameter.setCustomParam("orgId", collect);
        } else {
            showParameter.setCustomParam("orgId", new ArrayList<>());
        }
        showParameter.setCustomParam("e_handlescheme", this.getModel().getValue("e_handlescheme"));
        showParameter.setCustomParam("e_savenotifi", e_savenotifi);
        getView().showForm(showParameter);
        getPageCache().put("index", String.valueOf(index));
    }

    /**
     * Dispatches on the action id set when each form was opened. A null return map means the form
     * closed without data and leaves the row untouched.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("notifischeme".equals(e.getActionId())) {

            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            if (returnData == null) {
                return;
            }
            List<String> usernames = (List<String>) returnData.get("usergroupnames");
            List<String> orgnames = (List<String>) returnData.get("orgnames");
            List<String> rolenames = (List<String>) returnData.get("rolenames");
            List<String> users = (List<String>) returnData.get("usernames");
            // The row comes from the index cached by showNotifiScheme, not from the current focus.
            int index = Integer.parseInt(this.getPageCache().get("index"));
            String res;
            // The notification text is filled in priority order: user group names alone; otherwise
            // organization names then role names; otherwise user names. Example: orgnames [A, B]
            // and rolenames [R] give A,B,R. If every list is null or empty, e_notifische keeps its
            // old text.
            if (usernames != null && usernames.size() > 0) {
                res = StringUtils.join(usernames, ",");
                getModel().setValue("e_notifische", res, index);
            } else if (orgnames != null && orgnames.size() > 0 || rolenames != null && rolenames.size() > 0) {
                res = orgnames != null ? StringUtils.join(orgnames, ",") + (rolenames != null ? "," + StringUtils.join(rolenames, ",") : "") : StringUtils.join(rolenames, ",");
                getModel().setValue("e_notifische", res, index);
            } else if (users != null && users.size() > 0) {
                res = StringUtils.join(users, ",");
                getModel().setValue("e_notifische", res, index);
            }
            // The whole return map is saved as JSON in e_savenotifi_TAG, and click() hands it back
            // to the form on the next open.
            String jsonString = SerializationUtils.toJsonString(returnData);
            // 设置分录行数据
            this.getModel().setValue("e_savenotifi_TAG", jsonString, Integer.parseInt(this.getPageCache().get("index")));
        } else if ("payinfo".equals(e.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            if (returnData == null) {
                return;
            }
            int index = Integer.parseInt(this.getPageCache().get("payindex"));
            DynamicObject e_paymenttype = (DynamicObject) returnData.get("e_paymenttype");
            Object e_payeetype = returnData.get("e_payeetype");
            Object e_fundflowitem = returnData.get("e_fundflowitem");
            Object e_remark = returnData.get("e_remark");
            // A payment type is written only when one is returned; an empty result keeps the row's
            // previous payment type and text.
            if (CasHelper.isNotEmpty(e_paymenttype)) {
                this.getModel().setValue("e_paymenttype", e_paymenttype.getPkValue(), index);
            }

            if (CasHelper.isNotEmpty(e_paymenttype)) {
                this.getModel().setValue("e_paymenttypestr", e_paymenttype.get("name"), index);
            }
            // A returned payee type overwrites the stored one, while an empty one clears only the
            // display text and leaves e_payeetype unchanged.
            if (CasHelper.isNotEmpty(e_payeetype)) {
                this.getModel().setValue("e_payeetype", e_payeetype, index);
            }
            if (CasHelper.isNotEmpty(e_payeetype)) {
                this.getModel().setValue("e_payeetypestr", getType(e_payeetype.toString()), index);
            } else {
                this.getModel().setValue("e_payeetypestr", "", index);
            }
            if (CasHelper.isNotEmpty(e_fundflowitem)) {
                this.getModel().setValue("e_fundflowitem", ((DynamicObject) e_fundflowitem).getPkValue(), index);
                this.getModel().setValue("e_fundflowitemstr", ((DynamicObject) e_fundflowitem).get("name"), index);
            } else {
                this.getModel().setValue("e_fundflowitem", "", index);
                this.getModel().setValue("e_fundflowitemstr", "", index);
            }
            // For the other payee type the receiver is free text, copied into both e_recer and its
            // display. With no payee type both are cleared.
            Object e_recer = returnData.get("e_recer");
            if (CasHelper.isNotEmpty(e_payeetype)) {
                if ("other".equals(e_payeetype)) {
                    setValue("e_recer", e_recer, index);
                    setValue("e_recerstr", e_recer, index);
                }
            } else {
                setValue("e_recer", "", index);
                setValue("e_recerstr", "", index);
            }

            // For any other payee type the receiver is a record: its key goes into e_recer and
            // e_recerid, its name into the display, and the type into e_recerbasetype. If no
            // receiver is returned these are cleared while the base type still follows the payee
            // type.
            if (CasHelper.isNotEmpty(e_payeetype) && !"other".equals(e_payeetype) && CasHelper.isNotEmpty(e_recer)) {
                setValue("e_recer", ((DynamicObject) e_recer).getPkValue(), index);
                setValue("e_recerstr", ((DynamicObject) e_recer).get("name"), index);
                setValue("e_recerbasetype", e_payeetype, index);
                setValue("e_recerid", ((DynamicObject) e_recer).getPkValue(), index);
            } else if (CasHelper.isEmpty(e_recer) && !"other".equals(e_payeetype)) {
                setValue("e_recer", null, index);
                setValue("e_recerstr", null, index);
                setValue("e_recerbasetype", e_payeetype, index);
                setValue("e_recerid", null, index);
            }
            // The remark is always overwritten, with an empty string when the form returns none.
            if (CasHelper.isNotEmpty(e_remark)) {
                this.getModel().setValue("e_remark", e_remark, index);
            } else {
                this.getModel().setValue("e_remark", "", index);
            }
        } else if ("recinfo".equals(e.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            if (returnData == null) {
                return;
            }
            // The row comes from the index cached by showRecInfo under recindex.
            int index = Integer.parseInt(this.getPageCache().get("recindex"));
            Object e_receivingtype = returnData.get("e_receivingtype");
            if (CasHelper.isNotEmpty(e_receivingtype)) {
                this.getModel().setValue("e_receivingtype", ((DynamicObject) e_receivingtype).getPkValue(), index);
                this.getModel().setValue("e_receivingtypestr", ((DynamicObject) e_receivingtype).get("name"), index);
            } else {
                this.getModel().setValue("e_receivingtype", "", index);
                this.getModel().setValue("e_receivingtypestr", "", index);
            }
            // Unlike the payment side, the payer type is written even when empty, so clearing it
            // in the form clears it on the row.
            Object e_payertype = returnData.get("e_payertype");
            this.getModel().setValue("e_payertype", e_payertype, index);
            Object e_payer = returnData.get("e_payer");
            // A free-text payer is taken as is for the other type. With no payer type, its text,
            // payer and payer display are all blanked.
            if (CasHelper.isNotEmpty(e_payertype)) {
                this.getModel().setValue("e_payertypestr", getType(e_payertype.toString()), index);
                if ("other".equals(e_payertype)) {
                    setValue("e_payer", e_payer, index);
                    setValue("e_payerstr", e_payer, index);
                }
            } else {
                this.getModel().setValue("e_payertypestr", "", index);
                setValue("e_payer", "", index);
                setValue("e_payerstr", "", index);
            }

            // For a record payer the key fills e_payer and e_payerid, the name fills the display,
            // and the type fills e_payerbasetype. Without a payer these are nulled and the base
            // type follows the payer type, matching the payee handling above.
            if (CasHelper.isNotEmpty(e_payertype) && !"other".equals(e_payertype) && CasHelper.isNotEmpty(e_payer)) {
                setValue("e_payer", ((DynamicObject) e_payer).getPkValue(), index);
                setValue("e_payerstr", ((DynamicObject) e_payer).get("name"), index);
                setValue("e_payerbasetype", e_payertype, index);
                setValue("e_payerid", ((DynamicObject) e_payer).getPkValue(), index);
            } else if (CasHelper.isEmpty(e_payer) && !"other".equals(e_payertype)) {
                setValue("e_payer", null, index);
                setValue("e_payerstr", null, index);
                setValue("e_payerbasetype", e_payertype, index);
                setValue("e_payerid", null, index);
            }
            Object e_fundflowitem = returnData.get("e_fundflowitem");
            Object e_remark = returnData.get("e_remark");
            // The fund flow item and remark are overwritten or cleared the same way as in the
            // payinfo branch.
            if (CasHelper.isNotEmpty(e_fundflowitem)) {
                this.getModel().setValue("e_fundflowitem", ((DynamicObject) e_fundflowitem).getPkValue(), index);
                this.getModel().setValue("e_fundflowitemstr", ((DynamicObject) e_fundflowitem).get("name"), index);
            } else {
                this.getModel().setValue("e_fundflowitem", "", index);
                this.getModel().setValue("e_fundflowitemstr", "", index);
            }
            if (CasHelper.isNotEmpty(e_remark)) {
                this.getModel().setValue("e_remark", e_remark, index);
            } else {
                this.getModel().setValue("e_remark", "", index);
            }
        }
    }

    /**
     * For recticket, every added row defaults to the ticket scheme. The last row is taken as the
     * new one: with 3 rows, rowIndex is 2. This also runs for the row created on a business type
     * change.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String bizType = (String) getModel().getValue("biztype");
        if ("recticket".equals(bizType)){
            int rowIndex = this.getModel().getEntryRowCount("entryentity") - 1;
            getModel().setValue("e_handlescheme", "ticket",rowIndex);
        }

    }
}
