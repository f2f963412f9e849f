// Stand-in for another product (bank-enterprise interface): its list of bank details opened by a link.
package kd.tmc.bei.formplugin.detail;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * The bank details a link opens: those of the companies its opener passes ("company.id").
 */
public class TransDetailHyperlinkList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object companies = getView().getFormShowParameter().getCustomParam("company.id");
        if (companies instanceof List) {
            e.getQFilters().add(new QFilter("company", "in", companies));
        }
    }
}
