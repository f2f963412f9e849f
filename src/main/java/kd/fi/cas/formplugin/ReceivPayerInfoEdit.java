/*
 * Drives a pop-up form where the user picks who pays and from which account. The payer type
 * arrives from the opening form and decides which payer picker is shown. Choices then cascade
 * through property-change handlers that fill the account number, bank and bank name. Three
 * instance flags are set when a value is filled by code, and they make some later change handlers
 * return early so that filling one field does not clear or re-query another. The pickers get their
 * filters when they open, based on the current payer type and payer. On OK, storeFields writes
 * payer and account identifiers into the model, and btnOk returns them to the parent form as a map
 * and closes.
 */
package kd.fi.cas.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.formplugin.common.DynamicFormPlugin;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.DynamicListHelper;
import kd.fi.cas.helper.LspWapper;
import kd.fi.cas.info.SCAccountInfo;

/**
 * 付款人信息弹性域插件
 */

public class ReceivPayerInfoEdit extends DynamicFormPlugin{
    /**
     * Entity name of the employee payee records queried by getErPayeeInfo.
     */
    public static final String ER_PAYEER = "er_payeer";
    /** 是否成功选择付款账号f7*/
    private boolean isSelectAcctBankF7 = false;
    /** 是否成功选择付款银行f7*/
    private boolean isSelectBankF7 = false;
    /** 是否成功选择员工收款信息f7*/
    private boolean isSelectErpayeef7F7 = false;
	
	/**
	 * Registers the OK button and the edit buttons of the two text fields so their clicks reach
	 * click(), and attaches the before-select filters of the three pickers.
	 */
	public void initialize() {
 		this.addClickListeners("btnok"); 		
		this.initF7();
		TextEdit payeracctbanknum= (TextEdit) this.getView().getControl("payeracctbanknum");
		payeracctbanknum.addButtonClickListener(this);
 
		TextEdit payerbank= (TextEdit) this.getView().getControl("payerbank");
		payerbank.addButtonClickListener(this);
 		
	}

	/**
	 * Each fill method only attaches a listener. The filters are computed when the picker opens,
	 * so they see the field values at that moment, not those at initialization.
	 */
	private void initF7(){
 		fillPayerAcctBank();
 		fillErPayeeF7();
 		fillOrgF7();
	}
	
	private void fillOrgF7(){
	 
        BasedataEdit orgF7=(BasedataEdit)this.getControl("orgf7");
        orgF7.addBeforeF7SelectListener(beforeF7SelectEvent ->{
           ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
           // Only organizations with enable = 1 and fisbankroll = 1 are offered.
           QFilter qFilter=new QFilter("enable", "=", "1");
           qFilter.and(new QFilter("fisbankroll", "=", "1"));
           showParameter.getListFilterParameter().setFilter(qFilter);
        });
	}
	
	private void fillErPayeeF7(){
		BasedataEdit erpayeeF7=(BasedataEdit)this.getControl("erpayeef7");
        erpayeeF7.addBeforeF7SelectListener(beforeF7SelectEvent->{
           ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
           // The user is read when the picker opens. With no user chosen, every record whose
           // status is 'C' is listed; otherwise only those whose payer is that user's id.
           DynamicObject user=this.getDynamicObject("userf7");
           QFilter uFilter=new QFilter("status", "=", 'C');
           if(user!=null){
              uFilter=uFilter.and(new QFilter("payer","=", user.getLong("id")));
           }
           showParameter.getListFilterParameter().setFilter(uFilter);
        });
	}
	
