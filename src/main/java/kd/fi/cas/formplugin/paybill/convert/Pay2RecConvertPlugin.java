package kd.fi.cas.formplugin.paybill.convert;

import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;

/**
 * 付款单生成收款单: the conversion from a payment bill to a receipt bill; its field mapping is
 * the host's, this plugin adds nothing to it.
 */
public class Pay2RecConvertPlugin extends AbstractConvertPlugIn {
}
