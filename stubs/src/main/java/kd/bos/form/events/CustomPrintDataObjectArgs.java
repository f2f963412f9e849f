// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.form.events;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Printing a form asks its plugins for the objects of one data source.
 */
public class CustomPrintDataObjectArgs {

    private final String dataSourceName;

    private List<DynamicObject> dataEntities;

    public CustomPrintDataObjectArgs(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public List<DynamicObject> getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(List<DynamicObject> dataEntities) {
        this.dataEntities = dataEntities;
    }
}