	private void fillPayerAcctBank(){
	   BasedataEdit f7_payeracctbank = (BasedataEdit)this.getControl("payeracctbankf7");
	   f7_payeracctbank.addBeforeF7SelectListener(beforeF7SelectEvent ->{
		   // The organization whose accounts are offered depends on the payer type. For supplier
		   // or customer it is the internal organization that BaseDataHelper links to that party
		   // under the form's org, for company it is orgf7, and for employee or other it stays
		   // null.
		   DynamicObject org=null;		 
		   if(this.isSupplier()){
			   DynamicObject supplier=this.getDynamicObject("supplierf7");
			   org=BaseDataHelper.getInternalOrg(this.getDynamicObject("org"),supplier);
		   }else if(this.isCustomer()){
			   DynamicObject customer =this.getDynamicObject("customerf7");
			   org=BaseDataHelper.getInternalOrg(this.getDynamicObject("org"),customer);
		   }else if(this.isCompany()){
			  org =this.getDynamicObject("orgf7");
		   }
		   
		   List<QFilter> filters=new ArrayList<>(3);
		   QFilter[] accountFilter=null;
		   // parameter1 is this form's own show parameter, so the org id stored in its custom
		   // params, and the virtual flag read from them, live on this pop-up and not on the
		   // picker.
		   FormShowParameter parameter1=this.getView().getFormShowParameter();
		   String payeeType=(String)this.getValue("asstacttype");
		   
		   // Without a payer type none of the type checks above matched, so the picker is
		   // cancelled with a hint instead of opening unfiltered.
		   if(StringUtils.isEmpty(payeeType)){
			   this.getView().showTipNotification(ResManager.loadKDString("请先选择付款人类型。", "ReceivPayerInfoEdit_3", "fi-cas-formplugin"));
			   beforeF7SelectEvent.setCancel(true);
			   return;
		   }
		   
		   // A resolved org limits accounts to those usable by it. A null org is allowed only for
		   // the other type, which gets the generic usable-account filter. An employee, or a
		   // supplier or customer with no internal org, is cancelled with a hint to pick the payer
		   // first.
		   if(org!=null){
			   parameter1.setCustomParam("org", org.getLong("id"));
			   //根据组织筛选银行账号
			   accountFilter=AccountBankHelper.getUsableAccountFilter((Long)org.getPkValue());		   
			   
		   }else if(!isOther()){
			   this.getView().showTipNotification(ResManager.loadKDString("请先选择付款人。", "ReceivPayerInfoEdit_0", "fi-cas-formplugin"));
			   beforeF7SelectEvent.setCancel(true);
			   return;
		   }else{
			   accountFilter=AccountBankHelper.getUsableFilter().toArray();
		   }
		   
		   // accountFilter is non-null here because both cancel paths return earlier.
		   filters.addAll(Arrays.asList(accountFilter));
		   Map<String,Object> paramMap = parameter1.getCustomParams();
           // When the opener passed virtual = true, only accounts with isvirtual = 1 remain; a
           // missing key or false adds nothing. The cast expects a Boolean value.
           if (paramMap.containsKey("virtual")){
               boolean virtual = (Boolean) paramMap.get("virtual");
               if (virtual){
                   QFilter virtualQFilter = new QFilter("isvirtual", "=", "1");
                   filters.add(virtualQFilter);
               }
           }

		   // The collected filters are handed to the picker through LspWapper, which wraps the
		   // event.
		   LspWapper lsp=new LspWapper(beforeF7SelectEvent);
		   lsp.setFilters(filters.toArray(new QFilter[0]));
	   });
	    
	}

	/**
	 * Only the first entry of the change set is read. The == test compares references, so it
	 * returns when both values are the same object or both are null, while equal but distinct
	 * objects still reach a handler. Supplier and customer share one handler because both resolve
	 * the payer's account the same way.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
 
		String key = e.getProperty().getName().toString();
		 
		ChangeData[] changeData = e.getChangeSet();
		Object newValue = changeData[0].getNewValue();
		Object oldValue = changeData[0].getOldValue();
		if (newValue == oldValue){
			return;
		}

		switch(key){
			case "supplierf7":
			case "customerf7":
				 supplierOrCustomerChanged((DynamicObject)newValue);
				break;
            case "userf7":
				 userF7Changed((DynamicObject)newValue);
				break;
            case "payeracctbankf7":
                 payerAcctBankF7Changed((DynamicObject)newValue);
                break;
            case "payeracctbanknum":
                 payeracctbanknumchanged((String)newValue);

                break;
            case "bebankf7":
                beBankF7Changed((DynamicObject)newValue);
                break;
            case "payerbank":
                 payerBankNameChanged((String)newValue);
                break;
            case "orgf7":
                 orgF7changed((DynamicObject)newValue);
                break;
            case "erpayeef7":
                 erPayeeF7Changed((DynamicObject)newValue);
                break;
            default:break;
		}
	} 
	
	/**
	 * Returns at once when isSelectAcctBankF7 is true. That flag is set by the account and
	 * employee-payee handlers, and no method here sets it back to false.
	 */
	private void payeracctbanknumchanged(String newValue){
	    if(isSelectAcctBankF7){
           return;
	    }
	    
    	// Only an account that came from bd_accountbanks is checked. If no account is selected, or
    	// its bankaccountnumber differs from the typed text (for example account 6222 with typed
    	// 6223), the account link and its form id are cleared while the typed number stays.
    	if(Objects.equals("bd_accountbanks", this.getString("payeraccformid"))){
            DynamicObject payerAccountBank=this.getDynamicObject("payeracctbankf7");
            if(payerAccountBank==null|| !Objects.equals(payerAccountBank.getString("bankaccountnumber"), newValue)){
               // The init bracket keeps these two writes from raising change events, so clearing
               // payeracctbankf7 does not run payerAcctBankF7Changed, which would blank the number
               // just typed.
               this.getModel().beginInit();
               this.setValue("payeraccformid", null);
               this.setValue("payeracctbankf7", null);
               this.getModel().endInit();
            }
   	 
    	}  
	}

