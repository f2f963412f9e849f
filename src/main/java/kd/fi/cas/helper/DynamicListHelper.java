/*
 * Builds the parameters of a modal, single-select lookup list showing one supplier's or customer's
 * bank rows. Both public methods hand the partner type's enum value, used as the bill form id, and
 * the partner id to one shared builder, which opens the bos_listf7 list.
 */
package kd.fi.cas.helper;

import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.cas.enums.AsstActTypeEnum;

/**
 * 动态列表 (pickers of the bank rows (entry_bank) of one supplier or customer; the picked row
 * comes back with its entry primary key).
 */
public class DynamicListHelper {

    public static ListShowParameter getSupplierBankInfoShowParameter(Object supplierId) {
        return getBankInfoShowParameter(AsstActTypeEnum.SUPPLIER.getValue(), supplierId);
    }

    public static ListShowParameter getCustomerBankInfoShowParameter(Object customerId) {
        return getBankInfoShowParameter(AsstActTypeEnum.CUSTOMER.getValue(), customerId);
    }

    private static ListShowParameter getBankInfoShowParameter(String entity, Object id) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(entity);
        parameter.setLookUp(true);
        parameter.setMultiSelect(false);
        // The id filter keeps the list to that one partner, and the select entity makes its
        // entry_bank rows, not the partner itself, the items picked.
        parameter.getListFilterParameter().getQFilters().add(new QFilter("id", "=", id));
        parameter.getListFilterParameter().setSelectEntity("entry_bank");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
