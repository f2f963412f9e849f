/*
 * Turns an import payload into loaded base-data objects and numbers. `importData` holds header
 * values by field key and entry rows as a JSON array under the entry property's name.
 * `loadBasedata` finds the field's JSON in the header or in one entry row, works out which
 * base-data entity to search, and builds a number and/or name filter. It then loads the match from
 * cache. Every "not found" or "bad number" case ends in `addErrMessage`, which throws
 * `KDBizException`. So `loadBasedata` returns null only when the field itself is absent from the
 * payload.
 */
package kd.fi.cas.formplugin.importplugin.importservice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cas.util.EntityMetadataUtils;

public class ImportHelper {
	 /**
	  * Raw import payload: a base-data field is a JSONObject carrying "number" and/or "name" (bank
	  * accounts use "bankaccountnumber"), and entry fields live inside the rows of the entry
	  * JSONArray.
	  */
	 private Map<String,Object> importData;
	 private String entityKey;
	 
	 public ImportHelper(String entityKey,Map<String,Object> importData) {
		 this.importData =importData;
		 this.entityKey = entityKey;
	 }
	 
	 /**
	  * Header-level lookup; row index 0 also selects the header wording in error messages.
	  */
	 public DynamicObject loadBasedata(String key) {
		 return loadBasedata(key,0);
	 }
	 
	 public DynamicObject loadBasedata(String key,int rowIndex) {
		 return loadBasedata(key, rowIndex, null);
	 }
	 
	 /**
	  * `selectors` defaults to "id" plus the target entity's name and number properties. For an
	  * entry field, the JSON is read from entry row `rowIndex` instead of the header.
	  */
	 public DynamicObject loadBasedata(String key,int rowIndex,String selectors) {
		 BasedataProp property = (BasedataProp)EntityMetadataUtils.getProperty(entityKey, key);
		 String basedataEntityKey = property.getBaseEntityId();
		 JSONObject row = null;
		 JSONObject basedataJsonInfo = (JSONObject)importData.get(key);
		 MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityKey);
		 if(EntityMetadataUtils.isEntryField(dataEntityType,key)) {
			 EntryProp entryProp = EntityMetadataUtils.getEntryProp(dataEntityType);
			 JSONArray entryData = (JSONArray)importData.get(entryProp.getName());
			 row = (JSONObject)entryData.get(rowIndex);
			 basedataJsonInfo =(JSONObject) row.get(key);
		 }
		 // For an item-class field, the entity to search is not fixed by metadata: it is the value
		 // of the companion type field, read from the header and then overridden by the same entry
		 // row when the type field sits on the entry.
		 if(property instanceof ItemClassProp ) {
			 String typePropName = ((ItemClassProp)property).getTypePropName();
			 DynamicProperty typeProperty =EntityMetadataUtils.getProperty(entityKey, typePropName);
			 basedataEntityKey = (String)importData.get(typeProperty.getName());
			 if(EntityMetadataUtils.isEntryField(dataEntityType,typePropName) && row != null) {
				 basedataEntityKey =(String)row.get(typeProperty.getName());
			 }
		 }
		 
		 // A field missing from the payload is not an error; the caller gets null and decides.
		 if(basedataJsonInfo == null) {
			 return null;
		 }
		 String number = null;
		 String name = null;
		 BasedataEntityType basedataEntityType = (BasedataEntityType)MetadataServiceHelper.getDataEntityType(basedataEntityKey);
		 String nameProperty = basedataEntityType.getNameProperty();
		 String numberProperty = basedataEntityType.getNumberProperty();
		 
		 if(selectors == null) {
			 selectors = String.join(",", "id",nameProperty,numberProperty);
		 }
		 String numberStr = "number";
		 // Bank-account references carry their code under "bankaccountnumber", so only the JSON
		 // key changes here. The filter below still uses the entity's declared number property.
		 if("bd_accountbanks".equals(basedataEntityKey)) {
			 numberStr = "bankaccountnumber";
		 }
		 