    /**
     * Fills the account number and bank from the chosen employee payee record. isSelectAcctBankF7
     * is set first so that the number written below does not make payeracctbanknumchanged unlink
     * an account.
     */
    private void erPayeeF7Changed(DynamicObject erPayee){
       if(erPayee!=null){
        	 isSelectAcctBankF7=true;
             DynamicObject user=this.getDynamicObject("userf7");
        	 // When no user is chosen yet, the first bos_user whose name equals the record's
        	 // outpayer is filled in. isSelectErpayeef7F7 is set before that write so
        	 // userF7Changed returns instead of looking up a payee again and replacing this one.
        	 if(user==null){
        	     QFilter filter=new QFilter("name","=",erPayee.getString("outpayer"));
        	     DynamicObject []users= BusinessDataServiceHelper.load("bos_user", "id, name, number", new QFilter[]{filter});
        	     if(users!=null && users.length>0){
        	    	 isSelectErpayeef7F7=true;
        	    	 this.setValue("userf7",users[0]);
        	     }
        	 } 
             this.setValue("payeracctbanknum", erPayee.getString("payeraccount"));
             this.setValue("bebankf7", erPayee.getDynamicObject("payerbank"));
             
       }else{
           // Clearing the payee clears the number and bank, and clearing bebankf7 in turn clears
           // the bank name through beBankF7Changed.
           this.setValue("payeracctbanknum",null);
           this.setValue("bebankf7", null);
       }
    }
	
	/**
	 * Used for the company type. Choosing an organization selects its default pay account, and
	 * writing payeracctbankf7 runs payerAcctBankF7Changed, which fills the number. A null
	 * organization, or one without a default account, clears the three account fields. Skipped
	 * once isSelectAcctBankF7 is true.
	 */
	private void orgF7changed(DynamicObject newValue){
        if(isSelectAcctBankF7){
           return;
        }
        
    	DynamicObject org=(DynamicObject)newValue;
		if(org==null){
			this.setValue("payeracctbankf7",null);
			this.setValue("payeracctbanknum",null);
			this.setValue("payerbank", null);
			return;
	    }
		
        DynamicObject defaultPayAccount=AccountBankHelper.getDefaultPayAccount(org.getLong("id"));
        if(defaultPayAccount!=null){
              this.setValue("payeracctbankf7",defaultPayAccount);
              this.setValue("payerbank",defaultPayAccount.getString("bank.name"));
        }else{
              this.setValue("payeracctbankf7",null);
              this.setValue("payeracctbanknum",null);
              this.setValue("payerbank", null);
        }
	}
	
	/**
	 * Picks the user's default employee payee record and lets erPayeeF7Changed fill the account
	 * and bank. With no record, an existing payee is cleared, which clears the account fields
	 * through that handler; otherwise the account fields are cleared directly. Returns at once
	 * while isSelectErpayeef7F7 is true, which happens after erPayeeF7Changed has filled the user
	 * itself.
	 */
	private void userF7Changed(DynamicObject user){
		if(isSelectErpayeef7F7){
		   return;
		}
		if(user!=null){ 
			DynamicObject erPayeeInfo = getErPayeeInfo(user.getLong("id"), user.getLocaleString("name").getLocaleValue());
	 		if(erPayeeInfo != null){
	    		 this.setValue("erpayeef7", erPayeeInfo);
	    	}else{
	    		 if(this.getValue("erpayeef7")!=null){
	    			 this.setValue("erpayeef7",null);
	    		 }else{
	    	         this.setValue("payeracctbanknum",null);
	                 this.setValue("payerbank", null);
	    		 } 	
	    	}
	    }else{
	        this.setValue("erpayeef7", null);
	 	}
	}
	
