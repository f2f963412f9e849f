/*
 * Drives the receipt information change bill form. A new bill is filled from the source bill named
 * by the "sourceType" and "sourceId" show parameters: a cas_paybill fills row 0 of the entrys
 * entry, and a cas_agentpaybill rebuilds the rows from its selected entries. propertyChanged keeps
 * each row's after-change bank picker, bank name, province, city and bank number in step, and lets
 * a row change either the payee name or the account number but not both. The isSelectBankF7 flag
 * is shared by the afterrecerbank and afterrecerbankname branches to stop them from triggering
 * each other. Save and submit for payment sources are cancelled when no row holds any after-change
 * value.
 */
package kd.fi.cas.formplugin.changebill;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PayInfoChgHelper;
import kd.fi.cas.util.EmptyUtil;

public class RecInfoChgEdit extends AbstractBillPlugIn {
	
	// while a picked bank writes its name, that bank name edit does not look the bank up by name
	private  boolean isSelectBankF7 = false;
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // A click on the bank name text field is handled in click, which opens the bank picker.
        this.addClickListeners("afterrecerbankname");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        if ("afterrecerbankname".equals(key)) {
            // The bank is cleared before the picker opens; this runs propertyChanged with a null
            // bank, which blanks the province, city and bank number.
            this.getModel().setValue("afterrecerbank", null);
  		    BasedataEdit changeBankF7 = this.getControl("afterrecerbank");
  		    changeBankF7.click();
        }
    }
    
    @Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DynamicObjectCollection  dynamicObjects = this.getModel().getEntryEntity("entrys");
		if(EmptyUtil.isNoEmpty(dynamicObjects)) {
			for(int i=0;i<dynamicObjects.size();i++) {
				DynamicObject dynamicObject = dynamicObjects.get(i);
				DynamicObject bank = dynamicObject.getDynamicObject("afterrecerbank");
				String bankName = dynamicObject.getString("afterrecerbankname");
				// On load, a row's name is filled from its bank only when a bank is set and the
				// stored name is the empty string.
				if(bank != null && "".equals(bankName)) {
					this.getModel().setValue("afterrecerbankname", bank.getString("name"), i);
				}
			}
		}
	}

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        String sourceType = (String) formShowParameter.getCustomParam("sourceType");
        Long sourceId = (Long) formShowParameter.getCustomParam("sourceId");
        String changeCause=(String)formShowParameter.getCustomParam("changeCause");

        // If either parameter is missing, the new bill keeps its defaults, and remark and
        // alterationuser are not set either.
        if (sourceType == null || sourceId == null) {
            return;
        }
        DynamicObject bizBill = BusinessDataServiceHelper.loadSingle(sourceId, sourceType);
        BillModel model = (BillModel) this.getModel();
        model.setValue("billstatus", "A");
        model.setValue("sourcebillno", bizBill.get("billno"));
        model.setValue("payeetype", bizBill.get("payeetype"));
        // chgtype is always "recchg" here, and the source type is written to both sourcetype and
        // sourcebilltype.
        model.setValue("chgtype", "recchg");
        model.setValue("sourcetype", sourceType);
        model.setValue("sourcebilltype", sourceType);
        model.setValue("sourcebillid", sourceId);
        model.setValue("org", bizBill.getDynamicObject("org").getLong("id"));
        model.setValue("sourcecurrency", bizBill.getDynamicObject("currency").getLong("id"));
        model.setValue("applyuser", Long.valueOf(RequestContext.get().getUserId()));

        // A payment bill has a single payee, so its values go into entry row 0, the row the new
        // bill already has.
        if ("cas_paybill".equals(sourceType)) {
            model.setValue("usage", bizBill.getString("usage"), 0);
            model.setValue("actpayamt", bizBill.get("actpayamt"), 0);
            model.setValue("recer", bizBill.get("payeename"), 0);
            model.setValue("recerid", bizBill.get("payee"), 0);
            model.setValue("recername", bizBill.get("recaccbankname"), 0);
            model.setValue("recacctbank", bizBill.get("payeebanknum"), 0);
            model.setValue("recerbank", bizBill.get("payeebank"), 0);
            model.setValue("payeebankname", bizBill.get("payeebankname"), 0);
            model.setValue("recprovince", bizBill.get("recprovince"), 0);
            model.setValue("reccity", bizBill.get("reccity"), 0);
            model.setValue("recbanknumber", bizBill.get("recbanknumber"), 0);
            
        }
        else if ("cas_agentpaybill".equals(sourceType)) {
            DynamicObjectCollection entry = bizBill.getDynamicObjectCollection("entry");
            // "selectEntryRows" is a JSON array of agent-payment entry ids. An absent or empty
            // array keeps every entry; otherwise only the entries whose id is in the array are
            // kept.
            Object selectEntryRowStr = formShowParameter.getCustomParam("selectEntryRows");
            List<Object> selectEntryRows = new ArrayList(10);
            if (!EmptyUtil.isEmpty(selectEntryRowStr)) {
            	selectEntryRows = JSONArray.parseArray(selectEntryRowStr.toString(), Object.class);
            }
            
            List<DynamicObject> selectAgtEntryDo = new ArrayList();
            for (DynamicObject rowDO : entry) {
                if (selectEntryRows.size() < 1 || selectEntryRows.contains(rowDO.getPkValue())) {
                    selectAgtEntryDo.add(rowDO);
                }
            }
            // When the helper returns true, each row's amount is written as zero instead of the
            // entry's e_amount.
            boolean needEncrypVisable = PayInfoChgHelper.isNeedEncrypVisable(bizBill);

            // Existing entry rows are removed first, so the entry holds only the rows built below.
            this.getModel().deleteEntryData("entrys");
            TableValueSetter vs = new TableValueSetter( new String[0]);
            // The order of the fields must match the order of the values in each addRow call;
            // moving one field without the other shifts data into the wrong columns.
            vs.addField("actpayamt", new Object[0])
                    .addField("recer", new Object[0])
                    .addField("recerid", new Object[0])
                    .addField("recername", new Object[0])
                    .addField("payeetype", new Object[0])
                    .addField("recacctbank", new Object[0])
                    .addField("payeebankname", new Object[0])
                    .addField("usage", new Object[0])
                    .addField("sourceentryid", new Object[0])
                    .addField("recprovince", new Object[0])
                    .addField("reccity", new Object[0])
                    .addField("recbanknumber", new Object[0]);
            for (DynamicObject selectAgtEntry : selectAgtEntryDo) {
                // An entry without a payee gets an empty payee name and payee id 0.
                vs.addRow(needEncrypVisable ? BigDecimal.ZERO : selectAgtEntry.getBigDecimal("e_amount")
                        ,EmptyUtil.isEmpty(selectAgtEntry.get("payee")) ? "" :selectAgtEntry.getDynamicObject("payee").getString("name")
                        ,EmptyUtil.isEmpty(selectAgtEntry.get("payee")) ? 0: selectAgtEntry.getDynamicObject("payee").getPkValue()
                        ,selectAgtEntry.get("payeename")
                        ,bizBill.get("payeetype")
                        ,selectAgtEntry.get("payeeacctbank")
                        ,selectAgtEntry.get("payeebankname")
                        ,selectAgtEntry.get("e_remark")
                        ,selectAgtEntry.getPkValue()
                        ,selectAgtEntry.get("recprovince")
                        ,selectAgtEntry.get("reccity")
                        ,selectAgtEntry.get("payeebanknumber")
                        
                );
            }
            // The rows are created in one batch between beginInit and endInit, the model's
            // initialization mode.
            model.beginInit();
            model.batchCreateNewEntryRow("entrys", vs);
            model.endInit();
        }
        // changeCause becomes the remark, and the current user is recorded as the alteration user,
        // as was done earlier for applyuser.
        model.setValue("remark", changeCause);
        model.setValue("alterationuser", Long.valueOf(RequestContext.get().getUserId()));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyname = e.getProperty().getName();
        switch (keyname) {
            // Example: when the original payee name is "A" and the user types "B",
            // changerecacctbank is locked on that row. Clearing the field, or typing "A" again,
            // unlocks it. The changerecacctbank branch below does the same in reverse against
            // recacctbank, so a row can change the name or the account number, but not both.
            case "afterrecername": {
                String newRecAcctName = (String)e.getChangeSet()[0].getNewValue();
                int rowRecIndex = e.getChangeSet()[0].getRowIndex();
                if (CasHelper.isEmpty(newRecAcctName)) {
                    this.getView().setEnable(Boolean.valueOf(true), rowRecIndex, new String[]{"changerecacctbank"});
                    return;
                }
                String recerName =(String)this.getModel().getValue("recername", rowRecIndex);
                if (recerName.equals(newRecAcctName)) {
                    this.getView().setEnable(Boolean.valueOf(true), rowRecIndex, new String[]{"changerecacctbank"});
                    return;
                }
                this.getView().setEnable(Boolean.valueOf(false), rowRecIndex, new String[]{"changerecacctbank"});
                break;
            }
            case "changerecacctbank": {
                String newRecAcctBank =(String)e.getChangeSet()[0].getNewValue();
               int  rowIndex = e.getChangeSet()[0].getRowIndex();
                if (CasHelper.isEmpty(newRecAcctBank)) {
                    this.getView().setEnable(Boolean.valueOf(true), rowIndex, new String[]{"afterrecername"});
                    return;
                }
                String recAcctBank = (String)this.getModel().getValue("recacctbank", rowIndex);
                if (newRecAcctBank.equals(recAcctBank)) {
                    this.getView().setEnable(Boolean.valueOf(true), rowIndex, new String[]{"afterrecername"});
                    return;
                }
                this.getView().setEnable(Boolean.valueOf(false), rowIndex, new String[]{"afterrecername"});
                break;
            }
            case "afterrecerbank": {
                DynamicObject newAfterBank = (DynamicObject)e.getChangeSet()[0].getNewValue();
                int index = e.getChangeSet()[0].getRowIndex();
                if (newAfterBank != null) {
                	// The flag is true only while the picked bank writes its name, then reset, so
                	// later typed names still trigger the bank lookup.
                	isSelectBankF7 = true;
                	this.getModel().setValue("afterrecerbankname", newAfterBank.getString("name"), index);
                	isSelectBankF7 = false;
    	            this.getModel().setValue("afterrecprovince", newAfterBank.getString("provincetxt"), index);
    	            this.getModel().setValue("afterreccity", newAfterBank.getString("citytxt"), index);
    	            this.getModel().setValue("afterrecbanknumber", newAfterBank.getString("union_number"), index);
                 } else {
                	   // These clears pass no row index, unlike the writes in the branch above.
                	   this.getModel().setValue("afterrecprovince", null);
       	               this.getModel().setValue("afterreccity", null);
       	               this.getModel().setValue("afterrecbanknumber", null);
               	}
                
                break;
            }
            case "afterrecerbankname": {
            	if(isSelectBankF7) {
            		return;
            	}
            	String bankName = (String) e.getChangeSet()[0].getNewValue();
    			// A typed name is matched exactly against bd_bebank names. On a match, setting
    			// afterrecerbank re-enters the branch above, which fills the province, city and
    			// bank number and rewrites the name under the flag. With no match, the bank and
    			// its derived fields are cleared.
    			QFilter qFilterName = new QFilter("name", "=", bankName);
    			DynamicObject beBank = BusinessDataServiceHelper.loadSingle("bd_bebank", new QFilter[] { qFilterName });
    			if (beBank != null) {
					this.getModel().setValue("afterrecerbank", beBank);
    			} else {
    				 this.getModel().setValue("afterrecerbank", null);
      	             this.getModel().setValue("afterrecprovince", null);
      	             this.getModel().setValue("afterreccity", null);
      	             this.getModel().setValue("afterrecbanknumber", null);
    			}
            	break;
            }
            default:
        }
        
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // The check runs only for save and submit, and only when the source is an agent payment
        // bill or a payment bill.
        if ("save".equals(key) || "submit".equals(key)) {
            Object sourceType = this.getModel().getValue("sourcetype");
            if ("cas_agentpaybill".equals(sourceType) || "cas_paybill".equals(sourceType)) {
                DynamicObjectCollection entrys = this.getModel().getEntryEntity("entrys");
                boolean ischange = false;
                for (DynamicObject info : entrys) {
                    Object afterRecerName = info.get("afterrecername");
                    Object changeRecacctBank = info.get("changerecacctbank");
                    
                    String afterRecerBank = info.getString("afterrecerbankname");
                    Object afterUsage = info.get("afterusage");
                    // A row counts as changed when any of its four after-change fields is
                    // non-empty. One changed row is enough: with three rows where only row 2 has
                    // afterusage, the save goes ahead.
                    if (!EmptyUtil.isEmpty(afterRecerName) || !EmptyUtil.isEmpty(changeRecacctBank) 
                    		|| !EmptyUtil.isEmpty(afterRecerBank) || !EmptyUtil.isEmpty(afterUsage)) {
                        ischange = true;
                        continue;
                        
                    }
                }
                if (!ischange) {
                    getView().showTipNotification(ResManager.loadKDString("支付信息无变更，请重新填写。", "RecInfoChgEdit_0", "fi-cas-formplugin", new Object[0]));
                    // Cancelling here stops the save or submit after the tip has been shown.
                    args.setCancel(true);
                }
            }
        }
    }
}
