package kd.fi.cas.formplugin.common;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The base of the module's dynamic form (dialog) plugins: the host's form events plus the short
 * field reads and writes of {@link FormModelAccess}.
 */
public abstract class DynamicFormPlugin extends AbstractFormPlugin implements FormModelAccess {
}