    /**
     * Loads at most one er_payeer record for the user with status 'C' and enable = 1. Sorting by
     * isdefault descending puts a default record first, so a non-default record is returned only
     * when no default exists, and null when none match.
     */
    private DynamicObject getErPayeeInfo(long userId, String name) {
        DynamicObject defaultAccount = null;
        QFilter uFilter = new QFilter("payer", "=", userId);
        uFilter = uFilter.and(new QFilter("status", "=", 'C'));
        QFilter eFilter = new QFilter("enable", "=", "1");       
        QFilter[] qFilters = new QFilter[] { uFilter, eFilter };
        String selectFields = "id,name,payer,payeraccount,payeraccount01,payeraccount02,payerbank_id,payerbank.name,payerbank.number";
        //优先获取默认收款账号
        String orderBys="isdefault desc";
        DynamicObject[] defaultAccounts = BusinessDataServiceHelper.load(ER_PAYEER, selectFields, qFilters, orderBys, 1);
        if (defaultAccounts != null && defaultAccounts.length > 0) {
            defaultAccount = defaultAccounts[0];
        }

        return defaultAccount;
    }
	
	/**
	 * Copies the chosen account's number and bank name into the form, plus the opening
	 * organization name for the other type. It marks payeraccformid as bd_accountbanks so a later
	 * manual number edit can be checked against it. The flag is set before the number is written
	 * so that payeracctbanknumchanged does not undo the selection. A null account clears only the
	 * payer name and number.
	 */
	private void payerAcctBankF7Changed(DynamicObject acctBank){
	    if(acctBank==null){
 			 this.setValue("payername", null);
 			 this.setValue("payeracctbanknum", null);
 			 return;
        }
	    isSelectAcctBankF7=true;
 		if(this.isOther()){
			 this.setValue("payername", acctBank.getString("openorg.name"));	 
		} 
 		this.setValue("payeracctbanknum", acctBank.getString("bankaccountnumber"));
 		this.setValue("payeraccformid", "bd_accountbanks");
        this.setValue("payerbank",acctBank.getString("bank.name"));
        
	}
	
	/**
	 * Matches the typed bank name against bd_bebank records with enable = 1 and status 'C', and
	 * takes the first match into bebankf7; blank text or no match clears it. Skipped once
	 * isSelectBankF7 is true. beBankF7Changed sets that flag so that writing the name it derived
	 * does not trigger another lookup.
	 */
	private void payerBankNameChanged(String newValue){
        if(isSelectBankF7){
           return;
        }
        
    	if ( newValue != null && StringUtils.isNotBlank(newValue)) {
			QFilter qFilter = new QFilter("name", "=", newValue);
			qFilter = qFilter.and(new QFilter("enable", "=", "1"));
			qFilter = qFilter.and(new QFilter("status", "=", 'C'));
			QFilter[] qFilters = new QFilter[]{qFilter};
			DynamicObject[] colls = BusinessDataServiceHelper.load("bd_bebank", "id, name, number, basedatafield1", qFilters);
			if (colls != null && colls.length > 0) {
	          this.setValue("bebankf7", colls[0]);
			}else{
				this.setValue("bebankf7", null);
			}
    	}else{
    		this.setValue("bebankf7", null);
    	}
	}
	