	     // When both keys are present, the filter requires both to match. When neither key is
	     // present, the import stops with the entity's display name in the message.
	     if (basedataJsonInfo.containsKey(numberStr) && basedataJsonInfo.containsKey("name")) {
	            number = basedataJsonInfo.getString(numberStr);
	            name = basedataJsonInfo.getString("name");
	     } else if (basedataJsonInfo.containsKey(numberStr)) {
	            number = basedataJsonInfo.getString(numberStr);
	     } else if (basedataJsonInfo.containsKey("name")){
	            name = basedataJsonInfo.getString("name");
	     } else {
	    	String displayName =  basedataEntityType.getDisplayName().getLocaleValue();
	        throw new RuntimeException(String.format(ResManager.loadKDString("导入的基础资料【%s】信息中没有包含需要的属性：名称、编码","ImportHelper_0", "fi-cas-formplugin"), displayName));
	     }
	     QFilter filter = null;
	     if (number != null && name != null) {
	    	 filter = new QFilter(numberProperty,"=",number).and(new QFilter(nameProperty,"=",name));
	     } else if (number != null) {
	         filter = new QFilter(numberProperty,"=",number);
	     } else if (name != null) {
	    	 filter = new QFilter(nameProperty,"=",name);
	     } else {
	    	 throw new RuntimeException(ResManager.loadKDString("导入的基础资料名称属性和编码属性都为空","ImportHelper_1", "fi-cas-formplugin"));
	     }
	     DynamicObject basedata = BusinessDataServiceHelper.loadSingleFromCache(basedataEntityKey,selectors,new QFilter[] {filter});
	     // Every branch below throws, so a missing match never returns null. Row index 0 uses the
	     // header wording even for the first entry row; other indexes appear as given, e.g.
	     // rowIndex 3 yields "第3行分录".
	     if (basedata == null) {
	    	 String displayName =  basedataEntityType.getDisplayName().getLocaleValue();
	    	 if (name != null && number != null) {
	       			 if(rowIndex==0) {
	       				addErrMessage(String.format(ResManager.loadKDString("系统不存在编码为【%1$s】且名称为【%2$s】的%3$s","ImportHelper_2", "fi-cas-formplugin"), number, name,displayName));
	       			 }else {
	       				 addErrMessage(String.format(ResManager.loadKDString("第%1$s行分录，系统不存在编码为【%2$s】且名称为【%3$s】的%4$s","ImportHelper_3", "fi-cas-formplugin"), rowIndex, number, name,displayName));  
	       			 }
	       		} else if (number != null) {
	       			if(rowIndex==0) {
	       				addErrMessage(String.format(ResManager.loadKDString("系统不存在编码为【%1$s】的%2$s","ImportHelper_4", "fi-cas-formplugin"), number, displayName));
	       			}else {
	       				addErrMessage(String.format(ResManager.loadKDString("第%1$s行分录，系统不存在编码为【%2$s】的%3$s","ImportHelper_5", "fi-cas-formplugin"), rowIndex, number,displayName));
	       			}
	       		} else {
	       			if(rowIndex==0) {
	       				addErrMessage(String.format(ResManager.loadKDString("系统不存在名称为【%1$s】的%2$s","ImportHelper_6", "fi-cas-formplugin"), name,displayName));
	       			}else {
	       				addErrMessage(String.format(ResManager.loadKDString("第%1$s行分录，系统不存在名称为【%2$s】的%3$s","ImportHelper_7", "fi-cas-formplugin"), rowIndex, name,displayName)); 
	       			}
	       		}
	     }
	     return basedata;
	 }
	 
	  /**
	   * Always throws, so code placed after a call to it is not reached.
	   */
	  private void addErrMessage(String message) {
		  throw new KDBizException(message);
	  }
	  
	  /**
	   * Reads header values only. A non-BigDecimal value is parsed through double: "12.30" becomes
	   * 12.3 with scale 1. Unparseable text throws with the parser's message, and null yields
	   * null.
	   */
	  public BigDecimal getBigDecimal(String key) {
			Object value = importData.get(key);
			if(value instanceof BigDecimal) {
				return (BigDecimal)value;
			}else {
				if(value!=null) {
					try {
						return BigDecimal.valueOf(Double.parseDouble(value.toString()));
					}catch(NumberFormatException nfe) {
						addErrMessage(nfe.getMessage());
						return null;
					}
				}else {
					return null;
				}
			}
		}
}
