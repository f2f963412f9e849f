// Stand-in for another product: holds only the members this module calls.
package kd.sdk.fi.cas.extpoint.recbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListFilterParameter;

/** Extension point: adds filters to the list a receipt bill opens. */
public interface IRecbillFilter {

    void setIFilters(ListFilterParameter filterParameter, DynamicObject recBill);
}