	/**
	 * A cleared supplier or customer wipes every payer account field and sets payername to an
	 * empty string.
	 */
	private void supplierOrCustomerChanged(DynamicObject basedata){
		if (basedata == null) {
			this.setValue("payeracctbankf7", null);
			this.setValue("payeracctbanknum", null);
			this.setValue("bebankf7", null);
			this.setValue("payerbank", null);
			this.setValue("payername","");
			this.setValue("payeracctbank",null);
		} else{
            // If the party maps to an internal organization, its default pay account is selected,
            // which fills the number through payerAcctBankF7Changed. Otherwise the party's own
            // default bank info supplies the account number and bank.
            DynamicObject internalOrg=BaseDataHelper.getInternalOrg(this.getDynamicObject("org"), basedata);
   			if(internalOrg!=null){
   			   DynamicObject defaultPayAccount=AccountBankHelper.getDefaultPayAccount(((Long)internalOrg.getPkValue()));
   			   if(defaultPayAccount!=null){
   				   this.setValue("payeracctbankf7",defaultPayAccount);
   			   }else{
          			this.setValue("payeracctbanknum", null);
          			this.setValue("bebankf7", null);
          			this.setValue("payerbank", null);
   			   }
   		   }else{
               SCAccountInfo defaultBankInfo=BaseDataHelper.getDefaultBankInfo(basedata);
   			   if(defaultBankInfo!=null){
   			       this.setValue("payeracctbanknum", defaultBankInfo.getAccount());
   			       this.setValue("bebankf7", defaultBankInfo.getBeBank());
   			   }else{
  		 			 this.setValue("payeracctbanknum", null);
  		 			 this.setValue("bebankf7", null);
   			   }
   		   }
		}	
	}
	
	private void beBankF7Changed(DynamicObject beBank){
 	     if(beBank!=null){
 	     	 isSelectBankF7=true;
 	     	// The bank is reloaded from cache by key and type so its localized name is available
 	     	// before it is copied to payerbank.
 	     	beBank=BusinessDataServiceHelper.loadSingleFromCache(beBank.getPkValue(), beBank.getDynamicObjectType());
             this.setValue("payerbank", beBank.getLocaleString("name").getLocaleValue());
 	     }else{
 	     	  this.setValue("payerbank", null);
 	     }	 
	}

	/**
	 * The edit button of the account number opens a picker suited to the payer type. An employee
	 * gets the payee picker after a check that a user is chosen, a supplier or customer gets the
	 * party's bank info, and every other type gets the account picker.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		String key = c.getKey().toLowerCase();
        switch (key) {
          case "payeracctbanknum":
        	    if(this.isUser()){
        	    	DynamicObject obj = this.getDynamicObject("userf7");
 					if(obj == null){
 						this.getView().showTipNotification(ResManager.loadKDString("请先选择付款人！", "ReceivPayerInfoEdit_1", "fi-cas-formplugin"));
 						return ;
 					}     				 
 					BasedataEdit erpayeef7 = (BasedataEdit)this.getControl("erpayeef7");
 					erpayeef7.click();
        			break;
        	    }
        		if(this.isSupplier()){
					this.showBankInfoF7("supplier");
        		} else if(this.isCustomer()){
					this.showBankInfoF7("customer");
        		} else{        		 
	 				BasedataEdit payeeacctbankf7 = (BasedataEdit)this.getControl("payeracctbankf7");
	 				payeeacctbankf7.click();
        		 } 
        		break;
          case "payerbank":
			  // The bank name's edit button opens the bank picker; the picked bank then fills the
			  // name through beBankF7Changed.
			  BasedataEdit bebankf7 = (BasedataEdit)this.getControl("bebankf7");
			  bebankf7.click();
			  break;
            case "btnok":               
                this.btnOk();
                break;
            default: break;
       }
	}
	
	/**
	 * f7type is "supplier" or "customer", so the field read is supplierf7 or customerf7. A party
	 * linked to an internal organization uses the internal account picker. Otherwise the party
	 * must have default bank info, and its bank list opens with the callback id payeraccountbank,
	 * which closedCallBack handles.
	 */
	private void showBankInfoF7(String f7type){
	 	DynamicObject obj = (DynamicObject) this.getDynamicObject(f7type+"f7");
		if(obj == null){
			this.getView().showTipNotification(ResManager.loadKDString("请先选择付款人！", "ReceivPayerInfoEdit_1", "fi-cas-formplugin"));
			return ;
		}
		
		DynamicObject internalOrg=BaseDataHelper.getInternalOrg(this.getDynamicObject("org"), obj);
		if(internalOrg!=null){
           BasedataEdit payeeacctbankf7 = (BasedataEdit)this.getControl("payeracctbankf7");
 		   payeeacctbankf7.click();
		}else{
          SCAccountInfo defaultBankInfo=BaseDataHelper.getDefaultBankInfo(obj);
          if(defaultBankInfo==null){
		        this.getView().showTipNotification(ResManager.loadKDString("请维护对应客商的银行信息。", "ReceivPayerInfoEdit_2", "fi-cas-formplugin"));
		        return;
		    }
	  
		   ListShowParameter lsp = null;
		   if ("supplier".equals(f7type)){
             lsp=DynamicListHelper.getSupplierBankInfoShowParameter(obj.getPkValue());
           }
		   else{
             lsp=DynamicListHelper.getCustomerBankInfoShowParameter(obj.getPkValue());
           }
		   CloseCallBack closeCallBack=new CloseCallBack(this,"payeraccountbank");
           lsp.setCloseCallBack(closeCallBack);
	       this.getView().showForm(lsp);
		}
	}
	
