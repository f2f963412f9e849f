/*
 * Enables or disables, or shows or hides, all the controls with the given keys on the plugin's
 * view in one call.
 */
package kd.fi.cas.util;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 界面控件工具
 */
public class ViewUtils {

    public static void setEnable(AbstractFormPlugin plugin, boolean enable, String... keys) {
        plugin.getView().setEnable(enable, keys);
    }

    public static void setVisible(AbstractFormPlugin plugin, boolean visible, String... keys) {
        plugin.getView().setVisible(visible, keys);
    }
}
