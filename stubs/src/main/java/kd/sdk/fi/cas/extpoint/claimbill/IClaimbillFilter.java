// Stand-in for another product: holds only the members this module calls.
package kd.sdk.fi.cas.extpoint.claimbill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListFilterParameter;

/** Extension point: adds filters to the list a claim bill opens. */
public interface IClaimbillFilter {

    void setIFilters(ListFilterParameter filterParameter, DynamicObject claimBill);
}