    /**
     * Only the payeraccountbank callback is handled, and a closed list with no return data changes
     * nothing. The first selected entry's key is loaded as bank info for the current payer type
     * and bound to the form; the cast expects a Long key.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
       super.closedCallBack(closedCallBackEvent);
       String actionId = closedCallBackEvent.getActionId();
       if("payeraccountbank".equals(actionId)){
           SCAccountInfo scAccountInfo;
           Object returnData=closedCallBackEvent.getReturnData();
           if(returnData!=null){
                ListSelectedRowCollection rowInfo = (ListSelectedRowCollection)returnData;
                Object entryKey=rowInfo.getEntryPrimaryKeyValues()[0];
                String asstActType = (String)this.getModel().getValue("asstacttype");
                scAccountInfo=BaseDataHelper.loadBankInfo(asstActType, (Long)entryKey);
    	        this.bindBankInfo(scAccountInfo);
           }
       }
    }
    
    /**
     * A null result clears payeebanknum, recaccbankname and bebankf7; a found result sets the
     * account number and bank.
     */
    private void bindBankInfo(SCAccountInfo scAccountInfo){
	    if(scAccountInfo==null){
		   this.setValue("payeebanknum",null);
		   this.setValue("recaccbankname",null);
		   this.setValue("bebankf7",null);
	    }else{
	       this.setValue("payeracctbanknum",scAccountInfo.getAccount());	        	     
     	   this.setValue("bebankf7", scAccountInfo.getBeBank());
	    }
	}
	
    /**
     * storeFields must run first because it writes payer, payerformid, payeraccformid and
     * payeracctbank into the model that the map reads next. The bank object from bebankf7 is
     * returned under payerbank, and the name text from payerbank under payerbankname.
     */
    private void btnOk(){
    	  String payernumber=this.storeFields();
    	  Map<String,Object> resultMap = new HashMap<>();
    	  resultMap.put("payernumber", payernumber);
    	  IDataModel model =this.getModel();
          resultMap.put("payerformid", model.getValue("payerformid"));        
          resultMap.put("payer", model.getValue("payer"));
          resultMap.put("payername", model.getValue("payername"));
          resultMap.put("payeraccformid", model.getValue("payeraccformid"));
          resultMap.put("payeracctbank", model.getValue("payeracctbank"));
          resultMap.put("payeracctbanknum", model.getValue("payeracctbanknum"));
          resultMap.put("payerbank", model.getValue("bebankf7"));
          resultMap.put("payerbankname", model.getValue("payerbank"));          
          this.getView().returnDataToParent(resultMap);
	 	  this.getView().close();
    }
    
    /**
     * Resets payer to 0 and payername to a single space before the chosen party, if any,
     * overwrites them.
     */
    private void setDefault(){
       this.setValue("payer", 0);	 
       this.setValue("payername", " ");
	}
    
