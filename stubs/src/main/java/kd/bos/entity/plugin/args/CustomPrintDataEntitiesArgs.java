// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The rows a print data source is about to print; a plugin may replace them.
 */
public class CustomPrintDataEntitiesArgs {

    private final String dataSourceName;

    private final boolean mainDs;

    private List<DynamicObject> dataEntities;

    public CustomPrintDataEntitiesArgs(String dataSourceName, boolean mainDs, List<DynamicObject> dataEntities) {
        this.dataSourceName = dataSourceName;
        this.mainDs = mainDs;
        this.dataEntities = dataEntities;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public boolean isMainDs() {
        return mainDs;
    }

    public List<DynamicObject> getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(List<DynamicObject> dataEntities) {
        this.dataEntities = dataEntities;
    }
}
