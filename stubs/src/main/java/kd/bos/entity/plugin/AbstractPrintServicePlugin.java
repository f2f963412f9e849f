// Stand-in for the host platform: holds only the members this module calls.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;

/**
 * The base of a print plugin: the print calls it with each data source's rows.
 */
public abstract class AbstractPrintServicePlugin {

    public void customPrintDataEntities(CustomPrintDataEntitiesArgs args) {
    }
}