    /**
     * Writes the payer form id, payer key and name for the current type, and returns the party's
     * number. It returns an empty string when no party is chosen or the type is other. For the
     * other type, payer and payername are left as typed.
     */
    private String storeFields(){
    	String payernumber="";
    	if(isSupplier()){
			 this.setValue("payerformid","bd_supplier");			 
			 this.setDefault();
			 if(this.getValue("supplierf7")!=null){
				 DynamicObject supplier=this.getDynamicObject("supplierf7");
				 this.setValue("payer",supplier.getPkValue());
 				 this.setValue("payername", supplier.get("name"));
 				 payernumber= supplier.getString("number");
			 } 
		}else if(isCustomer()){	     		 
	         this.setDefault();
	         this.setValue("payerformid","bd_customer");		         
		     if(this.getValue("customerf7")!=null){
		    	 DynamicObject customer=this.getDynamicObject("customerf7");
				 this.setValue("payer",customer.getPkValue());
 				 this.setValue("payername", customer.get("name"));	
 				 payernumber= customer.getString("number");
		     }	     		
		}else if(isUser()){
			this.setDefault();
		    this.setValue("payerformid","bos_user");
			if(this.getValue("userf7")!=null){
				 DynamicObject user=this.getDynamicObject("userf7");
				 this.setValue("payer",user.getPkValue());
				 this.setValue("payername", user.get("name"));
				 payernumber= user.getString("number");
			 }
		}else if(isOther()){
			this.setValue("payerformid","other");
		}else if(isCompany()){
			this.setDefault();
			this.setValue("payerformid","bos_org");	
			if(this.getValue("orgf7")!=null){
				 DynamicObject org=this.getDynamicObject("orgf7");
				 this.setValue("payer",org.getPkValue());
				 this.setValue("payername", org.get("name"));
				 payernumber= org.getString("number");
			 }
		}
		
        //付款账号
		if(this.isUser()){
			// An employee's account is the payee record, stored with form id er_payeer; with no
			// payee the account fields here are left unchanged.
			if(this.getValue("erpayeef7")!=null){
				this.setValue("payeraccformid", "er_payeer");	
				DynamicObject erAcctBank=this.getDynamicObject("erpayeef7");
				this.setValue("payeracctbank",erAcctBank.getPkValue());
			}
		}else{
			// For the remaining types, a selected account is stored with bd_accountbanks, and no
			// account sets the form id to other so the number counts as typed text.
			if(this.getValue("payeracctbankf7")!=null){
               this.setValue("payeraccformid", "bd_accountbanks");		
               DynamicObject acctBank=this.getDynamicObject("payeracctbankf7");
               this.setValue("payeracctbank", acctBank.getPkValue()); 
			}else{
			 	this.setValue("payeraccformid","other");
			}
		}
		
		// This runs for every type, so an account left in payeracctbankf7 overrides payeracctbank
		// and the number even after the employee branch above. For example, an employee with both
		// a payee and an account ends with the account's key and number.
		if(this.getValue("payeracctbankf7")!=null){
	 	       DynamicObject acctBank=this.getDynamicObject("payeracctbankf7");
	 	       this.setValue("payeracctbank", acctBank.getPkValue()); 
	 	       this.setValue("payeracctbanknum", acctBank.get("bankaccountnumber")); 
		}
		return  payernumber;
    }
    
    /**
     * Takes the payer type from the asstActType custom parameter of the opener. Without a parent
     * view, or without an org property on the parent model, the method stops after setting the
     * type, so org is not copied and the payer pickers keep their default visibility.
     */
    @Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
 		Map<String, Object> paramMap = parameter.getCustomParams();// 获得主动态域上下文传值Map
 		IDataModel model = this.getModel();

		String  asstActType = (String) paramMap.get("asstActType");

 		model.setValue("asstacttype", asstActType);
	 
		IFormView parentView = this.getView().getParentView();
		if (parentView == null) {
			return;
		}

