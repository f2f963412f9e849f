/*
 * Lets the user batch-fill one field across the rows of the transfer application entry grid. The
 * "batchfillentry" operation is intercepted, a modal "transfer_batch_fill" form is opened, and the
 * operation is cancelled. When that form closes with "btnok", closedCallBack sends the returned
 * field key, row scope and value to a per-field fill routine. Each routine walks either the grid's
 * current selection or every row, clears dependent fields, writes the new value plus derived data
 * (bank, account name, balance, payment channel) and adjusts cell enablement. The grid is redrawn
 * once afterwards. Rows are chosen again when the form closes, so the selection at that moment is
 * what gets filled.
 */
package kd.fi.cas.formplugin.transferapply;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.cas.enums.TransferTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.SystemParameterFcsHelper;
import kd.fi.cas.pojo.BizBalanceModelBean;
import kd.fi.cas.util.EmptyUtil;

/**
 * Keeps no fields of its own. All state lives in the form model and view, and every fill routine
 * reads and writes the entry rows through getModel().
 */
public class TransferBatchEdit extends AbstractBasePlugIn implements RowClickEventListener {
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Registers this plugin for item click events on the "advcontoolbarap" toolbar.
        this.addItemClickListeners(new String[]{"advcontoolbarap"});

    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final EntryGrid transferEntry = (EntryGrid) this.getControl("cas_transferapply_entry");
        final FormOperate formOperate = (FormOperate) args.getSource();
        final String operateKey = formOperate.getOperateKey();
        // Only "batchfillentry" is handled here; every other operation key passes through
        // unchanged.
        switch (operateKey) {
            case "batchfillentry":
                int[] selectRows = transferEntry.getSelectRows();
                // With no selected rows, the error is shown and the method returns before the fill
                // form is opened.
                if (selectRows.length <=0){
                    getView().showErrorNotification(ResManager.loadKDString("请至少选择一条数据进行批量操作。", "TransferBatchEdit_0", "tmc-fca-common"));
                    return;
                }
                showForm();
                // Cancelled because the real filling happens later in closedCallBack, after the
                // modal form returns its data.
                args.setCancel(true);
                break;
        }
    }

    /**
     * 打开批量填充界面
     */
    private void showForm() {
        EntryGrid transferEntry = (EntryGrid) this.getControl("cas_transferapply_entry");
        int[] selectRows = transferEntry.getSelectRows();
        FormShowParameter fsp = new FormShowParameter();
        Map<String, Object> selected = new HashMap<>(8);
        // The selected row indices go to the fill form as custom parameter "selected".
        selected.put("selected", selectRows);
        fsp.setCustomParams(selected);
        fsp.setFormId("transfer_batch_fill");
        // The action id must equal the string that closedCallBack compares against, or the
        // returned data is ignored.
        CloseCallBack callBack = new CloseCallBack(this, "transfer_batch_fill");
        fsp.setCloseCallBack(callBack);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The return data is null when the modal closes without returning anything, and then
        // nothing is filled.
        HashMap returnData = (HashMap) closedCallBackEvent.getReturnData();
        if ("transfer_batch_fill".equals(actionId) && returnData != null) {
            String key = (String) returnData.get("key");
            // Only the "btnok" key triggers filling; any other key, or a missing one, leaves the
            // rows untouched.
            if (key != null && "btnok".equals(key)) {
                String returnBatchFieId = (String) returnData.get("batchfield");
                String whichChoose = (String) returnData.get("whichchoose");
                // The type of "fillContent" depends on the field: the org, account and payee
                // branches cast it to DynamicObject, while the default branch stores it as given.
                batchFillEntry(whichChoose, returnBatchFieId, returnData.get("fillContent"));
            }
        }
    }

    /**
     * 处理返回的批量填充信息
     * @param whichChoose 选择全部行还是选中行
     * @param returnBatchField  批量填充的字段
     * @param returnBatchContent    字段的内容
     */
    private void batchFillEntry(Object whichChoose, String returnBatchField, Object returnBatchContent) {
        // Unknown field keys return here, so the grid is neither changed nor redrawn.
        switch (returnBatchField){
            case "e_payorg":
                fillByPayOrg(whichChoose, returnBatchContent);
                break;
            case "e_remark":
            case "e_usage":
            case "e_expectdate":
            case "e_paymentchannel":
            case "e_settlementtype":
                // These fields have no dependent fields, so the value is copied straight into each
                // target row.
                fillByDefault(returnBatchField, whichChoose, returnBatchContent);
                break;
            case "e_payeraccbank":
                fillByPayAcc(whichChoose, returnBatchContent);
                break;
            case "e_payee":
                fillByPayEe(whichChoose, returnBatchContent);
                break;
            case "e_payeeaccbank":
                fillByPayEeAcc(whichChoose, returnBatchContent);
                break;
            default:
                return;
        }
        // The fill routines change the row objects directly, so the entry grid is redrawn here to
        // show all the changes at once.
        this.getView().updateView("cas_transferapply_entry");
    }

    private void fillByPayEeAcc(Object whichChoose, Object returnBatchContent) {
        EntryGrid entry = (EntryGrid) this.getControl("cas_transferapply_entry");
        DynamicObjectCollection chooseEntry = this.getModel().getEntryEntity("cas_transferapply_entry");
        // "selectedrows" fills the rows selected when the modal closed; any other scope value,
        // including null, fills every row.
        if ("selectedrows".equals(whichChoose)) {
            int[] selectRows = entry.getSelectRows();
            for (int selectRow : selectRows) {
                fillByPayEeAccSingle(returnBatchContent, selectRow, chooseEntry);
            }
        } else {
            for (int i = 0; i < chooseEntry.size(); i++) {
                fillByPayEeAccSingle(returnBatchContent, i, chooseEntry);
            }
        }
    }

    /**
     * Replaces the payee account on one row. The payee account, id, number, user account, payee
     * bank and account name are cleared first, so nothing from the old account survives. The new
     * account is then written and its cell enabled, and the account name cell is locked. The
     * content is used as a DynamicObject and its "bank" is read below.
     */
    private void fillByPayEeAccSingle(Object returnBatchContent, int selectRow, DynamicObjectCollection chooseEntry) {
        DynamicObject payAcc = (DynamicObject) returnBatchContent;
        //重新赋值,清空以前保存的内容
        chooseEntry.get(selectRow).set("e_payeeaccbank",null);
        chooseEntry.get(selectRow).set("e_payeeaccbankid",null);
        chooseEntry.get(selectRow).set("e_payeeaccbanknum",null);
        chooseEntry.get(selectRow).set("e_useraccbank",null);
        chooseEntry.get(selectRow).set("e_payeebank",null);
        chooseEntry.get(selectRow).set("e_accountname",null);
        chooseEntry.get(selectRow).set("e_payeeaccbank", returnBatchContent);
        this.getView().setEnable(Boolean.TRUE,selectRow,"e_payeeaccbank");
        this.getView().setEnable(Boolean.FALSE,selectRow,"e_accountname");
        String type = (String) this.getModel().getValue("transfertype");
        // In a same-party transfer the payee cell is locked on this row.
        if (TransferTypeEnum.SAME_TRANSFER.getValue().equals(type)) {
            this.getView().setEnable(Boolean.FALSE,selectRow,"e_payee");
        }
        // Without a bank, bank, account name and account number stay cleared. With one, the
        // account name gets the bank's name, and the number comes from the account.
        DynamicObject bank = payAcc.getDynamicObject("bank");
        if (bank != null) {
            chooseEntry.get(selectRow).set("e_payeebank", bank);
            chooseEntry.get(selectRow).set("e_accountname", bank.get("name"));
            chooseEntry.get(selectRow).set("e_payeeaccbanknum", payAcc.get("number"));
        }
    }

    private void fillByPayEe(Object whichChoose, Object returnBatchContent) {
        EntryGrid entry = (EntryGrid) this.getControl("cas_transferapply_entry");
        DynamicObjectCollection chooseEntry = this.getModel().getEntryEntity("cas_transferapply_entry");
        if ("selectedrows".equals(whichChoose)) {
            int[] selectRows = entry.getSelectRows();
            for (int selectRow : selectRows) {
                fillByPayEeSingle(returnBatchContent, selectRow, chooseEntry);
            }
        } else {
            for (int i = 0; i < chooseEntry.size(); i++) {
                fillByPayEeSingle(returnBatchContent, i, chooseEntry);
            }
        }
    }

    /**
     * Sets the payee on one row and then derives its receiving account. The six payee account
     * fields are cleared before the lookup, so a payee without a default account ends up with an
     * empty account.
     */
    private void fillByPayEeSingle(Object returnBatchContent, int selectRow, DynamicObjectCollection chooseEntry) {
        DynamicObject org = (DynamicObject) returnBatchContent;
        chooseEntry.get(selectRow).set("e_payee", org);
        //重新赋值,清空以前保存的内容
        chooseEntry.get(selectRow).set("e_payeeaccbank",null);
        chooseEntry.get(selectRow).set("e_payeeaccbankid",null);
        chooseEntry.get(selectRow).set("e_payeeaccbanknum",null);
        chooseEntry.get(selectRow).set("e_useraccbank",null);
        chooseEntry.get(selectRow).set("e_payeebank",null);
        chooseEntry.get(selectRow).set("e_accountname",null);
        // The payee's primary key is cast to Long to look up its default receiving account, so it
        // must be a Long.
        DynamicObject defaultRecAccount = AccountBankHelper.getDefaultRecAccount((Long) org.getPkValue());
        if (defaultRecAccount != null) {
            chooseEntry.get(selectRow).set("e_payeeaccbank", defaultRecAccount);
            // Once an account is filled in automatically, the account name cell is locked on that
            // row.
            this.getView().setEnable(Boolean.FALSE,selectRow,"e_accountname");
            DynamicObject bank = defaultRecAccount.getDynamicObject("bank");
            if (bank != null) {
                chooseEntry.get(selectRow).set("e_payeebank", bank);
                chooseEntry.get(selectRow).set("e_accountname", bank.get("name"));
                chooseEntry.get(selectRow).set("e_payeeaccbanknum", defaultRecAccount.get("number"));
            }
        }
    }

    private void fillByPayAcc(Object whichChoose, Object returnBatchContent) {
        EntryGrid entry = (EntryGrid) this.getControl("cas_transferapply_entry");
        DynamicObjectCollection chooseEntry = this.getModel().getEntryEntity("cas_transferapply_entry");
        if ("selectedrows".equals(whichChoose)) {
            int[] selectRows = entry.getSelectRows();
            for (int selectRow : selectRows) {
                fillAccSingle(returnBatchContent, selectRow, chooseEntry);
            }
        } else {
            for (int i = 0; i < chooseEntry.size(); i++) {
                fillAccSingle(returnBatchContent, i, chooseEntry);
            }
        }
    }

    /**
     * Replaces the payer account on one row. Seven payer fields are cleared first, including
     * balance and last modify time. The account name cell is locked, and in a same-party transfer
     * so is the payee cell. Null content leaves the row with these fields cleared.
     */
    private void fillAccSingle(Object returnBatchContent, int selectRow, DynamicObjectCollection chooseEntry) {
        //重新赋值,清空以前保存的内容
        chooseEntry.get(selectRow).set("e_payeraccbank",null);
        chooseEntry.get(selectRow).set("e_payeraccbanknum",null);
        chooseEntry.get(selectRow).set("e_balance",null);
        chooseEntry.get(selectRow).set("e_payerbank",null);
        chooseEntry.get(selectRow).set("e_paymentchannel",null);
        chooseEntry.get(selectRow).set("e_acctshort",null);
        chooseEntry.get(selectRow).set("e_lastmodifytime",null);
        String type = (String) this.getModel().getValue("transfertype");
        this.getView().setEnable(Boolean.FALSE,selectRow,"e_accountname");
        if (TransferTypeEnum.SAME_TRANSFER.getValue().equals(type)) {
            this.getView().setEnable(Boolean.FALSE,selectRow,"e_payee");
        }
        DynamicObject bankAcc = (DynamicObject) returnBatchContent;
        if (bankAcc != null) {
            chooseEntry.get(selectRow).set("e_payeraccbank", returnBatchContent);
            chooseEntry.get(selectRow).set("e_payeraccbanknum", bankAcc.getString("number"));
            DynamicObject bank = (DynamicObject) bankAcc.get("bank");
            //设置账户余额
            DynamicObject currency = (DynamicObject) this.getModel().getValue("paycurrency");
            // The row's pay org and the header's pay currency must already be set, since their ids
            // feed the balance lookup below.
            DynamicObject org = (DynamicObject) this.getModel().getValue("e_payorg", selectRow);
            String balanceType = SystemParameterFcsHelper.getParameterString(org.getLong("id"), "balancevalue");
            // Calls the "getRunningBalance" business service with the org's "balancevalue"
            // parameter, the account id and the currency id. The untyped result is turned into a
            // BizBalanceModelBean by a JSON round trip.
            Object result = DispatchServiceHelper.invokeBizService("tmc", "fbp", "balanceModelService", "getRunningBalance", new Object[]{balanceType, bankAcc.getLong("id"), currency.getLong("id")});
            BizBalanceModelBean bizBalanceModelBean = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(result),BizBalanceModelBean.class);
            BigDecimal balance = bizBalanceModelBean.getAmount();
            // An empty amount is stored as zero. For example, a bean with a null amount gives
            // e_balance = 0.
            if (EmptyUtil.isEmpty(balance)) {
                balance = BigDecimal.ZERO;
            }
            chooseEntry.get(selectRow).set("e_balance", balance);
            //设置日期
            Date accountBankLastModifyTime = TransferEntryEdit.getAccountBankLastModifyTime(bankAcc.getLong("id"), currency.getLong("id"));
            chooseEntry.get(selectRow).set("e_lastmodifytime", accountBankLastModifyTime);
            // Bank, short name and payment channel are written only when the account has a bank.
            // The channel is computed from the e_paymentchannel combo control and this row's data.
            if (bank != null) {
                chooseEntry.get(selectRow).set("e_payerbank", bank);
                chooseEntry.get(selectRow).set("e_acctshort", bankAcc.get("name"));
                String defChannel = TransferEntryEdit.getPaymentChannelValue((ComboEdit) this.getControl("e_paymentchannel"), bankAcc, this.getModel(), selectRow);
                chooseEntry.get(selectRow).set("e_paymentchannel", defChannel);
            }
        }
    }

    /**
     * Writes the same value into the named field of each target row, without clearing or deriving
     * anything else.
     */
    private void fillByDefault(String fillName, Object whichChoose, Object returnBatchContent) {
        EntryGrid entry = (EntryGrid) this.getControl("cas_transferapply_entry");
        DynamicObjectCollection chooseEntry = this.getModel().getEntryEntity("cas_transferapply_entry");
        if ("selectedrows".equals(whichChoose)) {
            int[] selectRows = entry.getSelectRows();
            for (int selectRow : selectRows) {
                chooseEntry.get(selectRow).set(fillName, returnBatchContent);
            }
        } else {
            for (DynamicObject dynamicObject : chooseEntry) {
                dynamicObject.set(fillName, returnBatchContent);
            }
        }
    }

    private void fillByPayOrg(Object whichChoose, Object returnBatchContent) {
        EntryGrid entry = (EntryGrid) this.getControl("cas_transferapply_entry");
        DynamicObjectCollection chooseEntry = this.getModel().getEntryEntity("cas_transferapply_entry");
        // The transfer type is read once and applies to every row filled in this pass.
        String type = (String) this.getModel().getValue("transfertype");
        if ("selectedrows".equals(whichChoose)) {
            int[] selectRows = entry.getSelectRows();
            for (int selectRow : selectRows) {
                fillOrgSingle(returnBatchContent, selectRow, type, chooseEntry);
            }
        } else {
            for (int i = 0; i < chooseEntry.size(); i++) {
                fillOrgSingle(returnBatchContent, i, type, chooseEntry);
            }
        }
    }

    /**
     * Sets the pay org on one row and clears the payer account, balance, payer bank, payment
     * channel and short name tied to the previous org.
     */
    private void fillOrgSingle(Object returnBatchContent, int i, String type, DynamicObjectCollection chooseEntry) {
        chooseEntry.get(i).set("e_payorg",returnBatchContent);
        //重新赋值,清空以前保存的内容
        chooseEntry.get(i).set("e_payeraccbank",null);
        chooseEntry.get(i).set("e_balance",null);
        chooseEntry.get(i).set("e_payerbank",null);
        chooseEntry.get(i).set("e_paymentchannel",null);
        chooseEntry.get(i).set("e_acctshort",null);
        // In a same-party transfer the payee must be the paying org. So the payee is set to the
        // same org and locked, and the payee account is cleared and re-derived from that org's
        // default receiving account. Other transfer types leave the payee side untouched.
        if (TransferTypeEnum.SAME_TRANSFER.getValue().equals(type)) {
            chooseEntry.get(i).set("e_payee", returnBatchContent);
            this.getView().setEnable(Boolean.FALSE,i,"e_payee");
            this.getView().setEnable(Boolean.TRUE,i,"e_payeeaccbank");
            //重新赋值,清空以前保存的内容
            chooseEntry.get(i).set("e_payeeaccbank",null);
            chooseEntry.get(i).set("e_payeeaccbankid",null);
            chooseEntry.get(i).set("e_payeeaccbanknum",null);
            chooseEntry.get(i).set("e_useraccbank",null);
            chooseEntry.get(i).set("e_payeebank",null);

            chooseEntry.get(i).set("e_accountname",null);
            DynamicObject org = (DynamicObject) returnBatchContent;
            DynamicObject defaultRecAccount = AccountBankHelper.getDefaultRecAccount((Long) org.getPkValue());
            // With no default receiving account, the payee account fields stay cleared but remain
            // enabled for manual entry.
            if (defaultRecAccount != null) {
                chooseEntry.get(i).set("e_payeeaccbank", defaultRecAccount);
                this.getView().setEnable(Boolean.TRUE,i,"e_payeeaccbank");
                DynamicObject bank = defaultRecAccount.getDynamicObject("bank");
                if (bank != null) {
                    chooseEntry.get(i).set("e_payeebank", bank);
                    chooseEntry.get(i).set("e_accountname", bank.get("name"));
                    chooseEntry.get(i).set("e_payeeaccbanknum", defaultRecAccount.get("number"));
                }
            }
        }
    }

}
