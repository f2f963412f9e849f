package kd.fi.cas.formplugin.recclaim.recpayrule;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.ComboEdit;

/**
 * The part of the receipt and payment rule form that depends on the rule's business type: the
 * handle schemes ("e_handlescheme") its rows may choose.
 */
public interface IRevPayRuleEditPlugin {

    /**
     * Offers the business type's handle schemes; with a model, rows 0 to rowCount - 1 get the
     * scheme when the business type has only one.
     */
    void changeHandleScheme(ComboEdit handleScheme, IDataModel model, int rowCount);
}