 		IDataModel parentModel = parentView.getModel();
		IDataEntityProperty orgProperty = parentModel.getProperty("org");
		if (orgProperty == null) {
			return;
		}
		model.setValue("org", parentModel.getValue("org"));
 		this.initPayerF7(asstActType);	
 		// When editing an existing value rather than adding one, each property that also exists on
 		// the parent model is copied by name. The fields whose names differ are then mapped:
 		// payerbankname to payerbank, f7_payerbank to bebankf7 and payeracctbank to
 		// payeracctbankf7.
 		if(parameter.getStatus()!=OperationStatus.ADDNEW){	
 		   DataEntityPropertyCollection properties=model.getDataEntityType().getProperties();
 		   Iterator<IDataEntityProperty> iterator = properties.iterator();
 		   while (iterator.hasNext()){
            	IDataEntityProperty property=iterator.next();    
            	String propName = property.getName();
            	if(parentModel.getProperty(propName) ==null) continue;
            	this.setValue(propName, parentModel.getValue(propName));
 		    }
 		   
 		   this.setValue("payerbank", parentModel.getValue("payerbankname"));
 		   this.setValue("bebankf7", parentModel.getValue("f7_payerbank"));
 		   this.setValue("payeracctbankf7", parentModel.getValue("payeracctbank"));

 		   // loadFields then moves the stored payer key into the picker of the current type.
 		   this.loadFields();
 		   String sourceBillType=(String)parentModel.getValue("sourcebilltype");
 		   // For these source bill types the payer picker of the current type is disabled, or the
 		   // payer name for the other type, so the payer stays as the source set it.
 		   if("ar_finarbill".equals(sourceBillType)||"sm_salorder".equals(sourceBillType)||
 				  "fca_transdownbill".equals(sourceBillType)||"lc_present".equals(sourceBillType)){
 			   	  if(this.isSupplier()){
 			 		 this.getView().setEnable(false, new String[]{"supplierf7"});
				  }else if(this.isCustomer()){
					 this.getView().setEnable(false, new String[]{"customerf7"});
				  }else if(this.isUser()){
					 this.getView().setEnable(false, new String[]{"userf7"});
				  }else if(this.isCompany()){
					 this.getView().setEnable(false, new String[]{"orgf7"});
				  }else if(this.isOther()){
					 this.getView().setEnable(false, new String[]{"payername"});
				  }					 
 		   }
 		}
 	}
    
    /**
     * The payer key is written into the picker of the current type. The other type has no picker
     * and is skipped, and a blank payer changes nothing.
     */
    private void loadFields(){
	   Object payer=this.getValue("payer");
	   if(StringUtils.isNotBlank(payer)){
	       if(this.isSupplier()){
		      this.setValue("supplierf7", payer);
		   }else if(this.isCustomer()){
		      this.setValue("customerf7", payer);
		   }else if(this.isUser()){
			  this.setValue("userf7", payer);
		   }else if(this.isCompany()){
			  this.setValue("orgf7", payer);
		   }
	   }
   	   
    }
    
  	/**
  	 * Shows only the payer input of the current type and hides the rest; at most one branch
  	 * applies because each check compares asstacttype with a single enum value. For the other type
  	 * the name is typed directly, and the account number's edit button is hidden so the number can
  	 * only be typed.
  	 */
  	private void initPayerF7(String asstActType){
  	 
		if(this.isSupplier()){			 
		    this.getView().setVisible(false, new String[]{
		    		"customerf7",
		    		"userf7",
		    		"payername",
		    		"orgf7"
		    	});
		    this.getView().setVisible(true, new String[]{"supplierf7"});
		}
		if(this.isCustomer()){
		    this.getView().setVisible(false, new String[]{
		    		"supplierf7",
		    		"userf7",
		    		"payername",
		    		"orgf7"
		    	});
		    this.getView().setVisible(true, new String[]{"customerf7"});
		}
		if(this.isUser()){				
		    this.getView().setVisible(false, new String[]{
		    		"supplierf7",
		    		"customerf7",	
		    		"payername",
		    		"orgf7"
		    	});
		    this.getView().setVisible(true, new String[]{"userf7"});
		}
		if(this.isOther()){
		    this.getView().setVisible(false, new String[]{
		    			"supplierf7",
		    			"customerf7",
		    			"userf7",
		    			"orgf7"
		    	});
		    this.getView().setVisible(true, new String[]{"payername"});
		    Map<String, Object> map = new HashMap<>();
            Map<String, Object> style = new HashMap<>();
            style.put("showEditButton",Boolean.FALSE);//隐藏按钮
            map.put("item", style);
            this.getView().updateControlMetadata("payeracctbanknum", map);
		}	
		
		if(this.isCompany()){		 
		    this.getView().setVisible(false, new String[]{
		    		"supplierf7",
		    		"customerf7",
		    		"userf7",
		    		"payername"
		    	});
		    this.getView().setVisible(true, new String[]{"orgf7"});
		}	
    }
    
    
	private boolean isOther() {
		return isAimType(AsstActTypeEnum.OTHER);
	}
	
	private boolean isCompany(){
		return isAimType(AsstActTypeEnum.COMPANY);
	}
	
	private boolean isSupplier() {
		return isAimType(AsstActTypeEnum.SUPPLIER);
	}
	
	private boolean isCustomer(){
		return isAimType(AsstActTypeEnum.CUSTOMER);
	}
	
	private boolean isUser(){
		return isAimType(AsstActTypeEnum.EMPLOYEE);
	}
	

	/**
	 * Calls equals on the enum's value, so a null or unknown asstacttype makes every type check
	 * false.
	 */
	private boolean isAimType(AsstActTypeEnum asstactType) {
		Object payeeType = this.getValue("asstacttype");
		return asstactType.getValue().equals(payeeType);
	}
	
}
