/*
 * Turns a bill form's metadata into key-to-caption maps that fill the field combos of the
 * duplicate-check setting screens. getFields collects properties of one exact class from the
 * header or from one named entry, and getComboValues can add a "head" option for the header
 * itself.
 */
package kd.fi.cas.formplugin.duplicatecheck;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DuplicateSetPluginCommon {
    private static final int INITSIZE = 16;//map的初始大小

    /**
     * Mutates and returns the given map, adding the key "head" with a localized header caption; an
     * existing "head" key is overwritten.
     */
    public static Map<String, String> addHead(Map<String, String> sEntrys) {
        sEntrys.put("head", ResManager.loadKDString("表头", "DuplicateSetPluginCommon_1", "fi-cas-formplugin"));
        return sEntrys;
    }

    //获取表头或指定分录中指定类型的字段
    public static <T> Map<String, String> getFields(String formId, String entity, Class<T> t) {
        Map<String, String> returns = new HashMap<>(INITSIZE);
        // A blank form id yields an empty map, so the combos for an unchosen bill type end up
        // empty.
        if (StringUtils.isBlank(formId)) {
            return returns;
        }

        // A new object is created only to reach the form's entity type and its property list.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(formId);
        DataEntityPropertyCollection propertys = dynamicObject.getDataEntityType().getProperties();

        for (IDataEntityProperty property : propertys) {
            // Class equality is exact, so subclasses of t are left out. Captions take the form
            // displayName(name), e.g. "Amount(amount)", or "(amount)" when there is no display
            // name.
            if ("head".equalsIgnoreCase(entity) && (property.getClass() == t)) {
                String name_Chs = (property.getDisplayName() == null) ? "" : property.getDisplayName().toString();
                returns.put(property.getName(), StringUtils.join(new String[]{name_Chs, "(", property.getName(), ")"}));
            }
            // For any other entity value, only the entry whose name matches it ignoring case is
            // searched; a null or unknown entity gives an empty map.
            if (!"head".equalsIgnoreCase(entity) && property instanceof EntryProp && property.getName().equalsIgnoreCase(entity)) {
                DataEntityPropertyCollection entrypropertys = ((EntryProp) property).getItemType().getProperties();
                for (IDataEntityProperty entryproperty : entrypropertys) {
                    if (entryproperty.getClass() == t) {
                        String name_Chs = (entryproperty.getDisplayName() == null) ? "" : entryproperty.getDisplayName().toString();
                        returns.put(entryproperty.getName(), StringUtils.join(new String[]{name_Chs, "(", entryproperty.getName(), ")"}));
                    }
                }
            }
        }
        return returns;
    }


    public static <T> Map<String, String> getComboValues(String value, boolean getEntity, String entity, Class<T> t) {
        if (getEntity) {
            return addHead(getFields(value, entity, t));
        } else {
            return getFields(value, entity, t);
        }
    }

}
